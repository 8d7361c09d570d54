package com.service.common;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Static helpers for dates, months and durations. Months are 0-based, as in Calendar.MONTH, and
 * the service year runs from month 8 of one year to month 7 of the next.
 */
public final class CommonUtils {
    /**
     * The first month of the service year. Months below it belong to the service year that
     * started the calendar year before.
     */
    private static final int SERVICE_YEAR_START = 8;

    private CommonUtils() {
    }

    public static DateValue today() {
        return new DateValue(Calendar.getInstance());
    }

    public static DateValue now() {
        return today();
    }

    public static DateValue currentDate() {
        return today();
    }

    /**
     * Now in epoch seconds, the unit of every stored time.
     */
    public static long currentTime() {
        return System.currentTimeMillis() / 1000L;
    }

    public static DateFormat getDateFormat(Context context) {
        return android.text.format.DateFormat.getDateFormat(context);
    }

    public static String formatDay(Context context, DateValue date) {
        return date.formatDate(context);
    }

    /**
     * The month name and the year, e.g. "March 2024" for month 2.
     */
    public static String formatMonth(Context context, int month, int year) {
        return formatPattern("LLLL yyyy", new DateValue(year, month, 1));
    }

    public static String monthYearLabel(Context context, int month, int year) {
        return formatMonth(context, month, year);
    }

    public static String formatDate(Context context, int month, int year) {
        return formatMonth(context, month, year);
    }

    public static String getMonthLabel(Context context, int month, String year) {
        return formatMonth(context, month, Integer.parseInt(year));
    }

    /**
     * The month name alone, e.g. "January" for month 0.
     */
    public static String monthName(Context context, int month) {
        return formatPattern("LLLL", new DateValue(2000, month, 1));
    }

    public static String formatMonthName(Context context, int month) {
        return monthName(context, month);
    }

    public static String getName(Context context, int month) {
        return monthName(context, month);
    }

    /**
     * The title of a return-visit list period, as ReportDatabase filters it: mode 1 is the week
     * from the date, 2 the months from the date's month on, 3 the month and 5 the calendar year.
     */
    public static String formatTitle(Context context, DateValue date, int mode) {
        switch (mode) {
            case 1:
                DateValue end = date.copy();
                end.addDays(6);
                return date.getLabel(context) + " - " + end.getLabel(context);
            case 2:
                return date.format(context) + " -";
            case 5:
                return String.valueOf(date.year);
            default:
                return date.format(context);
        }
    }

    /**
     * The title of a report grouping. Groups 5 (year) and 10 (service years) show the service
     * year; months, weeks and days show the month they step through.
     */
    public static String getGroupLabel(Context context, DateValue date, int group) {
        if (group == 5 || group == 10) {
            return date.getServiceYearLabel();
        }
        return date.format(context);
    }

    /**
     * Opens a date picker on the given date, or on today when the date is empty. The picker's
     * month is 0-based too, so it goes through unchanged.
     */
    public static void showDatePicker(Activity activity, DatePickerDialog.OnDateSetListener listener, DateValue date) {
        DateValue shown = date == null || date.isEmpty() ? today() : date;
        new DatePickerDialog(activity, listener, shown.year, shown.month, shown.day).show();
    }

