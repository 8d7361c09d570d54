/*
 * Shows a summary card for one month's hours measured against a goal. bind stores the request and
 * its publisher, and hides the card when the summary is outside its window. Otherwise bind fills
 * each optional row, first working out each row's visibility and then applying them all together.
 * A click on the card opens GoalSaveActivity through openGoalEditor, which casts the view's
 * context to Activity.
 */
package com.service.reports;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.service.common.AppUtils;
import com.service.common.CommonUtils;
import util.StringUtils;

public class CardGoal extends LinearLayout {
    private Context context;
    private final TextView titleView;
    private final TextView subtitleView;
    private TextView firstView;
    private TextView secondView;
    private TextView spareView;
    private TextView goalView;
    private TextView hoursView;
    private final TextView statusView;
    private TextView extraView;
    private final TextView noteView;
    // данные для вспомогательных операций
    private ReportUtils.PublisherInfo visit;
    /**
     * Set by bind. The click handler reads its summary period and scope, so a click has data only
     * after bind.
     */
    public ReportDatabase.ReportRequest data;

    /**
     * Formats a label with a whole count after the colon. formatEntry below does the same with
     * text that is already formatted.
     */
    private String formatGoal(int id, int count) {
        return context.getString(id) + context.getString(R.string.sign_colon) + " " + count;
    }
    private String formatEntry(int id, String minutes) {
        return context.getString(id) + context.getString(R.string.sign_colon) + " " + minutes;
    }
    // вызов редактирования цели
    private void onCardClicked() {
        openGoalEditor(visit, (Activity)context, data.summary.period, data.summary.scope);
    }

    /**
     * Does nothing unless requireId returns true for the publisher. The publisher, the selected
     * period and the flags are put on the intent. The editor's result returns to the activity with
     * request code 11.
     */
    public static void openGoalEditor(ReportUtils.PublisherInfo visit, Activity context, CommonUtils.DateValue selected, int flags) {
        if (visit.requireId(context)) {
            Intent intent = new Intent(context, GoalSaveActivity.class);
            // отмечаем издателя
            visit.putIntoIntent(intent);
            // отмечаем и период
            selected.saveTo(intent);
            intent.putExtra(ReportUtils.DEFAULT_OPTION_KEY, flags);
            context.startActivityForResult(intent, 11);
        }
    }

    public void bind(ReportDatabase.ReportRequest data) {
        this.data = data;
        visit = data.publisher;
        // When the summary is outside the window, the card is hidden before any view is touched,
        // so the views keep their previous text.
        if (! data.summary.isWithinWindow()) {
            setVisibility(View.GONE);
            return;
        }
        setVisibility(View.VISIBLE);
        titleView.setText(data.summary.monthMinutes.format(context));
        // цель
        goalView.setText(formatEntry(R.string.goal_points,
            data.summary.goalTime.format(context)));
        // определим, как показывать цель
        int hoursVisibility;
        // The hours row appears only when reportDays is positive.
        if (data.summary.reportDays > 0) {
            hoursView.setText(formatGoal(R.string.hours_as_goal, data.summary.reportDays));
            hoursVisibility = VISIBLE;
        } else hoursVisibility = GONE;
        // перенесенные часы
        int carryResult = GONE;
        // Carried minutes take priority. The per-day figure is shown only when there is no carry,
        // minutesPerDay is set, and reportDays is positive.
        if (null != data.summary.carryMinutes) {
            firstView.setText(formatEntry(R.string.carry_eq, data.summary.carryMinutes.format(context)));
            carryResult = VISIBLE;
        }
        else if ((null != data.summary.minutesPerDay) && (data.summary.reportDays > 0)) {
            firstView.setText(formatEntry(R.string.hours_by_day, data.summary.minutesPerDay.format(context)));
            carryResult = VISIBLE;
        }
        // часы для зачета месяца
        int requiredVisibility = GONE;
        if (null != data.summary.minutesPerMonth) {
            secondView.setText(formatEntry(R.string.hours_report_to, data.summary.minutesPerMonth.format(context)));
            requiredVisibility = VISIBLE;
        }
        int extraResult;
        // Credit appears only when it is both present and non-zero.
        if ((null != data.summary.creditMinutes) && (! data.summary.creditMinutes.isZero())) {
            extraView.setText(formatEntry(R.string.rep_explanation, data.summary.creditMinutes.format(context)));
            extraResult = VISIBLE;
        }
        else extraResult = GONE;
        // статус отчета
        int statusResult;
        if (null != data.summary.timeOverGoal) {
            int stringId, colorId;
            // A complete goal gets the done label and colour. An incomplete one gets the remains
            // label in the notification colour.
            boolean complete = data.summary.timeOverGoal.isComplete();
            if (complete) { stringId = R.string.formatted_report; colorId = R.color.credit_done; }
                else { stringId = R.string.formatted_remains; colorId = R.color.notification_fore_color; }
            // timeOverGoal is negative while hours are still needed; the label tells which, the
            // time shows how many
            CommonUtils.ChronoTime hours = new CommonUtils.ChronoTime(Math.abs(data.summary.timeOverGoal.totalMinutes()));
            statusView.setText(formatEntry(stringId, hours.format(context)));
            statusView.setTextColor(AppUtils.getColorCompat(context, colorId));
            statusResult = VISIBLE;
        }
        else statusResult = GONE;
        // установим, что из этого следует показать
        extraView.setVisibility(extraResult);
        hoursView.setVisibility(hoursVisibility);
        // The spare row is always hidden.
        spareView.setVisibility(GONE);
        firstView.setVisibility(carryResult);
        secondView.setVisibility(requiredVisibility);
        statusView.setVisibility(statusResult);
        subtitleView.setText(data.summary.describe(context));
        // вспомогательная информация
        noteView.setText(data.summary.notes);
        // Notes that are null or empty hide the row.
        noteView.setVisibility(StringUtils.isNullOrEmpty(data.summary.notes) ? GONE : VISIBLE);
    }

    public CardGoal(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater li = LayoutInflater.from(context);
        li.inflate(R.layout.cardview_goal, this, true);
        this.context = context;
        this.titleView = (TextView) findViewById(R.id.MonthView);
        this.subtitleView = (TextView) findViewById(R.id.CaptionView);
        this.goalView = (TextView) findViewById(R.id.GoalView);
        this.hoursView = (TextView) findViewById(R.id.HoursView);
        this.spareView = (TextView) findViewById(R.id.SpareView);
        this.firstView = (TextView) findViewById(R.id.PermanentCarryView);
        this.secondView = (TextView) findViewById(R.id.PermanentRequiredView);
        this.statusView = (TextView) findViewById(R.id.StatusView);
        this.extraView = (TextView) findViewById(R.id.ExplanationView);
        this.noteView = (TextView) findViewById(R.id.InfoView);
        // обработчик действия
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onCardClicked();
            }
        });
    }

}
