/*
 * Tests insert rows through the adapter and compare its query results, as sorted label lists, with
 * expectations worked out in Java from the same days. The meter helper stores one meter and at
 * most one reading and records the reading's day in readOn. readBefore then derives which labels
 * each date filter should return, so the expectations follow whatever day the test runs on. Each
 * test calls openToWrite before inserting and close at its end.
 */
package com.lorlebex.pixometer.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.lorlebex.pixometer.MeterServiceRule;
import com.lorlebex.pixometer.models.MeterModel;
import com.lorlebex.pixometer.models.ReadingModel;

import org.joda.time.DateTimeConstants;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The meter list's filters in SQL: "this week" starts on Monday (on a Monday, the Monday before),
 * "this month" on its first day, both in UTC as the reading dates are; the zip filter matches part
 * of a zip code. Storing a meter again, and a query through getData, leave the adapter working.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseAdapterTest {

    @Rule
    public final MeterServiceRule rule = new MeterServiceRule();

    /**
     * Field initializers run in declaration order, so the rule above already exists here; declared
     * before it, rule.context() would be called on null.
     */
    private final DatabaseAdapter adapter = new DatabaseAdapter(rule.context());

    /** The day of each meter's one reading, null for none. */
    private final Map<String, LocalDate> readOn = new LinkedHashMap<>();

    /**
     * Builds the URL from the label, so two calls with the same label store the same URL. When day
     * is set, it adds one reading dated day in yyyy-MM-dd, then T, the given time and Z, so the
     * stored time is in UTC.
     */
    private void meter(String label, String zip, LocalDate day, String time) {
        MeterModel meter = new MeterModel();
        meter.setUrl("https://meter-service.example/api/v1/meters/" + label + "/");
        meter.setLabel(label);
        meter.setZipCode(zip);
        meter.setPhysicalMedium("water");
        meter.setPhysicalUnit("m^3");
        // The adapter must already be open for writing, which every test does first.
        assertTrue(adapter.insertMeter(meter) > 0);
        // Recorded even when there is no reading, so readBefore can count the meter, as null, on
        // the before side.
        readOn.put(label, day);
        if (day != null) {
            ReadingModel reading = new ReadingModel();
            reading.setUrl(meter.getUrl() + "readings/1/");
            reading.setMeter(meter.getUrl());
            reading.setValue("1");
            // The times sit on the edges: 00:00:00.000 on a boundary day and 23:59:59.999 on the
            // day before it. A filter off by one millisecond or one day therefore moves a meter to
            // the wrong side.
            reading.setReadingDate(day.toString("yyyy-MM-dd") + "T" + time + "Z");
            assertTrue(adapter.insertReading(reading) > 0);
        }
    }

    /**
     * Sorted so the comparison does not depend on the order in which the adapter returns rows.
     */
    private static List<String> labels(List<MeterModel> meters) {
        List<String> labels = new ArrayList<>();
        for (MeterModel meter : meters) {
            labels.add(meter.getLabel());
        }
        Collections.sort(labels);
        return labels;
    }

    /**
     * With before true, returns the labels whose day lies before start or that have no reading;
     * with before false, returns all others.
     */
    private List<String> readBefore(LocalDate start, boolean before) {
        List<String> labels = new ArrayList<>();
        for (Map.Entry<String, LocalDate> meter : readOn.entrySet()) {
            // A null day counts as before every start, and comparing the whole condition with
            // before selects either side with one test.
            if ((meter.getValue() == null || meter.getValue().isBefore(start)) == before) {
                labels.add(meter.getKey());
            }
        }
        Collections.sort(labels);
        return labels;
    }

    @Test
    public void filtersByTheStartOfTheDayWeekAndMonthAndByZip() {
        // Taken in UTC because the readings carry a Z suffix; a date in the default zone could
        // differ by a day around midnight.
        LocalDate today = LocalDate.now(DateTimeZone.UTC);
        // On a Monday the expected week start is the Monday seven days back, not today. Any other
        // day goes back to this week's Monday; a Thursday, for example, goes back three days.
        LocalDate week = today.getDayOfWeek() == DateTimeConstants.MONDAY ? today.minusDays(7) : today.withDayOfWeek(DateTimeConstants.MONDAY);
        LocalDate month = today.withDayOfMonth(1);
        assertTrue(adapter.openToWrite());
        // Each boundary gets one meter on it and one a millisecond before it; d-before-month has
        // no zip and e-never has no reading.
        meter("a-week", "10115", week, "00:00:00.000");
        meter("b-before-week", "10117", week.minusDays(1), "23:59:59.999");
        meter("c-month", "20095", month, "00:00:00.000");
        meter("d-before-month", null, month.minusDays(1), "23:59:59.999");
        meter("e-never", "80331", null, null);

        // On the first of a month, c-month's reading falls on today, and readBefore accounts for
        // that case as well.
        assertEquals(readBefore(today, false), labels(adapter.getMetersWithReadingsFrom(false, DatabaseAdapter.Since.START_OF_DAY)));
        assertEquals(readBefore(today, true), labels(adapter.getMetersWithReadingsFrom(true, DatabaseAdapter.Since.START_OF_DAY)));
        assertEquals(readBefore(week, true), labels(adapter.getMetersWithReadingsFrom(true, DatabaseAdapter.Since.START_OF_WEEK)));
        assertEquals(readBefore(month, true), labels(adapter.getMetersWithReadingsFrom(true, DatabaseAdapter.Since.START_OF_MONTH)));
        assertEquals(Collections.singletonList("e-never"), labels(adapter.getMetersWithoutReadings()));
        // The substring 011 occurs in 10115 and 10117 and in no other stored zip, so exactly these
        // two meters match.
        assertEquals(Arrays.asList("a-week", "b-before-week"), labels(adapter.getMetersWithZip("011")));
        // An empty pattern matches every meter with a zip; d-before-month, whose zip is null, is
        // expected to be left out.
        assertEquals(Arrays.asList("a-week", "b-before-week", "c-month", "e-never"), labels(adapter.getMetersWithZip("")));
        adapter.close();
    }

    @Test
    public void aMeterStoredAgainUpdatesItsRow() {
        assertTrue(adapter.openToWrite());
        meter("a", "10115", null, null);
        // Same label, so same URL: the second insert must replace the row instead of adding one,
        // and its zip must win.
        meter("a", "20095", null, null);

        List<MeterModel> meters = adapter.getMeters();
        assertEquals(1, meters.size());
        assertEquals("20095", meters.get(0).getZipCode());
        adapter.close();
    }

    @Test
    public void getDataAnswersWhileTheAdapterStaysOpen() {
        assertTrue(adapter.openToWrite());
        meter("a", "10115", null, null);

        // getData returns two cursors. The first holds the query's rows and is read without
        // moveToFirst, so it comes back already on its first row. The second holds a status row
        // whose first column reads Success.
        List<Cursor> data = adapter.getData("select label from Meters");
        assertEquals("a", data.get(0).getString(0));
        assertTrue(data.get(1).moveToFirst());
        assertEquals("Success", data.get(1).getString(0));
        // Both cursors are closed before the next insert, which must still succeed on the same
        // open adapter.
        data.get(0).close();
        data.get(1).close();
        meter("b", "10117", null, null);
        assertEquals(Arrays.asList("a", "b"), labels(adapter.getMeters()));
        adapter.close();
    }
}
