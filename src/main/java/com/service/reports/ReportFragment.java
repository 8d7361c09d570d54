/*
 * Shows one publisher's service report rows for a chosen date and report type, and exports the
 * same data as a table document. The fragment keeps three pieces of state (reportSpec, timeSpec,
 * reportType), passes them in a bundle to ReportLoader, and ReportLoader queries ReportDatabase
 * off the main thread. buildAdapter picks one of two row layouts from the report type, and its
 * binders format each column with the shared bind*Cell helpers. exportReport maps query columns
 * into a table, and createTableStyle's formatter writes the cells and a totals row. exportAsync
 * runs the export on its own thread and hands the resulting Uri to ReportTaskRunner.sendResult.
 */
package com.service.reports;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;

import adapters.CursorAdapterBase;
import adapters.CursorAdapterBase.RowViewBinder;
import calc.MinuteCalc;
import com.service.common.CommonUtils;
import com.service.common.CommonUtils.ChronoTime;
import com.service.reports.ReportUtils.PublisherInfo;
import com.service.reports.preferences.GeneralPreference;
import app.list.BaseCursorListFragment;
import loader.CursorLoaderBase;
import androidx.loader.content.Loader;
import table.CellFormatter;
import table.CursorColumnMapper;
import table.TableDocument.Style;
import table.TableDocument.TableView;
import table.TableDocument.TableView.Cell;
import table.TableDocument.TableView.CellBuilder;
import table.TableDocument.TableView.ColumnSpec;
import task.ReportTaskRunner;
import task.ReportTaskRunner.ReportCallback;
import util.ErrorLogger;
import util.StringUtils;

public class ReportFragment extends BaseCursorListFragment implements LoaderManager.LoaderCallbacks {

	/**
	 * Date, report type and publisher for the current report; saveSubclassState and
	 * restoreSubclassState write and read all three under the same keys.
	 */
	private CommonUtils.DateValue timeSpec;
	private int reportType;
	private PublisherInfo reportSpec;

	private static Boolean bindHoursCell(Context context, final View view,
			Cursor cursor, int columnIndex, String minutesCol, boolean showEmpty) {
		return bindTimeCell(context, view, cursor, columnIndex, minutesCol,
				showEmpty, null);
	}

	/**
	 * Reads whole hours from the bound column and minutes from the named partner column. A zero
	 * time hides the view unless showEmpty is set. Otherwise the view shows the formatted time,
	 * with the modifier label joined in front by concatWithLabel when a modifier is given. Always
	 * returns true, and the row binders pass that value back for the column.
	 */
	public static Boolean bindTimeCell(Context context, final View view,
			Cursor cursor, int columnIndex, String minutesCol,
			boolean showEmpty, String modifier) {
		int hours = cursor
				.getInt(columnIndex);
		int minutes = cursor.getInt(cursor.getColumnIndexOrThrow(minutesCol));
		ChronoTime time = new ChronoTime(hours, minutes);
		if (time.isZero() && !showEmpty) {
			view.setVisibility(View.GONE);
		} else {
		    view.setVisibility(View.VISIBLE);
			((TextView) view).setText(modifier == null ? time
					.format(context) : StringUtils.concatWithLabel(context,
					modifier, time.format(context)));
		}
		return true;
	}

	/**
	 * Folds the Hours and Minutes columns into one minute count, e.g. 2 h 15 min gives 2*60+15 =
	 * 135. It passes that count, the bound column's int and the Goal string to
	 * buildPioneerGoalText, and hides the view when the resulting text is empty.
	 */
	public static Boolean bindGoalCell(Context context, final View view, Cursor cursor,
			int columnIndex) {
		int minutes = cursor.getInt(cursor.getColumnIndexOrThrow("Hours")) * 60
				+ cursor.getInt(cursor.getColumnIndexOrThrow("Minutes"));
		String statusText = ReportUtils.buildPioneerGoalText(
				cursor.getInt(columnIndex), minutes,
				cursor.getString(cursor.getColumnIndexOrThrow("Goal")), context);
		if (StringUtils.isEmpty(statusText)) {
            view.setVisibility(View.GONE);
        } else {
			view.setVisibility(View.VISIBLE);
			((TextView) view).setText(statusText);
		}
		return true;
	}

