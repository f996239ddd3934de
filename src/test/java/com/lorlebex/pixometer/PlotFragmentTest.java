/*
 * Opens the readings of a meter synced with three readings and drives the plot fragment shown
 * above them. Each test works the plot through its own controls: window buttons, date pickers, a
 * synthetic touch fling, and toolbar menu items. It then reads the result back from the start and
 * end buttons, from which window button is selected, and from the texts the chart draws onto a
 * canvas. Animated steps, such as the fling, run only when the test idles the main looper, so each
 * check follows that idling.
 */
package com.lorlebex.pixometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Job 2: the consumption plot above the readings: its windows, date pickers, fling and unit/cost
 * menu. The meter was read on the first of January, February and March 2024.
 */
@RunWith(RobolectricTestRunner.class)
public class PlotFragmentTest extends SyncedMeterTest {

    /**
     * The activity and plot view both come from openThePlot, which runs before every test.
     */
    private ReadingsActivity readings;
    private View plot;

    @Before
    public void openThePlot() throws Exception {
        // Consumption is 100 between the first two readings and 50 between the last two.
        syncMeter("", "2024-01-01T10:00:00.000Z", "1000.0", "2024-02-01T10:00:00.000Z", "1100.0",
                "2024-03-01T10:00:00.000Z", "1150.0");
        readings = openReadings();
        plot = readings.findViewById(R.id.plot);
        assertEquals(View.VISIBLE, plot.getVisibility());
    }

    @Test
    public void theWindowButtonsAndDatePickersSetTheShownSpan() {
        // The default window is "overall", from the first reading to the last, in the locale's
        // short date format (month/day/two-digit year here).
        assertWindow("1/1/24", "3/1/24", R.id.btn_overall);

        plot.findViewById(R.id.btn_month).performClick();
        // The month and year windows end today, so their expected dates are computed from the
        // clock when the test runs rather than from the readings.
        Calendar now = Calendar.getInstance();
        String today = DateFormat.getDateInstance(DateFormat.SHORT).format(now.getTime());
        now.add(Calendar.MONTH, -1);
        assertWindow(DateFormat.getDateInstance(DateFormat.SHORT).format(now.getTime()), today, R.id.btn_month);

        plot.findViewById(R.id.btn_year).performClick();
        // The month taken off above is added back first, so the year window is checked against
        // today minus one year.
        now.add(Calendar.MONTH, 1);
        now.add(Calendar.YEAR, -1);
        assertWindow(DateFormat.getDateInstance(DateFormat.SHORT).format(now.getTime()), today, R.id.btn_year);

        plot.findViewById(R.id.btn_overall).performClick();
        assertWindow("1/1/24", "3/1/24", R.id.btn_overall);

        // Custom dates leave no window button selected, hence 0, which matches none of the three
        // ids.
        pickDate(R.id.btn_startDate, 2024, Calendar.JANUARY, 15);
        pickDate(R.id.btn_endDate, 2024, Calendar.FEBRUARY, 20);
        assertWindow("1/15/24", "2/20/24", 0);
        // Index 1 of the drawn texts is the leftmost domain label, so the chart itself now starts
        // at the picked start date.
        assertEquals("1/15/24", drawnTexts().get(1));
    }

    @Test
    public void aFlingToTheLeftMovesTheWindowOnByAMonth() {
        // The fling only starts the animation; idling one second lets all its posted steps run.
        flingLeft();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        // 31 days on from the end's month, March 2024
        assertWindow("2/1/24", "4/1/24", 0);
        assertEquals("2/1/24", drawnTexts().get(1));
    }

