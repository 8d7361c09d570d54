/*
 * Runs the general settings screen. Both constructors call LoadPreferences, which looks up each
 * preference by key, fills its summary from stored values and attaches listeners that save
 * settings, schedule reminders or open dialogs. Static helpers read and write the reminder and
 * legacy flags in the default SharedPreferences, so other code can query them without this screen.
 * Turning on the prefLDC checkbox is deferred: the change is refused, a name dialog opens with
 * this object as OkCallback, and onOkClicked stores the name and checks the box. The folder
 * chooser and group list reply through onActivityResult, and the permission reply through
 * onRequestPermissionsResult.
 */
package com.service.reports.preferences;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;

import task.ReportTaskRunner;
import util.ErrorLogger;

import com.service.common.AppUtils;
import com.service.common.preferences.PreferenceBase;
import com.service.common.preferences.SimpleMenuPreference;
import com.service.reports.AlarmReceiver;
import com.service.reports.InterestedListActivity;
import com.service.reports.ReportDatabase;
import com.service.reports.ReportUtils;

public class GeneralPreference extends PreferenceBase implements AppUtils.OkCallback {
	private static final String KEY_prefConfRemindReport = "prefConfRemindReport";
	public static final String KEY_prefLDC = "prefLDC";
	public static final String KEY_prefTPUser = "prefTPUser";
	public static final String KEY_prefDistance = "prefDistance";
	/**
	 * These ids are both the int stored under KEY_prefDistance and the menu item ids, so
	 * setDistanceSummary can take either one directly.
	 */
	public static final int DONT_USE_ID = 0; 
	public static final int USE_MILES_ID = 1; 
	public static final int USE_KM_ID = 2;
	private static final String KEY_prefLegacy = "prefLegacy";
	private SimpleMenuPreference prefDistance;
	private PreferenceScreen prefExportXlsFolder;
	private CheckBoxPreference prefConfRemindReport;
	private CheckBoxPreference prefTheocraticProjects;
	private String prefTitleLDC;	
	private ReportDatabase mDbHelper;

	/**
	 * This request code is matched in onActivityResult to route the folder chooser's result to
	 * saveExportFolder.
	 */
	private final static int GET_XLS_FOLDER = 10;
	
	/**
	 * LoadPreferences runs at construction, so the host must have added the preference XML
	 * beforehand, as GeneralPreferenceFragment does in onCreate.
	 */
	public GeneralPreference(PreferenceActivity activity) {
		super(activity);
		LoadPreferences();
	}
	
	public GeneralPreference(PreferenceFragment fragment) {
		super(fragment);
		LoadPreferences();
	}
	
	/**
	 * Writes false under the reminder key with apply(), which updates the in-memory preferences at
	 * once and writes to disk in the background.
	 */
	public static void DisabledRemindReport(Context context) {
		PreferenceManager.getDefaultSharedPreferences(context)
						 .edit()
						 .putBoolean(GeneralPreference.KEY_prefConfRemindReport, false)
						 .apply();
	}
	
