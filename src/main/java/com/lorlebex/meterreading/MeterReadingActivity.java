package com.lorlebex.meterreading;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * To use this component all you have to do is start the activity.
 * If you started this activity with startActivityForResult() you
 * will retrieve the results in your onActivityResult() method.
 *
 * Simple example:
 * <code>
 *   Intent intent = new Intent(getActivity(), MeterReadingActivity.class);
 *   startActivityForResult(intent, 0);
 * </code>
 *
 * This component supports automatic screen rotation.
 */
public class MeterReadingActivity extends Activity implements BarcodeReadingListener, MeterReadingListener
{
    private final static String TAG = "com.lorlebex.meterreading.MeterReadingActivity";

    /** Result code when the device has no usable camera */
    public static final int RESULT_ERROR_NO_CAMERA_ACCESS = 1;

    /** Extra identifier for the readings */
    public static final String RESULT_EXTRA_READINGS = "com.lorlebex.meterreading.intent.extra.readings";

    /**
     * number of integer digits
     *
     * value type: Integer
     */
    public static final String EXTRA_INTEGER_DIGITS = "com.lorlebex.meterreading.intent.extra.integerDigits";

    /**
     * number of fraction digits
     *
     * value type: Integer
     */
    public static final String EXTRA_FRACTION_DIGITS = "com.lorlebex.meterreading.intent.extra.fractionDigits";

    /**
     * number of counters
     *
     * Please keep the number of counters low to avoid long analysis times. If
     * this option is not specified, the SDK tries to automatically detect the
     * number of counters. By default, this option is not set.
     *
     * value type: Integer
     */
    public static final String EXTRA_NUMBER_OF_COUNTERS = "com.lorlebex.meterreading.intent.extra.numberOfCounters";

    /**
     * type of meter appearance (e.g. mechanical)
     *
     * This option can be used to restrict meter reading to a specific
     * type of meter. By default, this option is not set.
     *
     * value type: {@link MeterAppearance}
     */
    public static final String EXTRA_METER_APPEARANCE = "com.lorlebex.meterreading.intent.extra.meterAppearance";

    /**
     * allows screen rotation
     *
     * value type: boolean
     *
     * Defaults to true. If false, the activity is locked to portrait orientation.
     */
    public static final String EXTRA_ALLOWS_ROTATION = "com.lorlebex.meterreading.intent.extra.allowsRotation";

    /**
     * timeout
     *
     * The time interval in seconds after which reading will be canceled.
     *
     * value type: Float
     */
    public static final String EXTRA_TIMEOUT = "com.lorlebex.meterreading.intent.extra.timeout";

    /**
     * timeout after last detected counter
     *
     * The time interval in seconds after which the meter reading session will be stopped if one or more counters could be recognized
     * but the numbers of counters specified by EXTRA_NUMBER_OF_COUNTERS have not been recognized with sufficient confidence.
     *
     * value type: Float
     */
    public static final String EXTRA_TIMEOUT_AFTER_LAST_DETECTION = "com.lorlebex.meterreading.intent.extra.timeoutAfterLastDetection";

    /**
     * Timeout per unreadable counter
     *
     * Maximum time interval in seconds which the SDK keeps trying to read a meter with unreadable counters.
     *
     * value type: Float
     */
    public static final String EXTRA_TIMEOUT_UNREADABLE_COUNTER = "com.lorlebex.meterreading.intent.extra.timeoutUnreadableCounter";

    /**
     * Zoom
     *
     * value type: Float
     */
    public static final String EXTRA_ZOOM = "com.lorlebex.meterreading.intent.extra.zoom";

    /**
     * the results overlay
     *
     * value type: Boolean
     */
    public static final String EXTRA_IS_RESULTS_OVERLAY_VISIBLE = "com.lorlebex.meterreading.intent.extra.isResultsOverlayVisible";

    /**
     * the debug overlay
     *
     * value type: Boolean
     */
    public static final String EXTRA_IS_DEBUG_OVERLAY_VISIBLE = "com.lorlebex.meterreading.intent.extra.isDebugOverlayVisible";

    private View overlayView = null;
    private Button torchButton = null;

    protected MeterReadingFragment getMeterReadingFragment()
    {
        return (MeterReadingFragment)getFragmentManager().findFragmentByTag("com.lorlebex.meterreading.fragment.tag.meterReading");
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Logger.logDebug(TAG, "onCreate");

        // Two checks: the device must declare a back or front camera feature, and the camera API
        // must report at least one camera. Failing either finishes with
        // RESULT_ERROR_NO_CAMERA_ACCESS before any view is set.
        boolean hasCamera = getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA) || getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
        if (!hasCamera)
        {
            Logger.logWarning(TAG, "device does not have a camera");
            returnResults(RESULT_ERROR_NO_CAMERA_ACCESS, null);
            return;
        }

        if (Camera.getNumberOfCameras() == 0)
        {
            Logger.logWarning(TAG, "number of cameras is 0");
            returnResults(RESULT_ERROR_NO_CAMERA_ACCESS, null);
            return;
        }