	/**
	 * A zero count hides the view. Otherwise the text is the label, then the score string, a space
	 * and the number, so label "X" with number 3 reads "X" + score string + " 3".
	 */
	public static Boolean bindCountCell(Context context, final View view, int number,
			String pioneerType) {
		if (number == 0) {
			view.setVisibility(View.GONE);
		} else {
		    view.setVisibility(View.VISIBLE);
			StringBuilder sb = new StringBuilder(pioneerType);
			sb.append(context.getString(R.string.score));
			sb.append(" ");
			sb.append(number);			
			((TextView) view).setText(sb.toString());
		}
		return true;
	}

	public static Boolean bindCountCellRes(Context context, final View view,
			Cursor cursor, int columnIndex, int pioneerTypeRes) {
		return bindCountCellText(context, view, cursor, columnIndex,
				context.getString(pioneerTypeRes));
	}

	public static Boolean bindCountCellText(Context context, final View view,
			Cursor cursor, int columnIndex, String pioneerType) {
		return bindCountCell(context, view, cursor.getInt(columnIndex),
				pioneerType);
	}

	/**
	 * Copies the date, report type and publisher at construction, so a loader keeps the parameters
	 * it was created with even if the fragment's fields change later.
	 */
	public static final class ReportLoader extends CursorLoaderBase {

		private Context context;

		private CommonUtils.DateValue timeSpec;
		private int reportType;
		private PublisherInfo reportSpec;

		public ReportLoader(Context context, PublisherInfo reportSpec,
				Bundle fragmentArgs) {
			super(context);
			this.context = context;
			this.reportSpec = reportSpec;
			this.timeSpec = new CommonUtils.DateValue(fragmentArgs);
			this.reportType = fragmentArgs.getInt(ReportUtils.DEFAULT_OPTION_KEY);
		}

		@Override
		public Cursor loadInBackground() {
			// A new database helper is opened for each load and released in finally, so an
			// exception from the upgrade or the query still releases it.
			ReportDatabase helper = new ReportDatabase(context, true, reportSpec);
			try {
				helper.withVersionUpgrade();
				Cursor cursor = helper.queryServiceReports(timeSpec, reportType);
				if (cursor != null) {
					// trigger full cursor load
					cursor.getCount();
				}
				return cursor;
			} finally {
				helper.releaseHelper();
			}
		}

	}

	private CursorAdapterBase createAdapter() {
		return buildAdapter(context, reportType);
	}

