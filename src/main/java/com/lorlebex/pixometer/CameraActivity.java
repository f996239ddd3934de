/*
 * Runs a camera screen that reads a meter's counters through MeterReadingView and returns the
 * result as a ReadingModel, for a given meter or for one first found by barcode or typed ID. The
 * static starters put the meter, preset, demo and barcode flags into the intent, which
 * initVariables reads before onCreate configures the view and calls startSearch. Barcodes flow
 * through onScanBarcodes, handleBarcode and loadMeterFromId, which pick or create selectedMeter.
 * Readings flow through onScanReadings, optionally the EDL21 pairing, then onScanReadingsDefault
 * and savePictureAndCreateReading, which stores the image and finishes the activity. The
 * loadedMeter and createNewMeter flags decide whether the meter goes back with the reading, and
 * mDidScanReading lets only one reading start saving.
 */
package com.lorlebex.pixometer;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.lorlebex.meterreading.BarcodeReadingResult;
import com.lorlebex.meterreading.BarcodeReadingViewListener;
import com.lorlebex.meterreading.ContentRegion;
import com.lorlebex.meterreading.Metadata;
import com.lorlebex.meterreading.MeterAppearance;
import com.lorlebex.meterreading.MeterReadingResult;
import com.lorlebex.meterreading.MeterReadingView;
import com.lorlebex.meterreading.MeterReadingViewListener;
import com.lorlebex.pixometer.base.BaseActivity;
import com.lorlebex.pixometer.database.DatabaseManager;
import com.lorlebex.pixometer.database.DatabaseService;
import com.lorlebex.pixometer.models.AnnotationModel;
import com.lorlebex.pixometer.models.ImageMetaModel;
import com.lorlebex.pixometer.models.MeterModel;
import com.lorlebex.pixometer.models.ReadingModel;
import com.lorlebex.pixometer.models.RectangleModel;
import com.lorlebex.pixometer.service.SpeechService;
import com.lorlebex.pixometer.utils.AccountManager;
import com.lorlebex.pixometer.utils.DebugLog;
import com.lorlebex.pixometer.utils.DialogInputInterface;
import com.lorlebex.pixometer.utils.Module;
import com.lorlebex.pixometer.utils.PhysicalUnitConverter;
import com.lorlebex.pixometer.utils.Preferences;
import com.lorlebex.pixometer.utils.Utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This class opens the camera and decodes the taken picture by the class MeterReadingView.
 */