    private static String formatPattern(String pattern, DateValue date) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date.toCalendar().getTime());
    }

    /**
     * A calendar date. year 0 marks an empty date: month 0 is January, so the month cannot tell.
     * The fields are written directly by callers; the add methods roll over like Calendar.
     */
    public static class DateValue {
        public int year;
        public int month;
        public int day;

        public DateValue() {
        }

        public DateValue(int year, int month, int day) {
            this.year = year;
            this.month = month;
            this.day = day;
        }

        public DateValue(Bundle bundle) {
            this(bundle, "");
        }

        /**
         * Reads the keys "Year", "Month" and "Day" with the suffix appended, e.g. "YearNext". Missing
         * keys give an empty date.
         */
        public DateValue(Bundle bundle, String suffix) {
            this(bundle.getInt("Year" + suffix), bundle.getInt("Month" + suffix), bundle.getInt("Day" + suffix));
        }

        public DateValue(Cursor cursor) {
            this(cursor, "");
        }

        /**
         * Reads the columns "Year", "Month" and "Day" with the suffix appended. NULL columns give an
         * empty date.
         */
        public DateValue(Cursor cursor, String suffix) {
            this(readInt(cursor, "Year" + suffix), readInt(cursor, "Month" + suffix), readInt(cursor, "Day" + suffix));
        }

        private DateValue(Calendar calendar) {
            set(calendar);
        }

        private static int readInt(Cursor cursor, String column) {
            int index = cursor.getColumnIndex(column);
            return index < 0 || cursor.isNull(index) ? 0 : cursor.getInt(index);
        }

        private void set(Calendar calendar) {
            year = calendar.get(Calendar.YEAR);
            month = calendar.get(Calendar.MONTH);
            day = calendar.get(Calendar.DAY_OF_MONTH);
        }

        public DateValue copy() {
            return new DateValue(year, month, day);
        }

        public DateValue toDateValue() {
            return copy();
        }

        public boolean isEmpty() {
            return year == 0;
        }

        /**
         * Local midnight of this date.
         */
        public Calendar toCalendar() {
            Calendar calendar = Calendar.getInstance();
            calendar.clear();
            calendar.set(year, month, day);
            return calendar;
        }

        private void add(int field, int amount) {
            Calendar calendar = toCalendar();
            calendar.add(field, amount);
            set(calendar);
        }

        public void addDays(int days) {
            add(Calendar.DAY_OF_MONTH, days);
        }

        public void addWeeks(int weeks) {
            addDays(weeks * 7);
        }

        /**
         * A day past the end of the new month is cut to its last day, e.g. January 31 plus one
         * month gives the last day of February.
         */
        public void addMonths(int months) {
            add(Calendar.MONTH, months);
        }

        public void addYears(int years) {
            add(Calendar.YEAR, years);
        }

        public void setDay(int day) {
            this.day = day;
        }

        /**
         * Moves the date by the given number of months, as addMonths does.
         */
        public void setMonth(int months) {
            addMonths(months);
        }

        /**
         * 0 = Sunday ... 6 = Saturday.
         */
        public int dayOfWeek() {
            return toCalendar().get(Calendar.DAY_OF_WEEK) - 1;
        }

        /**
         * The year in which this date's service year starts.
         */
        public int serviceYear() {
            return month >= SERVICE_YEAR_START ? year : year - 1;
        }

        public int getServiceYear() {
            return serviceYear();
        }

        public int getSeasonStartYear() {
            return serviceYear();
        }

        public int getYear() {
            return serviceYear();
        }

        /**
         * The service year as "Y - Y+1", e.g. "2023 - 2024" for March 2024.
         */
        public String getServiceYearLabel() {
            int start = serviceYear();
            return start + " - " + (start + 1);
        }

        private int compareTo(DateValue other) {
            if (year != other.year) {
                return year < other.year ? -1 : 1;
            }
            if (month != other.month) {
                return month < other.month ? -1 : 1;
            }
            return Integer.compare(day, other.day);
        }

        public boolean isBefore(DateValue other) {
            return compareTo(other) < 0;
        }

        public boolean isAfter(DateValue other) {
            return compareTo(other) > 0;
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof DateValue && compareTo((DateValue) other) == 0;
        }

        @Override
        public int hashCode() {
            return (year * 12 + month) * 31 + day;
        }

        public boolean isSame(DateValue other) {
            return equals(other);
        }

        public boolean isSameAs(DateValue other) {
            return equals(other);
        }

        public boolean isSameDate(DateValue other) {
            return equals(other);
        }

        public boolean equalsValue(DateValue other) {
            return equals(other);
        }

        public void saveTo(Bundle bundle) {
            saveTo(bundle, "");
        }

        /**
         * Writes the keys that the Bundle constructor with the same suffix reads.
         */
        public void saveTo(Bundle bundle, String suffix) {
            bundle.putInt("Year" + suffix, year);
            bundle.putInt("Month" + suffix, month);
            bundle.putInt("Day" + suffix, day);
        }

        public void saveToBundle(Bundle bundle) {
            saveTo(bundle);
        }

        public void applyTo(Bundle bundle) {
            saveTo(bundle);
        }

        public void writeTo(Bundle bundle) {
            saveTo(bundle);
        }

        public void putInto(Bundle bundle) {
            saveTo(bundle);
        }

        /**
         * Writes the same keys as extras, read back with new DateValue(intent.getExtras()).
         */
        public void saveTo(Intent intent) {
            intent.putExtra("Year", year);
            intent.putExtra("Month", month);
            intent.putExtra("Day", day);
        }

        public void putInto(Intent intent) {
            saveTo(intent);
        }

        public void writeTo(Intent intent) {
            saveTo(intent);
        }

        /**
         * The weekday name, e.g. "Monday".
         */
        public String getDayName(Context context) {
            return formatPattern("EEEE", this);
        }

        public String getDayOfWeek(Context context) {
            return getDayName(context);
        }

        public String formatDayOfWeek(Context context) {
            return getDayName(context);
        }

        public String firstName(Context context) {
            return getDayName(context);
        }

        public String formatWith(DateFormat format) {
            return format.format(toCalendar().getTime());
        }

        /**
         * The date in the user's date format.
         */
        public String formatDate(Context context) {
            return formatWith(getDateFormat(context));
        }

        public String getShortDate(Context context) {
            return formatDate(context);
        }

        public String toDateString(Context context) {
            return formatDate(context);
        }

        public String formatDisplay(Context context) {
            return formatDate(context);
        }

        public String lastName(Context context) {
            return formatDate(context);
        }

        public String toShortString(Context context) {
            return formatDate(context);
        }

        public String getLabel(Context context) {
            return formatDate(context);
        }

        public String toLongString(Context context) {
            return formatWith(android.text.format.DateFormat.getLongDateFormat(context));
        }

        /**
         * The label of this date's month, e.g. "March 2024".
         */
        public String format(Context context) {
            return formatMonth(context, month, year);
        }

        public String getMonthName(Context context) {
            return format(context);
        }

        public String toDisplayString(Context context) {
            return format(context);
        }

        /**
         * The label of this date's service year, used in place of format for service-year reports.
         */
        public String toKey() {
            return getServiceYearLabel();
        }

        /**
         * The month as "yyyy-MM" with a 1-based month, safe in a file name, e.g. "2024-03".
         */
        public String fileSuffix() {
            return String.format(Locale.US, "%04d-%02d", year, month + 1);
        }

        @Override
        public String toString() {
            return String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, day);
        }
    }

    /**
     * A duration in hours, minutes and seconds. Every constructor and add normalise it, so minutes
     * and seconds stay within 0..59 in size and all parts carry the sign of the whole: -45 minutes
     * is 0 hours and -45 minutes.
     */
    public static class ChronoTime {
        public int hours;
        public int minutes;
        public int seconds;
        private int tenths;

        public ChronoTime(int totalMinutes) {
            this(0, totalMinutes);
        }

        /**
         * Minutes above 59 carry into hours: (1, 75) gives 2 hours 15 minutes.
         */
        public ChronoTime(int hours, int minutes) {
            this(hours, minutes, 0);
        }

        public ChronoTime(int hours, int minutes, int seconds) {
            setSeconds(((long) hours * 60 + minutes) * 60 + seconds);
        }

        /**
         * The fourth part is tenths of a second, as the stopwatch counts them.
         */
        public ChronoTime(int hours, int minutes, int seconds, int tenths) {
            this(hours, minutes, seconds);
            this.tenths = tenths;
        }

        /**
         * Parses "H:mm", e.g. "10:00" or "-0:30". A text without a colon is whole hours.
         */
        public ChronoTime(String text) {
            String value = text.trim();
            boolean negative = value.startsWith("-");
            if (negative) {
                value = value.substring(1).trim();
            }
            int colon = value.indexOf(':');
            int hourPart = colon < 0 ? Integer.parseInt(value) : Integer.parseInt(value.substring(0, colon).trim());
            int minutePart = colon < 0 ? 0 : Integer.parseInt(value.substring(colon + 1).trim());
            int total = hourPart * 60 + minutePart;
            setSeconds((negative ? -total : total) * 60L);
        }

        private void setSeconds(long total) {
            hours = (int) (total / 3600);
            minutes = (int) (total / 60 % 60);
            seconds = (int) (total % 60);
        }

        private long totalSeconds() {
            return ((long) hours * 60 + minutes) * 60 + seconds;
        }

        /**
         * Adds in place, borrowing across the hour: 1:10 plus (0, -20) gives 0:50.
         */
        public void add(int hours, int minutes) {
            setSeconds(totalSeconds() + ((long) hours * 60 + minutes) * 60);
        }

        public int totalMinutes() {
            return hours * 60 + minutes;
        }

        public int getTotalMinutes() {
            return totalMinutes();
        }

        public long toMillis() {
            return totalSeconds() * 1000 + tenths * 100L;
        }

        public long getMillis() {
            return toMillis();
        }

        /**
         * The sign of the duration: -1, 0 or 1.
         */
        public int status() {
            return Long.signum(totalSeconds());
        }

        public boolean isZero() {
            return status() == 0;
        }

        public boolean isEmpty() {
            return isZero();
        }

        public boolean isNegative() {
            return status() < 0;
        }

        /**
         * True when nothing is missing, i.e. the value is not below zero.
         */
        public boolean isComplete() {
            return !isNegative();
        }

        private String sign() {
            return isNegative() ? "-" : "";
        }

        /**
         * The duration as shown in the cards, e.g. "1h45" or "2h00".
         */
        public String format(Context context) {
            return format(context, true);
        }

        /**
         * The shown form "1h45" when verbose, else the editable "1:45".
         */
        public String format(Context context, boolean verbose) {
            return verbose ? String.format(Locale.US, "%s%dh%02d", sign(), Math.abs(hours), Math.abs(minutes)) : formatted();
        }

        public String toText(Context context) {
            return format(context);
        }

        /**
         * "H:mm", e.g. "1:45" or "-0:30".
         */
        public String formatted() {
            return String.format(Locale.US, "%s%d:%02d", sign(), Math.abs(hours), Math.abs(minutes));
        }

        /**
         * "H:mm:ss", the stopwatch text.
         */
        public String toDisplayString() {
            return String.format(Locale.US, "%s%d:%02d:%02d", sign(), Math.abs(hours), Math.abs(minutes), Math.abs(seconds));
        }
    }

    /**
     * A selected chart entry: the period's date and the grouping type it was drawn with.
     */
    public static class DataItem {
        public DateValue value;
        public int type;

        public DataItem(DateValue value, int type) {
            this.value = value;
            this.type = type;
        }
    }

    /**
     * A date filter for DbAdapter. start is the date given; end is empty unless a caller sets it
     * for the two-bound types 101 and 102.
     */
    public static class DateFilter {
        public int type;
        public DateValue start;
        public DateValue end = new DateValue();

        public DateFilter(DateValue date, int type) {
            this.start = date;
            this.type = type;
        }
    }
}
