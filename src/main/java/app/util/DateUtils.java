/*
 * Formats instants as text with Android's Time class in the device's current time zone. Some
 * methods format a given millisecond value or the present moment directly. Others take a Context
 * and first add the value returned by ServerConfig.getCacheDuration to the milliseconds, so the
 * dates and weekdays they report can be later than the device clock shows.
 */
package app.util;

import android.content.Context;
import android.text.format.Time;

import app.net.ServerConfig;

import com.sollafen.roundnavigation.R;

public class DateUtils {
    public static String formatDate(long millis) {
        Time time = new Time(Time.getCurrentTimezone());
        time.set(millis);

        // Zero-padded day and month and a four-digit year, separated by slashes.
        return time.format("%d/%m/%Y");
    }

    public static String formatDateWithOffset(long millis, Context context) {
        Time time = new Time(Time.getCurrentTimezone());
        time.set(millis);

        ServerConfig serverConfig = new ServerConfig(context);
        // The offset is added directly to the milliseconds; toMillis(true) ignores the
        // daylight-saving flag when converting back.
        time.set(time.toMillis(true) + serverConfig.getCacheDuration());

        return time.format("%d/%m/%Y");
    }

    public static String formatDateHourMinute(long millis) {
        Time time = new Time(Time.getCurrentTimezone());
        time.set(millis);

        // Day and month without a year, followed by the hour in 24-hour form and the minute.
        return time.format("%d/%m %H:%M");
    }

    public static String getTodayCompact() {
        Time time = new Time(Time.getCurrentTimezone());
        time.setToNow();

        // The same fields as formatDate without separators, for use in file names; no server
        // offset is applied.
        return time.format("%d%m%Y");
    }

    // Monday-based index: Monday is 0, Sunday is 6
    public static int getWeekDayIndex(Context context) {
        Time time = getCurrentTime(context);
        int index;

        // Time.weekDay counts from Sunday as 0, so this switch moves Sunday to the end, and any
        // unexpected value falls back to Monday.
        switch (time.weekDay) {
            case Time.TUESDAY:
                index = 1;
                break;
            case Time.WEDNESDAY:
                index = 2;
                break;
            case Time.THURSDAY:
                index = 3;
                break;
            case Time.FRIDAY:
                index = 4;
                break;
            case Time.SATURDAY:
                index = 5;
                break;
            case Time.SUNDAY:
                index = 6;
                break;
            case Time.MONDAY:
            default:
                index = 0;
                break;
        }

        return index;
    }

    public static String getWeekDayName(Context context) {
        Time time = getCurrentTime(context);
        // Preset to Monday so that the default branch still returns a name.
        String dayName = context.getString(R.string.monday);

        switch (time.weekDay) {
            case Time.MONDAY:
                dayName = context.getString(R.string.monday);
                break;
            case Time.TUESDAY:
                dayName = context.getString(R.string.tuesday);
                break;
            case Time.WEDNESDAY:
                dayName = context.getString(R.string.wednesday);
                break;
            case Time.THURSDAY:
                dayName = context.getString(R.string.thursday);
                break;
            case Time.FRIDAY:
                dayName = context.getString(R.string.friday);
                break;
            case Time.SATURDAY:
                dayName = context.getString(R.string.saturday);
                break;
            case Time.SUNDAY:
                dayName = context.getString(R.string.sunday);
                break;
            default:
                break;
        }

        return dayName;
    }

    public static String getNowDateTime() {
        Time time = new Time(Time.getCurrentTimezone());
        time.setToNow();

        // %X adds the locale's time representation after the date.
        return time.format("%d/%m/%Y %X");
    }

    public static String getNowTime() {
        Time time = new Time(Time.getCurrentTimezone());
        time.setToNow();

        // %R gives the hour and minute in 24-hour form.
        return time.format("%R");
    }

    private static Time getCurrentTime(Context context) {
        Time time = new Time(Time.getCurrentTimezone());
        time.setToNow();

        ServerConfig serverConfig = new ServerConfig(context);
        // Shared by every method that takes a Context, so they all apply the same offset; a new
        // ServerConfig is built on each call.
        time.set(time.toMillis(true) + serverConfig.getCacheDuration());

        return time;
    }

    public static String getCurrentDate(Context context) {
        Time time = getCurrentTime(context);

        return time.format("%d/%m/%Y");
    }

    public static String getCurrentDateCompact(Context context) {
        Time time = getCurrentTime(context);

        return time.format("%d%m%Y");
    }
}
