// Stand-in for the tax base module's DateUtils: date arithmetic in the local zone. Period starts are
// at midnight, period ends at 23:59:59 of their last day.
package kd.taxc.bdtaxr.common.util.date;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {

    private static final String YYYY_MM_DD = "yyyy-MM-dd";

    private static Date add(Date date, int field, int amount) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(field, amount);
        return calendar.getTime();
    }

    /** The first day of the span of the given number of months that holds the date. */
    private static Date firstDateOf(Date date, int months) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(trunc(date));
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH) / months * months);
        return calendar.getTime();
    }

    private static Date lastDateOf(Date date, int months) {
        return new Date(addMonth(firstDateOf(date, months), months).getTime() - 1000L);
    }

    public static Date addMonth(Date date, int months) {
        return add(date, Calendar.MONTH, months);
    }

    public static Date addYear(Date date, int years) {
        return add(date, Calendar.YEAR, years);
    }

    public static Date getFirstDateOfMonth(Date date) {
        return firstDateOf(date, 1);
    }

    public static Date getLastDateOfMonth(Date date) {
        return lastDateOf(date, 1);
    }

    public static Date getFirstDateOfSeason(Date date) {
        return firstDateOf(date, 3);
    }

    public static Date getLastDateOfSeason(Date date) {
        return lastDateOf(date, 3);
    }

    public static Date getFirstDateOfYear(Date date) {
        return firstDateOf(date, 12);
    }

    public static Date getLastDateOfYear(Date date) {
        return lastDateOf(date, 12);
    }

    /** The date at midnight. */
    public static Date trunc(Date date) {
        return stringToDate(format(date));
    }

    public static Date getDayFirst(Date date) {
        return trunc(date);
    }

    public static String format(Date date) {
        return format(date, YYYY_MM_DD);
    }

    public static String format(Date date, String pattern) {
        return new SimpleDateFormat(pattern).format(date);
    }

    public static Date stringToDate(String text) {
        return stringToDate(text, YYYY_MM_DD);
    }

    /** Reads the leading date of the text by the pattern; what follows it is ignored. */
    public static Date stringToDate(String text, String pattern) {
        try {
            return new SimpleDateFormat(pattern).parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(text, e);
        }
    }
}
