/*
 * Checks the month rule in ReportRules (months counted from 0) and MinuteCalc.overlapMinutes,
 * which gives the part of the credit minutes that the service minutes still lack against the
 * month's required hours.
 */
package calc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import rules.ReportRules;

public class MinuteCalcTest {

    @Test
    public void simplifiedReportStartsInMarch2023() {
        assertFalse(ReportRules.isSimplifiedPeriod(2023, 1));
        assertTrue(ReportRules.isSimplifiedMonth(ReportRules.toMonth(2023, 2)));
        assertTrue(ReportRules.isSimplifiedPeriod(2024, 0));
    }

    @Test
    public void creditFillsOnlyWhatTheServiceLacks() {
        // 40 h of service leaves 10 h to the 50 h the numbers imply for these months, so only 600
        // of the 900 credit minutes count.
        assertEquals(600, MinuteCalc.overlapMinutes(40 * 60, 15 * 60, 2024, 0));
        // 150 min is far below the requirement, so all 75 credit minutes count.
        assertEquals(75, MinuteCalc.overlapMinutes(150, 75, 2024, 0));
        // 60 h already passes the requirement, so no credit counts.
        assertEquals(0, MinuteCalc.overlapMinutes(60 * 60, 75, 2024, 0));
        // Before the simplified months the requirement is 70 h.
        assertEquals(900, MinuteCalc.overlapMinutes(45 * 60, 15 * 60, 2022, 5));
        // 50 h minus 45 h leaves 5 h, so only 300 of the 900 credit minutes count.
        assertEquals(300, MinuteCalc.overlapMinutes(45 * 60, 15 * 60, 2024, 5));
    }
}