	/**
	 * The distance unit and the LDC label are read once, when the adapter is built, and captured
	 * by the binder. A later preference change shows only after rebuildAdapter creates a new
	 * adapter. prefDistance equal to 1 selects the kilometer label; any other value, including the
	 * default 0, selects miles.
	 */
	private static CursorAdapterBase buildAdapter(final Context context,
			final int reportType) {
		final boolean sharedPrefKm = PreferenceManager
				.getDefaultSharedPreferences(context).getInt("prefDistance", 0) == 1;
		CursorAdapterBase adapter;
		RowViewBinder rowBinder;
		// The column-name array and view-id array pair up by position, so both must keep the same
		// length and order.
		if (ReportUtils.isOne(reportType)) {
			final String hoursLdcKey = ReportUtils.getTpUser(context);
			adapter = new CursorAdapterBase(
					context,
					R.layout.report_single,
					null,
					new String[] { "Day", "Hours", "HoursLDC", "Miles",
							"Placements", "Video", "ReturnVisits",
							"BibleStudies", "ReturnVisitsNames",
							"BibleStudiesNames", "Notes" }, new int[] {
							R.id.row_date, R.id.row_hours, R.id.row_hoursLDC,
							R.id.miles, R.id.placements, R.id.videos,
							R.id.returnVisits, R.id.bibleStudies,
							R.id.returnVisitsNames, R.id.bibleStudiesNames,
							R.id.notes }, 0);
			rowBinder = new RowViewBinder() {

				@Override
				public boolean setViewValue(View view, Cursor cursor,
						int columnIndex) {
					// getColumnIndex returns -1 for a column the cursor lacks, so such a branch
					// never matches a real column index. The day label is the formatted date, a
					// space and the day number.
					if (columnIndex == cursor.getColumnIndex("Day")) {
						view.setVisibility(View.VISIBLE);
						String dayLabel = new CommonUtils.DateValue(cursor)
								.formatDate(context).concat(" ")
								.concat(String.valueOf(cursor.getInt(columnIndex)));
						((TextView) view).setText(dayLabel);
						return true;
					} else if (columnIndex == cursor.getColumnIndex("Hours")) {
						return bindHoursCell(context, view, cursor,
								columnIndex, "Minutes", false);
					} else if (columnIndex == cursor.getColumnIndex("HoursLDC")) {
						return bindTimeCell(context, view, cursor, columnIndex,
								"MinutesLDC", false, hoursLdcKey);
					} else if (columnIndex == cursor.getColumnIndex("Miles")) {
						return bindCountCellRes(context, view, cursor,
								columnIndex,
								sharedPrefKm ? R.string.title_kilometers
										: R.string.title_miles);
					} else if (columnIndex == cursor
							.getColumnIndex("Placements")) {
						return bindCountCellRes(context, view, cursor,
								columnIndex, R.string.title_placements);
					} else if (columnIndex == cursor.getColumnIndex("Video")) {
						return bindCountCellRes(context, view, cursor,
								columnIndex, R.string.title_videos);
					} else if (columnIndex == cursor
							.getColumnIndex("ReturnVisits")) {
						return bindCountCellRes(context, view, cursor,
								columnIndex, R.string.title_returnVisits);
					} else if (columnIndex == cursor
							.getColumnIndex("BibleStudies")) {
						return bindCountCellRes(context, view, cursor,
								columnIndex, R.string.title_bibleStudies);
					} else if (columnIndex == cursor
							.getColumnIndex("ReturnVisitsNames")) {
						// The name and notes columns only toggle visibility on a non-empty value;
						// unlike the other branches they fall through to return false.
						int vis = !StringUtils.isEmpty(cursor.getString(columnIndex)) ? View.VISIBLE
								: View.GONE;
						view.setVisibility(vis);
					} else if (columnIndex == cursor
							.getColumnIndex("BibleStudiesNames")) {
						int vis = !StringUtils.isEmpty(cursor.getString(columnIndex)) ? View.VISIBLE
								: View.GONE;
						view.setVisibility(vis);
					} else if (columnIndex == cursor.getColumnIndex("Notes")) {
						int vis = !StringUtils.isEmpty(cursor.getString(columnIndex)) ? View.VISIBLE
								: View.GONE;
						view.setVisibility(vis);
					}
					return false;
				}

			};
		} else {
			final String hoursLdcKey = ReportUtils.getTpUser(context);
			adapter = new CursorAdapterBase(
					context,
					R.layout.report_monthly,
					null,
					new String[] { "Month", ReportDatabase.serviceAlias, "Hours",
							"HoursLDC", "Miles", "Placements", "Video",
							"ReturnVisits", "BibleStudies", "Notes",
							"PioneerReport" }, new int[] {
							R.id.service_row_month_title,
							R.id.service_row_service, R.id.row_hours,
							R.id.row_hoursLDC, R.id.miles, R.id.placements,
							R.id.videos, R.id.returnVisits, R.id.bibleStudies,
							R.id.notes, R.id.service_row_report_status }, 0);
			rowBinder = new RowViewBinder() {

				@Override
				public boolean setViewValue(View view, Cursor cursor,
						int columnIndex) {
					// The month label needs both the Month column and the Year column, and
					// getColumnIndexOrThrow throws if Year is absent.
					if (columnIndex == cursor.getColumnIndex("Month")) {
						((TextView) view).setText(CommonUtils.monthYearLabel(
								context,
								cursor.getInt(columnIndex), cursor
										.getInt(cursor
												.getColumnIndexOrThrow("Year"))));
						return true;
					} else if (columnIndex == cursor
							.getColumnIndex(ReportDatabase.serviceAlias)) {
						((TextView) view).setText(StringUtils.formatRes(context, R.string.service_content_list_format, String.valueOf(cursor.getInt(columnIndex))));
						return true;
					} else if (columnIndex == cursor.getColumnIndex("Hours")) {
						return bindHoursCell(context, view, cursor,
								columnIndex, "Minutes", false);
					} else if (columnIndex == cursor.getColumnIndex("HoursLDC")) {
						return bindTimeCell(context, view, cursor, columnIndex,
								"MinutesLDC", false, hoursLdcKey);
					} else if (columnIndex == cursor.getColumnIndex("Miles")) {
						return bindCountCellRes(context, view, cursor,
								columnIndex,
								sharedPrefKm ? R.string.title_kilometers
										: R.string.title_miles);
					} else if (columnIndex == cursor
							.getColumnIndex("Placements")) {
						return bindCountCellRes(context, view, cursor,
								columnIndex, R.string.title_placements);
					} else if (columnIndex == cursor.getColumnIndex("Video")) {
						return bindCountCellRes(context, view, cursor,
								columnIndex, R.string.title_videos);
					} else if (columnIndex == cursor
							.getColumnIndex("ReturnVisits")) {
						return bindCountCellRes(context, view, cursor,
								columnIndex, R.string.title_returnVisits);
					} else if (columnIndex == cursor
							.getColumnIndex("BibleStudies")) {
						return bindCountCellRes(context, view, cursor,
								columnIndex, R.string.title_bibleStudies);
					} else if (columnIndex == cursor.getColumnIndex("Notes")) {
						view.setVisibility(StringUtils.isEmpty(cursor.getString(columnIndex)) ? View.GONE
								: View.VISIBLE);
					} else if (columnIndex == cursor
							.getColumnIndex("PioneerReport")) {
						return bindGoalCell(context, view, cursor, columnIndex);
					}
					return false;
				}

			};
		}
		adapter.setViewBinder(rowBinder);
		return adapter;
	}

