/*
 * Static helpers shared by the screens of several apps: unit and screen-size conversions, theme
 * colours and tinted icons, text and group dialogs, permission checks, locale switching, number
 * parsing and copying a cursor row into a Bundle. The startup path begins at
 * showOnboardingDialogs, which records install time, version code and SDK level in the default
 * SharedPreferences and then stops at the first prompt it shows: what's new, an online backup
 * prompt, a companion-app promo or a rating request. Reminder deadlines for these prompts are
 * stored as absolute times in seconds and compared with CommonUtils.currentTime. Group dialogs
 * report through GroupDialogListener and its sub-interfaces and then refresh a Refreshable
 * activity, while GroupFilter builds the matching SQL conditions and arguments.
 */
package com.service.common;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.PersistableBundle;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.telephony.PhoneNumberUtils;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;

import adapters.CursorAdapterBase;

import autocomplete.DefaultAutoCompleteView;
import autocomplete.TypedAutoCompleteView;

import base.Attrs;
import base.Drawables;
import base.Layouts;
import app.list.BaseApplication;
import base.Strings;
import base.Styles;
import base.ViewIds;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.OnCompleteListener;
import com.google.android.play.core.tasks.OnFailureListener;
import com.google.android.play.core.tasks.OnSuccessListener;
import com.google.android.play.core.tasks.Task;
import com.service.common.preferences.MainPreferencesBase;
import com.service.common.preferences.MainPreferencesBaseHeader;
import com.service.common.widgets.EditTextAutoComplete;
import com.service.common.widgets.EditTextDate;
import com.service.common.widgets.MyToolbar;

import country.CountryDetector;

import app.db.DbAdapter;

import androidx.core.app.TaskStackBuilder;

import notifications.NotificationHelper;

import task.ReportTaskRunner;

import util.ErrorLogger;
import util.StringUtils;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Abstract and holding only static methods and nested types, so it is used without an instance.
 */
public abstract class AppUtils {

	/**
	 * Converts with the density of the given context and dpToPx's rounding; 6 dp at density 2.0
	 * gives 12 px.
	 */
	public static int dpToPxByContext(Context context, int dp) {
		return dpToPx(getDensity(context), dp);
	}

	/**
	 * Implemented by activities that reload their data; notifyGroupRefresh calls it after a group
	 * is added, edited or deleted.
	 */
	public interface Refreshable {
		void refreshData();
	}

	/**
	 * Receives the text entered in an input dialog together with the id the caller passed in as
	 * request code.
	 */
	public interface OkCallback {
		void onOkClicked(int id, String value);
	}

	public interface ViewCallback {
		void onViewReady(View dialogView);
	}

	/**
	 * Consulted by AsyncStateTask before it shows its completion toast.
	 */
	public interface PromptAware {
		boolean isPromptAllowed();
	}

	/**
	 * Row for createListItemAdapter: a label given either as text or as a string resource, plus a
	 * detail line.
	 */
	public static class ListItem {
		int labelRes;
		String label;
		String text;

		/**
		 * The label stays null, so the adapter falls back to the labelRes string.
		 */
		public ListItem(int labelRes, String text) {
			this.labelRes = labelRes;
			this.label = null;
			this.text = text;
		}

		public int getLabelRes() {
			return labelRes;
		}

		public ListItem(int labelRes, String label, String text) {
			this.labelRes = labelRes;
			this.label = label;
			this.text = text;
		}

		/**
		 * Returns the detail text, so plain ArrayAdapter views and filtering see the detail rather
		 * than the label.
		 */
		@Override
		public String toString() {
			return text;
		}
	}

	/**
	 * Implemented by activities that wait for the update check; they are told when no flexible
	 * update was started or the update screen returned without RESULT_OK.
	 */
	public interface Finishable {
		void onCheckComplete();
	}

	/**
	 * Companion modules that showOnboardingDialogs can promote; Relatorios has a styled promo view
	 * but no case in that loop, so passing it offers nothing.
	 */
	public enum ModuleType {
		Territory,
		WaterMeter,
		MeetingSchedule,
		ServiceReports,
		Toolmaps,
		Secretary,
		Relatorios
	}

	/**
	 * A device counts as a phone when its shorter side measures under 4.5 inches, as computed by
	 * isLargeScreen.
	 */
	public static boolean isPhone(Context context) {
		return !isLargeScreen(context);
	}

	/**
	 * Always forces a load of the restarted loader; startLoader holds the steps.
	 */
	public static void initLoader(AppCompatActivity activity, int loaderId,
			Bundle args, LoaderManager.LoaderCallbacks callback) {
		startLoader(activity, loaderId, args, callback, true);
	}

	public static void initFragmentLoader(Fragment fragment, int loaderId,
			Bundle args, LoaderManager.LoaderCallbacks callback) {
		startFragmentLoader(fragment, loaderId, args, callback, true);
	}

	/**
	 * With dark false the icon is made nearly transparent, alpha 30 of 255; with dark true it is
	 * returned unchanged and only a warning is logged. mutate() gives this drawable its own state
	 * so other users of the same resource keep their alpha.
	 */
	public static Drawable applyIconAlpha(Drawable icon, boolean dark) {
		if (dark) {
			Log.w("GetIcon", "Icon.mutate().setAlpha(255)");
		} else {
			icon.mutate().setAlpha(30);
		}
		return icon;
	}

	/**
	 * The lightColor flag is passed on as applyIconAlpha's dark flag, so true keeps the icon
	 * opaque and false fades it.
	 */
	public static Drawable getTintedIcon(Context context, int iconRes, boolean lightColor) {
		Drawable baseDrawable = context.getResources().getDrawable(iconRes);
		return applyIconAlpha(baseDrawable, lightColor);
	}

	/**
	 * Passes true so the icon stays opaque, then tints it with SRC_ATOP, which paints the colour
	 * only where the icon has pixels.
	 */
	public static Drawable getTintedIconWithColor(Context context, int iconRes, int color) {
		Drawable icon = getTintedIcon(context, iconRes, true);
		icon.mutate().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
		return icon;
	}

	/**
	 * Inflates through a wrapper carrying the dialog theme, so views built for dialogs pick up
	 * that theme's styles.
	 */
	private static LayoutInflater createThemedInflater(Context context) {
		Context themedContext = new ContextThemeWrapper(context, Styles.dialogTheme);
		return LayoutInflater.from(themedContext);
	}

	/**
	 * Empty or unparsable text gives 0, as in parseIntOr.
	 */
	public static int parseIntText(EditText input) {
		return parseInt(input.getText().toString());
	}

	/**
	 * The order of the two names follows the last-name-first setting read in formatFullName.
	 */
	public static String joinTexts(Context context, String firstName, String lastName) {
		return formatFullName(context, firstName, null, lastName);
	}

	/**
	 * Starts the Play update flow; its result returns to the activity's onActivityResult under
	 * request code 9243. A failure to send the intent is reported instead of thrown.
	 */
	private static void startInAppUpdate(Activity activity,
										 AppUpdateInfo appUpdateInfo,
										 int updateType) {
		try {
			final int UPDATE_REQUEST_CODE = 9243;
			getUpdateManager(activity).startUpdateFlowForResult(appUpdateInfo, updateType, activity, UPDATE_REQUEST_CODE);
		} catch (IntentSender.SendIntentException e) {
			ErrorLogger.reportIntentError(activity, e);
		}
	}

	/**
	 * Default icon tinted with the theme accent colour.
	 */
	public static Drawable getDefaultIcon(Context context) {
		return getThemedIcon(context, Drawables.icDefault);
	}

	public static String joinFieldTexts(Context context, EditText firstName,
			EditText lastName) {
		return joinTexts(context, firstName.getText().toString(), lastName.getText().toString());
	}

	/**
	 * Scales by densityDpi over the 160 dpi baseline: at 320 dpi, 8 dp gives 16.0 px. Unlike
	 * dpToPx the result is not rounded.
	 */
	public static float dpToPixels(float dp, Context context) {
		Resources resources = context.getResources();
		return (dp * ((float)resources.getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT));
	}

	/**
	 * Nothing happens with a null callback. When any loader of this fragment is running, the
	 * loader with this id is destroyed first, so restartLoader builds a fresh one with the new
	 * args. With forceLoad the new loader is told to load at once, ignoring data it already holds.
	 */
	public static void startFragmentLoader(Fragment fragment, int loaderId, Bundle args,
			LoaderManager.LoaderCallbacks callback, boolean forceLoad) {
		if (callback != null) {
			LoaderManager loaderManager = fragment.getLoaderManager();
			if (loaderManager.hasRunningLoaders()) {
				loaderManager.destroyLoader(loaderId);
			}
			if (forceLoad) {
				loaderManager.restartLoader(loaderId, args, callback).forceLoad();
			} else {
				loaderManager.restartLoader(loaderId, args, callback);
			}
		}
	}

	/**
	 * Uses the system display density, not the context's resources: 10 dp at density 3.0 gives
	 * 30.0 px.
	 */
	public static float dpToPixelsScaled(Context context, float dp) {
		context.getResources();
		return (dp * Resources.getSystem().getDisplayMetrics().density);
	}

	/**
	 * Inverse of dpToPixelsScaled with the same system density: 30 px at density 3.0 gives 10.0
	 * dp.
	 */
	public static float pixelsToDpScaled(Context context, float px) {
		context.getResources();
		return px / Resources.getSystem().getDisplayMetrics().density;
	}
	