public class CameraActivity extends BaseActivity
        implements MeterReadingViewListener, BarcodeReadingViewListener {

    /**
     * Result keys LOADED_METER, NEW_METER and READING are written by finishWithResult; METER,
     * DEMO_MODE, BARCODE_SEARCH and METER_PRESET are written by the static starters and read back
     * in initVariables.
     */
    public static final String INTENT_KEY_LOADED_METER = "LOADED_METER";
    public static final String INTENT_KEY_NEW_METER = "NEW_METER";
    public static final String INTENT_KEY_READING = "READING";
    public static final String INTENT_KEY_METER = "METER";
    public static final String INTENT_KEY_DEMO_MODE = "DEMO_MODE";
    public static final String INTENT_KEY_BARCODE_SEARCH = "BARCODE_SEARCH";
    public static final String INTENT_KEY_METER_PRESET = "METER_PRESET";

    /**
     * Both static starters pass this request code to startActivityForResult, so the calling
     * activity receives the reading under it.
     */
    public final static int REQUEST_CODE = 101;
    private final static String TAG = "CameraActivity";
    /**
     * OBIS codes compared in onScanReadingsEDL21: 181 fills slot 0, 182 fills slot 1 on
     * double-tariff meters, and 180 fills slot 0 only on single-tariff meters.
     */
    public static final String OBIS_180 = "180";
    public static final String OBIS_181 = "181";
    public static final String OBIS_182 = "182";
    protected final static String METER_READING_FRAGMENT_TAG = "com.lorlebex.pixometer.fragment.tag.meterReading";

    private FloatingActionButton mTorchButton;
    private FloatingActionButton mCaptureButton;
    private TextView status;
    /**
     * Torch state per meter, loaded from preferences in initVariables, flipped by the torch button
     * and written back from the capture metadata in saveTorchState.
     */
    private boolean mTorchState;
    /**
     * When true and no meter was passed in, the screen first looks for a meter ID; it also decides
     * whether onCreate starts the capture timer and whether the meter ID menu entry is shown.
     */
    protected boolean barcodeSearch = false;
    /**
     * Set when loadMeterFromId finds the meter in the database; it makes the meter come back with
     * the reading and picks LOADED_METER as its key.
     */
    private boolean loadedMeter;
    /**
     * Set when the preset meter takes over a scanned or typed ID; it makes the meter come back
     * with the reading, under NEW_METER unless loadedMeter is also set.
     */
    private boolean createNewMeter;
    private boolean demoModeHintWasShown = false;
    protected MeterModel selectedMeter;
    private MeterModel presetMeter;
    /**
     * Starts empty, so the first decoded barcode always passes the duplicate check in
     * onScanBarcodes; later frames with the same code are dropped.
     */
    private String lastBarcode = "";
    /**
     * Set from the meter's stored appearance in initMeterAppearance, or to LCD_EDL21 once such a
     * display is recognized; showStatusCurrentMeter checks it to pick the two-row EDL21 status.
     */
    private MeterAppearance mMeterAppearance;
    /**
     * EDL21 slots filled across callbacks: index 0 holds the 181 (or single-tariff 180) counter,
     * index 1 the 182 counter, each with its own image copy and metadata until the pair is
     * complete.
     */
    private MeterReadingResult[] edlResults = new MeterReadingResult[2];
    private Bitmap[] edlImages = new Bitmap[2];
    private Metadata[] edlMetadata = new Metadata[2];
    /**
     * Guard set as soon as a reading starts to be saved, so later frames cannot start a second
     * save; it is cleared again only by the second runnable in onScanReadingsDefault.
     */
    private boolean mDidScanReading = false;
    protected MeterReadingView mMeterReader;
    /**
     * One animator per view, so startPulseAnimation starts each view pulsing only once and
     * showStatusEDL21 can look the animator up and cancel it.
     */
    private HashMap<Object, ObjectAnimator> pulseAnimators = new HashMap<>();
    /**
     * Created on the first positive delay in initManualCaptureTimer and cancelled in onDestroy.
     */
    private Timer captureButtonTimer;
    /**
     * Defaults to true when the intent has no DEMO_MODE extra, as initVariables reads it.
     */
    protected boolean demoMode;

    /**
     * Starts reading a known meter: the meter goes under METER and barcode search is off, so
     * startSearch goes straight to the counter search with the meter's settings.
     */
    public static void startMeterReadingForResult(@NonNull Activity activity, @NonNull MeterModel meter, boolean demoMode) {

        Intent intent;
        intent = new Intent(activity, CameraActivity.class);
        intent.putExtra(INTENT_KEY_METER, meter);
        intent.putExtra(INTENT_KEY_DEMO_MODE, demoMode);
        intent.putExtra(INTENT_KEY_BARCODE_SEARCH, false);
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    /**
     * Starts with no meter so the screen first looks for a meter ID; meterPresets may be null and,
     * when set with an appearance, supplies the settings for a new meter when the ID is unknown.
     */
    public static void startBarcodeMeterReadingForResult(@NonNull Activity activity, MeterModel meterPresets, boolean demoMode) {

        Intent intent;
        intent = new Intent(activity, CameraActivity.class);
        intent.putExtra(INTENT_KEY_DEMO_MODE, demoMode);
        intent.putExtra(INTENT_KEY_BARCODE_SEARCH, true);
        intent.putExtra(INTENT_KEY_METER_PRESET, meterPresets);
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the display on for as long as this window is shown, so the screen does not dim
        // while the user aims at the meter.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_camera);
        setTitleAndBackButton(getString(R.string.title_new_reading), true);

        // Must run before the branches below, which read demoMode, barcodeSearch and selectedMeter
        // from the intent.
        initVariables();
        initViews();

        // The activity is the listener for readings, barcodes and camera events;
        // onCameraViewCameraReady is where the torch button gets wired up.
        mMeterReader = (MeterReadingView) findViewById(R.id.meterReadingView);
        mMeterReader.setMeterReadingViewListener(this);
        mMeterReader.setBarcodeReadingViewListener(this);
        mMeterReader.setCameraViewListener(this);

        // Without SDK support no search is started and digits and counters are cleared. Outside
        // demo mode the capture button is the only way to take a picture; a barcode search shows
        // it only once a meter is loaded or created, as initManualCaptureTimer does. In demo mode
        // it is hidden.
        if (!MeterReadingView.isArchitectureSupported()) {
            if (demoMode) {
                status.setText(R.string.status_device_not_supported_demo_mode);
                mCaptureButton.setVisibility(View.GONE);
            } else {
                status.setText(R.string.status_device_not_supported);
                mCaptureButton.setVisibility(barcodeSearch && selectedMeter == null ? View.INVISIBLE : View.VISIBLE);
            }
            // Without SDK support the view gets neutral settings: default appearance, automatic
            // digits and no counters.
            mMeterReader.setMeterAppearance(MeterAppearance.MECHANICAL_BLACK);
            mMeterReader.setIntegerDigits(MeterReadingView.AUTOMATIC);
            mMeterReader.setFractionDigits(MeterReadingView.AUTOMATIC);
            mMeterReader.setNumberOfCounters(0);
            status.setVisibility(View.VISIBLE);
        } else {
            // With SDK support the capture button starts hidden; initManualCaptureTimer shows it
            // later, and for a barcode search that only happens once a meter has been loaded or
            // created.
            mCaptureButton.setVisibility(View.INVISIBLE);
            if (!barcodeSearch) {
                initManualCaptureTimer();
            }
            // The hint flag is set only when the dialog's OK button is tapped.
            if (demoMode && !demoModeHintWasShown) {
                Utils.showOKDialog(this, getString(R.string.dialog_title_demo_mode), getString(R.string.dialog_demo_mode),
                        getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                demoModeHintWasShown = true;
                            }
                        });
            }

            // Runs after the dialog is opened, so scanning starts without waiting for the user to
            // dismiss the hint.
            startSearch();
        }
    }

    @Override
    public void onResume() {
        DebugLog.d(TAG, "onResume: Enabling MeterReadingView");
        super.onResume();
        // Enabled here and disabled in onPause, so the reading view is active only while the
        // activity is in the foreground.
        if (mMeterReader != null) {
            mMeterReader.enableView();
        }
    }

    @Override
    public void onPause() {
        DebugLog.d(TAG, "onPause: Disabling MeterReadingView");
        if (mMeterReader != null) {
            // The view is disabled before super.onPause, the reverse of the order in onResume.
            mMeterReader.disableView();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Cancelling the timer discards any ShowCaptureButtonTask still pending, so it cannot post
        // a visibility change after the activity is gone.
        if (captureButtonTimer != null) {
            captureButtonTimer.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The view is disabled and enabled again so it picks up the new configuration.
        final MeterReadingView meterReader = mMeterReader;
        if (meterReader != null) {
            meterReader.disableView();
            // in multi window mode the view is only enabled again while the window has focus
            if (Build.VERSION.SDK_INT < 24
                    || !isInMultiWindowMode()
                    || hasWindowFocus()) {
                meterReader.enableView();
            }
        }
    }

    private void initVariables() {

        barcodeSearch = getIntent().getBooleanExtra(INTENT_KEY_BARCODE_SEARCH, false);
        selectedMeter = (MeterModel) getIntent().getSerializableExtra(INTENT_KEY_METER);
        presetMeter = (MeterModel) getIntent().getSerializableExtra(INTENT_KEY_METER_PRESET);
        // Unlike BARCODE_SEARCH, which defaults to false, a missing DEMO_MODE extra turns demo
        // mode on.
        demoMode = getIntent().getBooleanExtra(INTENT_KEY_DEMO_MODE, true);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // Without a meter the torch state keeps its default of off.
        if (selectedMeter != null) {
            // Key per meter ID, e.g. ID "A12" gives "meter.torch.A12"; saveTorchState writes the
            // same key.
            mTorchState = sp.getBoolean(String.format("meter.torch.%s", selectedMeter.getMeterId()), false);
        }
    }

    @Override
    public void initViews() {
        mTorchButton = (FloatingActionButton) findViewById(R.id.btnTorch);
        mCaptureButton = (FloatingActionButton) findViewById(R.id.btnCapture);
        status = (TextView) findViewById(R.id.status);
    }

    /**
     * Chooses how scanning starts. With barcode search and no meter, barcodes are scanned if the
     * module allows it; otherwise the preset settings are applied and the ID is asked for in a
     * dialog. With a meter, barcode scanning may run alongside, but initMeterSettings runs
     * afterwards and overwrites the automatic digits, counters and appearance that
     * startBarcodeSearching set, leaving only the barcode formats in place.
     */
    protected void startSearch() {
        if (barcodeSearch && selectedMeter == null) {
            if (Module.canScanBarcode()) {
                startBarcodeSearching();
                showStatusBarcodeSearching();
            } else {
                initMeterSettings(presetMeter);
                showMeterIdDialog();
            }
        } else {
            if (Module.canScanBarcode() && barcodeSearch) {
                startBarcodeSearching();
            }
            initMeterSettings(selectedMeter);
            if (selectedMeter != null) {
                showStatusCurrentMeter(selectedMeter.getMeterId());
            }
            if (demoMode) {
                // In demo mode the status is refreshed with a null ID, which is passed on as the
                // title.
                showStatusCurrentMeter(null);
            }
        }
    }

    private void initManualCaptureTimer() {
        if (demoMode) {
            // In demo mode, don't display button
            return;
        }

        // 0 shows the capture button at once, and a positive value shows it after that many
        // seconds, e.g. 5 gives 5000 ms. A negative value never shows it. Each call schedules on
        // the activity's one daemon Timer, which is cancelled in onDestroy.
        int captureButtonDelaySec = Preferences.getManualCaptureTimeout();
        if (captureButtonDelaySec == 0) {
            mCaptureButton.setVisibility(View.VISIBLE);
        } else if (captureButtonDelaySec > 0) {
            if (captureButtonTimer == null) {
                captureButtonTimer = new Timer("show_capture_button", true);
            }
            // The delay is given in seconds and converted to milliseconds for Timer.schedule.
            captureButtonTimer.schedule(new ShowCaptureButtonTask(), captureButtonDelaySec * 1000);
        }
    }

    /**
     * Maps the meter's stored appearance text to the enum; unknown text is logged and falls back
     * to MECHANICAL_BLACK, and a null meter leaves the previous appearance unchanged.
     */
    private void initMeterAppearance(MeterModel meter) {
        if (meter == null) {
            return;
        }
        try {
            mMeterAppearance = MeterAppearance.meterAppearanceFromString(meter.getAppearance());
        } catch (EnumConstantNotPresentException e) {
            Log.e(TAG, String.format("Got unknown meter appearance '%s' from meter '%s'", meter.getAppearance(), meter.getId()));
            mMeterAppearance = MeterAppearance.MECHANICAL_BLACK;
        }
    }

    protected void initMeterSettings(MeterModel meter) {
        // Without a meter, e.g. a barcode search without preset, there are no settings to apply.
        if (meter == null) {
            return;
        }
        initMeterAppearance(meter);
        mMeterReader.setMeterAppearance(mMeterAppearance);
        mMeterReader.setIntegerDigits(meter.getIntegerDigits());
        mMeterReader.setFractionDigits(meter.getFractionDigits());
        // The two general timeouts are set to 0; the unreadable-counter timeout comes from
        // preferences, except in demo mode where it is also 0.
        mMeterReader.setTimeout(0d);
        mMeterReader.setTimeoutAfterLastDetection(0d);
        mMeterReader.setTimeoutUnreadableCounter(demoMode ? 0d : Preferences.getMeterReadingTimeout());
        mMeterReader.setNumberOfCounters(meter.getNumberOfCounters());
        mMeterReader.setZoom(Preferences.getMeterReadingVideoZoom());
        // EDL21 meters get no automatic capture animation because onScanReadingsEDL21 plays a
        // flash itself each time a slot is first filled.
        if (mMeterAppearance == MeterAppearance.LCD_EDL21) {
            mMeterReader.setMeterReadingCaptureAnimation(MeterReadingView.CaptureAnimation.NONE);
        }
    }


    /**
     * Resets the view to automatic digits, no counters and the default appearance, then turns on
     * the configured barcode formats; callers that already have a meter call initMeterSettings
     * afterwards to restore its settings.
     */
    protected void startBarcodeSearching() {
        mMeterReader.setNumberOfCounters(0);
        mMeterReader.setIntegerDigits(MeterReadingView.AUTOMATIC);
        mMeterReader.setFractionDigits(MeterReadingView.AUTOMATIC);
        mMeterReader.setMeterAppearance(MeterAppearance.MECHANICAL_BLACK);
        mMeterReader.setZoom(Preferences.getMeterReadingVideoZoom());
        mMeterReader.setBarcodeFormats(Preferences.getBarcodeFormats());
    }

    private void stopBarcodeSearching () {
        // Null formats end the barcode scan, and the transparent border color makes the barcode
        // outline invisible.
        mMeterReader.setBarcodeFormats(null);
        mMeterReader.setBarcodeBorderColor(Color.TRANSPARENT);
    }

    @Override
    public void onCameraViewCameraReady(MeterReadingView meterReadingView) {
        //at this point the camera is running.
        final boolean hasTorch = mMeterReader.hasTorch();
        mTorchButton.setVisibility(hasTorch ? View.VISIBLE : View.GONE);
        mTorchButton.setEnabled(hasTorch);
        mTorchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hasTorch) {
                    mTorchState = !mTorchState;
                    try {
                        mMeterReader.setTorchOn(mTorchState);
                    } catch (RuntimeException e) {
                        // After a failure the snackbar reports it, and the icon below is still
                        // updated from mTorchState.
                        Log.e(TAG, "RuntimeException while setting torch mode to " + (mTorchState ? "on" : "off"), e);
                        Utils.showSnackBar(getWindow().getDecorView(), getString(R.string.toast_error_toggling_torch));
                    }
                    toggleTorchButton(mTorchState);
                } else {
                    Utils.showSnackBar(getWindow().getDecorView(), getString(R.string.toast_no_light_supported));
                }
            }
        });
        // The stored state is applied to both the icon and the camera once the camera is ready.
        toggleTorchButton(mTorchState);
        mMeterReader.setTorchOn(mTorchState);
    }


    @Override
    public void onCameraViewCameraError(MeterReadingView meterReadingView) {
        Log.e(TAG, "Could not open camera");
    }

    @Override
    public void onBackPressed() {
        // Returns RESULT_CANCELED with no data, so the caller gets no reading.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    public void initUI() {

        // A manual capture is started in the view; its outcome arrives in onScanReadings, where a
        // MANUAL capture type is handled specially.
        mCaptureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DebugLog.d(TAG, "Manual capture button was pressed");
                mMeterReader.initiateManualCapture();
            }
        });
    }

    private void toggleTorchButton(boolean on) {
        if (on) {
            mTorchButton.setImageResource(R.drawable.ic_action_flash_on);
        } else {
            mTorchButton.setImageResource(R.drawable.ic_action_flash_off);
        }
    }

    @Override
    public void initData() {
        // Data setup here only means wiring up the capture button.
        initUI();
    }

    @Override
    public void onFirstDetection(MeterReadingView meterReadingView) {

    }

    @Override
    public void onScanBarcodes(@NonNull MeterReadingView meterReadingView,
                               @NonNull List<BarcodeReadingResult> barcodeReadingResults,
                               @NonNull Bitmap bitmap,
                               @NonNull Metadata metadata) {
        // Only the first decoded barcode of a callback is used; an empty list is ignored.
        if (barcodeReadingResults.size() == 0) return;

        String barcode = barcodeReadingResults.get(0).value;

        if (lastBarcode.equals(barcode)) {  // ignore identical codes
            return;
        }
        lastBarcode = barcode;

        // Ignore if barcode is equal to opened meter or a meter from database that was just created
        if (selectedMeter != null && selectedMeter.getMeterId() != null && selectedMeter.getMeterId().equals(barcode)) {
            return;
        }
        // The beep plays only for a new code that will be looked up or shown.
        beep();

        handleBarcode(barcode);
    }

    protected void handleBarcode(String barcode) {
        // Demo mode does no database lookup; it only shows the code in the status, as the current
        // meter if one is selected or as not found otherwise.
        if(demoMode){
            if(selectedMeter!=null){
                showStatusCurrentMeter(barcode);
            }else{
                showStatusMeterNotFoundContinueSearching(barcode);
            }
        } else {
            loadMeterFromId(barcode);
        }
    }

    private void beep() {
        MediaPlayer mp = MediaPlayer.create(this, R.raw.barcode);
        if (mp != null) {
            // Each beep has its own player, released once it has played.
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer player) {
                    player.release();
                }
            });
            mp.start();
        }
    }

    /**
     * Looks up the ID from a barcode or the typed dialog. A found meter becomes selectedMeter; in
     * a barcode search without a preset the readings list opens, otherwise the capture timer
     * starts and the meter settings are applied. An unknown ID with a preset that has an
     * appearance leads to creating a meter from the preset, after a question when barcode scanning
     * is possible. Any other unknown ID shows the unknown-ID dialog.
     */
    protected void loadMeterFromId(String meterId) {

        DatabaseService db = new DatabaseManager(this);
        try {
            // An interrupted open is only printed, and the lookup goes ahead anyway.
            db.openDatabase();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        MeterModel meter = db.getMeter(meterId);

        // Only an exact ID match counts; a returned meter whose ID differs is treated as not
        // found.
        if (meter != null && meter.getMeterId() != null && meter.getMeterId().equals(meterId)) {
            selectedMeter = meter;
            loadedMeter = true;
            showStatusCurrentMeter(meterId);
            if (presetMeter == null && barcodeSearch) {
                showInReadingsActivity(selectedMeter);
            } else {
                initManualCaptureTimer();
                initMeterSettings(selectedMeter);
            }
        } else if (presetMeter != null && presetMeter.getAppearance() != null) {
            if (Module.canScanBarcode()) {
                showCreateMeterDialog(meterId);
            } else {
                usePresetMeterForCreation(meterId);
            }
        } else {
            startUnknownMeterIdDialog(meterId);
            if (selectedMeter == null) {
                showStatusMeterNotFoundContinueSearching(meterId);
            }
        }
        // Runs after every branch, including the one that finishes the activity, because finish()
        // does not end this method.
        db.closeDatabase();
    }

    /**
     * Stops barcode scanning while the dialog is open; Continue restarts it and then restores the
     * selected meter's settings, since startBarcodeSearching resets digits, counters and
     * appearance.
     */
    private void startUnknownMeterIdDialog(String meterId) {

        stopBarcodeSearching();

        String message = String.format(Locale.US, getString(R.string.capturealerttitle_there_is_no_meter_with_id), meterId); // Do not use current locale for format.
        Utils.showOKDialog(
                this,
                getString(R.string.capturealerttitle_unknown_meter_id),
                message,
                getString(R.string.capturealertbutton_continue),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        startBarcodeSearching();
                        if (selectedMeter != null) {
                            initMeterSettings(selectedMeter);
                        }
                    }
                }
        );
    }

    /**
     * Opens the readings of the found meter and finishes without calling setResult, so the caller
     * receives RESULT_CANCELED and no reading.
     */
    private void showInReadingsActivity(MeterModel meter) {
        ReadingsActivity.showActivity(this, meter);
        finish();
    }

    /**
     * Yes takes over the preset for the new ID; No resumes scanning exactly as the unknown-ID
     * dialog's Continue does.
     */
    private void showCreateMeterDialog(final String meterId) {

        Utils.showYesNoDialog(this,
                getString(R.string.capturealerttitle_unknown_meter_id),
                getString(R.string.capturealerttitle_there_is_no_meter_with_id,
                        meterId),
                getString(R.string.capturealertbutton_create_new_meter),
                getString(R.string.capturealertbutton_continue),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        usePresetMeterForCreation(meterId);
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        startBarcodeSearching();
                        if (selectedMeter != null) {
                            initMeterSettings(selectedMeter);
                        }
                    }
                });
    }

    /**
     * The preset object itself becomes selectedMeter and takes the ID, so it is returned as the
     * meter with the reading. Its settings are applied before the assignment because
     * initMeterSettings is given presetMeter directly.
     */
    private void usePresetMeterForCreation(String meterId) {
        initMeterSettings(presetMeter);
        selectedMeter = presetMeter;
        selectedMeter.setMeterId(meterId);
        createNewMeter = true;
        showStatusCurrentMeter(meterId);
        initManualCaptureTimer();
    }

    /**
     * Dispatches on the appearance recognized in this frame's metadata, not on the appearance
     * configured for the meter.
     */
    @Override
    public void onScanReadings(MeterReadingView meterReadingView,
                               List<MeterReadingResult> meterReadingResults,
                               Bitmap bitmap, Metadata metadata) {
        if (metadata.recognizedMeterAppearance == MeterAppearance.LCD_EDL21) {
            // Infrared EDL21 requires special handling
            onScanReadingsEDL21(meterReadingView, meterReadingResults, bitmap, metadata);
        } else {
            // all other meters
            onScanReadingsDefault(meterReadingView, meterReadingResults, bitmap, metadata);
        }
    }

    /**
     * Builds an EDL21 reading from several callbacks. Only the first result of each callback is
     * placed into a slot by its OBIS code; once the needed slots are filled the stored results,
     * images and metadata are passed to onScanReadingsDefault. Example: on a double-tariff meter a
     * frame with 181 fills slot 0 and the status shows one value found; a later frame with 182
     * fills slot 1 and the pair is saved with a combined image.
     */
    private void onScanReadingsEDL21(MeterReadingView meterReadingView, List<MeterReadingResult> meterReadingResults,
                                     Bitmap bitmap, Metadata metadata) {

        if (meterReadingResults.size() > 0) {

            if (meterReadingResults.get(0).OBISCode().isEmpty()
                    && metadata.captureType != Metadata.CaptureType.MANUAL) {
                // ignore unknown counters other than for manual capture
                return;
            }

            // The flash plays only when a slot is empty; later frames with the same code overwrite
            // the slot silently. A 180 code on a double-tariff meter fills nothing unless the
            // capture was manual.
            if (meterReadingResults.get(0).OBISCode().equals(OBIS_181) || (meterReadingResults.get(0).OBISCode().equals(OBIS_180) && !selectedMeter.isDoubleTariff())) {
                if (edlResults[0] == null) mMeterReader.animateCapture(MeterReadingView.CaptureAnimation.FLASH);
                fillResultArrays(0, meterReadingResults, bitmap, metadata);
            } else if (meterReadingResults.get(0).OBISCode().equals(OBIS_182) && selectedMeter.isDoubleTariff()) {
                if (edlResults[1] == null) mMeterReader.animateCapture(MeterReadingView.CaptureAnimation.FLASH);
                fillResultArrays(1, meterReadingResults, bitmap, metadata);
            } else if (metadata.captureType == Metadata.CaptureType.MANUAL) {
                // manual capture fills the first free result slot
                if (edlResults[0] == null) {
                    mMeterReader.animateCapture(MeterReadingView.CaptureAnimation.FLASH);
                    fillResultArrays(0, meterReadingResults, bitmap, metadata);
                } else if (edlResults[1] == null) {
                    mMeterReader.animateCapture(MeterReadingView.CaptureAnimation.FLASH);
                    fillResultArrays(1, meterReadingResults, bitmap, metadata);
                }
            }
            // The recognized appearance is written into the meter model, so the returned meter
            // carries LCD_EDL21 and later status updates switch to the two-row view.
            mMeterAppearance = MeterAppearance.LCD_EDL21;
            selectedMeter.setAppearance(MeterAppearance.LCD_EDL21);
            if (selectedMeter.isDoubleTariff()) {
                showStatusEDL21(selectedMeter.getMeterId());
            }
            //Captures for multi tariffs only if both 181 and 182 are successfully scanned
            // Once a reading is being saved, later frames do not combine the pair again.
            if (edlResults[0] != null && edlResults[1] != null && !mDidScanReading) {
                // call normal handling with recorded reading data
                meterReadingResults.clear();
                meterReadingResults.add(edlResults[0]);
                meterReadingResults.add(edlResults[1]);
                onScanReadingsDefault(meterReadingView, meterReadingResults, addBitmaps(edlImages[0], edlImages[1], edlMetadata[0], edlMetadata[1]), edlMetadata[0]);

            } else if (edlResults[0] != null && !selectedMeter.isDoubleTariff()) {
                // call normal handling with recorded reading data
                meterReadingResults.clear();
                meterReadingResults.add(edlResults[0]);
                onScanReadingsDefault(meterReadingView, meterReadingResults, edlImages[0], edlMetadata[0]);
            }
        }


    }

    /**
     * Fill LCD_EDL21 result arrays instance variables.
     *
     * @param index               0 for 181 code; 1 for 182 code
     * @param meterReadingResults results
     * @param bitmap              image
     * @param metadata            metadata
     */
    private void fillResultArrays(@IntRange(from = 0, to = 1) int index, List<MeterReadingResult> meterReadingResults, Bitmap bitmap, Metadata metadata) {
        edlResults[index] = meterReadingResults.get(0);
        // An immutable ARGB_8888 copy is kept, so the stored image is a separate bitmap from the
        // frame the view handed over.
        edlImages[index] = bitmap.copy(Bitmap.Config.ARGB_8888, false);
        edlMetadata[index] = metadata;
    }

    /**
     * Joins the two captures into one bitmap: side by side when the summed widths do not exceed
     * the summed heights, otherwise stacked. Example: two 200×500 images give 400 ≤ 1000, a
     * 400×500 bitmap with the second drawn at x = 200; two 400×300 images give 800 > 600, a
     * 400×600 bitmap with the second drawn at y = 300 and its regions moved down by 300.
     */
    private Bitmap addBitmaps(Bitmap edlImage1, Bitmap edlImage2, Metadata metadata1, Metadata metadata2) {
        boolean verticalImage = edlImage1.getWidth() + edlImage2.getWidth() <= edlImage1.getHeight() + edlImage2.getHeight();
        int combinedWidth, combinedHeight;
        if (verticalImage) {
            combinedWidth = edlImage1.getWidth() + edlImage2.getWidth();
            combinedHeight = Math.max(edlImage1.getHeight(), edlImage2.getHeight());
        } else {
            combinedWidth = Math.max(edlImage1.getWidth(), edlImage2.getWidth());
            combinedHeight = edlImage1.getHeight() + edlImage2.getHeight();
        }
        Bitmap resultImage = Bitmap.createBitmap(combinedWidth, combinedHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(resultImage);
        Paint paint = new Paint();

        canvas.drawBitmap(edlImage1, 0, 0, paint);
        canvas.drawBitmap(edlImage2, verticalImage ? edlImage1.getWidth() : 0, verticalImage ? 0 : edlImage1.getHeight(), paint);
        // Moves the second capture's regions into the combined image's coordinates by the first
        // image's width or height. The ContentRegion objects are changed in place and then
        // appended to metadata1.detectedRegions, so each pair of metadata must be combined only once.
        for (ContentRegion region : metadata2.detectedRegions) {
            if (verticalImage) region.x += edlImage1.getWidth();
            else region.y += edlImage1.getHeight();
        }
        metadata1.detectedRegions.addAll(metadata2.detectedRegions);
        return resultImage;
    }

    /**
     * Starts the save at most once. The write-storage permission is requested first; the save runs
     * through the first runnable, and the second runnable, given for the other outcome, clears the
     * guard so a later scan can try again.
     */
    private void onScanReadingsDefault(final MeterReadingView meterReadingView,
                                       final List<MeterReadingResult> meterReadingResults,
                                       final Bitmap bitmap,
                                       final Metadata metadata) {

        if (!mDidScanReading) {
            mDidScanReading = true;
            startAfterGotPermission(
                    new Runnable() {
                        @Override
                        public void run() {
                            savePictureAndCreateReading(meterReadingView, meterReadingResults, bitmap, metadata);
                        }
                    },
                    new Runnable() {
                        @Override
                        public void run() {
                            mDidScanReading = false;
                        }
                    },
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            );
        }
    }

    /**
     * Stores the image, saves the torch state and builds the reading, then finishes with it.
     * Without SDK support only a manual reading with the picture is made. With SDK support the
     * tariff count, the method label, the values and the optional spoken text come from the
     * results and metadata.
     */
    private void savePictureAndCreateReading(MeterReadingView meterReadingView,
                                             List<MeterReadingResult> meterReadingResults,
                                             Bitmap bitmap,
                                             Metadata metaData) {

        // The signed-in user's e-mail is recorded as the person who applied the reading.
        final String userName = AccountManager.sharedInstance().getUserEmail();

        if (meterReadingView == null || mMeterReader != meterReadingView) {
            // We got a callback from another instance of MeterReadingView than we think is active.
            // Nevertheless, we should handle the callback and log the disparity.
            Log.e(TAG, "Got MeterReadingResults from unexpected source... handling them nevertheless.");
        }

        int returnCode;
        // saveImage returns an empty path when no bitmap was given or the file could not be
        // opened. That empty path is what turns the result into RESULT_CANCELED with no reading.
        String imagePath = saveImage(bitmap);
        // The torch state from the capture is stored for the meter whether or not the image was
        // saved.
        saveTorchState(metaData.torchOn);
        ReadingModel reading = null;

        // has image saved successfully?
        if (!imagePath.isEmpty()) {

            returnCode = RESULT_OK;
            ImageMetaModel metaModel = getImageMetaModel(metaData, imagePath);
            reading = new ReadingModel();

            if (!MeterReadingView.isArchitectureSupported()) {
                // No SDK results available. This is most likely demo mode. Only picture was taken.

                reading.setAppliedMethod("manual");
                reading.setProvidedFractionDigits(0);

                String nowStr = Utils.currentDateAndTime2();

                reading.setModified(nowStr);
                reading.setCreated(nowStr);
                reading.setReadingDate(nowStr);
                reading.setApplyingPerson(userName);
                reading.setMeter(selectedMeter.getUrl());
                reading.setImageMeta(metaModel);

                reading.setLocalChanges(false);

                finishWithResult(returnCode, reading);

            } else {

                // The first result is always used. The meter's double-tariff setting counts unless
                // its counter number is AUTOMATIC; then two results mean double tariff and the
                // meter is updated to match, e.g. AUTOMATIC with two results turns it on and the
                // second value is read.
                MeterReadingResult meterReadingResult1 = meterReadingResults.get(0);
                MeterReadingResult meterReadingResult2 = null;

                // If we don't have a fix setting to single tariff, check number of counters retrieved. (AUTOMATIC CASE)
                boolean doubleTariff = selectedMeter.isDoubleTariff();
                if (selectedMeter.getNumberOfCounters() == MeterReadingView.AUTOMATIC) {
                    doubleTariff = meterReadingResults.size() == 2;
                    selectedMeter.setDoubleTariff(doubleTariff);
                }
                if (doubleTariff) {
                    meterReadingResult2 = meterReadingResults.get(1);
                }

                // Check method used to obtain the readings and set that info in the reading DB
                try {
                    String appliedMethod;
                    // OCR gives "ocr", or "ocr.partial" when a double-tariff reading has an empty
                    // first or second value. Manual and timeout captures give "manual", or
                    // "manual.detection" when regions were detected. An unknown type is logged and
                    // falls through to the manual labels because the default case has no break. A
                    // null capture type throws in the switch, is caught, and leaves the method
                    // unset.
                    switch (metaData.captureType) {
                        case OCR:
                            appliedMethod = "ocr";
                            // Create information of partial reading when not all tariffs are read
                            if (doubleTariff && (meterReadingResult1.cleanReadingString().isEmpty() || meterReadingResult2.cleanReadingString().isEmpty())) {
                                appliedMethod = "ocr" + ".partial";
                            }
                            break;
                        default:
                            Log.e(TAG, String.format("Unknown CaptureType '%s'. Falling back to 'manual'", metaData.captureType.name()));
                        case MANUAL:
                        case TIMEOUT_AFTER_LAST_DETECTION:
                        case TIMEOUT:
                        case TIMEOUT_UNREADABLE_COUNTER:
                            appliedMethod = "manual";
                            // Create manual detection info if regions were detected
                            if (metaData.detectedRegions.size() > 0) {
                                appliedMethod = "manual" + ".detection";
                            }
                            break;
                    }
                    reading.setAppliedMethod(appliedMethod);
                } catch (Exception e) {
                    Log.e(TAG, "Could not evaluate CaptureType.", e);
                }

                String nowStr = Utils.currentDateAndTime2();
                reading.setModified(nowStr);
                reading.setCreated(nowStr);
                reading.setReadingDate(nowStr);
                reading.setApplyingPerson(userName);
                reading.setMeter(selectedMeter.getUrl());
                reading.setImageMeta(metaModel);
                reading.setLocalChanges(false);

                // get printable string for physical unit
                String spokenUnit = PhysicalUnitConverter.wordsForPhysicalUnit(selectedMeter.getPhysicalUnit(), getResources().getConfiguration().locale);

                // if spokenUnit is invalid, use a generic term like "energy"
                if (spokenUnit == null || spokenUnit.isEmpty()) {
                    spokenUnit = getString(R.string.metering_fallback_unit);
                }

                // The phrase joins the values found, e.g. "12345" and "678" give "12345", the
                // connecting word and "678"; if the first value is empty the phrase is just "678",
                // with no connecting word.
                String speechPhrase = "";

                DebugLog.d(TAG, "Got " + meterReadingResults.size() + " readings");
                String readingString = meterReadingResult1.cleanReadingString();
                // Retrieved some reading
                if (!readingString.isEmpty()) {
                    reading.setValue(readingString);
                    speechPhrase += readingString;
                } else {
                    // If no reading is available save an empty reading string
                    reading.setValue("");
                }

                if (doubleTariff) {
                    // consider double tariff meters (legacy) or meter with two counters
                    readingString = meterReadingResult2.cleanReadingString();
                    // Retrieved some reading
                    if (!readingString.isEmpty()) {
                        reading.setValueSecondTariff(readingString);

                        if (!speechPhrase.isEmpty()) {
                            speechPhrase += " " + getString(R.string.connection_term_for_double_tariffs) + " ";
                        }
                        speechPhrase += readingString;

                    } else {
                        // If no reading is available save an empty reading string
                        reading.setValueSecondTariff("");
                    }
                }

                // speak out loud if enabled
                if (Preferences.getReadOutResults()) {
                    if (!speechPhrase.isEmpty()) {
                        SpeechService.speakOut(this, speechPhrase + " " + spokenUnit);
                    } else {
                        SpeechService.speakOut(this, getString(R.string.speech_manually_enter_meter_reading));
                    }
                }

            }

        } else {
            // A failed save gives RESULT_CANCELED with a null reading, but the meter may still be
            // returned below.
            returnCode = RESULT_CANCELED;
            reading = null;
        }

        // A meter that was loaded by ID or created from the preset goes back with the reading;
        // finishWithResult picks its key from loadedMeter.
        if (createNewMeter || loadedMeter) {
            finishWithResult(returnCode, selectedMeter, reading);
        } else {
            finishWithResult(returnCode, reading);
        }
    }

    @NonNull
    private ImageMetaModel getImageMetaModel(Metadata metadata, String imagePath) {
        ImageMetaModel metaModel = new ImageMetaModel();
        metaModel.setImagePath(imagePath);
        metaModel.setLorlebexVersion(Utils.getCurrentAppVersion(this));
        metaModel.setOsVersion("Android " + android.os.Build.VERSION.RELEASE);
        metaModel.setCameraModel((android.os.Build.MODEL + " (" + android.os.Build.DEVICE + ")")); // format -> Model (codename)
        metaModel.setSecondsSinceStart(metadata.secondsSinceStart);
        metaModel.setSecondsSinceDetection(metadata.secondsSinceDetection);
        metaModel.setFlash(metadata.torchOn);
        metaModel.setFrameNumber(metadata.frameNumber);

        List<AnnotationModel> annotations = new ArrayList<>();
        AnnotationModel zoomAnnotation = new AnnotationModel();
        // A null Locale turns off localization, so the decimal point is always '.', e.g. a zoom of
        // 1.5 becomes "1.50".
        zoomAnnotation.setText(String.format((Locale) null, "%.2f", (float) metadata.zoom));
        zoomAnnotation.setMeaning("video.zoom");
        annotations.add(zoomAnnotation);

        // Save SDK-Version along with annotation
        AnnotationModel sdkVersionAnnotation = new AnnotationModel();
        // The version text is built from fixed literals, not read from the library at runtime.
        sdkVersionAnnotation.setText(String.format(Locale.getDefault(), "%s (%d)", "3.3.1-beta4", 4159));
        sdkVersionAnnotation.setMeaning("com.lorlebex.meterreading.version");
        annotations.add(sdkVersionAnnotation);

        if (metadata.detectedRegions != null) {
            for (ContentRegion region : metadata.detectedRegions) {
                AnnotationModel annotation = new AnnotationModel();
                annotation.setText(region.value);
                annotation.setMeaning("value");

                RectangleModel rectangle = new RectangleModel();
                // Casting to int drops the fractional part, e.g. 12.9 becomes 12.
                rectangle.setCenterX((int) region.x);
                rectangle.setCenterY((int) region.y);
                rectangle.setWidth((int) region.width);
                rectangle.setHeight((int) region.height);
                rectangle.setAngle((int) region.angle);
                rectangle.setSharpness(region.sharpness);
                rectangle.setConfidence(region.confidence);
                annotation.setRectangle(rectangle);
                annotations.add(annotation);
            }
        }

        // A null capture type throws here; the exception is logged and only this annotation is
        // left out.
        try {
            AnnotationModel captureTypeAnnotation = new AnnotationModel();
            captureTypeAnnotation.setText(metadata.captureType.name());
            captureTypeAnnotation.setMeaning("capture_type");
            annotations.add(captureTypeAnnotation);
        } catch (Exception e) {
            Log.e(TAG, "Could not add CaptureType annotation", e);
        }
        metaModel.setAnnotations(annotations);
        return metaModel;
    }

    /**
     * Save torch state for selected meter to Shared Preferences
     *
     * @param torchOn is torch on?
     */
    private void saveTorchState(boolean torchOn) {
        try {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
            editor.putBoolean(String.format("meter.torch.%s", selectedMeter.getMeterId()), torchOn);
            editor.apply();
        } catch (Exception e) {
            Log.e(TAG, "Could not store torch state for meter", e);
        }
    }

    /**
     * Save image to disk
     *
     * @param bitmap the image to save as Bitmap
     * @return absolute path on disk as String
     */
    private String saveImage(Bitmap bitmap) {
        String imagePath = "";
        // save picture to external storage
        if (bitmap == null) {
            Log.e(TAG, "Callback was not provided an image. No image will be stored!");
        } else {
            imagePath = Utils.getExternalStorageDirectory() + Utils.getFilenameFromString(Utils.getDefaultImageName());
            File file = new File(imagePath);
            OutputStream writer = null;
            try {
                writer = new BufferedOutputStream(new FileOutputStream(file));
                switch (Preferences.getMeterReadingImageQuality()) {
                    case "low":
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 75, writer);
                        break;
                    case "high":
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, writer);
                        break;
                    case "medium":
                    default:
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, writer);
                        break;
                }
            } catch (FileNotFoundException e) {
                Log.e(TAG, "Could not open output file: " + imagePath, e);
                imagePath = "";
            } finally {
                if (writer != null) {
                    try {
                        // Closing the buffered stream also flushes it, so the encoded bytes reach
                        // the file; a failure here is only logged and the path is still returned.
                        writer.close();
                    } catch (Exception e) {
                        Log.e(TAG, "Could not close image output writer", e);
                    }
                }
            }

            DebugLog.d(TAG, imagePath);
        }
        return imagePath;
    }

    private void finishWithResult(int resultCode, ReadingModel reading) {
        finishWithResult(resultCode, null, reading);
    }

    /**
     * The meter extra is added only for a non-null meter, under LOADED_METER when loadedMeter is
     * set and under NEW_METER otherwise; the reading is always put, even when null.
     */
    private void finishWithResult(int resultCode, MeterModel meter, ReadingModel reading) {

        Intent data = new Intent();
        if (meter != null) {
            data.putExtra(loadedMeter ? INTENT_KEY_LOADED_METER : INTENT_KEY_NEW_METER, meter);
        }
        data.putExtra(INTENT_KEY_READING, reading);
        setResult(resultCode, data);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // The meter ID action exists only in a barcode search.
        if (barcodeSearch) {
            inflater.inflate(R.menu.menu_meterid_actions, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_meter_id:
                showMeterIdDialog();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Typed text goes through the same lookup as a scanned barcode, but without the duplicate
     * check and beep of onScanBarcodes.
     */
    private void showMeterIdDialog() {
        Utils.showInputDialog(this, getString(R.string.capturealerttitle_enter_meter_id), null, InputType.TYPE_CLASS_TEXT, null, new DialogInputInterface.OnInputListener() {

            @Override
            public void onInput(String text) {
                loadMeterFromId(text);
            }
        });
    }

    protected void showStatusBarcodeSearching() {
        status.setVisibility(View.VISIBLE);
        status.setText(R.string.capturestatustitle_scanning_barcode);
        // The status pulses while barcodes are searched; the animator keeps running through later
        // text changes on the same view.
        startPulseAnimation(status);
    }

    /**
     * Shows the unknown ID and, after a blank line, the scanning hint.
     */
    protected void showStatusMeterNotFoundContinueSearching(String meterId) {
        status.setVisibility(View.VISIBLE);
        status.setText(String.format(getString(R.string.capturestatustitle_unknown_meter_id), meterId) +
                "\n\n" + getString(R.string.capturestatustitle_scanning_barcode));
    }

    /**
     * Double-tariff EDL21 meters get the two-row status; otherwise the ID becomes the title and
     * the text names one or two counters by the meter's tariff setting.
     */
    protected void showStatusCurrentMeter(String id) {

        if (mMeterAppearance == MeterAppearance.LCD_EDL21 && selectedMeter.isDoubleTariff()) {
            showStatusEDL21(id);
            return;
        }
        startPulseAnimation(status);
        setTitleAndBackButton(id, true);
        status.setVisibility(View.VISIBLE);
        status.setText(selectedMeter.isDoubleTariff() ? getString(R.string.capturestatustitle_scanning_counters) : getString(R.string.capturestatustitle_scanning_counter));
    }

    /**
     * Hides the single status and shows a row for each of 181 and 182: the value with a found text
     * once its slot is filled, or a waiting text. Unfilled rows pulse; filled rows get full
     * opacity and their animators are cancelled. The pulse is started for every view first, so the
     * map lookups below always find an animator.
     */
    protected void showStatusEDL21(String id) {
        setTitleAndBackButton(id, true);
        boolean firstEDLResult = false;
        boolean secondEDLResult = false;
        if (edlResults != null) {
            firstEDLResult = edlResults[0] != null;
            secondEDLResult = edlResults[1] != null;
        }
        status.setVisibility(View.GONE);
        ViewGroup status1Holder = (ViewGroup)findViewById(R.id.status_holder);
        ViewGroup status2Holder = (ViewGroup)findViewById(R.id.status2_holder);
        TextView status1Text = (TextView)findViewById(R.id.status1);
        TextView status2Text = (TextView)findViewById(R.id.status2);
        TextView s181 = (TextView)findViewById(R.id.s181);
        TextView s182 = (TextView)findViewById(R.id.s182);
        status1Text.setVisibility(View.VISIBLE);
        status2Text.setVisibility(View.VISIBLE);
        status1Holder.setVisibility(View.VISIBLE);
        status2Holder.setVisibility(View.VISIBLE);
        // E.g. slot 0 holding "1234.5" shows "1234.5", a space and the found text.
        status1Text.setText(firstEDLResult ? edlResults[0].cleanReadingString() + " " + getString(R.string.kwh_found_for) : getString(R.string.waiting_for));
        status2Text.setText(secondEDLResult ? edlResults[1].cleanReadingString() + " " + getString(R.string.kwh_found_for) : getString(R.string.waiting_for));
        s181.setText(R.string.edl21_181);
        s182.setText(R.string.edl21_182);
        startPulseAnimation(status1Text);
        startPulseAnimation(status2Text);
        startPulseAnimation(s181);
        startPulseAnimation(s182);
        if (edlResults != null) {
            if (edlResults[0] != null) {
                // Opacity is set before cancel, and a cancelled animator makes no further updates,
                // so the row stays fully visible; the cancelled animator stays in the map, so
                // later calls do not restart it.
                status1Text.setAlpha(1);
                s181.setAlpha(1);
                pulseAnimators.get(status1Text).cancel();
                pulseAnimators.get(s181).cancel();
            }

            if (edlResults[1] != null) {
                status2Text.setAlpha(1);
                s182.setAlpha(1);
                pulseAnimators.get(status2Text).cancel();
                pulseAnimators.get(s182).cancel();
            }
        }
    }

    //Pulsing animation for text view
    private void startPulseAnimation(TextView view) {
        if (!pulseAnimators.containsKey(view)) {
            ObjectAnimator animator = ObjectAnimator.ofFloat(view, "alpha", 0.1f, 1.0f);
            animator.setDuration(1000);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.setRepeatMode(ValueAnimator.REVERSE);
            animator.start();

            pulseAnimators.put(view, animator);
        }
    }

    @Override
    public void onCameraViewLayoutChanged(MeterReadingView meterReadingView, boolean changed, int left, int top, int right, int bottom) {
    }

    /**
     * Runs on the Timer's background thread, so the button change is posted to the UI thread.
     */
    private class ShowCaptureButtonTask extends TimerTask {

        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mCaptureButton.setVisibility(View.VISIBLE);
                }
            });
        }
    }
}
