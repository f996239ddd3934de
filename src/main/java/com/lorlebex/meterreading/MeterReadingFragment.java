package com.lorlebex.meterreading;

import android.app.Activity;
import android.app.Fragment;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * This fragment provides you a {@link android.view.View view} that
 * shows a live camera view and continuously scans the area of interest for meters and
 * reads their counter readings while invoking the designated callbacks on the activity to which
 * this fragment is attached.
 *
 * The way this fragment communicates back to the activity is defined by the
 * {@link MeterReadingViewListener} method onScanReadings(). It is the same as defined
 * in {@link MeterReadingView}, see there for more information.
 * All attached listeners require you to implement them in the activity this fragment is attached
 * to. Each listener comes with its own interface which is detailed below.
 *
 * This fragment requires the
 * <ul>
 * <li>android.permission.CAMERA permission</li>
 * </ul>
 * to be granted from the application. The activity will have to ask for this permission itself,
 * as usual.
 */
@Deprecated
public class MeterReadingFragment extends Fragment
{
    private static final String TAG = MeterReadingFragment.class.getCanonicalName();
    /**
     * Marks a digit or counter count that was never set. onCreateView still passes it to the view
     * unchanged. It must stay distinct from AUTOMATIC.
     */
    public static final int INVALID = -1000;
    /**
     * Tells the view to determine the count itself. It is a distinct value from INVALID, so "not
     * configured" and "automatic" can be told apart.
     */
    public static final int AUTOMATIC = -999;
    /**
     * Runs when the class is loaded. It is false if either native library fails to load or NEON is
     * reported unavailable. In that case the meter reading view should not be used.
     */
    static final boolean architectureSupported = NativeLibraryHelper.loadNativeLibraries();

    public static boolean isArchitectureSupported() {
        return architectureSupported;
    }

    @SuppressWarnings("unused")
    @Deprecated
    public enum CaptureAnimation {
        NONE,
        FLASH,
    }

    /**
     * A null argument throws NullPointerException from the switch. The default branch is reached
     * only by a constant that has no case, and it logs and yields NONE.
     */
    private MeterReadingView.CaptureAnimation toViewCaptureAnimation(CaptureAnimation captureAnimation) {
        switch(captureAnimation) {
        case NONE:
            return MeterReadingView.CaptureAnimation.NONE;
        case FLASH:
            return MeterReadingView.CaptureAnimation.FLASH;
        default:
            Log.e(TAG, "Unknown capture animation '" + captureAnimation.name() + "'!");
            return MeterReadingView.CaptureAnimation.NONE;
        }
    }

    /**
     * The reverse of toViewCaptureAnimation, with the same null and fallback rules.
     */
    private CaptureAnimation toFragmentCaptureAnimation(MeterReadingView.CaptureAnimation captureAnimation) {
        switch(captureAnimation) {
        case NONE:
            return CaptureAnimation.NONE;
        case FLASH:
            return CaptureAnimation.FLASH;
        default:
            Log.e(TAG, "Unknown capture animation '" + captureAnimation.name() + "'!");
            return CaptureAnimation.NONE;
        }
    }

    /**
     * Created on the first onCreateView and kept for the fragment's lifetime, so later view
     * creations reuse the same instance. Before that it is null, and every setter only stores its
     * value.
     */
    private MeterReadingView meterReadingView;
    /**
     * Either listenerRelay or null, as decided in onAttach. Null means the view does not report
     * readings to the activity at all.
     */
    private MeterReadingViewListener meterReadingViewListener;
    private BarcodeReadingViewListener barcodeReadingViewListener;

    /**
     * Starts at 0, which is Configuration.ORIENTATION_UNDEFINED, so the first
     * onConfigurationChanged with a real orientation counts as a change.
     */
    private int lastOrientation;

    // Configuration persistence
    private MeterAppearance meterAppearance = MeterAppearance.MECHANICAL_BLACK;
    private int integerDigits = INVALID;
    private int fractionDigits = INVALID;
    private int numberOfCounters = INVALID;
    private double zoom = 1.0;
    private ArrayList<BarcodeFormat> barcodeFormats = new ArrayList<>();
    /**
     * Negative timeouts, thicknesses and autoFocusPause, and null insets or animations, mean "not
     * set". onCreateView then leaves the view's own default in place.
     */
    private double timeout = -1.0;
    private double timeoutAfterLastDetection = -1.0;
    private double timeoutUnreadableCounter = -1.0;
    private Rect regionOfInterestInsets = null;
    private boolean showRegionOfInterest = false;
    private boolean resultsOverlayVisible = true;
    private boolean debugOverlayVisible = false;
    private int autoFocusPause = -1;
    private MeterReadingView.CaptureAnimation meterReadingCaptureAnimation = null;
    private MeterReadingView.CaptureAnimation barcodeCaptureAnimation = null;
    private int regionOfInterestBorderColor = Color.rgb(163, 204, 0);
    private float regionOfInterestBorderThickness = -1f;
    private int regionOfDisinterestFillColor = Color.argb(128, 193, 221, 78);
    private RectF regionOfInterestRelativeInsets = null;
    private int counterBorderColor = Color.RED;
    private float counterBorderThickness = -1f;
    private int barcodeBorderColor = Color.BLUE;
    private float barcodeBorderThickness = -1f;

