/*
 * Drives MeterReadingActivity under Robolectric and checks how it finishes: the result code and
 * extras it sets when no camera is reported, when the user backs out, and when a scan returns
 * fewer readings than requested. The camera feature flags, and where needed a back camera, are set
 * through Robolectric shadows before the activity is built, because the first test shows the
 * activity ends during setup when the camera is missing.
 */
package com.lorlebex.meterreading;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MeterReadingActivityTest {

    /**
     * The front camera feature is always off, so present alone decides whether the device reports
     * a camera.
     */
    private static void setCameraFeature(final boolean present) {
        final PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA, present);
        shadowOf(packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, false);
    }

    /**
     * An intent with no extras; each test adds the counter count where it needs one.
     */
    private static Intent readingIntent() {
        return new Intent(RuntimeEnvironment.getApplication(), MeterReadingActivity.class);
    }

    @Test
    public void withoutCameraReturnsNoCameraAccess() {
        setCameraFeature(false);

        // setup runs the lifecycle through resume, so the camera check has already ended the
        // activity when get returns.
        final MeterReadingActivity activity = Robolectric.buildActivity(MeterReadingActivity.class, readingIntent()).setup().get();

        assertTrue(activity.isFinishing());
        // The result is the activity's own code rather than a platform one.
        assertEquals(MeterReadingActivity.RESULT_ERROR_NO_CAMERA_ACCESS, shadowOf(activity).getResultCode());
    }

    private static MeterReadingActivity startWithCamera(final Intent intent) {
        setCameraFeature(true);
        final Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Registers camera 0 as a back camera; its orientation keeps the default.
        ShadowCamera.addCameraInfo(0, info);
        return Robolectric.buildActivity(MeterReadingActivity.class, intent).setup().get();
    }

    @Test
    public void leftWithBackReturnsCanceled() {
        final MeterReadingActivity activity = startWithCamera(readingIntent());
        // A view on the fragment shows that the scanning screen was built before back is pressed.
        assertNotNull(activity.getMeterReadingFragment().getView());

        activity.onBackPressed();

        final ShadowActivity shadow = shadowOf(activity);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadow.getResultCode());
        // RESULT_CANCELED is also what an activity that never set a result reports.
        assertNotNull(shadow.getResultIntent());
    }

    /** A session that ends with fewer counters read than asked for still returns what it read. */
    @Test
    public void fewerReadingsThanCountersAreReturned() {
        // Two counters are requested, but the scan below delivers an empty list.
        final MeterReadingActivity activity = startWithCamera(readingIntent().putExtra(MeterReadingActivity.EXTRA_NUMBER_OF_COUNTERS, 2));

        // Called directly, in place of the fragment, with no readings and null for the last two
        // arguments.
        activity.onScanReadings(activity.getMeterReadingFragment(), new ArrayList<MeterReadingResult>(), null, null);

        final ShadowActivity shadow = shadowOf(activity);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        // The readings extra is present even when empty, so callers can read it without a null
        // check.
        assertTrue(shadow.getResultIntent().getParcelableArrayListExtra(MeterReadingActivity.RESULT_EXTRA_READINGS).isEmpty());
    }
}