	/**
	 * Builds the background job for exportAsync. The contact photo and day label are computed
	 * before the export, and any exception anywhere is logged, after which no result is sent. The
	 * notification id is derived from the publisher id, date and report type.
	 */
	private static Runnable buildExportTask(final PublisherInfo reportSpec,
			final ReportCallback callback, final Activity activity,
			final String fileName, final CommonUtils.DateValue dateValue,
			final int rptType, final String[] exportOptions) {
		return new Runnable() {

			@Override
			public void run() {
				try {
					
					long publisherId = reportSpec.getId();
					Bitmap avatar = ReportUtils.loadContactPhoto(publisherId, activity);
					
					String dayLabel = ReportUtils.formatDayLabel(dateValue, rptType, activity).toString();							
					
					Uri export = exportReport(reportSpec, callback, activity, fileName, dateValue, rptType);

					ReportTaskRunner.sendResult(
							callback,
							export,
							activity,
							fileName,
	                        dayLabel,
							ReportUtils.notificationIdForAssigned(publisherId, dateValue, rptType),
							R.drawable.ic_share,
							avatar,
							ReportUtils.getServiceReportsTitle(activity),
							exportOptions);

				} catch (Exception e) {
					ErrorLogger.log(e, activity);
				}
			}

		};
	}

