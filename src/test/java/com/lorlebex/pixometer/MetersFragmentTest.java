/*
 * Logs in to the meter service replacement with three water meters and syncs them into the app
 * before opening the main screen. The meters differ in every searchable attribute and in when they
 * were last read. Tests then type searches, pick spinner filters, reopen the screen, add meters
 * and sync, and pick each sort key. After each step assertShown polls until the list shows the
 * expected labels in order. Spinner position 6 is the zip filter, which opens a dialog asking for
 * the zip. One test builds a preset row on its own, without logging in.
 */
package com.lorlebex.pixometer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.lorlebex.meterreading.MeterAppearance;
import com.lorlebex.pixometer.models.MeterModel;
import com.lorlebex.pixometer.utils.Preferences;
import com.lorlebex.pixometer.views.MeterSelector;
import com.lorlebex.pixometer.views.MeterView;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The meter list of an account with the extended meter attributes: search, the filter spinner with
 * its zip dialog, and the sort menu.
 */
@RunWith(RobolectricTestRunner.class)
public class MetersFragmentTest {

    @Rule
    public final MeterServiceRule rule = new MeterServiceRule();

    /**
     * The main screen opened by start(); a test may replace it with a fresh one.
     */
    private MainActivity activity;

    /**
     * Attic was read today, Basement 40 days ago, Cellar never. Each sort order puts them in another
     * order.
     */
    private void start() throws Exception {
        rule.createActiveAccount("list@example.org", "secret-1");
        // The account's features are set on the service before login, and checkAccountStatus below
        // fetches them into the app.
        rule.server.setFeatures("list@example.org", false, false, true, 0);
        rule.logIn("list@example.org", "secret-1");
        String attic = meter("Attic", "Kitchen", "M-300", "Cedar Road 1", "20095", "Berlin");
        String basement = meter("Basement", "Laundry", "M-100", "Birch Lane 5", "10115", "Hamburg");
        meter("Cellar", "Hall", "M-200", "Aspen Way 9", "80331", "Munich");
        // The readings' dates are built in UTC to match the literal Z the reading helper writes
        // after the time.
        reading(attic, new DateTime(DateTimeZone.UTC));
        reading(basement, new DateTime(DateTimeZone.UTC).minusDays(40));
        // The sync brings meters and readings into the app's database, and the status check loads
        // the account's features before the screen is built.
        rule.sync();
        rule.checkAccountStatus();

        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertShown("Attic", "Basement", "Cellar");
    }

    private String meter(String label, String description, String id, String address, String zip, String city) throws Exception {
        // Each meter is water in m^3 with five integer digits. The url the service assigns is
        // answered so that readings can name their meter.
        JsonObject meter = new JsonObject();
        meter.addProperty("label", label);
        meter.addProperty("description", description);
        meter.addProperty("meter_id", id);
        meter.addProperty("address", address);
        meter.addProperty("zip_code", zip);
        meter.addProperty("city", city);
        meter.addProperty("physical_medium", "water");
        meter.addProperty("physical_unit", "m^3");
        meter.addProperty("integer_digits", 5);
        return rule.api("POST", "meters/", meter.toString()).get("url").getAsString();
    }

    private void reading(String meterUrl, DateTime date) throws Exception {
        // Each reading has the value 12 and a date written as an ISO timestamp with milliseconds
        // and a literal Z, so the DateTime passed in must already be in UTC.
        rule.api("POST", "readings/", "{\"meter\":\"" + meterUrl + "\",\"value\":\"12\",\"reading_date\":\"" + date.toString("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'") + "\"}");
    }

