/*
 * Names the report period types and turns one into its first and last Persian calendar dates.
 */
package ir.pritevel.khaneyema;

import android.content.Context;

public class DateType {

    public static final int DAY = 0;
    public static final int WEEK = 1;
    public static final int MONTH = 2;
    public static final int YEAR = 3;
    public static final int CUSTOM = 4;

    /**
     * Returns [start, end]. For DAY both slots hold the same object, and for CUSTOM or an unknown
     * type both stay null, so callers fill custom ranges themselves.
     */
    public static PersianCalendar[] getDatePeriod(int dateType) {

        PersianCalendar[] dates = new PersianCalendar[2];
        PersianCalendar today = PersianCalendar.getNow();

        if (dateType == DAY) {
            dates[0] = today;
            dates[1] = today;
        } else if (dateType == WEEK) {
            dates[0] = today.getBeginningOfCurrentWeek();
            dates[1] = today.getEndOfCurrentWeek();
        } else if (dateType == MONTH) {
            dates[0] = today.getBeginningOfCurrentMonth();
            dates[1] = today.getEndOfCurrentMonth();
        } else if (dateType == YEAR) {
            dates[0] = today.getBeginningOfCurrentYear();
            dates[1] = today.getEndOfCurrentYear();
        }
        return dates;
    }

    public static String getName(Context context, int dateType) {
        // The type is used directly as an index into R.array.date_period, so the array's order
        // must match the constants 0 to 4.
        String[] dateStr = context.getResources().getStringArray(R.array.date_period);
        return dateStr[dateType];
    }
}