	/**
	 * Builds the table from one query. The order of the columnMapper calls sets the column order,
	 * and the float gives each column's width. A report type of 1 builds the single layout and
	 * passes false as the query's third argument; other types build the monthly layout and pass
	 * true. Any exception is logged and null is returned, and the helper is released in finally in
	 * every case.
	 */
	public static Uri exportReport(PublisherInfo reportSpec,
			ReportCallback callback, Activity activity, String fileName,
			CommonUtils.DateValue timeSpec, int reportType) {

		ReportDatabase helper = new ReportDatabase(activity, true, reportSpec);
		try {
			helper.withVersionUpgrade();
			Cursor cursor = helper.queryServiceFor(timeSpec, reportType, reportType != 1);
			boolean enableLegacy = GeneralPreference.IsLegacyFieldsEnabled(activity);
			boolean singleReport = reportType == 1;
			SharedPreferences sp = PreferenceManager
					.getDefaultSharedPreferences(activity);
			CursorColumnMapper columnMapper = new CursorColumnMapper(activity,
					cursor);
			boolean noHours;
			if (singleReport) {
				// When the date is exempt and legacy fields are off, only the hour and minute
				// columns come before BibleStudies; otherwise placements, videos and return visits
				// are added around them.
				noHours = ReportUtils.isPlacementsExempt(timeSpec) && !enableLegacy;
				String usageNumberLabel = activity.getString(R.string.service_pdf_col_usage_number);
				columnMapper.addTextColumn("Year", usageNumberLabel, 1.4f);
				columnMapper.addColumn("DayofWeek", 0.8f);
				if (noHours) {
					columnMapper.addColumn("Hours",
							R.string.pioneer_export_field_hours, 1.1f);
					columnMapper.addColumn("Minutes",
							R.string.pioneer_export_field_minutes, 1.1f);
				} else {
					columnMapper.addColumn("Placements",
							R.string.pioneer_export_field_placements, 1.2f);
					columnMapper.addColumn("Video",
							R.string.pioneer_export_field_videos, 1.2f);
					columnMapper.addColumn("Hours",
							R.string.pioneer_export_field_hours, 1.1f);
					columnMapper.addColumn("Minutes",
							R.string.pioneer_export_field_minutes, 1.1f);
					columnMapper.addColumn("ReturnVisits",
							R.string.pioneer_export_field_returnVisits, 1.2f);
				}
				columnMapper.addColumn("BibleStudies",
						R.string.pioneer_export_field_bibleStudies, 1.2f);
				// LDC columns appear only when isLdcEligible agrees for this publisher, preference
				// set, date and type.
				if (ReportUtils.isLdcEligible(activity, reportSpec, sp, timeSpec, reportType)) {
					columnMapper.addTextColumn("HoursLDC", ReportUtils.getTpUser(activity), 1.1f);
					columnMapper.addColumn("MinutesLDC",
							R.string.pioneer_export_field_minutes, 1.1f);
				}
			} else {
				noHours = ReportUtils.isExemptFromHours(timeSpec) && !enableLegacy;
				columnMapper.addColumn("Month", R.string.service_pdf_col_month, 1.7f);
				if (noHours) {
					columnMapper.addColumn("Hours",
							R.string.pioneer_export_field_hours, 1.1f);
				} else {
					columnMapper.addColumn("Placements",
							R.string.pioneer_export_field_placements, 1.2f);
					columnMapper.addColumn("Video",
							R.string.pioneer_export_field_videos, 1.2f);
					columnMapper.addColumn("Hours",
							R.string.pioneer_export_field_hours, 1.1f);
					columnMapper.addColumn("ReturnVisits",
							R.string.pioneer_export_field_returnVisits, 1.2f);
				}
				columnMapper.addColumn("BibleStudies",
						R.string.pioneer_export_field_bibleStudies, 1.2f);
				columnMapper.addColumn("PioneerReport",
						R.string.goal, 0.8f);
				if (ReportUtils.isLdcEligible(activity, reportSpec, sp, timeSpec, reportType)) {
					columnMapper.addTextColumn("HoursLDC", ReportUtils.getTpUser(activity), 1.1f);
					columnMapper.addColumn("MinutesLDC", R.string.service_pdf_col_credit_minutes, 1.1f);
				}
			}
			// A distance measure of 0 leaves out the distance column; any other value picks its
			// header through getPioneerLabelResAlt.
			int distanceMeasure = ReportUtils.getDistance(sp);
			if (distanceMeasure != 0) {
				columnMapper.addColumn("Miles",
						ReportUtils.getPioneerLabelResAlt(distanceMeasure), 1.1f);
			}
			columnMapper
					.addColumn("Notes", R.string.title_notes, 5.0f);

			String dayLabel = ReportUtils.formatDayLabel(timeSpec, reportType, activity).toString();

			return ReportTaskRunner.createReportUri(
					activity,
		            ReportTaskRunner.resolveCallback(callback),
					null,
					fileName, 
					dayLabel,
					cursor, 
					columnMapper, 
					createTableStyle(activity, reportSpec,
							noHours, singleReport));
		} catch (Exception e) {
			ErrorLogger.log(e, activity);
			return null;
		} finally {
			helper.releaseHelper();
		}
	}

