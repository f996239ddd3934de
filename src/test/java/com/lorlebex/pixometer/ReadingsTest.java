/*
 * Syncs a meter with two readings 30 days apart and opens its readings list. One test checks the
 * newest row's value, date and costs, then follows its click into the details screen in view mode.
 * The other long-presses that row, confirms the dialog, and checks that the reading is gone from
 * the list and local storage, and from the server after the next sync.
 */
package com.lorlebex.pixometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.lorlebex.pixometer.models.ReadingModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Job 1: the readings of a synced meter, their costs, opening one and deleting one.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadingsTest extends SyncedMeterTest {

    @Test
    public void aSyncedMetersReadingsShowTheirCostsAndOpenInViewMode() throws Exception {
        // Both readings are 30 days apart and differ by 100 kWh.
        syncMeter("", "2024-01-01T10:00:00.000Z", "1000.0", "2024-01-31T10:00:00.000Z", "1100.0");

        ReadingsActivity readings = openReadings();
        RecyclerView list = (RecyclerView) readings.findViewById(R.id.rvReadings);
        assertEquals(2, list.getAdapter().getItemCount());
        // The list is newest first, so child 0 is the 1100.0 reading.
        View newest = list.getChildAt(0);
        assertEquals("1100.0 kWh", text(newest, R.id.tvReadingValue));
        // The date is day.month.year, followed by a time that depends on the time zone, so only
        // the prefix is compared.
        assertTrue(text(newest, R.id.tvReadingDate).startsWith("31.01.2024 "));
        // 100 kWh at the default 26.72 cents, and per month of 30.5 days
        assertEquals("26.72 EUR", text(newest, R.id.tvAbsolutePrice).trim());
        // 26.72 EUR over the 30 days between readings, scaled to 30.5 days: 26.72 * 30.5 / 30 =
        // 27.17.
        assertEquals("~ 27.17 EUR/M", text(newest, R.id.tvEstimatedPrice));

        newest.performClick();
        Intent details = next(readings, ReadingDetailsActivity.class);
        // The clicked reading travels to the details screen as a serializable extra.
        assertEquals("1100.0", ((ReadingModel) details.getSerializableExtra(ReadingDetailsFragment.INTENT_KEY_READING)).getValue());
        View screen = start(ReadingDetailsActivity.class, details).getWindow().getDecorView();
        assertEquals("1100.0 kWh", text(screen, R.id.etMeterReading));
        // View mode: the value cannot be edited and there is no save button.
        assertFalse(screen.findViewById(R.id.etMeterReading).isEnabled());
        assertEquals(View.GONE, screen.findViewById(R.id.btnSaveReading).getVisibility());
    }

    @Test
    public void aLongPressDeletesAReadingHereAndOnTheServerAtTheNextSync() throws Exception {
        syncMeter("", "2024-01-01T10:00:00.000Z", "1000.0", "2024-01-31T10:00:00.000Z", "1100.0");
        ReadingsActivity readings = openReadings();
        RecyclerView list = (RecyclerView) readings.findViewById(R.id.rvReadings);

        // A long press on the newest row asks for confirmation in an AlertDialog.
        list.getChildAt(0).performLongClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the work the confirmation posts, so the list and storage are updated before
        // the checks.
        ShadowLooper.idleMainLooper();

        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("1000.0", localReadings().get(0).getValue());
        // Only the older reading of 1000.0 is left locally.
        assertEquals(1, localReadings().size());

        // The delete starts a sync at once; this one waits for it.
        service.sync();
        // After the sync, the server also holds only the older reading.
        assertEquals(1, serverReadings().size());
        assertEquals("1000.0", serverReadings().get(0).getAsJsonObject().get("value").getAsString());
    }
}
