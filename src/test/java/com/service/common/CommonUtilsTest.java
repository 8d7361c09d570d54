/*
 * Checks DateValue date arithmetic, its service year, weekday and Bundle round trip, and
 * ChronoTime's normalising, signed formatting, parsing and subtraction. DateValue months count
 * from 0, and the text helper prints them that way. The ChronoTime cases show minutes over 59
 * carried into hours and the sign kept on the whole value. They also show subtraction done by
 * adding negative hours and minutes.
 */
package com.service.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Bundle;

import com.service.common.CommonUtils.ChronoTime;
import com.service.common.CommonUtils.DateValue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CommonUtilsTest {

    /**
     * Prints the raw 0-based month, so month 11 is the last month of the year.
     */
    private static String text(DateValue date) {
        return date.year + "-" + date.month + "-" + date.day;
    }

    @Test
    public void monthArithmeticRollsOverTheYear() {
        DateValue january = new DateValue(2024, 0, 15);
        // Month 0 minus one rolls back to month 11 of the year before.
        january.addMonths(-1);
        assertEquals("2023-11-15", text(january));
        DateValue november = new DateValue(2023, 10, 30);
        // Month 10 plus three is month 1 of the next year, where day 30 does not exist.
        november.addMonths(3);
        // February has no 30th: the day is cut to the month's last day.
        assertEquals("2024-1-29", text(november));
        DateValue week = new DateValue(2023, 11, 29);
        // Day 29 plus 7 is 36; the last month has 31 days, so the result is day 5 of month 0 of
        // the next year.
        week.addWeeks(1);
        assertEquals("2024-0-5", text(week));
    }

    @Test
    public void lastDayOfMonthIsFirstPlusMonthMinusDay() {
        DateValue date = new DateValue(2023, 1, 1);
        // First of month 1 plus a month is the first of month 2; one day back gives that year's
        // last day of month 1, day 28.
        date.addMonths(1);
        date.addDays(-1);
        assertEquals("2023-1-28", text(date));
    }

    @Test
    public void serviceYearStartsAtMonthEight() {
        // Month 7 still belongs to the service year that began the year before, while month 8
        // opens a new one; getYear stays the calendar year.
        assertEquals(2023, new DateValue(2024, 7, 31).serviceYear());
        assertEquals(2024, new DateValue(2024, 8, 1).getYear());
        assertEquals("2023 - 2024", new DateValue(2024, 0, 1).getServiceYearLabel());
    }

    @Test
    public void dayOfWeekCountsFromSunday() {
        assertEquals(0, new DateValue(2024, 2, 3).dayOfWeek());
        assertEquals(6, new DateValue(2024, 2, 9).dayOfWeek());
    }

    @Test
    public void bundleKeysRoundTripAndMissingKeysGiveEmpty() {
        Bundle bundle = new Bundle();
        // saveTo appends the suffix to the Bundle keys, so only a reader given the same suffix
        // finds them.
        new DateValue(2024, 0, 31).saveTo(bundle, "Next");
        DateValue read = new DateValue(bundle, "Next");
        assertTrue(read.isSameAs(new DateValue(2024, 0, 31)));
        assertFalse(read.isEmpty());
        // Without the suffix the keys are absent, and the result is an empty date rather than an
        // error.
        assertTrue(new DateValue(bundle).isEmpty());
        assertTrue(new DateValue(2024, 0, 31).isBefore(new DateValue(2024, 1, 1)));
    }

    @Test
    public void chronoTimeNormalisesAndKeepsTheSign() {
        // 75 minutes carry one hour: 1 h 75 min becomes 2 h 15 min.
        ChronoTime time = new ChronoTime(1, 75);
        assertEquals(2, time.hours);
        assertEquals(15, time.minutes);
        assertEquals("2:15", time.formatted());
        // A single int is read as minutes, with the sign kept on the whole value.
        ChronoTime negative = new ChronoTime(-45);
        assertTrue(negative.isNegative());
        assertFalse(negative.isComplete());
        assertEquals(-45, negative.totalMinutes());
        assertEquals("-0:45", negative.formatted());
    }

    @Test
    public void chronoTimeParsesAndSubtractsWithBorrow() {
        ChronoTime end = new ChronoTime("10:05");
        ChronoTime start = new ChronoTime("8:50");
        // 10:05 minus 8:50 borrows an hour: 9 h 65 min minus 8 h 50 min gives 1 h 15 min, which is
        // 75 min.
        end.add(-start.hours, -start.minutes);
        assertEquals(75, end.totalMinutes());
        // 10 h × 3,600,000 ms = 36,000,000 ms.
        assertEquals(36000000L, new ChronoTime("10:00").toMillis());
        assertEquals(-30, new ChronoTime("-0:30").totalMinutes());
    }
}
