package com.lorlebex.meterreading;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RawRes;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * MeterReadingView can be used to detect and automatically read meters from a livestream, a bitmap
 * or a video asset.
 *
 * <p>Usage:
 *
 * <ol>
 *   <li>Add the MeterReadingView including all necessary attributes to your xml
 *   <li>Ask the user for permission to use the camera hardware before you initiate any meter
 *       reading from camera
 *   <li>Implement {@link MeterReadingViewListener#onScanReadings(MeterReadingView, java.util.List,
 *       Bitmap, Metadata)} and {@link
 *       MeterReadingViewListener#onFirstDetection(MeterReadingView)} to receive and process
 *       readings
 *   <li>set the listener with {@link #setMeterReadingViewListener(MeterReadingViewListener)}
 *   <li>call {@link #enableView()} to start livestream detection
 *   <li>call {@link #disableView()} to stop livestream detection
 * </ol>
 */
@SuppressWarnings({"unused", "SameParameterValue"})
public final class MeterReadingView extends FrameLayout {
    private static final String logTag = MeterReadingView.class.getName();

    private static final String STATE_SUPER = "STATE_SUPER";

    private static final String STATE_NUMBER_OF_COUNTERS = "STATE_NUMBER_OF_COUNTERS";
    private static final String STATE_INTEGER_DIGITS = "STATE_INTEGER_DIGITS";
    private static final String STATE_FRACTION_DIGITS = "STATE_FRACTION_DIGITS";
    private static final String STATE_METER_APPEARANCE = "STATE_METER_APPEARANCE";
    private static final String STATE_ZOOM = "STATE_ZOOM";
    private static final String STATE_TORCH = "STATE_TORCH";
    private static final String STATE_AUTOFOCUS_DISABLED = "STATE_AUTOFOCUS_DISABLED";
    private static final String STATE_ROI_BORDER_COLOR = "STATE_ROI_BORDER_COLOR";
    private static final String STATE_ROI_BORDER_THICKNESS = "STATE_ROI_BORDER_THICKNESS";
    private static final String STATE_ROI_DISINTEREST_COLOR = "STATE_ROI_DISINTEREST_COLOR";
    private static final String STATE_ROI_INSETS = "STATE_ROI_INSETS";
    private static final String STATE_VISUALIZATION_MODE_BARCODE = "STATE_VISUALIZATION_MODE_BARCODE";
    private static final String STATE_VISUALIZATION_MODE_METER = "STATE_VISUALIZATION_MODE_METER";
    private static final String STATE_IS_DEBUG_OVERLAY_VISIBLE = "STATE_IS_DEBUG_OVERLAY_VISIBLE";
    private static final String STATE_IS_RESULTS_OVERLAY_VISIBLE = "STATE_IS_RESULTS_OVERLAY_VISIBLE";
    private static final String STATE_BARCODE_FORMAT = "STATE_BARCODE_FORMAT";
    private static final String STATE_TIMEOUT = "STATE_TIMEOUT";
    private static final String STATE_TIMEOUT_UNREADABLE_COUNTER = "STATE_TIMEOUT_UNREADABLE_COUNTER";
    private static final String STATE_TIMEOUT_AFTER_LAST_DETECTION = "STATE_TIMEOUT_AFTER_LAST_DETECTION";
    private static final String STATE_CLOCK_ELAPSED_SECONDS = "STATE_CLOCK_ELAPSED_SECONDS";
    private static final String STATE_DETECTION_CLOCK_ELAPSED_SECONDS =
            "STATE_DETECTION_CLOCK_ELAPSED_SECONDS";
    private static final String STATE_UNREADABLE_COUNTER_CLOCK_ELAPSED_SECONDS =
            "STATE_UNREADABLE_COUNTER_CLOCK_ELAPSED_SECONDS";
    private static final String STATE_RESULTS_LAYER = "STATE_RESULTS_LAYER";
    private static final String STATE_BARCODE_LAYER = "STATE_BARCODE_LAYER";

    /** Constant for automatically selected number of counters for a meter. */
    @SuppressWarnings("WeakerAccess")
    public static final int AUTOMATIC = -999;

    /** Constant for invalid number of counters for a meter. */
    @SuppressWarnings("WeakerAccess")
    public static final int INVALID = -1000;

    // Set by isArchitectureSupported(). onFrame then stops showing its missing-library overlay
    // text.
    private static boolean architectureChecked = false;
    // Evaluated once when the class loads. If it is false, no reader threads exist and processing
    // never enables.
    private static final boolean nativeLibraryLoaded = NativeLibraryHelper.loadNativeLibraries();

    private boolean debugOverlayVisible;

    // Created lazily on first use with the current meter visualization mode. Without a context it
    // throws InternalError.
    private RegionOverlayView getResultsLayer() {
        if (resultsOverlay == null) {
            Context context = getContext();
            if (context == null) {
                throw new InternalError("The MeterReadingView is not yet attached to an activity.");
            }
            resultsOverlay =
                    new RegionOverlayView(
                            context, Color.RED, Color.RED, meterVisualizationMode, 0.33333334F);
        }
        return this.resultsOverlay;
    }

    // Lazily created like the results layer, but blue and using the barcode visualization mode.
    private RegionOverlayView getBarcodeLayer() {
        if (barcodeOverlay == null) {
            Context context = getContext();
            if (context == null) {
                throw new InternalError("The MeterReadingView is not yet attached to an activity.");
            }
            barcodeOverlay =
                    new RegionOverlayView(
                            context,
                            Color.BLUE,
                            Color.BLUE,
                            barcodeVisualizationMode,
                            0.6666667F);
        }
        return this.barcodeOverlay;
    }

    /**
     * Returns whether the meter reading library supports the device architecture or not.
     *
     * @return true if the meter reading library supports the device architecture
     */
    public static boolean isArchitectureSupported() {
        architectureChecked = true;
        return nativeLibraryLoaded;
    }

    private MeterReaderMultiThread readerThreads;

    private CameraPreview cameraView;
    private CameraViewListener cameraViewListener;
    private MeterReadingViewListener meterReadingListener;
    private BarcodeReadingViewListener barcodeListener;
    private DecodeTask barcodeTask;
    // Guards against starting a second decode while one is in flight.
    private boolean barcodeTaskRunning;
    private ArrayList<BarcodeFormat> barcodeFormats = new ArrayList<>();
    private BarcodeReader barcodeReader;

    private boolean torchOn;
    private VisualizationMode meterVisualizationMode = VisualizationMode.Rectangle;
    private VisualizationMode barcodeVisualizationMode = VisualizationMode.Line;

    // Non-null while the debug capture dialog is showing. CaptureDialog.onStop clears it, which
    // re-enables captures.
    private CaptureDialog captureDialog = null;

    // pause between two autofocus runs in s
    private int autoFocusPause = 4;
    private boolean autoFocusDisabled = false;

    private MeterAppearance meterAppearance = MeterAppearance.MECHANICAL_BLACK;
    private int integerDigits = INVALID;
    private int fractionDigits = INVALID;
    private int numberOfCounters = INVALID;
    private RegionOverlayView resultsOverlay;
    private RegionOverlayView barcodeOverlay;
    private LinearLayout crosshairLayout;

    private boolean resultsOverlayVisible = true;

    public enum CaptureAnimation {
        NONE,
        FLASH
    }

    private CaptureAnimation meterCaptureAnimation = CaptureAnimation.FLASH;
    private CaptureAnimation barcodeCaptureAnimation = CaptureAnimation.NONE;

    private class CaptureDialog extends AlertDialog {
        CaptureDialog(Context context) {
            super(context);
        }

        @Override
        protected void onStop() {
            super.onStop();
            captureDialog = null;
        }
    }

    private int threadCount = 2;
    private int framesAtLastSample = 0;
    private double lastSampleTime = 0;
    private double framesPerSecond = 0;
    private double frameTimeMs = 0;
    private int processedPixelBuffers = 0;
    private boolean processingEnabled = false;

    private boolean manualCaptureRequested = false;
    // Seconds on captureClock at the first detection. A value of 0 means no detection has happened
    // yet.
    private double firstDetectionTime = 0;
    private final FocusTimer autoFocusTimer = new FocusTimer();

    // Runs from the first camera start and drives the overall timeout and the elapsed times in
    // metadata.
    private final FocusTimer captureClock = new FocusTimer();
    private double unreadableTimeout = 0;
    private double lastDetectionTimeout = 0;
    private double timeout = 0;
    // Measures how long counters have stayed unreadable, as used by the unreadable-counter
    // timeout.
    private final FocusTimer unreadableCounterClock = new FocusTimer();
    // Restarted on every detection, so it measures time since the last one.
    private final FocusTimer detectionClock = new FocusTimer();

    private ArrayList<ContentRegion> candidateRegions;
    private ArrayList<ContentRegion> meterRegions;
    private List<ContentRegion> barcodeRegions;
    // Stays null until the first finished detection. checkCaptureConditions is only reached after
    // one.
    private ArrayList<ContentRegion> recognizedRegions = null;

    private Bitmap lastFrameBitmap = null;
    private String hintText = "";
    private MeterAppearance recognizedAppearance = MeterAppearance.INVALID;
    // The region of interest used for the last results. It is passed in metadata and compared in
    // onFrame to detect changes.
    private Rect lastRoi;

    private CameraState cameraState;
    // Set when getCameraState is called. onStateChanged then skips its default dialog.
    private boolean cameraStateRead;

    // An empty Rect means no insets, so the region of interest is the full preview.
    private Rect roiInsets = new Rect();
    // Stays null until the first layout or inset change. dispatchDraw skips drawing while it is
    // null or empty.
    private Rect regionOfInterest = null;

    // Paint objects (and other objects reused in dispatchDraw) are initialized once, not on every frame.
    private Paint borderPaint;
    private Paint fillPaint;
    private Rect topOutsideRect;
    private Rect leftOutsideRect;
    private Rect rightOutsideRect;
    private Rect bottomOutsideRect;
    private boolean showRegionOfInterest = false;

    @NonNull private CameraEventHandler cameraEventHandler = new CameraEventHandler();

    private Bitmap ditherPattern;

    // cameraView must be assigned before applyAttributes, because createViews adds it as the first
    // child and the paints and layers depend on it.
    public MeterReadingView(Context context) {
        super(context);
        initialize();
        cameraView = new Camera1Preview(context);
        applyAttributes(null);
    }

    public MeterReadingView(Context context, @RawRes int resId) {
        super(context);
        initialize();
        cameraView = new BitmapPreview(context);
        ((BitmapPreview) cameraView).setBitmap(BitmapFactory.decodeResource(this.getResources(), resId));
        applyAttributes(null);
    }

    // The styled attributes are read twice: here only to choose the preview type (a video preview
    // when videoAssetName is set, the camera otherwise), then again in applyAttributes.
    public MeterReadingView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initialize();

        TypedArray a =
                getContext()
                        .getTheme()
                        .obtainStyledAttributes(attrs, R.styleable.MeterReadingView, 0, 0);
        try {
            String assetName = a.getString(R.styleable.MeterReadingView_videoAssetName);
            if (assetName != null) {
                cameraView = new VideoPreview(context, attrs);
            }
        } finally {
            a.recycle();
        }

        if (cameraView == null) {
            cameraView = new Camera1Preview(context, attrs);
        }

        applyAttributes(attrs);
    }

    public MeterReadingView(Context context, @NonNull String videoAssetName) {
        super(context);

        initialize();

        cameraView = new VideoPreview(context, videoAssetName);

        applyAttributes(null);
    }

    // Order matters. Views come first so the layers exist and know the camera view. The paints
    // come next because the region-of-interest getters and setters used as attribute defaults read
    // them. Attributes come last.
    private void applyAttributes(@Nullable AttributeSet attrs) {
        createViews();

        createDitherPattern();

        borderPaint = new Paint();
        borderPaint.setAntiAlias(true);
        borderPaint.setDither(true);
        borderPaint.setColor(Color.rgb(163, 204, 0));
        borderPaint.setStrokeWidth(DensityUtils.dpToPx(this, 3.0F));
        borderPaint.setStyle(Paint.Style.STROKE);

        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setDither(true);
        fillPaint.setStrokeWidth(0);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(Color.argb(128, 193, 221, 78));

        // Keeps one core free when more than two exist. For example, 8 cores give 7 threads, while
        // 2 cores give 2 and 1 core gives 1.
        threadCount = Runtime.getRuntime().availableProcessors();
        if (threadCount > 2) {
            threadCount--;
        }

        // Without the native library, readerThreads stays null and onFrame only handles manual
        // capture.
        if (nativeLibraryLoaded) {
            readerThreads = new MeterReaderMultiThread(threadCount);
        }

        torchOn = false;

        if (attrs != null) {
            TypedArray attrSet =
                    getContext()
                            .getTheme()
                            .obtainStyledAttributes(attrs, R.styleable.MeterReadingView, 0, 0);
            try {
                // Missing digit and counter attributes fall back to INVALID.
                integerDigits = attrSet.getInt(R.styleable.MeterReadingView_integerDigits, INVALID);
                fractionDigits =
                        attrSet.getInt(R.styleable.MeterReadingView_fractionDigits, INVALID);
                numberOfCounters =
                        attrSet.getInt(R.styleable.MeterReadingView_numberOfCounters, INVALID);

                // The attribute enum is mapped by position. A missing attribute reads 0 and gives
                // INVALID, so XML-inflated views replace the MECHANICAL_BLACK default unless the
                // attribute is set.
                switch (attrSet.getInt(R.styleable.MeterReadingView_meterAppearance, 0)) {
                    case 0:
                        meterAppearance = MeterAppearance.INVALID;
                        break;
                    case 1:
                        meterAppearance = MeterAppearance.MECHANICAL_BLACK;
                        break;
                    case 2:
                        meterAppearance = MeterAppearance.MECHANICAL_WHITE;
                        break;
                    case 3:
                        meterAppearance = MeterAppearance.LCD;
                        break;
                    case 4:
                        meterAppearance = MeterAppearance.LCD_EDL21;
                        break;
                    case 5:
                        meterAppearance = MeterAppearance.MECHANICAL_BLACK_OR_LCD_EDL21;
                        break;
                    case 6:
                        meterAppearance = MeterAppearance.AUTO_DE_WATER_HOME;
                        break;
                    case 7:
                        meterAppearance = MeterAppearance.AUTO_DE_GAS_HOME;
                        break;
                    default:
                        Log.e(
                                logTag,
                                "meterAppearance attribute has invalid value: "
                                        + attrSet.getInt(R.styleable.MeterReadingView_meterAppearance, 0));
                        meterAppearance = MeterAppearance.INVALID;
                }

                // Runs after numberOfCounters is read, since the focus preference depends on it.
                updateCameraSettings();

                cameraView.setZoom(
                        attrSet.getFloat(R.styleable.MeterReadingView_zoom, (float) cameraView.getZoom()));
                resultsOverlayVisible =
                        attrSet.getBoolean(
                                R.styleable.MeterReadingView_resultsOverlayVisible, resultsOverlayVisible);

                debugOverlayVisible =
                        attrSet.getBoolean(
                                R.styleable.MeterReadingView_debugOverlayVisible, debugOverlayVisible);

                // Each string is converted with barcodeFormatFromString. Without the attribute the
                // list stays empty and the barcode layer is set to None.
                ArrayList<BarcodeFormat> formats = new ArrayList<>();
                CharSequence[] formatNames =
                        attrSet.getTextArray(R.styleable.MeterReadingView_barcodeFormats);
                if (formatNames != null) {
                    for (CharSequence formatName : formatNames) {
                        formats.add(BarcodeFormat.barcodeFormatFromString(formatName.toString()));
                    }
                }
                // Runs after resultsOverlayVisible is read, so the barcode layer mode respects it.
                setBarcodeFormats(formats);

                // Timeouts are in seconds, and values of 0 or below disable them. Missing
                // attributes keep the current values.
                timeout = attrSet.getFloat(R.styleable.MeterReadingView_timeout, (float) timeout);

                unreadableTimeout =
                        attrSet.getFloat(
                                R.styleable.MeterReadingView_timeoutUnreadableCounter, (float) unreadableTimeout);

                lastDetectionTimeout =
                        attrSet.getFloat(
                                R.styleable.MeterReadingView_timeoutAfterLastDetection,
                                (float) lastDetectionTimeout);

                // Each default is the current value, so a missing attribute leaves the setting
                // unchanged.
                setCounterBorderColor(
                        attrSet.getColor(
                                R.styleable.MeterReadingView_counterBorderColor, getCounterBorderColor()));
                setCounterBorderThickness(
                        DensityUtils.pxToDp(this, attrSet.getDimension(
                                R.styleable.MeterReadingView_counterBorderThickness,
                                getResultsLayer().getBorderThickness())));

                // Meter captures flash by default, while barcode captures default to no animation.
                // Out-of-range values log and fall back to these defaults.
                switch (attrSet.getInt(R.styleable.MeterReadingView_meterReadingCaptureAnimation, 1)) {
                    case 0:
                        meterCaptureAnimation = CaptureAnimation.NONE;
                        break;
                    case 1:
                        meterCaptureAnimation = CaptureAnimation.FLASH;
                        break;
                    default:
                        Log.e(
                                logTag,
                                "meterReadingCaptureAnimation attribute has invalid value: "
                                        + attrSet.getInt(R.styleable.MeterReadingView_meterReadingCaptureAnimation, 1));
                        meterCaptureAnimation = CaptureAnimation.FLASH;
                }

                setBarcodeBorderColor(
                        attrSet.getColor(
                                R.styleable.MeterReadingView_barcodeBorderColor, getBarcodeBorderColor()));
                setBarcodeBorderThickness(
                        DensityUtils.pxToDp(this, attrSet.getDimension(
                                R.styleable.MeterReadingView_barcodeBorderThickness,
                                getBarcodeLayer().getBorderThickness())));

                switch (attrSet.getInt(R.styleable.MeterReadingView_barcodeCaptureAnimation, 0)) {
                    case 0:
                        barcodeCaptureAnimation = CaptureAnimation.NONE;
                        break;
                    case 1:
                        barcodeCaptureAnimation = CaptureAnimation.FLASH;
                        break;
                    default:
                        Log.e(
                                logTag,
                                "barcodeCaptureAnimation attribute has invalid value: "
                                        + attrSet.getInt(R.styleable.MeterReadingView_barcodeCaptureAnimation, 0));
                        barcodeCaptureAnimation = CaptureAnimation.NONE;
                }

                setRegionOfInterestBorderThickness(
                        DensityUtils.pxToDp(this, attrSet.getDimension(
                                R.styleable.MeterReadingView_regionOfInterestBorderThickness,
                                borderPaint.getStrokeWidth())));

                setRegionOfInterestBorderColor(
                        attrSet.getColor(
                                R.styleable.MeterReadingView_regionOfInterestBorderColor,
                                getRegionOfInterestBorderColor()));

                setRegionOfDisinterestFillColor(
                        attrSet.getColor(
                                R.styleable.MeterReadingView_regionOfDisinterestFillColor,
                                getRegionOfDisinterestFillColor()));
            } finally {
                attrSet.recycle();
            }
        }
    }

    /** Creates the 5 x 5 pattern that is tiled over result images. */
    private void createDitherPattern() {
        int[] pixels = new int[] {
            0x000000, 0xff000000, 0xff000000, 0xff000000, 0x000000,
            0xff000000, 0xffa3cc00, 0xffa3cc00, 0xffa3cc00, 0xff000000,
            0xff000000, 0xffa3cc00, 0xff000000, 0xffa3cc00, 0xff000000,
            0xff000000, 0xffa3cc00, 0xffa3cc00, 0xffa3cc00, 0xff000000,
            0xff000000, 0xff000000, 0xff000000, 0xff000000, 0x000000,
        };

        ditherPattern = Bitmap.createBitmap(pixels, 5, 5, Bitmap.Config.ARGB_8888);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children are drawn first, so the region-of-interest shading lies on top of the preview
        // and overlays.
        super.dispatchDraw(canvas); // Push the parent view canvas to child views.

        // The region of interest is drawn when it is requested explicitly or when the camera view
        // shows its debug overlay.
        if (!showRegionOfInterest && !cameraView.isDebugOverlayVisible()) {
            return;
        }

        if (this.regionOfInterest == null || this.regionOfInterest.isEmpty()) {
            return;
        }

        // Draw region of disinterest.
        canvas.drawRect(this.cameraView.toViewRect(this.topOutsideRect), this.fillPaint);
        canvas.drawRect(this.cameraView.toViewRect(this.leftOutsideRect), this.fillPaint);
        canvas.drawRect(this.cameraView.toViewRect(this.rightOutsideRect), this.fillPaint);
        canvas.drawRect(this.cameraView.toViewRect(this.bottomOutsideRect), this.fillPaint);

        // Draw region of interest border.
        canvas.drawRect(this.cameraView.toViewRect(this.regionOfInterest), this.borderPaint);
    }

    @NonNull
    @Override
    protected Parcelable onSaveInstanceState() {
        // The super state is nested under STATE_SUPER, and onRestoreInstanceState expects exactly
        // this Bundle layout. Renaming a key loses that value on restore.
        Parcelable superState = super.onSaveInstanceState();

        Bundle bundle = new Bundle();
        bundle.putParcelable(STATE_SUPER, superState);

        bundle.putInt(STATE_INTEGER_DIGITS, integerDigits);
        bundle.putInt(STATE_FRACTION_DIGITS, fractionDigits);
        bundle.putInt(STATE_NUMBER_OF_COUNTERS, numberOfCounters);
        bundle.putSerializable(STATE_METER_APPEARANCE, meterAppearance);
        bundle.putBoolean(STATE_TORCH, torchOn);
        bundle.putDouble(STATE_ZOOM, cameraView.getZoom());
        bundle.putBoolean(STATE_AUTOFOCUS_DISABLED, autoFocusDisabled);

        bundle.putBoolean(STATE_IS_RESULTS_OVERLAY_VISIBLE, resultsOverlayVisible);
        bundle.putBoolean(STATE_IS_DEBUG_OVERLAY_VISIBLE, debugOverlayVisible);

        bundle.putParcelableArrayList(STATE_BARCODE_FORMAT, barcodeFormats);

        bundle.putDouble(STATE_TIMEOUT, timeout);
        bundle.putDouble(STATE_TIMEOUT_UNREADABLE_COUNTER, unreadableTimeout);
        bundle.putDouble(STATE_TIMEOUT_AFTER_LAST_DETECTION, lastDetectionTimeout);

        // Clocks are stored only while running and resumed with startFrom. For example, 12.5 s
        // elapsed before a rotation resumes at 12.5 s.
        if (captureClock.isRunning()) {
            bundle.putDouble(STATE_CLOCK_ELAPSED_SECONDS, captureClock.elapsedSeconds());
        }
        if (detectionClock.isRunning()) {
            bundle.putDouble(STATE_DETECTION_CLOCK_ELAPSED_SECONDS, detectionClock.elapsedSeconds());
        }
        if (unreadableCounterClock.isRunning()) {
            bundle.putDouble(
                    STATE_UNREADABLE_COUNTER_CLOCK_ELAPSED_SECONDS, unreadableCounterClock.elapsedSeconds());
        }

        if (barcodeOverlay != null) {
            bundle.putParcelable(STATE_BARCODE_LAYER, barcodeOverlay.onSaveInstanceState());
        }

        if (resultsOverlay != null) {
            bundle.putParcelable(STATE_RESULTS_LAYER, resultsOverlay.onSaveInstanceState());
        }

        bundle.putInt(STATE_ROI_BORDER_COLOR, borderPaint.getColor());
        bundle.putFloat(STATE_ROI_BORDER_THICKNESS, borderPaint.getStrokeWidth());
        bundle.putInt(STATE_ROI_DISINTEREST_COLOR, fillPaint.getColor());
        if (roiInsets != null) {
            bundle.putParcelable(STATE_ROI_INSETS, roiInsets);
        }

        bundle.putSerializable(STATE_VISUALIZATION_MODE_BARCODE, barcodeVisualizationMode);
        bundle.putSerializable(STATE_VISUALIZATION_MODE_METER, meterVisualizationMode);

        return bundle;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Anything other than this view's Bundle goes to the superclass unchanged.
        if (!(state instanceof Bundle)) {
            super.onRestoreInstanceState(state);
            return;
        }

        Bundle bundle = (Bundle) state;
        super.onRestoreInstanceState(bundle.getParcelable(STATE_SUPER));

        integerDigits = bundle.getInt(STATE_INTEGER_DIGITS);
        fractionDigits = bundle.getInt(STATE_FRACTION_DIGITS);
        numberOfCounters = bundle.getInt(STATE_NUMBER_OF_COUNTERS);
        meterAppearance = (MeterAppearance) bundle.getSerializable(STATE_METER_APPEARANCE);
        // Torch and zoom are re-applied to the camera view directly. updateCameraSettings follows
        // because the focus preference depends on the restored numberOfCounters.
        setTorchOn(bundle.getBoolean(STATE_TORCH));
        cameraView.setZoom(bundle.getDouble(STATE_ZOOM));
        updateCameraSettings();
        autoFocusDisabled = bundle.getBoolean(STATE_AUTOFOCUS_DISABLED, false);

        resultsOverlayVisible = bundle.getBoolean(STATE_IS_RESULTS_OVERLAY_VISIBLE);
        debugOverlayVisible = bundle.getBoolean(STATE_IS_DEBUG_OVERLAY_VISIBLE);
        // barcodeFormats may become null here. The reader is only updated when both the reader and
        // the formats exist.
        barcodeFormats = bundle.getParcelableArrayList(STATE_BARCODE_FORMAT);
        if (barcodeReader != null && barcodeFormats != null) {
            barcodeReader.setFormats(barcodeFormats);
        }

        timeout = bundle.getDouble(STATE_TIMEOUT);
        unreadableTimeout = bundle.getDouble(STATE_TIMEOUT_UNREADABLE_COUNTER);
        lastDetectionTimeout = bundle.getDouble(STATE_TIMEOUT_AFTER_LAST_DETECTION);

        if (bundle.containsKey(STATE_CLOCK_ELAPSED_SECONDS)) {
            captureClock.startFrom(bundle.getDouble(STATE_CLOCK_ELAPSED_SECONDS));
        }
        if (bundle.containsKey(STATE_DETECTION_CLOCK_ELAPSED_SECONDS)) {
            detectionClock.startFrom(bundle.getDouble(STATE_DETECTION_CLOCK_ELAPSED_SECONDS));
        }
        if (bundle.containsKey(STATE_UNREADABLE_COUNTER_CLOCK_ELAPSED_SECONDS)) {
            unreadableCounterClock.startFrom(
                    bundle.getDouble(STATE_UNREADABLE_COUNTER_CLOCK_ELAPSED_SECONDS));
        }

        // Overlay state is restored only into layers that already exist. createViews builds them
        // in every constructor.
        if (bundle.containsKey(STATE_RESULTS_LAYER) && resultsOverlay != null) {
            resultsOverlay.onRestoreInstanceState(bundle.getParcelable(STATE_RESULTS_LAYER));
        }
        if (bundle.containsKey(STATE_BARCODE_LAYER) && barcodeOverlay != null) {
            barcodeOverlay.onRestoreInstanceState(bundle.getParcelable(STATE_BARCODE_LAYER));
        }

        borderPaint.setColor(bundle.getInt(STATE_ROI_BORDER_COLOR));
        borderPaint.setStrokeWidth(bundle.getFloat(STATE_ROI_BORDER_THICKNESS));
        fillPaint.setColor(bundle.getInt(STATE_ROI_DISINTEREST_COLOR));
        if (bundle.containsKey(STATE_ROI_INSETS)) {
            roiInsets = bundle.getParcelable(STATE_ROI_INSETS);
        }

        // The modes are applied to the layers directly, without the empty-format and
        // overlay-visibility checks that setBarcodeFormats and setNumberOfCounters make.
        barcodeVisualizationMode =
                (VisualizationMode) bundle.getSerializable(STATE_VISUALIZATION_MODE_BARCODE);
        getBarcodeLayer().setMode(barcodeVisualizationMode);
        meterVisualizationMode =
                (VisualizationMode) bundle.getSerializable(STATE_VISUALIZATION_MODE_METER);
        getResultsLayer().setMode(meterVisualizationMode);
    }

    private void initialize() {
    }

    /** Creates the child views of the MeterReadingView. */
    private void createViews() {
        Logger.logDebug(logTag, "onCreateView()");

        // The camera preview fills the whole frame layout.

        addView(cameraView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Uses debugOverlayVisible as it stands when the views are created.
        cameraView.setDebugOverlayVisible(debugOverlayVisible);
        cameraView.setListener(cameraEventHandler);

        // Overlays map preview coordinates to the view through the camera view.
        getResultsLayer().setMapper(cameraView);
        addView(getResultsLayer(), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        getBarcodeLayer().setMapper(cameraView);
        addView(getBarcodeLayer(), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Before the first sample, frameTimeMs is 0 and the per-thread limit prints as Infinity.
        // For example, 40 ms/frame shows as 25 fps.
        cameraView.setOverlayProvider(
                new Labeler() {
                    @NonNull
                    @Override
                    public String getDebugText(@NonNull final CameraPreview view) {
                        String text = "";
                        text +=
                                String.format(
                                        Locale.US,
                                        "v%s (%d)%n%.1f fps (actual)%nThreads: %d%n%.1f fps (limit/Thread)%n%.1f ms/frame",
                                        "3.3.1-beta4",
                                        4159,
                                        framesPerSecond,
                                        threadCount,
                                        1000.0 / frameTimeMs,
                                        frameTimeMs);
                        text += String.format(Locale.US, "%nZoom: %.1f", view.getZoom());
                        text +=
                                String.format(
                                        "%n%s x %s.%s%n%s",
                                        formatCounter(getNumberOfCounters()),
                                        formatCounter(getIntegerDigits()),
                                        formatCounter(getFractionDigits()),
                                        getMeterAppearance().getStringValue());
                        text += String.format("%nRcgnzd: %s", recognizedAppearance.getStringValue());
                        text += String.format("%nHint: %s", hintText);
                        text += String.format("%nFocus mode: %s", autoFocusDisabled ? "disabled" : view.getFocusMode());
                        return text;
                    }
                });

        // Two 48 dp bars with a 32 dp gap fill exactly the 128 dp square.
        int crosshairGapDp = 32;
        int crosshairGapPx = DensityUtils.dpToRoundedPx(this, crosshairGapDp);

        int crosshairBarDp = 48;
        int crosshairBarPx = DensityUtils.dpToRoundedPx(this, crosshairBarDp);

        int crosshairSizeDp = 128;
        int crosshairSizePx = DensityUtils.dpToRoundedPx(this, crosshairSizeDp);

        crosshairLayout = new LinearLayout(getContext());
        View bar;

        bar = new View(getContext());
        bar.setBackgroundColor(Color.argb(204, 221, 221, 221));
        bar.setMinimumWidth(crosshairBarPx);
        bar.setMinimumHeight(crosshairSizePx);
        crosshairLayout.addView(bar, new LinearLayout.LayoutParams(crosshairBarPx, crosshairSizePx));

        View gap = new View(getContext());
        gap.setBackgroundColor(Color.TRANSPARENT);
        gap.setMinimumWidth(crosshairGapPx);
        gap.setMinimumHeight(crosshairSizePx);
        crosshairLayout.addView(gap, new LinearLayout.LayoutParams(crosshairGapPx, crosshairSizePx));

        bar = new View(getContext());
        bar.setBackgroundColor(Color.argb(204, 221, 221, 221));
        bar.setMinimumWidth(crosshairBarPx);
        bar.setMinimumHeight(crosshairSizePx);
        crosshairLayout.addView(bar, new LinearLayout.LayoutParams(crosshairBarPx, crosshairSizePx));

        addView(crosshairLayout, new LayoutParams(crosshairSizePx, crosshairSizePx, Gravity.CENTER));
    }

    // Re-centres the crosshair after the default layout. For example, a 1080 x 1920 px view at
    // density 3 gives a 384 px square at left 348 and top 768.
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        int width = DensityUtils.dpToRoundedPx(this, 128);
        int height = DensityUtils.dpToRoundedPx(this, 128);
        int centerHorizontal = (right - left - width) / 2;
        int centerVertical = (bottom - top - height) / 2;
        crosshairLayout.layout(
                centerHorizontal,
                centerVertical,
                centerHorizontal + width,
                centerVertical + height);
    }

    /**
     * Call this method to start processing the camera images, send events to the listeners and
     * update the view. Checking the preview and starting the processing are separated, such that
     * the user can ask for camera permissions at runtime.
     */
    public void enableView() {
        Logger.logDebug(logTag, "enableView: Enabling camera view");

        if (crosshairLayout != null) {
            crosshairLayout.setVisibility(GONE);
        }

        cameraView.enable();
        setBarcodeFormats(barcodeFormats);

        postInvalidate();
    }

    public void disableView() {
        Logger.logDebug(logTag, "disableView: Disabling camera view");

        cameraView.disable();

        if (barcodeReader != null) {
            barcodeReader.reset();
            barcodeReader = null;
        }

        // The crosshair only reappears in multi-window mode. That check needs API 24.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                && getContext() != null
                && getContext() instanceof Activity
                && ((Activity) getContext()).isInMultiWindowMode()
                && crosshairLayout != null) {
            crosshairLayout.setVisibility(VISIBLE);
        }

        postInvalidate();
    }

    // Always returns a reader. Formats are only set when it is available, so callers must check
    // isAvailable.
    private BarcodeReader createBarcodeReader(List<BarcodeFormat> formats) {
        BarcodeReader reader = new ZxingBarcodeReader();
        if (reader.isAvailable()) {
            reader.setFormats(formats);
        }
        return reader;
    }

    /**
     * Sets the number of digits before the decimal point. {@link #AUTOMATIC} and {@link #INVALID}
     * are accepted as special values.
     *
     * @param digits The number of digits before the decimal point.
     */
    public void setIntegerDigits(int digits) {
        integerDigits = digits;
    }

    /**
     * Gets the currently set number of digits before the decimal point.
     *
     * @return The current number of digits before the decimal point.
     */
    public int getIntegerDigits() {
        return integerDigits;
    }

    /**
     * Sets the number of digits after the decimal point.
     *
     * @param digits The number of digits after the decimal point.
     */
    public void setFractionDigits(int digits) {
        fractionDigits = digits;
    }

    /**
     * Gets the currently set number of digits after the decimal point.
     *
     * @return The current number of digits after the decimal point.
     */
    public int getFractionDigits() {
        return fractionDigits;
    }

    /**
     * Set the number of counters. The results overlay is hidden while the number of counters is 0.
     *
     * @param counters {@link #AUTOMATIC} for counter count is determined automatically, {@link
     *                 #INVALID} or any positive value as numberOfCounters.
     */
    public void setNumberOfCounters(int counters) {
        numberOfCounters = counters;

        if (counters == 0 || !isResultsOverlayVisible()) {
            getResultsLayer().setMode(VisualizationMode.None);
        } else {
            getResultsLayer().setMode(meterVisualizationMode);
        }

        updateCameraSettings();
    }

    /**
     * Get the current number of counters.
     *
     * @return number of utilized counters.
     */
    public int getNumberOfCounters() {
        return numberOfCounters;
    }

    /**
     * Set the appearance of the meter.
     *
     * @param type The type of the meter.
     */
    public void setMeterAppearance(MeterAppearance type) {
        meterAppearance = type;
    }

    /**
     * Get the currently set type of the meter.
     *
     * @return TypeOfMeter Type of the meter.
     */
    public MeterAppearance getMeterAppearance() {
        return meterAppearance;
    }

    /**
     * Set the timeout for scanning meters. If reached, the currently recognized results are
     * delivered. The timeout is disabled if it is set to a number below or equal to 0.
     *
     * @param seconds The time in seconds until a {@link MeterReadingResult} will be triggered.
     */
    public void setTimeout(double seconds) {
        timeout = seconds;
    }

    /**
     * Gets the timeout for scanning meters.
     *
     * @return The time in seconds until a {@link MeterReadingResult} will be triggered.
     */
    public double getTimeout() {
        return timeout;
    }

    /**
     * Set the timeout for recognition of unreadable counters. If reached, the results with one or
     * more unreadable counter are delivered. The timeout is disabled if it is set to a number below
     * or equal to 0.
     *
     * @param seconds The amount of seconds with unreadable counters should pass until the result is
     *     delivered.
     */
    public void setTimeoutUnreadableCounter(double seconds) {
        unreadableTimeout = seconds;
    }

    /**
     * Gets the timeout for recognition of unreadable counters. If reached, the results with one or
     * more unreadable counter are delivered. The timeout is disabled if it is set to a number below
     * or equal to 0.
     *
     * @return The amount of seconds with unreadable counters should pass until the result is
     *     delivered.
     */
    public double getTimeoutUnreadableCounter() {
        return unreadableTimeout;
    }

    /**
     * Set the timeout after which the SDK gives a result after all meter counters were not recognized
     * for the specified time. The timeout is disabled if it is set to a number below or equal to 0.
     *
     * @param seconds The amount of seconds that needs to pass until the best effort result is
     *     delivered.
     */
    public void setTimeoutAfterLastDetection(double seconds) {
        lastDetectionTimeout = seconds;
    }

    /**
     * Gets the timeout after which the SDK gives a result after all meter counters were not
     * recognized for the specified time. The timeout is disabled if it is set to a number below or
     * equal to 0.
     *
     * @return The amount of seconds that should pass until the best effort result is delivered.
     */
    public double getTimeoutAfterLastDetection() {
        return lastDetectionTimeout;
    }

    /**
     * Sets the active barcode format(s) to be searched for in the preview.
     *
     * @param formats the barcode formats to be active
     */
    public void setBarcodeFormats(ArrayList<BarcodeFormat> formats) {
        barcodeFormats = formats;
        Logger.logDebug(logTag, "Setting barcode format(s) to: " + barcodeFormats);

        if (getContext() != null && formats != null && !formats.isEmpty()) {
            if (barcodeReader == null) {
                barcodeReader = createBarcodeReader(formats);
            } else {
                barcodeReader.setFormats(formats);
            }
        }

        if (formats == null || formats.isEmpty() || !isResultsOverlayVisible()) {
            getBarcodeLayer().setMode(VisualizationMode.None);
        } else {
            getBarcodeLayer().setMode(barcodeVisualizationMode);
        }
    }

    /**
     * Gets the available barcode formats.
     *
     * @return the barcode formats available for recognition
     */
    public ArrayList<BarcodeFormat> getAvailableBarcodeFormats() {
        ArrayList<BarcodeFormat> formats = new ArrayList<>();

        BarcodeReader reader = barcodeReader;
        if (reader == null) {
            reader = createBarcodeReader(new ArrayList<BarcodeFormat>());
        }

        if (reader != null && reader.isAvailable()) {
            formats.addAll(reader.getSupportedFormats());
        }

        return formats;
    }

    /**
     * Gets the current active barcode format(s) to be searched for in the preview.
     *
     * @return the barcode formats that are currently active
     */
    public ArrayList<BarcodeFormat> getBarcodeFormats() {
        ArrayList<BarcodeFormat> formats = new ArrayList<>();

        final BarcodeReader reader = barcodeReader;
        if (reader != null && reader.isAvailable() && reader.getFormats() != null) {
            formats.addAll(barcodeReader.getFormats());
        }

        return formats;
    }

    /**
     * Sets the region of interest insets for image processing in pixels. No image processing is
     * performed in this outer area. The view itself is unchanged. The current set insets (set by
     * either {@link #setRegionOfInterestInsets(Rect)} or {@link
     * #setRegionOfInterestRelativeInsets(RectF)}) can be accessed by {@link
     * #getRegionOfInterestInsets()}.
     *
     * @param insets Insets in pixels from the respective edge of the view. For example, passing a
     *     rectangle with defined left, top, right and bottom positions will cut out the outer parts
     *     of the view in these directions from only the image processing but not the livestream view
     *     itself.
     * @return whether the setting of the region of interest was successful
     */
    public boolean setRegionOfInterestInsets(Rect insets) {
        if (insets.left < 0 || insets.top < 0 || insets.right < 0 || insets.bottom < 0) {
            Log.e(logTag, "Insets are only allowed to be positive!");
            return false;
        } else if (insets.left + insets.right > getWidth()
                || insets.top + insets.bottom > getHeight()) {
            Log.e(logTag, "Insets are not allowed to be larger than the view!");
            return false;
        }

        this.roiInsets = insets;
        updateRegionOfInterest();

        return true;
    }

    /**
     * Returns the region of interest insets for image processing in pixels. No image processing is
     * performed in this outer area. The view and livestream itself is unchanged. The insets can be
     * modified via {@link #setRegionOfInterestInsets(Rect)} and {@link
     * #setRegionOfInterestRelativeInsets(RectF)}.
     *
     * @return The Insets in pixels from the respective edge of the view.
     */
    @NonNull
    public final Rect getRegionOfInterestInsets() {
        // Returns the stored instance, not a copy.
        return roiInsets;
    }

    /**
     * Gets the region of interest in preview coordinates.
     *
     * @return region of interest, or null if it has not been computed yet.
     */
    @Nullable
    public final Rect getRegionOfInterest() {
        return regionOfInterest;
    }

    /**
     * Sets whether to visualize the region of interest considered for meter reading.
     *
     * <p>By default this debug/visualization function is not enabled.
     *
     * @param activate The activation flag.
     */
    public void setShowRegionOfInterest(boolean activate) {
        showRegionOfInterest = activate;
    }

    /**
     * Gets whether to visualize the region of interest considered for meter reading is enabled.
     *
     * @return debug mode for visualizing region of interest.
     */
    public boolean getShowRegionOfInterest() {
        return showRegionOfInterest;
    }

    /**
     * Set the region of interest border color.
     *
     * @param color The color of the border.
     */
    public void setRegionOfInterestBorderColor(@ColorInt int color) {
        borderPaint.setColor(color);
        postInvalidate();
    }

    /**
     * Set the region of interest border color.
     *
     * @param color The color of the border.
     * @deprecated Use {@link #setRegionOfInterestBorderColor(int)} instead.
     */
    @Deprecated
    public void setRegionOfInterestColor(@ColorInt int color) {
        setRegionOfInterestBorderColor(color);
    }

    /**
     * Get the region of interest border color.
     *
     * @return getRegionOfInterestBorderColor The color of the border.
     */
    @ColorInt
    public int getRegionOfInterestBorderColor() {
        return borderPaint.getColor();
    }

    /**
     * Set the region of interest border thickness.
     *
     * @param widthDp The thickness of the border in device-independent pixels.
     */
    public void setRegionOfInterestBorderThickness(float widthDp) {
        // Stored in pixels. The getter converts back to dp.
        borderPaint.setStrokeWidth(DensityUtils.dpToPx(this, widthDp));
        postInvalidate();
    }

    /**
     * Get the region of interest border thickness.
     *
     * @return thickness The thickness of the border in device-independent pixels.
     */
    public float getRegionOfInterestBorderThickness() {
        return DensityUtils.pxToDp(this, borderPaint.getStrokeWidth());
    }

    /**
     * Set the region of disinterest color.
     *
     * @param color The color of the disinterest region.
     */
    public void setRegionOfDisinterestFillColor(@ColorInt int color) {
        fillPaint.setColor(color);
        postInvalidate();
    }

    /**
     * Get the region of disinterest color.
     *
     * @return color The color of the disinterest region.
     */
    @ColorInt
    public int getRegionOfDisinterestFillColor() {
        return fillPaint.getColor();
    }

    /**
     * Sets the region of interest insets for image processing relative to the total view size. No
     * image processing is performed in this outer area. The view itself is unchanged. The current
     * set insets (set by either {@link #setRegionOfInterestInsets(Rect)} or {@link
     * #setRegionOfInterestRelativeInsets(RectF)}) can be accessed by {@link
     * #getRegionOfInterestInsets()}.
     *
     * @param relativeInsets Insets relative to the view size from the respective edge of the view.
     *                       For example, passing a rectangle with all four relative positions being
     *                       0.1f will cut out the outer 10% of the width/height from only the image
     *                       processing but not the livestream view itself.
     * @return whether the setting of the region of interest was successful
     */
    @SuppressWarnings("WeakerAccess")
    public boolean setRegionOfInterestRelativeInsets(@NonNull RectF relativeInsets) {

        if (relativeInsets.left < 0
                || relativeInsets.top < 0
                || relativeInsets.right < 0
                || relativeInsets.bottom < 0) {
            Log.e(logTag, "Insets are only allowed to be positive!");
            return false;
        }

        if (relativeInsets.left + relativeInsets.right >= 1.0f
                || relativeInsets.top + relativeInsets.bottom >= 1.0f) {
            Log.e(logTag, "Insets are not allowed to be larger than the view!");
            return false;
        }

        this.roiInsets = new Rect(
                Math.round(relativeInsets.left * getWidth()),
                Math.round(relativeInsets.top * getHeight()),
                Math.round(relativeInsets.right * getWidth()),
                Math.round(relativeInsets.bottom * getHeight()));
        updateRegionOfInterest();

        return true;
    }

    /**
     * Sets the color of the meter counter borders and the text to visualize
     * the probabilities to the user.
     *
     * @param color The color of the meter counter borders and text
     */
    public void setCounterBorderColor(@ColorInt int color) {
        getResultsLayer().setBorderColor(color);
        getResultsLayer().setTextColor(color);
    }

    /**
     * Gets the color of the meter counter borders and the text to visualize
     * the probabilities to the user.
     *
     * @return getCounterBorderColor The color of the meter counter borders and text
     */
    @ColorInt
    public int getCounterBorderColor() {
        return getResultsLayer().getBorderColor();
    }

    /**
     * Sets the thickness of the meter counter borders to visualize the recognized
     * meter counter and text position.
     *
     * @param widthDp The thickness of the meter counter borders and text
     *                in device independent pixels.
     */
    public void setCounterBorderThickness(float widthDp) {
        getResultsLayer().setBorderThickness(DensityUtils.dpToPx(getResultsLayer(), widthDp));
    }

    /**
     * Gets the thickness of the meter counter borders to visualize the recognized
     * meter counter and text position.
     *
     * @return The thickness of the meter counter borders and text
     * in device independent pixels.
     */
    public float getCounterBorderThickness() {
        return DensityUtils.pxToDp(getResultsLayer(), getResultsLayer().getBorderThickness());
    }

    /**
     * Sets the border color for the barcode reading visualization.
     *
     * @param color The border color for the barcode reading visualization.
     */
    public void setBarcodeBorderColor(@ColorInt int color) {
        getBarcodeLayer().setBorderColor(color);
        getBarcodeLayer().setTextColor(color);
    }

    @ColorInt
    public int getBarcodeBorderColor() {
        return getBarcodeLayer().getBorderColor();
    }

    /**
     * Sets the border thickness for the barcode reading visualization.
     *
     * @param widthDp The border thickness for the barcode reading visualization in device
     *                independent pixels.
     */
    public void setBarcodeBorderThickness(float widthDp) {
        getBarcodeLayer().setBorderThickness(DensityUtils.dpToPx(getBarcodeLayer(), widthDp));
    }

    /**
     * Gets the border thickness for the barcode reading visualization.
     *
     * @return The border thickness for the barcode reading visualization in device
     * independent pixels.
     */
    public float getBarcodeBorderThickness() {
        return DensityUtils.pxToDp(getBarcodeLayer(), getBarcodeLayer().getBorderThickness());
    }

    public VisualizationMode getBarcodeReadingVisualizationMode() {
        return this.barcodeVisualizationMode;
    }

    /**
     * Set mode in which barcode reading results are displayed.
     *
     * @param mode The visualization mode.
     */
    public void setBarcodeReadingVisualizationMode(VisualizationMode mode) {
        barcodeVisualizationMode = mode;
        getBarcodeLayer().setMode(mode);
    }

    public VisualizationMode getMeterReadingVisualizationMode() {
        return meterVisualizationMode;
    }

    /**
     * Set mode meter counter reading visualization
     *
     * @param mode The visualization mode.
     */
    public void setMeterReadingVisualizationMode(VisualizationMode mode) {
        meterVisualizationMode = mode;
        getResultsLayer().setMode(mode);
    }

    /**
     * Set the animation type to be used for barcode captures.
     *
     * @param type The animation type.
     */
    public void setBarcodeCaptureAnimation(CaptureAnimation type) {
        barcodeCaptureAnimation = type;
    }

    /**
     * Get the currently set animation type for barcode captures.
     *
     * @return captureAnimation The animation type.
     */
    public CaptureAnimation getBarcodeCaptureAnimation() {
        return barcodeCaptureAnimation;
    }

    /**
     * Set the animation type for meter counter captures.
     *
     * @param type The animation type.
     */
    public void setMeterReadingCaptureAnimation(CaptureAnimation type) {
        meterCaptureAnimation = type;
    }

    /**
     * Get the currently set animation type for meter counter captures.
     *
     * @return captureAnimation The animation type.
     */
    public CaptureAnimation getMeterReadingCaptureAnimation() {
        return meterCaptureAnimation;
    }

    // Always flashes the results layer, including for barcode captures. The fade to transparent
    // takes 750 ms and decelerates. It is posted to the main looper because captures are triggered
    // from frame callbacks.
    public void animateCapture(final CaptureAnimation type) {
        if (type == CaptureAnimation.NONE) {
            return;
        }

        new Handler(Looper.getMainLooper())
                .post(
                        new Runnable() {
                            @Override
                            public void run() {
                                ObjectAnimator flash =
                                        ObjectAnimator.ofObject(
                                                getResultsLayer(),
                                                "backgroundColor",
                                                new ArgbEvaluator(),
                                                0x8fffffff,
                                                Color.TRANSPARENT);
                                flash.setDuration(750);
                                flash.setInterpolator(new DecelerateInterpolator());
                                flash.start();
                            }
                        });
    }

    /**
     * Set event listener for correct processing of state changes.
     *
     * @param listener The CameraViewListener.
     */
    public void setCameraViewListener(@Nullable CameraViewListener listener) {
        cameraViewListener = listener;
    }

    /**
     * Set the listener for recognized meter readings.
     *
     * @param listener The MeterReadingViewListener.
     */
    public void setMeterReadingViewListener(@Nullable MeterReadingViewListener listener) {
        meterReadingListener = listener;
    }

    /**
     * Set the listener for recognized barcode readings.
     *
     * @param listener The BarcodeReadingListener.
     */
    public void setBarcodeReadingViewListener(@Nullable BarcodeReadingViewListener listener) {
        barcodeListener = listener;
    }

    /** Called when MeterReadingView is added to a view hierarchy and attached to a window. */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (barcodeReader != null) {
            barcodeReader.reset();
            barcodeReader = null;
        }
        if (barcodeFormats != null) {
            barcodeReader = createBarcodeReader(barcodeFormats);
        }
    }

    /**
     * Called when MeterReadingView is removed from a view hierarchy and detached from the window.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        cameraViewListener = null;
        meterReadingListener = null;
        barcodeListener = null;

        if (barcodeReader != null) {
            barcodeReader.reset();
            barcodeReader = null;
        }
    }

    private class CameraEventHandler implements DecodeTask.ResultCallback, PreviewListener {
        @Override
        public void onCameraReady(final CameraPreview view) {
            Logger.logDebug(logTag, "onCameraViewCameraReady(CameraView)");

            setTorchOn(torchOn);

            if (autoFocusDisabled) {
                disableAutoFocus();
            } else {
                enableAutoFocus();
            }

            if (cameraViewListener != null) {
                new Handler(Looper.getMainLooper())
                        .post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        cameraViewListener.onCameraViewCameraReady(MeterReadingView.this);
                                    }
                                });
            }
        }

        @Override
        public void onStateChanged(final CameraPreview view, final CameraState state) {
            setCameraState(state);

            if (cameraViewListener != null) {
                cameraViewListener.onCameraViewCameraError(MeterReadingView.this);
            }

            if (!cameraStateRead) {
                AlertDialog errorDialog =
                        new AlertDialog.Builder(MeterReadingView.this.getContext()).create();
                errorDialog.setCancelable(false);
                errorDialog.setMessage(
                        "Could not access device camera. It appears that your device does not have a camera or it is locked.");
                errorDialog.setButton(
                        DialogInterface.BUTTON_NEUTRAL,
                        "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (dialog != null) {
                                    dialog.dismiss();
                                }
                                // Confirming the dialog finishes the hosting Activity when the
                                // context is one.
                                if (MeterReadingView.this.getContext() instanceof Activity) {
                                    ((Activity) MeterReadingView.this.getContext()).finish();
                                }
                            }
                        });
                errorDialog.show();
            }
        }

        /** {@inheritDoc} */
        @Override
        public void onLayoutChanged(
                CameraPreview cameraPreviewView,
                final boolean changed,
                final int left,
                final int top,
                final int right,
                final int bottom) {
            if (cameraViewListener != null) {
                new Handler(Looper.getMainLooper())
                        .post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        cameraViewListener.onCameraViewLayoutChanged(
                                                MeterReadingView.this, changed, left, top, right, bottom);
                                    }
                                });
            }

            updateRegionOfInterest();
        }

        /** {@inheritDoc} */
        @Override
        public void onTouch(CameraPreview view, float pointX, float pointY) {
            Logger.logDebug(logTag, "onManualFocusStart()");
            getResultsLayer().startPulse(pointX, pointY);
        }

        /** {@inheritDoc} */
        @Override
        public void onPreviewStarted(CameraPreview view) {
            Logger.logDebug(logTag, "onStart(CameraView)");

            processingEnabled = nativeLibraryLoaded;

            frameTimeMs = 0;

            if (!captureClock.isRunning()) {
                captureClock.start();
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onFrame(@NonNull final CameraPreview view, @NonNull final Frame frame) {
            // Without reader threads, the native library did not load. Only manual capture still
            // works, using the raw frame and whatever candidateRegions holds (possibly null,
            // giving an empty result list).
            if (readerThreads == null) {
                // Calling isArchitectureSupported() once suppresses this overlay message for good.
                if (!architectureChecked) {
                    view.setOverlayText(
                            "Meter reading is not possible.\n\n"
                                    + "Native library could not be loaded!\n"
                                    + "Maybe the processor architecture of your device is not supported:\n"
                                    + "Please make sure to check\nisArchitectureSupported() method!");
                }
                if (manualCaptureRequested) {
                    lastFrameBitmap = frame.toBitmap();
                    captureManually();
                }
            } else {
                // Rect.equals compares values. updateRegionOfInterest always builds a new Rect, so
                // only a real change in bounds cancels the pending work. Before the first layout
                // there is no region yet, and the whole frame is processed.
                if (regionOfInterest != null && !regionOfInterest.equals(lastRoi)) {
                    // Cancel pending processing when the region of interest has changed.
                    readerThreads.cancel();

                    lastRoi = regionOfInterest;
                }
                // An appearance the reader threads reject skips both result collection and
                // detection for this frame. Only the overlay text is updated.
                if (!readerThreads.setMeterAppearance(meterAppearance.getStringValue())) {
                    if (numberOfCounters != 0) {
                        String text =
                                String.format(
                                        Locale.US,
                                        "Invalid Meter Configuration:%n%s \u00d7 %s.%s %s",
                                        formatCounter(numberOfCounters),
                                        formatCounter(integerDigits),
                                        formatCounter(fractionDigits),
                                        meterAppearance.getStringValue());
                        view.setOverlayText(text);
                    } else {
                        view.setOverlayText("");
                    }
                } else {
                    // True only when a previously submitted detect has finished.
                    // processedPixelBuffers therefore counts processed frames, not preview frames.
                    if (readerThreads.checkAndGetResult(integerDigits, fractionDigits, numberOfCounters)) {
                        processedPixelBuffers++;

                        // The rate is re-sampled at most every 2 s of captureClock time. For
                        // example, 50 frames in 2.5 s gives 20 fps.
                        if (captureClock.elapsedSeconds() - lastSampleTime > 2) {
                            framesPerSecond =
                                    (processedPixelBuffers - framesAtLastSample)
                                            / (captureClock.elapsedSeconds() - lastSampleTime);
                            lastSampleTime = captureClock.elapsedSeconds();
                            framesAtLastSample = processedPixelBuffers;
                            frameTimeMs = readerThreads.getRuntime();
                        }

                        MeterReaderMultiThread.ErrorCode error = readerThreads.getError();
                        recognizedRegions = readerThreads.getResults();
                        meterRegions = readerThreads.getLastRegions();
                        candidateRegions = readerThreads.getBestEffort();
                        Bitmap resultBitmap = readerThreads.getBitmap();

                        // The reader's bitmap is copied into a mutable ARGB_8888 bitmap so
                        // applyDitherPattern can draw on it in place.
                        if (resultBitmap != null) {
                            // Use a mutable copy of the result bitmap.
                            resultBitmap = resultBitmap.copy(Bitmap.Config.ARGB_8888, true);
                        }
                        lastFrameBitmap = resultBitmap;

                        // With no result bitmap, or an invalid configuration, the current preview
                        // frame is delivered instead.
                        if (lastFrameBitmap == null
                                || error == MeterReaderMultiThread.ErrorCode.INVALID_CONFIGURATION) {
                            lastFrameBitmap = frame.toBitmap();
                        }

                        recognizedAppearance = readerThreads.getMeterAppearance();
                        lastRoi = regionOfInterest;

                        // Hints from all regions are concatenated without a separator.
                        hintText = "";
                        for (ContentRegion meterRegion : meterRegions) {
                            hintText += meterRegion.hint;
                        }

                        // processingEnabled is false until onPreviewStarted, and always false when
                        // the native library is missing.
                        if (processingEnabled) {
                            checkCaptureConditions(numberOfCounters);
                        }

                        String text = null;

                        if (error == MeterReaderMultiThread.ErrorCode.NO_ERROR) {
                            // No overlay text without an error.
                        } else if (error == MeterReaderMultiThread.ErrorCode.INVALID_CONFIGURATION) {
                            if (numberOfCounters != 0) {
                                text =
                                        String.format(
                                                Locale.US,
                                                "Invalid Meter Configuration: %n%s \u00d7 %s.%s %s",
                                                formatCounter(numberOfCounters),
                                                formatCounter(integerDigits),
                                                formatCounter(fractionDigits),
                                                meterAppearance.getStringValue());
                            }
                        } else if (error == MeterReaderMultiThread.ErrorCode.LICENSE_EXPIRED) {
                            Log.w(logTag, "LICENSE_EXPIRED error occurred");
                            CameraPreview.licenseExpired = true;
                        } else {
                            Log.e(logTag, "UNKNOWN error occurred");
                        }

                        view.setOverlayText(text);

                        // The overlay is updated on the main thread. The runnable reads
                        // meterRegions when it runs, so it may show a newer set than this frame's.
                        new Handler(Looper.getMainLooper())
                                .post(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                if (resultsOverlayVisible) {
                                                    getResultsLayer().setRegions(meterRegions);
                                                } else {
                                                    getResultsLayer().setRegions((List<ContentRegion>) null);
                                                }
                                            }
                                        });
                    }
                    // At most one barcode decode runs at a time. barcodeTaskRunning is cleared
                    // only in onResultReady or cancelBarcodeTask.
                    if (processingEnabled) {
                        // Start barcode decoding if formats are set and no decode task is running.
                        if (barcodeFormats != null
                                && !barcodeFormats.isEmpty()
                                && !barcodeTaskRunning
                                && barcodeReader != null
                                && barcodeReader.isAvailable()) {
                            barcodeTaskRunning = true;
                            if (barcodeTask == null) {
                                // The task captures the region of interest current at creation.
                                // barcodeTask is nulled after each result, so every decode gets a
                                // fresh task.
                                barcodeTask = new DecodeTask(barcodeReader, regionOfInterest, this);
                            }
                            barcodeTask.execute(frame);
                        }

                        // The native side expects {left, top, width, height}. For example,
                        // Rect(100, 200, 500, 600) becomes {100, 200, 400, 400}. A null region of
                        // interest is passed as null.
                        int[] roi = null;
                        if (regionOfInterest != null) {
                            roi =
                                    new int[] {
                                            regionOfInterest.left,
                                            regionOfInterest.top,
                                            regionOfInterest.width(),
                                            regionOfInterest.height()
                                    };
                        }
                        readerThreads.detect(
                                frame,
                                roi,
                                frame.getRotation(),
                                integerDigits,
                                fractionDigits,
                                numberOfCounters);
                    }
                }
            }
        }

        /** {@inheritDoc} */
        @Override
        public void onResultReady(
                final Map<BarcodeReadingResult, ContentRegion> result, @Nullable final Bitmap barcodeBitmap) {
            // Ignore results that arrive after processing was stopped.
            if (!processingEnabled) {
                return;
            }
            final List<BarcodeReadingResult> barcodes = new ArrayList<>();
            barcodeRegions = new ArrayList<>();

            if (result != null) {
                if (!result.isEmpty()) {
                    Logger.logDebug(logTag, String.format(Locale.US, "Found %d barcodes", result.size()));
                    for (Map.Entry<BarcodeReadingResult, ContentRegion> entry : result.entrySet()) {
                        BarcodeReadingResult barcode = entry.getKey();
                        // Entries with a null barcode are skipped, and so are their regions.
                        if (barcode != null) {
                            barcodes.add(barcode);
                            ContentRegion region = entry.getValue();
                            barcodeRegions.add(region);
                            Logger.logDebug(
                                    logTag,
                                    String.format(Locale.US, "%s - %s", barcode.barcodeFormat.getStringValue(), barcode.value));
                        }
                    }
                }
                if (resultsOverlayVisible) {
                    getBarcodeLayer().setRegions(barcodeRegions);
                } else {
                    getBarcodeLayer().setRegions((List<ContentRegion>) null);
                }
            }

            // The listener is only called with at least one barcode and a bitmap. The metadata
            // carries an INVALID appearance, a zero detection duration and the OCR capture type.
            if (barcodeListener != null && !barcodes.isEmpty() && barcodeBitmap != null) {
                animateCapture(barcodeCaptureAnimation);
                new Handler(Looper.getMainLooper())
                        .post(
                                new Runnable() {

                                    @Override
                                    public void run() {
                                        barcodeListener.onScanBarcodes(
                                                MeterReadingView.this,
                                                barcodes,
                                                applyDitherPattern(barcodeBitmap),
                                                new Metadata(
                                                        MeterAppearance.INVALID,
                                                        isTorchOn(),
                                                        cameraView.getZoom(),
                                                        barcodeRegions,
                                                        getElapsedSeconds(),
                                                        0.0,
                                                        getProcessedPixelBufferCount(),
                                                        Metadata.CaptureType.OCR,
                                                        lastRoi));
                                    }
                                });
            }
            // Cleared even when no callback was made, so the next frame can start another decode.
            barcodeTask = null;
            barcodeTaskRunning = false;
        }

        @Override
        public void onPreviewStopped(CameraPreview view) {
            processingEnabled = false;
            cancelBarcodeTask();

            cancelMeterProcessing();
        }
    }

    // Cancels pending meter processing in readerThreads. The barcode reader itself is not touched.
    private void cancelMeterProcessing() {
        if (readerThreads != null) {
            readerThreads.cancel();
        }
    }

    private void cancelBarcodeTask() {
        if (barcodeTask != null) {
            barcodeTask.cancel(true);
            barcodeTask = null;
        }
        barcodeTaskRunning = false;
    }

    /**
     * Check if results are considered readings or best effort detections.
     *
     * @param numberOfCounters expected number of readings.
     */
    private void checkCaptureConditions(int numberOfCounters) {
        if (captureDialog != null) {
            return;
        }

        // This becomes true as soon as any candidate region has a nonzero width or height. It does
        // not require every counter to be found.
        boolean anyCounterDetected = false;
        for (ContentRegion region : candidateRegions) {
            if (region.width != 0 || region.height != 0) {
                anyCounterDetected = true;
                break;
            }
        }

        // An exact match is needed for a fixed count, e.g. 2 counters need exactly 2 recognized
        // regions. INVALID and 0 never match.
        boolean numberOfCountersOk =
                (numberOfCounters != AUTOMATIC && numberOfCounters > 0)
                        && (recognizedRegions.size() == numberOfCounters);

        // With AUTOMATIC, any non-empty set of recognized regions counts as complete.
        if (numberOfCounters == AUTOMATIC) {
            // Accepting any meter with valid number of counters.
            numberOfCountersOk = !recognizedRegions.isEmpty();
        }

        // A non-positive unreadable timeout keeps this clock stopped, so the unreadable-counter
        // branch below never delivers.
        if (unreadableTimeout <= 0) {
            unreadableCounterClock.reset();
        }

        // A firstDetectionTime of 0 means no detection yet, and this class never sets it back to
        // 0. So onFirstDetection fires once per view, unless the elapsed time read here was
        // exactly 0.
        if (anyCounterDetected && firstDetectionTime == 0) {
            firstDetectionTime = getElapsedSeconds();

            if (meterReadingListener != null) {
                new Handler(Looper.getMainLooper())
                        .post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        meterReadingListener.onFirstDetection(MeterReadingView.this);
                                    }
                                });
            }
        }

        if (numberOfCountersOk) {
            unreadableCounterClock.reset();

            List<MeterReadingResult> results = toResults(recognizedRegions);
            // An OCR capture whose first result reports NO_METER_FOUND is treated as impossible
            // and aborts with AssertionError instead of notifying.
            if (results.get(0).status() == MeterReadingResult.Status.NO_METER_FOUND) {
                Log.e(logTag, "Warning: Illegal reading results. Not performing OCR-capture!");
                throw new AssertionError();
            } else {
                notifyCapture(results, Metadata.CaptureType.OCR);
            }
        } else if (anyCounterDetected) {
            // Example with a 3 s unreadable timeout: the clock starts on the first partial
            // detection. After 3 s of partial detections the best-effort candidates are delivered
            // and the clock restarts. The clock also restarts if the previous detection is at
            // least 3 s old.
            if (unreadableTimeout > 0) {
                if (!unreadableCounterClock.isRunning()) {
                    unreadableCounterClock.start();
                } else if (detectionClock.elapsedSeconds() >= unreadableTimeout) {
                    unreadableCounterClock.start();
                } else if (unreadableCounterClock.elapsedSeconds() >= unreadableTimeout) {
                    List<MeterReadingResult> results = toResults(candidateRegions);
                    if (results.get(0).status() == MeterReadingResult.Status.NO_METER_FOUND) {
                        Log.e(logTag, "Warning: Illegal reading results. Not performing timeout-capture!");
                        throw new AssertionError();
                    } else {
                        notifyCapture(results, Metadata.CaptureType.TIMEOUT_UNREADABLE_COUNTER);
                        unreadableCounterClock.start();
                    }
                }
            } else {
                unreadableCounterClock.reset();
            }
        } else {
            // detectionClock restarts at every detection (see below), so this measures time since
            // the last detection, not since the first.
            if (lastDetectionTimeout > 0
                    && detectionClock.elapsedSeconds() >= lastDetectionTimeout) {
                notifyCapture(toResults(candidateRegions), Metadata.CaptureType.TIMEOUT_AFTER_LAST_DETECTION);
            }
        }

        // The overall timeout is measured on captureClock, which runs from the first camera start
        // and survives state restore.
        if (timeout > 0 && getElapsedSeconds() >= timeout) {
            notifyCapture(toResults(candidateRegions), Metadata.CaptureType.TIMEOUT);
        }

        // A pending manual capture is served after the automatic checks, in the same frame.
        if (manualCaptureRequested) {
            captureManually();
        }

        // Restarting detectionClock here, after the checks above, is what makes it measure the gap
        // since the previous detection.
        if (anyCounterDetected) {
            detectionClock.start();

            // Region-based focusing is only requested for mechanical appearances, while the camera
            // view has autofocus on and is not focusing. It also waits until at least autoFocusPause
            // seconds (default 4) have passed since the last accepted request.
            if (!autoFocusDisabled
                    && (meterAppearance == MeterAppearance.MECHANICAL_BLACK
                    || meterAppearance == MeterAppearance.MECHANICAL_WHITE)
                    && cameraView.isAutoFocusEnabled()
                    && !cameraView.isAutoFocusing()
                    && (!autoFocusTimer.isRunning()
                    || autoFocusTimer.elapsedSeconds() > autoFocusPause)) {
                List<RectF> rects = new ArrayList<>();
                List<ContentRegion> allRegions = new ArrayList<>();
                if (meterRegions != null) {
                    allRegions.addAll(meterRegions);
                }
                if (barcodeRegions != null) {
                    allRegions.addAll(barcodeRegions);
                }
                for (ContentRegion region : allRegions) {
                    RectF rect = new RectF();
                    // Region x/y are used as the centre and width/height as half-extents. For
                    // example, x = 100, width = 20 gives left 80 and right 120.
                    rect.left = region.x - region.width;
                    rect.top = region.y - region.height;
                    rect.right = region.x + region.width;
                    rect.bottom = region.y + region.height;
                    rects.add(rect);
                }

                // The pause timer only restarts when the camera view accepts the regions, so a
                // refused request is retried on the next frame.
                if (cameraView.setFocusRegions(rects)) {
                    autoFocusTimer.start();
                }
            }
        }
    }

    // The flag is cleared before notifying, so each request yields exactly one capture.
    private void captureManually() {
        manualCaptureRequested = false;
        notifyCapture(toResults(candidateRegions), Metadata.CaptureType.MANUAL);
    }

    /**
     * Disables the autofocus.
     *
     * <p>By disabling the autofocus one accepts lower recognition rates.
     *
     * @return whether the camera's autofocus is disabled now; false while no camera is open.
     */
    public boolean disableAutoFocus() {
        // Reset the autofocus timer.
        autoFocusTimer.reset();
        cameraView.cancelAutoFocus();

        // The choice is kept even when no camera is open yet; onCameraReady applies it.
        autoFocusDisabled = true;
        return cameraView.disableAutoFocus();
    }

    /**
     * Enables camera auto focus.
     *
     * @return boolean indicates if the camera supports auto focus.
     */
    public boolean enableAutoFocus() {
        this.autoFocusDisabled = false;
        return cameraView.enableAutoFocus();
    }

    /**
     * Sets the minimum pause in seconds between two autofocus runs. Default is 4 seconds.
     *
     * @param seconds Pause interval for auto focusing.
     */
    void setAutoFocusPause(int seconds) {
        this.autoFocusPause = seconds;
    }

    // Continuous focus is preferred only for 0 or INVALID counters. AUTOMATIC does not prefer it.
    void updateCameraSettings() {
        cameraView.setContinuousFocusPreferred(getNumberOfCounters() == 0 || getNumberOfCounters() == INVALID);

        cameraView.applyFocusMode();
    }

    private double getElapsedSeconds() {
        return captureClock.elapsedSeconds();
    }

    private int getProcessedPixelBufferCount() {
        return processedPixelBuffers;
    }

    // Delivers a capture to the meter listener on the main thread, after starting the capture
    // animation. It mutates the passed list, which toResults always creates fresh.
    private void notifyCapture(
            final List<MeterReadingResult> results, final Metadata.CaptureType captureType) {

        animateCapture(meterCaptureAnimation);

        // Pads the results with empty regions up to the configured counter count. For example, 3
        // counters with 1 result adds 2 results with status "". Longer lists are left as they are,
        // and AUTOMATIC, INVALID or 0 means no padding. Without the native library no result can
        // be created, so nothing is padded.
        int expectedNumberOfCounters = 0;
        if (nativeLibraryLoaded && this.numberOfCounters > 0) {
            expectedNumberOfCounters = this.numberOfCounters;
        }
        if (results.size() != expectedNumberOfCounters) {
            for (int i = results.size(); i < expectedNumberOfCounters; i++) {
                ContentRegion region = new ContentRegion();
                region.status = "";
                results.add(new MeterReadingResult(region));
            }
        }

        // The detection duration is elapsed time minus firstDetectionTime. Before any detection,
        // firstDetectionTime is 0 and the duration equals the full elapsed time.
        final Metadata metadata =
                new Metadata(
                        recognizedAppearance,
                        isTorchOn(),
                        cameraView.getZoom(),
                        meterRegions,
                        getElapsedSeconds(),
                        getElapsedSeconds() - firstDetectionTime,
                        getProcessedPixelBufferCount(),
                        captureType,
                        lastRoi);

        // The debug dialog is only shown when the camera view's overlay is visible and a touch is
        // down. The listener then runs only after OK is pressed.
        if (captureDialog == null && cameraView.isOverlayVisible() && cameraView.isTouchDown()) {
            List<String> lines = new ArrayList<>();
            lines.add(String.format("Recognized appearance: %s", metadata.recognizedMeterAppearance.getStringValue()));
            lines.add("Results:");
            for (MeterReadingResult result : results) {
                lines.add(
                        String.format(
                                Locale.US,
                                "%d, '%s' ('%s')",
                                result.status().getValue(),
                                result.cleanReadingString(),
                                result.rawReadingString()));
            }
            final String message = TextUtils.join("\n", lines);

            new Handler(Looper.getMainLooper())
                    .post(
                            new Runnable() {
                                @Override
                                public void run() {
                                    captureDialog = new CaptureDialog(getContext());
                                    captureDialog.setIcon(android.R.drawable.ic_dialog_alert);
                                    captureDialog.setTitle(
                                            String.format("Capture of Type '%s'", metadata.captureType.toString()));
                                    captureDialog.setMessage(message);
                                    captureDialog.setButton(
                                            AlertDialog.BUTTON_POSITIVE,
                                            "OK",
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    new Handler(Looper.getMainLooper())
                                                            .post(
                                                                    new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            // lastFrameBitmap is read when OK is pressed, not
                                                                            // when the capture was taken.
                                                                            if (meterReadingListener != null) {
                                                                                meterReadingListener.onScanReadings(
                                                                                        MeterReadingView.this,
                                                                                        results,
                                                                                        applyDitherPattern(lastFrameBitmap),
                                                                                        metadata);
                                                                            }
                                                                        }
                                                                    });
                                                }
                                            });
                                    captureDialog.show();
                                }
                            });
        } else { // directly notify any listener
            new Handler(Looper.getMainLooper())
                    .post(
                            new Runnable() {
                                @Override
                                public void run() {
                                    if (meterReadingListener != null) {
                                        meterReadingListener.onScanReadings(
                                                MeterReadingView.this,
                                                results,
                                                applyDitherPattern(lastFrameBitmap),
                                                metadata);
                                    } else {
                                        Log.w(logTag, "Listener is null, not invoking onScanReadings callback");
                                    }
                                }
                            });
        }
    }

    // Returns a new, modifiable list, and an empty one for null input, so notifyCapture can pad
    // it.
    private List<MeterReadingResult> toResults(@Nullable List<ContentRegion> regions) {
        List<MeterReadingResult> results = new ArrayList<>();
        if (regions == null) {
            return results;
        }

        for (ContentRegion region : regions) {
            results.add(new MeterReadingResult(region));
        }
        return results;
    }

    private static String formatCounter(int counter) {
        if (counter == AUTOMATIC) {
            return "Auto";
        }
        if (counter == INVALID) {
            return "Invalid";
        }
        return String.valueOf(counter);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        this.cameraView.layout(0, 0, w, h);

        if (!(getContext() instanceof Activity)) {
            return;
        }

        this.updateRegionOfInterest();
    }

    /**
     * Stores the camera state reported by the camera view.
     *
     * @param state the reported camera state
     */
    private void setCameraState(CameraState state) {
        cameraStateRead = false;
        this.cameraState = state;
    }

    /**
     * Get camera state while or after starting activity. Calling this from the camera error
     * callback suppresses the default error dialog.
     */
    public CameraState getCameraState() {
        cameraStateRead = true;
        return this.cameraState;
    }

    // Recomputes the region of interest in preview coordinates. It starts from the full preview
    // and clips it to the view rectangle minus the insets, mapped through the camera view.
    private void updateRegionOfInterest() {
        Point previewSize = this.cameraView.getPreviewSize();

        this.regionOfInterest = new Rect(0, 0, previewSize.x, previewSize.y);

        Point locationLeftTopPx = this.cameraView.toPreviewPoint(new Point(roiInsets.left, roiInsets.top));
        Point locationRightBottomPx = this.cameraView.toPreviewPoint(new Point(getWidth() - roiInsets.right, getHeight() - roiInsets.bottom));

        Rect viewRect = new Rect(locationLeftTopPx.x, locationLeftTopPx.y, locationRightBottomPx.x, locationRightBottomPx.y);
        // Rect.intersect only changes regionOfInterest when the two overlap. Without an overlap
        // the full preview size is kept.
        if (!this.regionOfInterest.intersect(viewRect)) {
            Log.w(
                    logTag,
                    "Video rect "
                            + this.regionOfInterest
                            + " and viewRectInVideoCoordinates "
                            + viewRect
                            + " did not intersect. Using full video size for ROI.");
        }

        updateOutsideRects();

        postInvalidate();
    }

    // Splits the area outside the region of interest into four bands. The top and bottom bands
    // span the full width; the left and right bands cover only the rows of the region itself.
    private void updateOutsideRects() {
        // Set the region outside of ROI for later use in dispatchDraw.
        if (this.regionOfInterest != null) {
            this.topOutsideRect = new Rect(0, 0, getWidth(), this.regionOfInterest.top);
            this.leftOutsideRect =
                    new Rect(0, this.regionOfInterest.top, this.regionOfInterest.left, this.regionOfInterest.bottom);
            this.rightOutsideRect =
                    new Rect(
                            this.regionOfInterest.right,
                            this.regionOfInterest.top,
                            getWidth(),
                            this.regionOfInterest.bottom);
            this.bottomOutsideRect = new Rect(0, this.regionOfInterest.bottom, getWidth(), getHeight());
        }
    }

    /**
     * Sets the camera zoom factor
     *
     * @param factor The zoom factor to set.
     */
    public void setZoom(double factor) {
        this.cameraView.setZoom(factor);
    }

    /**
     * Gets the camera zoom factor
     *
     * @return zoom The camera's zoom factor
     */
    public double getZoom() {
        return this.cameraView.getZoom();
    }

    public boolean isTorchOn() {
        torchOn = cameraView.isTorchOn();
        return this.torchOn;
    }

    // The requested state is stored even if the camera refuses, and it is re-applied in
    // onCameraReady. The return value is the camera's result.
    public boolean setTorchOn(boolean torch) {
        this.torchOn = torch;

        return this.cameraView.setFlashOn(torch);
    }

    public boolean hasTorch() {
        return this.cameraView.hasTorch();
    }

    // Consumed on the next processed frame, or on any frame when the native library is missing.
    public void initiateManualCapture() {
        this.manualCaptureRequested = true;
    }

    public void setShowDebugInfos(boolean show) {
        cameraView.setDebugOverlayVisible(show);
    }

    public boolean isResultsOverlayVisible() {
        return resultsOverlayVisible;
    }

    // Re-enabling goes through the setters so the zero-counter and empty-format rules apply again.
    // getBarcodeFormats returns an empty list while no reader exists, and that list then replaces
    // the stored formats.
    public void setResultsOverlayVisible(boolean resultsOverlayVisible) {
        this.resultsOverlayVisible = resultsOverlayVisible;
        if (!resultsOverlayVisible) {
            getBarcodeLayer().setMode(VisualizationMode.None);
            getResultsLayer().setMode(VisualizationMode.None);
        } else {
            setNumberOfCounters(getNumberOfCounters());
            setBarcodeFormats(getBarcodeFormats());
        }
    }

    // Reports the camera view's overlay visibility, which notifyCapture checks before showing the
    // capture dialog.
    boolean isCameraOverlayVisible() {
        return this.cameraView.isOverlayVisible();
    }

    void setCameraOverlayVisible(boolean visible) {
        this.cameraView.setOverlayVisible(visible);
    }

    // Reads the camera view's debug overlay flag, not the debugOverlayVisible field.
    public boolean isDebugOverlayVisible() {
        return cameraView.isDebugOverlayVisible();
    }

    public void setDebugOverlayVisible(boolean debugOverlayVisible) {
        cameraView.setDebugOverlayVisible(debugOverlayVisible);
    }

    // Marks a delivered bitmap with the tiled pattern. Mutable bitmaps are drawn on in place, so
    // the caller's instance changes. Immutable ones are copied first, and the original is returned
    // if the copy fails.
    private Bitmap applyDitherPattern(@NonNull Bitmap bitmap) {
        if (!Camera1Preview.isDitherSupported()) {
            return bitmap;
        }

        try {
            if (!bitmap.isMutable()) {
                Bitmap copy = bitmap.copy(bitmap.getConfig(), true);
                if (copy == null) {
                    return bitmap;
                }
                bitmap = copy;
            }

            int height = bitmap.getHeight();
            int width = bitmap.getWidth();
            int ditherHeight = ditherPattern.getHeight();
            int ditherWidth = ditherPattern.getWidth();

            int margin = 2;
            int spacing = 3;
            int offset = margin;

            Canvas canvasInstance = new Canvas(bitmap);

            // Tile the pattern, shifting every row by half a tile.
            for (int y = margin; y < height - ditherHeight; y += ditherHeight + spacing) {
                for (int x = offset; x < width - ditherWidth; x += ditherWidth + spacing) {
                    canvasInstance.drawBitmap(ditherPattern, x, y, null);
                }
                offset = (offset + (ditherWidth + spacing) / 2) % (ditherWidth + spacing);
            }
        } catch (OutOfMemoryError e) {
            // Return the bitmap as it is when running out of memory.
        }

        return bitmap;
    }
}
