/*
 * Edits and stores a period's goal: target hours, a pioneer type (0 to 3, or none), seven weekday
 * flags with planned hours per weekday, and notes. onCreateView reads publisher, date and position
 * from the arguments, fills the form from the saved Bundle or from the repository's goal row, and
 * wires the listeners. A change of type, clearing, or accepting the goals dialog ends in
 * notifyHoursChanged, which passes position to the host activity's GoalsChangedListener. While the
 * dialog is open, its change listener adds recorded minutes from the repository to planned minutes
 * for the days still ahead and shows month or service-year totals and the time left to the target.
 * The repository is built lazily and released in onDestroy.
 */
package com.service.reports;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import app.db.DbAdapter;
import app.list.BaseDetailFragment;
import com.service.common.AppUtils;
import com.service.common.CommonUtils;
import com.service.common.CommonUtils.ChronoTime;
import com.service.common.CommonUtils.DateValue;
import com.service.reports.ReportDatabase.MinuteTotals;
import com.service.reports.ReportUtils.PublisherInfo;
import com.service.reports.ReportUtils.TimeSpan;
import util.ErrorLogger;
import util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The weekday goal views and summary TextViews are bound only in showGoalsDialog, so the summary
 * and goal-sum methods may only run while a goals dialog has been opened.
 */
public class PioneerHoursFragment extends BaseDetailFragment {

	/**
	 * Recorded month totals plus the planned minutes for the days that remain.
	 */
	private static class MonthTotals extends MinuteTotals {

		/**
		 * Planned goal minutes from the reference date to the end of the month, set by
		 * computeMonthSummary.
		 */
		public int creditMinutes;
		/**
		 * Day value of the last cursor row read, or 0 when the month has no rows; 0 also stops the
		 * remaining-time line.
		 */
		public int day;
	}

	/**
	 * onAttach requires the host activity to implement this.
	 */
	public interface GoalsChangedListener {

		/**
		 * Receives this fragment's position, not a pioneer type.
		 */
		public void onGoalsChanged(int optionIndex);
	}

	/**
	 * In service-year mode year holds the service-year number, as isCurrentYear compares it with
	 * today's serviceYear().
	 */
	TimeSpan currentDate;
	private EditText hoursInput;
	private TextView typeLabel;
	private RadioGroup pioneerGroup;
	private RadioButton noPioneerRadio;
	private RadioButton regularRadio;
	private RadioButton auxiliaryRadio;
	private RadioButton specialRadio;
	private Button clearButton;
	private Button goalsButton;
	private EditText notesInput;
	private EditGoal mondayGoal;
	private EditGoal tuesdayGoal;
	private EditGoal wednesdayGoal;
	private EditGoal thursdayGoal;
	private EditGoal fridayGoal;
	private EditGoal saturdayGoal;
	private EditGoal sundayGoal;
	private TextView totalHoursLabel;
	private TextView totalHoursText;
	private TextView pioneerHoursText;
	private TextView auxiliaryHoursText;
	private TextView remainingHoursText;
	private PublisherInfo publisher;
	/**
	 * Weekday flags hold 0 or 1; buildSelectedDaysText compares each with 1 and adds them to count
	 * the days.
	 */
	private int mondaySelected = 0;
	private int tuesdaySelected = 0;
	private int wednesdaySelected = 0;
	private int thursdaySelected = 0;
	private int fridaySelected = 0;
	private int saturdaySelected = 0;
	private int sundaySelected = 0;
	/**
	 * Planned hours per weekday, copied from the dialog only when OK is pressed.
	 */
	private float mondayHours = 0;
	private float tuesdayHours = 0;
	private float wednesdayHours = 0;
	private float thursdayHours = 0;
	private float fridayHours = 0;
	private float saturdayHours = 0;
	private float sundayHours = 0;
	/**
	 * Last type seen by the radio click listener, -1 for none; compared on each click to detect a
	 * real change.
	 */
	private int selectedPioneerType;
	/**
	 * Read from the arguments; 1 selects the month summary in the goals dialog and is passed to
	 * the callback.
	 */
	private int position;
	public GoalsChangedListener callback;
	/**
	 * Built on first use by getRepository and set back to null in onDestroy.
	 */
	private ReportDatabase repository;

