/*
 * reading builds readings whole days apart from a fixed UTC start, formatted with milliseconds and
 * a Z. As the assertions read it, getConsumptionEstimate returns slope 1, slope 2, intercept 1 and
 * intercept 2 in that order. The first test checks these four values for three readings, for a
 * single tariff and for one reading. The second checks setConsumptionCostsSince on two readings
 * ten days apart.
 */
package com.lorlebex.pixometer.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lorlebex.pixometer.models.MeterModel;
import com.lorlebex.pixometer.models.ReadingModel;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/**
 * The least-squares consumption estimate the plot draws: slopes per second, intercepts at the
 * epoch, falling fits clamped to zero; and the consumption between two readings of each tariff.
 */
@RunWith(RobolectricTestRunner.class)
public class CostUtilTest {

    /**
     * A fixed start keeps the epoch seconds, and so the expected intercepts, the same on every
     * run.
     */
    private static final DateTime START = new DateTime(2024, 3, 1, 0, 0, DateTimeZone.UTC);

    private static ReadingModel reading(int day, String value, String secondTariff) {
        ReadingModel reading = new ReadingModel();
        reading.setReadingDate(START.plusDays(day).toString("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
        reading.setValue(value);
        reading.setValueSecondTariff(secondTariff);
        return reading;
    }

    @Test
    public void fitsALineThroughTheReadingsOfEachTariff() {
        MeterModel meter = new MeterModel();
        meter.setDoubleTariff(true);
        // 24 a day on the first tariff (one reading off the line), falling on the second.
        List<ReadingModel> readings = Arrays.asList(reading(0, "100", "50"), reading(1, "125", "40"), reading(2, "148", "30"));

        double[] estimate = CostUtil.getConsumptionEstimate(meter, readings);

        // The slope is per second, so multiplying by DAYS gives the daily rise. For 100, 125 and
        // 148 on days 0 to 2, the mean is 124.33 and the slope is (24.33 + 23.67) / 2 = 24.
        assertEquals(24, estimate[0] * CostUtil.DAYS, 0.01);
        // The second tariff falls 10 a day, so its slope is clamped to 0.
        assertEquals(0, estimate[1], 0);
        double x = START.getMillis() / 1000.0;
        // The intercept is at the epoch, so slope times the start's epoch seconds plus the
        // intercept gives the fit at day 0: 124.33 - 24 = 100 + 1/3. The 0.5 tolerance absorbs
        // rounding at that large x.
        assertEquals(100 + 1 / 3.0, estimate[0] * x + estimate[2], 0.5);
        // The second intercept belongs to the unclamped fit: a line falling 10 a day through 50,
        // 40 and 30 gives 50 at the start.
        assertEquals(50, -10 / CostUtil.DAYS * x + estimate[3], 0.5);

        meter.setDoubleTariff(false);
        // With a single tariff, the second slope is 0 too.
        assertEquals(0, CostUtil.getConsumptionEstimate(meter, readings)[1], 0);
        // One reading gives no line, so all four values are 0.
        assertArrayEquals(new double[]{0, 0, 0, 0}, CostUtil.getConsumptionEstimate(meter, readings.subList(0, 1)), 0);
    }

    @Test
    public void eachTariffsConsumptionKeepsItsOwnFractionDigits() {
        ReadingModel old = reading(0, "100", "50.5");
        ReadingModel now = reading(10, "110", "52.0");
        old.setProvidedFractionDigitsSecondTariff(1);
        now.setProvidedFractionDigitsSecondTariff(1);

        // Expected consumptions are the plain differences 110 - 100 and 52.0 - 50.5; the 1.5 needs
        // the second tariff's one fraction digit, while the first tariff's values are whole.
        now.setConsumptionCostsSince(CostUtil.DAYS, old, 1, true, 1);

        assertEquals(10, now.getPrimaryConsumption(), 1e-9);
        assertEquals(1.5, now.getSecondaryConsumption(), 1e-9);
    }
}