    /**
     * The view's state is nested under one key. It must match the key read in onViewStateRestored.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (meterReadingView != null) {
            bundle.putParcelable("STATE_METER_READING_VIEW", meterReadingView.onSaveInstanceState());
        }
    }

    /**
     * This runs after onCreateView, so restored view state can override the stored settings that
     * onCreateView just pushed.
     */
    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (meterReadingView != null) {
            if (savedInstanceState != null && savedInstanceState.containsKey("STATE_METER_READING_VIEW")) {
                meterReadingView.onRestoreInstanceState(savedInstanceState.getParcelable("STATE_METER_READING_VIEW"));
            }
        }
    }

    /**
     * A new FrameLayout is built on every call, but the MeterReadingView inside it is reused.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        Logger.logDebug(TAG, "onCreateView()");
        FrameLayout layout = new FrameLayout(getActivity());
        layout.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT)
        );

        if (meterReadingView == null) {
            meterReadingView = new MeterReadingView(getActivity());
        } else if (meterReadingView.getParent() != null) {
            // The reused view still sits in the layout of the previous call.
            ((ViewGroup) meterReadingView.getParent()).removeView(meterReadingView);
        }

        // Use restored state
        meterReadingView.setIntegerDigits(integerDigits);
        meterReadingView.setFractionDigits(fractionDigits);
        meterReadingView.setNumberOfCounters(numberOfCounters);
        meterReadingView.setMeterAppearance(meterAppearance);
        meterReadingView.setZoom(zoom);
        if (timeout >= 0.0) {
            meterReadingView.setTimeout(timeout);
        }
        if (timeoutAfterLastDetection >= 0.0) {
            meterReadingView.setTimeoutAfterLastDetection(timeoutAfterLastDetection);
        }
        if (timeoutUnreadableCounter >= 0.0) {
            meterReadingView.setTimeoutUnreadableCounter(timeoutUnreadableCounter);
        }
        meterReadingView.setBarcodeFormats(barcodeFormats);
        if (regionOfInterestInsets != null) {
            meterReadingView.setRegionOfInterestInsets(regionOfInterestInsets);
        }
        if (regionOfInterestRelativeInsets != null) {
            // Relative insets are applied after absolute ones when both are stored.
            meterReadingView.setRegionOfInterestRelativeInsets(regionOfInterestRelativeInsets);
        }
        meterReadingView.setShowRegionOfInterest(showRegionOfInterest);
        meterReadingView.setDebugOverlayVisible(debugOverlayVisible);
        meterReadingView.setResultsOverlayVisible(resultsOverlayVisible);

        if (autoFocusPause >= 0) {
            meterReadingView.setAutoFocusPause(autoFocusPause);
        }
        if (barcodeCaptureAnimation != null) {
            meterReadingView.setBarcodeCaptureAnimation(barcodeCaptureAnimation);
        }
        if (meterReadingCaptureAnimation != null) {
            meterReadingView.setMeterReadingCaptureAnimation(meterReadingCaptureAnimation);
        }
        meterReadingView.setRegionOfInterestBorderColor(regionOfInterestBorderColor);
        if (regionOfInterestBorderThickness >= 0f) {
            meterReadingView.setRegionOfInterestBorderThickness(regionOfInterestBorderThickness);
        }
        meterReadingView.setRegionOfDisinterestFillColor(regionOfDisinterestFillColor);
        meterReadingView.setCounterBorderColor(counterBorderColor);
        if (counterBorderThickness >= 0f) {
            meterReadingView.setCounterBorderThickness(counterBorderThickness);
        }
        meterReadingView.setBarcodeBorderColor(barcodeBorderColor);
        if (barcodeBorderThickness >= 0f) {
            meterReadingView.setBarcodeBorderThickness(barcodeBorderThickness);
        }

        // Listeners were prepared in onAttach, which runs before onCreateView. The camera listener
        // is always the relay, because onAttach requires a CameraListener.
        meterReadingView.setBarcodeReadingViewListener(barcodeReadingViewListener);
        meterReadingView.setMeterReadingViewListener(meterReadingViewListener);
        meterReadingView.setCameraViewListener(listenerRelay);

        layout.addView(meterReadingView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT)
        );

        return layout;
    }

    /**
     * Calls meterReadingView without a null check, so onCreateView must have run. enableView is
     * called here and again in onResume.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        Logger.logDebug(TAG, "onActivityCreated()");
        super.onActivityCreated(savedInstanceState);
        meterReadingView.enableView();
    }

    @Override
    public void onResume() {
        Logger.logDebug(TAG, "onResume: Enabling MeterReadingView");
        super.onResume();
        if (meterReadingView != null) {
            meterReadingView.enableView();
        }
    }

    /**
     * The view is disabled before super.onPause().
     */
    @Override
    public void onPause() {
        Logger.logDebug(TAG, "onPause: Disabling MeterReadingView");
        if (meterReadingView != null) {
            meterReadingView.disableView();
        }
        super.onPause();
    }

    /**
     * Disables the view again even if onPause already did.
     */
    @Override
    public void onDestroy() {
        Logger.logDebug(TAG, "onDestroy()");
        if (meterReadingView != null) {
            meterReadingView.disableView();
        }
        super.onDestroy();
    }

    /**
     * Specify the exact number of digits that are expected to be detected in front of the decimal
     * point.
     *
     * @param integerDigits     The number of digits the algorithm should expect left of the decimal
     *                          point. Specify
     *                          {@link #AUTOMATIC AUTOMATIC} to let the algorithm determine
     *                          it automatically.
     */
    public void setIntegerDigits(int integerDigits) {
        // Every setter follows this pattern: store the value so onCreateView can reapply it, then
        // forward it if the view already exists.
        this.integerDigits = integerDigits;
        if (meterReadingView != null) {
            meterReadingView.setIntegerDigits(integerDigits);
        }
    }

    /**
     * Returns the integer digits the underlying {@link MeterReadingView} is configured with.
     *
     * @return                  The number of digits expected left of the decimal point.
     * @see #setIntegerDigits(int)
     *
     */
    public int getIntegerDigits() {
        // Every getter refreshes its field from the view. A value the view changed is then pushed
        // back unchanged on the next onCreateView. Before the view exists, the stored value is
        // returned, which may be INVALID.
        if (meterReadingView != null) {
            integerDigits = meterReadingView.getIntegerDigits();
        }
        return integerDigits;
    }

    /**
     * Specify the exact number of digits that are expected to be detected behind the decimal point.
     *
     * @param fractionDigits    The number of digits the algorithm should expect in the fraction part
     *                          of the reading result. Specify {@link #AUTOMATIC AUTOMATIC}
     *                          to let the algorithm determine it automatically.
     */
    public void setFractionDigits(int fractionDigits) {
        this.fractionDigits = fractionDigits;
        if (meterReadingView != null) {
            meterReadingView.setFractionDigits(fractionDigits);
        }
    }

    /**
     * Returns the fraction digits the underlying {@link MeterReadingView} is configured with.
     *
     * @return                  The number of digits expected behind the decimal point.
     * @see #setFractionDigits(int)
     *
     */
    public int getFractionDigits() {
        if (meterReadingView != null) {
            fractionDigits = meterReadingView.getFractionDigits();
        }
        return fractionDigits;
    }

    /**
     * Specify the exact number of counters that are expected to be detected in each reading.
     *
     * @param numberOfCounters  The number of counters the algorithm should expect in the reading
     *                          result. Specify {@link #AUTOMATIC AUTOMATIC} to let the
     *                          algorithm determine it automatically.
     *
     */
    public void setNumberOfCounters(int numberOfCounters) {
        this.numberOfCounters = numberOfCounters;
        if (meterReadingView != null) {
            meterReadingView.setNumberOfCounters(numberOfCounters);
        }
    }

    /**
     * Returns the number of counters the underlying {@link MeterReadingView} is configured with.
     *
     * @return                  The number of counters expected in each meter reading.
     * @see #setNumberOfCounters(int)
     *
     */
    public int getNumberOfCounters() {
        if (meterReadingView != null) {
            numberOfCounters = meterReadingView.getNumberOfCounters();
        }
        return numberOfCounters;
    }

    /**
     * Specifies the general appearance of the power and gas meters this fragment is
     * about to read.
     *
     * @param meterAppearance   The general appearance of your power and gas meters.
     */
    public void setMeterAppearance(MeterAppearance meterAppearance) {
        this.meterAppearance = meterAppearance;
        if (meterReadingView != null) {
            meterReadingView.setMeterAppearance(meterAppearance);
        }
    }

    /**
     * Returns the meter appearance the underlying {@link MeterReadingView} is configured with.
     *
     * @return                  The defined meter appearance.
     * @see #setMeterAppearance(MeterAppearance)
     *
     */
    public MeterAppearance getMeterAppearance() {
        if (meterReadingView != null) {
            meterAppearance = meterReadingView.getMeterAppearance();
        }
        return meterAppearance;
    }

    /**
     * Sets the time in seconds that has to elapse such that the listener is notified of
     * a meter reading result.
     *
     * @param timeout           The timeout in seconds.
     *
     */
    public void setTimeout(double timeout) {
        this.timeout = timeout;
        if (meterReadingView != null) {
            meterReadingView.setTimeout(timeout);
        }
    }

    /**
     * Returns the timeout the underlying {@link MeterReadingView} was configured with.
     *
     * @return                  The timeout in seconds.
     * @see #setTimeout(double)
     *
     */
    public double getTimeout() {
        // Returns -1.0 when the timeout was never set and no view exists.
        if (meterReadingView != null) {
            timeout = meterReadingView.getTimeout();
        }
        return timeout;
    }

    /**
     * Specifies the time in seconds to wait for an unreadable counter to become readable.
     *
     * See {@link MeterReadingView#setTimeoutUnreadableCounter(double)} for more information.
     *
     * @param timeout           The timeout in seconds.
     *
     */
    @SuppressWarnings("unused")
    public void setTimeoutUnreadableCounter(double timeout) {
        this.timeoutUnreadableCounter = timeout;
        if (meterReadingView != null) {
            meterReadingView.setTimeoutUnreadableCounter(timeout);
        }
    }

    /**
     * Returns the unreadable counter timeout the underlying {@link MeterReadingView} was configured
     * with.
     *
     * See {@link MeterReadingView#getTimeoutUnreadableCounter()} for more information.
     *
     * @return                  The timeout in seconds.
     * @see #setTimeoutUnreadableCounter(double)
     *
     */
    @SuppressWarnings("unused")
    public double getTimeoutUnreadableCounter() {
        if (meterReadingView != null) {
            timeoutUnreadableCounter = meterReadingView.getTimeoutUnreadableCounter();
        }
        return timeoutUnreadableCounter;
    }

    /**
     * Specifies the time in seconds to wait for further detections to improve the accuracy.
     *
     * See {@link MeterReadingView#setTimeoutAfterLastDetection(double)}
     * for more information.
     *
     * @param timeoutAfterLastDetection The time in seconds to wait after the last detection before
     *                                  declaring the reading result finished.
     *
     */
    public void setTimeoutAfterLastDetection(double timeoutAfterLastDetection) {
        this.timeoutAfterLastDetection = timeoutAfterLastDetection;
        if (meterReadingView != null) {
            meterReadingView.setTimeoutAfterLastDetection(timeoutAfterLastDetection);
        }
    }

    /**
     * Returns the timeout after last detection the underlying {@link MeterReadingView} was
     * configured with.
     *
     * See {@link MeterReadingView#getTimeoutAfterLastDetection()} for more information.
     *
     * @return                  The timeout in seconds.
     * @see #setTimeoutAfterLastDetection(double)
     *
     */
    public double getTimeoutAfterLastDetection() {
        if (meterReadingView != null) {
            timeoutAfterLastDetection = meterReadingView.getTimeoutAfterLastDetection();
        }
        return timeoutAfterLastDetection;
    }

    /**
     * Sets the zoom factor of the underlying {@link MeterReadingView}.
     *
     * @param zoom              The zoom factor to apply, 1.0 denotes no zoom.
     *
     */
    public void setZoom(double zoom) {
        this.zoom = zoom;
        if (meterReadingView != null) {
            meterReadingView.setZoom(zoom);
        }
    }

    /**
     * Returns the zoom factor the underlying {@link MeterReadingView} is zoomed to.
     *
     * @return                  The zoom factor applied.
     * @see #setZoom(double)
     *
     */
    public double getZoom() {
        if (meterReadingView != null) {
            zoom = meterReadingView.getZoom();
        }
        return zoom;
    }

    /**
     * Defines the barcode formats to detect. The related data will be supplied to supporting
     * listeners of the parent activity.
     *
     * @param barcodeFormats    Defines the active formats to track. Default is none.
     *
     */
    public void setBarcodeFormats(ArrayList<BarcodeFormat> barcodeFormats) {
        // Keeps the caller's list object itself. Later changes to that list also change what
        // onCreateView pushes.
        this.barcodeFormats = barcodeFormats;
        if (meterReadingView != null) {
            meterReadingView.setBarcodeFormats(barcodeFormats);
        }
    }

    /**
     * Returns all available barcode formats. If the view has not been created yet an empty list
     * is returned.
     *
     * @return                  All barcode formats available.
     *
     */
    @SuppressWarnings("WeakerAccess")
    public ArrayList<BarcodeFormat> getAvailableBarcodeFormats() {
        // A fresh empty list on each call while no view exists.
        if (meterReadingView != null) {
            return meterReadingView.getAvailableBarcodeFormats();
        }

        return new ArrayList<>();
    }

    /**
     * Gets the formats of the barcodes this fragment is right now configured to track.
     *
     * @return                  The actively tracked barcode formats.
     *
     */
    public ArrayList<BarcodeFormat> getBarcodeFormats() {
        if (meterReadingView != null) {
            barcodeFormats = meterReadingView.getBarcodeFormats();
        }
        return barcodeFormats;
    }

    /**
     * Sets the viewport that shall be tracked for meter detections.
     *
     * It is safe to call before the view is created; the insets are then applied once the
     * view is created.
     *
     * See {@link MeterReadingView#setRegionOfInterestInsets(Rect)} for insets definition.
     *
     * @param insets        Insets, measured in pixels, into the viewport coordinate system, that describe
     *                      the region to be tracked. Each dimension for left, right, top and
     *                      bottom must be non-negative and the opposite sides must add up to
     *                      less than the respective dimension of the underlying image. They
     *                      describe the distance from the view rectangle bounds to the
     *                      scan region bounds. A region is then composed of those views as
     *                      illustrated below (letting w denote the width and h the height of
     *                      the full image or viewport):
     *
     *                          The coordinates of the region of interest are the following:
     *                          (left, top)
     *                                     +---------(w-right, top)
     *                          (left, h-bottom)
     *                                     +---------(w-right, h-bottom)
     *
     * @return                  <code>true</code> in case the selected region of interest is
     *                          valid and was accepted, and <code>false</code> otherwise.
     */
    public boolean setRegionOfInterestInsets(Rect insets) {
        // Stored even when the view rejects it or does not exist yet. Before creation this returns
        // false, yet the insets are still applied in onCreateView, whose result is not checked.
        regionOfInterestInsets = insets;
        if (meterReadingView != null) {
            return meterReadingView.setRegionOfInterestInsets(insets);
        }

        return false;
    }

    /**
     * Gets the current region of interest insets the underlying {@link MeterReadingView} is
     * configured with.
     *
     * See {@link MeterReadingView#getRegionOfInterestInsets()} for more information.
     *
     * @return                  The currently set insets defining the tracked viewport region.
     *
     */
    @NonNull
    public final Rect getRegionOfInterestInsets() {
        if (meterReadingView != null) {
            regionOfInterestInsets = meterReadingView.getRegionOfInterestInsets();
        }
        return regionOfInterestInsets;
    }

    /**
     * Gets the meter region. Returns <code>null</code> if the view has not been created yet.
     *
     * See {@link MeterReadingView#getRegionOfInterest()} for more information.
     *
     * @return                  The region of interest asked for.
     *
     */
    @Nullable
    public final Rect getRegionOfInterest() {
        // Null until onCreateView has created the view.
        if (meterReadingView != null) {
            return meterReadingView.getRegionOfInterest();
        }
        return null;
    }

    /**
     * Defines if the region of interest shall be displayed. If you do this, you may also want to
     * set {@link #setResultsOverlayVisible(boolean)} to <code>false</code> as this overlay would
     * disrupt the view.
     *
     * @param show              Set this to <code>true</code> if you want to show the region of
     *                          interest inside the {@link MeterReadingView}, or to
     *                          <code>false</code> otherwise. Default is <code>false</code>.
     * @see #setRegionOfInterestInsets(Rect)
     *
     */
    public void setShowRegionOfInterest(boolean show) {
        this.showRegionOfInterest = show;
        if (meterReadingView != null) {
            meterReadingView.setShowRegionOfInterest(show);
        }
    }

    /**
     * Returns whether the region of interest is shown in the {@link MeterReadingView}.
     *
     * See {@link MeterReadingView#getShowRegionOfInterest()} for more information.
     *
     * @return                  <code>true</code> if the region of interest is to be visualized,
     *                          and <code>false</code> otherwise.
     *
     */
    public boolean getShowRegionOfInterest() {
        if (meterReadingView != null) {
            showRegionOfInterest = meterReadingView.getShowRegionOfInterest();
        }
        return showRegionOfInterest;
    }

    /**
     * Sets the stroke color of the region of interest's border.
     *
     * See {@link MeterReadingView#setRegionOfInterestBorderColor(int)} for more information.
     *
     * @param color             The color.
     *
     */
    public void setRegionOfInterestBorderColor(@ColorInt int color) {
        regionOfInterestBorderColor = color;
        if (meterReadingView != null) {
            meterReadingView.setRegionOfInterestBorderColor(color);
        }
    }

    /**
     * Sets the stroke color of the region of interest's border.
     *
     * @param color             The color.
     *
     * @deprecated              Use {@link #setRegionOfInterestBorderColor(int)} instead.
     *
     */
    @SuppressWarnings("unused")
    @Deprecated
    public void setRegionOfInterestColor(@ColorInt int color) {
        // Delegates so the stored field is updated as well.
        setRegionOfInterestBorderColor(color);
    }

    /**
     * Gets the stroke color of region of interest's border.
     *
     * See {@link MeterReadingView#getRegionOfInterestBorderColor()} for more information.
     *
     * @return                  The current color.
     *
     */
    @ColorInt
    public int getRegionOfInterestBorderColor() {
        if (meterReadingView != null) {
            regionOfInterestBorderColor = meterReadingView.getRegionOfInterestBorderColor();
        }
        return regionOfInterestBorderColor;
    }

    /**
     * Sets the border thickness of the region of interest.
     *
     * See {@link MeterReadingView#setRegionOfInterestBorderThickness(float)} for more
     * information.
     *
     * @param thickness         The border thickness in the bitmap's coordinates.
     *
     */
    public void setRegionOfInterestBorderThickness(float thickness) {
        regionOfInterestBorderThickness = thickness;
        if (meterReadingView != null) {
            meterReadingView.setRegionOfInterestBorderThickness(thickness);
        }
    }

    /**
     * Returns the border thickness of the region of interest in bitmap coordinates.
     *
     * @return                  The current width of the border line.
     * @see #setRegionOfInterestBorderThickness(float)
     */
    public float getRegionOfInterestBorderThickness() {
        if (meterReadingView != null) {
            regionOfInterestBorderThickness = meterReadingView.getRegionOfInterestBorderThickness();
        }
        return regionOfInterestBorderThickness;
    }

    /**
     * Sets the fill color of the region of disinterest.
     *
     * See {@link MeterReadingView#setRegionOfDisinterestFillColor(int)} for more information.
     *
     * @param fillColor         A fill color usually including some transparency.
     *
     */
    public void setRegionOfDisinterestFillColor(@ColorInt int fillColor) {
        regionOfDisinterestFillColor = fillColor;
        if (meterReadingView != null) {
            meterReadingView.setRegionOfDisinterestFillColor(fillColor);
        }
    }

    /**
     * Gets the fill color of the region of disinterest.
     *
     * See {@link MeterReadingView#getRegionOfDisinterestFillColor()} for more information.
     *
     * @return                  The current fill color.
     * @see #setRegionOfDisinterestFillColor(int)
     *
     */
    @ColorInt
    public int getRegionOfDisinterestFillColor() {
        if (meterReadingView != null) {
            regionOfDisinterestFillColor = meterReadingView.getRegionOfDisinterestFillColor();
        }
        return regionOfDisinterestFillColor;
    }

    /**
     * Defines how to determine the region of interest inside the {@link MeterReadingView}.
     *
     * For more information, please have a look at
     * {@link MeterReadingView#setRegionOfInterestRelativeInsets(RectF)}.
     *
     * @param insets      Defines the relative insets the framework shall use to determine
     *                          the region of interest. All its components must be within
     *                          the range from 0 to 1.
     * @return                  The result of the underlying view, or <code>false</code> if the
     *                          view has not been created yet.
     *
     */
    @SuppressWarnings("unused")
    public boolean setRegionOfInterestRelativeInsets(RectF insets) {
        regionOfInterestRelativeInsets = insets;
        if (meterReadingView != null) {
            return meterReadingView.setRegionOfInterestRelativeInsets(insets);
        }

        return false;
    }

    /**
     * Sets the stroke color of counter borders.
     *
     * See {@link MeterReadingView#setCounterBorderColor(int)} for more information.
     *
     * @param color             The color.
     */
    public void setCounterBorderColor(@ColorInt int color) {
        counterBorderColor = color;
        if (meterReadingView != null) {
            meterReadingView.setCounterBorderColor(color);
        }
    }

    /**
     * Gets the current stroke color of counter borders.
     *
     * See {@link MeterReadingView#getCounterBorderColor()} for more information.
     *
     * @return                  The current color.
     * @see #setCounterBorderColor(int)
     *
     */
    @ColorInt
    public int getCounterBorderColor() {
        if (meterReadingView != null) {
            counterBorderColor = meterReadingView.getCounterBorderColor();
        }
        return counterBorderColor;
    }

    /**
     * Sets the line thickness of counter borders.
     *
     * See {@link MeterReadingView#setCounterBorderThickness(float)} for more information.
     *
     * @param thickness         The border thickness in the bitmap's coordinates.
     *
     */
    public void setCounterBorderThickness(float thickness) {
        counterBorderThickness = thickness;
        if (meterReadingView != null) {
            meterReadingView.setCounterBorderThickness(thickness);
        }
    }

    /**
     * Returns the line thickness of counter's bounding boxes in bitmap coordinates.
     *
     * See {@link MeterReadingView#getCounterBorderThickness()} for more information.
     *
     * @return                  The current width of the border line.
     * @see #setCounterBorderThickness(float)
     *
     */
    public float getCounterBorderThickness() {
        if (meterReadingView != null) {
            counterBorderThickness = meterReadingView.getCounterBorderThickness();
        }
        return counterBorderThickness;
    }

    /**
     * Sets the stroke color of barcode borders.
     *
     * See {@link MeterReadingView#setBarcodeBorderColor(int)} for more information.
     *
     * @param color             The color.
     *
     */
    public void setBarcodeBorderColor(@ColorInt int color) {
        barcodeBorderColor = color;
        if (meterReadingView != null) {
            meterReadingView.setBarcodeBorderColor(color);
        }
    }

    /**
     * Gets the current stroke color of barcode borders.
     *
     * See {@link MeterReadingView#getBarcodeBorderColor()} for more information.
     *
     * @return                  The current color.
     * @see #setBarcodeBorderColor(int)
     *
     */
    @ColorInt
    public int getBarcodeBorderColor() {
        if (meterReadingView != null) {
            barcodeBorderColor = meterReadingView.getBarcodeBorderColor();
        }
        return barcodeBorderColor;
    }

    /**
     * Sets the line thickness of barcode borders.
     *
     * See {@link MeterReadingView#setBarcodeBorderThickness(float)} for more information.
     *
     * @param thickness         The border thickness in the bitmap's coordinates.
     *
     */
    public void setBarcodeBorderThickness(float thickness) {
        barcodeBorderThickness = thickness;
        if (meterReadingView != null) {
            meterReadingView.setBarcodeBorderThickness(thickness);
        }
    }

    /**
     * Returns the line thickness of barcode's bounding boxes in bitmap coordinates.
     *
     * @return                  The current width of the border line.
     * @see #setBarcodeBorderThickness(float)
     *
     */
    public float getBarcodeBorderThickness() {
        if (meterReadingView != null) {
            barcodeBorderThickness = meterReadingView.getBarcodeBorderThickness();
        }
        return barcodeBorderThickness;
    }

    /**
     * Set the type of animation to use on barcode capture.
     *
     * See {@link MeterReadingView#setBarcodeCaptureAnimation(MeterReadingView.CaptureAnimation)}
     * for more information.
     *
     * @param captureAnimation  The animation to use.
     *
     */
    public void setBarcodeCaptureAnimation(MeterReadingView.CaptureAnimation captureAnimation) {
        barcodeCaptureAnimation = captureAnimation;
        if (meterReadingView != null) {
            meterReadingView.setBarcodeCaptureAnimation(captureAnimation);
        }
    }

    /**
     * Set the type of animation to use on barcode capture.
     *
     * See {@link MeterReadingView#setBarcodeCaptureAnimation(MeterReadingView.CaptureAnimation)}
     * for more information.
     *
     * @param captureAnimation  The animation to use.
     *
     * @deprecated              Use {@link #setBarcodeCaptureAnimation(MeterReadingView.CaptureAnimation)}
     *                          instead.
     *
     */
    @SuppressWarnings("unused")
    @Deprecated
    public void setBarcodeCaptureAnimation(CaptureAnimation captureAnimation) {
        // Stored already converted, so onCreateView can pass it straight to the view.
        barcodeCaptureAnimation = toViewCaptureAnimation(captureAnimation);
        if (meterReadingView != null) {
            meterReadingView.setBarcodeCaptureAnimation(barcodeCaptureAnimation);
        }
    }

    /**
     * Returns the type of animation used on barcode capture.
     *
     * @return                  The animation used.
     * @see #setBarcodeCaptureAnimation(MeterReadingView.CaptureAnimation)
     *
     */
    @SuppressWarnings("unused")
    public MeterReadingView.CaptureAnimation getBarcodeViewCaptureAnimation() {
        if (meterReadingView != null) {
            barcodeCaptureAnimation = meterReadingView.getBarcodeCaptureAnimation();
        }

        return barcodeCaptureAnimation;
    }

    /**
     * Returns the type of animation used on barcode capture.
     *
     * @return                  The animation used.
     * @see #setBarcodeCaptureAnimation(CaptureAnimation)
     * @deprecated              Use {@link #getBarcodeViewCaptureAnimation()} instead.
     *
     */
    @SuppressWarnings("unused")
    @Deprecated
    public CaptureAnimation getBarcodeCaptureAnimation() {
        if (meterReadingView != null) {
            barcodeCaptureAnimation = meterReadingView.getBarcodeCaptureAnimation();
        }

        // Goes through toFragmentCaptureAnimation, so a null stored value throws there.
        return toFragmentCaptureAnimation(barcodeCaptureAnimation);
    }

    /**
     * Set the type of animation to use on meter reading capture.
     *
     * See {@link MeterReadingView#setMeterReadingCaptureAnimation(MeterReadingView.CaptureAnimation)}
     * for more information.
     *
     * @param captureAnimation  The animation to use.
     *
     */
    @SuppressWarnings("unused")
    public void setMeterReadingCaptureAnimation(MeterReadingView.CaptureAnimation captureAnimation) {
        meterReadingCaptureAnimation = captureAnimation;
        if (meterReadingView != null) {
            meterReadingView.setMeterReadingCaptureAnimation(captureAnimation);
        }
    }

    /**
     * Set the type of animation to use on meter capture.
     *
     * See {@link MeterReadingView#setMeterReadingCaptureAnimation(MeterReadingView.CaptureAnimation)}
     * for more information.
     *
     * @param captureAnimation  The animation to use.
     * @deprecated              Use {@link #setMeterReadingCaptureAnimation(MeterReadingView.CaptureAnimation)}
     *                          instead.
     *
     */
    @SuppressWarnings("unused")
    @Deprecated
    public void setMeterReadingCaptureAnimation(CaptureAnimation captureAnimation) {
        meterReadingCaptureAnimation = toViewCaptureAnimation(captureAnimation);
        if (meterReadingView != null) {
            meterReadingView.setMeterReadingCaptureAnimation(meterReadingCaptureAnimation);
        }
    }

    /**
     * Returns the type of animation used on meter reading capture.
     *
     * @return                  The animation used.
     * @see #setMeterReadingCaptureAnimation(MeterReadingView.CaptureAnimation)
     *
     */
    @SuppressWarnings("unused")
    public MeterReadingView.CaptureAnimation getMeterReadingViewCaptureAnimation() {
        if (meterReadingView != null) {
            meterReadingCaptureAnimation = meterReadingView.getMeterReadingCaptureAnimation();
        }

        return meterReadingCaptureAnimation;
    }

    /**
     * Returns the type of animation used on meter reading capture.
     *
     * @return                  The animation used.
     * @see #setMeterReadingCaptureAnimation(MeterReadingView.CaptureAnimation)
     * @deprecated              Use {@link #getMeterReadingViewCaptureAnimation()} instead.
     *
     */
    @SuppressWarnings("unused")
    @Deprecated
    public CaptureAnimation getMeterReadingCaptureAnimation() {
        if (meterReadingView != null) {
            meterReadingCaptureAnimation = meterReadingView.getMeterReadingCaptureAnimation();
        }

        return toFragmentCaptureAnimation(meterReadingCaptureAnimation);
    }

    /**
     * Plays the given capture animation.
     *
     * See {@link MeterReadingView#animateCapture(MeterReadingView.CaptureAnimation)}
     * for more information.
     *
     * @param captureAnimation  The animation to use.
     *
     */
    @SuppressWarnings("unused")
    public void animateCapture(MeterReadingView.CaptureAnimation captureAnimation) {
        // Does nothing before the view exists; the animation is not queued.
        if (meterReadingView != null) {
            meterReadingView.animateCapture(captureAnimation);
        }
    }

    /**
     * Plays the given capture animation.
     *
     * See {@link MeterReadingView#animateCapture(MeterReadingView.CaptureAnimation)}
     * for more information.
     *
     * @param captureAnimation  The animation to use.
     * @deprecated              Use {@link #animateCapture(MeterReadingView.CaptureAnimation)}
     *                          instead.
     *
     */
    @SuppressWarnings("unused")
    @Deprecated
    public void animateCapture(CaptureAnimation captureAnimation) {
        if (meterReadingView != null) {
            meterReadingView.animateCapture(toViewCaptureAnimation(captureAnimation));
        }
    }

    /**
     * A CameraListener is mandatory; any other activity gets a ClassCastException. Meter and
     * barcode listeners are optional. One shared relay forwards to the activity, and the view
     * always talks to the relay rather than to the activity.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Set camera view listener
        if (activity instanceof CameraListener) {
            listenerRelay.setCameraListener((CameraListener) activity);
            // In the usual order the view is still null here. These branches only matter when the
            // fragment is attached again after its view was created.
            if (meterReadingView != null) {
                meterReadingView.setCameraViewListener(listenerRelay);
            }
        } else {
            throw new ClassCastException(activity.toString()
                    + " must implement CameraListener!");
        }

        // Set meter reading view listener
        if (activity instanceof MeterReadingListener) {
            listenerRelay.setMeterReadingListener((MeterReadingListener) activity);
            meterReadingViewListener = listenerRelay;
        } else {
            // The relay may still hold an earlier activity's listener. Setting the view's listener
            // to null is what stops delivery.
            meterReadingViewListener = null;
        }
        if (meterReadingView != null) {
            meterReadingView.setMeterReadingViewListener(meterReadingViewListener);
        }

        // Set barcode reading view listener
        if (activity instanceof BarcodeReadingListener) {
            listenerRelay.setBarcodeReadingListener((BarcodeReadingListener) activity);
            barcodeReadingViewListener = listenerRelay;
        } else {
            barcodeReadingViewListener = null;
        }
        if (meterReadingView != null) {
            meterReadingView.setBarcodeReadingViewListener(barcodeReadingViewListener);
        }

        if (meterReadingViewListener == null && barcodeReadingViewListener == null) {
            Log.w(TAG, String.format("Your activity '%s' does neither implement MeterReadingListener nor BarcodeReadingListener. You will not be able to receive reading results!", activity.toString()));
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Listeners stay set in the relay after detach; only the camera is stopped.
        if (meterReadingView != null) {
            meterReadingView.disableView();
        }
    }

    /**
     * Returns whether the device intended to use supports a torch. This call is only valid
     * after onCameraViewCameraReady() has been invoked.
     *
     * @return                  <code>true</code> if the device camera supports a torch, and
     *                          <code>false</code> otherwise.
     *
     */
    public boolean hasTorch() {
        // The check is only that the view exists. The message names onCameraViewCameraReady as the
        // point callers should wait for.
        if (meterReadingView != null) {
            return meterReadingView.hasTorch();
        } else {
            throw new InternalError("Cannot query torch state before onCameraViewCameraReady() is invoked.");
        }
    }

    /**
     * Returns whether the device's torch (flashlight) is on. This call is only valid after
     * onCameraViewCameraReady() has been invoked.
     *
     * @return                  <code>true</code> if the flashlight is on, and
     *                          <code>false</code> otherwise.
     *
     */
    public boolean isTorchOn() {
        if (meterReadingView != null) {
            return meterReadingView.isTorchOn();
        } else {
            throw new InternalError("Cannot query torch state before onCameraViewCameraReady() is invoked.");
        }
    }

    /**
     * Sets the device's torch (flashlight) to either on or off. This call is only valid after
     * onCameraViewCameraReady() has been invoked.
     *
     * @param enable            Specify whether the flashlight shall be turned on. Set
     *                          <code>true</code> if it shall be turned on, and
     *                          <code>false</code> otherwise.
     *
     */
    public void setTorchOn(boolean enable) {
        if (meterReadingView != null) {
            meterReadingView.setTorchOn(enable);
        } else {
            throw new InternalError("Cannot set torch state before onCameraViewCameraReady() is invoked.");
        }
    }

    /**
     * Triggers a manual capture. The result will be reported to the
     * {@link MeterReadingViewListener} registered to receive the meter reading results.
     *
     * See {@link MeterReadingView#initiateManualCapture()} for further information.
     *
     */
    public void initiateManualCapture() {
        // Valid only after onCreateView, because meterReadingView is dereferenced without a check.
        meterReadingView.initiateManualCapture();
    }

    /**
     * Tells if the reading results overlay in the center of the viewport currently visible.
     *
     * See {@link MeterReadingView#isResultsOverlayVisible()} for more information.
     *
     * @return                  Returns <code>true</code> if the results overlay is currently
     *                          visible, and <code>false</code> otherwise.
     * @see #setResultsOverlayVisible(boolean)
     */
    public boolean isResultsOverlayVisible() {
        if (meterReadingView != null) {
            resultsOverlayVisible = meterReadingView.isResultsOverlayVisible();
        }

        return resultsOverlayVisible;
    }

    /**
     * Set this to false in case you do not want to display the reading results overlay in the center
     * of the viewport.
     *
     * See {@link MeterReadingView#setResultsOverlayVisible(boolean)} for more information.
     *
     * @param resultsOverlayVisible Set this to <code>true</code> in case you want the reading results
     *                              overlay to be shown in the center of the viewport, and to
     *                              <code>false</code> otherwise.
     * @see #isResultsOverlayVisible()
     *
     */
    public void setResultsOverlayVisible(boolean resultsOverlayVisible) {
        this.resultsOverlayVisible = resultsOverlayVisible;
        if (meterReadingView != null) {
            meterReadingView.setResultsOverlayVisible(resultsOverlayVisible);
        }
    }

    /**
     * Tells if some debug information shall be shown in the viewport.
     *
     * See {@link MeterReadingView#isDebugOverlayVisible()} for more information.
     *
     * @return                  Returns <code>true</code> if the debug overlay is currently visible,
     *                          and <code>false</code> otherwise.
     * @see #setDebugOverlayVisible(boolean)
     *
     */
    public boolean isDebugOverlayVisible() {
        if (meterReadingView != null) {
            debugOverlayVisible = meterReadingView.isDebugOverlayVisible();
        }

        return debugOverlayVisible;
    }

    /**
     * Set this to true in case you want some debug information to be shown in the viewport.
     *
     * @param show              Set this to true if you want debug information to be visualized,
     *                          and to false otherwise.
     * @see #isDebugOverlayVisible()
     *
     */
    public void setDebugOverlayVisible(boolean show) {
        debugOverlayVisible = show;

        if (meterReadingView != null) {
            meterReadingView.setShowDebugInfos(show);
        }
    }

    /**
     * Disables the auto focus of the camera.
     *
     * See {@link MeterReadingView#disableAutoFocus()} for further information.
     *
     * @return                  Returns <code>true</code> in case auto focus could be disabled, and
     *                          <code>false</code> otherwise.
     *
     */
    public boolean disableAutoFocus() {
        // False when no view exists yet.
        return meterReadingView != null && meterReadingView.disableAutoFocus();
    }

    /**
     * Enables the auto focus of the camera.
     *
     * See {@link MeterReadingView#enableAutoFocus()} for further information.
     *
     * @return                  Returns <code>true</code> in case auto focus could be enabled, and
     *                          <code>false</code> otherwise.
     *
     */
    public boolean enableAutoFocus() {
        return meterReadingView != null && meterReadingView.enableAutoFocus();
    }

    /**
     * Only an orientation change restarts the camera. The view is dereferenced without a check, so
     * it must already be created.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (newConfig.orientation != lastOrientation) {
            lastOrientation = newConfig.orientation;

            // Disable the view with the current orientation
            meterReadingView.disableView();

            // Re-enable the view according to the new orientation if the fragment is in a valid state
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                    && getContext() != null
                    && getContext() instanceof Activity
                    && (( // in multi window with the fragment having focus
                    ((Activity) getContext()).isInMultiWindowMode()
                            && ((Activity) getContext()).hasWindowFocus()
                    ) || ( // not in multi window
                    !  ((Activity) getContext()).isInMultiWindowMode()
                    ))) {
                meterReadingView.enableView();
            } else if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                meterReadingView.enableView();
            }
        }

        super.onConfigurationChanged(newConfig);
    }

    /**
     * Translates view callbacks, which carry the view, into activity callbacks, which carry this
     * fragment. Each forward is skipped when its listener is null.
     */
    private class ListenerRelay implements BarcodeReadingViewListener, CameraViewListener, MeterReadingViewListener {
        private CameraListener cameraListener;
        private MeterReadingListener meterReadingListener;
        private BarcodeReadingListener barcodeReadingListener;

        void setCameraListener(CameraListener cameraListener) {
            this.cameraListener = cameraListener;
        }

        void setMeterReadingListener(MeterReadingListener meterReadingListener) {
            this.meterReadingListener = meterReadingListener;
        }

        void setBarcodeReadingListener(BarcodeReadingListener barcodeReadingListener) {
            this.barcodeReadingListener = barcodeReadingListener;
        }

        @Override
        public void onCameraViewCameraReady(MeterReadingView meterReadingView) {
            if (cameraListener != null) {
                cameraListener.onCameraReady(MeterReadingFragment.this);
            }
        }

        /**
         * Camera errors are not passed to the activity.
         */
        @Override
        public void onCameraViewCameraError(MeterReadingView meterReadingView) {
            // nop
        }

        @Override
        public void onCameraViewLayoutChanged(MeterReadingView meterReadingView, boolean changed, int left, int top, int right, int bottom) {
            if (cameraListener != null) {
                cameraListener.onLayoutChanged(MeterReadingFragment.this, changed, left, top, right, bottom);
            }
        }

        @Override
        public void onScanBarcodes(MeterReadingView meterReadingView, List<BarcodeReadingResult> results, Bitmap debugBitmap, Metadata metaData) {
            if (barcodeReadingListener != null) {
                barcodeReadingListener.onScanBarcodes(MeterReadingFragment.this, results, debugBitmap, metaData);
            }
        }

        @Override
        public void onScanReadings(MeterReadingView meterReadingView, List<MeterReadingResult> results, Bitmap debugBitmap, Metadata metaData) {
            if (meterReadingListener != null) {
                meterReadingListener.onScanReadings(MeterReadingFragment.this, results, debugBitmap, metaData);
            }
        }

        @Override
        public void onFirstDetection(MeterReadingView meterReadingView) {
            if (meterReadingListener != null) {
                meterReadingListener.onFirstDetection(MeterReadingFragment.this);
            }
        }
    }

    /**
     * Created together with the fragment instance, so onAttach and onCreateView always find it
     * non-null.
     */
    private ListenerRelay listenerRelay = new ListenerRelay();
}
