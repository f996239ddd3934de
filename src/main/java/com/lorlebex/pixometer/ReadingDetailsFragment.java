/*
 * Shows one meter reading with its photo and lets the user enter or correct the value before
 * saving it. onCreate chooses between edit mode, which launches the camera flow at once, and view
 * mode, which takes the reading from the intent; onActivityResult then stores the captured reading
 * and meter in the activity's intent. initData loads and rotates the photo and calls initUI, which
 * fills the fields and may download a missing picture and run initData again once it is stored.
 * Typed text drives the save button, inline validation errors and prediction hints through the
 * TextWatcher callbacks. Saving inserts a camera-created meter first, then the reading, and
 * onDataReceived switches the screen to read-only with RESULT_OK.
 */
package com.lorlebex.pixometer;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorlebex.meterreading.MeterReadingView;
import com.lorlebex.pixometer.base.BaseFragment;
import com.lorlebex.pixometer.database.DatabaseListener;
import com.lorlebex.pixometer.database.DatabaseManager;
import com.lorlebex.pixometer.database.DatabaseUI;
import com.lorlebex.pixometer.models.AnnotationModel;
import com.lorlebex.pixometer.models.ImageMetaModel;
import com.lorlebex.pixometer.models.ImageModel;
import com.lorlebex.pixometer.models.MeterModel;
import com.lorlebex.pixometer.models.ReadingModel;
import com.lorlebex.pixometer.models.ReadingRequestModel;
import com.lorlebex.pixometer.models.RectangleModel;
import com.lorlebex.pixometer.networking.other.DownloadImageAsync;
import com.lorlebex.pixometer.service.UpdateService;
import com.lorlebex.pixometer.utils.Connectivity;
import com.lorlebex.pixometer.utils.DebugLog;
import com.lorlebex.pixometer.utils.Module;
import com.lorlebex.pixometer.utils.PhysicalUnitConverter;
import com.lorlebex.pixometer.utils.Preferences;
import com.lorlebex.pixometer.utils.Utils;
import com.lorlebex.pixometer.utils.ValidationHandler;
import com.lorlebex.pixometer.views.CustomScrollView;
import com.lorlebex.pixometer.views.ZoomFrameLayout;

import java.io.IOException;
import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

/**
 * Acts as its own DatabaseListener, so the completion of insertReading lands in onDataReceived,
 * and as the TextWatcher of both reading fields.
 */
public class ReadingDetailsFragment extends BaseFragment implements DatabaseListener, TextWatcher {

    private static final String TAG = "ReadingDetailsFragment";

    /**
     * Format for the URL that insertNewMeter gives a meter created on the device; the meter ID
     * fills %s, so meter ID 42 gives "TEMP_42".
     */
    public static final String TEMP_METER_URL = "TEMP_%s";

    /**
     * Intent extra keys; onCreate treats the presence of INTENT_KEY_READING as view mode and its
     * absence as a new capture.
     */
    public static final String INTENT_KEY_METER = "METER";
    public static final String INTENT_KEY_READING = "READING";
    public static final String INTENT_KEY_EDIT_MODE = "IS_EDIT_MODE";
    public static final String INTENT_KEY_DEMO_MODE = "DEMO_MODE";
    public static final String INTENT_KEY_BARCODE_MODE = "BARCODE_MODE";

    /**
     * Keys written by onSaveInstanceState and read back in onCreate.
     */
    private static final String BUNDLE_KEY_READING = "READING";
    private static final String BUNDLE_KEY_METER = "METER";
    private static final String BUNDLE_KEY_EDIT_MODE = "IS_EDIT_MODE";
    private static final String BUNDLE_KEY_RESULT_CODE = "RESULT_CODE";
    private static final String BUNDLE_KEY_DEMO_MODE = "DEMO_MODE";

    /**
     * Keys for the typed field texts, which are saved only in edit mode.
     */
    private static final String BUNDLE_KEY_READING_VALUE = "READING_VALUE";
    private static final String BUNDLE_KEY_READING_VALUE_SECOND_TARIFF = "READING_VALUE_ST";

    public static final int REQUEST_CODE = 1000;

    // layout
    private View view;
    private ZoomFrameLayout zoomFrameLayout;
    private EditText etReadingDate;
    protected TextInputLayout tlMeterReading;
    protected TextInputEditText etMeterReading;
    private TextInputLayout tlSecondTariff;
    protected TextInputEditText etMeterReadingSecondTariff;
    private Button btnSave;

    private TextInputEditText etNotes;
    private TextInputEditText etLocation;

    private ImageView ivReadingPicture;
    private TextView tvReadingInfoMessage;

    /**
     * Both comma and dot are accepted, so the user can type either decimal separator whatever the
     * locale.
     */
    private String mAcceptedDigits;

    // data
    protected MeterModel mMeter;
    /**
     * Set from the camera result when the camera created a meter; while non-null,
     * saveReadingToDatabase inserts it before the reading, and it is cleared after that insert.
     */
    protected MeterModel newMeter;
    protected ReadingModel mReading;
    /**
     * Upright bitmap built by initData; null when there is no local image path or loading failed,
     * which sends initImage to the download or message branch.
     */
    Bitmap mPhoto;

    /**
     * Passed to activity.setResult when leaving; a fresh screen starts with RESULT_CANCELED, and a
     * save or a stored downloaded image turns it into RESULT_OK.
     */
    private int mResultCode;
    /**
     * Defaults to true when the intent lacks the extra; in demo mode the fields stay disabled and
     * the save button hidden.
     */
    private boolean mDemoMode = true;

    /**
     * Keeps at most two fraction digits, so in an English locale 1234.567 is shown as "1234.57".
     */
    private DecimalFormat predictionFormat = new DecimalFormat("#.##");
    /**
     * First reading request for this meter in its valid period; null means no prediction, and both
     * range checks then pass.
     */
    protected ReadingRequestModel readingRequest;
    private TextView tvMeterReadingPrediction;
    private TextView tvSecondTariffPrediction;

