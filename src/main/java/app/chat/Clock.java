/*
 * Checks millisecond timestamps against the current clock and turns them into chat display
 * strings. Each boolean check (today, yesterday, tomorrow, same week, last minute, expiry) reads
 * the current time on every call. The format methods try these checks in a fixed order and pick
 * either a pattern or a localized resource string. All patterns go through formatDate, which uses
 * the device's default time zone and locale. The duration helpers format in UTC instead, so a
 * millisecond count reads as elapsed minutes and seconds.
 */
package app.chat;

import android.content.Context;
import android.text.format.DateUtils;

import com.melvarex.dev.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Clock {

    /**
     * True when checkDate is later than the start of today, which is built by zeroing the hour,
     * minute and second of now. Any later moment also counts, including one on a future day, while
     * yesterday at 23:59 gives false.
     */
    public static boolean isToday(long checkDate) {
        Calendar afterCal = Calendar.getInstance();
        afterCal.setTimeInMillis(checkDate);
        Date after = afterCal.getTime();
        Calendar beforeCal = Calendar.getInstance();
        beforeCal.setTimeInMillis(System.currentTimeMillis());
        beforeCal.set(Calendar.HOUR_OF_DAY, 0);
        beforeCal.set(Calendar.MINUTE, 0);
        beforeCal.set(Calendar.SECOND, 0);
        Date before = beforeCal.getTime();
        if (after.compareTo(before) > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Adds 15 minutes to checkDate and tests whether now has reached that point, so a checkDate of
     * 10:00 gives false at 10:14 and true from 10:15.
     */
    public static boolean isFifteenMinutesPassed(long checkDate) {
        Calendar checkDateCalendar = Calendar.getInstance();
        checkDateCalendar.setTimeInMillis(checkDate);
        checkDateCalendar.add(Calendar.MINUTE, 15);
        Calendar today = Calendar.getInstance();
        today.setTimeInMillis(System.currentTimeMillis());
        return today.compareTo(checkDateCalendar) >= 0;
    }

    public static boolean isExpiredAfterDays(long checkDate, int days) {
        Calendar checkDateCalendar = Calendar.getInstance();
        checkDateCalendar.setTimeInMillis(checkDate);
        // Adding whole calendar days means that with days 2, a checkDate of Monday 09:00 expires
        // on Wednesday at 09:00 local time; a negative days value moves the deadline into the
        // past.
        checkDateCalendar.add(Calendar.DAY_OF_MONTH, days);
        Calendar today = Calendar.getInstance();
        today.setTimeInMillis(System.currentTimeMillis());
        return today.compareTo(checkDateCalendar) >= 0;
    }

    public static long getTimeInMillisAfterDays(int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTimeInMillis();
    }

    public static boolean isOlderThanOneDay(long checkDate) {
        // Uses a fixed 24-hour span of 86,400,000 ms rather than calendar days; a time exactly 24
        // hours old is not yet counted as older.
        if (checkDate < (System.currentTimeMillis() - 86400000L)) {
            return true;
        }
        return false;
    }

    public static boolean isYesterday(long inputDate) {
        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(inputDate);
        Calendar now = Calendar.getInstance();
        // Shifting now back one day before comparing year and day-of-year also covers January 1,
        // where yesterday falls on December 31 of the previous year.
        now.add(Calendar.DAY_OF_YEAR, -1);
        return now.get(Calendar.YEAR) == date.get(Calendar.YEAR)
                && now.get(Calendar.DAY_OF_YEAR) == date.get(Calendar.DAY_OF_YEAR);
    }

    public static boolean isTomorrow(long inputDate) {
        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(inputDate);
        Calendar now = Calendar.getInstance();
        now.add(Calendar.DAY_OF_YEAR, 1);
        return now.get(Calendar.YEAR) == date.get(Calendar.YEAR)
                && now.get(Calendar.DAY_OF_YEAR) == date.get(Calendar.DAY_OF_YEAR);
    }

    public static boolean isWithinLastMinute(long inputDate) {
        Calendar cal1 = Calendar.getInstance();
        cal1.setTimeInMillis(System.currentTimeMillis());
        Calendar cal2 = Calendar.getInstance();
        cal2.setTimeInMillis(inputDate);
        // True while inputDate plus one minute is still after now, which also holds for any future
        // timestamp.
        cal2.add(Calendar.MINUTE, 1);
        if (cal2.after(cal1)) {
            return true;
        }
        return false;
    }

    public static boolean isSameWeek(long inputDate) {
        Calendar cal = Calendar.getInstance();
        // WEEK_OF_YEAR follows the default locale's first day of the week, so a match needs both
        // the week number and the year to agree under that locale.
        int currentWeek = cal.get(Calendar.WEEK_OF_YEAR);
        int currentYear = cal.get(Calendar.YEAR);
        Calendar messageCal = Calendar.getInstance();
        messageCal.setTimeInMillis(inputDate);
        int messageWeek = messageCal.get(Calendar.WEEK_OF_YEAR);
        int messageYear = messageCal.get(Calendar.YEAR);
        if (currentWeek == messageWeek && currentYear == messageYear) {
            return true;
        }
        return false;
    }

    public static boolean isNextWeek(long inputDate) {
        Calendar cal = Calendar.getInstance();
        int currentWeek = cal.get(Calendar.WEEK_OF_YEAR);
        int currentYear = cal.get(Calendar.YEAR);
        Calendar messageCal = Calendar.getInstance();
        messageCal.setTimeInMillis(inputDate);
        int messageWeek = messageCal.get(Calendar.WEEK_OF_YEAR);
        int messageYear = messageCal.get(Calendar.YEAR);
        // The message week must be exactly one more than the current week within the same year, so
        // week 10 now matches only week 11.
        if (currentWeek == messageWeek - 1 && currentYear == messageYear) {
            return true;
        }
        return false;
    }

    public static String formatChatDate(Context context, long inputDate) {
        // Checks run in order: the time for today (and, through isToday, for later times), then
        // the yesterday string, then the weekday name within this week, and otherwise the full
        // date.
        if (isToday(inputDate)) {
            return formatDate(inputDate, "HH:mm");
        } else if (isYesterday(inputDate)) {
            return context.getString(R.string.yesterday);
        } else if (isSameWeek(inputDate)) {
            return formatDate(inputDate, "EEEE");
        }

        return formatDate(inputDate, "dd.MM.yyyy");
    }

    public static String formatMessageTime(long inputDate) {
        // Uses the platform's exact-day DateUtils.isToday, so future days beyond tomorrow fall
        // through to the week or date branches.
        if (DateUtils.isToday(inputDate)) {
            return formatDate(inputDate, "HH:mm");
        } else if (isTomorrow(inputDate)) {
            return formatDate(inputDate, "HH:mm");
        } else if (isSameWeek(inputDate)) {
            return formatDate(inputDate, "EEEE HH:mm");
        }
        return formatDate(inputDate, "dd.MM.yyyy");
    }

    public static String formatDate(Long timestamp, String format) {
        // A new formatter is created on each call, so no SimpleDateFormat instance is shared.
        // format receives the boxed Long as a Number and reads it as epoch milliseconds.
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        return sdf.format(timestamp);
    }

    public static String getDayName(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault());
    }

    public static Long currentTimeMillis() {
        try {
            return System.currentTimeMillis();
        } catch (Exception e) {
        }
        return null;
    }

    public static String formatDateTimeRelative(Context context, long inputDate) {
        // The last-minute check must come first, because such a time would also pass isToday; for
        // example, 09:15 earlier today gives the today string, a space and "09:15".
        if (isWithinLastMinute(inputDate)) {
            return context.getString(R.string.justnow);
        } else if (isToday(inputDate)) {
            return context.getString(R.string.today)
                    .concat(" ")
                    .concat(formatDate(inputDate, "HH:mm"));
        } else if (isYesterday(inputDate)) {
            return context.getString(R.string.yesterday)
                    .concat(" ")
                    .concat(formatDate(inputDate, "HH:mm"));
        }
        return formatDate(inputDate, "dd.MM.yyyy HH:mm");
    }

    public static String formatDateRelative(Context context, long inputDate) {
        if (isWithinLastMinute(inputDate)) {
            return context.getString(R.string.justnow);
        } else if (isToday(inputDate)) {
            return context.getString(R.string.today);
        } else if (isYesterday(inputDate)) {
            return context.getString(R.string.yesterday);
        }
        return formatDate(inputDate, "dd.MM.yyyy");
    }

    public static String formatDuration(long inputDate) {
        SimpleDateFormat sdf = new SimpleDateFormat("mm:ss");
        // With UTC the epoch reads as 00:00, so the value shows as a duration. Hours wrap, so
        // 3,725,000 ms (62 min 5 s) gives "02:05".
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(inputDate);
    }

    public static String formatDurationText(long inputDate) {
        String input = formatDuration(inputDate);
        String output;
        // A "00" minute part selects the seconds: 7,000 ms gives "00:07" and then "7 saniye".
        // Otherwise only the minutes are kept, so 65,000 ms gives "1 dakika".
        if (input.startsWith("00")) {
            input = input.substring(3, 5);
            if (input.startsWith("0")) {
                output = input.substring(1, 2) + " saniye";
            } else {
                output = input + " saniye";
            }
        } else {
            input = input.substring(0, 2);
            if (input.startsWith("0")) {
                output = input.substring(1, 2) + " dakika";
            } else {
                output = input + " dakika";
            }
        }
        return output;
    }
}
