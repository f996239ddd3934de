package com.lorlebex.pixometer.utils;

import com.lorlebex.pixometer.models.MeterModel;
import com.lorlebex.pixometer.models.ReadingModel;

import java.util.List;

import org.joda.time.DateTime;

/**
 * Class to estimate the usage of resources such as electricity.
 */
public class CostUtil {

    /**
     * Durations in seconds to scale the per-second slopes, e.g. slope * DAYS gives usage per day.
     */
    public static final double SECONDS = 1.0;
    public static final double MINUTES = 60.0;
    public static final double HOURS = 3600.0;
    public static final double DAYS = HOURS * 24;
    public static final double WEEKS = DAYS * 7;
    /**
     * A month averages 30.5 days (2,635,200 s) and a year 365.25 days (31,557,600 s).
     */
    public static final double MONTHS = DAYS * 30.5;
    public static final double YEARS = DAYS * 365.25;

    /**
     * Estimate meter consumption using the method of least squares.
     *
     * The slopes are given per second.
     *
     * @param meterModel Meter model.
     * @param meterReadings All readings for this meter.
     * @return Array of doubles (slope_first_tariff, slope_second_tariff, y_axis_intercept_first_tariff, y_axis_intercept_second_tariff) if any.
     */
    public static double[] getConsumptionEstimate(MeterModel meterModel, List<ReadingModel> meterReadings) {

        double[] result = {0, 0, 0, 0}; // slope_first, slope_second, y_axis_intercept_first, y_axis_intercept_second

        // With fewer than two readings all four values stay 0.
        if (meterReadings != null && meterReadings.size() > 1) {
            int n = meterReadings.size(); // number of readings

            // time and electricity/gas/water usage
            double x_sum = 0, x2_sum = 0, y1_sum = 0, y2_sum = 0, x_y1_sum = 0, x_y2_sum = 0;

            for (ReadingModel reading : meterReadings) {
                DateTime dateTime = Utils.dateTimeFromString1(reading.getReadingDate());
                // x is seconds since the epoch, which makes the slopes per second.
                double x = (double)dateTime.getMillis() / 1000.0;

                // Values must parse as numbers, or NumberFormatException is thrown.
                double y1 = Double.parseDouble(reading.getValue());

                x_sum += x;
                x2_sum += (x * x);
                y1_sum += y1;
                x_y1_sum += (x * y1);

                if (meterModel.isDoubleTariff()) {
                    double y2 = Double.parseDouble(reading.getValueSecondTariff());
                    y2_sum += y2;
                    x_y2_sum += (x * y2);
                }
            }

            // slope (kWh/s)
            double denominator = (n * x2_sum) - (x_sum * x_sum);
            // Least squares: (nΣxy − ΣxΣy) / (nΣx² − (Σx)²). Values 100 and 101 an hour apart give
            // 3600 / 12,960,000 = 1/3600 per second, i.e. 1 per HOURS.
            double slope_first = ((n * x_y1_sum) - (x_sum * y1_sum)) / denominator;
            // Falling fits are clamped to 0; the intercepts are not clamped.
            result[0] = slope_first > 0 ? slope_first : 0;
            // For single-tariff meters the second-tariff sums stay 0, so this slope and its
            // intercept come out 0.
            double slope_second = ((n * x_y2_sum) - (x_sum * y2_sum)) / denominator;
            result[1] = slope_second > 0 ? slope_second : 0;
            // y-intercept (kWh)
            result[2] = (y1_sum * x2_sum - x_sum * x_y1_sum) / denominator;
            result[3] = (x2_sum * y2_sum - x_sum * x_y2_sum) / denominator;

        }

        return result;
    }
}
