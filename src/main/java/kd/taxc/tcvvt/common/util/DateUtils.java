/*
 * Date helpers built on the bdtaxr date utilities: formatting with a pattern, a day count between
 * two dates, and a test of whether a start and end date cover exactly one whole month, quarter or
 * year.
 */
package kd.taxc.tcvvt.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

import static kd.taxc.bdtaxr.common.util.date.DateUtils.getFirstDateOfMonth;
import static kd.taxc.bdtaxr.common.util.date.DateUtils.getFirstDateOfSeason;
import static kd.taxc.bdtaxr.common.util.date.DateUtils.getFirstDateOfYear;
import static kd.taxc.bdtaxr.common.util.date.DateUtils.getLastDateOfMonth;
import static kd.taxc.bdtaxr.common.util.date.DateUtils.getLastDateOfSeason;
import static kd.taxc.bdtaxr.common.util.date.DateUtils.getLastDateOfYear;
import static kd.taxc.bdtaxr.common.util.date.DateUtils.trunc;

public class DateUtils {

    private static final long DAY_MILLIS = 24 * 60 * 60 * 1000L;

    public static String format(Date date, String pattern) {
        // A new SimpleDateFormat is made on each call because its instances keep mutable state
        // between uses.
        return new SimpleDateFormat(pattern).format(date);
    }

    /**
     * Whole days from the start date to the end date.
     */
    public static int getDayDiff(Date startDate, Date endDate) {
        // trunc is applied to both ends before subtracting. The quotient is rounded, so a day of
        // 23 or 25 hours still counts as one. For example, 2025-01-01 to 2025-01-31 gives 30, and
        // an end before the start gives a negative count.
        return (int) Math.round((trunc(endDate).getTime() - trunc(startDate).getTime()) / (double) DAY_MILLIS);
    }

    /**
     * True when the two dates span exactly one calendar month, quarter or year ("month", "season",
     * "year").
     */
    public static boolean validDateRange(String taxLimit, Date startDate, Date endDate) {
        Date first;
        Date last;
        // A null or unknown taxLimit falls through to false, because "month".equals(null) is
        // false.
        if ("month".equals(taxLimit)) {
            first = getFirstDateOfMonth(startDate);
            last = getLastDateOfMonth(startDate);
        } else if ("season".equals(taxLimit)) {
            first = getFirstDateOfSeason(startDate);
            last = getLastDateOfSeason(startDate);
        } else if ("year".equals(taxLimit)) {
            first = getFirstDateOfYear(startDate);
            last = getLastDateOfYear(startDate);
        } else {
            return false;
        }
        // For "month", a start of 2025-02-01 and an end of 2025-02-28 give true. An end of
        // 2025-03-01 or a start of 2025-02-02 gives false.
        return first.equals(trunc(startDate)) && trunc(last).equals(trunc(endDate));
    }
}
