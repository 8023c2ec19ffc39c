/*
 * Static helpers for converting between date strings, Date objects, Calendar fields and epoch
 * timestamps, and for building display text from them. Some helpers work in epoch seconds
 * (parseToSeconds, formatSeconds, getEndOfTodayTimestamp) and others in milliseconds (startOfDay,
 * formatHourMinute, the relative formatters), and convertTime can lift a seconds value into
 * milliseconds first. The relative formatters compare a timestamp with the current Calendar and
 * pick a string resource through the Context, using dayOfWeek and getWeekdayName with Monday as 1
 * and Sunday as 7. All Calendar and SimpleDateFormat work uses the device default time zone.
 */
package com.obsalin.watch2.Iflytek.Helper;

import android.content.Context;

import com.obsalin.watch2.Iflytek.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DateUtil {

    /**
     * Shared "yyyy-MM-dd HH:mm:ss" formatter; getEndOfTodayTimestamp parses its built string with
     * it.
     */
    public static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * getTodayDate formats with this one; the local variable of the same name in
     * getEndOfTodayTimestamp shadows it.
     */
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Orders calendars by calendar day only, year first and then day of year, so time of day is
     * ignored. Example: 31 Dec 2023 23:00 against 1 Jan 2024 00:10 gives -1 from the year check,
     * and two times on the same date give 0.
     */
    public static Comparator<Calendar> calendarDayComparator = new Comparator<Calendar>() {

        @Override
        public int compare(Calendar c1, Calendar c2) {
            return compareDays(c1, c2);
        }

        public int compareDays(final Calendar c1, final Calendar c2) {
            int year1 = c1.get(Calendar.YEAR);
            int day1 = c1.get(Calendar.DAY_OF_YEAR);
            int year2 = c2.get(Calendar.YEAR);
            int day2 = c2.get(Calendar.DAY_OF_YEAR);

            if (year1 < year2) {
                return -1;
            } else if (year1 > year2) {
                return 1;
            } else if (day1 < day2) {
                return -1;
            } else if (day1 > day2) {
                return 1;
            } else {
                return 0;
            }
        }
    };

    /**
     * Picks the pattern from the input length alone; the eight lengths (4, 7, 10, 13, 16, 19, 8,
     * 5) all differ, so at most one branch runs. Returns null for any other length, for text that
     * fails to parse, and for null input, since the NullPointerException from isEmpty lands in the
     * catch. Time-only inputs such as "08:30" yield that time on 1 January 1970 in the default
     * zone.
     */
    public static Date parseDate(String strDate) {
        Date date = null;
        try {
            if (!strDate.isEmpty()) {
                if (strDate.length() == "yyyy".length()) {
                    date = new SimpleDateFormat("yyyy", Locale.getDefault()).parse(strDate);
                } else if (strDate.length() == "yyyy-MM".length()) {
                    date = new SimpleDateFormat("yyyy-MM", Locale.getDefault()).parse(strDate);
                } else if (strDate.length() == "yyyy-MM-dd".length()) {
                    date = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(strDate);
                } else if (strDate.length() == "yyyy-MM-dd HH".length()) {
                    date = new SimpleDateFormat("yyyy-MM-dd HH", Locale.getDefault()).parse(strDate);
                } else if (strDate.length() == "yyyy-MM-dd HH:mm".length()) {
                    date = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).parse(strDate);
                } else if (strDate.length() == "yyyy-MM-dd HH:mm:ss".length()) {
                    date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(strDate);
                } else if (strDate.length() == "HH:mm:ss".length()) {
                    date = new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).parse(strDate);
                } else if (strDate.length() == "HH:mm".length()) {
                    date = new SimpleDateFormat("HH:mm", Locale.getDefault()).parse(strDate);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return date;
    }

    /**
     * Returns the parsed instant as whole epoch seconds in text, e.g. "1700000000"; integer
     * division drops the milliseconds, and an unparseable string gives null.
     */
    public static String parseToSecondsString(String timeString, SimpleDateFormat format) {
        String seconds = null;
        try {
            Date date = format.parse(timeString);
            seconds = String.valueOf(date.getTime() / 1000);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return seconds;
    }

    /**
     * Same conversion as parseToSecondsString but numeric; a parse failure returns 0.
     */
    public static long parseToSeconds(String timeString, SimpleDateFormat format) {
        long seconds = 0;
        try {
            Date date = format.parse(timeString);
            seconds = date.getTime() / 1000;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return seconds;
    }

    /**
     * Takes epoch seconds as text; a value Long.parseLong rejects, null included, is logged and
     * treated as 0, so the result is the epoch instant in the given pattern.
     */
    public static String formatSecondsString(String seconds, SimpleDateFormat simpleDateFormat) {
        long secondsLong = 0;
        try {
            secondsLong = Long.parseLong(seconds);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return simpleDateFormat.format(new Date(secondsLong * 1000));
    }

    public static String formatSeconds(long seconds, SimpleDateFormat simpleDateFormat) {
        // Date expects milliseconds, hence the multiplication by 1000.
        return simpleDateFormat.format(new Date(seconds * 1000));
    }

    public static String getTodayDate() {
        Calendar today = Calendar.getInstance();
        return dateFormat.format(today.getTime());
    }

    /**
     * Digits and colons are not pattern letters, so formatting prints today's date followed by a
     * literal 23:59:59; parsing that back with dateTimeFormat yields today's last second, returned
     * in epoch seconds. Any failure leaves 0.
     */
    public static long getEndOfTodayTimestamp() {
        Calendar today = Calendar.getInstance();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd 23:59:59");
        String dateStr = dateFormat.format(today.getTime());
        long timestamp = 0;
        try {
            timestamp = dateTimeFormat.parse(dateStr).getTime();
            timestamp /= 1000;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return timestamp;
    }

    /**
     * Input and output are epoch milliseconds; every field below the day is cleared, so
     * 14:35:12.250 on a date becomes 00:00:00.000 of that local date.
     */
    public static long startOfDay(long timestamp) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timestamp);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    /**
     * Moves the time to 23:59:59 of the same local day in epoch milliseconds; the millisecond
     * field of the input is kept as it was.
     */
    public static long endOfDay(long timestamp) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timestamp);
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        return cal.getTimeInMillis();
    }

    /**
     * Builds text from hour, minute and second counts with the suffixes 时, 分 and 秒; hours and
     * minutes are left out when zero, seconds always appear. Example: 3725 gives hours 1,
     * remainder 125, minutes 2, seconds 5, so 1时2分5秒; 45 gives 45秒.
     */
    public static String formatDuration(long second) {
        int hours = (int) second / 3600;
        long remainder = second - 3600 * hours;
        int minutes = (int) (remainder / 60);
        int seconds = (int) (remainder % 60);


        String duration = "";
        if (hours > 0) {
            duration += hours + "时";
        }

        if (minutes > 0) {
            duration += minutes + "分";
        }

        duration += seconds + "秒";
        return duration;
    }

    /**
     * Keeps the time of day of the timestamp but moves its date to 2 January 1970 (Calendar months
     * start at 0), so two results differ only by their times of day.
     */
    public static long getEpochDayOffset(long timestamp) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timestamp);
        cal.set(1970, 0, 2);
        return cal.getTimeInMillis();
    }

    public static String formatHourMinute(long timestamp) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timestamp);
        // Zero-pads both 24-hour fields, e.g. 9:05 gives "09:05" and 21:05 gives "21:05".
        return String.format(Locale.getDefault(), "%1$02d:%2$02d", cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
    }

    public static long secondsOfDay(long timestamp) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timestamp);
        // Seconds since local midnight, e.g. 01:02:03 gives 3600 + 120 + 3 = 3723; milliseconds
        // are ignored.
        return cal.get(Calendar.HOUR_OF_DAY) * 60 * 60 + cal.get(Calendar.MINUTE) * 60 + cal.get(Calendar.SECOND);
    }

    /**
     * Compares hour, then minute, then second, ignoring the date and milliseconds, and returns -1,
     * 0 or 1.
     */
    public static int compareTimeOfDay(Calendar c1, Calendar c2) {
        if (c1.get(Calendar.HOUR_OF_DAY) > c2.get(Calendar.HOUR_OF_DAY)) {
            return 1;
        } else if (c1.get(Calendar.HOUR_OF_DAY) < c2.get(Calendar.HOUR_OF_DAY)) {
            return -1;
        }

        if (c1.get(Calendar.MINUTE) > c2.get(Calendar.MINUTE)) {
            return 1;
        } else if (c1.get(Calendar.MINUTE) < c2.get(Calendar.MINUTE)) {
            return -1;
        }

        if (c1.get(Calendar.SECOND) > c2.get(Calendar.SECOND)) {
            return 1;
        } else if (c1.get(Calendar.SECOND) < c2.get(Calendar.SECOND)) {
            return -1;
        }

        return 0;
    }

    // dayOfWeek: 1 = Monday ... 7 = Sunday
    public static String getWeekdayName(Context ctx, int dayOfWeek) {
        // Any value outside 1 to 7 falls through to the empty string.
        switch (dayOfWeek) {
            case 1:
                return ctx.getString(R.string.monday);
            case 2:
                return ctx.getString(R.string.tuesday);
            case 3:
                return ctx.getString(R.string.wednesday);
            case 4:
                return ctx.getString(R.string.thursday);
            case 5:
                return ctx.getString(R.string.friday);
            case 6:
                return ctx.getString(R.string.saturday);
            case 7:
                return ctx.getString(R.string.sunday);

        }
        return "";
    }

    /**
     * Branch order: another year gives a full date; same day of year gives today; one day earlier
     * gives yesterday; up to six days earlier on a lower Monday-based weekday gives this_week plus
     * the weekday name; anything else gives month and day. Example: today Thursday (4), a Tuesday
     * two days earlier (2) gives this_week + Tuesday, while last Friday (5) is not below 4 and
     * shows month and day. Because the year check runs first, 31 December seen on 1 January shows
     * the full date.
     */
    public static String formatRelativeDate(Context ctx, long timestamp) {
        Calendar today = Calendar.getInstance();
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(timestamp);
        if (c.get(Calendar.YEAR) != today.get(Calendar.YEAR)) {
            // Calendar.MONTH is zero-based, hence the + 1.
            return ctx.getString(R.string.date_yyyy_mm_dd, c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
        }

        if (c.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR)) {
            return ctx.getString(R.string.today);
        } else if (c.get(Calendar.DAY_OF_YEAR) + 1 == today.get(Calendar.DAY_OF_YEAR)) {
            return ctx.getString(R.string.yesterday);
        } else if (today.get(Calendar.DAY_OF_YEAR) > c.get(Calendar.DAY_OF_YEAR)
                && today.get(Calendar.DAY_OF_YEAR) - c.get(Calendar.DAY_OF_YEAR) < 7
                && dayOfWeek(c.getTimeInMillis()) < dayOfWeek(today.getTimeInMillis())) {

            return ctx.getString(R.string.this_week) + getWeekdayName(ctx, dayOfWeek(timestamp));
        }

        return ctx.getString(R.string.date_mm_dd, c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
    }


    /**
     * Same branch order as formatRelativeDate with formatHourMinute appended to each result; for
     * today only the time is shown.
     */
    public static String formatRelativeDateTime(Context ctx, long timestamp) {
        Calendar today = Calendar.getInstance();
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(timestamp);

        if (c.get(Calendar.YEAR) != today.get(Calendar.YEAR)) {
            return ctx.getString(R.string.date_yyyy_mm_dd, c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH))
                    + " " + formatHourMinute(timestamp);
        }

        if (c.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR)) {
            return formatHourMinute(timestamp);
        } else if (c.get(Calendar.DAY_OF_YEAR) + 1 == today.get(Calendar.DAY_OF_YEAR)) {
            return ctx.getString(R.string.yesterday) + " " + formatHourMinute(timestamp);
        } else if (today.get(Calendar.DAY_OF_YEAR) > c.get(Calendar.DAY_OF_YEAR)
                && today.get(Calendar.DAY_OF_YEAR) - c.get(Calendar.DAY_OF_YEAR) < 7
                && dayOfWeek(c.getTimeInMillis()) < dayOfWeek(today.getTimeInMillis())) {

            return ctx.getString(R.string.this_week) + getWeekdayName(ctx, dayOfWeek(timestamp)) + " " + formatHourMinute(timestamp);
        }

        return ctx.getString(R.string.date_mm_dd, c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH))
                + " " + formatHourMinute(timestamp);
    }

    // 1 = Monday ... 7 = Sunday
    public static int dayOfWeek(long timestamp) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(timestamp);

        // Calendar numbers Sunday 1 to Saturday 7; subtracting 1 makes Monday 1 through Saturday 6
        // and leaves Sunday at 0, which is mapped to 7.
        int day = c.get(Calendar.DAY_OF_WEEK) - 1;
        return day >= 1 ? day : 7;
    }

    /**
     * Under an hour gives mm:ss, otherwise hh:mm:ss, and zero or negative input gives 00:00.
     * Example: 125 gives 02:05; 3725 is 62 minutes, so hours 1, minutes 2 and remaining seconds
     * 3725 - 3600 - 120 = 5, giving 01:02:05. From 100 hours (360000 seconds) on, the text is
     * capped at 99:59:59.
     */
    public static String formatSecondsClock(int seconds) {
        if (seconds <= 0) {
            return "00:00";
        }

        String cFormat;
        int minutes = seconds / 60;
        if (minutes < 60) {
            int remainSeconds = seconds % 60;
            String s = padTwoDigits(remainSeconds);
            cFormat = padTwoDigits(minutes) + ":" + s;
        } else {
            int hours = minutes / 60;
            if (hours > 99) {
                return "99:59:59";
            }

            minutes = minutes % 60;
            int remainSeconds = seconds - hours * 3600 - minutes * 60;
            cFormat = padTwoDigits(hours) + ":" + padTwoDigits(minutes) + ":" + padTwoDigits(remainSeconds);
        }

        return cFormat;
    }

    public static String padTwoDigits(int value) {
        // Pads 0 to 9 with a leading zero; negatives and values of 10 or more are returned as
        // plain digits, e.g. -5 stays "-5".
        return value >= 0 && value < 10 ? "0" + Integer.toString(value) : value + "";
    }

    /**
     * Another year gives an elapsed whole-day count (millisecond difference divided by 86400000).
     * On the same day, under a minute is just_now, under an hour is whole minutes ago, else the
     * HH:mm time. Yesterday and earlier days of the current Monday-based week follow
     * formatRelativeDate's rules with the time appended, and older dates in the year fall back to
     * days ago. Example: 90 seconds ago gives minutes_ago with 1.
     */
    public static String formatRelativeTime(Context ctx, long timestamp) {
        Calendar today = Calendar.getInstance();
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(timestamp);

        if (c.get(Calendar.YEAR) != today.get(Calendar.YEAR)) {
            return ctx.getString(R.string.days_ago, (today.getTimeInMillis() - c.getTimeInMillis()) / (1000 * 60 * 60 * 24));
        }

        if (c.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR)) {
            if (today.getTimeInMillis() - c.getTimeInMillis() < 1000 * 60) {
                return ctx.getString(R.string.just_now);
            } else if (today.getTimeInMillis() - c.getTimeInMillis() < 1000 * 60 * 60) {
                return ctx.getString(R.string.minutes_ago, (today.getTimeInMillis() - c.getTimeInMillis()) / (1000 * 60));
            }
            return formatHourMinute(timestamp);
        } else if (c.get(Calendar.DAY_OF_YEAR) + 1 == today.get(Calendar.DAY_OF_YEAR)) {
            return ctx.getString(R.string.yesterday) + " " + formatHourMinute(timestamp);
        } else if (today.get(Calendar.DAY_OF_YEAR) > c.get(Calendar.DAY_OF_YEAR)
                && today.get(Calendar.DAY_OF_YEAR) - c.get(Calendar.DAY_OF_YEAR) < 7
                && dayOfWeek(c.getTimeInMillis()) < dayOfWeek(today.getTimeInMillis())) {

            return ctx.getString(R.string.this_week) + getWeekdayName(ctx, dayOfWeek(timestamp)) + " " + formatHourMinute(timestamp);
        }

        return ctx.getString(R.string.days_ago, (today.getTimeInMillis() - c.getTimeInMillis()) / (1000 * 60 * 60 * 24));
    }

    public static String formatDateOrToday(Context ctx, long timestamp) {
        Calendar today = Calendar.getInstance();
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(timestamp);

        // Both year and day of year must match to count as today; any other timestamp gets the
        // full year-month-day resource.
        if (c.get(Calendar.YEAR) == today.get(Calendar.YEAR)
                && c.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR)) {

            return ctx.getString(R.string.today);
        }

        return ctx.getString(R.string.date_yyyy_mm_dd, c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
    }

    public static String formatFullDateTime(Context ctx, long timestamp) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(timestamp);

        // Passes year, one-based month, day, hour of day and minute to the date_time resource, in
        // that order.
        return ctx.getString(R.string.date_time, c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
                c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
    }

    public static String formatShortDate(Context ctx, long timestamp) {
        Calendar today = Calendar.getInstance();
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(timestamp);

        // The year is omitted only when it matches the current year.
        if (c.get(Calendar.YEAR) != today.get(Calendar.YEAR)) {
            return ctx.getString(R.string.date_yyyy_mm_dd, c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
        }

        return ctx.getString(R.string.date_mm_dd, c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
    }

    public static String formatDate(Date date, String format) {
        // A new formatter is built for each call with the default locale; an invalid pattern makes
        // the SimpleDateFormat constructor throw IllegalArgumentException.
        SimpleDateFormat format1 = new SimpleDateFormat(format, Locale.getDefault());
        return format1.format(date);
    }

    // Same as formatDate
    public static String format(Date date, String format) {
        return formatDate(date, format);
    }

    // A timestamp below 1e12 is taken as seconds and turned into milliseconds
    public static long convertTime(long timestamp) {
        // Example: 1700000000 becomes 1700000000000, while 1700000000000 and any value of 0 or
        // less are returned unchanged.
        return timestamp > 0 && timestamp < 1000000000000L ? timestamp * 1000L : timestamp;
    }

    // Display time of an event such as the last GPS fix: "just now", minutes ago, HH:mm, ...
    public static String formatTime(Context ctx, long timestamp) {
        return formatRelativeTime(ctx, timestamp);
    }

    /**
     * On a parse failure this returns a new Date holding the current time instead of null.
     */
    public static Date parseDateWithPattern(String dateStr, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        Date date;
        try {
            date = format.parse(dateStr);
        } catch (ParseException e) {
            date = new Date();
            e.printStackTrace();
        }

        return date;
    }

    // days use 1 = Monday ... 7 = Sunday
    public static String formatRepeatDays(Context context, List<Integer> days) {
        // A null list gives empty text; an empty list passes the shortcuts and the loop appends
        // nothing, so it also yields empty text.
        if (days == null) {
            return "";
        }

        // The shortcuts look only at list size and membership: any 7 entries give everyday,
        // exactly 6 and 7 give weekends, and 5 entries without 6 or 7 give workday.
        if (days.size() == 7) {
            return context.getString(R.string.everyday);
        }

        if (days.size() == 2 && days.contains(6) && days.contains(7)) {
            return context.getString(R.string.weekends);
        }

        if (days.size() == 5 && !days.contains(6) && !days.contains(7)) {
            return context.getString(R.string.workday);
        }

        StringBuilder stringBuilder = new StringBuilder();
        // Each entry gets the this_week prefix and then its weekday name; an entry outside 1 to 7
        // gets only the prefix.
        for (Integer day : days) {
            stringBuilder.append(context.getString(R.string.this_week));
            switch (day) {
                case 1:
                    stringBuilder.append(context.getString(R.string.monday));
                    break;
                case 2:
                    stringBuilder.append(context.getString(R.string.tuesday));
                    break;
                case 3:
                    stringBuilder.append(context.getString(R.string.wednesday));
                    break;
                case 4:
                    stringBuilder.append(context.getString(R.string.thursday));
                    break;
                case 5:
                    stringBuilder.append(context.getString(R.string.friday));
                    break;
                case 6:
                    stringBuilder.append(context.getString(R.string.saturday));
                    break;
                case 7:
                    stringBuilder.append(context.getString(R.string.sunday));
                    break;
            }
            // indexOf finds the first occurrence, so the separator follows every entry whose first
            // position is not the last index; e.g. [1, 3] gives this_week Monday、this_week
            // Wednesday.
            if (days.indexOf(day) != days.size() - 1) {
                stringBuilder.append("、");
            }
        }

        return stringBuilder.toString();
    }
}
