package calc;

import rules.ReportRules;

/**
 * The credit that LDC time adds to a month's service time.
 */
public final class MinuteCalc {

    private MinuteCalc() {
    }

    /**
     * The LDC minutes credited for the month: only what the service time lacks to reach the
     * monthly requirement is credited, and never more than the LDC time. The requirement is 50 h
     * in simplified months and 70 h before. For example, 40 h of service and 15 h of LDC in 2024
     * give 10 h (600); 60 h of service give 0.
     */
    public static int overlapMinutes(int serviceMinutes, int ldcMinutes, int year, int month) {
        int required = (ReportRules.isSimplifiedPeriod(year, month) ? 50 : 70) * 60;
        return Math.max(0, Math.min(ldcMinutes, required - serviceMinutes));
    }
}
