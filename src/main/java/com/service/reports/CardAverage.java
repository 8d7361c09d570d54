/*
 * Shows a card of period averages taken from a report request's chart data. bind first calls
 * isDisplayable, which also sets hideDetails. bindValue reads hideDetails later, so the
 * displayability check must run first on every bind. legacyFields is read from preferences at
 * construction and overrides the hiding of detail rows. reportInfo must be set before bind,
 * because bind reads its mode.
 */
package com.service.reports;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.service.common.CommonUtils;
import com.service.reports.preferences.GeneralPreference;

import java.util.Locale;

public class CardAverage extends LinearLayout {
    private Context context;
    /**
     * Set anew by isDisplayable on every bind. It is true when the last period is exempt from
     * placements.
     */
    private boolean hideDetails;
    /**
     * Public and never assigned here, so the owner sets it. Its mode decides whether the count row
     * appears.
     */
    public CardReport.ReportSettings reportInfo;
    private TextView valueView;
    private TextView remarkView;
    private TextView firstView;
    private TextView secondView;
    private TextView thirdView;
    private TextView fourthView;
    private TextView countView;
    private TextView noteView;
    /**
     * Starts from the preference but is public, so a caller may change it before bind.
     */
    public boolean legacyFields;

    // определяем, должны ли мы показывать значения
    private boolean isDisplayable(ReportDatabase.ReportRequest r) {
        // A request with no chart hides the whole card.
        if (r.chart == null) return false;
        hideDetails = ReportUtils.isPlacementsExempt(r.chart.lastPeriod);
        // The card shows when details are not hidden or legacy fields are on. Otherwise it shows
        // only when missedCount is zero.
        if (! hideDetails || legacyFields)
            return true;
        else
            return (r.missedCount == 0);
    }
    public static String formatValue(float value) {
        // Uses one decimal place in the default locale, so 3.14f becomes "3.1" in English and
        // "3,1" in locales that use a decimal comma.
        return String.format(Locale.getDefault(), "%.1f", value);
    }
    private String formatLabel(int id, float value) {
        // Produces the resource text, the colon sign, a space, then the value, for example
        // "Placements: 2.0".
        return context.getString(id) +
            context.getString(R.string.sign_colon) + " " + formatValue(value);
    }
    private String formatNamedValue(String label, CommonUtils.ChronoTime value) {
        return label +
            context.getString(R.string.sign_colon) + " " + value.format(context);
    }
    private void bindValue(TextView view, int id, float value) {
        int visibility;
        // The same test as in isDisplayable decides this, so rows are hidden and emptied whenever
        // hideDetails is set and legacy fields are off.
        if (hideDetails && !legacyFields) {
            view.setText(null);
            visibility = GONE;
        }
        else {
            view.setText(formatLabel(id, value));
            visibility = VISIBLE;
        }
        view.setVisibility(visibility);
    }
    public void bind(ReportDatabase.ReportRequest data, String title) {
        if (! isDisplayable(data))
            setVisibility(GONE);
        else {
            setVisibility(VISIBLE);
            // The average time shows only when no period was missed.
            if (data.missedCount == 0) {
                valueView.setText(data.chart.minutesAverage.format(context));
                valueView.setVisibility(VISIBLE);
            }
            else {
                valueView.setText(null);
                valueView.setVisibility(GONE);
            }
            // The remark row is left out when its average is zero.
            if (! data.chart.ldcAverage.isZero()) {
                remarkView.setText(formatNamedValue(title, data.chart.ldcAverage));
                remarkView.setVisibility(VISIBLE);
            }
            else remarkView.setVisibility(GONE);

            // Mode 0 hides the count row. Any other mode uses reportInfo.getMode() as the string
            // resource for the label.
            if (reportInfo.mode == 0)
                countView.setVisibility(GONE);
            else {
                countView.setVisibility(VISIBLE);
                countView.setText(formatLabel(reportInfo.getMode(), data.chart.milesAverage));
            }

            bindValue(firstView, R.string.placements, data.chart.placementsAverage);
            bindValue(secondView, R.string.placement_type_video, data.chart.videoAverage);
            bindValue(thirdView, R.string.return_visits, data.chart.returnVisitsAverage);
            // This row bypasses bindValue, so it is shown even when hideDetails is set.
            fourthView.setText(formatLabel(R.string.bible_study, data.chart.bibleStudiesAverage));
            noteView.setText(data.chart.chartLabel);
        }
    }

    public CardAverage(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater li = LayoutInflater.from(context);
        li.inflate(R.layout.cardview_average, this, true);
        this.context = context;
        valueView = (TextView) findViewById(R.id.MonthView);
        remarkView = (TextView) findViewById(R.id.LdcView);
        countView = (TextView) findViewById(R.id.MilesView);
        firstView = (TextView) findViewById(R.id.PlacementsView);
        secondView = (TextView) findViewById(R.id.VideosView);
        thirdView = (TextView) findViewById(R.id.VisitsView);
        fourthView = (TextView) findViewById(R.id.StudiesView);
        noteView = (TextView) findViewById(R.id.InfoView);
        legacyFields = GeneralPreference.IsLegacyFieldsEnabled(context);
    }

}
