/*
 * Runs the app's sync classes against the meter service replacement, after @Before grants storage
 * permission and logs in a fresh active account. Test data is put on the server through
 * service.api, which makes REST calls and returns parsed JSON, or on the device through
 * DatabaseManager, as saveReading does. A sync is then triggered, either directly with
 * service.sync() or by opening activities and firing pull-to-refresh, and waited on with
 * waitForSync. Each test compares the server's JSON with what service.meters() and
 * service.readings() load from the local database.
 */
package com.lorlebex.pixometer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lorlebex.pixometer.database.DatabaseListener;
import com.lorlebex.pixometer.database.DatabaseManager;
import com.lorlebex.pixometer.database.DatabaseService;
import com.lorlebex.pixometer.models.ImageMetaModel;
import com.lorlebex.pixometer.models.MeterModel;
import com.lorlebex.pixometer.models.ReadingModel;
import com.lorlebex.pixometer.utils.AccountManager;
import com.lorlebex.pixometer.utils.Preferences;
import com.lorlebex.pixometer.utils.Utils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Locale;

/**
 * Sync down and up through the app's sync classes against the meter service replacement, and the
 * error paths they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    /**
     * Used both to create the account and to log in, so the two calls must agree.
     */
    private static final String EMAIL = "anna@example.com";

    /**
     * The insert calls require a listener, but these tests read results back through the service
     * helpers, so the callback does nothing.
     */
    private static final DatabaseListener IGNORE = new DatabaseListener() {
        @Override
        public void onDataReceived(Object data) {
        }
    };

    @Rule
    public MeterServiceRule service = new MeterServiceRule();

    @Before
    public void logIn() throws Exception {
        // Granted before every test because saveReading writes its picture to storage through
        // Utils.saveImage.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        service.createActiveAccount(EMAIL, "secret123");
        service.logIn(EMAIL, "secret123");
    }

    private String postMeter(String meterId) throws Exception {
        // meterId is spliced into the JSON without escaping, so it must not contain quotes. The
        // result is the url the server assigned to the meter.
        return service.api("POST", "meters/", "{\"physical_medium\":\"electricity\",\"physical_unit\":\"kWh\",\"meter_id\":\"" + meterId + "\"}").get("url").getAsString();
    }

    private String postReading(String meter, String date, String value) throws Exception {
        // meter is a meter's url, not its meter_id. date is an ISO timestamp and value a decimal
        // string.
        return service.api("POST", "readings/", "{\"meter\":\"" + meter + "\",\"reading_date\":\"" + date + "\",\"value\":\"" + value + "\"}").get("url").getAsString();
    }

    private JsonArray serverReadings() throws Exception {
        // Reads only the first page's results array, which is enough for the small counts these
        // tests check.
        return service.api("GET", "readings/", null).getAsJsonArray("results");
    }

    /** A reading with its picture, made and stored as the camera and reading screens make them. */
    private ReadingModel saveReading(String meterUrl, String date, String value) throws Exception {
        ImageMetaModel image = new ImageMetaModel();
        image.setImagePath(Utils.saveImage(Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888)));
        // Both the picture and the reading are flagged with local changes, marking them as not yet
        // on the server so the sync uploads them.
        image.setLocalChanges(true);
        ReadingModel reading = new ReadingModel();
        reading.setAppliedMethod("manual");
        reading.setReadingDate(date);
        reading.setMeter(meterUrl);
        reading.setImageMeta(image);
        reading.setValue(value);
        reading.setValueSecondTariff("0");
        // The provided fraction digits are derived from the value string itself, as the reading
        // screen stores them.
        reading.setProvidedFractionDigits(Utils.getProvidedFractionDigits(value));
        reading.setLocalChanges(true);
        new DatabaseManager(service.context()).insertReading(service.context(), reading, IGNORE);
        return reading;
    }

    @Test
    public void theMeterListSyncsInFullThenPullToRefreshSyncsByTheHashes() throws Exception {
        String meter = postMeter("E-1");
        String old = postReading(meter, "2024-01-01T00:00:00.000Z", "100");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits first for the account status to turn active and only then for the sync the started
        // activity runs, so the assertions see its result.
        MeterServiceRule.waitForNetworkStatus(AccountManager.Network_AccountStatus.Network_AccountStatus_Active);
        service.waitForSync();
        assertEquals(1, service.meters().size());
        assertEquals("100", service.readings().get(0).getValue());

        // After the first sync the server gains a second meter and a newer reading, the old
        // reading is deleted, and a reading request is added. The request is valid from yesterday
        // to a week ahead, with a range of 150 to 250 and zeros for the second tariff.
        postMeter("E-2");
        postReading(meter, "2024-02-01T00:00:00.000Z", "200");
        service.api("DELETE", old, null);
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        service.server.createReadingRequest(meter, today.minusDays(1).toString(), today.plusDays(7).toString(), 150, 250, 0, 0);
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) activity.findViewById(R.id.swipeRefresh);
        // SwipeRefreshLayout keeps its listener in the private field mListener. Reading it by
        // reflection fires the same refresh a pull gesture would, without faking touches.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        service.waitForSync();

        // The list must show both meters, so the meter created on the server after the first sync
        // has been picked up.
        MeterServiceRule.waitForRows((RecyclerView) activity.findViewById(R.id.rvMeters), 2);
        // The deleted reading is gone from the device and only the reading posted later remains.
        assertEquals(1, service.readings().size());
        assertEquals("200", service.readings().get(0).getValue());
        MeterModel synced = service.meters().get(0);
        // The reading request arrived for the synced meter with a minimum of 150, compared with a
        // delta of 0.
        assertEquals(150, new DatabaseManager(service.context()).getReadingRequestsForMeterInValidPeriod(synced).get(0).getMinExpectedValue(), 0);
        // After the sync the stored user_hash equals the changed_hash the service reports for this
        // user.
        assertEquals(service.api("GET", "user-hash/" + AccountManager.sharedInstance().getUserId() + "/", null).get("changed_hash").getAsString(), Preferences.getString("user_hash"));
    }

    @Test
    public void aNewMeterAndItsReadingWithPictureAreUploaded() throws Exception {
        // A first sync runs before the local inserts, so the final sync only has local changes to
        // upload.
        service.sync();
        MeterModel meter = new MeterModel();
        meter.setMeterId("G-7");
        meter.setPhysicalMedium("gas");
        meter.setPhysicalUnit("m^3");
        meter.setLocationInBuilding("\u2014");
        meter.setUrl(String.format(ReadingDetailsFragment.TEMP_METER_URL, meter.getMeterId()));
        new DatabaseManager(service.context()).insertMeter(service.context(), meter, IGNORE);
        ReadingModel reading = saveReading(meter.getUrl(), Utils.currentDateAndTime2(), "42.5");
        service.sync();

        JsonObject serverMeter = service.api("GET", "meters/", null).getAsJsonArray("results").get(0).getAsJsonObject();
        assertEquals("G-7", serverMeter.get("meter_id").getAsString());
        assertEquals(serverMeter.get("url").getAsString(), service.meters().get(0).getUrl());
        JsonObject serverReading = serverReadings().get(0).getAsJsonObject();
        assertEquals("42.5", serverReading.get("value").getAsString());
        // The reading was saved against the temporary url, yet on the server it points at the real
        // meter url.
        assertEquals(serverMeter.get("url").getAsString(), serverReading.get("meter").getAsString());
        ReadingModel local = service.readings().get(0);
        assertEquals(serverReading.get("url").getAsString(), local.getUrl());
        // The uploaded reading takes the server's url and loses its local-changes flag.
        assertFalse(local.hasLocalChanges());
        byte[] picture = Files.readAllBytes(new File(reading.getImageMeta().getImagePath()).toPath());
        // The picture the service returns is byte for byte the file saveReading wrote.
        assertArrayEquals(picture, service.download(serverReading.getAsJsonObject("image_meta").get("image_download").getAsString()));
    }

    @Test
    public void fieldsTheServiceLeavesOutAreNotNeeded() throws Exception {
        postMeter("E-1");
        service.sync();
        // The posted meter JSON has no number_of_counters, yet the synced meter reports 1.
        assertEquals(1, service.meters().get(0).getNumberOfCounters());

        Gson gson = new Gson();
        // An explicit -998 in the JSON also comes out as 1.
        assertEquals(1, gson.fromJson("{\"physical_medium\":\"oil\",\"number_of_counters\":-998}", MeterModel.class).getNumberOfCounters());
        String meta = "{\"image\":\"" + service.server.getBaseUrl() + "api/v1/images/1/\"}";
        // Two parses of the same image meta, which holds only an image url, must be equal.
        assertEquals(gson.fromJson(meta, ImageMetaModel.class), gson.fromJson(meta, ImageMetaModel.class));
    }

    @Test
    public void aReadingTheServiceAlreadyHasIsReplacedByTheServicesCopy() throws Exception {
        String meter = postMeter("E-1");
        service.sync();
        String posted = postReading(meter, "2024-01-01T00:00:00.000Z", "100");
        // The service and the device now each hold a reading for the same meter and date, with
        // values 100 and 99.
        saveReading(meter, "2024-01-01T00:00:00.000Z", "99");
        service.sync();

        // After the sync only the service's reading exists. The local copy takes the service's url
        // and value 100, and no upload is pending.
        assertEquals(1, serverReadings().size());
        ReadingModel local = service.readings().get(0);
        assertEquals(posted, local.getUrl());
        assertEquals("100", local.getValue());
        assertFalse(local.hasLocalChanges());
    }

    @Test
    public void aReadingDeletedInItsListIsDeletedOnTheService() throws Exception {
        String meter = postMeter("E-1");
        postReading(meter, "2024-01-01T00:00:00.000Z", "100");
        service.sync();
        ReadingsActivity activity = Robolectric.buildActivity(ReadingsActivity.class,
                new Intent(service.context(), ReadingsActivity.class).putExtra(ReadingsActivity.INTENT_KEY_METER, service.meters().get(0))).setup().get();
        MeterServiceRule.waitForNetworkStatus(AccountManager.Network_AccountStatus.Network_AccountStatus_Active);
        service.waitForSync();
        MeterServiceRule.waitForRows((RecyclerView) activity.findViewById(R.id.rvReadings), 1);
        ((RecyclerView) activity.findViewById(R.id.rvReadings)).getChildAt(0).performLongClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Long-clicking the row and confirming the dialog queues a delete that this sync carries
        // to the service.
        service.waitForSync();

        assertEquals(0, serverReadings().size());
        assertEquals(0, service.readings().size());
        DatabaseService database = service.database();
        // The sync clears the pending delete urls once the service has accepted them.
        assertTrue(database.getAllDeleteUrls().isEmpty());
        // service.database() hands out an open database, so the test closes it here.
        database.closeDatabase();
    }

    @Test
    public void pagesAreFollowedByTheirNextLinks() throws Exception {
        String meter = postMeter("E-1");
        for (int i = 0; i < 101; i++) {
            // Each index gets its own timestamp from i/60 minutes and i%60 seconds; for example, i
            // = 75 gives 00:01:15. The test relies on the 101 readings spanning more than one page
            // of the service's list.
            postReading(meter, String.format(Locale.US, "2024-01-01T00:%02d:%02d.000Z", i / 60, i % 60), String.valueOf(i));
        }
        service.sync();
        assertEquals(101, service.readings().size());

        postReading(meter, "2024-02-01T00:00:00.000Z", "500");
        // A later sync must still page correctly and add just the one new reading, making 102.
        service.sync();
        assertEquals(102, service.readings().size());
    }

    @Test
    public void anUnchangedHashDownloadsNothing() throws Exception {
        postReading(postMeter("E-1"), "2024-01-01T00:00:00.000Z", "100");
        service.sync();
        DatabaseService database = service.database();
        // Deletes the readings on the device only, so the service's hash stays the same.
        database.deleteAllReadings();
        database.closeDatabase();
        service.sync();

        // With the hash unchanged the sync downloads nothing, so the readings stay gone while the
        // meter remains.
        assertEquals(0, service.readings().size());
        assertEquals(1, service.meters().size());
    }
}
