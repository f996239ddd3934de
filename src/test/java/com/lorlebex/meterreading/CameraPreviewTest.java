package com.lorlebex.meterreading;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CameraPreviewTest {
    private CameraPreview preview;

    @After
    public void stopPreview() {
        if (preview != null) {
            preview.disable();
        }
    }

    /**
     * A 400x200 preview shown in a 100x100 view: it fills the view's height and is cropped left and
     * right, then enlarged about the centre by the zoom.
     */
    @Test
    public void previewCoversViewCentredAndZoomed() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final BitmapPreview bitmapPreview = new BitmapPreview(activity);
        bitmapPreview.setBitmap(Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888));
        preview = bitmapPreview;
        activity.setContentView(preview, new ViewGroup.LayoutParams(100, 100));
        shadowOf(Looper.getMainLooper()).idle();

        // Nothing is known before the source is open.
        assertEquals(new Point(0, 0), preview.getPreviewSize());
        assertEquals(new Point(30, 40), preview.toPreviewPoint(new Point(30, 40)));

        Surfaces.create(preview);
        preview.enable();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(new Point(400, 200), preview.getPreviewSize());
        assertEquals(new Rect(0, 0, 100, 100), preview.toViewRect(new Rect(100, 0, 300, 200)));
        assertEquals(new Point(100, 0), preview.toPreviewPoint(new Point(0, 0)));
        assertEquals(new Point(300, 200), preview.toPreviewPoint(new Point(100, 100)));
        // The surface shows the whole preview where the mapping puts it.
        assertEquals(preview.toViewRect(new Rect(0, 0, 400, 200)), bounds(preview));

        preview.setZoom(2.0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(new Point(150, 50), preview.toPreviewPoint(new Point(0, 0)));
        assertEquals(new Rect(0, 0, 100, 100), preview.toViewRect(new Rect(150, 50, 250, 150)));
        assertEquals(preview.toViewRect(new Rect(0, 0, 400, 200)), bounds(preview));

        // Zooming out below 1 would uncover the view, so it stays at 1.
        preview.setZoom(0.5);
        assertEquals(new Point(100, 0), preview.toPreviewPoint(new Point(0, 0)));
    }

    /**
     * A short tap, with no listener set, focuses the camera where the preview shows the touched
     * point. The back camera's frames are turned by 90 degrees for the screen, and the 640x480
     * frame shown in a 100x100 view is cropped top and bottom.
     */
    @Test
    public void shortTapFocusesOnTheTouchedPointOfTheShownPreview() {
        final Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final Camera1Preview camera1Preview = new Camera1Preview(activity);
        preview = camera1Preview;
        activity.setContentView(preview, new ViewGroup.LayoutParams(100, 100));
        shadowOf(Looper.getMainLooper()).idle();
        Surfaces.create(preview);
        preview.enable();
        shadowOf(Looper.getMainLooper()).idle();

        // 10 px above the centre of the view is 48 px above the centre of the 640 px tall shown
        // frame, along the camera's x axis: -150 in camera coordinates (-1000..1000).
        final long now = SystemClock.uptimeMillis();
        preview.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 40, 0));
        preview.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 50, 40, 0));

        final Camera camera = ReflectionHelpers.getField(camera1Preview, "camera");
        final Rect area = camera.getParameters().getFocusAreas().get(0).rect;
        assertEquals(-150, area.centerX(), 2);
        assertEquals(0, area.centerY(), 2);
    }

    private static Rect bounds(final CameraPreview preview) {
        return new Rect(preview.surfaceView.getLeft(), preview.surfaceView.getTop(),
                preview.surfaceView.getRight(), preview.surfaceView.getBottom());
    }
}
