package com.lorlebex.meterreading;

import android.app.Activity;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Looper;
import android.util.AttributeSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MeterReadingViewTest {
    private Activity activity;
    private MeterReadingView view;

    @Before
    public void createActivity() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void stopView() {
        if (view != null) {
            view.disableView();
        }
        DataSource.reset();
    }

    @Test
    public void readsXmlAttributesThroughPinnedIds() {
        final AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.meterAppearance, "lcd")
                .addAttribute(R.attr.integerDigits, "5")
                .addAttribute(R.attr.fractionDigits, "automatic")
                .addAttribute(R.attr.timeout, "2.5")
                .build();

        final MeterReadingView inflated = new MeterReadingView(activity, attrs);

        assertEquals(MeterAppearance.LCD, inflated.getMeterAppearance());
        assertEquals(5, inflated.getIntegerDigits());
        assertEquals(MeterReadingView.AUTOMATIC, inflated.getFractionDigits());
        assertEquals(2.5, inflated.getTimeout(), 1e-6);
        // Attributes that are not set keep their defaults.
        assertEquals(MeterReadingView.INVALID, inflated.getNumberOfCounters());
        assertEquals(1.0, inflated.getZoom(), 1e-6);
    }

    /** Border thicknesses in a layout are dimensions: 3dp stays 3dp on a dense screen. */
    @Test
    @Config(qualifiers = "xhdpi")
    public void readsBorderThicknessesAsDimensions() {
        final AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.counterBorderThickness, "3dp")
                .addAttribute(R.attr.regionOfInterestBorderThickness, "3dp")
                .build();

        final MeterReadingView inflated = new MeterReadingView(activity, attrs);

        assertEquals(3f, inflated.getCounterBorderThickness(), 1e-3);
        assertEquals(3f, inflated.getRegionOfInterestBorderThickness(), 1e-3);
        // A thickness that is not set keeps its default.
        assertEquals(new MeterReadingView(activity).getBarcodeBorderThickness(), inflated.getBarcodeBorderThickness(), 1e-3);
    }

    /** Autofocus turned off before the camera opens is off once the camera is ready. */
    @Test
    public void autoFocusDisabledBeforeTheCameraOpensStaysDisabled() {
        final Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        view = new MeterReadingView(activity);
        activity.setContentView(view);
        view.disableAutoFocus();
        final CameraPreview preview = (CameraPreview) view.getChildAt(0);
        Surfaces.create(preview);

        view.enableView();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Camera.Parameters.FOCUS_MODE_FIXED, preview.getFocusMode());
    }

    /**
     * The app's manual capture without the native library: the still image is delivered as frames
     * once the view is enabled, and a requested capture arrives with the picture and no readings,
     * also when counters are configured.
     */
    @Test
    public void bitmapSourceDeliversManualCaptureOnceEnabled() {
        view = new MeterReadingView(activity, android.R.drawable.ic_dialog_alert);
        activity.setContentView(view);
        final List<Capture> captures = new ArrayList<>();
        view.setMeterReadingViewListener(new MeterReadingViewAdapter() {
            @Override
            public void onScanReadings(MeterReadingView meterReadingView, List<MeterReadingResult> results, Bitmap resultImage, Metadata metadata) {
                captures.add(new Capture(results, resultImage, metadata));
            }
        });
        view.setNumberOfCounters(2);
        Surfaces.create((CameraPreview) view.getChildAt(0));

        view.enableView();
        view.initiateManualCapture();
        waitFor(captures, 1);

        final Capture capture = captures.get(0);
        assertTrue(capture.results.isEmpty());
        assertNotNull(capture.image);
        assertEquals(Metadata.CaptureType.MANUAL, capture.metadata.captureType);
    }

    /** A still image with an odd number of rows is delivered as frames all the same. */
    @Test
    public void bitmapSourceDeliversAnOddSizedImage() {
        view = new MeterReadingView(activity, android.R.drawable.ic_dialog_alert);
        activity.setContentView(view);
        final BitmapPreview preview = (BitmapPreview) view.getChildAt(0);
        preview.setBitmap(Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888));
        final List<Frame> frames = gatherFrames(preview);
        Surfaces.create(preview);

        view.enableView();
        waitFor(frames, 1);

        assertEquals(3, frames.get(0).toBitmap().getHeight());
    }

    /**
     * Frames come from the video asset and follow it: the first frame is dark, the one 100 ms in
     * is bright. Under Robolectric the retriever decodes nothing itself; frames are registered for
     * the asset's data source, so any stored asset the framework can open stands in for the video
     * file. The test looks at the frames themselves, so it listens on the preview where
     * MeterReadingView does.
     */
    @Test
    public void videoSourceDeliversFramesOfTheVideo() {
        final List<Frame> frames = startVideo();
        waitFor(frames, 1);
        boolean dark = false;
        boolean bright = false;
        final long end = System.currentTimeMillis() + 5000;
        while (!(dark && bright) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            synchronized (frames) {
                for (final Frame frame : frames) {
                    assertEquals(64, frame.getWidth());
                    assertEquals(48, frame.getHeight());
                    final int luminance = frame.getData()[0] & 0xff;
                    dark |= luminance < 64;
                    bright |= luminance > 192;
                }
                frames.clear();
            }
            sleep();
        }
        assertTrue("dark frame", dark);
        assertTrue("bright frame", bright);
    }

    /** As the native reader's LICENSE_EXPIRED report sets it, the flag stops the frames. */
    @Test
    public void videoSourceHandsNoFrameWhileTheLicenceIsExpired() {
        CameraPreview.licenseExpired = true;
        try {
            final List<Frame> frames = startVideo();
            final long end = System.currentTimeMillis() + 500;
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                sleep();
            }
            assertTrue(frames.isEmpty());
            // the source was running all along: frames come once the flag is cleared
            CameraPreview.licenseExpired = false;
            waitFor(frames, 1);
        } finally {
            CameraPreview.licenseExpired = false;
        }
    }

    /** Starts a video source of a dark and a bright frame; the list gathers the frames it hands on. */
    private List<Frame> startVideo() {
        final String asset = "images/android-logo-mask.png";
        DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
            @Override
            public String toString(FileDescriptor fd, long offset) {
                return asset;
            }
        });
        final DataSource video = DataSource.toDataSource(asset);
        ShadowMediaMetadataRetriever.addMetadata(video, android.media.MediaMetadataRetriever.METADATA_KEY_DURATION, "200");
        ShadowMediaMetadataRetriever.addFrame(video, 0, filled(0xff202020));
        ShadowMediaMetadataRetriever.addFrame(video, 100000, filled(0xffe0e0e0));

        view = new MeterReadingView(activity, asset);
        activity.setContentView(view);
        final CameraPreview preview = (CameraPreview) view.getChildAt(0);
        final List<Frame> frames = gatherFrames(preview);
        Surfaces.create(preview);

        view.enableView();
        return frames;
    }

    /** Listens on the preview; the list gathers the frames it hands on. */
    private static List<Frame> gatherFrames(final CameraPreview preview) {
        final List<Frame> frames = new ArrayList<>();
        preview.setListener(new PreviewListenerAdapter() {
            @Override
            public void onFrame(CameraPreview view, Frame frame) {
                synchronized (frames) {
                    frames.add(frame);
                }
            }
        });
        return frames;
    }

    private static Bitmap filled(final int color) {
        final Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    /** Runs the main looper until the list, filled from frame threads, holds that many items. */
    private static void waitFor(final List<?> list, final int count) {
        final long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            synchronized (list) {
                if (list.size() >= count) {
                    return;
                }
            }
            sleep();
        }
        throw new AssertionError("expected " + count + " items, got " + list.size());
    }

    private static void sleep() {
        try {
            Thread.sleep(10);
        } catch (final InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private static final class Capture {
        final List<MeterReadingResult> results;
        final Bitmap image;
        final Metadata metadata;

        Capture(final List<MeterReadingResult> results, final Bitmap image, final Metadata metadata) {
            this.results = results;
            this.image = image;
            this.metadata = metadata;
        }
    }

    private abstract static class MeterReadingViewAdapter implements MeterReadingViewListener {
        @Override
        public void onFirstDetection(MeterReadingView meterReadingView) {
        }

        @Override
        public void onCameraViewCameraReady(MeterReadingView meterReadingView) {
        }

        @Override
        public void onCameraViewCameraError(MeterReadingView meterReadingView) {
        }

        @Override
        public void onCameraViewLayoutChanged(MeterReadingView meterReadingView, boolean changed, int left, int top, int right, int bottom) {
        }
    }

    private abstract static class PreviewListenerAdapter implements PreviewListener {
        @Override
        public void onCameraReady(CameraPreview cameraPreview) {
        }

        @Override
        public void onTouch(CameraPreview view, float x, float y) {
        }

        @Override
        public void onStateChanged(CameraPreview view, CameraState state) {
        }

        @Override
        public void onLayoutChanged(CameraPreview view, boolean changed, int left, int top, int right, int bottom) {
        }

        @Override
        public void onPreviewStopped(CameraPreview view) {
        }

        @Override
        public void onPreviewStarted(CameraPreview view) {
        }
    }
}
