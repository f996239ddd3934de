package com.lorlebex.pixometer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.support.v7.widget.RecyclerView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.lorlebex.pixometer.database.DatabaseManager;
import com.lorlebex.pixometer.database.DatabaseService;
import com.lorlebex.pixometer.models.ReadingModel;
import com.lorlebex.pixometer.utils.AccountManager;

import org.junit.Rule;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Base of the tests that start from a meter synced down from the meter service: an active account,
 * logged in, with one electricity meter and its readings, and the steps from the meter list on.
 */
public abstract class SyncedMeterTest {

    static final String EMAIL = "reader@example.com";
    static final String PASSWORD = "secret123";

    @Rule
    public final MeterServiceRule service = new MeterServiceRule();

    String meterUrl;
    ActivityController<ReadingDetailsActivity> details;
    Intent cameraIntent;

    /** Seeds a meter and its readings as {@link #seedMeter} does, then syncs. */
    void syncMeter(String meterJson, String... datesAndValues) throws Exception {
        seedMeter(meterJson, datesAndValues);
        service.sync();
    }

    /**
     * Seeds an electricity meter E-1 in kWh with 6 integer and 1 fraction digit (the given JSON
     * members are added and win) and its readings, given as date and value pairs
     * ("2024-01-01T10:00:00.000Z", "1000.5"); logs in first if needed.
     */
    void seedMeter(String meterJson, String... datesAndValues) throws Exception {
        if (!AccountManager.sharedInstance().isLoggedIn()) {
            logIn(false, false);
        }
        meterUrl = service.api("POST", "meters/", "{\"meter_id\":\"E-1\",\"label\":\"Flat\",\"physical_medium\":\"electricity\","
                + "\"physical_unit\":\"kWh\",\"integer_digits\":6,\"fraction_digits\":1,\"number_of_counters\":1,"
                + "\"appearance\":\"mechanical_black\"" + meterJson + "}").get("url").getAsString();
        for (int i = 0; i < datesAndValues.length; i += 2) {
            service.api("POST", "readings/", "{\"meter\":\"" + meterUrl + "\",\"reading_date\":\"" + datesAndValues[i]
                    + "\",\"value\":\"" + datesAndValues[i + 1] + "\",\"applied_method\":\"manual\"}");
        }
    }

    /** Logs in to a new active account with the given server features. */
    void logIn(boolean barcode, boolean notes) throws Exception {
        service.createActiveAccount(EMAIL, PASSWORD);
        service.server.setFeatures(EMAIL, barcode, notes, false, 100);
        service.logIn(EMAIL, PASSWORD);
    }

    /** Uploads a picture as the app does (multipart, part "image") and answers its url. */
    String uploadImage(Bitmap picture) throws Exception {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        HttpURLConnection connection = (HttpURLConnection) new URL(service.server.getBaseUrl() + "api/v1/images/").openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Authorization", "Token " + AccountManager.sharedInstance().getApiToken());
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=picture");
        connection.setDoOutput(true);
        OutputStream out = connection.getOutputStream();
        out.write("--picture\r\nContent-Disposition: form-data; name=\"image\"; filename=\"meter.jpeg\"\r\n\r\n".getBytes("UTF-8"));
        out.write(jpeg.toByteArray());
        out.write("\r\n--picture--\r\n".getBytes("UTF-8"));
        out.close();
        assertEquals(201, connection.getResponseCode());
        return new JsonParser().parse(new InputStreamReader(connection.getInputStream(), "UTF-8")).getAsJsonObject().get("url").getAsString();
    }

    /**
     * From the synced meter's readings: "new reading", which opens the reading screen, which opens
     * the camera screen.
     */
    CameraActivity openCameraForNewReading() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ReadingsActivity readings = openReadings();
        shadowOf(readings).clickMenuItem(R.id.action_new_reading);
        return openCameraFrom(next(readings, ReadingDetailsActivity.class));
    }

    /** Starts the reading screen in edit mode, and the camera screen it opens. */
    CameraActivity openCameraFrom(Intent readingScreen) {
        details = Robolectric.buildActivity(ReadingDetailsActivity.class, readingScreen).setup();
        cameraIntent = next(details.get(), CameraActivity.class);
        details.pause().stop();
        CameraActivity camera = start(CameraActivity.class, cameraIntent);
        openCamera(camera);
        return camera;
    }

    /**
     * Takes a picture of a frame (left half white) with the capture button and hands the camera
     * screen's result back to the reading screen, which comes to the front again.
     */
    View capture(final CameraActivity camera) throws Exception {
        camera.findViewById(R.id.btnCapture).performClick();
        shadowOf(camera(camera)).invokePreviewCallback(halfWhiteFrame());
        MeterServiceRule.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return camera.isFinishing();
            }
        });
        shadowOf(details.get()).receiveResult(cameraIntent, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        details.restart().resume();
        ShadowLooper.idleMainLooper();
        return details.get().getWindow().getDecorView();
    }

    /** Opens the meter list and taps the synced meter. */
    ReadingsActivity openReadings() throws Exception {
        MainActivity main = start(MainActivity.class, null);
        final RecyclerView meters = (RecyclerView) main.findViewById(R.id.rvMeters);
        // The list may be loaded in the background while the sync still holds the database.
        MeterServiceRule.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return meters.getChildCount() > 0;
            }
        });
        meters.getChildAt(0).performClick();
        return start(ReadingsActivity.class, next(main, ReadingsActivity.class));
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** The activity the given one started last, checked to be of the given type. */
    static Intent next(Activity activity, Class<? extends Activity> type) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The readings on the device, newest first, read as the sync reads them. */
    static List<ReadingModel> localReadings() throws Exception {
        DatabaseService database = new DatabaseManager(RuntimeEnvironment.getApplication());
        database.openDatabase();
        try {
            return database.getReadings();
        } finally {
            database.closeDatabase();
        }
    }

    /** A picture the service keeps, decoded. */
    Bitmap download(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestProperty("Authorization", "Token " + AccountManager.sharedInstance().getApiToken());
        return BitmapFactory.decodeStream(connection.getInputStream());
    }

    /** The readings the service holds for the account. */
    JsonArray serverReadings() throws Exception {
        return service.api("GET", "readings/", null).getAsJsonArray("results");
    }

    /**
     * Adds the device's back camera (sensor upright, 640x480 preview) and makes the camera
     * screen's preview surface ready, which opens it.
     */
    static void openCamera(CameraActivity camera) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        TextureView surface = find(camera.findViewById(R.id.meterReadingView), TextureView.class);
        surface.getSurfaceTextureListener().onSurfaceTextureAvailable(null, 640, 480);
        ShadowLooper.idleMainLooper();
    }

    /** The device camera the camera screen's preview has open. */
    static Camera camera(CameraActivity camera) throws Exception {
        View preview = (View) find(camera.findViewById(R.id.meterReadingView), TextureView.class).getParent();
        Field field = preview.getClass().getDeclaredField("camera");
        field.setAccessible(true);
        return (Camera) field.get(preview);
    }

    /**
     * A 640x480 NV21 frame without colour: the left half white, the right half black.
     */
    static byte[] halfWhiteFrame() {
        byte[] nv21 = new byte[640 * 480 * 3 / 2];
        for (int i = 0; i < 640 * 480; i++) {
            nv21[i] = (byte) (i % 640 < 320 ? 255 : 0);
        }
        Arrays.fill(nv21, 640 * 480, nv21.length, (byte) 128);
        return nv21;
    }

    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
