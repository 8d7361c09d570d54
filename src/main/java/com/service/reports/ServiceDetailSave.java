/*
 * Runs the screen for entering one field-service report, with two tabs reached only through the
 * nested ReportPagerAdapter: tab 0 is a RecordServiceFragment for the entry fields, and tab 1 is a
 * ServiceReportFragment listing the linked visits. A bound StopwatchService keeps the elapsed
 * time, and a StopwatchHandler tick copies that time into the page and into recordData every
 * second. Broadcasts with the actions Chrono2, Placements2 and Videos2 toggle the timer or open
 * placements and videos. The page reports each edit through onStateChanged, which for a new record
 * also writes a draft to per-publisher preferences that onCreate reads back. The screen ends
 * through onSaved (RESULT_OK) or discardAndFinish (RESULT_CANCELED), and both clear the stopwatch
 * and the draft.
 */
package com.service.reports;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.BaseColumns;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.service.common.AppUtils;
import com.service.common.CommonUtils;
import com.service.common.CommonUtils.ChronoTime;
import com.service.common.widgets.EditTextHour;

import java.lang.ref.WeakReference;

import app.db.DbAdapter;
import base.TabPagerAdapter;
import base.ToolbarHelper;
import app.list.BaseCursorListFragment;
import tooltip.Tooltip;
import util.ErrorLogger;
import util.StringUtils;