	public static void exportAsync(PublisherInfo reportSpec,
			ReportCallback callback, CharSequence fileName, Activity activity,
			CommonUtils.DateValue timespec, int reportType, String... exportOptions) {
		// fileName must really be a String, or this cast throws before the thread starts. It
		// is handed on as the file name for exportReport.
		Thread thread = new Thread(buildExportTask(reportSpec, callback, activity, (String) fileName, timespec,
				reportType, exportOptions));
		// Returns at once; the export result reaches the caller only through
		// ReportTaskRunner.sendResult inside the task.
		thread.start();
	}

	/**
	 * The returned formatter keeps mutable state (sawTotal, useAltStyle and the two styles), so
	 * each export needs its own instance. sumStyle and footerStyle stay null until prepareColumn
	 * sees the column at index 0. writeCell sets the flags that afterCell later reads.
	 */
	public static CellFormatter createTableStyle(final Context context,
			final PublisherInfo reportSpec, final boolean noHours,
			final boolean singleReport) {
		return new CellFormatter() {

			// Passed as the span argument to every spanCell call in afterCell.
			private int maxSpan = 6;
			private Style footerStyle;
			private Style sumStyle;

			// Set by writeCell once an Hours or HoursLDC value has whole hours; afterCell then
			// gives Hours/HoursLDC total cells sumStyle instead of a fresh style.
			private boolean useAltStyle = false;
			// Set by writeCell when an Hours value is nonzero.
			private boolean sawTotal = false;

			@Override
			public void afterCell(TableView t, Cursor c, int field, int columnIndex, CellBuilder builder) {
				// While noHours is set, no cell is styled until writeCell has seen a row with time
				// in it.
				if (noHours && !sawTotal) {
					return;
				}

                Style style;
                Cell cell;
				final String label;
				// Column 0 carries the totals label. Count and time columns get a span cell
				// covering rows up to rowIndex - 1, and all remaining columns get a plain cell.
				if (columnIndex == 0) {
					label = context.getString(R.string.totals);
					cell = builder.textCell(columnIndex, label);
					style = t.newStyle();
				} else {
				    if (field == c.getColumnIndex("Hours") || field == c.getColumnIndex("HoursLDC")) {
						cell = builder.spanCell(columnIndex,
								maxSpan,
								builder.rowIndex - 1);
						if (useAltStyle) {
							style = sumStyle;
						} else {
							style = t.newStyle();
						}
					} else if (field == c.getColumnIndex("Video") || field == c.getColumnIndex("Placements")
                    || field == c.getColumnIndex("ReturnVisits") || field == c.getColumnIndex("Hours")
                    || field == c.getColumnIndex("Minutes") || field == c.getColumnIndex("MinutesLDC")
                    || field == c.getColumnIndex("Miles")) {
						cell = builder.spanCell(columnIndex,
								maxSpan,
								builder.rowIndex - 1);
						style = t.newStyle();
					} else {
						cell = builder.plainCell(columnIndex);
						style = t.newStyle();
					}
				}
				cell.setStyle(style);
			}
			
			@Override
			public boolean writeCell(TableView t, Cursor c, int field, int columnIndex, CellBuilder builder) {
				String text;
				// Count columns write nothing here. A zero value returns true, the same result the
				// method gives after writing a cell itself. A nonzero value returns false, as
				// unlisted columns do in the final else.
				if (field == c.getColumnIndex("Video") || field == c.getColumnIndex("Placements")
					|| field == c.getColumnIndex("ReturnVisits")
					|| field == c.getColumnIndex("BibleStudies")
					|| field == c.getColumnIndex("Miles")) { 
					return c.getInt(field) == 0;
				}
				if (field == c.getColumnIndex("DayofWeek")) {
					text = new CommonUtils.DateValue(c).formatDayOfWeek(context);
				} else if (field == c.getColumnIndex("MinutesLDC")) {
					if (singleReport) {
						 return c.getInt(field) == 0;
					}
					// Monthly LDC credit: both times become minutes and go to
					// MinuteCalc.overlapMinutes with the row's Year and Month. For 10 h 30 min of
					// service and 2 h 15 min of LDC, the inputs are 630 and 135. A cell is written
					// if the credit or the LDC total is positive.
					int hours = c.getInt(c.getColumnIndexOrThrow("Hours"));
                    int minutes = c.getInt(c.getColumnIndexOrThrow("Minutes"));
					int totalMinutes = hours * 60 + minutes;
                    int ldcHours = c.getInt(c.getColumnIndexOrThrow("HoursLDC"));
                    int ldcMinutes = c.getInt(field);
					int ldcTotal = ldcHours * 60 + ldcMinutes;
					int creditMinutes = MinuteCalc.overlapMinutes(
							totalMinutes,
                            ldcTotal,
                                c.getInt(c.getColumnIndexOrThrow("Year")), 
                                c.getInt(c.getColumnIndexOrThrow("Month")));
					ChronoTime creditTime = new ChronoTime(0, creditMinutes);
					if (creditMinutes > 0 || ldcTotal > 0) {
						builder.intCell(columnIndex, creditTime.totalMinutes());
					}
					return true;
				} else if (field == c.getColumnIndex("Minutes")) {
					return c.getInt(field) == 0;
				} else if (field == c.getColumnIndex("Hours")) {
					if (singleReport) {
                        // field+1 is read as the minutes partner, so the query must keep Minutes
                        // directly after Hours. Both zero leaves the cell blank. Any time marks
                        // sawTotal and returns false.
                        if (c.getInt(field) == 0 && c.getInt(field+1) == 0) {
                            return true;
                        }
                        sawTotal = true;
                        return false;
					}
					int hours = c.getInt(field);
                    int minutes = c.getInt(c.getColumnIndexOrThrow("Minutes"));
					ChronoTime time = new ChronoTime(hours, minutes);
					if (time.totalMinutes() > 0) {
						sawTotal = true;
					}
					// A whole-hour value gets a time cell in the footer style and switches later
					// Hours/HoursLDC cells in afterCell to sumStyle. Minutes under an hour are
					// written as a plain integer.
					if (time.hours != 0) {
						builder.timeCell(columnIndex, time.formatted())
								.setStyle(footerStyle);
						useAltStyle = true;
					} else if (time.minutes != 0
							|| (!noHours && singleReport)) {
						builder.intCell(columnIndex, time.minutes);
					}
					return true;
				} else if (field == c.getColumnIndex("HoursLDC")) {
					if (singleReport) {
						 // Same adjacency rule as Hours: the column after HoursLDC must be
						 // MinutesLDC.
						 return c.getInt(field) == 0 && c.getInt(field+1) == 0;
					}
					int hours = c.getInt(field);
                    int minutes = c.getInt(c.getColumnIndexOrThrow("MinutesLDC"));
					ChronoTime time = new ChronoTime(hours, minutes);
					// Mirrors the monthly Hours case but never sets sawTotal, so LDC time alone
					// does not enable afterCell when noHours is set.
					if (time.hours != 0) {
						builder.timeCell(columnIndex, time.formatted())
								.setStyle(footerStyle);
						useAltStyle = true;
					} else if (time.minutes != 0) {
						builder.intCell(columnIndex, time.minutes);
					}
					return true;
				} else if (field == c.getColumnIndex("Month")) {
					text = CommonUtils.monthName(context, c.getInt(field));
				} else if (field == c.getColumnIndex("PioneerReport")) {
					text = ReportUtils.getPioneerTypeLabel(c.getInt(field), context);
				} else {
					return false;
				}
				builder.textCell(columnIndex, text);
				return true;
			}

			@Override
			public void prepareColumn(TableView t, Cursor c, int field,
					ColumnSpec column, CellBuilder builder) {			
				// The two styles are created only for the column at index 0. Both share the
				// "0.00" decimal format.
				if (column.index == 0) {
					sumStyle = t.cloneStyle(t.newStyle());
					sumStyle.format = t.decimalFormat("0.00");
					footerStyle = t.newFooterStyle();
					footerStyle.format = sumStyle.format;
				}
			}
		};
	}

