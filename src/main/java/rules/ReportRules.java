package rules;

/**
 * Which months fall under the simplified report: no placements, videos or return visits, and
 * hours only for pioneers. Months are 0-based.
 */
public final class ReportRules {
    /**
     * The first simplified month, March 2023 (month 2): the month from which PioneerHoursFragment
     * applies the 2023 pioneer rates.
     */
    private static final int FIRST_SIMPLIFIED_MONTH = toMonth(2023, 2);

    private ReportRules() {
    }

    /**
     * One number per month that keeps the calendar order, e.g. 2023 month 2 gives 24278.
     */
    public static int toMonth(int year, int month) {
        return year * 12 + month;
    }

    public static boolean isSimplifiedMonth(int monthIndex) {
        return monthIndex >= FIRST_SIMPLIFIED_MONTH;
    }

    public static boolean isSimplifiedPeriod(int year, int month) {
        return isSimplifiedMonth(toMonth(year, month));
    }
}
