/*
 * Gives AppUtils its icons as drawable resource ids, fixed once in the static block when the class
 * is first used. Each field points at one drawable of this app, so changing an icon means changing
 * only its assignment here.
 */
package base;

import com.service.reports.R;

public abstract class Drawables {
    /**
     * Icons of AppUtils: the dialog icons, tinted with the accent colour, and the icons of the
     * other apps it promotes.
     */
    public static final int icAlert;
    public static final int icDefault;
    public static final int icMeetingSchedule;
    public static final int icRelatorios;
    public static final int icSecretary;
    public static final int icServiceReports;
    public static final int icTerritory;
    public static final int icToolmaps;
    public static final int icWarning;
    public static final int icWaterMeter;

    static {
        // Each value is an R id, so the drawable itself is loaded through a Context.
        icAlert = R.drawable.ic_alert;
        icDefault = R.drawable.ic_default;
        icMeetingSchedule = R.drawable.ic_meeting_schedule;
        icRelatorios = R.drawable.ic_relatorios;
        icSecretary = R.drawable.ic_secretary;
        icServiceReports = R.drawable.ic_service_reports;
        icTerritory = R.drawable.ic_territory;
        icToolmaps = R.drawable.ic_toolmaps;
        icWarning = R.drawable.ic_warning;
        icWaterMeter = R.drawable.ic_water_meter;
    }
}
