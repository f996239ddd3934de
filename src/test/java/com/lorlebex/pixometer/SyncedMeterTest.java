package com.lorlebex.pixometer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.lorlebex.pixometer.database.DatabaseManager;
import com.lorlebex.pixometer.database.DatabaseService;
import com.lorlebex.pixometer.utils.AccountManager;

import org.junit.Rule;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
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

    /** What the device's database holds, read as the sync reads it. */
    static DatabaseService database() throws Exception {
        DatabaseService database = new DatabaseManager(RuntimeEnvironment.getApplication());
        database.openDatabase();
        return database;
    }

    /** The readings the service holds for the account. */
    JsonArray serverReadings() throws Exception {
        return service.api("GET", "readings/", null).getAsJsonArray("results");
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
