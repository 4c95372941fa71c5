/*
 * Checks TimeAgo.getNiceDate against dates a set span before now. Spans in minutes, hours and days
 * are subtracted in milliseconds, and months through Calendar. The asserted strings mark where
 * each unit begins and how it rounds down, such as 13 days giving "1 week ago" and 23 months
 * giving "1 year ago".
 */
package uk.co.telletor.EHReader.utils;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * TimeAgo's unit boundaries, measured back from the current time.
 */
public class TimeAgoTest {

    private static String ago(TimeUnit unit, long amount) {
        Calendar date = Calendar.getInstance();
        // Subtracts an exact millisecond span, so 60 minutes must read as an hour and 24 hours as
        // a day.
        date.setTimeInMillis(date.getTimeInMillis() - unit.toMillis(amount));
        return TimeAgo.getNiceDate(date);
    }

    private static String monthsAgo(int months) {
        Calendar date = Calendar.getInstance();
        // Calendar.add carries into the year, so two months before February gives December of the
        // previous year.
        date.add(Calendar.MONTH, -months);
        return TimeAgo.getNiceDate(date);
    }

    @Test
    public void minutesAndHours() {
        assertEquals("1 minute ago", ago(TimeUnit.MINUTES, 1));
        assertEquals("2 minutes ago", ago(TimeUnit.MINUTES, 2));
        assertEquals("59 minutes ago", ago(TimeUnit.MINUTES, 59));
        assertEquals("1 hour ago", ago(TimeUnit.MINUTES, 60));
        assertEquals("2 hours ago", ago(TimeUnit.HOURS, 2));
        assertEquals("23 hours ago", ago(TimeUnit.HOURS, 23));
    }

    @Test
    public void daysAndWeeks() {
        assertEquals("1 day ago", ago(TimeUnit.HOURS, 24));
        assertEquals("6 days ago", ago(TimeUnit.DAYS, 6));
        assertEquals("1 week ago", ago(TimeUnit.DAYS, 7));
        assertEquals("1 week ago", ago(TimeUnit.DAYS, 13));
        assertEquals("2 weeks ago", ago(TimeUnit.DAYS, 14));
        // Thirty days still counts in whole weeks rounded down, 4, and not as a month.
        assertEquals("4 weeks ago", ago(TimeUnit.DAYS, 30));
    }

    @Test
    public void monthsAndYears() {
        assertEquals("2 months ago", monthsAgo(2));
        assertEquals("11 months ago", monthsAgo(11));
        assertEquals("1 year ago", monthsAgo(12));
        assertEquals("1 year ago", monthsAgo(23));
        assertEquals("2 years ago", monthsAgo(24));

        Calendar november = Calendar.getInstance();
        // Sets November 1 of the previous year, keeping the time of day.
        november.set(november.get(Calendar.YEAR) - 1, Calendar.NOVEMBER, 1);
        // Counts the months from that November to this month. In March (MONTH 2) this gives 12 -
        // 10 + 2 = 4, so "4 months ago". From November on, the count reaches 12 or more and the
        // text is "1 year ago".
        int months = 12 - Calendar.NOVEMBER + Calendar.getInstance().get(Calendar.MONTH);
        assertEquals(months < 12 ? months + " months ago" : "1 year ago", TimeAgo.getNiceDate(november));
    }
}