    /**
     * Orange used for out-of-range predictions and for validation messages that do not block
     * saving.
     */
    public static final int colorWarning = Color.rgb(255, 121, 0);

    /**
     * True while a reading is captured or corrected; onDataReceived sets it to false after a save.
     */
    boolean mIsEditMode = false;
    /**
     * Field texts recovered in onCreate; the empty string means nothing was restored.
     */
    private String restoredValue = "";
    private String restoredValueST = "";
    /**
     * Allows one download per fragment instance, so the initData rerun after a download cannot
     * start another one if the saved file still does not load.
     */
    private boolean pictureDownloadAttempted = false;
    private Menu mMenu;

    /**
     * Returns the layout inflated in onCreate, so views can be looked up and set up before
     * onCreateView runs.
     */
    @Override
    @Nullable
    public View getView() {
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflating here, without a parent, lets initViews and the listeners below run already in
        // onCreate.
        view = LayoutInflater.from(activity).inflate(R.layout.fragment_reading_details, null, false);
        setHasOptionsMenu(true);
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // The meter from the intent is read first so that saved state, when present, can replace
        // it.
        mMeter = (MeterModel) activity.getIntent().getSerializableExtra(INTENT_KEY_METER);
        mDemoMode = activity.getIntent().getBooleanExtra(INTENT_KEY_DEMO_MODE, true);
        NumberFormat.getNumberInstance().setGroupingUsed(false);
        if (savedInstanceState != null) {
            // get member variables from savedInstanceState
            mReading = (ReadingModel) savedInstanceState.get(BUNDLE_KEY_READING);
            // The reading may come back null if the state was saved before the camera returned
            // one.
            mMeter = (MeterModel) savedInstanceState.get(BUNDLE_KEY_METER);
            mIsEditMode = savedInstanceState.getBoolean(BUNDLE_KEY_EDIT_MODE);
            mResultCode = savedInstanceState.getInt(BUNDLE_KEY_RESULT_CODE);
            mDemoMode = savedInstanceState.getBoolean(BUNDLE_KEY_DEMO_MODE);

            // Typed texts are only restored in edit mode, matching onSaveInstanceState, which
            // saves them only then.
            if (mIsEditMode) {
                if (savedInstanceState.containsKey(BUNDLE_KEY_READING_VALUE))
                    restoredValue = savedInstanceState.getString(BUNDLE_KEY_READING_VALUE);
                if (savedInstanceState.containsKey(BUNDLE_KEY_READING_VALUE_SECOND_TARIFF))
                    restoredValueST = savedInstanceState.getString(BUNDLE_KEY_READING_VALUE_SECOND_TARIFF);
            }
        } else {
            /*if no instance state to initialize to, we hope that an intent extra holds the data required*/

            mIsEditMode = !activity.getIntent().hasExtra(INTENT_KEY_READING);
            // A new capture starts cancelled; the reading itself arrives later through
            // onActivityResult.
            mResultCode = Activity.RESULT_CANCELED;
            if (mIsEditMode) {
                // The intent's barcode flag picks the barcode variant of the camera flow.
                if (activity.getIntent().getBooleanExtra(INTENT_KEY_BARCODE_MODE, false)) {
                    CameraActivity.startBarcodeMeterReadingForResult(activity, mMeter, mDemoMode);
                } else {
                    CameraActivity.startMeterReadingForResult(activity, mMeter, mDemoMode);
                }
            } else if (activity.getIntent().hasExtra(INTENT_KEY_READING)) {
                mReading = (ReadingModel) activity.getIntent().getSerializableExtra(INTENT_KEY_READING);
            }
        }
        activity.setTitleAndBackButton(getString(R.string.reading), true);

        mAcceptedDigits = "0123456789,.";

        initViews();
        // Only the first matching request is used; the listeners attached here keep the prediction
        // hints current while the user types.
        List<ReadingRequestModel> readingRequests = new DatabaseManager(activity).getReadingRequestsForMeterInValidPeriod(mMeter);
        if (readingRequests != null && readingRequests.size() > 0) {
            readingRequest = readingRequests.get(0);
            etMeterReading.addTextChangedListener(this);
            etMeterReadingSecondTariff.addTextChangedListener(this);
        }
    }