	/**
	 * The pressed state must be added before the empty state set, because a StateListDrawable uses
	 * the first entry that matches and the empty set matches every state.
	 */
	public static StateListDrawable buildColorSelector(Context context) {
		int tertiaryColor = getTertiaryColor(context);
		int secondaryColor = getSecondaryColor(context);
		StateListDrawable stateListDrawable = new StateListDrawable();
		stateListDrawable.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(tertiaryColor));
		stateListDrawable.addState(new int[] {}, new ColorDrawable(secondaryColor));
		return stateListDrawable;
	}

	/**
	 * Copies the current row into a Bundle, one key per column name, choosing the put method from
	 * the column type; null and blob columns get no key. The cursor must already sit on a row: a
	 * null cursor or one before the first row gives null, and closeCursor is then not applied.
	 * When closeCursor is true the cursor is closed even if reading a column throws.
	 */
	public static Bundle cursorToBundleEx(Cursor cursor, boolean closeCursor) {
		if (cursor != null && !cursor.isBeforeFirst()) {
			Bundle extras = new Bundle();
			int[] columnTypes = getColumnTypes(cursor);
			try {
				String[] columns = cursor.getColumnNames();
				for (String column : columns) {
					int columnIndex = cursor.getColumnIndex(column);
					switch(columnTypes[columnIndex]) {
					case Cursor.FIELD_TYPE_INTEGER:
						extras.putInt(column, cursor.getInt(columnIndex));
						break;
					case Cursor.FIELD_TYPE_STRING:
						extras.putString(column, cursor.getString(columnIndex));
						break;
					case Cursor.FIELD_TYPE_FLOAT:
						extras.putFloat(column, cursor.getFloat(columnIndex));
						break;
					case 8:
						extras.putLong(column, cursor.getLong(columnIndex));
						break;
					case 9:
						extras.putDouble(column, cursor.getDouble(columnIndex));
						break;
					}
				}
			} finally {
				if (closeCursor) {
					cursor.close();
				}
			}
			return extras;
		}
		return null;
	}

	public interface DatabaseCallback {
		boolean onDatabaseUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
		void onDatabaseCreate(SQLiteDatabase db);
		void onDatabaseOpen(SQLiteDatabase db, int newVersion);
	}

    /**
     * Activity version of startFragmentLoader: the same steps against the support loader manager,
     * and nothing happens when callback is null.
     */
    public static void startLoader(AppCompatActivity activity, int loaderId,
								   Bundle args, LoaderManager.LoaderCallbacks callback, boolean forceLoad) {
		if (callback != null) {
			LoaderManager loaderManager = activity.getSupportLoaderManager();
			if (loaderManager.hasRunningLoaders()) {
				loaderManager.destroyLoader(loaderId);
			}
			if (forceLoad) {
				loaderManager.restartLoader(loaderId, args, callback).forceLoad();
			} else {
				loaderManager.restartLoader(loaderId, args, callback);
			}
		}
	}

	/**
	 * A phone gets the single-pane MainPreferencesBase; larger screens get
	 * MainPreferencesBaseHeader, and when an action is given the ':android:show_fragment' extra
	 * names that action's fragment so the header activity opens it directly. The action is set on
	 * the intent in both cases, and null leaves it unset.
	 */
	public static Intent buildPreferencesIntent(Context context, String action) {
		boolean phone = isPhone(context);
		Intent startIntent;
		if (phone) {
			startIntent = new Intent(context, MainPreferencesBase.class);
		} else {
			startIntent = new Intent(context, MainPreferencesBaseHeader.class);
			if (action!=null) {
				startIntent.putExtra(":android:show_fragment",
						MainPreferencesBaseHeader.getPreferenceFragmentName(action, context));
			}
		}
		if (action!=null) {
			startIntent.setAction(action);
		}
		return startIntent;
	}

	/**
	 * Meant for onCreate: a non-null savedInstanceState means the activity is being recreated, and
	 * it returns false without any check so prompts don't repeat on rotation. Startup checks run
	 * on every fresh start; the other prompts are tried only on the first call in a calendar week,
	 * in the order backup, the promos for the given modules in argument order, then rating. It
	 * returns true as soon as one prompt is shown.
	 */
	public static boolean showOnboardingDialogs(Activity activity, Bundle savedInstanceState, boolean allowNeutral, ModuleType... modules) {
		boolean dialog;

		if (savedInstanceState != null) {
			return false;
		}

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);

		dialog = runStartupChecks(activity, settings);

		if (dialog) {
			return true;
		}

		// isNewWeek records the current week as soon as it is asked, so if nothing below is shown,
		// these prompts are not tried again until the next week.
		boolean newWeek = isNewWeek(settings);

		if (!newWeek) {
			return false;
		}

		dialog = checkOnlineBackupPrompt(activity, settings);

		if (dialog) {
			return true;
		}

		// Relatorios, and any module without a case, falls to default and is skipped.
		for (ModuleType module : modules) {
			switch (module) {
				case Territory: {
					dialog = checkTerritoriesPromo(activity, settings, module);
					if (dialog) {
						return true;
					}
					break;
				}
				case WaterMeter: {
					dialog = checkWaterMeterPromo(activity, settings, module);
					if (dialog) {
						return true;
					}
					break;
				}
				case ServiceReports: {
					dialog = checkServiceReportsPromo(activity, settings, module);
					if (dialog) {
						return true;
					}
					break;
				}
				case MeetingSchedule: {
					dialog = checkMeetingSchedulePromo(activity, settings, module);
					if (dialog) {
						return true;
					}
					break;
				}
				case Secretary: {
					dialog = checkSecretaryPromo(activity, settings, module);
					if (dialog) {
						return true;
					}
					break;
				}
				case Toolmaps: {
					dialog = checkToolmapsPromo(activity, settings, module);
					if (dialog) {
						return true;
					}
					break;
				}
				default:
					break;
			}
		}

		// Last in line; the rating delay is 30 days when a don't-ask-again button is allowed and
		// 22 otherwise.
		return checkRatingPrompt(activity, settings, allowNeutral);
	}

	// Returns true when the "what's new" dialog was shown
	private static boolean runStartupChecks(Activity activity, SharedPreferences settings) {
		boolean dialog = false;
		boolean upgrade = false;
		boolean newInstall = false;
		int currentVersionCode;
		int lastVersion;

		// A missing FirstInstall marks a new install; the time stored here is the base of every
		// deadline computed by getInstallTimePlus.
		if (!settings.contains("FirstInstall")) {
			newInstall = true;
			SharedPreferences.Editor editor = settings.edit();
			editor.putLong("FirstInstall", CommonUtils.currentTime());
			editor.apply();
		}

		// When the version code can't be read it is 0, which never exceeds the stored value, so no
		// upgrade is detected.
		currentVersionCode = getVersionCode(activity);
		lastVersion = settings.getInt("lastVersion", 0);

		if (lastVersion < currentVersionCode) {
			upgrade = true;
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt("lastVersion", currentVersionCode);
			editor.apply();
			// What's new is skipped on a fresh install, where lastVersion 0 would list every
			// entry; going from version 10 to 12 lists the entries for 11 and 12.
			if (!newInstall && showWhatsNewIfNeededFlag(activity, lastVersion)) {
				dialog = true;
			}
		}

		// A changed platform level also counts as an upgrade and clears the BackgroundApps
		// preferences, so the background-apps dialog can be offered again.
		int sdkVersion = Build.VERSION.SDK_INT;
		int lastSdk;
		lastSdk = settings.getInt("LastSDK", 0);
		if (sdkVersion != lastSdk) {
			upgrade = true;
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt("LastSDK", sdkVersion);
			editor.apply();
			clearBackgroundAppsPrefs(activity);
		}

		// The application class must be a BaseApplication, otherwise this cast throws.
		BaseApplication myApp = (BaseApplication)activity.getApplicationContext();
		// onAppUpgraded runs after a version or SDK change; only on an ordinary start do
		// onAppStarted and the flexible in-app update check run.
		if (upgrade) {
			myApp.onAppUpgraded(activity);
		} else {
			myApp.onAppStarted(activity);
			checkInAppUpdateFlow(activity);
		}
		return dialog;
	}

	/**
	 * Picks the delay in days for showRatingDialog and passes its answer through.
	 */
	private static boolean checkRatingPrompt(Activity activity, SharedPreferences settings, boolean allowNeutral) {
		boolean dialog;
		int daysToShow;

		if (allowNeutral) {
			daysToShow = 30;
		} else {
			daysToShow = 22;
		}
		dialog = showRatingDialog(activity, settings, allowNeutral, daysToShow);
		if (dialog) {
			return true;
		}

		return false;
	}

	/**
	 * Shown while automatic online backup is off and not dismissed for good, once its deadline has
	 * passed: 10 days after install the first time, later the time stored by Later. Yes opens the
	 * backup preferences without storing a new deadline, Later moves the deadline 7 days ahead,
	 * and the neutral button sets DontAskToEnabled. Errors are reported and count as no dialog.
	 */
	private static boolean checkOnlineBackupPrompt(final Activity activity, SharedPreferences settings) {
		try {
			if (!settings.getBoolean("prefDBOnlineBackupAuto", false) &&
					!settings.getBoolean("DontAskToEnabled", false) &&
					isDelayElapsed(settings, "AskToEnabledLastTime3", 10)) {
				new AlertDialog.Builder(activity)
						.setTitle(Strings.onlineBackupTitle)
						.setIcon(getWarningIcon(activity))
						.setMessage(StringUtils.buildMessage(activity, Strings.onlineBackupMessage, Strings.onlineBackupDetail))
						.setCancelable(false)
						.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								AppUtils.openPreferences(activity, "PREFS_ONLINEBD");
							}
						})
						.setNegativeButton(Strings.later, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								AppUtils.setPromptDelay(activity,"AskToEnabledLastTime3", 7);
							}
						})
						.setNeutralButton(Strings.dontAskAgain, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								AppUtils.markPromptDismissed(activity, "DontAskToEnabled");
							}
						})
						.show();
				return true;
			}
		} catch (Exception err) {
			ErrorLogger.reportError(err, activity);
		}
		return false;
	}

	/**
	 * Territories promo: first offered 65 days after install, then 7 days after each No.
	 */
	private static boolean checkTerritoriesPromo(Activity activity, SharedPreferences settings, ModuleType module) {
		boolean dialog;
		String packageName = "com.servico.territorios";
		dialog = showAppPromoDialog(activity, settings,
		module, "TerritoriesLastTime", "Territories", Strings.promoTerritories, 65, 7, packageName);
		return dialog;
	}

	/**
	 * Toolmaps promo: first offered 95 days after install, then 7 days after each No.
	 */
	private static boolean checkToolmapsPromo(Activity activity, SharedPreferences settings, ModuleType module) {
		boolean dialog;
		String packageName = "com.service.fullscreenmaps";
		dialog = showAppPromoDialog(activity, settings,
				module, "ToolmapsLastTime", "Toolmaps", Strings.promoToolmaps, 95, 7, packageName);
		return dialog;
	}

	/**
	 * Service reports promo: first offered 35 days after install, then 7 days after each No.
	 */
	private static boolean checkServiceReportsPromo(Activity activity, SharedPreferences settings, ModuleType module) {
		boolean dialog;
		String packageName = "com.service.reports";
		dialog = showAppPromoDialog(activity, settings,
				module, "ServiceReportLastTime", "ServiceReport", Strings.promoServiceReports, 35, 7, packageName);
		return dialog;
	}

	/**
	 * The promoted package depends on isBrazilUser; first offered 185 days after install, then 7
	 * days after each No.
	 */
	private static boolean checkWaterMeterPromo(Activity activity, SharedPreferences settings, ModuleType module) {
		boolean dialog;
		String packageName;
		if (isBrazilUser(activity)) {
			packageName = "com.water.consumption.br";
		} else {
			packageName = "com.water.consumption";
		}
		dialog = showAppPromoDialog(activity, settings,
				module, "WaterLastTime", "WaterConsumption", Strings.promoWaterConsumption, 185, 7, packageName);
		return dialog;
	}

	/**
	 * Meeting schedule promo: first offered 125 days after install, then 7 days after each No.
	 */
	private static boolean checkMeetingSchedulePromo(Activity activity, SharedPreferences settings, ModuleType module) {
		boolean dialog;
		String packageName = "com.service.meetingschedule";
		dialog = showAppPromoDialog(activity, settings,
				module, "MeetingScheduleLastTime", "MeetingSchedule", Strings.promoMeetingSchedule, 125, 7, packageName);
		return dialog;
	}

	/**
	 * Secretary promo: first offered 155 days after install, then 7 days after each No.
	 */
	private static boolean checkSecretaryPromo(Activity activity, SharedPreferences settings, ModuleType module) {
		boolean dialog;
		String packageName = "com.service.secretary";
		dialog = showAppPromoDialog(activity, settings,
				module, "SecretaryLastTime", "Secretary", Strings.promoSecretary, 155, 7, packageName);
		return dialog;
	}

	/**
	 * A true ignoreKey ends the check at once. If the package is already installed, ignoreKey is
	 * set so later runs skip the lookup. Otherwise, once isDelayElapsed passes for lastTimeKey
	 * with daysToShow as the first delay, the dialog offers Yes (set ignoreKey and open the store
	 * page), don't ask again (set ignoreKey) and No (move the deadline remindDays ahead). Returns
	 * true only when the dialog was shown; errors are reported and give false.
	 */
	private static boolean showAppPromoDialog(final Activity activity, final SharedPreferences settings, ModuleType module,
			final String lastTimeKey, final String ignoreKey, int messageRes, int daysToShow, final int remindDays, final String packageName) {
		String message;
		String hint;
		boolean ignore;
		boolean installed;

		try {
			ignore = settings.getBoolean(ignoreKey, false);

			if (!ignore) {
				installed = isPackageInstalled(activity, packageName);

				if (!installed) {
					if (isDelayElapsed(settings, lastTimeKey, daysToShow)) {
						message = activity.getString(messageRes);
						hint = activity.getString(Strings.promoInstallHint);
						new AlertDialog.Builder(activity)
								.setTitle(Strings.promoTitle)
								.setIcon(AppUtils.getAlertIcon(activity))
								.setView(createPromoView(activity, module, message, hint))
								.setCancelable(false)
								.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										try {
											markPromptDismissed(activity, ignoreKey);
											activity.startActivity(buildPlayStoreIntent(packageName));
										} catch (Exception err) {
											ErrorLogger.reportError(err, activity);
										}
									}
								})
								.setNeutralButton(Strings.dontAskAgain, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										markPromptDismissed(activity, ignoreKey);
									}
								})
								.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										setPromptDelay(activity, lastTimeKey, remindDays);
									}
								})
								.show();
						return true;
					}
				} else {
					markPromptDismissed(activity, ignoreKey);
				}
			}
		} catch (Exception err) {
			ErrorLogger.reportError(err, activity);
		}
		return false;
	}

	/**
	 * Inflates promoView, puts the message in text1 and the hint in text2, and gives the promoIcon
	 * view the module's icon on a rounded, coloured background. Every current ModuleType has a
	 * case; default returns the view unstyled.
	 */
	public static View createPromoView(Context context, ModuleType module, String message, String hint) {
		View view = inflateView(context, Layouts.promoView);
		((TextView) view.findViewById(android.R.id.text1)).setText(message);
		((TextView) view.findViewById(android.R.id.text2)).setText(hint);
		int iconRes;
		int color;
		switch (module) {
			case Territory:
				iconRes = Drawables.icTerritory;
				color = -1723828;
				break;
			case WaterMeter:
				iconRes = Drawables.icWaterMeter;
				color = -9070399;
				break;
			case ServiceReports:
				iconRes = Drawables.icServiceReports;
				color = -10378803;
				break;
			case MeetingSchedule:
				iconRes = Drawables.icMeetingSchedule;
				color = -5552196;
				break;
			case Secretary:
				iconRes = Drawables.icSecretary;
				color = -11817649;
				break;
			case Toolmaps:
				iconRes = Drawables.icToolmaps;
				color = -8562613;
				break;
			case Relatorios:
				iconRes = Drawables.icRelatorios;
				color = -16603150;
				break;
			default:
				return view;
		}
		// setCornerRadii takes an x and a y radius for each of the four corners, hence eight
		// values; 6 dp gives 9 px at density 1.5.
		float radius = dpToPxByContext(context, 6);
		GradientDrawable background = new GradientDrawable();
		background.setShape(GradientDrawable.RECTANGLE);
		background.setCornerRadii(new float[] { radius, radius, radius, radius, radius, radius, radius, radius });
		background.setColor(color);
		ImageView icon = (ImageView) view.findViewById(ViewIds.promoIcon);
		icon.setBackgroundDrawable(background);
		icon.setImageResource(iconRes);
		return view;
	}

	/**
	 * Stores an absolute deadline: now plus daysToAsk days in seconds, so 7 days adds 604800.
	 * isDelayElapsed later compares the current time with it.
	 */
	private static void setPromptDelay(Activity activity, String lastTimeKey, int daysToAsk) {
		try {
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
			SharedPreferences.Editor editor = settings.edit();
			editor.putLong(lastTimeKey, CommonUtils.currentTime() + daysToSeconds(daysToAsk));
			editor.apply();
		} catch (Exception err) {
			ErrorLogger.reportError(err, activity);
		}
	}

	/**
	 * Sets the boolean preference to true; the prompt checks read that key and stop offering the
	 * prompt.
	 */
	private static void markPromptDismissed(Activity activity, String ignoreKey) {
		try {
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean(ignoreKey, true);
			editor.apply();
		} catch (Exception err) {
			ErrorLogger.reportError(err, activity);
		}
	}

	/**
	 * Keys the week as the year, a dot and WEEK_OF_YEAR, which follows the default locale's week
	 * rules. A different stored key counts as a new week and is replaced at once with commit, a
	 * synchronous write.
	 */
	private static boolean isNewWeek(SharedPreferences settings) {
		Calendar calendar = Calendar.getInstance();
		String currentYearWeek = String.valueOf(calendar.get(Calendar.YEAR)) + "." + String.valueOf(calendar.get(Calendar.WEEK_OF_YEAR));
		String lastYearWeek = settings.getString("LastWeekNews", "");

		if (lastYearWeek.equals(currentYearWeek)) {
			return false;
		} else {
			settings.edit().putString("LastWeekNews", currentYearWeek).commit();
			return true;
		}
	}

	public static Drawable getAlertIcon(Context context) {
		return getThemedIcon(context, Drawables.icAlert);
	}
	
	public static Drawable getWarningIcon(Context context) {
		return getThemedIcon(context, Drawables.icWarning);
	}

	/**
	 * Tints with the theme accent colour through getTintedIconWithColor, which works on a mutated
	 * drawable.
	 */
	public static Drawable getThemedIcon(Context context, int iconRes) {
		return getTintedIconWithColor(context, iconRes, getAccentColor(context));
	}

	// Stored times are in seconds
	private static long daysToSeconds(int days) {
		// The long literal makes the product a long, so large day counts can't overflow int; 7
		// days gives 604800.
		return days * 86400L;
	}

	/**
	 * Install time falls back to 0 when FirstInstall was never written, so the deadline is then
	 * just the days counted from 0.
	 */
	private static long getInstallTimePlus(SharedPreferences settings, int days) {
		long installTime = settings.getLong("FirstInstall", 0);
		return installTime + daysToSeconds(days);
	}

	/**
	 * A stored key always wins, even when it is earlier than install plus days; only a missing key
	 * uses install time plus days, so days here is the first delay, not the reminder.
	 */
	private static long getLastTimeOrInstall(SharedPreferences settings, String timeKey, int days) {
		long deadline;
		if (settings.contains(timeKey)) {
			deadline = settings.getLong(timeKey, 0);
		} else {
			deadline = getInstallTimePlus(settings, days);
		}
		return deadline;
	}

	/**
	 * True once the current time reaches the deadline; with no stored key and 22 days, the prompt
	 * becomes due 22 × 86400 = 1900800 seconds after FirstInstall.
	 */
	private static boolean isDelayElapsed(SharedPreferences settings, String timeKey, int daysToAsk) {
		long deadline = getLastTimeOrInstall(settings, timeKey, daysToAsk);
		return (CommonUtils.currentTime() >= deadline);
	}

	/**
	 * Same install-based deadline, read from the default preferences.
	 */
	public static boolean hasDaysPassedSinceInstall(Context context, int days) {
		long deadline = getInstallTimePlus(PreferenceManager.getDefaultSharedPreferences(context), days);
		return CommonUtils.currentTime() >= deadline;
	}

	/**
	 * Keeps the keyboard hidden when the window first gets focus.
	 */
	public static void setSoftInputHidden(Activity activity) {
		activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	}

	/**
	 * Keeps the screen in place when the keyboard opens: the window pans instead of resizing.
	 */
	public static void setSoftInputPanMode(Activity activity) {
		activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
	}

	/**
	 * Both the default online account and the restore menu preferences must be true.
	 */
	public static boolean isOnlineRestoreEnabled(Context context) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

		return settings.getBoolean("prefDBOnlineAccountDefault", false) &&
				settings.getBoolean("prefDBOnlineRestoreMenu", false);
	}

	/**
	 * With the Play Store and API 21+, the in-app review is requested whenever the deadline has
	 * passed; this path neither reads RatedPrefOk nor stores a new deadline, and the store decides
	 * whether the review sheet appears. Otherwise a dialog appears when the app is not marked
	 * rated, a network is likely and the deadline passed. Yes records RatedPrefIntent and opens
	 * the store page with request code 207; Later moves the deadline by the same delay; don't ask
	 * again, offered only with allowNeutral, sets RatedPrefOk.
	 */
	private static boolean showRatingDialog(final Activity activity, SharedPreferences settings, boolean allowNeutral, final int daysDelay) {
		boolean rated;

		try {
			if (isPlayStoreWithSdk(activity)) {
				if (isDelayElapsed(settings, "RatedPrefLastTime", daysDelay)) {
					requestReview(activity);
					return true;
				}
			} else {
				rated = settings.getBoolean("RatedPrefOk", false);
				if (!rated && checkNetworkAvailable(activity, false)) {
					if (isDelayElapsed(settings, "RatedPrefLastTime", daysDelay)) {
						AlertDialog.Builder builder = new AlertDialog.Builder(activity)
								.setTitle(Strings.rateTitle)
								.setIcon(getAlertIcon(activity))
								.setCancelable(false)
								.setMessage(StringUtils.buildMessage(activity, Strings.rateMessage, Strings.rateDetail))
								.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										try {
											SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
											SharedPreferences.Editor editor = settings.edit();
											editor.putLong("RatedPrefIntent", CommonUtils.currentTime());
											editor.apply();
											AppUtils.startStoreRatingForResult(activity, 207);
										} catch (Exception err) {
											ErrorLogger.reportError(err, activity);
										}
									}
								})
								.setNegativeButton(Strings.later, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										AppUtils.setPromptDelay(activity, "RatedPrefLastTime", daysDelay);
									}
								});
						if (allowNeutral) {
							builder.setNeutralButton(Strings.dontAskAgain, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									AppUtils.markPromptDismissed(activity, "RatedPrefOk");
								}
							});
						}
						builder
								.show();
						return true;
					}
				}
			}
		} catch (Exception err) {
			ErrorLogger.reportError(err, activity);
		}
		return false;
	}

	/**
	 * A failure to start the store activity is reported instead of thrown.
	 */
	public static void startStoreRatingForResult(Activity activity, int requestCode) {
		try {
			Intent storeIntent = getStoreIntent(activity);
			activity.startActivityForResult(storeIntent, requestCode);
		} catch (Exception err) {
			ErrorLogger.reportError(err, activity);
		}
	}

	/**
	 * Without the ACCESS_NETWORK_STATE permission the state can't be read, so it answers true.
	 * Otherwise true when the active network is connected or connecting; on false a toast appears
	 * only when showMessage is set.
	 */
	public static boolean checkNetworkAvailable(Context context, boolean showMessage) {
		if (!hasPermission(context, Manifest.permission.ACCESS_NETWORK_STATE)) {
			return true;
		}
		ConnectivityManager connectivityManager = (ConnectivityManager)
				context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
			return true;
		}
		if (showMessage) {
			ErrorLogger.showToast(context, Strings.noNetwork);
		}
		return false;
	}

	/**
	 * Uses the mobile country code from the configuration; 0 means none is known, and then the ISO
	 * code from CountryDetector is compared in both its letter and its numeric form.
	 */
	private static boolean isBrazilUser(Context context) {
		int mcc = context.getResources().getConfiguration().mcc;
		if (mcc == 0) {
			String currentCountry = new CountryDetector().getCountryIso(context);
			return StringUtils.isEqual(currentCountry, "BR")
					|| StringUtils.isEqual(currentCountry, "076");
		} else {
			return mcc == 724;
		}
	}

	/**
	 * Single-line input with sentence capitalisation; title and message are string resources.
	 */
	public static void showInputDialogRes(String initialValue, int title, int message,
			Context context, int requestCode, OkCallback callback) {
		showInputDialogDefault(initialValue, context.getString(title),
				context.getString(message), context, requestCode,
				callback);
	}

	/**
	 * Empty or unparsable text gives 0.
	 */
	public static double parseDoubleText(EditText input) {
		return parseDouble(input.getText().toString());
	}

	/**
	 * Same as showInputDialogRes but with a multi-line input.
	 */
	public static void showInputDialogResources(String initialValue, int title, int message, Context context, int requestCode, OkCallback callback) {
		showInputDialogNoDrawable(initialValue, context.getString(title), context.getString(message),
				context, requestCode, callback);
	}

	public static void showInputDialogDefault(final String initialValue, final String title, final String message,
											  Context context, final int requestCode, final OkCallback callback) {
		int inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
		showInputDialog(inputType, initialValue, title, message, context, requestCode, callback);
	}

	/**
	 * The inputWrapper root must be a LinearLayout for the cast; the child is added at full width
	 * and its own height.
	 */
	public static View wrapInLinearLayout(View childView, Context context) {
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		ViewGroup parent = (LinearLayout) inflateView(context, Layouts.inputWrapper);
		parent.addView(childView, layoutParams);
		return parent;
	}

	// Multi-line text input type
	public static int getMultiLineInputType() {
		return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_LONG_MESSAGE | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
	}

	public static void showInputDialogNoDrawable(final String initialValue, final String title, final String message, final Context context, final int requestCode, final OkCallback callback) {
		int inputType = getMultiLineInputType();
		showInputDialog(inputType, initialValue, title, message, context, requestCode, callback);
	}

	/**
	 * No icon; the EditText is built with the given input type.
	 */
	public static void showInputDialog(int inputType, String initialValue, String title, String message,
									   Context context, int requestCode, OkCallback callback) {
		showInputDialogWithType(null, inputType, initialValue, title, message, context, requestCode, callback);
	}

	/**
	 * The keyboard is asked for only if the view actually took focus, and SHOW_IMPLICIT lets the
	 * system decline.
	 */
	public static void focusAndShowKeyboard(View control, Activity activity) {
		if (control.requestFocus()) {
			InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			inputMethodManager.showSoftInput(control, InputMethodManager.SHOW_IMPLICIT);
		}
	}

	/**
	 * The mode has to be set before the dialog is shown for the keyboard to open with it; a dialog
	 * without a window is left alone.
	 */
	public static void setSoftInputVisible(AlertDialog dialog) {
		Window window = dialog.getWindow();
		if (window != null) {
			window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		}
	}

	/**
	 * Creates a plain EditText, wraps it in inputWrapper and hands both to showEditDialog.
	 */
	public static void showInputDialogWithType(final Drawable icon, final int inputType, final String initialValue, final String title, final String message,
											   final Context context, final int requestCode, final OkCallback callback) {
		EditText editText = new EditText(context);
		editText.setInputType(inputType);
		View parent = wrapInLinearLayout(editText, context);
		showEditDialog(icon, parent, editText, initialValue, title, message, context, requestCode, callback);
	}

	/**
	 * Only when the field is still empty does the dialog ask for the keyboard and focus before
	 * showing; a field that already holds text opens without the keyboard.
	 */
	public static void showDialogWithKeyboard(AlertDialog.Builder builder, EditText editText) {
		AlertDialog dialog = builder.create();
		if (StringUtils.isEditEmpty(editText)) {
			setSoftInputVisible(dialog);
			editText.requestFocus();
		}
		dialog.show();
	}

	/**
	 * Same as showEditDialog with no icon.
	 */
	public static void showEditDialogNoIcon(View parent, final EditText editText, final String initialValue, final String title, final String message,
			final Context context, final int requestCode, final OkCallback callback) {
		showEditDialog(null, parent, editText, initialValue, title, message, context, requestCode, callback);
	}

	/**
	 * The parent may hold a label view for the message, and its absence is allowed. OK passes
	 * requestCode and the field's text to callback; Cancel just closes, and the dialog can't be
	 * dismissed any other way. The initial value is written after show, because setTextIfVisible
	 * only writes to a shown view, and as the emptiness check ran before it, a fresh field opens
	 * with the keyboard.
	 */
	public static void showEditDialog(Drawable icon, View parent, final EditText editText, final String initialValue, final String title, final String message,
			final Context context, final int requestCode, final OkCallback callback) {
		TextView label;
		label = (TextView) parent.findViewById(ViewIds.label);
		if (label != null) {
			label.setText(StringUtils.resolveText(context, message));
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(context)
				.setTitle(title)
				.setView(parent)
				.setCancelable(false)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						String value = editText.getText().toString();
						callback.onOkClicked(requestCode, value);
					}
				})
				.setNegativeButton(android.R.string.cancel, null);
		if (icon != null) {
			builder.setIcon(icon);
		}
		showDialogWithKeyboard(builder, editText);
		AppUtils.setTextIfVisible(editText, initialValue);
	}

	/**
	 * Request code 0, so the callback receives 30005.
	 */
	public static EditTextAutoComplete createAutoCompleteFieldNoType(
			final String initialValue, int title, int message,
			final Activity activity, final OkCallback callback) {
		return createAutoCompleteField(initialValue, title, message,
				activity, 0, callback);
	}

	public static EditTextAutoComplete createAutoCompleteFieldNoMode(String initialValue, int title, int message, Activity activity, OkCallback callback) {
		return createAutoCompleteFieldDefault(initialValue, title, message,
				activity, 0, callback);
	}

	/**
	 * The typed field keeps requestCode in its type field, while the callback is told requestCode
	 * + 30005: 2 gives 30007. The created field is returned to the caller.
	 */
	public static EditTextAutoComplete createAutoCompleteField(
			final String initialValue, int title, int message,
			final Activity activity, final int requestCode, final OkCallback callback) {
		TypedAutoCompleteView field = new TypedAutoCompleteView(activity, null);
		field.type = requestCode;
		View parent = wrapInLinearLayout(field, activity);
		showEditDialogNoIcon(parent, field.getTextView(), initialValue, activity.getString(title), activity.getString(message),
				activity, requestCode + 30005, callback);
		return field;
	}

	/**
	 * Same steps as createAutoCompleteField with a DefaultAutoCompleteView.
	 */
	public static EditTextAutoComplete createAutoCompleteFieldDefault(final String initialValue,
			int title, int message, final Activity activity, final int requestCode,
			final OkCallback callback) {
		DefaultAutoCompleteView field = new DefaultAutoCompleteView(activity, null);
		field.type = requestCode;
		View parent = wrapInLinearLayout(field, activity);
		showEditDialogNoIcon(parent, field.getTextView(), initialValue, activity.getString(title), activity.getString(message),
				activity, requestCode + 30005, callback);
		return field;
	}

	/**
	 * Uses the default new-group title.
	 */
	public static void showGroupCreateDialog(Activity recordActivity) {
		showNewGroupDialog(recordActivity, Strings.newGroup);
	}

	/**
	 * The activity must implement GroupDialogListener, or the cast throws; an empty name and
	 * ID_NEW_ITEM open the group dialog in new-group mode.
	 */
	public static void showNewGroupDialog(Activity recordActivity, int title) {
		showGroupDialogDefault("", AppUtils.GroupFilter.ID_NEW_ITEM, recordActivity, recordActivity.getString(title),  (GroupDialogListener) recordActivity);
	}

	/**
	 * Reads two parallel resource arrays named by the application, version codes and their change
	 * texts, matched by index. Collects the non-empty texts for versions above lastVersion, each
	 * after a newline, and shows them without the first newline. Returns true only when a dialog
	 * was shown; errors are reported and give false.
	 */
	private static boolean showWhatsNewIfNeededFlag(final Context context, int lastVersion) {
		try {
			BaseApplication app = (BaseApplication) context.getApplicationContext();
			app.getIntArrayRes();
			int[] versions = context.getResources().getIntArray(app.getIntArrayRes());
			String[] descriptions = context.getResources().getStringArray(app.getStringArrayRes());
			final StringBuilder changes = new StringBuilder();
			for (int k = 0; k < versions.length; k++) {
				if (versions[k] > lastVersion) {
					String content = descriptions[k];
					if (!StringUtils.isEmpty(content)) {
						changes.append("\n");
						changes.append(content);
					}
				}
			}
			if (changes.length() > 0) {
				new AlertDialog.Builder(context)
						.setIcon(AppUtils.getAlertIcon(context))
						.setTitle(StringUtils.formatRes(context, Strings.whatsNewTitle, getVersionName(context)))
						.setIcon(AppUtils.getAlertIcon(context))
						.setMessage(changes.substring(1))
						.setPositiveButton(android.R.string.ok, null)
						.setNeutralButton(Strings.translate, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// Sends exactly the text shown, without its leading newline.
								AppUtils.openGoogleTranslate(context, changes.substring(1));
							}
						})
						.setCancelable(false)
						.show();
				return true;
			}
		} catch (Exception err) {
			ErrorLogger.reportException(err, context);
		}
		return false;
	}

	/**
	 * Lists every non-empty entry from the last array index to the first, each under a version
	 * heading, with newlines turned into HTML breaks followed by three non-breaking spaces so
	 * continuation lines keep the indent. With no entries a toast replaces the dialog.
	 */
	public static void showChangeLog(final Context context) {
		try {
			BaseApplication app = (BaseApplication) context.getApplicationContext();
			app.getIntArrayRes();
			int[] versions = context.getResources().getIntArray(app.getIntArrayRes());
			String[] descriptions = context.getResources().getStringArray(app.getStringArrayRes());
			final AlertDialogBuilder builder = new AlertDialogBuilder(context);
			for (int k = versions.length - 1; k >= 0; k--) {
				String content = descriptions[k];
				if (!StringUtils.isEmpty(content)) {
					String version = String.valueOf(versions[k]);
					builder.newLine().appendTitle(StringUtils.formatRes(context, Strings.versionLabel, version));
					builder.appendText("\u00a0\u00a0\u00a0")
							.appendText(content.replace("\n", "<br></br>\u00a0\u00a0\u00a0"))
							.newLine();
				}
			}
			if (!builder.isEmpty()) {
				AlertDialog.Builder dialog = new AlertDialog.Builder(
						context)
						.setIcon(AppUtils.getAlertIcon(context))
						.setTitle(Strings.whatsNewTitle)
						.setIcon(AppUtils.getAlertIcon(context))
						.setMessage(builder.toHtml())
						.setPositiveButton(android.R.string.ok, null)
						.setNeutralButton(Strings.translate, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// Translates the plain-text form, without the HTML markup.
								AppUtils.openGoogleTranslate(context, builder.toPlainText());
							}
						})
						.setCancelable(false);
				dialog.show();
			} else {
				ErrorLogger.showToast(context, Strings.noChangeLog);
			}
		} catch (Exception err) {
			ErrorLogger.reportException(err, context);
		}
	}

	/**
	 * Store page address for the package, opened by whatever handles ACTION_VIEW for it.
	 */
	public static Intent buildPlayStoreIntent(String packageName) {
		String url = "https://play.google.com/store/apps/details?id="
				+ packageName;
		return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	}

	/**
	 * Counts an app as installed only if it has a launch intent that resolves to an activity, so
	 * an installed app without a launcher entry counts as absent; any error gives false.
	 */
	public static boolean isPackageInstalled(Context context, String packageName) {
		try {
			PackageManager packageManager = context.getPackageManager();
			Intent launchIntent = packageManager
					.getLaunchIntentForPackage(packageName);
			return launchIntent != null
					&& !packageManager.queryIntentActivities(launchIntent,
							PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
		} catch (Throwable t) {
			return false;
		}
	}

	/**
	 * Checks for the Play Store app by its package.
	 */
	public static boolean isPlayStoreInstalled(Context context) {
		return isPackageInstalled(context, "com.android.vending");
	}

	public static boolean isWhatsAppInstalled(Context context) {
		return isPackageInstalled(context, "com.whatsapp");
	}

	/**
	 * Without a number it falls back to a plain text share. Otherwise separators are stripped and,
	 * when the number has no leading + and doesn't already start with the detected dial code, the
	 * code is prefixed: dial code 12 and 345-678 give 12345678. The message is URL-encoded into
	 * the send link and the intent is limited to the chat app's package, so a missing app makes
	 * the start fail and be reported.
	 */
	public static void openWhatsAppChat(Context context, String phoneNumber, String message) {
		try {
			if (StringUtils.isEmpty(phoneNumber)) {
				shareViaWhatsApp(context, message, null);
			} else {
				phoneNumber = PhoneNumberUtils.stripSeparators(phoneNumber);
				if (!phoneNumber.startsWith("+")) {
					CountryDetector detector = new CountryDetector();
					String countryCode = detector.getDialCode(context);
					if (!phoneNumber.startsWith(countryCode)) {
						phoneNumber = countryCode + phoneNumber;
					}
				}
				String whatsAppMessage = "https://api.whatsapp.com/send?phone="
						+ phoneNumber + "&text=" + urlEncode(message);
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_VIEW);
				sendIntent.setData(Uri.parse(whatsAppMessage));
				sendIntent.setPackage("com.whatsapp");
				context.startActivity(sendIntent);
			}
		} catch (Exception err) {
			ErrorLogger.reportException(err, context);
		}
	}

	/**
	 * One URI goes as a single EXTRA_STREAM with ACTION_SEND, two or more as a list with
	 * ACTION_SEND_MULTIPLE, and both grant the receiver read access; setFlags replaces any flags
	 * set before. The text travels in EXTRA_TEXT with type text/plain in every case.
	 */
	public static void shareViaWhatsApp(Context context, String message, ArrayList uris) {
		try {
			Intent sendIntent = new Intent();
			if (uris!=null && uris.size() > 1) {
				sendIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
			} else {
				sendIntent.setAction(Intent.ACTION_SEND);
			}
			sendIntent.setPackage("com.whatsapp");
			sendIntent.putExtra(Intent.EXTRA_TEXT, message);
			sendIntent.setType("text/plain");
			if (uris!=null) {
				if (uris.size() == 1) {
					sendIntent.putExtra(Intent.EXTRA_STREAM, (Parcelable) uris.get(0));
					sendIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				} else if (uris.size() > 1) {
					sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
					sendIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				}
			}
			context.startActivity(sendIntent);
		} catch (Exception err) {
			ErrorLogger.reportException(err, context);
		}
	}

	/**
	 * Returns 0 when the package info can't be read, so runStartupChecks then sees no upgrade.
	 */
	private static int getVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			ErrorLogger.logException(e);
			return 0;
		}
	}

	/**
	 * reqGlEsVersion keeps the major version in the upper 16 bits, so 0x20000 is OpenGL ES 2.0.
	 */
	public static boolean supportsGles2(Context context) {
		ActivityManager activityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		return activityManager.getDeviceConfigurationInfo().reqGlEsVersion >= 0x20000;
	}

	/**
	 * True while no screen of the app is in the foreground, e.g. during a backup that runs after
	 * the user has left the app.
	 */
	public static boolean isInBackground(Context context) {
		// getMyMemoryState fills the record for this process; any importance other than
		// foreground, visible included, counts as background.
		ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
		ActivityManager.getMyMemoryState(info);
		return info.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
	}

	/**
	 * Form encoding in UTF-8, so spaces become '+'; if the charset were rejected the value would
	 * come back unencoded.
	 */
	public static String urlEncode(String value) {
		try {
			value = URLEncoder.encode(value, "utf-8");
		} catch (UnsupportedEncodingException e) {
			ErrorLogger.logException(e);
		}
		return value;
	}

	/**
	 * The source language is the app's configured language when it is one of four supported,
	 * otherwise English; the target is the system language. The intent is limited to the
	 * translator app's package, so starting fails and is reported when that app is absent.
	 */
	private static void openGoogleTranslate(Context context, String text) {
		try {
			String sourceLang;
			sourceLang = context.getResources().getConfiguration().locale.getLanguage();
			switch(sourceLang) {
			case "es":
			case "fr":
			case "pt":
			case "en":
				break;
			default:
				sourceLang = "en";
			}
			String targetLang = Resources.getSystem().getConfiguration().locale.getLanguage();
			Intent webIntent = new Intent();
			webIntent.setAction(Intent.ACTION_VIEW);
			webIntent.setPackage("com.google.android.apps.translate");
			webIntent.setData(new Uri.Builder()
				.scheme("http")
				.authority("translate.google.com")
				.path("/m/translate")
				.appendQueryParameter("q", text)
				.appendQueryParameter("tl", targetLang)
				.appendQueryParameter("sl", sourceLang)
				.build()
			);
			context.startActivity(webIntent);
		} catch (Exception err) {
			ErrorLogger.reportException(err, context);
		}
	}

	/**
	 * Inflates with no parent, so the root's XML layout params are not applied until the view is
	 * added to a parent.
	 */
	public static View inflateView(Context context, int layoutId) {
		return createThemedInflater(context).inflate(layoutId, null);
	}

	/**
	 * Clears every key in the BackgroundApps file, skip and power-management flags included.
	 */
	private static void clearBackgroundAppsPrefs(Context context) {
		try {
			SharedPreferences pref = context.getSharedPreferences("BackgroundApps", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();
			editor.clear();
			editor.apply();
		} catch (Exception err) {
			ErrorLogger.reportException(err, context);
		}
	}

	/**
	 * Tries three settings activities of one system package in order, then that package's launch
	 * intent, and returns the first that resolves, or null.
	 */
	private static Intent buildHuaweiAutostartIntent(Context context, boolean isApp) {
		Intent startupIntent = new Intent();
		startupIntent.setClassName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity");
		if (canResolveIntent(context, startupIntent)) {
			return startupIntent;
		}
		startupIntent.setClassName("com.huawei.systemmanager", "com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity");
		if (canResolveIntent(context, startupIntent)) {
			return startupIntent;
		}
		startupIntent.setClassName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity");
		if (canResolveIntent(context, startupIntent)) {
			return startupIntent;
		}
		startupIntent = context.getPackageManager().getLaunchIntentForPackage("com.huawei.systemmanager");
		if (canResolveIntent(context, startupIntent)) {
			return startupIntent;
		} else {
			return null;
		}
	}

	/**
	 * A null intent, as when the package has no launch intent, counts as unresolvable.
	 */
	private static boolean canResolveIntent(Context context, Intent intent) {
		if (intent == null) {
			return false;
		}
		PackageManager packageManager = context.getPackageManager();
		return packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
	}

	/**
	 * Each checkbox change is written to preferenceName at once, so the choice stands before any
	 * dialog button is pressed.
	 */
	public static View createDontAskAgainView(final Context context, String message, final SharedPreferences prefs, final String preferenceName) {
		View view = inflateView(context, Layouts.dontAskAgainView);
		AppCompatCheckBox checkbox = (AppCompatCheckBox) view.findViewById(android.R.id.checkbox);
		checkbox.setText(Strings.dontShowAgain);
		TextView textView = (TextView) view.findViewById(android.R.id.text1);
		textView.setText(message);
		checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean(preferenceName, isChecked);
				editor.apply();
			}
		});
		return view;
	}

	/**
	 * isApp picks one of two preference pairs so the two kinds of message are tracked apart. The
	 * dialog shows only when not skipped and power management has not been ruled out;
	 * hasPowerManagement defaults to true and is set false when no settings screen resolves, so
	 * the lookup is not repeated. Yes opens the settings screen, then calls listener, and a
	 * SecurityException there gives a warning; Later passes listener directly. Returns true only
	 * when the dialog was shown.
	 */
	private static boolean showBackgroundAppsDialogImpl(final Context context, int title, int messageTextRes, boolean isApp, final DialogInterface.OnClickListener listener) {
		try {
			SharedPreferences pref;

			pref = context.getSharedPreferences("BackgroundApps", Context.MODE_PRIVATE);

			String skipMessageName;
			String hasPowerManagementName;
			if (isApp) {
				skipMessageName = "skipBackgroundAppsMessageApp";
				hasPowerManagementName = "hasPowerManagementApp";
			} else {
				skipMessageName = "skipBackgroundAppsMessage";
				hasPowerManagementName = "hasPowerManagement";
			}
			boolean skipMessage = pref.getBoolean(skipMessageName, false);
			boolean hasPowerManagement = pref.getBoolean(hasPowerManagementName, true);
			if (!skipMessage && hasPowerManagement) {
				final Intent intent = buildHuaweiAutostartIntent(context, isApp);
				if (intent!=null) {
					// The message resource is combined with a hint that names this app by its
					// label.
					String message = StringUtils.formatTemplate(context.getString(messageTextRes), context.getString(Strings.backgroundAppsHint,
							context.getString(context.getApplicationInfo().labelRes)));
					new AlertDialog.Builder(context)
							.setTitle(title)
							.setIcon(AppUtils.getWarningIcon(context))
							.setView(AppUtils.createDontAskAgainView(context, message, pref, skipMessageName))
							.setCancelable(false)
							.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									try {
										context.startActivity(intent);
										if (listener != null) {
											listener.onClick(dialog, which);
										}
									} catch (SecurityException e) {
										ErrorLogger.showWarning(context, Strings.cannotOpenSettings);
									} catch (Exception e) {
										ErrorLogger.reportException(e, context);
									}
								}
							})
							.setNegativeButton(Strings.later, listener)
							.show();
					return true;
				} else {
					SharedPreferences.Editor editor = pref.edit();
					editor.putBoolean(hasPowerManagementName, false);
					editor.apply();
				}
			}
		} catch (Exception e) {
			ErrorLogger.reportException(e, context);
		}
		return false;
	}

	public static boolean showBackgroundAppsWarning(Context context) {
		return showBackgroundAppsDialogDefault(context, null);
	}

	/**
	 * Uses the standard message and the non-app preference keys.
	 */
	public static boolean showBackgroundAppsDialog(Context context, int title, DialogInterface.OnClickListener listener) {
		return showBackgroundAppsDialogImpl(context, title, Strings.backgroundAppsMessage, false, listener);
	}

	public static boolean showBackgroundAppsDialogDefault(Context context, DialogInterface.OnClickListener listener) {
		return showBackgroundAppsDialog(context, Strings.backgroundAppsTitle, listener);
	}

	/**
	 * No listener, so neither button reports back.
	 */
	public static boolean showBackgroundAppsDialogSimple(Context context, int messageTextRes, boolean isApp) {
		return showBackgroundAppsDialogImpl(context, Strings.backgroundAppsTitle, messageTextRes, isApp, null);
	}

	public static String integerToString(Integer value) {
		if (value==null) return null;
		return String.valueOf(value);
	}

	/**
	 * Null stays null; true becomes '1' and false '0'.
	 */
	public static String booleanObjToString(Boolean value) {
		if (value==null) return null;
		return String.valueOf(booleanToInt(value));
	}

	/**
	 * Leaves the cursor open.
	 */
	public static Bundle cursorToBundle(Cursor cursor) {
		return cursorToBundleEx(cursor, false);
	}

	/**
	 * Returns one type code per column, indexed by column position, as cursorToBundleEx expects.
	 */
	public static int[] getColumnTypes(Cursor cursor) {
		if (getSdkVersion() >= Build.VERSION_CODES.HONEYCOMB) {
			return ListViewLegacy.columnTypes(cursor);
		} else {
			return ListViewLegacy.columnTypes(cursor);
		}
	}

	public static String longToString(Long value) {
		if (value==null) return null;
		return String.valueOf(value);
	}

	/**
	 * Returns null on any failure, an unknown package included.
	 */
	public static String getAppLabel(Context context, String packageName) {
		try {
			PackageManager packageManager = context.getApplicationContext().getPackageManager();
			return (String)packageManager.getApplicationLabel(packageManager.getApplicationInfo(packageName, 0));
		} catch (Throwable t ) {
			return null;
		}
	}

	/**
	 * Activities that are not Refreshable are left alone.
	 */
	public static void notifyGroupRefresh(Activity recordActivity) {
		if (recordActivity instanceof Refreshable) {
			((Refreshable)recordActivity).refreshData();
		}
	}

	/**
	 * The groupDialog layout must hold groupName and searchButton and may hold label.
	 */
	public static void showGroupDialogDefault(String groupName, long groupId, Activity recordActivity, String title, GroupDialogListener listener) {
		View view = inflateView(recordActivity, Layouts.groupDialog);
		showGroupDialog(groupName, groupId, recordActivity, title, view, listener);
	}

	/**
	 * groupId ID_NEW_ITEM means new: OK calls onNewGroup, the keyboard opens and no delete button
	 * is added. For an existing group, OK calls onEditGroup and Cancel calls onCancel, each only
	 * for a GroupActionListener, and the neutral button starts the delete confirmation.
	 * notifyGroupRefresh runs after every OK.
	 */
	public static void showGroupDialog(final String groupName, final long groupId, final Activity activity, String title, final View view, final GroupDialogListener listener) {
		final boolean isNew = groupId == AppUtils.GroupFilter.ID_NEW_ITEM;
		final TextView nameText = (TextView) view.findViewById(ViewIds.groupName);
		TextView label = (TextView) view.findViewById(ViewIds.label);
		if (label!=null) {
			label.setText(activity.getString(Strings.groupName) + ":");
		}
		nameText.setText(groupName);
		AlertDialog.Builder builder = new AlertDialog.Builder(activity)
				.setTitle(title)
				.setView(view)
				.setCancelable(false);
		builder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						String value = nameText.getText().toString();
						if (isNew) {
							listener.onNewGroup(value, view);
						} else {
							if (listener instanceof GroupActionListener) {
								((GroupActionListener) listener).onEditGroup(groupId, value, view);
							}
						}
						AppUtils.notifyGroupRefresh(activity);
					}
				});
		builder.setNegativeButton(android.R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						if (listener instanceof GroupActionListener) {
							((GroupActionListener) listener).onCancel();
						}
					}
				});
		if (!isNew) {
			builder.setNeutralButton(activity.getResources().getString(Strings.deleteItem, ""),
					new GroupDeleteDialogListener(activity, groupName, listener, groupId));
		}
		// Created before show so the soft-input mode lands on the window first.
		final AlertDialog dialog = builder.create();
		if (isNew) {
			setSoftInputVisible(dialog);
			nameText.requestFocus();
		}
		dialog.show();
		// Only a GroupSearchListener keeps the search button; for an existing group a search also
		// cancels this dialog.
		final ImageButton search = (ImageButton) view.findViewById(ViewIds.searchButton);
		if (listener instanceof GroupSearchListener) {
			search.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					((GroupSearchListener)listener).onSearchClick(groupId);
					if (!isNew && dialog != null) {
						dialog.cancel();
					}
				}
			});
		} else {
			search.setVisibility(View.GONE);
		}
	}

	/**
	 * Only the first grant result is checked, so one permission per request fits this. A denial
	 * shows a toast except for request code 8502, and an empty array, as after an interrupted
	 * request, gives false.
	 */
	public static boolean checkPermissionResult(Activity activity, int requestCode, int[] grantResults) {
		if (grantResults.length == 0) {
			return false;
		}
		if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
			if (requestCode != 8502) {
				ErrorLogger.showToast(activity, Strings.permissionDenied);
			}
			return false;
		}
		return true;
	}

	/**
	 * An empty stored code selects the system locale in parseLocale.
	 */
	public static void applySavedLanguage(Activity activity) {
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
			String languageCode = prefs.getString("prefConflanguage", "");
			setAppLocale(activity, languageCode);
		} catch (Exception err) {
			ErrorLogger.reportError(err, activity);
		}
	}

	/**
	 * Narrows id to int, multiplies by 17 and adds offset: id 3 and offset 100 give 151.
	 */
	public static int combineIdAndOffset(long id, int offset) {
		return offset + ((int)id) * 17;
	}

	/**
	 * Packs the date into the offset before combining: with the year 3 away from 2000, month 4,
	 * day 9, extra 2, offset 1 and id 2, the inner value is 1 + 300000 + 4000 + 90 + 2 = 304093
	 * and the result 304093 + 34 = 304127. Multiplying the day by 10 leaves room for extra values
	 * 0 to 9.
	 */
	public static int notificationIdForDate(long id, int offset, CommonUtils.DateValue date, int extra) {
		return combineIdAndOffset(id, offset + Math.abs(date.year - 2000) * 100000 + date.month * 1000 + date.day * 10 + extra);
	}

	/**
	 * Null when the package info can't be read.
	 */
	private static String getVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			ErrorLogger.logException(e);
			return null;
		}
	}

	/**
	 * OK runs listener; Cancel just closes.
	 */
	public static void showMessageDialog(Context context, String title, String message, DialogInterface.OnClickListener listener) {
		new AlertDialog.Builder(context)
				.setTitle(title)
				.setIcon(AppUtils.getWarningIcon(context))
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, null).show();
	}

	private static Intent getStoreIntent(Activity activity) {
		return buildPlayStoreIntent(activity.getPackageName());
	}

	/**
	 * In-app review needs the Play Store app and API 21 or later.
	 */
	public static boolean isPlayStoreWithSdk(Activity activity) {
		return isPlayStoreInstalled(activity) && getSdkVersion() >= Build.VERSION_CODES.LOLLIPOP;
	}

	/**
	 * Request code and flags as for PendingIntent.getActivity, with FLAG_IMMUTABLE added from API
	 * 23.
	 */
	public static PendingIntent createActivityPendingIntent(Context context, int requestCode, Intent intent, int flags) {
		int immutableFlags = withImmutableFlag(flags);
		return PendingIntent.getActivity(context, requestCode, intent, immutableFlags);
	}

	public static PendingIntent createBroadcastPendingIntent(Context context, int requestCode, Intent intent, int flags) {
		int immutableFlags = withImmutableFlag(flags);
		return PendingIntent.getBroadcast(context, requestCode, intent, immutableFlags);
	}

	public static PendingIntent createStackPendingIntent(TaskStackBuilder factory, int requestCode, int flags) {
		return factory.getPendingIntent(requestCode, withImmutableFlag(flags));
	}

	/**
	 * FLAG_IMMUTABLE exists from API 23, and from API 31 every pending intent must state its
	 * mutability.
	 */
	private static int withImmutableFlag(int flags) {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? flags | PendingIntent.FLAG_IMMUTABLE : flags;
	}

	/**
	 * The fragment receives onRequestPermissionsResult.
	 */
	public static boolean requestPermissionsFragment(Activity activity, Fragment fragment, int requestCode, String... permissions) {
		return requestPermissionsInternal(activity, null, fragment, requestCode, permissions);
	}

	public static boolean isBelowAndroid11() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.R;
	}

	/**
	 * From Android 11 this permission is not requested and true is returned.
	 */
	public static boolean requestStoragePermissionIfNeeded(Activity activity, int requestCode) {
		if (isBelowAndroid11()) {
			return requestPermissions(activity, requestCode, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}
		return true;
	}

	public static boolean hasStoragePermission(Context context) {
		if (isBelowAndroid11()) {
			return hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}
		return true;
	}

	/**
	 * True when everything is already granted; false means a request was started and the answer
	 * arrives in onRequestPermissionsResult.
	 */
	public static boolean requestPermissions(Activity activity, int requestCode, String... permissions) {
		return requestPermissionsInternal(activity, null, null, requestCode, permissions);
	}

	/**
	 * Below API 23 permissions are granted at install, so it returns true. Otherwise only the
	 * missing permissions are requested, and requestCode -1 checks without asking. A rationale
	 * toast precedes the request when any missing permission warrants one. The first non-null of
	 * preferenceFragment, fragment and activity issues the request and so receives the result.
	 * Returns false whenever any permission is missing.
	 */
	private static boolean requestPermissionsInternal(Activity activity, PreferenceFragment preferenceFragment, Fragment fragment, int requestCode, String... permissions) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			List<String> requestList = new ArrayList<String>();
			for (String permission : permissions) {
				if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
					requestList.add(permission);
			}
			if (requestList.size() > 0) {
				if (requestCode != -1) {
					boolean needShowRationale = false;
					for (String permission : requestList) {
						if (activity.shouldShowRequestPermissionRationale(permission))
							needShowRationale = true;
					}
					if (needShowRationale) {
						ErrorLogger.showToast(activity, Strings.permissionRationale);
					}
					String[] missing = requestList.toArray(new String[0]);
					if (preferenceFragment!=null) {
						preferenceFragment.requestPermissions(missing, requestCode);
					} else if (fragment !=null) {
						fragment.requestPermissions(missing, requestCode);
					} else {
						activity.requestPermissions(missing, requestCode);
					}
				}
				return false;
			}
		}
		return true;
	}

	/**
	 * Uses request code 1928; true below Android 13 or when already granted.
	 */
	public static boolean requestNotificationPermission(Activity activity) {
		return requestNotificationPermissionWithCode(activity, 1928);
	}

	/**
	 * Before Android 13 posting notifications needs no runtime permission.
	 */
	public static boolean canPostNotifications(Context context) {
		if (!isAndroid13Plus()) {
			return true;
		}
		return hasPermission(context, Manifest.permission.POST_NOTIFICATIONS);
	}

	public static boolean isAndroid13Plus() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
	}

	/**
	 * Checks through PackageManager for this package, which works from any Context.
	 */
	public static boolean hasPermission(Context context, String permission) {
		return (context.getPackageManager().checkPermission(
				permission, context.getPackageName()) == PackageManager.PERMISSION_GRANTED);
	}

	public static boolean requestNotificationPermissionWithCode(Activity activity, int requestCode) {

		if (isAndroid13Plus()) {
			return requestPermissions (
					activity,
					requestCode, Manifest.permission.POST_NOTIFICATIONS
			);
		}
		return true;
	}

	/**
	 * The images permission from Android 13, external storage read from API 16, and nothing to
	 * check before that.
	 */
	public static boolean hasMediaReadPermission(Context context) {
		String permission;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			permission = Manifest.permission.READ_MEDIA_IMAGES;
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			permission = Manifest.permission.READ_EXTERNAL_STORAGE;
		} else {
			return true;
		}
		return hasPermission(context, permission);
	}

	/**
	 * Same choice of permission as hasMediaReadPermission, then a request if it is missing.
	 */
	public static boolean requestMediaPermission(Activity activity, int requestCode) {
		String permission;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			permission = Manifest.permission.READ_MEDIA_IMAGES;
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			permission = Manifest.permission.READ_EXTERNAL_STORAGE;
		} else {
			return true;
		}
		return requestPermissions(activity, requestCode, permission);
	}

	/**
	 * The bundle holds the old value as int 1 or 0; a missing key reads as 0, that is, unchecked.
	 */
	public static boolean isCheckboxChanged(CheckBox control, String key, Bundle bundle) {
		boolean nowValue = control.isChecked();
		boolean beforeValue = intToBoolean(bundle.getInt(key));
		return nowValue != beforeValue;
	}

	/**
	 * A missing key counts as empty text.
	 */
	public static boolean isTextChanged(EditText control, String key, Bundle bundle) {
		return !StringUtils.isEqual(control.getText().toString(), StringUtils.orEmpty(bundle.getString(key)));
	}

	/**
	 * The old date is rebuilt from the bundle under key and compared with isSameAs.
	 */
	public static boolean isNotSameBundleValue(CommonUtils.DateValue date, String key, Bundle bundle) {
		return !date.isSameAs(new CommonUtils.DateValue(bundle, key));
	}

	public static boolean isDateChanged(EditTextDate control, String key, Bundle bundle) {
		return isNotSameBundleValue(control.getDate(), key, bundle);
	}

	/**
	 * No selection and no stored key mean unchanged. With no selection getSelectedItemId gives
	 * INVALID_ROW_ID, which differs from any stored id; a missing key is compared as 0.
	 */
	public static boolean isSpinnerChanged(Spinner control, String key, Bundle bundle) {
		if (control.getSelectedItemPosition() == Spinner.INVALID_POSITION && !bundle.containsKey(key)) {
			return false;
		}
		return control.getSelectedItemId() != bundle.getLong(key, 0);
	}

	/**
	 * For single-choice list dialogs; ListView.INVALID_POSITION (-1) when nothing is checked.
	 */
	public static int getCheckedPosition(DialogInterface dialog) {
		return ((AlertDialog)dialog).getListView().getCheckedItemPosition();
	}

	public static void startSettings(Activity activity) {
		openPreferences(activity, null);
	}

	/**
	 * Sets the JVM default locale and updates the base context's resource configuration in place;
	 * from API 17 the layout direction follows the locale, so right-to-left languages mirror.
	 * Views inflated afterwards use the new strings.
	 */
	public static void setAppLocale(Activity activity, String languageCode) {
		Locale locale = parseLocale(languageCode);
		Locale.setDefault(locale);
		Resources resources = activity.getBaseContext().getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		Configuration configuration = resources.getConfiguration();
		configuration.locale = locale;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			configuration.setLayoutDirection(locale);
		}
		resources.updateConfiguration(configuration, metrics);
	}

	/**
	 * Empty means the system locale; 'pt_BR' splits into language and country, parts after the
	 * second are ignored, and a code without '_' is a language alone.
	 */
	public static Locale parseLocale(String languageCode) {
		Locale locale;
		if ("".equals(languageCode)) {
			locale = Resources.getSystem().getConfiguration().locale;
		} else {
			String[] parts = languageCode.split("_");
			if (parts.length > 1) {
				locale = new Locale(parts[0], parts[1]);
			} else {
				locale = new Locale(languageCode);
			}
		}
		return locale;
	}

	public static Locale getSystemLocale() {
		return Resources.getSystem().getConfiguration().locale;
	}

	/**
	 * The request code is fixed at 0, so callers see onActivityResult with request code 0 when
	 * settings close.
	 */
	public static void openPreferences(Activity activity, String action) {
		Intent startIntent = buildPreferencesIntent(activity, action);
		activity.startActivityForResult(startIntent, 0);
	}

	/**
	 * Elevation exists only from API 21; on older levels this does nothing.
	 */
	public static void setElevationCompat(View view, float value) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			view.setElevation(value);
		}
	}

	/**
	 * Resolves references, so an attribute pointing to a colour resource yields the colour itself;
	 * an attribute missing from the theme leaves data at 0, fully transparent black.
	 */
	public static int resolveThemeColor(Context context, int attr) {
		TypedValue typedValue = new TypedValue();
		Resources.Theme theme = context.getTheme();
		theme.resolveAttribute(attr, typedValue, true);
		return typedValue.data;
	}

	public static int getAccentColor(Context context) {
		return resolveThemeColor(context, Attrs.accentColor);
	}

	public static int getSecondaryColor(Context context) {
		return resolveThemeColor(context, Attrs.secondaryColor);
	}

	public static int getTertiaryColor(Context context) {
		return resolveThemeColor(context, Attrs.tertiaryColor);
	}

	/**
	 * Context.getColor from API 23 applies the context theme; the older Resources call does not.
	 */
	public static int getColorCompat(Context context, int colorRes) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return context.getColor(colorRes);
		} else {
			Resources res = context.getResources();
			return res.getColor(colorRes);
		}
	}

	/**
	 * Inclusive at both ends.
	 */
	public static boolean isSdkInRange(int sdkFrom, int sdkTo) {
		int sdk = Build.VERSION.SDK_INT;
		return sdk >= sdkFrom && sdk <= sdkTo;
	}

	public static int getSdkVersion() {
		return Build.VERSION.SDK_INT;
	}

	/**
	 * Only 1 is true; 0, 2 or -1 are false.
	 */
	public static boolean intToBoolean(int value) {
		return (value == 1);
	}

	/**
	 * Adds edit, delete and cancel to new-group handling; the group dialogs check for this type
	 * before each of these calls.
	 */
	public interface GroupActionListener extends GroupDialogListener {
		void onCancel();
		boolean onDeleteGroup(long id);
		boolean onEditGroup(long id, String groupName, View view);
	}

	/**
	 * Writes only to a shown view, one attached with it and all its parents visible, and returns
	 * whether it wrote. The drop-down is dismissed so setting the text doesn't pop up suggestions.
	 */
	public static boolean setTextIfVisible(EditText control, String value) {
		boolean shown = control != null && control.isShown();
		if (shown) {
			control.setText(value);
			if (control instanceof AutoCompleteTextView) {
				((AutoCompleteTextView) control).dismissDropDown();
			}
		}
		return shown;
	}

	/**
	 * Same as setTextIfVisible for the auto-complete field type, which has its own
	 * dismissDropDown.
	 */
	public static boolean setAutoCompleteText(EditTextAutoComplete control, String value) {
		boolean result;

		if (control != null && control.isShown()) {
			control.setText(value);
			control.dismissDropDown();
			result = true;
		} else {
			result = false;
		}
		return result;
	}

	/**
	 * An empty value hides the view and clears it so no stale text stays behind.
	 */
	public static boolean setTextOrHide(TextView control, String value) {
		if (StringUtils.isEmpty(value)) {
			control.setVisibility(View.GONE);
			control.setText("");
			return false;
		} else {
			control.setVisibility(View.VISIBLE);
			control.setText(value);
			return true;
		}
	}

	public static void setupActivityTitle(AppCompatActivity activity, int contentView, int titleRes,
			boolean hideToolbarShadow) {
		setupToolbarAndTitle(activity, contentView, activity.getString(titleRes), hideToolbarShadow);
	}

	/**
	 * The language is applied before setContentView so the layout inflates with the chosen
	 * locale's strings; the title is set last, after setupToolbar has installed the action bar.
	 */
	public static void setupToolbarAndTitle(AppCompatActivity activity, int contentView, String title,
			boolean hideToolbarShadow) {
		AppUtils.applySavedLanguage(activity);
		AppUtils.setupToolbar(contentView, activity, hideToolbarShadow);
		activity.setTitle(title);
	}

	public static void doNothing(Activity activity) {
	}

	public static void showMessageDialogRes(Context context, String title, int messageRes, DialogInterface.OnClickListener listener) {
		showMessageDialog(context, title, context.getString(messageRes), listener);
	}

	/**
	 * Uses the shared confirm-delete message.
	 */
	public static void showConfirmDeleteDialog(Context context, String title, DialogInterface.OnClickListener listener) {
		showMessageDialogRes(context, title, Strings.confirmDeleteMessage, listener);
	}

	public static void showWarningDialog(Context context, String title, DialogInterface.OnClickListener listener) {
		showMessageDialogRes(context, title, Strings.warningMessage, listener);
	}

	/**
	 * The builder may be null, and then nothing is shown; the notification id equals idOffset,
	 * since combineIdAndOffset(0, idOffset) adds nothing. Returns the message it was given.
	 */
	public static String showNotification(Context context, String message, int notificationType, int iconRes, int idOffset) {
		NotificationHelper.NotificationBuilder notification = NotificationHelper.create(context, notificationType, iconRes, message, ReportTaskRunner.getSource(context));
		if (notification != null) {
			notification.show(context, combineIdAndOffset(0L, idOffset));
		}
		return message;
	}

	/**
	 * Registers the channel under its id and name and gives back the id, which the notifications
	 * posted on it name. The icon and the offset belong to those notifications, not to the
	 * channel, so the platform keeps neither.
	 */
	public static String createChannel(Context context, String channelId, int nameRes, int iconRes, int idOffset) {
		NotificationHelper.createChannel(context, channelId, nameRes);
		return channelId;
	}

	/**
	 * The content view must hold a MyToolbar with id toolbar; the shadow is removed by zero
	 * elevation, which takes effect from API 21.
	 */
	public static void setupToolbar(int contentView, AppCompatActivity activity, boolean hideBarShadow) {
		activity.setContentView(contentView);
		MyToolbar toolbar = (MyToolbar) activity.findViewById(ViewIds.toolbar);
		activity.setSupportActionBar(toolbar);
		if (hideBarShadow) {
			setElevationCompat(toolbar, 0f);
		}
	}

	/**
	 * Returns false for empty text, a missing clipboard service or any error. From API 24 the clip
	 * is marked sensitive so the system can hide its content in previews; the toast appears only
	 * up to API 32, since newer versions show their own copy confirmation.
	 */
	public static boolean copyToClipboard(Context context, String captionLabel, String targetValue) {
		boolean result;
		try {
			if (!StringUtils.isEmpty(targetValue)) {
				ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
				if (clipboard != null) {
					ClipData clip = ClipData.newPlainText(captionLabel, targetValue);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
						PersistableBundle bundle = new PersistableBundle();
						bundle.putBoolean("android.content.extra.IS_SENSITIVE", true);
						clip.getDescription().setExtras(bundle);
					}
					clipboard.setPrimaryClip(clip);
					if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2){
						ErrorLogger.showToast(context, Strings.copiedToClipboard);
					}
					result = true;
				} else {
					result = false;
				}
			} else {
				result = false;
			}
		} catch (Exception err) {
			ErrorLogger.reportException(err, context);
			result = false;
		}
		return result;
	}

	/**
	 * Does nothing when no view has focus; otherwise clears focus first and hides the keyboard
	 * through that view's window token.
	 */
	public static void hideKeyboard(Activity activity) {
		View currentFocus = activity.getCurrentFocus();
		if (currentFocus != null) {
			currentFocus.clearFocus();
			InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			inputMethodManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
		}
	}

	public static void openAppStorePage(Context context) {
		String packageName = context.getPackageName();
		openStorePage(context, packageName);
	}

	public static void openStorePage(Context context, String packageName) {
		try {
			context.startActivity(buildPlayStoreIntent(packageName));
		} catch (Exception err) {
			ErrorLogger.reportException(err, context);
		}
	}

	/**
	 * Update check the user asks for: an available update starts the immediate flow, which covers
	 * the app until installed; when none is available or the query fails, the store page opens
	 * instead. Errors are reported, Error subclasses as fatal.
	 */
	public static void checkInAppUpdate(final Activity activity) {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				AppUpdateManager appUpdateManager = getUpdateManager(activity);
				if (appUpdateManager != null) {
					appUpdateManager.getAppUpdateInfo()
							.addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {
								@Override
								public void onSuccess(AppUpdateInfo appUpdateInfo) {
									if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
										startInAppUpdate(activity, appUpdateInfo, AppUpdateType.IMMEDIATE);
									} else {
										openAppStorePage(activity);
									}
								}
							})
							.addOnFailureListener(new OnFailureListener() {
								@Override
								public void onFailure(Exception e) {
									openAppStorePage(activity);
								}
							});

				}
			}
		} catch (Error err) {
			ErrorLogger.reportFatalError(err, activity);
		} catch (Exception err) {
			ErrorLogger.reportError(err, activity);
		}
	}

	/**
	 * Background check on ordinary starts. An available update starts the flexible flow when the
	 * client version is at least 7 days stale or 5 version codes behind and the flexible type is
	 * allowed: installed 100 and available 105 qualify. Otherwise a live Finishable activity is
	 * told the check is complete. A failed query triggers nothing here.
	 */
	private static void checkInAppUpdateFlow(final Activity activity) {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				AppUpdateManager appUpdateManager = getUpdateManager(activity);
				if (appUpdateManager != null) {
					appUpdateManager.getAppUpdateInfo()
							.addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {
								@Override
								public void onSuccess(AppUpdateInfo appUpdateInfo) {
									if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
										// Staleness is null until the store knows how long the
										// update has been available.
										Integer stalenessDays = appUpdateInfo.clientVersionStalenessDays();
										int currentVersionCode = getVersionCode(activity);
										if ((stalenessDays != null && stalenessDays >= 7
												|| appUpdateInfo.availableVersionCode() - currentVersionCode >= 5)
												&& appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
											startInAppUpdate(activity, appUpdateInfo, AppUpdateType.FLEXIBLE);
											return;
										}
										if (activity instanceof Finishable && isValidActivity(activity)) {
											((Finishable) activity).onCheckComplete();
										}
									} else if (appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED) {
										// Reached only when no update is available but a download
										// has finished; completeUpdate restarts the app to install
										// it.
										getUpdateManager(activity).completeUpdate();
									}
								}
							});
				}
			}
		} catch (Error err) {
			ErrorLogger.reportFatalError(err, activity);
		} catch (Exception err) {
			ErrorLogger.reportError(err, activity);
		}
	}

	/**
	 * Creates a new manager on every call.
	 */
	private static AppUpdateManager getUpdateManager(Context context) {
		return AppUpdateManagerFactory.create(context);
	}

	/**
	 * True means the review flow was requested, not that the review sheet appeared;
	 * launchReviewFlow runs only if the request succeeded.
	 */
	public static boolean requestReview(final Activity activity) {
		boolean result;
		try {
			if (isPlayStoreWithSdk(activity)) {
				final ReviewManager manager = ReviewManagerFactory.create(activity);
				Task<ReviewInfo> request = manager.requestReviewFlow();
				request.addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
					@Override
					public void onComplete(Task<ReviewInfo> task) {
						if (task.isSuccessful()) {
							// We can get the ReviewInfo object
							ReviewInfo reviewInfo = task.getResult();
							manager.launchReviewFlow(activity, reviewInfo);
						}
					}
				});
				result = true;
			} else {
				result = false;
			}
		} catch (Exception err) {
			ErrorLogger.reportError(err, activity);
			result = false;
		}
		return result;
	}

	/**
	 * Marks the app rated only when at least 8 seconds have passed since RatedPrefIntent was
	 * stored; with no stored time the difference is the whole current time, so it marks.
	 */
	public static void markRatingPromptDone(Context context) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		long lastTime = settings.getLong("RatedPrefIntent", 0);
		if (CommonUtils.currentTime() - lastTime >= 8) {
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("RatedPrefOk", true);
			editor.apply();
		}
	}

	/**
	 * Contexts that are not activities count as invalid.
	 */
	public static boolean isActivityValid(Context context) {
		boolean result;
		if (context instanceof Activity) {
			result = isValidActivity((Activity) context);
		} else {
			result = false;
		}
		return result;
	}

	public static boolean isValidActivity(Activity activity) {
    	return ErrorLogger.isAlive(activity);
	}

    /**
     * A group choice for filtering lists; ids 0, -2 and -3 stand for ungrouped, new item and all
     * items, any other id for a real group.
     */
    public static class GroupFilter {
		public static final long ID_UNGROUPED = 0;
		public static final long ID_NEW_ITEM = -2;
		private static final long ID_ALL_ITEMS = -3;

		/**
		 * Set only by the constructor taking a boolean; isFiltered reports it.
		 */
		private boolean all = false;
		public long groupId;
		private String text;
		private String detail;

		public GroupFilter(long id) {
			this.groupId = id;
		}

		/**
		 * The detail defaults to the same text.
		 */
		public GroupFilter(long id, String text) {
			this(id, text, text);
		}

		public boolean isNewItem() {
			return groupId == ID_NEW_ITEM;
		}

		public String getSubtitle() { return detail; }

		public boolean isAllItems() { return groupId == ID_ALL_ITEMS; }

		public boolean isFiltered() {
			return all;
		}

		public boolean isUngrouped() {
			return groupId == ID_UNGROUPED;
		}

		public GroupFilter(long id, String text, String detail) {
			this.groupId = id;
			this.text = text;
			this.detail = detail;
		}

		@Override
		public String toString() {
			return text;
		}

		/**
		 * The special ids map to 0, so callers store 0 for no group.
		 */
		public long getIdOrZero() { return isNewItem() || isUngrouped() || isAllItems() ? 0 : groupId; }

		public boolean hasGroup() { return !isUngrouped() && !isNewItem() && !isAllItems(); }

		/**
		 * Pairs with appendFilter: the first argument fills Disabled=? with '1' for all items and
		 * '0' otherwise, and the group id is added only for a real group, matching the second
		 * placeholder.
		 */
		public void addFilterArgs(List<String> filterArgs) {
			filterArgs.add(booleanObjToString(isAllItems()));
			if (hasGroup())
				filterArgs.add(String.valueOf(groupId));
		}

		public GroupFilter(long id, String text, boolean all) {
			this(id, text);
			this.all = all;
		}

		public void appendGroupFilter(StringBuilder builder, String tableName) {
			appendFilter(builder, tableName, "idGroup");
		}

		/**
		 * Always adds a Disabled placeholder; ungrouped adds an IS NULL test with no argument, a
		 * real group a second placeholder, new and all items nothing more. Group 5 and table T
		 * give ' AND T.Disabled=? AND T.idGroup=?' with arguments '0' and '5'.
		 */
		public void appendFilter(StringBuilder builder, String tableName, String fieldName) {
			builder.append(" AND ").append(tableName).append(".").append("Disabled").append("=?");
			if (isUngrouped()) {
				builder.append(" AND ").append(tableName).append(".").append(fieldName).append(" Is Null");
			} else if (!isNewItem() && !isAllItems()) {
				builder.append(" AND ").append(tableName).append(".").append(fieldName).append("=?");
			}
		}
	}

	/**
	 * Empty text gives null rather than an empty Uri.
	 */
	public static Uri parseUriOrNull(String text) {
		if (!StringUtils.isEmpty(text)) {
			return Uri.parse(text);
		} else {
			return null;
		}
	}

	/**
	 * Empty or unparsable text gives 0; separators are sorted out by normalizeNumber first, so
	 * '1.234,5' parses as 1234.5.
	 */
	public static double parseDouble(String value) {
		if (StringUtils.isEmpty(value)) {
			return 0;
		} else {
			try {
				return Double.parseDouble(normalizeNumber(value));
			} catch (Exception err) {
				return 0;
			}
		}
	}

	public static float parseFloatText(EditText input) {
		return parseFloat(input.getText().toString());
	}

	public static float parseFloat(String value) {
		return parseFloatOr(value, 0.0F);
	}

	public static int parseInt(String value) {
		return parseIntOr(value, 0);
	}

	/**
	 * Same normalisation as parseDouble, with a fallback the caller chooses.
	 */
	public static float parseFloatOr(String value, float defValue) {
		if (StringUtils.isEmpty(value)) {
			return defValue;
		} else {
			try {
				return Float.parseFloat(normalizeNumber(value));
			} catch (Exception err) {
				return defValue;
			}
		}
	}

	/**
	 * Rounds half up at count decimals: 3.14159 with 2 becomes 314.159, then 314, then 3.14.
	 */
	public static double roundTo(double value, int count) {
		double scale = Math.pow(10d, count);
		return Math.round(value * scale) / scale;
	}

	/**
	 * Decides which of '.' and ',' is the decimal mark. A single comma with no dot is decimal
	 * ('1,5' → '1.5'); several of one mark and none of the other are thousands separators
	 * ('1.234.567' → '1234567'). With both, the rarer mark, or on a tie the one that comes last,
	 * is the decimal: '1.234,56' and '1,234.56' both become '1234.56'. A single dot alone is kept
	 * as decimal, so '1.234' stays 1.234.
	 */
	private static String normalizeNumber(String value) {
		String result;
		int countDot = 0;
		int countComma = 0;

		for (int i=0; i<value.length(); i++) {
			switch (value.charAt(i)) {
			case '.':
				countDot++;
				break;
			case ',':
				countComma++;
				break;
			}
		}
		if (countDot == 0) {
			if (countComma == 1) {
				result = value.replace(",", ".");
			} else if (countComma > 1) {
				result = value.replace(",", "");
			} else {
				result = value;
			}
		} else if (countComma == 0) {
			if (countDot > 1) {
				result = value.replace(".", "");
			} else {
				result = value;
			}
		} else if (countDot > countComma ||
				(countDot == countComma && value.lastIndexOf(",") > value.lastIndexOf("."))) {
			result = value.replace(".", "");
			result = result.replace(",", ".");
		} else {
			result = value.replace(",", "");
		}
		return result;
	}

	/**
	 * Tries an integer first; text such as '12.7' then parses as a double and is cut toward zero
	 * to 12. Values beyond int range take the double path, and the cast clamps them to
	 * Integer.MAX_VALUE or MIN_VALUE.
	 */
	public static int parseIntOr(String value, int defValue) {
		if (StringUtils.isEmpty(value)) {
			return defValue;
		} else {
			try {
				return Integer.parseInt(normalizeNumber(value));
			} catch (NumberFormatException err) {
				try {
					return (int)Double.parseDouble(normalizeNumber(value));
				} catch (Exception err2) {
					return defValue;
				}
			} catch (Exception err) {
				return defValue;
			}
		}
	}

	public static int booleanToInt(boolean value) {
		return value ? 1 : 0;
	}

	/**
	 * Empty means no characters at all, so whitespace passes. On failure the field shows the
	 * required-field error and may take focus; on success any earlier error is cleared.
	 */
	public static boolean validateNotEmpty(EditText textField, Context context, boolean focus) {
		if (textField.getText().length() == 0) {
			textField.setError(context.getString(Strings.fieldRequired));
			if (focus) {
				textField.requestFocus();
			}
			return false;
		} else {
			textField.setError(null);
			return true;
		}
	}

	/**
	 * Adds 0.5 before truncating, rounding positive values to nearest: 10 dp at 1.5 gives 15.5,
	 * truncated to 15; 3 dp at 1.5 gives exactly 5.
	 */
	public static int dpToPx(float density, int dp) {
		return (int) (dp * density + 0.5f);
	}

	public static float getDensity(Context context) {
		return context.getResources().getDisplayMetrics().density;
	}

	/**
	 * Physical size is pixels over dpi on each axis, and the smaller side must reach 4.5 inches;
	 * 1080 px at 420 dpi is about 2.6 inches, so that device counts as a phone.
	 */
	private static boolean isLargeScreen(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		float widthInches = metrics.widthPixels / metrics.xdpi;
		float heightInches = metrics.heightPixels / metrics.ydpi;
		return Math.min(heightInches, widthInches) >= 4.5;
	}

	/**
	 * From API 13 the configuration value, which leaves out system decorations; before that,
	 * pixels over density, truncated.
	 */
	public static int getScreenWidthDp(Context context) {
		int result;
		int sdkVersion = getSdkVersion();
		Resources resources = context.getResources();
		if (sdkVersion >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			result = resources.getConfiguration().screenWidthDp;
		} else {
			DisplayMetrics metrics = resources.getDisplayMetrics();
			float widthDp = metrics.widthPixels / metrics.density;
			result = (int)widthDp;
		}
		return result;
	}

	/**
	 * Same as getScreenWidthDp for the height.
	 */
	public static int getScreenHeightDp(Context context) {
		int result;
		int sdkVersion = getSdkVersion();
		Resources resources = context.getResources();
		if (sdkVersion >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			result = resources.getConfiguration().screenHeightDp;
		} else {
			DisplayMetrics metrics = resources.getDisplayMetrics();
			float heightDp = metrics.heightPixels / metrics.density;
			result = (int)heightDp;
		}
		return result;
	}

	public static int checkedAsInt(CheckBox control) {
		return booleanToInt(control.isChecked());
	}

	/**
	 * Minimal listener for the group dialogs; only new groups are reported through it.
	 */
	public interface GroupDialogListener {
		public long onNewGroup(String groupName, View view);
	}

	/**
	 * Opens the app's database off the main thread and reports back with a toast. It holds the
	 * activity weakly, so a destroyed activity can be collected while the task runs, and each step
	 * checks it is still there.
	 */
	private static class AsyncStateTask extends AsyncTask<Void, Void, Boolean> {
		private final WeakReference<Activity> activityRef;

		public AsyncStateTask(Activity activity) {
			this.activityRef = new WeakReference<>(activity);
		}

		@Override
		protected Boolean doInBackground(Void... params)  {
			if (activityRef!=null) {
				Activity activity = activityRef.get();
				if (activity != null) {
					// releaseHelper runs in finally, so the helper is released whether opening
					// succeeds or throws; a failure returns false.
					DbAdapter adapter = ((BaseApplication)activity.getApplicationContext()).getDbAdapter(activity, false);
					try {
						return adapter.openConnection();
					} catch (Exception err) {
						ErrorLogger.reportError(err, activity);
					} finally {
						adapter.releaseHelper();
					}
				}
			}
			return Boolean.FALSE;
		}

		@Override
		protected void onPostExecute(Boolean result)  {
			if (activityRef!=null) {
				Activity activity = activityRef.get();
				// The toast needs a live activity: a PromptAware one that allows prompts, or from
				// API 17 one not yet destroyed.
				if (activity != null &&
						((activity instanceof PromptAware && ((PromptAware)activity).isPromptAllowed()) ||
								(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && !activity.isDestroyed()))) {
					ErrorLogger.showToast(activity, Strings.contactsTaskFinished);
				}
			}
		}
	}

	/**
	 * Starts only when READ_CONTACTS is already granted; otherwise a request with code 24219 is
	 * made and nothing starts now.
	 */
	public static void startContactsTask(Activity activity) {
		if (requestPermissions(activity, 24219, Manifest.permission.READ_CONTACTS)) {
			ErrorLogger.showToast(activity, Strings.contactsTaskStarted);
			new AsyncStateTask(activity).execute();
		}
	}

	/**
	 * Reads the data1 column of the first row at uri. An empty string comes back when the
	 * permission is missing (a request with code 30003 is then made), when there is no row, or on
	 * error; the cursor is closed in every case.
	 */
	public static String readContactValue(Activity activity, Uri uri) {
		String result = "";
		if (requestPermissions(activity, 30003, Manifest.permission.READ_CONTACTS)) {
			Cursor cursor = null;
			try {
				cursor = activity.getContentResolver().query(uri, new String[] { "data1" }, null, null, null);
				if (cursor.moveToFirst()) {
					result = cursor.getString(0);
				}
			} catch (Exception err) {
				ErrorLogger.reportError(err, activity);
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return result;
	}

	/**
	 * Same steps as readContactValue with request code 30005.
	 */
	public static String readContactDetail(Activity activity, Uri uri) {
		String result = "";
		if (requestPermissions(activity, 30005, Manifest.permission.READ_CONTACTS)) {
			Cursor cursor = null;
			try {
				cursor = activity.getContentResolver().query(uri, new String[] { "data1" }, null, null, null);
				if (cursor.moveToFirst()) {
					result = cursor.getString(0);
				}
			} catch (Exception err) {
				ErrorLogger.reportError(err, activity);
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return result;
	}

	/**
	 * Adds a search action to the group dialog.
	 */
	public interface GroupSearchListener extends GroupActionListener {
		void onSearchClick(long id);
	}

	public static void showCursorDialogRes(Cursor cursor, int title, int newTitle, final Activity activity, final GroupDialogListener listener) {
		showCursorDialog(cursor, activity.getString(title), newTitle, activity, listener);
	}

    /**
     * The cursor must hold Name and _id and stay open while the dialog lives, since the adapter
     * and the click handler read it. Picking a row moves the cursor there and opens the edit
     * dialog for that group; the neutral button opens a new-group dialog. A null cursor shows
     * nothing.
     */
    public static void showCursorDialog(final Cursor cursor, final CharSequence title, final int newTitle, final Activity activity, final GroupDialogListener listener) {
		if (cursor != null) {
			try {
				CursorAdapterBase adapter = createCursorAdapter(activity, cursor);
				AlertDialog.Builder builder = new AlertDialog.Builder(activity)
						.setTitle(title)
						.setIcon(getAlertIcon(activity))
						.setAdapter(adapter, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								cursor.moveToPosition(which);
								String groupName = cursor.getString(cursor.getColumnIndex("Name"));
								long groupId = cursor.getLong(cursor.getColumnIndex("_id"));
								showGroupDialogDefault(groupName, groupId, activity, title.toString(), listener);
							}
						})
						.setNegativeButton(Strings.close, null)
						.setNeutralButton(newTitle,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										showGroupDialogDefault("", GroupFilter.ID_NEW_ITEM,
												activity, activity.getString(newTitle), listener);
									}
								});
				builder.show();
			} catch (Exception err) {
				ErrorLogger.reportError(err, activity);
			}
		}
	}

	/**
	 * Binds the Name column to text1 of the platform's one-line row.
	 */
	public static CursorAdapterBase createCursorAdapter(Context context, Cursor cursor) {
		String[] columns;
		columns = new String[] { "Name" };
		int[] views = new int[] { android.R.id.text1 };
		return new CursorAdapterBase(context,
				android.R.layout.simple_list_item_1, cursor, columns,
				views, 0);
	}

	/**
	 * Same binding, with the spinner item layout for the closed view and a one-line row in the
	 * drop-down.
	 */
	public static CursorAdapterBase createCursorAdapterWithLayout(Context context, Cursor cursor) {
		String[] columns;
		columns = new String[] { "Name" };
		int[] views = new int[] { android.R.id.text1 };
		CursorAdapterBase result = new CursorAdapterBase(context,
				Layouts.spinnerItem, cursor,
				columns, views, 0);
		result.setDropDownLayout(android.R.layout.simple_list_item_1);
		return result;
	}

	/**
	 * Items must be ListItem. The first line shows label when set, else the labelRes string; the
	 * second line shows the detail text and is hidden when that is empty, with visibility set both
	 * ways because rows are recycled.
	 */
	public static ArrayAdapter createListItemAdapter(final Context context, final List items) {
		return new ArrayAdapter(context, Layouts.listItemTwoLine, android.R.id.text1, items) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				TextView text1 = (TextView) view.findViewById(android.R.id.text1);
				TextView text2 = (TextView) view.findViewById(android.R.id.text2);
				String label = ((ListItem) items.get(position)).label;
				text1.setText(label == null ? context.getString(((ListItem) items.get(position)).labelRes) : label);
				String detail = ((ListItem) items.get(position)).text;
				if (StringUtils.isEmpty(detail)) {
					text2.setVisibility(View.GONE);
				} else {
					text2.setVisibility(View.VISIBLE);
					text2.setText(detail);
				}
				return view;
			}
		};
	}

	/**
	 * Pads with zeros to places digits: 7 with 3 gives '007'; longer numbers are not cut.
	 */
	public static String formatZeroPadded(int value, int places) {
		return String.format("%0" + String.valueOf(places) + "d", value);
	}

	/**
	 * Empty parts are skipped and the result is trimmed, so a missing first part leaves no stray
	 * space. With last-name-first set, 'First', no middle and 'Last' give 'Last First'.
	 */
	public static String formatFullName(Context context, String first, String middle, String last) {
		StringBuilder builder = new StringBuilder();
		if (DbAdapter.isLastNameFirst(context)) {
			if (!StringUtils.isEmpty(last)) {
				builder.append(last);
			}
			if (!StringUtils.isEmpty(middle)) {
				builder.append(" ").append(middle);
			}
			if (!StringUtils.isEmpty(first)) {
				builder.append(" ").append(first);
			}
		} else {
			if (!StringUtils.isEmpty(first)) {
				builder.append(first);
			}
			if (!StringUtils.isEmpty(middle)) {
				builder.append(" ").append(middle);
			}
			if (!StringUtils.isEmpty(last)) {
				builder.append(" ").append(last);
			}
		}
		return builder.toString().trim();
	}

	public static int getListCheckedCount(ListView list) {
		if (getSdkVersion() >= Build.VERSION_CODES.HONEYCOMB) {
			return ListViewLegacy.checkedCount(list);
		} else if (getSdkVersion() >= Build.VERSION_CODES.FROYO) {
			return ListViewLegacy.checkedCount(list);
		} else {
			return ListViewLegacy.checkedCount(list);
		}
	}

	public static String getCheckedItemText(ListView list) {
		if (getSdkVersion() >= Build.VERSION_CODES.FROYO) {
			return ListViewLegacy.checkedText(list);
		} else {
			return ListViewLegacy.checkedText(list);
		}
	}

	/**
	 * Applies the stored language first so the title resource resolves in it.
	 */
	public static void setTitleWithLanguage(Activity activity, int titleRes) {
		applySavedLanguage(activity);
		activity.setTitle(titleRes);
	}

	/**
	 * 0 when nothing is selected, instead of INVALID_ROW_ID.
	 */
	public static long getSelectedItemIdOrZero(Spinner spinner) {
		return spinner.getSelectedItem() == null ? 0 : spinner.getSelectedItemId();
	}

	/**
	 * Any result other than RESULT_OK, a cancelled update flow included, tells a Finishable
	 * activity the check is complete.
	 */
	public static void handleUpdateResult(Activity activity, int result) {
		if (result != Activity.RESULT_OK && activity instanceof AppUtils.Finishable) {
			((AppUtils.Finishable)activity).onCheckComplete();
		}
	}
}