	public static boolean IsLegacyFieldsEnabled(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context)
								.getBoolean(GeneralPreference.KEY_prefLegacy, false);		
	}
	
	/**
	 * Defaults to true, so reminders count as enabled until they are switched off, whereas
	 * IsLegacyFieldsEnabled defaults to false.
	 */
	public static boolean IsRemindReportEnabled(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context)
								.getBoolean(GeneralPreference.KEY_prefConfRemindReport, true);
	}
	
	private void LoadPreferences()
	{
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
		CheckBoxPreference prefSetLastNameFirst = (CheckBoxPreference) findPreference("prefConfLastNameFirst");
		prefSetLastNameFirst.setOnPreferenceChangeListener(getPrefBackupChangeListener());

		prefTheocraticProjects = (CheckBoxPreference) findPreference("prefLDC");
		// The stored user name is read once here and kept in prefTitleLDC, which serves as the
		// dialog's default text and as part of the checked-state summary.
		prefTitleLDC = ReportUtils.readTpUser(preferences, mContext);		
		setSummaryTheocraticProjects();
		prefTheocraticProjects.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
	            // Returning false keeps the box unchecked until the user confirms a name, after
	            // which onOkClicked checks it. Unchecking is accepted at once and marks the data
	            // for backup.
	            if(newValue.equals(Boolean.TRUE))
	            {
	            	AppUtils.showInputDialogRes(prefTitleLDC, 2131755489, 2131755572, 
	            			mActivity, DONT_USE_ID, GeneralPreference.this);
	            	return false;
	            }				
	            backupManagerDataChanged();				
	            return true;
			}
		});
		
		prefDistance = (SimpleMenuPreference) findPreference(KEY_prefDistance);
		// With nothing saved, the summary shows the DONT_USE_ID choice.
		setDistanceSummary(preferences.getInt(KEY_prefDistance, DONT_USE_ID));
		prefDistance.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) { 		
			// Each item id equals a distance id, so a click is shown and saved without mapping;
			// for example, picking the second item yields id 1, which is USE_MILES_ID.
			Menu simpleMenu = prefDistance.getSimpleMenu();
			simpleMenu.add(0, DONT_USE_ID, 0, 2131755601);
			simpleMenu.add(0, USE_MILES_ID, 0, 2131755488);
			simpleMenu.add(0, USE_KM_ID, 0, 2131755487);
			
			prefDistance.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					int itemID = item.getItemId();
					setDistanceSummary(itemID);
					savePrefDistance(itemID);
					return true;
				}
			});
			prefDistance.showSimpleMenu();
			return true;
			}
		});
		
		PreferenceScreen prefInterestedGroups = (PreferenceScreen) findPreference("prefConfInterestedGroups");
		prefInterestedGroups.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				OpenListGroupsInterested(mActivity);
				return true;
			}
		});
		
		prefConfRemindReport = (CheckBoxPreference) findPreference(KEY_prefConfRemindReport);
		prefConfRemindReport.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Unchecking cancels the report alarm and is accepted. Checking is accepted only
				// when requestNotificationPermission returns true. Otherwise the box stays off and
				// onRequestPermissionsResult checks it later if the grant arrives.
				if (newValue.equals(false)) {
					AlarmReceiver.cancelReportAlarm(mContext);
					backupManagerDataChanged();
					return true;
				}
				
				if (AppUtils.requestNotificationPermission(mActivity)) {
					scheduleEventsReports();					
					backupManagerDataChanged();
					return true;
				}				
				return false;
			}
		});
		
		prefExportXlsFolder = (PreferenceScreen) findPreference("prefExportXlsFolder");
		SetSummaryExportXlsFolder();		
		prefExportXlsFolder.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				try {					
					// The chooser gets both preference keys and the preference title, and its
					// result comes back under GET_XLS_FOLDER. Any exception is logged, and the
					// click is still reported as handled.
					Intent intent = ReportTaskRunner.createFileChooserIntent(mContext, 
							"prefExportXlsUri", "prefExportXlsFolder", (String) prefExportXlsFolder.getTitle());
					startActivityForResult(intent, GET_XLS_FOLDER);
				}
				catch (Exception e) {					
					ErrorLogger.logError(e, mActivity);
				}
				return true;
			}
		});
	}
	
	/**
	 * Clears ReportUtils.selectedListIds, then shows a dialog over the interested-groups cursor.
	 * Add, rename and delete each open their own database, close it in finally and reopen this
	 * dialog so the list shows the change. Cancel also reopens it. Picking a group starts
	 * InterestedListActivity in multi-selection mode with request code 1015, which
	 * onActivityResult hands to ReportUtils.handleGroupListResult.
	 */
	public static void OpenListGroupsInterested(final Activity activity) {
		ReportUtils.selectedListIds = "";
		ReportDatabase db = new ReportDatabase(activity, true);
		try {
			db.withVersionUpgrade();
			
			AppUtils.showCursorDialogRes(db.queryInterestedGroups(), 2131755486, 2131755081, 
					activity, new AppUtils.GroupSearchListener() {
				
				@Override
				public void onSearchClick(long id) {
					Intent intent = new Intent(activity, InterestedListActivity.class);
					intent.putExtra("ForMultiSelection", true);
					intent.putExtra("Interested", true);
					intent.putExtra("Student", true);
					intent.putExtra("IdParent", id);
					activity.startActivityForResult(intent, 1015);
				}
				
				@Override
				public long onNewGroup(String groupName, View v) {
				ReportDatabase db = new ReportDatabase(activity, false);
					try {
						db.withVersionUpgrade();
						// Returns the new group's id, or -1 if any step throws.
						return ReportUtils.insertGroupAndAssign(groupName, db);
					}
					catch (Exception e) {
						ErrorLogger.logError(e, activity);
						return -1L;
					}
					finally {
						db.close();
						OpenListGroupsInterested(activity);
					}
				}
				
				@Override
				public boolean onEditGroup(long id, String groupName, View view) {
					ReportDatabase db = new ReportDatabase(activity, false);
					try {
						db.withVersionUpgrade();
						return db.renameInterestedGroup(id, groupName);
					}
					catch (Exception e) {
						ErrorLogger.logError(e, activity);
						return false;
					}
					finally {
						db.close();
						OpenListGroupsInterested(activity);
					}
				}
				
				@Override
				public boolean onDeleteGroup(long id) {
					ReportDatabase db = new ReportDatabase(activity, false);
					try {
						db.withVersionUpgrade();
						return db.deleteInterestedGroup(id);
					}
					catch (Exception e) {
						ErrorLogger.logError(e, activity);
						return false;
					}
					finally {
						db.close();
						OpenListGroupsInterested(activity);
					}
				}
				
				@Override
				public void onCancel() {
					OpenListGroupsInterested(activity);					
				}
			});
		}
		catch (Exception e) {
			ErrorLogger.logError(e, activity);
		}
		finally {
			db.close();
		}
	}
	
	private void SetSummaryExportXlsFolder() {
		// The summary shows the path reported by the folder helper, not the raw value from the
		// chooser.
		prefExportXlsFolder.setSummary(ReportTaskRunner.getFolderHelper(mContext).getPath());
	}

	/**
	 * Stores the chosen folder under the two export keys, then refreshes the summary so it shows
	 * the saved location.
	 */
	private void saveExportFolder(Intent data) {
		saveSettingsFolderWrite(data, "prefExportXlsUri", "prefExportXlsFolder");
		SetSummaryExportXlsFolder();		
	}

	private void savePrefDistance(int prefDistanceID) {
		saveSettings(GeneralPreference.KEY_prefDistance, prefDistanceID);	
	}
	
	private void scheduleEventsReports() {
		AlarmReceiver.scheduleReport(mContext, true);
		AppUtils.showBackgroundAppsWarning(mContext);
	}

	/**
	 * Any id other than 0, 1 or 2 leaves the current summary unchanged.
	 */
	private void setDistanceSummary(int prefDistanceID) {		
		switch (prefDistanceID) {
		case DONT_USE_ID:
			prefDistance.setSummary(2131755601);
			break;
		case USE_MILES_ID:
			prefDistance.setSummary(2131755488);
			break;
		case USE_KM_ID:
			prefDistance.setSummary(2131755487);
			break;

		default:
			break;
		}			
	}

	private void setSummaryTheocraticProjects() {
		// The summary for the checked state is a formatted resource string with prefTitleLDC
		// inserted, so it has to be rebuilt whenever the name changes.
		prefTheocraticProjects.setSummaryOn(mContext.getString(2131755573, prefTitleLDC));		
	}

	@Override
	public void close() {
		dispose();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled results are ignored. Code 1015 comes from OpenListGroupsInterested and
		// GET_XLS_FOLDER from the folder chooser; any other code falls through without action.
		if (resultCode == Activity.RESULT_OK) {
			try {
				switch (requestCode) {
				case 1015:
					ReportUtils.handleGroupListResult(requestCode, resultCode, data, mActivity);
					break;
					
				case GET_XLS_FOLDER:
					saveExportFolder(data);
					break;
				}
			}
			catch (Exception e)
			{
				ErrorLogger.logError(e, mActivity);
			}
		}
	}
	
	@Override
	public void onOkClicked(int id, String userName) {
		// The confirmed name is saved under KEY_prefTPUser and the box is checked in code. This
		// finishes the enable step that the change listener refused, without passing through that
		// listener again.
		prefTitleLDC = userName;
		saveSettings(KEY_prefTPUser, userName);
		prefTheocraticProjects.setChecked(true);
		setSummaryTheocraticProjects();
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only a granted result with code 1928 schedules reports and checks the reminder box,
		// completing the enable that the reminder listener refused.
		if (AppUtils.checkPermissionResult(mActivity, requestCode, grantResults)) {
			if (requestCode == 1928) {
				scheduleEventsReports();
				prefConfRemindReport.setChecked(true);
			}
		}
	}
	
}