    /**
     * Hands back the view built in onCreate; the inflater and container are not used.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return view;
    }

    /**
     * Meter and reading are stored as Serializable, so a recreated fragment takes them from here
     * instead of the intent.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putSerializable(BUNDLE_KEY_METER, mMeter);
        outState.putSerializable(BUNDLE_KEY_READING, mReading);
        outState.putBoolean(BUNDLE_KEY_EDIT_MODE, mIsEditMode);
        outState.putInt(BUNDLE_KEY_RESULT_CODE, mResultCode);
        outState.putBoolean(BUNDLE_KEY_DEMO_MODE, mDemoMode);

        // Typed values are saved only in edit mode. onCreate restores them into restoredValue and
        // restoredValueST, and initReadingValue and initDoubleTariff read them back.
        if (mIsEditMode) {
            if (etMeterReading.getText() != null && !etMeterReading.getText().toString().isEmpty())
                outState.putString(BUNDLE_KEY_READING_VALUE, etMeterReading.getText().toString());
            if (etMeterReadingSecondTariff.getText() != null && !etMeterReadingSecondTariff.getText().toString().isEmpty())
                outState.putString(BUNDLE_KEY_READING_VALUE_SECOND_TARIFF, etMeterReadingSecondTariff.getText().toString());
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Only looks up views and applies the Module switches for notes and location; listeners and
     * content are set in initUI.
     */
    @Override
    public void initViews() {
        CustomScrollView scrollView = (CustomScrollView) findViewById(R.id.svMainScrollView);
        zoomFrameLayout = (ZoomFrameLayout) findViewById(R.id.zflReadingPicture);
        zoomFrameLayout.setScrollView(scrollView);

        etReadingDate = (EditText) findViewById(R.id.tvReadingDate);
        tlMeterReading = (TextInputLayout) findViewById(R.id.tvMeterReading);
        etMeterReading = (TextInputEditText) findViewById(R.id.etMeterReading);
        tlSecondTariff = (TextInputLayout) findViewById(R.id.rlSecondTariff);
        etMeterReadingSecondTariff = (TextInputEditText) findViewById(R.id.etMeterReadingSecondTariff);
        btnSave = (Button) findViewById(R.id.btnSaveReading);
        ivReadingPicture = (ImageView) findViewById(R.id.ivReadingPicture);
        tvReadingInfoMessage = (TextView) findViewById(R.id.tvReadingInfoMessage);
        etNotes = (TextInputEditText) findViewById(R.id.etNotes);
        etLocation = (TextInputEditText) findViewById(R.id.etLocation);
        tvMeterReadingPrediction = (TextView) findViewById(R.id.meter_reading_prediction);
        tvSecondTariffPrediction = (TextView) findViewById(R.id.second_tariff_prediction);

        findViewById(R.id.etNotes).setVisibility(Module.canAddNoteToReading() ? View.VISIBLE : View.GONE);
        findViewById(R.id.etLocation).setVisibility(Module.canChangeReadingLocation() ? View.VISIBLE : View.GONE);
    }

