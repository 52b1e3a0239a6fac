package hr.valviro.appetit.helper;

import android.content.Context;

import hr.valviro.appetit.R;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * A class to hold all of the date and time methods specific to the application.
 */
public class DateTimeHelper implements Constants {

    // Returns time (HH:mm) for the given datetime string
    public static String getTimeFormatted(String datetime) {
        DateTime dateTime = convertToDateTimeInstance(datetime);
        return dateTime.toString("HH:mm");
    }

    public static DateTime convertToDateTimeInstance(String datetime) {
        // The pattern has no zone, so the result is in the default time zone. A string that
        // doesn't match DATE_FORMAT makes parseDateTime throw IllegalArgumentException.
        DateTimeFormatter formatter = DateTimeFormat.forPattern(DATE_FORMAT);
        return formatter.parseDateTime(datetime);
    }

    //Returns a String which is formatted to Day(Today, tomorrow, date(dd/MM) datetime).
    public static String getRelativeDateWithDaynameFormatted(Context context, String givenDate) {
        DateTime dateTime = convertToDateTimeInstance(givenDate);
        // Days are matched by day-of-year only, and the year is never compared. Anything else is
        // shown in the "EEE dd/MM/yy" style.
        return (dateTime.getDayOfYear() == DateTime.now().getDayOfYear() ? context.getString(R.string.today) : (dateTime.getDayOfYear() == DateTime.now().plusDays(1).getDayOfYear() ? context.getString(R.string.tomorrow) : dateTime.toString("EEE dd/MM/yy")));
    }

    //Returns a String which is formatted to Time-DayName(Today, Yesterday, date(dd/MM) datetime).
    public static String getRelativeDateWithTimeAndDaynameFormatted(Context context, String givenDate) {
        DateTime dateTime = convertToDateTimeInstance(givenDate);
        // For 14:30 on the current day this gives "14:30h - " followed by the today string.
        // Yesterday is matched by day-of-year only.
        return (dateTime.getDayOfYear() == DateTime.now().getDayOfYear() ? dateTime.toString("HH:mm") + "h" + " - " + context.getString(R.string.today) : (dateTime.getDayOfYear() == DateTime.now().minusDays(1).getDayOfYear() ? dateTime.toString("HH:mm") + "h" + " - " + context.getString(R.string.time_yesterday) : dateTime.toString("HH:mm") + "h" + " - " + dateTime.toString("EEE dd/MM/yy")));
    }
}
