/*
 * Drives the reading screen reached by capturing a picture through SyncedMeterTest's helpers, for
 * meter E-1 with a reading request of 1000 to 1100, and 400 to 600 on the second tariff. The tests
 * type straight into the EditTexts. They check each TextInputLayout's error text and the colour of
 * the view showing it, the prediction label's colour, whether save is enabled, and the message of
 * the dialog save raises. Saved readings are read back with localReadings, newest first.
 * newReading sets screen, which every helper uses, so each test must call it first.
 */
package com.lorlebex.pixometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Color;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lorlebex.pixometer.models.ReadingModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

/**
 * The checks of a typed value on the reading screen after the camera: the digits of the meter,
 * whether saving is possible, the error colours, and the range of the meter's reading request, with
 * the "save anyway" / "correct" dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class ValidationTest extends SyncedMeterTest {

    /**
     * The reading screen's decor view, set by newReading and read by every helper.
     */
    private View screen;

    @Test
    public void digitCountsWarnInOrangeAndUnreadableValuesBlockSavingInRed() throws Exception {
        // The meter is given 3 fraction digits, replacing the base meter's 1. With the field still
        // empty, save is disabled.
        newReading(",\"fraction_digits\":3");
        assertFalse(saveButton().isEnabled());

        // A lone point is not a number, so the error is red and save stays disabled.
        type(R.id.etMeterReading, ".");
        assertError(R.id.tvMeterReading, "Please enter a valid number.", Color.RED);
        assertFalse(saveButton().isEnabled());

        // one fraction digit fewer than the meter has is accepted
        type(R.id.etMeterReading, "1050.12");
        // A cleared error comes back as an empty string, not null.
        assertEquals("", ((TextInputLayout) screen.findViewById(R.id.tvMeterReading)).getError().toString());
        type(R.id.etMeterReading, "1050.1");
        // One fraction digit against the meter's 3 is only a warning, in colorWarning, and save
        // stays enabled.
        assertError(R.id.tvMeterReading, "Enter at least 2 digits after the decimal point.", ReadingDetailsFragment.colorWarning);
        assertTrue(saveButton().isEnabled());
        type(R.id.etMeterReading, "1050.1234");
        assertError(R.id.tvMeterReading, "Enter at most 3 digits after the decimal point.", ReadingDetailsFragment.colorWarning);
        type(R.id.etMeterReading, "1234567.123");
        // Seven integer digits exceed the meter's 6 integer digits.
        assertError(R.id.tvMeterReading, "Enter at most 6 digits before the decimal point.", ReadingDetailsFragment.colorWarning);
        assertTrue(saveButton().isEnabled());
    }

    @Test
    public void aWarningAsksBeforeSavingAndTheRangeOfTheReadingRequestComesFirst() throws Exception {
        newReading(",\"fraction_digits\":3");
        TextView prediction = (TextView) screen.findViewById(R.id.meter_reading_prediction);
        // The prediction label shows the request's range.
        assertEquals("Expected between 1000 and 1100", prediction.getText().toString());

        type(R.id.etMeterReading, "1050.1");
        // 1050.1 lies inside 1000 to 1100, so the label stays black while only the digit count
        // warns.
        assertEquals(Color.BLACK, prediction.getCurrentTextColor());
        AlertDialog dialog = save("Enter at least 2 digits after the decimal point.");
        answer(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(dialog.isShowing());
        // Answering with the negative button closes the dialog without saving. The one reading is
        // still the one synced down.
        assertEquals(1, localReadings().size());

        type(R.id.etMeterReading, "1234567.123");
        assertEquals(ReadingDetailsFragment.colorWarning, prediction.getCurrentTextColor());
        // 1234567.123 breaks both the range and the integer-digit limit, and the dialog names the
        // range.
        answer(save("The value is outside the expected range."), AlertDialog.BUTTON_POSITIVE);
        ReadingModel saved = localReadings().get(0);
        assertEquals("1234567.123", saved.getValue());
        // All three typed fraction digits are recorded.
        assertEquals(3, saved.getProvidedFractionDigits());
        // A single-tariff meter stores "0" as its second-tariff value.
        assertEquals("0", saved.getValueSecondTariff());
    }

    @Test
    public void withTwoTariffsTheDialogNamesOneOrBothRangesAndTheSecondTariffsOwnError() throws Exception {
        // A double-tariff meter with two counters shows the second-tariff field and its
        // prediction.
        newReading(",\"is_double_tariff\":true,\"number_of_counters\":2");
        type(R.id.etMeterReading, "1200.0");
        type(R.id.etMeterReadingSecondTariff, "500.0");
        // 1200.0 is above 1100, so the first label warns. 500.0 lies within 400 to 600, so the
        // second stays black.
        assertEquals(ReadingDetailsFragment.colorWarning, ((TextView) screen.findViewById(R.id.meter_reading_prediction)).getCurrentTextColor());
        assertEquals(Color.BLACK, ((TextView) screen.findViewById(R.id.second_tariff_prediction)).getCurrentTextColor());
        answer(save("One of the values is outside the expected range."), AlertDialog.BUTTON_NEGATIVE);

        type(R.id.etMeterReadingSecondTariff, "500.12");
        // 500.12 has two fraction digits against the meter's 1, and this digit message is shown
        // even though the first value is still out of range.
        answer(save("Enter at most 1 digit after the decimal point."), AlertDialog.BUTTON_NEGATIVE);

        type(R.id.etMeterReadingSecondTariff, "700.0");
        // 700.0 is above 600 as well, and the positive button saves despite both ranges.
        answer(save("Both values are outside the expected range."), AlertDialog.BUTTON_POSITIVE);
        List<ReadingModel> readings = localReadings();
        // stored as typed, trailing zeros and all
        assertEquals("1200.0", readings.get(0).getValue());
        // Checked against the newest reading, which is the one just saved.
        assertEquals("700.0", readings.get(0).getValueSecondTariff());
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void underADecimalCommaLocaleATypedDotIsTheDecimalPointToo() throws Exception {
        // Under a German locale the comma is the usual decimal separator, yet the dot typed here
        // must still parse.
        newReading(",\"fraction_digits\":3");
        type(R.id.etMeterReading, "1050.120");
        // No dialog is expected, because 1050.120 is in range and has exactly the meter's 3
        // fraction digits.
        saveButton().performClick();
        ReadingModel saved = localReadings().get(0);
        assertEquals("1050.120", saved.getValue());
        assertEquals(3, saved.getProvidedFractionDigits());
        // the sync the save started ends within this test
        service.waitForSync();
    }

    /**
     * A picture of meter E-1 (with the given JSON members) taken through the camera; the service
     * asks for a value from 1000 to 1100, and 400 to 600 on the second tariff.
     */
    private void newReading(String meterJson) throws Exception {
        // The synced reading of 1000.0 gives the meter a previous value.
        seedMeter(meterJson, "2024-01-01T10:00:00.000Z", "1000.0");
        // The validity period is wide enough to include the current date, so the request applies
        // whenever the test runs.
        service.server.createReadingRequest(meterUrl, "2000-01-01", "2099-12-31", 1000, 1100, 400, 600);
        // Syncs the reading request down before the camera screen opens.
        service.sync();
        // capture returns the reading screen's decor view once the camera screen has handed back
        // its result.
        screen = capture(openCameraForNewReading());
    }

    /**
     * Assertions follow right after typing, so the screen's checks must run as the text changes,
     * not only on save.
     */
    private void type(int field, String text) {
        ((EditText) screen.findViewById(field)).setText(text);
    }

    private View saveButton() {
        return screen.findViewById(R.id.btnSaveReading);
    }

    /** Taps save, which asks with the given message, and answers the dialog. */
    private AlertDialog save(String message) {
        saveButton().performClick();
        // Takes the latest dialog, so a save that raises no dialog would check an earlier one or
        // fail.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        return dialog;
    }

    private static void answer(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling the main looper lets work posted by the button's handler finish before the next
        // assertion.
        ShadowLooper.idleMainLooper();
    }

    private void assertError(int layout, String message, int color) {
        TextInputLayout field = (TextInputLayout) screen.findViewById(layout);
        assertEquals(message, field.getError().toString());
        // The colour is taken from the TextView that actually shows the message inside the layout,
        // not from the layout itself.
        TextView shown = errorView(field, message);
        assertEquals(color, shown.getCurrentTextColor());
    }

    private static TextView errorView(View view, String message) {
        // Searches the view tree depth first and returns the first TextView whose text equals the
        // message.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(message)) {
            return (TextView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                TextView found = errorView(((android.view.ViewGroup) view).getChildAt(i), message);
                if (found != null) {
                    return found;
                }
            }
        }
        // No match returns null, which makes assertError fail when it reads the colour.
        return null;
    }
}