    /**
     * Fills and wires the views from the current meter, reading and mode.
     */
    @Override
    public void initUI() {
        // initData, which calls this method, also runs from database callbacks, which can complete
        // after the fragment has left its activity.
        if (getActivity() == null || !isAdded()) {
            Log.w(TAG, "Fragment is no longer attached to an Activity. Not initializing UI.");
            return;
        }

        this.etMeterReading.addTextChangedListener(this);
        // The key listener limits input to digits, comma and dot; typing is possible only in edit
        // mode outside demo mode.
        this.etMeterReading.setKeyListener(DigitsKeyListener.getInstance(mAcceptedDigits));
        this.etMeterReading.setEnabled(mIsEditMode && !mDemoMode);

        // The second-tariff field is shown only for double-tariff meters, and the main field's
        // hint then names the main tariff.
        tlSecondTariff.setVisibility(mMeter.isDoubleTariff() ? View.VISIBLE : View.GONE);
        this.etMeterReadingSecondTariff.addTextChangedListener(this);
        this.etMeterReadingSecondTariff.setKeyListener(DigitsKeyListener.getInstance(mAcceptedDigits));
        this.etMeterReadingSecondTariff.setEnabled(mIsEditMode && !mDemoMode);

        // The reading input filter is applied only in edit mode; in view mode initReadingValue
        // appends the unit to the text.
        if (mIsEditMode) {
            InputFilter[] filters = new InputFilter[]{Utils.getMeterReadingInputFilter()};
            this.etMeterReading.setFilters(filters);
            this.etMeterReadingSecondTariff.setFilters(filters);
        }

        // Save starts disabled; shouldEnableSaveButton further down or onTextChanged enables it
        // once the text is acceptable.
        btnSave.setEnabled(false);
        btnSave.setVisibility(mIsEditMode && !mDemoMode ? View.VISIBLE : View.GONE);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveReading();
            }
        });

        if (mMeter.isDoubleTariff())
            tlMeterReading.setHint(getString(R.string.textview_main_tariff));
        else
            tlMeterReading.setHint(getString(R.string.reading));

        // Until the camera returns a reading only the setup above runs, and the fields stay empty.
        if (mReading == null) {
            return;
        }
        // The main value is set before the second tariff; each setText fires onTextChanged, which
        // validates both fields.
        initReadingDate();
        initReadingValue();
        initDoubleTariff();
        initImage();

        etReadingDate.setBackgroundDrawable(null); // remove underline

        // View and demo mode show the values in black; edit mode rates the prefilled text for the
        // save button and focuses the main field with the cursor at the end.
        if (!mIsEditMode || mDemoMode) {
            this.etMeterReading.setTextColor(Color.BLACK);
            this.etMeterReadingSecondTariff.setTextColor(Color.BLACK);
        } else {
            btnSave.setEnabled(shouldEnableSaveButton());

            View.OnFocusChangeListener listener = new MoveCursorToTheEndOnFocusListener();
            etMeterReading.setOnFocusChangeListener(listener);
            etMeterReadingSecondTariff.setOnFocusChangeListener(listener);

            etMeterReading.requestFocus();
        }

        refreshReadingRequestPredictionError();
    }

    /**
     * Loads the stored photo, rotating it by the EXIF orientation so it shows upright; only 90,
     * 180 and 270 are mapped, and any other tag keeps rotation 0. With ORIENTATION_ROTATE_90 the
     * bitmap is rotated 90 degrees and its width and height swap. initUI runs in every case,
     * including no image, a null bitmap or an IOException, which leaves mPhoto null.
     */
    @Override
    public void initData() {

        if (mReading != null && mReading.getImageMeta() != null && mReading.getImageMeta().getImagePath() != null && !mReading.getImageMeta().getImagePath().isEmpty()) {
            String imagePath = mReading.getImageMeta().getImagePath();
            try {
                ExifInterface exif = new ExifInterface(imagePath);
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

                int rotation = 0;

                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        rotation = 90;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        rotation = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        rotation = 270;
                        break;
                }

                Matrix matrix = new Matrix();
                matrix.postRotate(rotation);

                // The rotated copy is made only when the file decoded to a bitmap.
                mPhoto = Utils.bitmapFromFile(imagePath);
                if (mPhoto != null)
                    mPhoto = Bitmap.createBitmap(mPhoto, 0, 0, mPhoto.getWidth(), mPhoto.getHeight(),
                            matrix, true);
            } catch (IOException e) {
                mPhoto = null;
            }
        }
        initUI();
    }

    /**
     * Keeps the menu reference; no items are inflated.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        this.mMenu = menu;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the stored date-time string in readable form.
     */
    private void initReadingDate() {
        etReadingDate.setText(Utils.convertDateTimeStringToReadableFormat(mReading.getReadingDate()));
    }

    /**
     * Picks the main value in order: text already in the field, such as on a repeated initUI, then
     * the restored text, then the stored value with its decimal separator adjusted. In view mode
     * the unit is appended, for example "1234.5 m³", which the range check strips again before
     * parsing. An empty result leaves the field as it is.
     */
    private void initReadingValue() {
        String readingValue;
        if (etMeterReading.getText() != null && !etMeterReading.getText().toString().isEmpty()) {
            readingValue = etMeterReading.getText().toString();
        } else if (!restoredValue.isEmpty()) {
            readingValue = Utils.getNumericStringWithCorrectDecimalSeparator(restoredValue);
        } else {
            String storedValue = Utils.getNumericStringWithCorrectDecimalSeparator(mReading.getValue());
            readingValue = storedValue + (mIsEditMode ? "" : (" " + PhysicalUnitConverter.displayStringForPhysicalUnit(mMeter.getPhysicalUnit())));
        }
        if (!readingValue.isEmpty()) {
            etMeterReading.setText(readingValue);
        }
    }

    /**
     * Same source order as initReadingValue for the second tariff, but the separator adjustment is
     * applied at the end to whichever source was chosen.
     */
    private void initDoubleTariff() {
        if (!mMeter.isDoubleTariff()) return;

        String readingValue;
        if (etMeterReadingSecondTariff.getText() != null && !etMeterReadingSecondTariff.getText().toString().isEmpty()) {
            readingValue = etMeterReadingSecondTariff.getText().toString();
        } else if (!restoredValueST.isEmpty()) {
            readingValue = restoredValueST;
        } else {
            String storedValue = mReading.getValueSecondTariff();
            readingValue = storedValue + (mIsEditMode ? "" : (" " + PhysicalUnitConverter.displayStringForPhysicalUnit(mMeter.getPhysicalUnit())));
        }
        if (!readingValue.isEmpty()) {
            etMeterReadingSecondTariff.setText(Utils.getNumericStringWithCorrectDecimalSeparator(readingValue));
        }
    }

    /**
     * Fills notes and location, then shows the photo, starts a download, or explains why there is
     * no picture.
     */
    void initImage() {
        if (mReading == null) {
            Log.e(TAG, "Could not init image as reading was `null`.");
            return;
        }
        // Location starts as the meter's location and is replaced by a "location" annotation;
        // meanings are compared in lower case, and the last matching annotation of each kind wins.
        // Both fields become read-only outside edit mode.
        if (Module.canAddNoteToReading() || Module.canChangeReadingLocation()) {
            if (mReading.getImageMeta() != null) {
                etLocation.setText(mMeter.getLocationInBuilding());
                for (AnnotationModel annotation : mReading.getImageMeta().getAnnotations()) {
                    if (annotation.getMeaning().toLowerCase().equals("notes")) {
                        etNotes.setText(annotation.getText());
                    }
                    if (annotation.getMeaning().toLowerCase().equals("location")) {
                        etLocation.setText(annotation.getText());
                    }
                }
            }
            if (!mIsEditMode) {
                etNotes.setEnabled(false);
                etLocation.setEnabled(false);
            }
        }
        // Three outcomes: a loaded photo is shown and zoomed; a remote image is fetched once when
        // connected and either not on mobile data or the mobile-download preference is not
        // "never"; otherwise a message is shown.
        if (mReading.getImageMeta() != null) {
            final ImageMetaModel imageMeta = mReading.getImageMeta();
            if (mPhoto != null) {
                ivReadingPicture.setImageBitmap(mPhoto);
                tvReadingInfoMessage.setVisibility(View.GONE);
                zoomFrameLayout.setVisibility(View.VISIBLE);

                smoothImageZoomToFocusRect(imageMeta);
            } else if (imageMeta.getImageDownload() != null && !imageMeta.getImageDownload().isEmpty() && !pictureDownloadAttempted &&
                    Connectivity.isConnected() && (!Connectivity.isConnectedMobile() || !Preferences.getMobileImageDownload().equals("never"))) {
                pictureDownloadAttempted = true;
                final ImageModel image = new ImageModel();
                image.setImageDownload(imageMeta.getImageDownload());
                // On completion the bitmap is saved under the download string, the path is stored
                // and persisted, RESULT_OK tells the caller something changed, and initData then
                // loads the photo and rebuilds the UI.
                new DownloadImageAsync(activity, new DownloadImageAsync.DownloadImageCallback() {
                    @Override
                    public void downloadComplete(ImageModel downloadedImage) {
                        String imagePath = Utils.saveImage(downloadedImage.getBitmap(), image.getImageDownload());

                        mReading.getImageMeta().setImagePath(imagePath);
                        mResultCode = Activity.RESULT_OK;
                        new DatabaseManager(activity).updateImageMetaImagePath(activity, mReading.getImageMeta(), new DatabaseListener() {
                            @Override
                            public void onDataReceived(Object data) {
                                initData();
                            }
                        });
                    }
                }).execute(image);
            } else {
                // The message tells apart an image that exists but is not downloaded from a
                // reading that has no image meta at all.
                zoomFrameLayout.setVisibility(View.GONE);
                tvReadingInfoMessage.setVisibility(View.VISIBLE);
                tvReadingInfoMessage.setText(getString(R.string.reading_no_picture_is_downloaded));
            }
        } else {
            zoomFrameLayout.setVisibility(View.GONE);
            tvReadingInfoMessage.setVisibility(View.VISIBLE);
            tvReadingInfoMessage.setText(getString(R.string.reading_no_picture_is_taken));
        }
    }

    /**
     * Zooms onto the union of the "value" annotation rectangles; the 250 ms delay gives the frame
     * time for layout to give it a size. An empty Rect takes on the first rectangle in union, and
     * no zoom happens unless the union is wider and taller than 5 pixels. Any exception, for
     * example a null photo, is logged and the zoom skipped.
     */
    private void smoothImageZoomToFocusRect(final ImageMetaModel imageMeta) {
        // zoom onto the area of the value annotations after a short delay
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    List<AnnotationModel> annotations = imageMeta.getAnnotations(); //get annotations of image
                    if (annotations != null && annotations.size() > 0) {
                        Rect totalRect = new Rect();
                        for (AnnotationModel annotation : annotations) {
                            if ("value".equalsIgnoreCase(annotation.getMeaning())) {
                                RectangleModel rectangleModel = annotation.getRectangle();
                                if (rectangleModel != null)
                                    totalRect.union(rectangleModel.getRect());
                            }
                        }

                        // Horizontal offset of the centred photo inside the frame; a 1080 px frame
                        // and a 960 px photo give 60.
                        int leftPadding = (int) ((zoomFrameLayout.getWidth() - mPhoto.getWidth()) / 2f);

                        if (totalRect.width() > 5 && totalRect.height() > 5) {
                            // Integer division truncates: a 1080x600 frame and a 200x50 union give
                            // factors 5 and 12, so the scale is 5 * 0.65 = 3.25.
                            int imageRelScaleFactorX = zoomFrameLayout.getWidth() / totalRect.width();
                            int imageRelScaleFactorY = zoomFrameLayout.getHeight() / totalRect.height();
                            float zoomFrameRelScaleFactor = 1.0f * Math.min(imageRelScaleFactorX, imageRelScaleFactorY);
                            zoomFrameRelScaleFactor *= .65f;

                            // totalImageHeightRelativeToHeight simplifies to 1/scale; with the
                            // union top at 300 of a 1200 px photo and scale 3.25, focus Y is 0.25
                            // + 0.3077/3, about 0.353.
                            float bottomRelativeToHeight = totalRect.top / (1.0f * mPhoto.getHeight());
                            float totalImageHeightRelativeToHeight = mPhoto.getHeight() / zoomFrameRelScaleFactor / (1f * mPhoto.getHeight());

                            float focusOnAnnotationY = (bottomRelativeToHeight + totalImageHeightRelativeToHeight / 3f);
                            float focusOnAnnotationX = (1f * totalRect.centerX() + leftPadding) / zoomFrameLayout.getWidth();

                            zoomFrameLayout.smoothZoomToImageCoordinates(zoomFrameRelScaleFactor, focusOnAnnotationX, focusOnAnnotationY);
                        }
                    } else {
                        Log.e(TAG, "Reading without annotations, cannot calculate zoom factor!");
                    }
                } catch (Exception e) {
                    DebugLog.d(TAG, "Skipping smooth zoom into result image: " + e.getMessage());
                }
            }
        }, 250L);
    }

    /**
     * Checks the format of each field, then lets the prediction ranges replace the main field's
     * result: both out of range gives BOTH, one gives ONE. For a single-tariff meter the second
     * range check returns true, so an out-of-range main value gives ONE. Only when both results
     * are VALUE_OK is the reading saved without a dialog.
     */
    protected void saveReading() {

        ValidationHandler.ValidationResult readingValueValidationResult = ValidationHandler.validateReadingValue(mMeter, etMeterReading.getText().toString());
        ValidationHandler.ValidationResult readingValueSecondTariffValidationResult = ValidationHandler.ValidationResult.VALUE_OK;

        if (mMeter.isDoubleTariff())
            readingValueSecondTariffValidationResult = ValidationHandler.validateReadingValue(mMeter, etMeterReadingSecondTariff.getText().toString());

        boolean readingIsInPredictedRange = validateReadingIsInExpectedRange();
        boolean readingTariff2IsInPredictedRange = validateReadingSecondTariffIsInExpectedRange();

        if (!readingIsInPredictedRange && !readingTariff2IsInPredictedRange) {
            readingValueValidationResult = ValidationHandler.ValidationResult.VALUE_OUT_OF_PREDICTION_RANGE_BOTH;
        } else if (!readingIsInPredictedRange || !readingTariff2IsInPredictedRange) {
            readingValueValidationResult = ValidationHandler.ValidationResult.VALUE_OUT_OF_PREDICTION_RANGE_ONE;
        }

        if (readingValueValidationResult == ValidationHandler.ValidationResult.VALUE_OK &&
                readingValueSecondTariffValidationResult == ValidationHandler.ValidationResult.VALUE_OK) {
            saveReadingToDatabase();
        } else {
            showErrorDialog(readingValueValidationResult, readingValueSecondTariffValidationResult);
        }
    }

    /**
     * Shows a single message: the second tariff's when it failed, otherwise the main field's.
     * "Save anyway" saves without checking again, and the other button only closes the dialog.
     */
    protected void showErrorDialog(ValidationHandler.ValidationResult readingValueResult,
                                   ValidationHandler.ValidationResult readingValueSecondTariffResult) {

        String firstMessage = "";
        if (readingValueResult != ValidationHandler.ValidationResult.VALUE_OK) {
            firstMessage = getMessageForValidationResult(readingValueResult);
        }

        String secondMessage = firstMessage;
        if (readingValueSecondTariffResult != ValidationHandler.ValidationResult.VALUE_OK) {
            secondMessage = getMessageForValidationResult(readingValueSecondTariffResult);
        }

        Utils.showYesNoDialog(activity, getString(R.string.error_dialog_title_wrong_input), secondMessage,
                getString(R.string.button_save_anyway), getString(R.string.button_correct),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // save anyway
                        ReadingDetailsFragment.this.saveReadingToDatabase();
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // cancel
                        dialog.dismiss();
                    }
                });
    }

    /**
     * Maps a validation result to its message; VALUE_OK and unlisted results give the empty
     * string. The too-few-fraction-digits text uses the meter's fraction digits minus one, so a
     * meter with 3 fraction digits is reported with 2.
     */
    protected String getMessageForValidationResult(ValidationHandler.ValidationResult readingValueResult) {
        String stringResult = "";
        switch (readingValueResult) {
            case VALUE_INVALID:
                stringResult = getString(R.string.error_invalid_value_provided);
                break;
            case VALUE_INVALID_FORMAT:
                stringResult = getString(R.string.error_invalid_format);
                break;
            case VALUE_IS_NEGATIVE:
                stringResult = getString(R.string.error_provide_positive_value);
                break;
            case VALUE_TOO_MANY_INTEGER_DIGITS:
                stringResult = String.format(getResources().getQuantityString(R.plurals.error_too_many_integer_digits, mMeter.getIntegerDigits()), mMeter.getIntegerDigits());
                break;
            case VALUE_TOO_FEW_FRACTION_DIGITS:
                stringResult = String.format(getResources().getQuantityString(R.plurals.error_too_few_fraction_digits, mMeter.getFractionDigits() - 1), mMeter.getFractionDigits() - 1);
                break;
            case VALUE_TOO_MANY_FRACTION_DIGITS:
                stringResult = String.format(getResources().getQuantityString(R.plurals.error_too_many_fraction_digits, mMeter.getFractionDigits()), mMeter.getFractionDigits());
                break;
            case VALUE_OUT_OF_PREDICTION_RANGE_ONE:
                stringResult = mMeter.isDoubleTariff() ? getString(R.string.one_meter_out_of_range) : getString(R.string.the_meter_out_of_range);
                break;
            case VALUE_OUT_OF_PREDICTION_RANGE_BOTH:
                stringResult = getString(R.string.both_meter_out_of_range);
                break;
            default:
                break;
        }
        return stringResult;
    }

    /**
     * When the camera created a meter, it is inserted first and its callback clears newMeter and
     * calls this again, so the second pass saves the reading.
     */
    protected void saveReadingToDatabase() {
        if (newMeter != null) {
            insertNewMeter();
        } else {
            prepareReadingForSave();
            insertReadingAndFinishEditing();
        }
    }

    /**
     * Copies the edited fields into mReading and marks it and its image meta as changed locally. A
     * method not starting with "manual" becomes "manual.corrected" when either tariff text differs
     * from the stored value. A single-tariff meter stores "0" as its second value.
     */
    void prepareReadingForSave() {
        String originalValue = mReading.getValue();
        String originalValueSecondTariff = mReading.getValueSecondTariff();

        // The text is kept as typed, trimmed and with its decimal separator turned into a dot as
        // the validation reads it, so its digits and trailing zeros stay. For example, "1234,50"
        // typed under a German locale becomes "1234.50".
        String newValue, newValueSecondTariff;

        newValue = ValidationHandler.removeLocaleSpecificDecimalSeparator(etMeterReading.getText().toString().trim());
        newValueSecondTariff = ValidationHandler.removeLocaleSpecificDecimalSeparator(etMeterReadingSecondTariff.getText().toString().trim());
        if (!mReading.getAppliedMethod().startsWith("manual")) {
            if (!newValue.equals(originalValue) || (mMeter.isDoubleTariff() && !newValueSecondTariff.equals(originalValueSecondTariff)))
                mReading.setAppliedMethod("manual.corrected");
        }
        mReading.setValue(ValidationHandler.removeLocaleSpecificDecimalSeparator(newValue));
        mReading.setValueSecondTariff(mMeter.isDoubleTariff() ? ValidationHandler.removeLocaleSpecificDecimalSeparator(newValueSecondTariff) : "0");
        mReading.setProvidedFractionDigits(Utils.getProvidedFractionDigits(mReading.getValue()));
        if (mMeter.isDoubleTariff() && mReading.getValueSecondTariff() != null) {
            mReading.setProvidedFractionDigitsSecondTariff(Utils.getProvidedFractionDigits(mReading.getValueSecondTariff()));
        }
        mReading.setLocalChanges(true);
        if (mReading.getImageMeta() != null) {
            mReading.getImageMeta().setLocalChanges(true);
        }

        // A notes annotation is added only when notes are non-empty, and a location annotation
        // only when the text differs from the meter's location; both are appended to the existing
        // annotations.
        ImageMetaModel imageMeta = mReading.getImageMeta();
        if (imageMeta != null) {
            if (Module.canAddNoteToReading() && !etNotes.getText().toString().isEmpty()) {
                AnnotationModel annotation = new AnnotationModel();
                annotation.setMeaning("notes");
                annotation.setText(etNotes.getText().toString());
                imageMeta.addAnnotation(annotation);
            }
            if (Module.canChangeReadingLocation()) {
                if (!etLocation.getText().toString().isEmpty() && !etLocation.getText().toString().equals(mMeter.getLocationInBuilding())) {
                    AnnotationModel annotation = new AnnotationModel();
                    annotation.setMeaning("location");
                    annotation.setText(etLocation.getText().toString());
                    imageMeta.addAnnotation(annotation);
                }
            }
        }
    }

    /**
     * Gives the new meter an em dash as location and a temporary URL built with Locale.US, points
     * the reading at that URL, and only after the insert completes makes it the current meter.
     */
    private void insertNewMeter() {
        DatabaseUI databaseUi = new DatabaseManager(activity);
        newMeter.setLocationInBuilding("\u2014");
        newMeter.setUrl(String.format(Locale.US, TEMP_METER_URL, newMeter.getMeterId()));
        mReading.setMeter(newMeter.getUrl());

        databaseUi.insertMeter(activity, newMeter, new DatabaseListener() {
            @Override
            public void onDataReceived(Object data) {
                ReadingDetailsFragment.this.mMeter = newMeter;
                newMeter = null;
                saveReadingToDatabase();
            }
        });
    }

    /**
     * Completion arrives in this fragment's onDataReceived.
     */
    private void insertReadingAndFinishEditing() {
        new DatabaseManager(activity).insertReading(activity, mReading, this);
    }

    /**
     * Only empty, invalid, badly formatted or negative text blocks saving; digit-count results
     * leave the button enabled, and saveReading then asks for confirmation. For double-tariff
     * meters both fields must pass.
     */
    private boolean shouldEnableSaveButton() {
        ValidationHandler.ValidationResult readingValueResult = ValidationHandler.validateReadingValue(mMeter, etMeterReading.getText().toString());

        boolean enable = readingValueResult != ValidationHandler.ValidationResult.VALUE_EMPTY &&
                readingValueResult != ValidationHandler.ValidationResult.VALUE_INVALID &&
                readingValueResult != ValidationHandler.ValidationResult.VALUE_INVALID_FORMAT &&
                readingValueResult != ValidationHandler.ValidationResult.VALUE_IS_NEGATIVE;

        if (mMeter.isDoubleTariff()) {
            ValidationHandler.ValidationResult readingTariff2Result = ValidationHandler.validateReadingValue(mMeter, etMeterReadingSecondTariff.getText().toString());
            enable = enable && readingTariff2Result != ValidationHandler.ValidationResult.VALUE_EMPTY &&
                    readingTariff2Result != ValidationHandler.ValidationResult.VALUE_INVALID &&
                    readingTariff2Result != ValidationHandler.ValidationResult.VALUE_INVALID_FORMAT &&
                    readingTariff2Result != ValidationHandler.ValidationResult.VALUE_IS_NEGATIVE;
        }
        return enable;
    }

    /**
     * A range of 0 to 0 counts as no prediction; otherwise the range is shown in black when the
     * typed value lies inside it and orange when not.
     */
    private void refreshReadingRequestPredictionError() {
        if (readingRequest != null) {
            if (readingRequest.getMinExpectedValue() != 0 || readingRequest.getMaxExpectedValue() != 0) {
                tvMeterReadingPrediction.setVisibility(View.VISIBLE);
                tvMeterReadingPrediction.setText(String.format(Locale.US, getString(R.string.prediction__),
                        predictionFormat.format(readingRequest.getMinExpectedValue()),
                        predictionFormat.format(readingRequest.getMaxExpectedValue())));
                boolean readingIsInPredictedRange = validateReadingIsInExpectedRange();
                tvMeterReadingPrediction.setTextColor(readingIsInPredictedRange ? Color.BLACK : colorWarning);
            }
            if (mMeter.isDoubleTariff()) {
                if (readingRequest.getMinExpectedValueST() != 0 ||
                        readingRequest.getMaxExpectedValueST() != 0) {
                    tvSecondTariffPrediction.setVisibility(View.VISIBLE);
                    tvSecondTariffPrediction.setText(String.format(Locale.US, getString(R.string.prediction__),
                            predictionFormat.format(readingRequest.getMinExpectedValueST()),
                            predictionFormat.format(readingRequest.getMaxExpectedValueST())));
                    boolean readingTariff2IsInPredictedRange = validateReadingSecondTariffIsInExpectedRange();
                    tvSecondTariffPrediction.setTextColor(readingTariff2IsInPredictedRange ? Color.BLACK : colorWarning);
                }
            }
        }
    }

    /**
     * Returns true when there is no prediction and false when the text cannot be parsed; an empty
     * field throws NumberFormatException and yields false. Bounds are inclusive: with a range of
     * 1200 to 1300, "1234,5" is in range.
     */
    private boolean validateReadingIsInExpectedRange() {
        if (readingRequest != null && (readingRequest.getMinExpectedValue() != 0 || readingRequest.getMaxExpectedValue() != 0)) {
            boolean readingValueIsInRange = false;
            try {
                // Commas become dots and the unit view mode shows (e.g. "m³") is removed before
                // parsing, so "1234,5" is read as 1234.5.
                float currentReadingMeterValueFloat = Float.parseFloat(etMeterReading.getText().toString().replace(",", ".").replace(PhysicalUnitConverter.displayStringForPhysicalUnit(mMeter.getPhysicalUnit()), ""));
                readingValueIsInRange = readingRequest.getMinExpectedValue() <= currentReadingMeterValueFloat
                        && currentReadingMeterValueFloat <= readingRequest.getMaxExpectedValue();
            } catch (NumberFormatException ignored) {
            }
            return readingValueIsInRange;
        }
        return true;
    }

    /**
     * Like validateReadingIsInExpectedRange for the second field; single-tariff meters always
     * pass.
     */
    private boolean validateReadingSecondTariffIsInExpectedRange() {
        if (readingRequest != null && mMeter.isDoubleTariff() &&
                (readingRequest.getMinExpectedValueST() != 0
                        || readingRequest.getMaxExpectedValueST() != 0)) {
            boolean readingTariff2IsInPredictedRange = false;
            try {
                float currentReadingMeterST = Float.parseFloat(etMeterReadingSecondTariff.getText().toString().replace(",", ".").replace(PhysicalUnitConverter.displayStringForPhysicalUnit(mMeter.getPhysicalUnit()), ""));
                readingTariff2IsInPredictedRange = readingRequest.getMinExpectedValueST() <= currentReadingMeterST
                        && currentReadingMeterST <= readingRequest.getMaxExpectedValueST();
            } catch (NumberFormatException ignored) {
            }
            return readingTariff2IsInPredictedRange;
        }
        return true;
    }

    /**
     * Re-evaluates the save button and, in edit mode, the inline errors. The error colour follows
     * the combined result: orange when saving is still allowed, red when either field blocks it.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        boolean enable = shouldEnableSaveButton();

        btnSave.setEnabled(enable);

        if (mIsEditMode) {
            ValidationHandler.ValidationResult readingValueResult = ValidationHandler
                    .validateReadingValue(mMeter, etMeterReading.getText().toString());
            tlMeterReading.setError(getMessageForValidationResult(readingValueResult));
            setErrorTextColor(tlMeterReading, enable ? colorWarning : Color.RED);

            if (mMeter.isDoubleTariff()) {
                ValidationHandler.ValidationResult readingTariff2Result = ValidationHandler
                        .validateReadingValue(mMeter, etMeterReadingSecondTariff.getText().toString());
                tlSecondTariff.setError(getMessageForValidationResult(readingTariff2Result));
                setErrorTextColor(tlSecondTariff, enable ? colorWarning : Color.RED);
            }
        }
    }

    /**
     * Colours a TextInputLayout's error text by reading its private mErrorView through reflection,
     * so it is called after setError. If the field is absent or holds null, the exception is
     * printed and the colour stays as it was.
     */
    public static void setErrorTextColor(TextInputLayout til, int color) {
        try {
            Field errorViewField = TextInputLayout.class.getDeclaredField("mErrorView");
            errorViewField.setAccessible(true);
            TextView errorView = (TextView) errorViewField.get(til);
            errorView.setTextColor(color);
            errorView.requestLayout();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Prediction hints are refreshed after every edit of either field.
     */
    @Override
    public void afterTextChanged(Editable s) {
        refreshReadingRequestPredictionError();
    }

    /**
     * Runs when insertReading completes: it leaves edit mode, reports RESULT_OK, redraws the
     * screen read-only through initData and starts UpdateService.
     */
    @Override
    public void onDataReceived(Object data) {
        mIsEditMode = false;
        mResultCode = Activity.RESULT_OK;
        initData();
        UpdateService.startService(activity.getApplicationContext());
    }

    /**
     * Configuration seen last; the first onConfigurationChanged only records it.
     */
    private Configuration oldConfig;

    /**
     * On an orientation change, initImage runs again so the zoom is computed for the frame's new
     * size.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (oldConfig != null) {
            int diff = newConfig.diff(oldConfig);
            if ((diff & ActivityInfo.CONFIG_ORIENTATION) != 0) {
                initImage();
            }
        }
        oldConfig = new Configuration(newConfig);
    }

    /**
     * Accepts only a successful CameraActivity result that carries a reading; any other result
     * leaves the screen through the back path, where a null reading skips the discard dialog.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK && requestCode == CameraActivity.REQUEST_CODE && data != null && data.hasExtra(INTENT_KEY_READING)) {
            mReading = (ReadingModel) data.getSerializableExtra(INTENT_KEY_READING);
            if (data.hasExtra(CameraActivity.INTENT_KEY_NEW_METER))
                newMeter = (MeterModel) data.getSerializableExtra(CameraActivity.INTENT_KEY_NEW_METER);

            if (data.hasExtra(CameraActivity.INTENT_KEY_LOADED_METER))
                mMeter = (MeterModel) data.getSerializableExtra(CameraActivity.INTENT_KEY_LOADED_METER);

            // A meter with an automatic counter count becomes double-tariff when the camera
            // returned a non-empty second value.
            if (mMeter.getNumberOfCounters() == MeterReadingView.AUTOMATIC &&
                 mReading.getValueSecondTariff() != null && !mReading.getValueSecondTariff().isEmpty()) {
                mMeter.setDoubleTariff(true);
            }

            // The result intent becomes the activity's intent, so later reads of
            // activity.getIntent() see the captured reading and the current meter.
            data.putExtra(INTENT_KEY_METER, mMeter);
            data.putExtra(INTENT_KEY_EDIT_MODE, mIsEditMode);
            activity.setIntent(data);
        } else {
            activity.onBackPressed();
        }
    }

    /**
     * Set once the user confirms discarding, so the activity.onBackPressed call that follows is
     * let through.
     */
    private boolean mUserWantsToLeave = false;

    /**
     * In edit mode outside demo mode, the first back press with a reading shows a discard dialog
     * and returns true to consume the press. Once discarding is confirmed, or when there is no
     * reading, the unsaved photo file is deleted, and errors such as missing image meta are
     * printed. Finally the result code is set and false lets the activity go on.
     */
    @Override
    public boolean onBackPressed() {
        if (mIsEditMode && !mDemoMode) {
            if (!mUserWantsToLeave && mReading != null) {
                Utils.showYesNoDialog(activity, getString(R.string.dialog_title_unsaved_reading),
                        getString(R.string.dialog_really_discard_reading),
                        getString(R.string.no), getString(R.string.yes),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        },
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                                mUserWantsToLeave = true;
                                activity.onBackPressed();
                            }
                        });
                return true;
            } else {
                try {
                    if (mReading != null) {
                        Utils.deleteFile(mReading.getImageMeta().getImagePath());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        activity.setResult(mResultCode);
        return false;
    }

    /**
     * Puts the cursor after the last character whenever focus changes, gained or lost, since
     * hasFocus is not checked.
     */
    private class MoveCursorToTheEndOnFocusListener implements View.OnFocusChangeListener {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (v instanceof EditText) {
                EditText editText = (EditText) v;
                if (editText.getText() != null)
                    editText.setSelection(editText.getText().length());
            }
        }
    }

    /**
     * Required by TextWatcher; nothing is done before a change.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }
}