    /** Waits for the list to show these meters in this order; rows are bound as the list binds them. */
    private void assertShown(String... labels) throws Exception {
        List<String> expected = Arrays.asList(labels);
        // Polls for up to ten seconds, running the main looper between tries. It then asserts once
        // more, so a mismatch fails with both lists in the message.
        long end = System.currentTimeMillis() + 10000;
        while (!shown().equals(expected) && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertEquals(expected, shown());
    }

    private List<String> shown() {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.rvMeters);
        RecyclerView.Adapter adapter = list.getAdapter();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // A holder is made and bound for every adapter position, so rows outside the laid-out
            // area count too and every label comes from the adapter's current data.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            labels.add(((TextView) holder.itemView.findViewById(R.id.tvMeterName)).getText().toString());
        }
        return labels;
    }

    /** Chooses the zip filter and enters the zip in its dialog. */
    private static void filterByZip(Spinner spinner, String zip) {
        // Selecting position 6 opens the zip dialog; the idle lets it open before it is fetched.
        spinner.setSelection(6);
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(android.R.id.edit)).setText(zip);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void searchFindsMetersByIdAddressCityDescriptionAndLabel() throws Exception {
        start();
        SearchView search = (SearchView) activity.findViewById(R.id.search);

        // Matching ignores case: "m-3" finds M-300 and "kitchen" finds the Kitchen description.
        search.setQuery("m-3", false);
        assertShown("Attic");
        search.setQuery("Aspen", false);
        assertShown("Cellar");
        search.setQuery("Hamburg", false);
        assertShown("Basement");
        search.setQuery("kitchen", false);
        assertShown("Attic");
        search.setQuery("Cell", false);
        assertShown("Cellar");
        // An empty query brings back all three meters.
        search.setQuery("", false);
        assertShown("Attic", "Basement", "Cellar");
    }

    @Test
    public void theFilterSpinnerAppliesEachFilterAndTheZipDialog() throws Exception {
        start();
        Spinner spinner = (Spinner) activity.findViewById(R.id.spinner);

        // expected[i] is the list under filter i. Filter 1 keeps only Cellar, never read; filter 2
        // keeps only Attic, read today; filters 3 to 5 keep Basement and Cellar.
        String[][] expected = {{"Attic", "Basement", "Cellar"}, {"Cellar"}, {"Attic"}, {"Basement", "Cellar"},
                {"Basement", "Cellar"}, {"Basement", "Cellar"}};
        // Walking from the last filter down to 0 makes each setSelection a change from the
        // position before, starting from 0, and ends back on 0.
        for (int filter = expected.length - 1; filter >= 0; filter--) {
            spinner.setSelection(filter);
            ShadowLooper.idleMainLooper();
            // Each choice is stored in Preferences as soon as the looper has run.
            assertEquals(filter, Preferences.getFilter());
            assertShown(expected[filter]);
        }

        // Zip 200 matches Attic's 20095 but neither 10115 nor 80331, and the spinner's selected
        // view must show the zip in its text.
        filterByZip(spinner, "200");
        assertShown("Attic");
        assertEquals("Zip code 200", ((TextView) spinner.getSelectedView()).getText().toString());
        // The screen is refreshed after every account check, e.g. on pull to refresh.
        activity.refresh();
        // The refresh must keep filter 6 with its zip rather than reset them.
        ShadowLooper.idleMainLooper();
        assertEquals(6, Preferences.getFilter());
        assertShown("Attic");

        // Moving to 0 first makes the next choice of 6 a change, so the zip dialog opens again.
        // Cancelling it must return both the stored filter and the spinner to 0.
        spinner.setSelection(0);
        ShadowLooper.idleMainLooper();
        spinner.setSelection(6);
        ShadowLooper.idleMainLooper();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, Preferences.getFilter());
        assertEquals(0, spinner.getSelectedItemPosition());
        assertShown("Attic", "Basement", "Cellar");
    }

    @Test
    public void aNewMeterListStartsWithTheChosenFilter() throws Exception {
        start();
        ((Spinner) activity.findViewById(R.id.spinner)).setSelection(3);
        ShadowLooper.idleMainLooper();

        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(3, Preferences.getFilter());
        assertEquals(3, ((Spinner) activity.findViewById(R.id.spinner)).getSelectedItemPosition());
        assertShown("Basement", "Cellar");
    }

    /**
     * From "Zip code 20" (Attic, Aviary) to "Not read today" (Aviary, Basement, Cellar): Attic
     * leaves before Basement and Cellar take their places after Aviary.
     */
    @Test
    public void aFilterChangeThatDropsAndAddsMetersKeepsTheSortOrder() throws Exception {
        start();
        // Aviary's zip 20251 shares the prefix 20 with Attic's 20095, and Aviary has no reading.
        meter("Aviary", "Roof", "M-400", "Elm Street 2", "20251", "Berlin");
        rule.sync();
        activity.refresh();
        // refresh reloads the list after the sync, and Aviary sorts between Attic and Basement.
        assertShown("Attic", "Aviary", "Basement", "Cellar");
        Spinner spinner = (Spinner) activity.findViewById(R.id.spinner);

        filterByZip(spinner, "20");
        assertShown("Attic", "Aviary");

        // Filter 3 drops Attic while Basement and Cellar come in after Aviary; the rows must end
        // in that order, not in the order they were changed.
        spinner.setSelection(3);
        ShadowLooper.idleMainLooper();
        assertShown("Aviary", "Basement", "Cellar");
    }

    /** From a hundred meters a sync replaces the list in bulk; the rows kept must show the new order. */
    @Test
    public void aMeterAddedToALongListShowsInItsRow() throws Exception {
        start();
        // 97 more meters make 100 rows together with the three from start.
        for (int i = 0; i < 97; i++) {
            meter("Z" + i, "Shed", "X-" + i, "Oak Road 1", "53111", "Bonn");
        }
        rule.sync();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.rvMeters);
        MeterServiceRule.waitForRows(list, 100);

        // Aardvark sorts before Attic, so after this sync position 0 must show it.
        // findViewHolderForAdapterPosition reads the row the list itself bound, unlike shown(),
        // which binds fresh holders.
        meter("Aardvark", "Shed", "X-100", "Oak Road 1", "53111", "Bonn");
        rule.sync();
        MeterServiceRule.waitForRows(list, 101);
        assertEquals("Aardvark", ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tvMeterName)).getText().toString());
    }

    /** A preset row of a 7.3 meter: one box per digit, and a tap once the listener is removed does nothing. */
    @Test
    public void aPresetRowHasOneBoxPerDigitAndIgnoresATapWithoutListener() {
        // A bare model with mechanical black appearance, 7 integer digits and 3 fraction digits;
        // no service data is used.
        MeterModel meter = new MeterModel();
        meter.setAppearance(MeterAppearance.MECHANICAL_BLACK);
        meter.setIntegerDigits(7);
        meter.setFractionDigits(3);
        // The listener does nothing and is there only to be removed.
        MeterSelector selector = new MeterSelector(rule.context(), new MeterSelector.MeterSelectorItemListener() {
            @Override
            public void onItemClicked(MeterModel meter) {
            }
        }, meter);
        ViewGroup rows = (ViewGroup) selector.getView();

        // The fraction must hold three characters, one per fraction digit.
        assertEquals("890", ((MeterView) rows.findViewById(R.id.meter)).getFraction());
        selector.removeListener();
        // After removeListener the tap must not throw; nothing is asserted after it.
        rows.getChildAt(0).performClick();
    }

    @Test
    public void theSortMenuOrdersByEachOfItsFiveKeys() throws Exception {
        start();
        // expected[i] is the order under sort key i, and each row is a different order, so a wrong
        // key fails. Row 0 matches the labels' alphabetical order and row 2 the ids M-100, M-200,
        // M-300.
        String[][] expected = {{"Attic", "Basement", "Cellar"}, {"Cellar", "Attic", "Basement"},
                {"Basement", "Cellar", "Attic"}, {"Cellar", "Basement", "Attic"}, {"Basement", "Attic", "Cellar"}};
        // Going from key 4 down to 0 makes the first pick a change and leaves key 0 chosen at the
        // end.
        for (int sort = expected.length - 1; sort >= 0; sort--) {
            shadowOf(activity).clickMenuItem(R.id.action_order);
            // Each pick opens the sort dialog from the menu and clicks the item at that index,
            // which must be stored as the sort in Preferences.
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(sort);
            assertEquals(sort, Preferences.getSort());
            assertShown(expected[sort]);
        }
    }
}
