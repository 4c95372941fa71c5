/*
 * Turns a Calendar time into an English phrase such as "5 minutes ago", trying minutes, hours,
 * days, weeks, then calendar months and years, and returning the first that fits.
 */
package uk.co.telletor.EHReader.utils;

import java.util.Calendar;

public class TimeAgo {

    public static final long minutesMultiplier = 1000 * 60;
    public static final long hoursMultiplier = minutesMultiplier * 60;
    public static final long daysMultiplier = hoursMultiplier * 24;

    public static String getNiceDate(Calendar date) {
        long difference;
        Calendar now = Calendar.getInstance();
        long nowMilliseconds = now.getTimeInMillis();
        long dateMilliseconds = date.getTimeInMillis();

        //Check difference in minutes.
        difference = (nowMilliseconds - dateMilliseconds) / minutesMultiplier;
        if (difference < 60) {
            return difference > 1 ? difference + " minutes ago" : difference + " minute ago";
        }

        //Check difference in hours.
        difference = (nowMilliseconds - dateMilliseconds) / hoursMultiplier;
        if (difference < 24) {
            return difference > 1 ? difference + " hours ago" : difference + " hour ago";
        }

        //Check difference in days.
        difference = (nowMilliseconds - dateMilliseconds) / daysMultiplier;
        if (difference < 7) {
            return difference > 1 ? difference + " days ago" : difference + " day ago";
        }

        //Check difference in weeks.
        if (difference < 31) {
            return difference >= 14 ? difference / 7 + " weeks ago" : difference / 7 + " week ago";
        }

        //Check difference in months.
        int years = now.get(Calendar.YEAR) - date.get(Calendar.YEAR);
        int months = now.get(Calendar.MONTH) - date.get(Calendar.MONTH);


        if (years == 0) {
            difference = months;
        } else {
            // Across years: a date in November (10) of last year and now February (1) give 12 - 10
            // + 1 = 3 months.
            difference = ( years * 12) - date.get(Calendar.MONTH) + now.get(Calendar.MONTH);
        }

        if (difference > 0) {
            if (difference > 1 && difference < 12) {
                return difference + " months ago";
            } else if (difference == 1) {
                return difference + " month ago";
            } else if (difference <= 23) {
                return difference / 12 + " year ago";
            } else {
                return difference / 12 + " years ago";
            }
        }
        // Null when the calendar month difference is not positive.
        return null;
    }
}