	private void showMonthSummary() {
		// A month whose first day is before today has recorded data to combine; otherwise every
		// day of it is planned.
		if (hasMonthStarted()) {
			MonthTotals hours = computeMonthSummary(currentDate.year,
					currentDate.month);
			pioneerHoursText.setText(formatHoursString(R.string.info_month_total,
					hours.minutes + hours.creditMinutes));
			pioneerHoursText.setVisibility(View.VISIBLE);
			// Totals of LDC minutes are shown only for auxiliary or special types.
			if (auxiliaryRadio.isChecked() || specialRadio.isChecked()) {
				auxiliaryHoursText.setText(formatHoursString(R.string.info_month_total_ldc, hours.ldcMinutes));
				auxiliaryHoursText.setVisibility(View.VISIBLE);
			}
			// The remaining-time line needs at least one recorded day, so a started month with no
			// rows shows only the total.
			if (hours.day > 0) {
				showRemainingHours(hours.total()
						+ hours.creditMinutes);
			}
		} else {
			// Starting on day 1, the walk covers the whole of currentDate's month, e.g. four
			// Mondays at 2.5 h each give 600 minutes.
			ChronoTime monthHours = sumGoalMinutesInMonth(new DateValue(
					currentDate.year, currentDate.month, 1));
			pioneerHoursText.setText(formatHoursString(
					R.string.info_month_total, monthHours.totalMinutes()));
			pioneerHoursText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * For the running service year adds stored totals before this month, this month's recorded and
	 * planned minutes, and planned minutes from next month to the year's end; for any other year
	 * all days are planned.
	 */
	private void showServiceYearSummary() {
		if (isCurrentYear()) {
			// today becomes the first of the current month, the boundary between loaded totals and
			// this month's summary.
			DateValue today = CommonUtils.today();
			today.day = 1;
			// This local shadows the field; no checked type maps to 0 here, not -1.
			int selectedPioneerType = 0;
			if (regularRadio.isChecked()) {
				selectedPioneerType = 2;
			} else if (auxiliaryRadio.isChecked()) {
				selectedPioneerType = 1;
			} else if (specialRadio.isChecked()) {
				selectedPioneerType = 3;
			}
			MinuteTotals yearHours = getRepository()
					.loadSummaryFor(today, selectedPioneerType);
			MonthTotals monthHours = computeMonthSummary(today.year,
					today.month);
			// Moves to the first of next month so sumGoalMinutesInYear does not count the current
			// month twice.
			today.addMonths(1);
			ChronoTime goalHours = sumGoalMinutesInYear(today);
			// credit plus planned minutes for later months; the displayed total adds recorded
			// minutes on top.
			int totalMinutes = monthHours.creditMinutes
					+ goalHours.totalMinutes();
			pioneerHoursText.setText(formatHoursString(
					R.string.info_month_total, yearHours.minutes
					+ monthHours.minutes + totalMinutes));
			pioneerHoursText.setVisibility(View.VISIBLE);
			if (auxiliaryRadio.isChecked() || specialRadio.isChecked()) {
				auxiliaryHoursText.setText(formatHoursString(R.string.info_month_total_ldc, yearHours.ldcMinutes + monthHours.ldcMinutes));
				auxiliaryHoursText.setVisibility(View.VISIBLE);
			}
			// Remaining time is shown only when something is recorded for the year or this month.
			if (yearHours.total() > 0 || monthHours.day > 0) {
				showRemainingHours(yearHours.total()
						+ monthHours.total()
						+ monthHours.creditMinutes
						+ goalHours.totalMinutes());
			}
		} else {
			ChronoTime yearlyTotal = getYearTotalMinutes();
			pioneerHoursText.setText(formatHoursString(
					R.string.info_month_total, yearlyTotal.totalMinutes()));
			pioneerHoursText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Sets all seven day flags to 1 but keeps the per-day hours; the callback fires only for a
	 * user reset.
	 */
	private void resetForm(boolean userInitiated) {
		hoursInput.getText().clear();
		clearPioneerSelection();
		sundaySelected = mondaySelected = tuesdaySelected = wednesdaySelected = thursdaySelected = fridaySelected = saturdaySelected = 1;
		notesInput.getText().clear();
		if (userInitiated) {
			notifyHoursChanged();
		}
	}

	/**
	 * Date comparison by year, then month; (1999, 0) and any later year pass.
	 */
	private static boolean isFrom1999Onward(DateValue date) {
		return date.year > 1999 || (date.year == 1999 && date.month >= 0);
	}

	/**
	 * E.g. (2023, 1) fails and (2023, 2) passes; (2024, 0) passes on year alone.
	 */
	private static boolean isFrom2023Onward(DateValue date) {
		return date.year > 2023 || (date.year == 2023 && date.month >= 2);
	}

	/**
	 * Chooses the date whose rate applies and hands it to pickRateForType with the period's mode.
	 */
	private int calcGoalHours(int pioneer) {
		DateValue today;
		int currentYear;
		int currentMonth;
		// Past service year: month 7 of the following calendar year; future: month 8 of
		// currentDate.year; current: today's year and month.
		if (currentDate.isServiceYear()) {
			today = CommonUtils.today();
			currentYear = today.serviceYear();
			if (currentDate.year < currentYear) {
				currentYear = currentDate.year + 1;
				currentMonth = 7;
			} else if (currentDate.year > currentYear) {
				currentYear = currentDate.year;
				currentMonth = 8;
			} else {
				currentYear = today.year;
				currentMonth = today.month;
			}
		} else {
			currentYear = currentDate.year;
			currentMonth = currentDate.month;
		}
		return pickRateForType(new DateValue(currentYear, currentMonth, 1), pioneer, currentDate.isServiceYear());
	}

	/**
	 * Wraps the minute count in a ChronoTime and fills the resource template.
	 */
	private String formatHoursString(int resource, int minutes) {
		return formatDurationTemplate(resource, new ChronoTime(minutes));
	}

	/**
	 * Returns the value the click listener writes as text into the hours field for the tagged
	 * pioneer type (1, 2 or 3); any other type gives 0. With validYear set, type 2 gives a
	 * whole-year figure in hours, e.g. 14 * 60 = 840 and 16 * 60 + 40 = 1000.
	 */
	public static int pickRateForType(DateValue date, int pioneer, boolean validYear) {
		// Thresholds are tested newest first, since any date passing the 2023 test also passes the
		// 1999 one; e.g. type 1 at (2022, 5) gives 50 and type 3 at (2023, 2) gives 100.
		int minutes = 0;
		switch (pioneer) {
			case 1:
				if (isFrom2023Onward(date)) {
					minutes = 30;
				} else if (isFrom1999Onward(date)) {
					minutes = 50;
				} else {
					minutes = 60;
				}
				break;
			// Only type 2 looks at validYear; types 1 and 3 give the same figure in either mode.
			case 2:
				if (validYear) {
					// E.g. service year 2022 or later gives 600 and 1998 to 2021 gives 840.
					if (date.serviceYear() >= 2022) {
						minutes = 10 * 60;
					} else if (date.serviceYear() >= 1998) {
						minutes = 14 * 60;
					} else {
						minutes = 16 * 60 + 40;
					}
				} else if (isFrom2023Onward(date)) {
					minutes = 50;
				} else if (isFrom1999Onward(date)) {
					minutes = 70;
				} else {
					minutes = 90;
				}
				break;
			case 3:
				if (isFrom2023Onward(date)) {
					minutes = 100;
				} else {
					minutes = 130;
				}
		}
		return minutes;
	}

	/**
	 * context is inherited from the base fragment; the time is formatted with the same flag used
	 * throughout.
	 */
	private String formatDurationTemplate(int resource, ChronoTime time) {
		return StringUtils.formatResource(context, resource, time.format(context, true));
	}

	/**
	 * Left empty; this form reloads through loadForDate instead.
	 */
	@Override
	protected void refreshData() {
	}

	/**
	 * True when the shown service year is the one containing today.
	 */
	private boolean isCurrentYear() {
		return currentDate.year == CommonUtils.today().serviceYear();
	}

	/**
	 * Adds the getHours() of the dialog goal view matching each date's weekday and returns the sum
	 * as minutes.
	 */
	private ChronoTime sumGoalMinutesInMonth(DateValue goalDate) {
		double goalHours = 0;

		// The loop stops on currentDate.month, not on the month of the date passed in. It
		// advances the caller's DateValue in place and only ends once the date leaves that month.
		while (goalDate.month == currentDate.month) {
			// day of week: 0 = Sunday ... 6 = Saturday
			switch (goalDate.dayOfWeek()) {
				case 0:
					goalHours += sundayGoal.getHours();
					break;
				case 1:
					goalHours += mondayGoal.getHours();
					break;
				case 2:
					goalHours += tuesdayGoal.getHours();
					break;
				case 3:
					goalHours += wednesdayGoal.getHours();
					break;
				case 4:
					goalHours += thursdayGoal.getHours();
					break;
				case 5:
					goalHours += fridayGoal.getHours();
					break;
				case 6:
					goalHours += saturdayGoal.getHours();
					break;
			}
			// The date advances by one day until its month differs from currentDate.month, so a
			// start date already in another month adds nothing.
			goalDate.addDays(1);
		}

		// Minutes are truncated, e.g. 1.999 hours give 119, not 120.
		return new ChronoTime(0, (int) (goalHours * 60));
	}

	/**
	 * Builds the days label; with all seven or no days selected the default label text is kept.
	 */
	private String buildSelectedDaysText() {
		String days = getString(R.string.label_hours_selected_days_none);
		int daysCount = mondaySelected + tuesdaySelected + wednesdaySelected
				+ thursdaySelected + fridaySelected + saturdaySelected
				+ sundaySelected;

		// Names are listed Monday first and Sunday last, although the array holds Sunday at index
		// 0.
		if (daysCount != 7 && daysCount != 0) {
			List<String> daysText = new ArrayList<>();
			String[] weekArray = context.getResources().getStringArray(
					R.array.week_days_full);
			if (mondaySelected == 1) {
				daysText.add(weekArray[1]);
			}
			if (tuesdaySelected == 1) {
				daysText.add(weekArray[2]);
			}
			if (wednesdaySelected == 1) {
				daysText.add(weekArray[3]);
			}
			if (thursdaySelected == 1) {
				daysText.add(weekArray[4]);
			}
			if (fridaySelected == 1) {
				daysText.add(weekArray[5]);
			}
			if (saturdaySelected == 1) {
				daysText.add(weekArray[6]);
			}
			if (sundaySelected == 1) {
				daysText.add(weekArray[0]);
			}
			// E.g. Monday, Wednesday, Friday: the loop builds ", Mon, Wed", the append adds " and
			// Fri", and substring(2) drops the leading ", ".
			int elCount = daysText.size();
			if (elCount == 1) {
				days = daysText.get(0);
			} else {
				StringBuilder buffer = new StringBuilder();
				for (int i = 0; i < elCount - 1; i++) {
					buffer.append(", ").append(daysText.get(i));
				}
				days = buffer.append(" ").append(context.getString(R.string.conjunction))
						.append(" ").append(daysText.get(elCount - 1))
						.substring(2);
			}
		}

		return days;
	}

	/**
	 * Plans the whole service year from month 8, day 1 of currentDate.year for a year other than
	 * the current one.
	 */
	private ChronoTime getYearTotalMinutes() {
		DateValue goalDate = new DateValue(currentDate.year, 8,
				1);
		return sumGoalMinutesInYear(goalDate);
	}

	/**
	 * Values match the tags set on the radios in onCreateView; null means no radio is checked.
	 */
	private Integer getSelectedPioneerType() {
		if (regularRadio.isChecked()) {
			return 2;
		} else if (auxiliaryRadio.isChecked()) {
			return 1;
		} else if (specialRadio.isChecked()) {
			return 3;
		} else if (noPioneerRadio.isChecked()) {
			return 0;
		}
		return null;
	}

	/**
	 * Same weekday sum as the month walk, but it runs until the date's service year differs from
	 * currentDate.year; it advances the caller's date in place.
	 */
	private ChronoTime sumGoalMinutesInYear(DateValue goalDate) {
		double goalHours = 0;

		while (goalDate.serviceYear() == currentDate.year) {
			// day of week: 0 = Sunday ... 6 = Saturday
			switch (goalDate.dayOfWeek()) {
				case 0:
					goalHours += sundayGoal.getHours();
					break;
				case 1:
					goalHours += mondayGoal.getHours();
					break;
				case 2:
					goalHours += tuesdayGoal.getHours();
					break;
				case 3:
					goalHours += wednesdayGoal.getHours();
					break;
				case 4:
					goalHours += thursdayGoal.getHours();
					break;
				case 5:
					goalHours += fridayGoal.getHours();
					break;
				case 6:
					goalHours += saturdayGoal.getHours();
					break;
			}
			goalDate.addDays(1);
		}
		return new ChronoTime(0, (int) (goalHours * 60));
	}

	/**
	 * Sums recorded hours and LDC hours of every row for the month, then adds planned minutes for
	 * the days not yet recorded.
	 */
	private MonthTotals computeMonthSummary(int year, int month) {
		MonthTotals hours = new MonthTotals();
		int ldcMinutes = 0;
		hours.minutes = 0;
		hours.day = 0;
		Cursor query = null;
		DateValue goalDate = new DateValue(year, month, 1);
		try {
			query = getRepository().queryDayTimes(goalDate);
			// On any exception the error is logged and the totals read so far are kept; the cursor
			// is closed in every case.
			if (query != null && query.moveToFirst()) {
				int hoursColumn = query.getColumnIndexOrThrow("Hours");
				int minutesColumn = query.getColumnIndexOrThrow("Minutes");
				int hoursLdcColumn = query.getColumnIndexOrThrow("HoursLDC");
				int minutesLdcColumn = query.getColumnIndexOrThrow("MinutesLDC");
				int dayColumn = query.getColumnIndexOrThrow("Day");
				do {
					hours.minutes += query.getInt(hoursColumn) * 60 + query.getInt(minutesColumn);
					ldcMinutes += query.getInt(hoursLdcColumn) * 60 + query.getInt(minutesLdcColumn);
					// Each row overwrites day, so the value comes from the last row in the
					// cursor's order.
					hours.day = query.getInt(dayColumn);
				} while (query.moveToNext());
			}
		} catch (Exception ex) {
			ErrorLogger.logError(ex, context);
		} finally {
			if (query != null) {
				query.close();
			}
		}
		// goals are counted from the day after the last recorded day, or from today if that is later
		DateValue referenceDate = CommonUtils.today();
		// E.g. rows through day 10: today on day 15 plans from day 15, today on day 8 plans from
		// day 11; a month with no rows plans from today, or from its first day if the month lies
		// ahead.
		if (hours.day == 0) {
			if (referenceDate.isBefore(goalDate)) {
				referenceDate = new DateValue(goalDate.year, goalDate.month, 1);
			}
		} else {
			if (!referenceDate.isBefore(goalDate)) {
				DateValue lastRecordDate = new DateValue(goalDate.year, goalDate.month,
						hours.day);
				if (!referenceDate.isAfter(lastRecordDate)) {
					lastRecordDate.addDays(1);
					referenceDate = lastRecordDate;
				}
			} else {
				referenceDate = new DateValue(goalDate.year, goalDate.month,
						hours.day);
				referenceDate.addDays(1);
			}
		}
		// sumGoalMinutesInMonth stops on currentDate.month, so a reference date in a later month
		// adds 0 credit.
		hours.creditMinutes = sumGoalMinutesInMonth(referenceDate)
				.totalMinutes();
		// Auxiliary LDC comes from the repository's calculation over recorded plus planned
		// minutes; special uses the raw LDC sum; other types leave ldcMinutes as constructed.
		if (auxiliaryRadio.isChecked()) {
			hours.ldcMinutes = getRepository().computeMinutes(goalDate, hours.minutes
					+ hours.creditMinutes, ldcMinutes);
		} else if (specialRadio.isChecked()) {
			hours.ldcMinutes = ldcMinutes;
		}
		return hours;
	}

	/**
	 * A null Bundle loads the stored goal for currentDate; otherwise only type and weekday fields
	 * come from the Bundle, and the days label is refreshed either way.
	 */
	private void restoreState(Bundle savedState) {
		if (savedState == null) {
			Cursor query = null;
			try {
				query = this.getRepository().queryGoal(currentDate);
				// The cursor is read where it stands, so queryGoal's row is used only when the
				// cursor is already past the before-first position.
				if (query != null && !query.isBeforeFirst()) {
					int hours = query.getInt(query.getColumnIndex("Hours"));
					if (hours > 0) {
						hoursInput.setText(String.valueOf(hours));
					}
					int pioneerColumn = query.getColumnIndex("Pioneer");
					// A null Pioneer column means no type and maps to -1, matching
					// clearPioneerSelection.
					if (query.isNull(pioneerColumn)) {
						selectedPioneerType = -1;
					} else {
						selectedPioneerType = query.getInt(pioneerColumn);
						switch (query.getInt(pioneerColumn)) {
							case 0:
								pioneerGroup.check(noPioneerRadio.getId());
								break;
							case 1:
								pioneerGroup.check(auxiliaryRadio.getId());
								break;
							case 2:
								pioneerGroup.check(regularRadio.getId());
								break;
							case 3:
								pioneerGroup.check(specialRadio.getId());
								break;
						}
					}
					// Called after the radio check so the label and clear button reflect the
					// loaded type.
					updateHeaderState();
					mondaySelected = query.getInt(query.getColumnIndex("Monday"));
					tuesdaySelected = query.getInt(query
							.getColumnIndex("Tuesday"));
					wednesdaySelected = query.getInt(query
							.getColumnIndex("Wednesday"));
					thursdaySelected = query.getInt(query
							.getColumnIndex("Thursday"));
					fridaySelected = query.getInt(query.getColumnIndex("Friday"));
					saturdaySelected = query.getInt(query
							.getColumnIndex("Saturday"));
					sundaySelected = query.getInt(query.getColumnIndex("Sunday"));
					mondayHours = query.getFloat(query
							.getColumnIndex("MondayHours"));
					tuesdayHours = query.getFloat(query
							.getColumnIndex("TuesdayHours"));
					wednesdayHours = query.getFloat(query
							.getColumnIndex("WednesdayHours"));
					thursdayHours = query.getFloat(query
							.getColumnIndex("ThursdayHours"));
					fridayHours = query.getFloat(query
							.getColumnIndex("FridayHours"));
					saturdayHours = query.getFloat(query
							.getColumnIndex("SaturdayHours"));
					sundayHours = query.getFloat(query
							.getColumnIndex("SundayHours"));
					notesInput.setText(query.getString(query
							.getColumnIndex("Notes")));
				}
			} catch (Exception ex) {
				ErrorLogger.logError(ex, context);
			} finally {
				if (query != null) {
					query.close();
				}
			}
		} else {
			// Keys match those written by onSaveInstanceState.
			selectedPioneerType = savedState.getInt("Pioneer");
			mondaySelected = savedState.getInt("Monday");
			tuesdaySelected = savedState.getInt("Tuesday");
			wednesdaySelected = savedState.getInt("Wednesday");
			thursdaySelected = savedState.getInt("Thursday");
			fridaySelected = savedState.getInt("Friday");
			saturdaySelected = savedState.getInt("Saturday");
			sundaySelected = savedState.getInt("Sunday");
			mondayHours = savedState.getFloat("MondayHours");
			tuesdayHours = savedState.getFloat("TuesdayHours");
			wednesdayHours = savedState.getFloat("WednesdayHours");
			thursdayHours = savedState.getFloat("ThursdayHours");
			fridayHours = savedState.getFloat("FridayHours");
			saturdayHours = savedState.getFloat("SaturdayHours");
			sundayHours = savedState.getFloat("SundayHours");
		}
		updateDaysLabel();
	}

	/**
	 * withVersionUpgrade runs once, right after the instance is created.
	 */
	private ReportDatabase getRepository() {
		if (repository == null) {
			repository = new ReportDatabase(context, false,
					publisher);
			repository.withVersionUpgrade();
		}
		return repository;
	}

	/**
	 * Each call inflates a new dialog view and rebinds the goal and summary fields, so later sums
	 * use the views of the latest dialog.
	 */
	private void showGoalsDialog() {
		View view = AppUtils.inflateView(context, R.layout.dialog_hours_goal);
		mondayGoal = (EditGoal) view.findViewById(R.id.mondayGoal);
		tuesdayGoal = (EditGoal) view.findViewById(R.id.tuesdayGoal);
		wednesdayGoal = (EditGoal) view.findViewById(R.id.wednesdayGoal);
		thursdayGoal = (EditGoal) view.findViewById(R.id.thursdayGoal);
		fridayGoal = (EditGoal) view.findViewById(R.id.fridayGoal);
		saturdayGoal = (EditGoal) view.findViewById(R.id.saturdayGoal);
		sundayGoal = (EditGoal) view.findViewById(R.id.sundayGoal);
		totalHoursLabel = (TextView) view.findViewById(R.id.goalTotalLabel);
		totalHoursText = (TextView) view.findViewById(R.id.goalTotal);
		pioneerHoursText = (TextView) view.findViewById(R.id.goalPioneerTotal);
		remainingHoursText = (TextView) view.findViewById(R.id.goalRemainingTotal);
		auxiliaryHoursText = (TextView) view.findViewById(R.id.goalPioneerLDCTotal);

		// Help text shows that 0:30 is entered as 0,5 and 1:15 as 1,25 decimal hours.
		ChronoTime half = new ChronoTime(0, 30);
		ChronoTime oneAndQuarter = new ChronoTime(1, 15);
		StringBuilder help = new StringBuilder(StringUtils.getResourceString(context, R.string.template_hours_format))
				.append(" ").append(half.format(context, true)).append(" = 0,5");
		help.append("\n").append(oneAndQuarter.format(context, true)).append(" = 1,25");
		((TextView) view.findViewById(R.id.mondayHelpText)).setText(help.toString());
		mondayGoal.setValues(mondaySelected, mondayHours);
		tuesdayGoal.setValues(tuesdaySelected, tuesdayHours);
		wednesdayGoal.setValues(wednesdaySelected, wednesdayHours);
		thursdayGoal.setValues(thursdaySelected, thursdayHours);
		fridayGoal.setValues(fridaySelected, fridayHours);
		saturdayGoal.setValues(saturdaySelected, saturdayHours);
		sundayGoal.setValues(sundaySelected, sundayHours);
		// Long-click handlers need the goal views bound just above.
		attachLongClickListeners();
		// Counts days that have hours and sums them; totals appear only when the sum is non-zero.
		EditGoal.OnChangeListener changedListener = new EditGoal.OnChangeListener() {

			@Override
			public void onChanged(EditGoal goal) {
				double goalHours = 0;
				int daySelected = 0;
				if (mondayGoal.hasHours()) {
					daySelected++;
					goalHours += mondayGoal.getHours();
				}
				if (tuesdayGoal.hasHours()) {
					daySelected++;
					goalHours += tuesdayGoal.getHours();
				}
				if (wednesdayGoal.hasHours()) {
					daySelected++;
					goalHours += wednesdayGoal.getHours();
				}
				if (thursdayGoal.hasHours()) {
					daySelected++;
					goalHours += thursdayGoal.getHours();
				}
				if (fridayGoal.hasHours()) {
					daySelected++;
					goalHours += fridayGoal.getHours();
				}
				if (saturdayGoal.hasHours()) {
					daySelected++;
					goalHours += saturdayGoal.getHours();
				}
				if (sundayGoal.hasHours()) {
					daySelected++;
					goalHours += sundayGoal.getHours();
				}
				ChronoTime total = new ChronoTime(0, (int) (goalHours * 60));
				if (total.isZero() || daySelected < 1) {
					totalHoursLabel.setVisibility(View.GONE);
					totalHoursText.setVisibility(View.GONE);
					pioneerHoursText.setVisibility(View.GONE);
					auxiliaryHoursText.setVisibility(View.GONE);
					remainingHoursText.setVisibility(View.GONE);
					return;
				}
				totalHoursLabel.setVisibility(View.VISIBLE);
				totalHoursText.setText(formatDurationTemplate(R.string.info_goal_total, total));
				// A single goal day hides the goal total line while the label stays visible.
				totalHoursText.setVisibility(daySelected > 1 ? View.VISIBLE : View.GONE);
				// position 1 shows the month projection; otherwise only an auxiliary type in
				// service-year mode shows the year projection.
				if (position == 1) {
					showMonthSummary();
				} else if (isAuxiliarySelected()) {
					showServiceYearSummary();
				}
			}
		};
		mondayGoal.setOnChangeListener(changedListener);
		tuesdayGoal.setOnChangeListener(changedListener);
		wednesdayGoal.setOnChangeListener(changedListener);
		thursdayGoal.setOnChangeListener(changedListener);
		fridayGoal.setOnChangeListener(changedListener);
		saturdayGoal.setOnChangeListener(changedListener);
		sundayGoal.setOnChangeListener(changedListener);
		// Fills the summary once before the dialog is shown, with the values just loaded.
		changedListener.onChanged(sundayGoal);
		// Not cancelable, so the dialog closes only through OK or Cancel; Cancel keeps the fields
		// unchanged.
		new AlertDialog.Builder(context).setTitle(R.string.label_hours_goal)
				.setView(view)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// OK copies each view's checked state and hours into the fields, then
						// refreshes the label and notifies the host.
						mondaySelected = mondayGoal.getChecked();
						mondayHours = mondayGoal.getHours();
						tuesdaySelected = tuesdayGoal.getChecked();
						tuesdayHours = tuesdayGoal.getHours();
						wednesdaySelected = wednesdayGoal.getChecked();
						wednesdayHours = wednesdayGoal.getHours();
						thursdaySelected = thursdayGoal.getChecked();
						thursdayHours = thursdayGoal.getHours();
						fridaySelected = fridayGoal.getChecked();
						fridayHours = fridayGoal.getHours();
						saturdaySelected = saturdayGoal.getChecked();
						saturdayHours = saturdayGoal.getHours();
						sundaySelected = sundayGoal.getChecked();
						sundayHours = sundayGoal.getHours();
						updateDaysLabel();
						notifyHoursChanged();
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.setCancelable(false)
				.show();
	}

	private boolean hasNoTypeChecked() {
		return getSelectedPioneerType() == null;
	}

	/**
	 * True when the first day of currentDate's month lies before today.
	 */
	private boolean hasMonthStarted() {
		return (new DateValue(currentDate.year, currentDate.month,
				1)).isBefore(CommonUtils.today());
	}

	/**
	 * The auxiliary label and year projection apply only to an auxiliary type in service-year
	 * mode.
	 */
	private boolean isAuxiliarySelected() {
		return auxiliaryRadio.isChecked() && currentDate.isServiceYear();
	}

	/**
	 * callback is null after onDetach, so no call is made then.
	 */
	private void notifyHoursChanged() {
		if (callback != null) {
			callback.onGoalsChanged(position);
		}
	}

	public void resetFormWithNotify() {
		resetForm(true);
	}

	private void updateDaysLabel() {
		goalsButton.setText(buildSelectedDaysText());
	}

	private void updateHeaderState() {
		typeLabel.setText(isAuxiliarySelected() ? R.string.label_month_hours_type_auxiliary : R.string.label_month_hours_type);
		// INVISIBLE keeps the button's layout space when no type is checked.
		clearButton.setVisibility(hasNoTypeChecked() ? View.INVISIBLE : View.VISIBLE);
	}

	public void clearPioneerSelection() {
		pioneerGroup.clearCheck();
		// -1 keeps the click listener's comparison in step with the cleared group.
		selectedPioneerType = -1;
		updateHeaderState();
	}

	/**
	 * The type passed may be null when no radio is checked; any exception is logged and reported
	 * as false.
	 */
	public boolean saveHours() {
		try {
			return this.getRepository().saveGoalRecord(currentDate.year, currentDate.month, AppUtils
					.parseIntText(hoursInput), getSelectedPioneerType(), mondaySelected, tuesdaySelected,
					wednesdaySelected, thursdaySelected, fridaySelected, saturdaySelected, sundaySelected,
					mondayHours, tuesdayHours, wednesdayHours, thursdayHours,
					fridayHours, saturdayHours, sundayHours, notesInput.getText()
							.toString());
		} catch (Exception ex) {
			ErrorLogger.logError(ex, context);
			return false;
		}
	}

	public boolean validateForm() {
		boolean noError = true;
		String error = getString(R.string.error_month_summary);
		// Valid when hours are entered or any type is checked; otherwise the error shows on the
		// no-pioneer radio.
		if (StringUtils.hasText(hoursInput) || !hasNoTypeChecked()) {
			noPioneerRadio.setError(null);
		} else {
			noError = false;
			noPioneerRadio.setError(error);
			noPioneerRadio.requestFocus();
		}
		return noError;
	}

	/**
	 * Clears the form without notifying, keeps position and reloads the stored goal for the new
	 * date.
	 */
	public void loadForDate(DateValue date) {
		this.resetForm(false);
		currentDate = new TimeSpan(date, position);
		restoreState(null);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Fails fast when the host cannot receive goal changes.
		if (!(activity instanceof GoalsChangedListener)) {
			throw new IllegalStateException("Activity must implement fragment's callbacks.");
		}
		callback = (GoalsChangedListener) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.hours_fragment, container, false);
		Bundle arguments = getArguments();
		// A missing Bundle is replaced by an empty one, so PublisherInfo and DateValue are still
		// built from a Bundle.
		if (arguments == null) {
			arguments = new Bundle();
		}
		this.publisher = new PublisherInfo(arguments);
		DateValue date = new DateValue(arguments);
		position = arguments.getInt(ReportUtils.DEFAULT_OPTION_KEY);
		currentDate = new TimeSpan(date, position);
		hoursInput = (EditText) rootView.findViewById(R.id.goalHours);
		typeLabel = (TextView) rootView.findViewById(R.id.lblMonthHoursLabel);
		pioneerGroup = (RadioGroup) rootView.findViewById(R.id.rgPublisherType);
		noPioneerRadio = (RadioButton) rootView.findViewById(R.id.rgNoPioneer);
		regularRadio = (RadioButton) rootView.findViewById(R.id.rgRegularPioneer);
		auxiliaryRadio = (RadioButton) rootView.findViewById(R.id.rgAuxiliaryPioneer);
		specialRadio = (RadioButton) rootView.findViewById(R.id.rgSpecialPioneer);
		clearButton = (Button) rootView.findViewById(R.id.btnClearPioneer);
		goalsButton = (Button) rootView.findViewById(R.id.btnEditGoal);
		notesInput = (EditText) rootView.findViewById(R.id.goalNotes);
		// No tag is set on the no-pioneer radio, so the click listener sees null for it.
		regularRadio.setTag(2);
		auxiliaryRadio.setTag(1);
		specialRadio.setTag(3);
		// State is restored before the listeners below are attached, so restoring does not fire
		// them.
		restoreState(savedInstanceState);
		View.OnClickListener listener = new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Integer typeNum = getSelectedPioneerType();
				int type = typeNum == null ? -1 : typeNum;
				// Acts only on a real change of type, e.g. a second click on the already checked
				// radio does nothing.
				if (selectedPioneerType != type) {
					Object selType = ((RadioButton) view).getTag();
					// A tagged type fills the hours field with calcGoalHours as text; switching to
					// no pioneer clears hours only if a type was set before.
					if (selType != null) {
						hoursInput.setText(String.valueOf(calcGoalHours((Integer) selType)));
					} else if (selectedPioneerType != -1) {
						hoursInput.getText().clear();
					}
					selectedPioneerType = type;
					updateHeaderState();
					notifyHoursChanged();
				}
			}
		};
		noPioneerRadio.setOnClickListener(listener);
		regularRadio.setOnClickListener(listener);
		auxiliaryRadio.setOnClickListener(listener);
		specialRadio.setOnClickListener(listener);
		hoursInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The type label is hidden while the hours field is empty.
				typeLabel.setVisibility(s.length() == 0 ? View.GONE : View.VISIBLE);
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		((ImageButton) rootView.findViewById(R.id.btnEraseHours)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				hoursInput.getText().clear();
				notifyHoursChanged();
			}
		});
		// Clears both hours and type, then notifies the host.
		clearButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				hoursInput.getText().clear();
				clearPioneerSelection();
				notifyHoursChanged();
			}
		});
		goalsButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				showGoalsDialog();
			}
		});
		return rootView;
	}

	@Override
	public void onDestroy() {
		DbAdapter repo = repository;
		// Releases the helper and drops the reference so a later getRepository builds a new one.
		if (repository != null) {
			repo.releaseHelper();
			repository = null;
		}
		super.onDestroy();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		callback = null;
	}

	/**
	 * Saves only the type and weekday fields that restoreState reads from a Bundle.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("Pioneer", selectedPioneerType);
		outState.putInt("Monday", mondaySelected);
		outState.putInt("Tuesday", tuesdaySelected);
		outState.putInt("Wednesday", wednesdaySelected);
		outState.putInt("Thursday", thursdaySelected);
		outState.putInt("Friday", fridaySelected);
		outState.putInt("Saturday", saturdaySelected);
		outState.putInt("Sunday", sundaySelected);
		outState.putFloat("MondayHours", mondayHours);
		outState.putFloat("TuesdayHours", tuesdayHours);
		outState.putFloat("WednesdayHours", wednesdayHours);
		outState.putFloat("ThursdayHours", thursdayHours);
		outState.putFloat("FridayHours", fridayHours);
		outState.putFloat("SaturdayHours", saturdayHours);
		outState.putFloat("SundayHours", sundayHours);
	}

	/**
	 * A long press sets the pressed day and every later day in Monday-to-Sunday order to the
	 * opposite of the pressed day's state; e.g. on an unchecked Thursday it checks Thursday to
	 * Sunday and leaves Monday to Wednesday as they were.
	 */
	private void attachLongClickListeners() {
		mondayGoal.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View view) {
				// Returning true consumes the long press, so no normal click follows.
				boolean checked = !mondayGoal.isChecked();
				mondayGoal.setChecked(checked);
				tuesdayGoal.setChecked(checked);
				wednesdayGoal.setChecked(checked);
				thursdayGoal.setChecked(checked);
				fridayGoal.setChecked(checked);
				saturdayGoal.setChecked(checked);
				sundayGoal.setChecked(checked);
				return true;
			}
		});
		tuesdayGoal.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View view) {
				boolean checked = !tuesdayGoal.isChecked();
				tuesdayGoal.setChecked(checked);
				wednesdayGoal.setChecked(checked);
				thursdayGoal.setChecked(checked);
				fridayGoal.setChecked(checked);
				saturdayGoal.setChecked(checked);
				sundayGoal.setChecked(checked);
				return true;
			}
		});
		wednesdayGoal.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View view) {
				boolean checked = !wednesdayGoal.isChecked();
				wednesdayGoal.setChecked(checked);
				thursdayGoal.setChecked(checked);
				fridayGoal.setChecked(checked);
				saturdayGoal.setChecked(checked);
				sundayGoal.setChecked(checked);
				return true;
			}
		});
		thursdayGoal.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View view) {
				boolean checked = !thursdayGoal.isChecked();
				thursdayGoal.setChecked(checked);
				fridayGoal.setChecked(checked);
				saturdayGoal.setChecked(checked);
				sundayGoal.setChecked(checked);
				return true;
			}
		});
		fridayGoal.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View view) {
				boolean checked = !fridayGoal.isChecked();
				fridayGoal.setChecked(checked);
				saturdayGoal.setChecked(checked);
				sundayGoal.setChecked(checked);
				return true;
			}
		});
		saturdayGoal.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View view) {
				boolean checked = !saturdayGoal.isChecked();
				saturdayGoal.setChecked(checked);
				sundayGoal.setChecked(checked);
				return true;
			}
		});
		sundayGoal.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View view) {
				boolean checked = !sundayGoal.isChecked();
				sundayGoal.setChecked(checked);
				return true;
			}
		});
	}

	private void showRemainingHours(int value) {
		String message;
		// Target hours from the field converted to minutes minus the given minutes, e.g. 50 hours
		// = 3000 minus 2790 leaves 210 minutes.
		int remaining = AppUtils.parseIntText(hoursInput) * 60 - value;
		// Zero or less shows the no-time-left message.
		if (remaining > 0) {
			ChronoTime total = new ChronoTime(0, remaining);
			message = StringUtils.combineMessage(context.getString(R.string.title_remaining_time_message),
					context.getString(R.string.info_remaining_hours_template, total.format(context, true)));
		} else {
			message = StringUtils.combineMessage(context.getString(R.string.title_remaining_time_message),
					context.getString(R.string.info_remaining_hours_none));
		}
		remainingHoursText.setText(message);
		remainingHoursText.setVisibility(View.VISIBLE);
	}
}