    @Test
    public void aFlingStillMovingWhenThePlotIsClosedEndsQuietly() {
        flingLeft();
        // The plot fragment is removed while the fling is still moving. executePendingTransactions
        // makes the removal take effect before the looper runs the remaining fling steps.
        readings.getFragmentManager().beginTransaction().remove(readings.getFragmentManager().findFragmentById(R.id.plot)).commit();
        readings.getFragmentManager().executePendingTransactions();
        // the steps left of the fling draw nothing, and throw nothing
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    @Test
    public void theMenuSwitchesTheBarsBetweenConsumptionAndCost() {
        // The unit/cost items live on the toolbar's menu. Only the item for the current unit is
        // visible, and tapping it switches the bars and swaps which item shows.
        Menu menu = ((Toolbar) readings.findViewById(R.id.toolbar)).getMenu();
        assertEquals("kWh", menu.findItem(R.id.action_kwh).getTitle().toString());
        assertTrue(menu.findItem(R.id.action_kwh).isVisible());
        assertFalse(menu.findItem(R.id.action_eur).isVisible());
        // 100 kWh in January, 98.4 per month of 30.5 days: the range ends 10% above
        assertEquals("Average consumption", drawnTexts().get(0));
        // The last drawn text is the top range label, which is where the 10% headroom shows.
        assertEquals("107", last(drawnTexts()));

        // Tapping the kWh item switches the bars to cost. The EUR item then becomes the visible
        // one for switching back.
        menu.performIdentifierAction(R.id.action_kwh, 0);
        assertFalse(menu.findItem(R.id.action_kwh).isVisible());
        assertTrue(menu.findItem(R.id.action_eur).isVisible());
        // 26.29 EUR per month at the default price of 26.72 cents
        assertEquals("Average cost", drawnTexts().get(0));
        assertEquals("28", last(drawnTexts()));

        // Tapping the EUR item returns to consumption, which restores the kWh item and the
        // consumption title.
        menu.performIdentifierAction(R.id.action_eur, 0);
        assertTrue(menu.findItem(R.id.action_kwh).isVisible());
        assertEquals("Average consumption", drawnTexts().get(0));
    }

    /**
     * Three events share one down time and move left from x 250 to x 50 in 40 ms, 5000 px/s. The y
     * drift of 4 px keeps the gesture horizontal.
     */
    private void flingLeft() {
        View xyPlot = plot.findViewById(R.id.mySimpleXYPlot);
        long down = SystemClock.uptimeMillis();
        xyPlot.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 250, 80, 0));
        xyPlot.dispatchTouchEvent(MotionEvent.obtain(down, down + 20, MotionEvent.ACTION_MOVE, 150, 82, 0));
        xyPlot.dispatchTouchEvent(MotionEvent.obtain(down, down + 40, MotionEvent.ACTION_UP, 50, 84, 0));
    }

    /**
     * The button opens a DatePickerDialog, taken as the latest dialog. The month is a zero-based
     * Calendar constant. The positive button delivers the date, and idling runs whatever the plot
     * posts in response.
     */
    private void pickDate(int button, int year, int month, int day) {
        plot.findViewById(button).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Besides the two dates, exactly one window button must be selected, the one given. With 0,
     * none may be.
     */
    private void assertWindow(String start, String end, int selected) {
        assertEquals(start, text(plot, R.id.btn_startDate));
        assertEquals(end, text(plot, R.id.btn_endDate));
        for (int button : new int[]{R.id.btn_month, R.id.btn_year, R.id.btn_overall}) {
            assertEquals(button == selected, plot.findViewById(button).isSelected());
        }
    }

    /** What the plot draws: its title, the domain labels from the left, the range labels from the bottom. */
    private List<String> drawnTexts() {
        View xyPlot = plot.findViewById(R.id.mySimpleXYPlot);
        // The plot is drawn onto a fresh bitmap of its current size. ShadowCanvas records each
        // drawText in call order, which is the order the javadoc describes.
        Canvas canvas = new Canvas(Bitmap.createBitmap(xyPlot.getWidth(), xyPlot.getHeight(), Bitmap.Config.ARGB_8888));
        xyPlot.draw(canvas);
        ShadowCanvas shadow = shadowOf(canvas);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < shadow.getTextHistoryCount(); i++) {
            texts.add(shadow.getDrawnTextEvent(i).text);
        }
        return texts;
    }

    /**
     * The last drawn text is the top range label. Calling this on an empty list throws
     * IndexOutOfBoundsException.
     */
    private static String last(List<String> texts) {
        return texts.get(texts.size() - 1);
    }
}
