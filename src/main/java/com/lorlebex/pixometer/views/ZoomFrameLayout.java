/*
 * Keeps a zoom factor and a translation and writes them onto the first child as scale and
 * translation with a top-left pivot, so a child point p appears at translation + zoom * p. Pinches
 * go through ScaleGestureDetector to onScale, one-finger drags through onTouchEvent, and
 * smoothZoomToImageCoordinates animates. All three end in apply, which clamps. The scroll lock
 * only works after setScrollView is called; the gestures work without it.
 */
package com.lorlebex.pixometer.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

/**
 * Zooms and pans its child with two fingers and one. The zoom is never below 1, and the child
 * always covers the frame. While a gesture runs, the surrounding CustomScrollView does not scroll.
 */
public class ZoomFrameLayout extends FrameLayout implements ScaleGestureDetector.OnScaleGestureListener {

    /**
     * Upper bound on every path into zoom; the lower bound of 1 is written inline.
     */
    private static final float MAX_ZOOM = 8f;

    private final ScaleGestureDetector scaleDetector;
    private CustomScrollView scrollView;

    private float zoom = 1f;
    private float translateX = 0f;
    private float translateY = 0f;
    /**
     * Last pointer position in frame pixels, used to turn each move into a delta.
     */
    private float lastX;
    private float lastY;

    public ZoomFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, this);
    }

    public void setScrollView(CustomScrollView scrollView) {
        this.scrollView = scrollView;
    }

    /**
     * Animates to an absolute zoom that centres the point at (focusX, focusY), given as fractions
     * of the frame's width and height.
     */
    public void smoothZoomToImageCoordinates(float zoom, float focusX, float focusY) {
        final float startZoom = this.zoom;
        final float startX = translateX;
        final float startY = translateY;
        final float endZoom = Math.max(1f, Math.min(MAX_ZOOM, zoom));
        // The focus lies at focusX * width in the unzoomed child and at translateX + zoom * that
        // on screen; setting this equal to width / 2 gives the formula. Example: width 100, zoom 2
        // and focusX 0.75 give 50 - 150 = -100. apply may clamp the result, so a point near an
        // edge does not end up centred.
        final float endX = getWidth() / 2f - endZoom * focusX * getWidth();
        final float endY = getHeight() / 2f - endZoom * focusY * getHeight();

        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(400);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float f = (float) animation.getAnimatedValue();
                // Zoom and translation move linearly with the animated fraction, and apply clamps
                // every frame.
                apply(startZoom + (endZoom - startZoom) * f, startX + (endX - startX) * f, startY + (endY - startY) * f);
            }
        });
        animator.start();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Takes events away from the children for any multi-touch and, once zoomed in, for every
        // touch, so a single touch at zoom 1 still reaches the child.
        return ev.getPointerCount() > 1 || zoom > 1f;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The detector sees every event first so it can track the second finger going down and up.
        scaleDetector.onTouchEvent(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Scrolling stops from the first finger on, before it is known whether the gesture
                // pans or zooms.
                setScrolling(false);
                lastX = ev.getX();
                lastY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // A one-finger move pans by the delta since the last event; during a pinch,
                // onScale sets the translation.
                if (!scaleDetector.isInProgress() && ev.getPointerCount() == 1) {
                    apply(zoom, translateX + ev.getX() - lastX, translateY + ev.getY() - lastY);
                }
                // Refreshed even when no pan was applied, so the next pan measures from this
                // event.
                lastX = ev.getX();
                lastY = ev.getY();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                setScrolling(true);
                break;
        }
        // Consuming every event keeps the following MOVE and UP events coming here.
        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        // Example: zoom 6 and scale factor 1.5 give 9, which is clamped to 8, so factor becomes 8
        // / 6 = 4/3 instead of 1.5.
        float newZoom = Math.max(1f, Math.min(MAX_ZOOM, zoom * detector.getScaleFactor()));
        float factor = newZoom / zoom;
        // Keeps the point under the fingers in place.
        apply(newZoom, detector.getFocusX() - (detector.getFocusX() - translateX) * factor,
                detector.getFocusY() - (detector.getFocusY() - translateY) * factor);
        // Returning true tells the detector the event was handled, so the next scale factor is
        // measured from this event.
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        // Returning false here would make the detector ignore the rest of the gesture.
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
    }

    private void setScrolling(boolean enabled) {
        if (scrollView != null) {
            scrollView.setScrollingEnabled(enabled);
        }
    }

    /**
     * Applies zoom and translation to the child, clamped so that it still covers the frame.
     */
    private void apply(float zoom, float x, float y) {
        this.zoom = zoom;
        // The allowed range is width * (1 - zoom) to 0. At zoom 1 only 0 is allowed. At zoom 2 and
        // width 100 the child may sit from -100 to 0, so its 200 px always span the frame.
        translateX = Math.min(0f, Math.max(getWidth() * (1f - zoom), x));
        translateY = Math.min(0f, Math.max(getHeight() * (1f - zoom), y));
        View child = getChildAt(0);
        if (child != null) {
            // A top-left pivot makes the position formula translation + zoom * p hold; the default
            // centre pivot would shift it.
            child.setPivotX(0f);
            child.setPivotY(0f);
            child.setScaleX(zoom);
            child.setScaleY(zoom);
            child.setTranslationX(translateX);
            child.setTranslationY(translateY);
        }
    }
}
