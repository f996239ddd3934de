/*
 * The first test pins the default Joda zone so that the offset for the short form is known.
 * restoreZone puts back the zone saved when the test instance was created, so later tests keep the
 * device zone.
 */
package com.lorlebex.pixometer.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Dates as the service sends them (UTC with milliseconds), the older form without milliseconds (read
 * in the device's zone) and the sync time stamp.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    private final DateTimeZone zone = DateTimeZone.getDefault();

    @After
    public void restoreZone() {
        DateTimeZone.setDefault(zone);
    }

    @Test
    public void parsesServiceDatesInUtcAndTheShortFormInTheDevicesZone() {
        // On the date used, this zone is UTC+1: a short-form 10:15:30 is 09:15:30 UTC, and
        // 10:15:30 UTC reads as 11:15.
        DateTimeZone.setDefault(DateTimeZone.forID("Europe/Berlin"));

        assertEquals(new DateTime(2024, 3, 1, 10, 15, 30, 250, DateTimeZone.UTC).getMillis(),
                Utils.dateTimeFromString1("2024-03-01T10:15:30.250Z").getMillis());
        assertEquals(new DateTime(2024, 3, 1, 9, 15, 30, DateTimeZone.UTC).getMillis(),
                Utils.dateTimeFromString1("2024-03-01T10:15:30Z").getMillis());
        assertEquals("01.03.2024 11:15", Utils.convertDateTimeStringToReadableFormat("2024-03-01T10:15:30.250Z"));
        // The second argument is the later one, and one hour between them gives 3600 seconds.
        assertEquals(3600, Utils.timeDifferenceInSeconds1("2024-03-01T10:15:30.250Z", "2024-03-01T11:15:30.250Z"));
        try {
            // A date in dd.MM.yyyy matches neither form and must throw.
            Utils.dateTimeFromString1("01.03.2024");
            fail("a date in another form was parsed");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void measuresTheTimeSinceASyncTimeStamp() {
        // Sync stamps use yyyy-MM-dd_HH-mm-ss in UTC; one taken ninety seconds ago must measure
        // 90, within two seconds of run time.
        String ninetySecondsAgo = new DateTime(DateTimeZone.UTC).minusSeconds(90).toString("yyyy-MM-dd_HH-mm-ss");
        assertEquals(90, Utils.timeDifferenceInSeconds1(ninetySecondsAgo), 2);
        // A stamp from currentDateAndTime1 must parse in the same form and measure about 0.
        assertEquals(0, Utils.timeDifferenceInSeconds1(Utils.currentDateAndTime1()), 2);
    }
}