public class
		ServiceDetailSave extends AppCompatActivity
		implements RecordServiceFragment.ServiceCallbacks, BaseCursorListFragment.ItemEventListener
{
	/**
	 * Item ids for the visit menu built by addContextMenuItems. The long-press context menu and
	 * the popup from EditClickHandler share them, and onContextItemSelected dispatches them.
	 */
	private static final int CONTEXT_DELETE = 12;
	private static final int CONTEXT_EDIT = 10;
	private static final int CONTEXT_EDIT_RECORD = 11;
	private static final int CONTEXT_OPEN_INTERESTED = 15;
	private static final String KEY_HOURS = "Hours";
	private static final String KEY_LDC_HOURS = "HoursLDC";
	/**
	 * The only message what that StopwatchHandler posts; stopTimer and onDestroy remove pending
	 * ticks by this value.
	 */
	private static final int MESSAGE_TIMER = 2;
	/**
	 * Id of the manual-edit item, which is added in code to the options menu next to the inflated
	 * items.
	 */
	private static final int MENU_MANUAL = 2;
	/**
	 * Request code for openRecordEditor; its RESULT_OK result carries the new return-visit and
	 * study counts.
	 */
	private static final int REQUEST_EDIT_RECORD = 1;

	private ActionBar actionBar;
	private TextView titleText;
	private TextView subtitleText;
	private FloatingActionButton timerFab;
	private FloatingActionButton addReturnVisitFab;
	private ReportPagerAdapter pagerAdapter;

	/**
	 * The visit that the context menu, popup or item click acts on, held as a Bundle. Every menu
	 * or click replaces it, so the menu actions use whichever visit was chosen last.
	 */
	private Bundle selectedRecord;
	private Context context;
	private ReportUtils.PublisherInfo publisher;
	private ReportDatabase reportDb;

	/**
	 * Set once the page reports any edit. confirmExit asks before discarding only while this is
	 * true. It is kept across recreation and in the draft prefs.
	 */
	private boolean dataChanged = false;
	/**
	 * The screen's view of the timer, set by startTimerUi and stopTimerUi. It can differ from
	 * stopwatchService.isRunning(), for example before the service is bound.
	 */
	private boolean timerRunning = false;
	private BroadcastReceiver chronoReceiver;
	/**
	 * Editor for the per-publisher draft prefs. Only new records get one in onCreate, so
	 * saveToPrefs and clearPrefs do nothing for existing records.
	 */
	private SharedPreferences.Editor prefsEditor = null;

	private StopwatchService stopwatchService;
	private ServiceConnection serviceConnection;

	/**
	 * Current record state. It starts as the intent extras and is replaced by each Bundle from
	 * onStateChanged, or by the state of a running service bound to the same record.
	 */
	private Bundle recordData;
	private boolean isNewRecord;
	private boolean addRvTipLearned = false;
	private boolean timerTipLearned = false;
	/**
	 * One tooltip shared by both tabs. dismissTip nulls it, so the next tip is built anchored on
	 * the right button.
	 */
	private Tooltip tooltip = null;

	private final StopwatchHandler handler = new StopwatchHandler(this);

	// Refreshes the elapsed time every second while the timer runs
	private static class StopwatchHandler extends Handler
	{
		/**
		 * Held weakly so a queued tick does not keep a destroyed activity alive; a cleared
		 * reference ends the tick chain without reposting.
		 */
		private final WeakReference<ServiceDetailSave> activityRef;

		public StopwatchHandler(ServiceDetailSave activity)
		{
			activityRef = new WeakReference<ServiceDetailSave>(activity);
		}

		@Override
		public void handleMessage(Message msg)
		{
			ServiceDetailSave activity = activityRef.get();
			if (activity == null)
			{
				return;
			}

			// Each tick pulls the elapsed time first and then reposts itself one second later only
			// while timerRunning is true, so the loop ends as soon as the UI state is stopped.
			activity.syncStopwatchToData();
			if (activity.isTimerRunning())
			{
				sendMessageDelayed(Message.obtain(this, MESSAGE_TIMER),
						1000);
			}
		}
	}

	/**
	 * Two-page adapter that holds the only references to the two fragments. Most methods forward
	 * to the page if it is attached and otherwise do nothing or return a default. Values for the
	 * service page that arrive before it exists (a bundle, return-visit counts, an interested id)
	 * are kept with a pending flag and applied in onFragmentInstantiated.
	 */
	public static class ReportPagerAdapter extends TabPagerAdapter
	{
		private ServiceReportFragment reportPage = null;
		private RecordServiceFragment servicePage = null;
		private ReportUtils.PublisherInfo publisher;
		private boolean hasPendingCounts = false;
		private int returnVisits;
		private int bibleStudies;
		private boolean hasPendingBundle = false;
		private long pendingInterestedId;
		private boolean hasPendingRecordId;

		@Override
		public Fragment getItem(int position)
		{
			Fragment fragment;

			// Positions match the addPage calls in onCreate: 0 builds the service page from the
			// adapter's arguments, and 1 builds the report list for this record's id; any other
			// position gets an empty Fragment.
			switch (position)
			{
				case 0:
					servicePage = new RecordServiceFragment();
					servicePage.setInitialArgs(arguments);
					fragment = servicePage;
					break;
				case 1:
					reportPage = new ServiceReportFragment();
					reportPage.initFromBundle(publisher,
							createServiceArgs());
					fragment = reportPage;
					break;
				default:
					fragment = new Fragment();
			}

			return fragment;
		}

		private Bundle createServiceArgs()
		{
			// A new record has no "_id", so the report list is asked for service id -1.
			long serviceId =
					arguments.containsKey("_id") ? arguments
							.getLong("_id") : -1;
			Bundle args = new Bundle();
			args.putLong("idService", serviceId);
			return args;
		}

		@Override
		public void onFragmentInstantiated(Fragment fragment, int position)
		{
			// Fragments can also reach the adapter here rather than through getItem. For page 0,
			// any stored bundle, counts or interested id is applied now, in that order.
			switch (position)
			{
				case 0:
					servicePage = (RecordServiceFragment) fragment;
					if (hasPendingBundle)
					{
						setPageBundle(arguments);
					}
					if (hasPendingCounts)
					{
						applyReturnVisitCounts();
					}
					if (hasPendingRecordId)
					{
						applyRecordId();
					}
					break;
				case 1:
					reportPage = (ServiceReportFragment) fragment;
					break;
			}
		}

		public void resetVisitLinks()
		{
			// Errors from the page are logged rather than thrown, so a failure here does not stop
			// discardAndFinish from clearing the draft and finishing.
			try
			{
				if (servicePage != null)
				{
					servicePage.resetVisitLinks();
				}
			}
			catch (Exception ex)
			{
				ErrorLogger.log(ex, activity);
			}
		}

		public void deleteAndFinish()
		{
			if (servicePage != null)
			{
				servicePage.deleteAndFinish();
			}
		}

		public String getSummaryText()
		{
			if (servicePage != null)
			{
				return servicePage.getSummaryText();
			}
			// Empty text when the service page is not attached; confirmDiscard shows this text in
			// its delete dialog.
			return "";
		}

		public void showDatePicker()
		{
			if (servicePage != null)
			{
				servicePage.showDatePicker();
			}
		}

		public void refreshTimerPage()
		{
			if (reportPage != null)
			{
				reportPage.restartLoader();
			}
		}

		public void readLdcHours()
		{
			if (servicePage != null)
			{
				servicePage.getLdcHours();
			}
		}

		public boolean validateAndSave()
		{
			// False when the page is missing, which onOptionsItemSelected treats the same as a
			// failed validation.
			return servicePage != null && servicePage.validateAndSave();
		}

		public void applyReturnVisitCounts()
		{
			if (servicePage != null)
			{
				servicePage.updateCounts(returnVisits, bibleStudies);
			}
			// The pending flag is cleared even when no page received the counts.
			hasPendingCounts = false;
		}

		/**
		 * Stores the two values and marks them pending. They reach the service page at once only
		 * when the report page is attached; otherwise they wait for page 0's
		 * onFragmentInstantiated. Callers pass positive counts from edit results and negative ones
		 * from subtractCounts, e.g. -2 and -1 for a visit with 2 return visits and 1 study.
		 */
		public void setReturnVisitCounts(int returnVisits, int bibleStudies)
		{
			hasPendingCounts = true;
			this.returnVisits = returnVisits;
			this.bibleStudies = bibleStudies;
			if (reportPage != null)
			{
				applyReturnVisitCounts();
			}
		}

		public void applyRecordId()
		{
			if (servicePage != null)
			{
				servicePage.recordInterestedVisit(pendingInterestedId);
			}
			hasPendingRecordId = false;
		}

		/**
		 * Same pending scheme as the counts: the id waits in pendingInterestedId until it can be
		 * applied.
		 */
		public void setInterestedId(long id)
		{
			hasPendingRecordId = true;
			pendingInterestedId = id;
			if (reportPage != null)
			{
				applyRecordId();
			}
		}

		public void showAddReturnVisit(View view)
		{
			if (servicePage != null)
			{
				servicePage.showReturnVisitMenu(view);
			}
		}

		public void showPlacements()
		{
			if (servicePage != null)
			{
				servicePage.clickPlacementsButton();
			}
		}

		public void setTime(int hours, int minutes)
		{
			if (servicePage != null)
			{
				servicePage.setValues(hours, minutes);
			}
		}

		public void showVideos()
		{
			if (servicePage != null)
			{
				servicePage.clickVideoButton();
			}
		}

		/**
		 * Returns 0 when the report page is missing; EditClickHandler then looks up id 0 and shows
		 * the popup only if a visit is found.
		 */
		public long getSelectedRecordId(View view)
		{
			if (reportPage == null)
			{
				return 0;
			}
			return reportPage.getItemIdForView(view);
		}

		public void unlockTimeFields()
		{
			if (servicePage != null)
			{
				servicePage.unlockTimeFields();
			}
		}

		/**
		 * Reads the chosen person's "_id" and "FullName" from a result intent and starts a
		 * return-visit entry for them through the service page, passing mode as both of the first
		 * two arguments. A result without extras, or with no page attached, is ignored.
		 */
		public void applyRecordFromIntent(Intent data,
										  int mode)
		{
			if (data == null || servicePage == null)
			{
				return;
			}
			Bundle args = data.getExtras();
			if (args == null)
			{
				return;
			}
			long interestedId = args.getLong("_id");
			String name = args.getString("FullName");
			servicePage
					.startReturnVisitActivity(mode, mode,
							interestedId, name, 1);
		}

		/**
		 * running is used only when the page exists. Otherwise "chronoStarted" is set to true on
		 * the passed Bundle object itself, which startTimer passes as recordData.
		 */
		public void setChronoState(boolean running, Bundle data)
		{
			if (servicePage != null)
			{
				servicePage.lockTimeFields(running);
			}
			else
			{
				arguments = data;
				arguments.putBoolean("chronoStarted",
						true);
			}
		}

		/**
		 * A page that exists restores the bundle at once and clears the pending flag. Otherwise
		 * the bundle replaces the adapter's arguments, which getItem also reads, and
		 * onFragmentInstantiated restores it later.
		 */
		public void setPageBundle(Bundle data)
		{
			boolean stored;
			if (servicePage != null)
			{
				servicePage.restoreState(data);
				stored = false;
			}
			else
			{
				arguments = data;
				stored = true;
			}
			hasPendingBundle = stored;
		}

		public void setDuration(ChronoTime elapsed)
		{
			if (servicePage != null)
			{
				servicePage.setDuration(elapsed);
			}
		}

		public ReportPagerAdapter(AppCompatActivity activity,
								  ViewPager pager,
								  ReportUtils.PublisherInfo publisher,
								  Bundle args)
		{
			super(activity, pager);
			this.publisher = publisher;

			init(args);
		}
	}

	private void setPrefsEditor(SharedPreferences sharedPrefs)
	{
		prefsEditor = sharedPrefs.edit();
	}

	/**
	 * Opens the report database on first use only; onDestroy releases it and nulls the field.
	 */
	private ReportDatabase getReportDb()
	{
		if (reportDb == null)
		{
			reportDb = new ReportDatabase(this, false, publisher);
			reportDb.open();
		}

		return reportDb;
	}

	private boolean isStopwatchRunning()
	{
		return stopwatchService != null && stopwatchService.isRunning();
	}

	/**
	 * Builds the last day of the report month. Month ids below 8 fall in the following calendar
	 * year, so year Y with month id 3 gives the last day of month 3 of Y+1, while month id 9 stays
	 * in Y. The date starts on day 1, moves one month ahead and then back one day, which lands on
	 * the month's last day whatever its length.
	 */
	public static CommonUtils.DateValue buildReportDate(long monthId, int year)
	{
		if (monthId < 8)
		{
			year++;
		}
		CommonUtils.DateValue date = new CommonUtils.DateValue(year, (int) monthId, 1);
		date.addMonths(1);
		date.addDays(-1);
		return date;
	}

	/**
	 * The stopwatch is cleared and the draft prefs wiped before finishing, so the next new record
	 * does not start from this draft; the result is RESULT_CANCELED.
	 */
	private void discardAndFinish()
	{
		releaseStopwatch();
		pagerAdapter.resetVisitLinks();
		clearPrefs();
		finishCanceled();
	}

	/**
	 * The confirmation text is the page's summary, and on confirm the page itself deletes and
	 * finishes. menu_discard reaches this only for existing records.
	 */
	private void confirmDiscard()
	{
		AppUtils.showConfirmDeleteDialog(this,
				pagerAdapter.getSummaryText(), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						pagerAdapter.deleteAndFinish();
					}
				});
	}

	/**
	 * Manual-time dialog: the user enters a start time and an end time, Calculate fills the report
	 * field with their difference, and OK passes that difference to the page through
	 * pagerAdapter.setTime.
	 */
	private void showEditDialog()
	{
		LayoutInflater inflater =
				(LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		final View dialoglayout =
				inflater.inflate(R.layout.manual_edit_layout, null);

		final EditTextHour startTimeField =
				dialoglayout.findViewById(R.id.editHoursLDC);
		final EditTextHour endTimeField =
				dialoglayout.findViewById(R.id.editMinutesLDC);
		final EditText editHoursReport =
				dialoglayout.findViewById(R.id.editHours);

		StringUtils.setupHourFields(this, dialoglayout, R.id.hoursldctext,
				R.id.minutesldctext, R.id.hourstext);

		// Editing either time field clears the calculated report time, so OK cannot accept a figure
		// computed from older input.
		TextWatcher nukeReportTime = new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count)
			{
				editHoursReport.setText(null);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
			}
		};

		startTimeField.addTextChangedListener(nukeReportTime);
		endTimeField.addTextChangedListener(nukeReportTime);

		// The placeholder listeners make the builder create the OK and Calculate buttons. Their
		// real listeners are set after show(), because the buttons exist only then, and view
		// listeners do not dismiss the dialog on invalid input.
		final AlertDialog d = new AlertDialog.Builder(this)
				.setIcon(AppUtils.getAlertIcon(this))
				.setTitle(R.string.title_manual_edit)
				.setView(dialoglayout)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// override below
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.setNeutralButton(R.string.label_calculate, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// override below
					}
				})
				.setCancelable(false)
				.create();

		AppUtils.setSoftInputVisible(d);

		startTimeField.requestFocus();

		d.show();

		d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
				new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// OK first runs Calculate, so the report field is recomputed from the
						// current fields. A blank result means validation failed, and the dialog
						// stays open with the error shown.
						d.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();

						if (StringUtils.isBlank(editHoursReport))
						{
							return;
						}

						// The duration is computed again from the two fields rather than parsed
						// back from the report text.
						ChronoTime dur = computeDuration(startTimeField, endTimeField);
						// The duration's hours and minutes go in as the two values that
						// setTime passes on to setValues.
						pagerAdapter.setTime(dur.hours,
								dur.minutes);
						d.dismiss();
					}
				});

		d.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Start is validated first, and its result is the end field's first validate
				// argument; a failure of either makes the input invalid.
				boolean validHr = startTimeField.validate(true, true);
				boolean minValid = endTimeField.validate(validHr, true);

				if (!minValid)
				{
					validHr = false;
				}

				if (validHr)
				{
					String end = endTimeField.getText().toString();
					String start = startTimeField.getText().toString();
					// The order is checked only when both fields are valid. When isOrdered(end,
					// start) is false, the error goes on the end field and the report field is
					// cleared below.
					if (!StringUtils.isOrdered(end, start))
					{
						endTimeField
								.setError(getString(R.string.error_time_order));
						endTimeField.requestFocus();
						validHr = false;
					}
				}

				if (validHr)
				{
					ChronoTime dur = computeDuration(startTimeField, endTimeField);
					editHoursReport.setText(dur.format(context, false));
				}
				else
				{
					editHoursReport.setText(null);
				}
			}
		});
	}

	/**
	 * A start or stop from the user marks the timer tip as learned, hides any tip and drives the
	 * service; the start message is shown only when this toggle started the timer.
	 */
	private void toggleTimerByUser()
	{
		markTimerLearned();
		dismissTip();
		toggleTimer(true);
		if (isTimerRunning())
		{
			ErrorLogger.showMessage(context, R.string.title_notify_start);
		}
	}

	/**
	 * Bundle getters return 0, false or null for a missing key, so absent values are stored as
	 * those defaults; putString with null removes the Notes key.
	 */
	private void saveIntPref(String key)
	{
		prefsEditor.putInt(key, recordData.getInt(key));
	}

	private void saveStringPref(String key)
	{
		prefsEditor.putString(key, recordData.getString(key));
	}

	private void saveBooleanPref(String key)
	{
		prefsEditor.putBoolean(key, recordData.getBoolean(key));
	}

	/**
	 * Persists the draft after every page edit. apply() writes asynchronously, unlike the commit()
	 * in clearPrefs. The timer keys that restoreFromPrefs reads are not written here.
	 */
	private void saveToPrefs()
	{
		if (prefsEditor != null)
		{
			saveIntPref("Year");
			saveIntPref("Month");
			saveIntPref("Day");
			saveIntPref(KEY_HOURS);
			saveIntPref("Minutes");
			saveIntPref("Seconds");
			saveIntPref(KEY_LDC_HOURS);
			saveIntPref("MinutesLDC");
			saveIntPref("Miles");
			saveIntPref("Placements");
			saveIntPref("Video");
			saveIntPref("ReturnVisits");
			saveIntPref("BibleStudies");
			saveIntPref("PioneerReport");
			saveStringPref("Notes");
			saveBooleanPref("dataChanged");
			prefsEditor.apply();
		}
	}

	/**
	 * The copy helpers overwrite a bundle key only when the prefs hold it, so values already in
	 * the bundle survive when there is no draft.
	 */
	private void copyInt(Bundle bundle, SharedPreferences sharedPrefs, String key)
	{
		if (sharedPrefs.contains(key))
		{
			bundle.putInt(key, sharedPrefs.getInt(key, 0));
		}
	}

	private void copyBoolean(Bundle bundle, SharedPreferences sharedPrefs, String key)
	{
		if (sharedPrefs.contains(key))
		{
			bundle.putBoolean(key, sharedPrefs.getBoolean(key, false));
		}
	}

	private void copyString(Bundle bundle, SharedPreferences sharedPrefs, String key)
	{
		if (sharedPrefs.contains(key))
		{
			bundle.putString(key, sharedPrefs.getString(key, ""));
		}
	}

	private void copyLong(Bundle bundle, SharedPreferences sharedPrefs, String key)
	{
		if (sharedPrefs.contains(key))
		{
			bundle.putLong(key, sharedPrefs.getLong(key, 0));
		}
	}

	/**
	 * Picks the default date for a new record. When "Month" is given, day 1 of that month in
	 * "Year" is compared with today: a past first day gives today, a first day equal to today
	 * gives that month's last day, and a later month keeps its first day. Without "Month" the
	 * result is today.
	 */
	private CommonUtils.DateValue buildStartDate(Bundle bundle)
	{
		int year = bundle.getInt("Year");
		CommonUtils.DateValue end;
		if (bundle.containsKey("Month"))
		{
			int month = bundle.getInt("Month");
			CommonUtils.DateValue start = new CommonUtils.DateValue(year, month, 1);
			end = CommonUtils.today();
			if (start.isBefore(end))
			{
				start = end;
			}
			else if (!start.isAfter(end))
			{
				start.addMonths(1);
				start.addDays(-1);
			}

			return start;
		}
		else
		{
			return CommonUtils.today();
		}
	}

	private void restoreFromPrefs(SharedPreferences sharedPrefs,
								  Bundle bundle)
	{
		try
		{
			// The default date is written first and the draft values are copied over it, so a
			// saved Year, Month and Day take precedence. An exception is logged and leaves the
			// bundle partly filled.
			CommonUtils.DateValue start = buildStartDate(bundle);
			start.applyTo(bundle);
			copyInt(bundle, sharedPrefs, "Year");
			copyInt(bundle, sharedPrefs, "Month");
			copyInt(bundle, sharedPrefs, "Day");
			copyInt(bundle, sharedPrefs, KEY_HOURS);
			copyInt(bundle, sharedPrefs, "Minutes");
			copyInt(bundle, sharedPrefs, "Seconds");
			copyInt(bundle, sharedPrefs, KEY_LDC_HOURS);
			copyInt(bundle, sharedPrefs, "MinutesLDC");
			copyBoolean(bundle, sharedPrefs,
					"ChronoStarted2");
			copyLong(bundle, sharedPrefs,
					"ChronoStartTime2");
			copyInt(bundle, sharedPrefs, "Miles");
			copyInt(bundle, sharedPrefs, "Placements");
			copyInt(bundle, sharedPrefs, "Video");
			copyInt(bundle, sharedPrefs, "ReturnVisits");
			copyInt(bundle, sharedPrefs, "BibleStudies");
			copyInt(bundle, sharedPrefs, "PioneerReport");
			copyString(bundle, sharedPrefs, "Notes");
			copyBoolean(bundle, sharedPrefs, "dataChanged");
		}
		catch (Exception ex)
		{
			ErrorLogger.log(ex, ServiceDetailSave.this);
		}
	}

	/**
	 * The learned flag is stored in the "report" prefs and also kept in a field, so the tip stops
	 * now and on later launches.
	 */
	private void markAddRvLearned()
	{
		SharedPreferences pref =
				getSharedPreferences("report",
						Context.MODE_PRIVATE);
		pref.edit().putBoolean("learned_add_rv", true).apply();
		addRvTipLearned = true;
	}

	private void markTimerLearned()
	{
		SharedPreferences pref =
				getSharedPreferences("report",
						Context.MODE_PRIVATE);
		pref.edit().putBoolean("learned_timer", true).apply();
		timerTipLearned = true;
	}

	private void dismissTip()
	{
		if (tooltip != null)
		{
			tooltip.dismiss();
			tooltip = null;
		}
	}

	/**
	 * Chrono2 toggles with driveService false, so only this screen's UI and tick loop change, and
	 * the service is neither paused nor started on this path. Placements2 and Videos2 press the
	 * matching page buttons.
	 */
	private BroadcastReceiver createChronoReceiver()
	{
		return new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				String intentAction = intent.getAction();
				if (intentAction.equals("Chrono2"))
				{
					toggleTimer(false);
				}
				else if (intentAction.equals("Placements2"))
				{
					pagerAdapter.showPlacements();
				}
				else if (intentAction.equals("Videos2"))
				{
					pagerAdapter.showVideos();
				}
			}
		};
	}

	private boolean isTimerRunning()
	{
		return timerRunning;
	}

	/**
	 * driveService says whether the StopwatchService itself is started or paused, rather than only
	 * the UI being updated.
	 */
	private void toggleTimer(boolean driveService)
	{
		if (isTimerRunning())
		{
			stopTimer(driveService);
		}
		else
		{
			startTimer(driveService);
		}
	}

	/**
	 * The up arrow is hidden while stopped; startTimerUi shows it while running, and then
	 * handleBack leaves without asking.
	 */
	private void stopTimerUi()
	{
		timerRunning = false;
		timerFab.setIcon(R.drawable.ic_play_arrow);
		actionBar.setDisplayHomeAsUpEnabled(false);
	}

	private void clearPrefs()
	{
		if (prefsEditor != null)
		{
			prefsEditor.clear().commit();
		}
	}

	private void finishCanceled()
	{
		setResult(Activity.RESULT_CANCELED);
		finish();
	}

	/**
	 * Does nothing until the service is bound. With save true the service is paused and refreshed.
	 * Either way the tick loop is cancelled, the FAB shows play, and the page's time fields are
	 * unlocked.
	 */
	private void stopTimer(boolean save)
	{
		if (stopwatchService == null)
		{
			return;
		}
		if (save)
		{
			stopwatchService.pauseAndRefresh();
		}
		handler.removeMessages(MESSAGE_TIMER);
		stopTimerUi();
		pagerAdapter.unlockTimeFields();
	}

	/**
	 * Stops and clears the service's timer and drops the reference, leaving the binding to
	 * unbindStopwatch; onServiceDisconnected also ends up here.
	 */
	private void releaseStopwatch()
	{
		if (stopwatchService != null)
		{
			stopwatchService.stopAndClear();
			stopwatchService = null;
		}
	}

	/**
	 * Unbinds through the application context, matching bindService, and nulls the connection so a
	 * second call does nothing.
	 */
	private void unbindStopwatch()
	{
		if (serviceConnection != null)
		{
			getApplicationContext().unbindService(serviceConnection);
			serviceConnection = null;
		}
	}

	private void startTimerUi()
	{
		timerRunning = true;
		timerFab.setIcon(R.drawable.ic_pause);
		actionBar.setDisplayHomeAsUpEnabled(true);
	}

	private void bindStopwatch()
	{
		// Binding goes through the application context, so it is not tied to this activity;
		// onDestroy unbinds only when the timer is stopped.
		Intent serviceIntent = new Intent(this, StopwatchService.class);
		publisher.putIntoIntent(serviceIntent);

		serviceConnection = new ServiceConnection()
		{
			@Override
			public void onServiceConnected(ComponentName name,
										   IBinder binder)
			{
				stopwatchService =
						((StopwatchService.LocalBinder) binder).getService();
				Bundle serviceState = stopwatchService.getState();
				// A service holding state for another record is abandoned and the timer button
				// disabled. State with no "_id" compares as -1, which equals a new record's value.
				if (serviceState != null
						&& serviceState.getLong("_id", -1) != recordData.getLong("_id",
						-1))
				{
					stopwatchService = null;
					unbindStopwatch();
					timerFab.setEnabled(false);
					return;
				}
				stopwatchService.setPublisher(publisher);
				// For a running service, only the UI and tick loop are switched on; driveService
				// false keeps the service from being restarted.
				if (stopwatchService.isRunning())
				{
					startTimer(false);
				}
				// A running service holds the newer state, which replaces recordData and the
				// page's fields. Otherwise the service is reset and loaded from recordData, so the
				// screen's values win.
				if (serviceState != null && isStopwatchRunning())
				{
					recordData = serviceState;
					pagerAdapter.setPageBundle(serviceState);
					dataChanged = recordData.getBoolean("dataChanged", false);
				}
				else
				{
					stopwatchService.resetChrono();
					stopwatchService.restoreState(recordData);
					stopwatchService.restoreTime();
				}

				// The receiver is registered once per activity. On API 33 and higher it is marked
				// not exported, so broadcasts from other apps do not reach it.
				if (chronoReceiver == null)
				{
					chronoReceiver = createChronoReceiver();
					IntentFilter chronoFilter = new IntentFilter();
					chronoFilter.addAction("Chrono2");
					chronoFilter.addAction("Placements2");
					chronoFilter.addAction("Videos2");
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
					{
						registerReceiver(chronoReceiver,
								chronoFilter, RECEIVER_NOT_EXPORTED);
					}
					else
					{
						registerReceiver(chronoReceiver,
								chronoFilter);
					}
				}

				// "ChronoStarted2" can come from the draft prefs copied in restoreFromPrefs. Unless
				// the running service has already started it above, it restarts the timer with
				// driveService true, so the service is told to start again.
				if (!isTimerRunning() && recordData.getBoolean("ChronoStarted2",
						false))
				{
					startTimer(true);
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name)
			{
				releaseStopwatch();
			}
		};
		getApplicationContext().bindService(serviceIntent, serviceConnection,
				Context.BIND_AUTO_CREATE);
	}

	/**
	 * Returns the endField time minus the startField time, subtracting hours and minutes
	 * separately through ChronoTime.add.
	 */
	private ChronoTime computeDuration(EditTextHour startField,
											  EditTextHour endField)
	{
		ChronoTime start =
				new ChronoTime(startField.getText().toString());
		ChronoTime end =
				new ChronoTime(endField.getText().toString());
		// For example, a start of 9 h 15 and an end of 11 h 40 give end.add(-9, -15), which leaves
		// 2 h 25; the end object itself is changed and returned.
		end.add(-start.hours, -start.minutes);
		return end;
	}

	private void startTimer(boolean driveService)
	{
		// Nothing happens before the service is bound, so a tap in that window is ignored.
		if (stopwatchService == null)
		{
			return;
		}

		// With the service page attached this only locks its input. Otherwise
		// recordData becomes the page's pending arguments with "chronoStarted" set, and is read
		// when the page is created.
		pagerAdapter.setChronoState(driveService, recordData);
		// Only a start from the user or from the draft drives the service through
		// startChronoAndShow, and that path also hides the keyboard.
		if (driveService)
		{
			stopwatchService.startChronoAndShow();
			AppUtils.hideKeyboard(this);
		}
		// The first tick fires one second later, and StopwatchHandler keeps rescheduling it while
		// timerRunning stays true.
		Message m = handler.obtainMessage(MESSAGE_TIMER);
		handler.sendMessageDelayed(m, 1000);
		startTimerUi();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// recordData and publisher are set before super.onCreate, where restored fragments are
		// recreated.
		recordData = getIntent().getExtras();
		publisher = new ReportUtils.PublisherInfo(recordData);
		super.onCreate(savedInstanceState);

		context = this;

		// A missing or -1 "_id" means a new record; only a new record uses draft prefs and gets
		// the discard item disabled.
		isNewRecord = recordData.getLong(BaseColumns._ID, -1) == -1;

		AppUtils.setupActivityTitle(this, R.layout.main_activity_tabs,
				R.string.title_report, true);

		if (isNewRecord)
		{
			SharedPreferences sharedPrefs = getRecordPrefs(this, publisher);
			setPrefsEditor(sharedPrefs);
			// The draft is merged into the extras only on a fresh start; on recreation the saved
			// instance state supplies the time values instead.
			if (savedInstanceState == null)
			{
				restoreFromPrefs(sharedPrefs, recordData);
			}
		}

		timerFab = findViewById(R.id.fab);
		addReturnVisitFab = findViewById(R.id.fabRv);

		actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayShowTitleEnabled((false));

		// The custom title view shows the record date through onDateChanged; tapping it opens the
		// page's date picker.
		View customTitleView =
				ToolbarHelper.createCustomView(actionBar.getThemedContext());
		ViewGroup.LayoutParams params =
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.MATCH_PARENT);
		customTitleView.setLayoutParams(params);
		customTitleView.setClickable(true);
		titleText = customTitleView.findViewById(R.id.titleText);
		subtitleText = customTitleView.findViewById(R.id.subtitleText);

		customTitleView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				pagerAdapter.showDatePicker();
			}
		});

		Toolbar toolbar = findViewById(R.id.toolbar);
		toolbar.addView(customTitleView);

		ViewPager viewPager = findViewById(R.id.pager);
		pagerAdapter = new ReportPagerAdapter(this, viewPager, publisher, recordData);

		// This page order must match the positions handled in getItem and onFragmentInstantiated.
		pagerAdapter.addPage(R.string.title_activity_service, 0);
		pagerAdapter.addPage(R.string.label_report, 1);

		SharedPreferences tipPref =
				getSharedPreferences("report",
						Context.MODE_PRIVATE);
		addRvTipLearned =
				tipPref.getBoolean("learned_add_rv", false);
		timerTipLearned =
				tipPref.getBoolean("learned_timer", false);

		timerFab.setIcon(R.drawable.ic_play_arrow);
		timerFab.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Starting requires the notification permission, but a running timer can always be
				// stopped. When the permission is not granted at once, the result path for request
				// code 1928 calls toggleTimerByUser again.
				if (isTimerRunning() || AppUtils.requestNotificationPermission(ServiceDetailSave.this))
				{
					toggleTimerByUser();
				}
			}
		});

		addReturnVisitFab.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onAddReturnVisitClicked();
			}
		});

		// The screen opens on tab 0, so the timer tip is offered first.
		showTimerTip();

		pagerAdapter.setCurrentItem(0);
		pagerAdapter.setOnTabChangedListener(new TabPagerAdapter.OnTabChangedListener()
		{
			@Override
			public void onTabChanged(int fragId, int position,
									  boolean isRefresh,
									  boolean userTriggered)
			{
				// Dismissing first matters because the tooltip field is shared; a leftover
				// instance would otherwise be shown again, anchored on the other tab's button.
				dismissTip();
				if (position == 0)
				{
					showTimerTip();
				}
				else
				{
					showAddRvTip();
				}
			}
		});

		// Only the time values and dataChanged come back from saved state, matching
		// onSaveInstanceState; everything else comes from the intent extras again.
		if (savedInstanceState != null)
		{
			dataChanged =
					savedInstanceState.getBoolean("dataChanged", false);
			recordData.putInt(KEY_HOURS,
					savedInstanceState.getInt(KEY_HOURS));
			recordData.putInt("Minutes",
					savedInstanceState.getInt("Minutes"));
			recordData.putInt(KEY_LDC_HOURS,
					savedInstanceState.getInt(KEY_LDC_HOURS));
			recordData.putInt("MinutesLDC",
					savedInstanceState.getInt("MinutesLDC"));
			recordData.putInt("Seconds",
					savedInstanceState.getInt("Seconds"));
		}
		else if (isNewRecord)
		{
			// A fresh new record takes dataChanged from the restored draft, so leaving a restored
			// draft still asks for confirmation.
			dataChanged = recordData.getBoolean("dataChanged", false);
			DbAdapter.reportShortcutUsedById(this, publisher.getId());
		}
		// Binding comes last, after recordData, pagerAdapter and timerFab, which
		// onServiceConnected reads, are set.
		bindStopwatch();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.service_menu_timer, menu);
		MenuItem discard = menu.findItem(R.id.menu_discard);
		menu.add(0, MENU_MANUAL, 0, R.string.menu_manual);

		discard.setEnabled(!isNewRecord);
		discard.setTitle(
				getString(R.string.delete_item_format, getString(R.string.title_report)));
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Items that super handles are consumed before the switch.
		if (super.onOptionsItemSelected(item))
		{
			return true;
		}
		switch (item.getItemId())
		{
			case R.id.menu_discard:
				confirmDiscard();
				return true;
			case MENU_MANUAL:
				showEditDialog();
				return true;
			case R.id.menu_close:
				confirmExit();
				return true;
			case R.id.menu_resume:
				// A failed save, or a missing service page, switches back to tab 0; on success
				// nothing more happens here.
				if (!pagerAdapter.validateAndSave())
				{
					pagerAdapter.showPage(0);
				}
				return true;
			// The up arrow is shown only while the timer runs and behaves like back.
			case android.R.id.home:
				return handleBack();
		}
		return false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions,
										   int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (AppUtils.checkPermissionResult(this, requestCode, grantResults))
		{
			if (requestCode == 1928)
			{
				toggleTimerByUser();
			}
		}
	}

	/**
	 * With the timer running, back leaves at once with RESULT_CANCELED and keeps both the
	 * stopwatch and the draft; otherwise it goes through confirmExit. The event is consumed either
	 * way.
	 */
	private boolean handleBack()
	{
		if (isTimerRunning())
		{
			finishCanceled();
		}
		else
		{
			confirmExit();
		}
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			return handleBack();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Returns false when a dialog was shown and true when it finished at once; the callers here
	 * ignore the value.
	 */
	private boolean confirmExit()
	{
		if (dataChanged)
		{
			AlertDialog.Builder alert =
					new AlertDialog.Builder(this).setTitle(getTitle())
							.setIcon(AppUtils.getWarningIcon(this));
			alert.setMessage(R.string.back_key_exit_report)
					.setPositiveButton(R.string.button_exit,
							new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog,
													int id)
								{
									discardAndFinish();
								}
							}).setNegativeButton(R.string.button_stay, null).show();
			return false;
		}
		discardAndFinish();
		return true;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Only the time fields and dataChanged are saved. Seconds is current because each tick
		// writes it into recordData.
		outState.putBoolean("dataChanged", dataChanged);
		outState.putInt(KEY_HOURS, recordData.getInt(KEY_HOURS));
		outState.putInt("Minutes",
				recordData.getInt("Minutes"));
		outState.putInt(KEY_LDC_HOURS, recordData.getInt(KEY_LDC_HOURS));
		outState.putInt("MinutesLDC",
				recordData.getInt("MinutesLDC"));
		outState.putInt("Seconds",
				recordData.getInt("Seconds"));
	}

	/**
	 * Called on every tick: pushes the service's elapsed time to the page and stores its seconds
	 * in recordData.
	 */
	public void syncStopwatchToData()
	{
		if (stopwatchService != null)
		{
			ChronoTime elapsed = stopwatchService.getElapsedTime();
			pagerAdapter.setDuration(elapsed);
			recordData.putInt("Seconds", elapsed.seconds);
		}
	}

	@Override
	protected void onActivityResult(int requestCode,
									int resultCode,
									Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// A result that arrives without an adapter is ignored.
		if (pagerAdapter == null)
		{
			return;
		}
		Bundle extras = data != null ? data.getExtras() : null;

		// Request 2 comes from openServiceEditor and is handled whatever the result code. The list
		// is reloaded, and when an id comes back, the edited visit's counts are loaded and sent to
		// the page, after subtractCounts sent the old ones negated.
		if (requestCode == 2)
		{
			pagerAdapter.refreshTimerPage();

			if (extras != null)
			{
				long id = extras.getLong("idReturnVisit");
				selectedRecord = ReportUtils.loadReturnVisitById(id, this);
				if (selectedRecord != null)
				{
					pagerAdapter.setReturnVisitCounts(selectedRecord.getInt("ReturnVisit"),
							selectedRecord.getInt("BibleStudy"));
				}
			}

			return;
		}

		// All other request codes act only on RESULT_OK.
		if (resultCode == Activity.RESULT_OK)
		{
			switch (requestCode)
			{
				case REQUEST_EDIT_RECORD:
					pagerAdapter.refreshTimerPage();
					if (extras != null)
					{
						pagerAdapter.setReturnVisitCounts(extras.getInt("ReturnVisit"),
								extras.getInt("BibleStudy"));
					}
					break;
				// 3 is the request code of openInterested; the list is reloaded on return.
				case 3:
					pagerAdapter.refreshTimerPage();
					break;
				case 4:
					pagerAdapter.readLdcHours();
					break;
				case 5:
					pagerAdapter.deleteAndFinish();
					break;
				case 6:
					pagerAdapter.applyRecordFromIntent(data,
							0);
					break;
				case 7:
				case 8:
					if (extras != null)
					{
						// 7 and 8 both pass the returned "_id" on as the interested id.
						pagerAdapter.setInterestedId(extras
								.getLong("_id"));
					}
					break;
			}
		}
	}

	/**
	 * One prefs file per publisher id, so each publisher keeps a separate new-record draft; it is
	 * static, so callers need no instance.
	 */
	public static SharedPreferences getRecordPrefs(Context context,
														   ReportUtils.PublisherInfo publisher)
	{
		return context.getSharedPreferences(
				"NewRecord" + publisher.getId(),
				Context.MODE_PRIVATE);
	}

	private void onAddReturnVisitClicked()
	{
		markAddRvLearned();
		dismissTip();
		pagerAdapter.showAddReturnVisit(addReturnVisitFab);
	}

	/**
	 * The timer tab shows only the timer button. There is no tip once it is learned, or when the
	 * button was disabled because the service belongs to another record.
	 */
	private void showTimerTip()
	{
		timerFab.setVisibility(View.VISIBLE);
		addReturnVisitFab.setVisibility(View.GONE);
		if (timerTipLearned || !timerFab.isEnabled())
		{
			return;
		}
		if (tooltip == null)
		{
			tooltip = new Tooltip.Builder(this)
					.anchor(timerFab)
					.setText(R.string.tt_start_service)
					.setGravity(Gravity.TOP)
					.setDismissible(true)
					.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							markTimerLearned();
							dismissTip();
						}
					})
					.build();
		}
		tooltip.show();
	}

	/**
	 * The report tab's counterpart shows only the add button and has no enabled check.
	 */
	private void showAddRvTip()
	{
		addReturnVisitFab.setVisibility(View.VISIBLE);
		timerFab.setVisibility(View.GONE);
		if (addRvTipLearned)
		{
			return;
		}
		if (tooltip == null)
		{
			tooltip = new Tooltip.Builder(this)
					.anchor(addReturnVisitFab)
					.setText(R.string.tt_add_return_visit)
					.setGravity(Gravity.TOP)
					.setDismissible(true)
					.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							markAddRvLearned();
							dismissTip();
						}
					})
					.build();
		}
		tooltip.show();
	}

	@Override
	public void onItemContextMenu(ContextMenu menu, View v,
								  ContextMenu.ContextMenuInfo menuInfo)
	{
		// The visit comes from the menu info, and the menu gets its items only when loading it
		// succeeds.
		selectedRecord =
				ReportUtils.loadReturnVisitFromMenu(menuInfo, this);
		if (selectedRecord != null)
		{
			menu.setHeaderTitle(
					ReportUtils.formatInterestedLabel(selectedRecord, this, true));
			addContextMenuItems(menu);
		}
	}

	private void addContextMenuItems(Menu menu)
	{
		String reportText = getString(R.string.title_fs_report);
		menu.add(0, CONTEXT_EDIT, 0,
				getString(R.string.label_edit_format, reportText));
		menu.add(0, CONTEXT_EDIT_RECORD, 0,
				getString(R.string.label_edit_record_format, reportText));
		menu.add(0, CONTEXT_DELETE, 0,
				getString(R.string.delete_item_format, reportText));
		// The last item's title is the person's full name.
		menu.add(0, CONTEXT_OPEN_INTERESTED, 0,
				ReportUtils.resolveFullName(selectedRecord, this));
	}

	/**
	 * Public click handler that takes the tapped row view. It shows the same items in a popup and
	 * routes the choice through onContextItemSelected, so both menus behave alike.
	 */
	public void EditClickHandler(View view)
	{
		long id = pagerAdapter.getSelectedRecordId(view);
		selectedRecord = ReportUtils.loadReturnVisitById(id, context);
		if (selectedRecord != null)
		{
			PopupMenu popup =
					new PopupMenu(this, view);
			addContextMenuItems(popup.getMenu());
			PopupMenu.OnMenuItemClickListener listener =
					new PopupMenu.OnMenuItemClickListener()
					{
						@Override
						public boolean onMenuItemClick(MenuItem item)
						{
							return onContextItemSelected(item);
						}
					};
			popup.setOnMenuItemClickListener(listener);
			popup.show();
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		switch (itemId)
		{
			case CONTEXT_EDIT:
				openServiceEditor();
				break;
			case CONTEXT_EDIT_RECORD:
				openRecordEditor();
				break;
			case CONTEXT_DELETE:
				confirmDelete();
				break;
			case CONTEXT_OPEN_INTERESTED:
				openInterested();
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	private void openServiceEditor()
	{
		// The visit's counts are subtracted before the editor opens, because the result for
		// request 2 adds the edited counts back in onActivityResult.
		subtractCounts();
		long recordId = selectedRecord.getLong("_id");
		long interestedId = selectedRecord.getLong("idInterested");
		long serviceId = selectedRecord.getLong("idService");
		ReportUtils.startReturnVisitFromBundle(publisher, this, interestedId,
				recordId, serviceId, 2, true);
	}

	private void openInterested()
	{
		long interestedId = selectedRecord.getLong("idInterested");
		ReportUtils.startInterestedDetail(publisher, this,
				interestedId, 3);
	}

	private void openRecordEditor()
	{
		ReportUtils.startReturnVisitFromBundleArgs(publisher, this, selectedRecord, REQUEST_EDIT_RECORD, true);
	}

	private void subtractCounts()
	{
		// Sends the selected visit's counts negated; for example, 1 return visit and 0 studies
		// become -1 and 0.
		int rv = selectedRecord.getInt("ReturnVisit");
		int bs = selectedRecord.getInt("BibleStudy");
		pagerAdapter.setReturnVisitCounts(-rv, -bs);
	}

	private void confirmDelete()
	{
		String msg =
				ReportUtils.formatInterestedLabel(selectedRecord, this, true);

		DialogInterface.OnClickListener listener =
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// The list is refreshed only when deleteRecord succeeded.
						if (deleteRecord())
						{
							pagerAdapter.refreshTimerPage();
						}
					}
				};
		AppUtils.showConfirmDeleteDialog(this, msg, listener);
	}

	/**
	 * Unlinks the visit from its service through clearServiceLink. The counts are subtracted only
	 * on success, and an exception is logged and returned as false.
	 */
	private boolean deleteRecord()
	{
		try
		{
			long recordId = selectedRecord.getLong(BaseColumns._ID);
			boolean ok =
					getReportDb().clearServiceLink(recordId);
			if (ok)
			{
				subtractCounts();
				return true;
			}
		}
		catch (Exception ex)
		{
			ErrorLogger.log(ex, this);
		}
		return false;
	}

	@Override
	public void onSaved()
	{
		// Runs once the page has saved: the stopwatch is cleared and the draft wiped before the
		// screen finishes with RESULT_OK.
		releaseStopwatch();
		clearPrefs();
		setResult(RESULT_OK);
		finish();
	}

	@Override
	public void onDateChanged(CommonUtils.DateValue date)
	{
		// Short form in the title and long form in the subtitle of the custom toolbar view.
		titleText.setText(date.toShortString(this));
		subtitleText.setText(date.toLongString(this));
	}

	@Override
	public void onRecordUpdated(boolean visitAdded)
	{
		pagerAdapter.refreshTimerPage();
		// After a visit is added, the report tab is shown 700 ms later; the new Handler posts to
		// the current thread's looper.
		if (visitAdded)
		{
			Handler handler = new Handler();
			handler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					pagerAdapter.showPage(1);
				}
			}, 700);
		}
	}

	@Override
	public void onStateChanged(Bundle data)
	{
		// Takes the page's full state and puts the changed flag into the bundle itself, so the
		// draft and the service carry it. The bundle then becomes recordData, is saved as the
		// draft and is pushed to the service.
		dataChanged = true;
		data.putBoolean("dataChanged", true);
		recordData = data;
		saveToPrefs();
		if (stopwatchService != null)
		{
			stopwatchService.restoreState(data);
		}
	}

	@Override
	public void onValuesChanged(int hours, int minutes)
	{
		// Manual hour and minute changes go to the service, so its time matches the page.
		if (stopwatchService != null)
		{
			stopwatchService.setTime(hours, minutes);
		}
	}

	@Override
	public void onItemClicked(Cursor cursor, View view, int group,
							  boolean collapsed)
	{
		// Tapping a visit opens its record editor directly, with the cursor row as the selected
		// record.
		selectedRecord = AppUtils.cursorToBundle(cursor);
		openRecordEditor();
	}
	
	@Override
	public void onDestroy()
	{
		// The tip, database and receiver are released first. The service binding is kept while the
		// timer runs, so the stopwatch outlives this activity, and any queued tick is removed
		// before super.onDestroy.
		dismissTip();
		if (reportDb != null)
		{
			reportDb.releaseHelper();
			reportDb = null;
		}
		if (chronoReceiver != null)
		{
			unregisterReceiver(chronoReceiver);
		}
		if (!isTimerRunning())
		{
			unbindStopwatch();
			releaseStopwatch();
		}
		handler.removeMessages(MESSAGE_TIMER);
		super.onDestroy();
	}
}
