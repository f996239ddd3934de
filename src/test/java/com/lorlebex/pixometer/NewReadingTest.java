package com.lorlebex.pixometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.gson.JsonObject;
import com.lorlebex.pixometer.models.MeterModel;
import com.lorlebex.pixometer.models.ReadingModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * Job 4: a new reading of a synced meter: the camera screen, where on this host the capture button
 * takes the picture, the picture back on the reading screen, the typed value saved and uploaded with
 * the picture.
 */
@RunWith(RobolectricTestRunner.class)
public class NewReadingTest extends SyncedMeterTest {

    @Test
    public void aPictureTakenWithTheCaptureButtonIsSavedWithTheTypedValueAndUploaded() throws Exception {
        syncMeter("", "2024-01-01T10:00:00.000Z", "1000.0");
        CameraActivity camera = openCameraForNewReading();
        assertEquals("E-1", ((MeterModel) camera.getIntent().getSerializableExtra(CameraActivity.INTENT_KEY_METER)).getMeterId());
        assertEquals(camera.getString(R.string.status_device_not_supported), text(camera.findViewById(android.R.id.content), R.id.status));
        assertEquals(View.VISIBLE, camera.findViewById(R.id.btnCapture).getVisibility());

        View screen = capture(camera);
        Bitmap picture = ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.ivReadingPicture)).getDrawable()).getBitmap();
        assertEquals(640, picture.getWidth());
        assertEquals(480, picture.getHeight());
        assertFrame(picture);
        assertFalse(screen.findViewById(R.id.btnSaveReading).isEnabled());

        ((EditText) screen.findViewById(R.id.etMeterReading)).setText("1234.5");
        assertTrue(screen.findViewById(R.id.btnSaveReading).isEnabled());
        screen.findViewById(R.id.btnSaveReading).performClick();
        assertFalse(screen.findViewById(R.id.etMeterReading).isEnabled());
        assertEquals(View.GONE, screen.findViewById(R.id.btnSaveReading).getVisibility());
        ReadingModel saved = localReadings().get(0);
        assertEquals("1234.5", saved.getValue());
        assertEquals("manual", saved.getAppliedMethod());
        assertTrue(new File(saved.getImageMeta().getImagePath()).isFile());

        // Saving starts a sync at once; this one waits for it.
        service.sync();
        JsonObject uploaded = serverReadings().get(1).getAsJsonObject();
        assertEquals("1234.5", uploaded.get("value").getAsString());
        assertEquals(meterUrl, uploaded.get("meter").getAsString());
        Bitmap uploadedPicture = download(uploaded.getAsJsonObject("image_meta").get("image_download").getAsString());
        assertEquals(640, uploadedPicture.getWidth());
        assertFrame(uploadedPicture);
        assertEquals(uploaded.get("url").getAsString(), localReadings().get(0).getUrl());
    }

    /** The frame the camera delivered: white on the left, black on the right (after JPEG). */
    private static void assertFrame(Bitmap picture) {
        assertTrue(Color.red(picture.getPixel(100, 240)) > 240);
        assertTrue(Color.red(picture.getPixel(540, 240)) < 15);
    }
}