        // requestWindowFeature must run before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        FrameLayout mainView = new FrameLayout(this);
        mainView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(mainView);

        FrameLayout fragmentContainer = new FrameLayout(this);
        // The container uses the framework id android.R.id.custom, and the transaction below adds
        // the fragment to that same id, so the two must match.
        fragmentContainer.setId(android.R.id.custom);
        mainView.addView(fragmentContainer, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        Bundle extras = getIntent().getExtras();
        if (extras == null) // otherwise it is not always possible to check if (extras.get(anyKey) != null)
            extras = new Bundle();

        // Rotation stays allowed unless the extra is explicitly false.
        if (!extras.getBoolean(EXTRA_ALLOWS_ROTATION, true))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // After recreation, for example on rotation, the fragment manager restores the tagged
        // fragment. The extras are therefore applied only to a newly created fragment, and the tag
        // must match getMeterReadingFragment.
        if (getMeterReadingFragment() == null)
        {
            Logger.logDebug(TAG, "Creating and adding new MeterReadingFragment");
            MeterReadingFragment meterReadingFragment = new MeterReadingFragment();

            // Each option is set only when its extra is present, and absent extras leave the
            // fragment's defaults. A present value of the wrong type throws
            // IllegalArgumentException.
            if (extras.get(EXTRA_INTEGER_DIGITS) != null)
                meterReadingFragment.setIntegerDigits(getIntExtra(extras, EXTRA_INTEGER_DIGITS));

            if (extras.get(EXTRA_FRACTION_DIGITS) != null)
                meterReadingFragment.setFractionDigits(getIntExtra(extras, EXTRA_FRACTION_DIGITS));

            if (extras.get(EXTRA_NUMBER_OF_COUNTERS) != null)
                meterReadingFragment.setNumberOfCounters(getIntExtra(extras, EXTRA_NUMBER_OF_COUNTERS));

            // A value that is not a MeterAppearance throws ClassCastException here rather than
            // IllegalArgumentException.
            MeterAppearance type = (MeterAppearance)extras.getSerializable(EXTRA_METER_APPEARANCE);
            if (type != null)
                meterReadingFragment.setMeterAppearance(type);

            // Zoom and the timeouts accept any Number. For example, an Integer 10 is passed on as
            // 10.0.
            if (extras.get(EXTRA_ZOOM) != null)
                meterReadingFragment.setZoom(getNumberExtra(extras, EXTRA_ZOOM).doubleValue());

            if (extras.get(EXTRA_TIMEOUT) != null)
                meterReadingFragment.setTimeout(getNumberExtra(extras, EXTRA_TIMEOUT).doubleValue());

            if (extras.get(EXTRA_TIMEOUT_UNREADABLE_COUNTER) != null)
                meterReadingFragment.setTimeoutUnreadableCounter(getNumberExtra(extras, EXTRA_TIMEOUT_UNREADABLE_COUNTER).doubleValue());

            if (extras.get(EXTRA_TIMEOUT_AFTER_LAST_DETECTION) != null)
                meterReadingFragment.setTimeoutAfterLastDetection(getNumberExtra(extras, EXTRA_TIMEOUT_AFTER_LAST_DETECTION).doubleValue());

            if (extras.get(EXTRA_IS_RESULTS_OVERLAY_VISIBLE) != null)
                meterReadingFragment.setResultsOverlayVisible(getBooleanExtra(extras, EXTRA_IS_RESULTS_OVERLAY_VISIBLE));

            if (extras.get(EXTRA_IS_DEBUG_OVERLAY_VISIBLE) != null)
                meterReadingFragment.setDebugOverlayVisible(getBooleanExtra(extras, EXTRA_IS_DEBUG_OVERLAY_VISIBLE));

            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.add(android.R.id.custom, meterReadingFragment, "com.lorlebex.meterreading.fragment.tag.meterReading");
            transaction.commit();
        }

        // onCreateOverlayView may return null, in which case no overlay is added. Because it is
        // added after the fragment container, the overlay draws above it.
        if (overlayView == null)
            overlayView = onCreateOverlayView();
        if (overlayView != null)
        {
            Logger.logDebug(TAG, "adding overlay");
            mainView.addView(overlayView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * Unboxing a null value throws NullPointerException. Both that and a wrong type are reported
     * as IllegalArgumentException.
     */
    private boolean getBooleanExtra(Bundle extras, String key)
    {
        Object value = extras.get(key);
        try
        {
            return (Boolean) value;
        }
        catch (ClassCastException | NullPointerException e)
        {
            throw new IllegalArgumentException("Type of value for key '" + key + "' must be 'boolean'", e);
        }
    }

    /**
     * Handling matches getBooleanExtra. Only an Integer passes, so a Long or Short value is
     * rejected.
     */
    private int getIntExtra(Bundle extras, String key)
    {
        Object value = extras.get(key);
        try
        {
            return (Integer) value;
        }
        catch (ClassCastException | NullPointerException e)
        {
            throw new IllegalArgumentException("Type of value for key '" + key + "' must be 'int'", e);
        }
    }

    /**
     * A null value returns null here, so callers must check presence first.
     */
    private Number getNumberExtra(Bundle extras, String key)
    {
        Object value = extras.get(key);
        try
        {
            return (Number) value;
        }
        catch (ClassCastException e)
        {
            throw new IllegalArgumentException("Type of value for key '" + key + "' must be a subclass of '" + Number.class.getName() + "'", e);
        }
    }

    /**
     * Builds the default overlay: a half-transparent bottom bar with Cancel on the left and Toggle
     * torch on the right. Subclasses may return their own view or null, and only this version sets
     * torchButton.
     */
    protected View onCreateOverlayView()
    {
        RelativeLayout mainView = new RelativeLayout(this);

        RelativeLayout bottomBar = new RelativeLayout(this);
        RelativeLayout.LayoutParams bottomBarParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        bottomBarParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        bottomBar.setBackgroundColor(Color.argb(127, 0, 0, 0));
        mainView.addView(bottomBar, bottomBarParams);

        Button cancelButton = new Button(this);
        cancelButton.setBackgroundColor(Color.TRANSPARENT);
        cancelButton.setTextColor(Color.argb(255, 73 - 60, 181 - 60, 255));
        // The label is looked up by resource name in the host app. getIdentifier returns 0 when
        // the name is missing, so the English default is kept.
        int cancelStringId = getResources().getIdentifier("meterReaderCancelButton", "string", getPackageName());
        String cancelString = "Cancel";
        if (cancelStringId > 0)
            cancelString = MeterReadingActivity.this.getString(cancelStringId);
        cancelButton.setText(cancelString);

        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Cancel goes through onBackPressed, so it reports RESULT_CANCELED the same way as
                // the back key.
                MeterReadingActivity.this.onBackPressed();
            }
        });
        bottomBar.addView(cancelButton, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

        torchButton = new Button(this);
        torchButton.setBackgroundColor(Color.TRANSPARENT);
        torchButton.setTextColor(Color.argb(255, 73 - 60, 181 - 60, 255));
        int torchStringId = getResources().getIdentifier("meterReaderTorchButton", "string", getPackageName());
        String torchString = "Toggle torch";
        if (torchStringId > 0)
            torchString = MeterReadingActivity.this.getString(torchStringId);
        torchButton.setText(torchString);

        torchButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                MeterReadingFragment meterReadingFragment = getMeterReadingFragment();
                if (meterReadingFragment != null)
                    meterReadingFragment.setTorchOn(!meterReadingFragment.isTorchOn());
            }
        });
        RelativeLayout.LayoutParams torchButtonParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        torchButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        bottomBar.addView(torchButton, torchButtonParams);
        return mainView;
    }

    @Override
    public void onCameraReady(MeterReadingFragment meterReadingFragment)
    {
        // torchButton is null when a subclass overlay replaces the default one. INVISIBLE keeps
        // the button's space in the bar.
        if (torchButton != null)
        {
            if (!meterReadingFragment.hasTorch())
                torchButton.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onLayoutChanged(MeterReadingFragment meterReadingFragment, boolean changed, int l, int t, int r, int b)
    {
    }

    @Override
    public void onScanBarcodes(MeterReadingFragment meterReadingFragment, List<BarcodeReadingResult> results, Bitmap resultImage, Metadata metadata)
    {
        Logger.logDebug(TAG, "onScanBarcodes: " + results.size() + " results");
    }

    @Override
    public void onScanReadings(MeterReadingFragment meterReadingFragment, List<MeterReadingResult> results, Bitmap resultImage, Metadata metadata)
    {
        Logger.logDebug(TAG, "onScanReadings: " + results.size() + " results");
        // -999 means the number of counters is detected automatically. A session that ends on a
        // timeout may have read fewer counters; those readings are still returned.
        if (meterReadingFragment.getNumberOfCounters() != MeterReadingFragment.AUTOMATIC && results.size() != meterReadingFragment.getNumberOfCounters())
            Logger.logWarning(TAG, "unexpected number of counters: " + results.size());
        // The results are copied into an ArrayList because putParcelableArrayListExtra takes that
        // type.
        returnResults(Activity.RESULT_OK, new ArrayList<>(results));
    }

    @Override
    public void onFirstDetection(MeterReadingFragment meterReadingFragment)
    {
        // do nothing
    }

    @Override
    public void onBackPressed()
    {
        // setResult runs inside returnResults before finish, so the caller receives
        // RESULT_CANCELED with an intent carrying no readings.
        returnResults(Activity.RESULT_CANCELED, null);
        super.onBackPressed();
    }

    /**
     * The result intent is always set, but the readings extra is added only when readings is
     * non-null. finish() ends the activity right after.
     */
    protected void returnResults(int resultCode, @Nullable ArrayList<MeterReadingResult> readings)
    {
        Intent intent = new Intent();
        if (readings != null)
            intent.putParcelableArrayListExtra(RESULT_EXTRA_READINGS, readings);
        setResult(resultCode, intent);
        finish();
    }

    public static boolean isArchitectureSupported()
    {
        return MeterReadingFragment.isArchitectureSupported();
    }
}