	/**
	 * Stores timeSpec.copy() rather than the caller's object.
	 */
	private void setParams(CommonUtils.DateValue timeSpec,
			int reportType) {
		this.timeSpec = timeSpec.copy();
		this.reportType = reportType;
	}

	/**
	 * Passes false and the current state bundle to initLoader.
	 */
	public void reloadReport() {
		initLoader(false,
				createStateBundle());
	}

	public void setReport(CommonUtils.DateValue timeSpec,
			int reportType) {
		updateReport(timeSpec, reportType, true);
	}

	public void rebuildAdapter() {
		setAdapter(createAdapter());
	}

	/**
	 * Does nothing when both the type and the date match the current ones. If the type is
	 * unchanged, this.timeSpec is dereferenced, so it must already be set through setReportParams
	 * or restoreSubclassState. The adapter is rebuilt only when isOne differs between the old and
	 * new type, because only that switches the row layout. Two different types that both fail
	 * isOne keep the existing adapter.
	 */
	public void updateReport(CommonUtils.DateValue timeSpec,
			int reportType, boolean reload) {		
		if ((this.reportType != reportType || !this.timeSpec
				.equalsValue(timeSpec))) {
			boolean layoutChanged = ReportUtils.isOne(this.reportType) != ReportUtils
					.isOne(reportType);
			setParams(timeSpec, reportType);
			if (layoutChanged) {
				rebuildAdapter();
			}
			if (reload) {
				reinitLoader(false, false,
						createStateBundle());
			}
		}
	}

	/**
	 * Sets all three parameters without rebuilding the adapter or touching the loader.
	 */
	public void setReportParams(PublisherInfo reportSpec,
			CommonUtils.DateValue timeSpec,
			int reportType) {
		this.reportSpec = reportSpec;
		setParams(timeSpec, reportType);
	}

	public void setReportSpec(PublisherInfo reportSpec) {
		this.reportSpec = reportSpec;
	}

	/**
	 * Builds the loader from the passed bundle, not from the fields; the loader id is not used.
	 */
	@Override
	public Loader onCreateLoader(
			int loaderId, Bundle args) {
		return new ReportLoader(context, reportSpec, args);
	}

	/**
	 * Reads back exactly the keys written by saveSubclassState.
	 */
	@Override
	public void restoreSubclassState(Bundle savedInstanceState) {
		this.reportSpec = new PublisherInfo(savedInstanceState);
		this.timeSpec = new CommonUtils.DateValue(savedInstanceState);
		this.reportType = savedInstanceState.getInt(ReportUtils.DEFAULT_OPTION_KEY);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * The adapter is set before the loader starts.
	 */
	@Override
	public void onListReady() {
		setAdapter(createAdapter());
		startLoaderOnce(createStateBundle());
	}

	/**
	 * reportSpec and timeSpec must be non-null here, or saving state throws.
	 */
	@Override
	public void saveSubclassState(Bundle outState) {
		this.reportSpec.putIntoBundle(outState);
		this.timeSpec.saveTo(outState);
		outState.putInt(ReportUtils.DEFAULT_OPTION_KEY, reportType);
	}

}
