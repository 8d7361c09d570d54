/*
 * Static helpers for report screens that load database rows as Bundles, start detail activities
 * with the current publisher attached, build notification ids and request codes, and format
 * labels, context menus and list rows. Each loader creates a ReportDatabase, calls
 * withVersionUpgrade before its query, turns the cursor into a Bundle, and closes the cursor and
 * releases the helper in finally. On any exception the loader reports the error and returns null.
 * PublisherInfo rides along with every intent under the "publishers" extra. handleGroupListResult
 * and insertGroupAndAssign pass pending list ids to each other through the static selectedListIds.
 */
package com.service.reports;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.service.common.AppUtils;
import com.service.common.CommonUtils;
import com.service.common.widgets.ButtonContact;
import com.service.reports.preferences.GeneralPreference;

import app.db.CursorRowAdapter;
import app.db.ReportHelper;
import adapters.CursorAdapterBase;
import rules.ReportRules;
import util.ErrorLogger;
import util.StringUtils;

import java.text.DateFormat;

public abstract class ReportUtils {

    public static String DEFAULT_OPTION_KEY = "Option";

    /**
     * Pending list ids, shared process-wide. handleGroupListResult fills this and
     * insertGroupAndAssign consumes it. An empty string means nothing is pending, and both
     * methods reset it to "" once the ids are applied.
     */
    public static String selectedListIds = "";

    /**
     * Fixed ids for app-wide notifications and pending-intent request codes, each a distinct
     * negative number from -1 to -9; the per-row ids further down are computed from a row id and a
     * positive base instead.
     */
    public static int STOPWATCH_NOTIFICATION_ID = -1;
    public static int REPORT_NOTIFICATION_ID = -2;
    public static int REPORT_ALARM_REQUEST_CODE = -3;
    public static int REPORT_DELAY_REQUEST_CODE = -4;
    public static int REPORT_OPEN_REQUEST_CODE = -5;
    public static int STOPWATCH_OPEN_REQUEST_CODE = -6;
    public static int STOPWATCH_START_STOP_REQUEST_CODE = -7;
    public static int STOPWATCH_PLACEMENTS_REQUEST_CODE = -8;
    public static int STOPWATCH_VIDEOS_REQUEST_CODE = -9;

    /**
     * Carries the publisher a screen works on: id, name and the fromMain flag. Bundles, intents,
     * persistable bundles and SharedPreferences all store them under the same keys "_id",
     * "FullName" and "fromMain". An id of -1 means no publisher.
     */
    public static class PublisherInfo {
        private String name;
        private long id;
        private boolean fromMain;

        /**
         * Returns false only when the stored name equals the text of one fixed string resource, so
         * a name equal to that text counts as no name.
         */
        public boolean hasName(Context context) {
            return !StringUtils.areEqual(this.name, context.getString(2131755476));
        }

        public PublisherInfo(long id, String name, boolean fromMain) {
            super();
            this.id = id;
            this.name = name;
            this.fromMain = fromMain;
        }

        /**
         * The defaults mean an empty preferences file yields id -1, so hasId is false, an empty
         * name, and fromMain true.
         */
        public PublisherInfo(SharedPreferences preferences) {
            this.id = preferences.getLong("_id", -1);
            this.name = preferences.getString("FullName", "");
            this.fromMain = preferences.getBoolean("fromMain", true);
        }

        public boolean isFromMain() {
            return fromMain;
        }

        public long getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public boolean hasId() {
            return id != -1;
        }

        /**
         * The nested Bundle under "publishers" is tried first and supplies its own fromMain.
         * Otherwise, on API 22 and above, the same key is read as a PersistableBundle. Below API
         * 22 with no Bundle, nothing is assigned and the fields keep their Java defaults (0, null,
         * false).
         */
        public void restoreFromBundle(Bundle savedInstanceState) {
            Bundle publishersBundle = savedInstanceState.getBundle("publishers");
            if (publishersBundle != null) {
                restoreFromBundleWithFlag(publishersBundle, publishersBundle.getBoolean("fromMain"));
                return;
            }
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                restoreFromPersistable((PersistableBundle) savedInstanceState
                        .get("publishers"));
            }
        }

        /**
         * Use it as a guard before publisher-specific actions: when id is -1 it shows a warning
         * resource and returns false, and the caller should stop.
         */
        public boolean requireId(Context context) {
            boolean isValid = this.hasId();
            if (!isValid) {
                ErrorLogger.showWarning(context, 2131755494);
            }
            return isValid;
        }

        /**
         * A fresh Bundle with the three keys. putIntoBundle and putIntoIntent nest it under
         * "publishers", which is where restoreFromBundle looks.
         */
        public Bundle toBundle() {
            Bundle bundle = new Bundle();
            bundle.putLong("_id", id);
            bundle.putString("FullName", name);
            bundle.putBoolean("fromMain", fromMain);
            return bundle;
        }

        /**
         * No defaults are passed, so missing keys come back as the PersistableBundle defaults: 0,
         * null and false.
         */
        private void restoreFromPersistable(PersistableBundle savedInstanceState) {
            this.id = savedInstanceState.getLong("_id");
            this.name = savedInstanceState.getString("FullName");
            this.fromMain = savedInstanceState.getBoolean("fromMain");
        }

        /**
         * Fills id and name from the publisher row's "_id" and "FullName" columns. fromMain comes
         * from the argument, not from the row.
         */
        public PublisherInfo(Context context, long idPublisher, boolean fromMain) {
            this(loadPublisherBundle(idPublisher, context), fromMain);
        }

        /**
         * Builds the info for another publisher but keeps the parent's fromMain.
         * startReturnVisitDetail uses it to switch publishers without changing where the flow
         * started.
         */
        public PublisherInfo(Context context, long idPublisher, ReportUtils.PublisherInfo parent) {
            this(context, idPublisher, parent.isFromMain());
        }

        public void putIntoBundle(Bundle savedInstanceState) {
            savedInstanceState.putBundle("publishers", toBundle());
        }

        public void putIntoIntent(Intent intent) {
            intent.putExtra("publishers", toBundle());
        }

        public PublisherInfo(Bundle savedInstanceState) {
            restoreFromBundle(savedInstanceState);
        }

        private void restoreFromBundleWithFlag(Bundle publishersBundle, boolean fromMain) {
			this.id = publishersBundle.getLong("_id");
			this.name = publishersBundle.getString("FullName");
			this.fromMain = fromMain;
        }

        /**
         * Unlike restoreFromBundle, this takes fromMain from the argument and ignores any
         * "fromMain" key in the bundle.
         */
        public PublisherInfo(Bundle publishersBundle, boolean fromMain) {
            restoreFromBundleWithFlag(publishersBundle, fromMain);
        }

        /**
         * apply() commits in the background. Reads through the same SharedPreferences object see
         * the new values at once, but a crash before the write ends can lose them.
         */
        public void saveToPreferences(SharedPreferences preferences) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putLong("_id", this.id);
            editor.putString("FullName", this.name);
            editor.putBoolean("fromMain", this.fromMain);
            editor.apply();
        }
    }

    /**
     * A report period that is either one calendar month (type 1, month set) or a whole service
     * year (type 5, month -1).
     */
    public static class TimeSpan {
        public int year;
        public int month;
        // 5 marks a span labelled "year - year+1" instead of a single month
        private final int type;

        /**
         * The type comes from the month's sign. TimeSpan(2023, 4) is a month span labelled through
         * formatMonth, and TimeSpan(2023, -1) is a service-year span labelled "2023 - 2024". Month
         * 0 counts as a month.
         */
        public TimeSpan(int year, int month) {
            this.year = year;
            this.month = month;
            this.type = month >= 0 ? 1 : 5;
        }

        public boolean isServiceYear() {
            return type == 5;
        }

        public String getLabel(Context context) {
            StringBuilder builder = new StringBuilder();
            if (isServiceYear()) {
                builder.append(year);
                builder.append(" - ");
                builder.append(year + 1);
            } else {
                builder.append(CommonUtils.formatMonth(context, month, year));
            }
            return builder.toString();
        }

        /**
         * The type is stored as given, and any value other than 5 copies year and month from the
         * date. For 5, the year comes from date.getServiceYear() and month is set to -1, the same
         * form the other constructor uses.
         */
        public TimeSpan(CommonUtils.DateValue date, int type) {
            this.type = type;
            int monthValue;
            if (type != 5) {
                this.year = date.year;
                monthValue = date.month;
            } else {
                this.year = date.getServiceYear();
                monthValue = -1;
            }
            this.month = monthValue;
        }
    }

    /**
     * The cast requires the menu to come from an AdapterView. The id is the adapter row id of the
     * long-pressed item, which the loader then uses as the primary key.
     */
    public static Bundle loadReturnVisitFromMenu(ContextMenu.ContextMenuInfo menuInfo,
                                                Context context) {
        return loadReturnVisitById(((AdapterView.AdapterContextMenuInfo) menuInfo).id, context);
    }

    public static Bundle loadServiceFromMenu(ContextMenu.ContextMenuInfo menuInfo,
                                             Context context) {
        return loadServiceBundle(((AdapterView.AdapterContextMenuInfo) menuInfo).id, context);
    }

    private static Bundle loadMonthRowFromMenu(PublisherInfo publisherInfo,
                                               ContextMenu.ContextMenuInfo menuInfo,
                                               Context context,
                                               CommonUtils.DateValue startDate) {
        return loadMonthRowBundle(publisherInfo,
                ((AdapterView.AdapterContextMenuInfo) menuInfo).id, context, startDate);
    }

    /**
     * The offset passed on is base + id * 100 + dayOffset, with the id cast to int before the
     * multiply. For base 130000, id 7 and offset 2 it is 130000 + 700 + 2 = 130702, and then it is
     * combined with id 7 again.
     */
    private static int notificationIdHelper(int base, long id, int dayOffset) {
        return AppUtils.combineIdAndOffset(id, base + (int) id * 100 + dayOffset);
    }

    /**
     * The shift goes to shiftedDate, a dateValue.copy(). The first string gets the shifted
     * day and the second the unshifted dateValue.
     */
    private static CharSequence buildDayLabel(int offset, CommonUtils.DateValue dateValue,
                                              Context context) {
        CommonUtils.DateValue shiftedDate = dateValue.copy();
        shiftedDate.addDays(offset);
        StringBuilder sb = new StringBuilder(context.getString(2131755201, CommonUtils.formatDay(context, shiftedDate)));
        return sb.append(" ").append(context.getString(2131755202, CommonUtils.formatDay(context, dateValue)));
    }

    /**
     * This is the loader pattern used by all the Bundle loaders here. The helper is opened with
     * true, upgraded, then queried. The finally block closes the cursor and releases the helper
     * even after the return. Errors go to ErrorLogger.handleError and the result is null, so every
     * caller must allow for null.
     */
    public static Bundle loadReturnVisitBundle(long id, Context context) {
        ReportDatabase helper = new ReportDatabase(context, true);
        Cursor cursor = null;
        try {
            helper.withVersionUpgrade();
            cursor = helper.queryReturnVisitDetail(id);
            return AppUtils.cursorToBundle(cursor);
        } catch (Exception e) {
            ErrorLogger.handleError(e, context);
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            helper.releaseHelper();
        }
    }

    /**
     * Same pattern as loadReturnVisitBundle, but it reads the service row with the given id.
     */
    public static Bundle loadServiceBundle(long id, Context context) {
        ReportDatabase helper = new ReportDatabase(context, true);
        Cursor cursor = null;
        try {
            helper.withVersionUpgrade();
            cursor = helper.queryServices(id);
            return AppUtils.cursorToBundle(cursor);
        } catch (Exception e) {
            ErrorLogger.handleError(e, context);
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            helper.releaseHelper();
        }
    }

    /**
     * The helper is built with publisherInfo, so the month-row query is scoped to that publisher
     * and to the period starting at startDate.
     */
    private static Bundle loadMonthRowBundle(PublisherInfo publisherInfo, long id,
                                             Context context, CommonUtils.DateValue startDate) {
        ReportDatabase helper = new ReportDatabase(context, true, publisherInfo);
        Cursor cursor = null;
        try {
            helper.withVersionUpgrade();
            cursor = helper.queryMonthRow(id, startDate);
            return AppUtils.cursorToBundle(cursor);
        } catch (Exception e) {
            ErrorLogger.handleError(e, context);
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            helper.releaseHelper();
        }
    }

    /**
     * Carries the interested person's row fields plus the return visit and service ids, and
     * RecordService tells the detail screen whether it runs as part of a service report.
     * startInterestedDetailWith builds the same base extras without the last three.
     */
    public static Intent createInterestedDetailIntent(PublisherInfo publisherInfo, Context context, long id,
                                                      String name, int student, int favorite, long returnVisitId,
                                                      long serviceId, boolean forServiceReport) {
        Intent intent = new Intent(context, InterestedDetailActivity.class);
        publisherInfo.putIntoIntent(intent);

        intent.putExtra("_id", id);
        intent.putExtra("FullName", name);
        intent.putExtra("Student", student);
        intent.putExtra("Favorite", favorite);
        intent.putExtra("idReturnVisit", returnVisitId);
        intent.putExtra("idService", serviceId);
        intent.putExtra("RecordService", forServiceReport);
        return intent;
    }

    /**
     * Returns just the name string, or null on error. There is no cursor to close, so only the
     * helper is released.
     */
    public static String loadInterestedFullName(long id, Context context) {
        ReportDatabase helper = new ReportDatabase(context, true);
        try {
            helper.withVersionUpgrade();
            return helper.getInterestedName(id);
        } catch (Exception e) {
            ErrorLogger.handleError(e, context);
            return null;
        } finally {
            helper.releaseHelper();
        }
    }

    /**
     * Pioneer types 1 to 3 prefix a string resource; other types add an empty prefix to the goal.
     */
    public static String buildPioneerGoalText(int pioneerType, int minutes,
                                                   String goal, Context context) {
        String pioneerLabel;

        switch (pioneerType) {
            case 1:
                pioneerLabel = context.getString(2131755547);
                break;
            case 2:
                pioneerLabel = context.getString(2131755549);
                break;
            case 3:
                pioneerLabel = context.getString(2131755551);
                break;
            default:
                pioneerLabel = "";
                break;
        }

        return StringUtils.combine(pioneerLabel, goal);
    }

    /**
     * Returns null for pioneer types outside 1 to 3, so callers must allow for it.
     */
    public static String getPioneerTypeLabel(int pioneerType, Context context) {
        int resId;
        switch (pioneerType) {
            case 1:
                resId = 2131755548;
                break;
            case 2:
                resId = 2131755550;
                break;
            case 3:
                resId = 2131755552;
                break;
            default:
                return null;
        }
        return context.getString(resId);
    }

    /**
     * Same pattern as loadReturnVisitBundle, but it uses the by-id query instead of the detail
     * query.
     */
    public static Bundle loadReturnVisitById(long id, Context context) {
        ReportDatabase helper = new ReportDatabase(context, true);
        Cursor cursor = null;
        try {
            helper.withVersionUpgrade();
            cursor = helper.queryReturnVisitById(id);
            return AppUtils.cursorToBundle(cursor);
        } catch (Exception e) {
            ErrorLogger.handleError(e, context);
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            helper.releaseHelper();
        }
    }

    /**
     * Returns whatever AppUtils.createChannel returns for the "Reminder" channel key. Both channel
     * methods pass the same two resources and differ only in key and last number.
     */
    public static String getReminderTitle(Context context) {
        return AppUtils.createChannel(context, "Reminder", 2131755458,
                2131230920, -40);
    }

    public static String getServiceReportsTitle(Context context) {
        return AppUtils.createChannel(context, "ServiceReports+", 2131755458,
                2131230920, -30);
    }

    /**
     * When isNegative is set, the offset is the fixed 2600000 whatever the id; otherwise it is
     * 2700000 + id, so id 5 gives 2700005. Each notification and request-code method in this group
     * uses its own base: 100000, 110000, 120000, 130000, 150000, 160000, 170000, 200000, 205000,
     * or 2100000 to 2700000.
     */
    public static int notificationIdForService(long id, int year,
                                               boolean isNegative) {
        return AppUtils.combineIdAndOffset(year, (int) (isNegative ? 2600000
                : (2700000 + id)));
    }

    /**
     * Year and flag are packed into one number as flag + year * 10. Year 2024 with flag 3 gives
     * 20243, paired with 2300000 when isNegative or with 2400000 + idReturnVisit otherwise.
     */
    public static int notificationIdForVisit(long idReturnVisit, int year,
                                             boolean isNegative, int flag) {
        return AppUtils.combineIdAndOffset(flag + year * 10, (int) (isNegative ? 2300000
                : (2400000 + idReturnVisit)));
    }

    /**
     * The reminder offset grows with the hour lead. idReturnVisit 9 with hoursRemind 24 combines 9
     * with 2200024.
     */
    public static int notificationIdForReminder(long idReturnVisit, int hoursRemind) {
        return AppUtils.combineIdAndOffset(idReturnVisit, 2200000 + hoursRemind);
    }

    public static int returnVisitNotificationId(long id) {
        return AppUtils.combineIdAndOffset(id, 120000);
    }

    /**
     * Date-based ids go through AppUtils.notificationIdForDate with base 110000, so the date and
     * the week lead both affect the result.
     */
    public static int notificationIdForCountable(long id, CommonUtils.DateValue date, int weeksAhead) {
        return AppUtils.notificationIdForDate(id, 110000, date, weeksAhead);
    }

    public static int notificationIdFor130(long id, int weeksAhead) {
        return notificationIdHelper(130000, id, weeksAhead);
    }

    public static int returnVisitDelayRequestCode(long id, int hoursRemind) {
        return notificationIdHelper(150000, id, hoursRemind);
    }

    public static int returnVisitTurnOffRequestCode(long id) {
        return AppUtils.combineIdAndOffset(id, 160000);
    }

    public static int returnVisitOpenRequestCode(long id) {
        return AppUtils.combineIdAndOffset(id, 170000);
    }

    public static int reportExportNotificationId(long id) {
        return AppUtils.combineIdAndOffset(id, 200000);
    }

    public static int reportCardNotificationId(long id) {
        return AppUtils.combineIdAndOffset(id, 205000);
    }

    public static int visitHistoryNotificationId(long id) {
        return AppUtils.combineIdAndOffset(id, 100000);
    }

    public static int notificationIdForAssigned(long id, CommonUtils.DateValue date, int weeksAhead) {
        return AppUtils.notificationIdForDate(id, 2100000, date, weeksAhead);
    }

    /**
     * Reads FullName, Student and Favorite from the loaded row and hands them on. The loader
     * returns null on a failed query.
     */
    public static void startInterestedDetail(PublisherInfo publisherInfo, Activity activity,
                                             long idInterested, int requestCode) {
        Bundle bundle = loadInterestedBundle(idInterested, activity);
        startInterestedDetailWith(publisherInfo, activity, idInterested,
                bundle.getString("FullName"), bundle.getInt("Student"), bundle.getInt("Favorite"), requestCode);
    }

    /**
     * A requestCode of 0 means no result is expected, so startActivity is used. Any other value,
     * including negatives, goes through startActivityForResult.
     */
    public static void startInterestedDetailWith(PublisherInfo publisherInfo,
                                                 Activity activity, long idInterested,
                                                 String fullName, int isStudent,
                                                 int isFavorite, int requestCode) {
        Intent intent = new Intent(activity, InterestedDetailActivity.class);
        intent.putExtra("_id", idInterested);
        intent.putExtra("FullName", fullName);
        intent.putExtra("Student", isStudent);
        intent.putExtra("Favorite", isFavorite);

        publisherInfo.putIntoIntent(intent);

        if (requestCode == 0) {
            activity.startActivity(intent);
        } else {
            activity.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * A null bundle, as the loaders return on error, starts nothing.
     */
    public static void startPublisherDetailSave(Bundle bundle, Activity activity, int requestCode) {
        if (bundle == null) {
            return;
        }
        Intent intent = new Intent(activity, PublisherDetailSave.class);
        intent.putExtras(bundle);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Same pattern as loadReturnVisitBundle, for the interested person with the given id.
     */
    public static Bundle loadInterestedBundle(long id, Context context) {
        ReportDatabase helper = new ReportDatabase(context, true);
        Cursor cursor = null;
        try {
            helper.withVersionUpgrade();
            cursor = helper.queryInterestedById(id);
            return AppUtils.cursorToBundle(cursor);
        } catch (Exception e) {
            ErrorLogger.handleError(e, context);
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            helper.releaseHelper();
        }
    }

    public static Bundle loadInterestedFromMenu(ContextMenu.ContextMenuInfo menuInfo, Context context) {
        return loadInterestedBundle(((AdapterView.AdapterContextMenuInfo) menuInfo).id, context);
    }

    /**
     * Same pattern as loadReturnVisitBundle, for a publisher row. The PublisherInfo(Context, long,
     * boolean) constructor reads _id and FullName from this result.
     */
    public static Bundle loadPublisherBundle(long id, Context context) {
        ReportDatabase helper = new ReportDatabase(context, true);
        Cursor cursor = null;
        try {
            helper.withVersionUpgrade();
            cursor = helper.queryPublisherById(id);
            return AppUtils.cursorToBundle(cursor);
        } catch (Exception e) {
            ErrorLogger.handleError(e, context);
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            helper.releaseHelper();
        }
    }

    public static Bundle loadPublisherFromMenu(ContextMenu.ContextMenuInfo menuInfo, Context context) {
        return loadPublisherBundle(((AdapterView.AdapterContextMenuInfo) menuInfo).id, context);
    }

    /**
     * The type picks the label. Type 1 is the plain day. Types 2 and 3 pair the day shifted back 4
     * or 6 days with the given day, so the 10th with type 2 formats the 6th and then the 10th.
     * Type 5 is the service-year label. Any other type, including 4, gives an empty label.
     */
    public static CharSequence formatDayLabel(CommonUtils.DateValue date, int dayType, Context context) {
        CharSequence label;
        switch (dayType) {
            case 1:
                label = CommonUtils.formatDay(context, date);
                break;
            case 2:
                label = buildDayLabel(-4, date, context);
                break;
            case 3:
                label = buildDayLabel(-6, date, context);
                break;
            case 5:
                label = date.getServiceYearLabel();
                break;
            default:
                label = "";
                break;
        }
        return label;
    }

    public static String getTpUser(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return readTpUser(sharedPreferences, context);
    }

    /**
     * The stored value wins when set. Otherwise this default resource is used, which differs from
     * the one in getTpUserDefault, so the two methods agree only once the preference is saved.
     */
    public static String readTpUser(SharedPreferences sharedPreferences, Context context) {
        return sharedPreferences.getString("prefTPUser", context.getString(2131755450));
    }

    /**
     * Rows whose _id is a special publisher, as ReportDatabase.isSpecialPublisher decides, start
     * no screen. The bundle extras are added after the publishers extra, so a "publishers" key
     * inside the bundle replaces it.
     */
    public static void startServiceDetailFromBundle(PublisherInfo publisherInfo, Activity activity, Bundle bundle, int requestCode) {
        if (ReportDatabase.isSpecialPublisher(bundle.getLong("_id"))) {
            return;
        }
        Intent intent = new Intent(activity, ServiceDetailSave.class);
        publisherInfo.putIntoIntent(intent);
        intent.putExtras(bundle);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Missing Hours or Minutes keys read as 0, so the title then shows a zero duration.
     */
    public static String buildPublisherTitle(Bundle bundle, Context context) {
        CommonUtils.DateValue date = new CommonUtils.DateValue(bundle);
        int hours = bundle.getInt("Hours");
        int minutes = bundle.getInt("Minutes");
        return buildTimeTitle(date, hours, minutes, context);
    }

    /**
     * Built as day name, a space, the day number, a resource suffix, a space, then the duration
     * text from ChronoTime.
     */
    public static String buildTimeTitle(CommonUtils.DateValue date, int hours, int minutes, Context context) {
        return date.getDayName(context) + " " + date.day
                + context.getString(2131755349) + " "
                + new CommonUtils.ChronoTime(hours, minutes).toText(context);
    }

    public static String buildMonthTitle(Bundle bundle, Context context) {
        return CommonUtils.formatMonth(context, bundle.getInt("Month"), bundle.getInt("Year")).toString();
    }

    /**
     * There is no catch here, so exceptions reach the caller, but the helper is still released.
     */
    public static Bitmap loadContactPhoto(long id, Activity activity) {
        ReportDatabase helper = new ReportDatabase(activity, true);
        try {
            helper.withVersionUpgrade();
            return loadContactPhotoFrom(id, helper, activity);
        } finally {
            helper.releaseHelper();
        }
    }

    /**
     * Returns null when READ_CONTACTS is not granted, and the thumbnail query is then never run,
     * so callers must allow for a null bitmap.
     */
    public static Bitmap loadContactPhotoFrom(long id, ReportDatabase helper, Activity activity) {
        return AppUtils.hasPermission(activity, "android.permission.READ_CONTACTS") ?
                ButtonContact.loadThumbnail(activity, helper.getPublisherThumbnail(id)) : null;
    }

    public static boolean isSecretaryInstalled(Context context) {
        return AppUtils.isPackageInstalled(context, "com.service.secretary");
    }

    /**
     * Month is an Integer so that null can leave out the "Month" extra, for example for a
     * whole-year report; Year is always set.
     */
    public static void launchServiceDetailIntent(Intent intent, PublisherInfo publisherInfo,
                                                 Activity activity, int year, Integer month,
                                                 int requestCode) {
        publisherInfo.putIntoIntent(intent);
        intent.putExtra("Year", year);
        if (month != null) {
            intent.putExtra("Month", month);
        }
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * The prefLDC preference returns true at once without opening the database. Otherwise a
     * pioneer flag of 2 or more for the span built from option, or else for the service year,
     * makes it true. For example, flag 1 for the month and flag 3 for the year gives true. Errors
     * are reported and give false.
     */
    public static boolean isLdcEligible(Context context, PublisherInfo publisherInfo,
                                        SharedPreferences preferences, CommonUtils.DateValue date, int option) {
        boolean ldcPreferred = preferences.getBoolean("prefLDC", false);
        if (ldcPreferred) {
            return true;
        }

        ReportDatabase helper = new ReportDatabase(context, true, publisherInfo);
        try {
            helper.withVersionUpgrade();
            int pioneerFlag = helper.getPioneerFlag(new TimeSpan(date, option));

            if (pioneerFlag >= 2) {
                return true;
            }

            return helper.getPioneerFlag(new TimeSpan(date, 5)) >= 2;
        } catch (Exception e) {
            ErrorLogger.handleError(e, context);
            return false;
        } finally {
            helper.releaseHelper();
        }
    }
	
	public static void startServiceDetail(PublisherInfo publisherInfo, Activity activity, int year, Integer month, int requestCode) {
        launchServiceDetailIntent(new Intent(activity, ServiceDetailSave.class), publisherInfo, activity, year, month, requestCode);
	}

    public static boolean isLdcEligibleDefault(Context context, PublisherInfo publisherInfo, CommonUtils.DateValue date, int option) {
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return isLdcEligible(context, publisherInfo, defaultSharedPreferences, date, option);
    }

    /**
     * Looks up the name by idInterested first. That lookup returns null on error, and null is then
     * passed on as the FullName.
     */
    public static void startReturnVisitFromBundleArgs(PublisherInfo publisherInfo,
                                                      Activity activity, Bundle extras,
                                                      int requestCode, boolean forServiceReport) {
        startReturnVisitDetail(publisherInfo, activity,
                loadInterestedFullName(extras.getLong("idInterested"), activity),
                extras, requestCode, forServiceReport);
    }

    /**
     * If the interested row cannot be loaded, nothing is started and the caller gets no result
     * callback.
     */
    public static void startReturnVisitFromBundle(PublisherInfo publisherInfo,
                                                  Activity activity, long idInterested,
                                                  long idReturnVisit, long idService, int requestCode, boolean forServiceReport) {
        Bundle interestedArgs = loadInterestedBundle(idInterested, activity);
        if (interestedArgs != null) {
            Intent intent = createInterestedDetailIntent(publisherInfo, activity, idInterested,
                    interestedArgs.getString("FullName"), interestedArgs.getInt("Student"),
                    interestedArgs.getInt("Favorite"), idReturnVisit, idService, forServiceReport);
            activity.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * The PublisherInfo on the intent is the one for the row's idPublisher, loaded from the
     * database, and it keeps the caller's fromMain.
     */
    public static void startReturnVisitDetail(PublisherInfo publisherInfo,
                                               Activity activity, String fullName,
                                               Bundle bundle, int requestCode,
                                               boolean forServiceReport) {
        PublisherInfo returnVisitPublisherInfo = new PublisherInfo(activity,
                bundle.getLong("idPublisher"), publisherInfo);

        Intent intent = new Intent(activity, ReturnVisitDetailSave.class);
        returnVisitPublisherInfo.putIntoIntent(intent);

        // This writes FullName into the caller's bundle, so the caller sees the change.
        bundle.putString("FullName", fullName);
        intent.putExtras(bundle);

        // Added after putExtras, so this value replaces any RecordService already in the bundle.
        intent.putExtra("RecordService", forServiceReport);

        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * An empty date counts as exempt. Otherwise the year and month are packed by
     * ReportRules.toMonth and tested as a simplified month.
     */
    public static boolean isExemptFromHours(CommonUtils.DateValue date) {
        if (date.isEmpty()) {
            return true;
        }
        return ReportRules.isSimplifiedMonth(ReportRules.toMonth(date.year, date.month));
    }

    /**
     * Same empty-date rule as isExemptFromHours, but it checks the simplified-period rule directly
     * on year and month.
     */
    public static boolean isPlacementsExempt(CommonUtils.DateValue date) {
        if (date.isEmpty()) {
            return true;
        }
        return ReportRules.isSimplifiedPeriod(date.year, date.month);
    }

    public static void launchSecretaryReport(Activity activity, PublisherInfo publisherInfo,
                                             ReportDatabase.ReportTotals totals, ReportDatabase.ReportSummary summary) {
        // Returns silently when the package has no launch intent, for example when it is not
        // installed.
        Intent launchIntent = activity.getPackageManager().getLaunchIntentForPackage("com.service.secretary");
        if (launchIntent == null) {
            return;
        }
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        launchIntent.putExtra("Report", true);

        Bundle args = new Bundle();
        args.putLong("idPublisher", publisherInfo.getId());
        args.putString("Name", publisherInfo.getName());
        totals.period.putInto(args);
        args.putInt("PioneerReport", summary.pioneerType);

        // Periods that still need full counts send placements, video, hours, minutes and return
        // visits. In an exempt period only a pioneer (type 1 or more) sends hours, and nobody
        // sends minutes. The fields after this block are always sent.
        if (!isPlacementsExempt(totals.period)) {
            args.putInt("Placements", totals.placements);
            args.putInt("Video", totals.video);
            args.putInt("Hours", totals.minutesTotal.hours);
            args.putInt("Minutes", totals.minutesTotal.minutes);
            args.putInt("ReturnVisits", totals.returnVisits);
        } else if (summary.pioneerType >= 1) {
            args.putInt("Hours", totals.minutesTotal.hours);
        }

        args.putInt("BibleStudies", totals.bibleStudies);
        args.putInt("HoursLDC", totals.minutesLdc.hours);
        args.putInt("Miles", totals.miles);
        args.putString("Notes", totals.noteText);

        launchIntent.putExtra("ReportArgs", args);
        activity.startActivity(launchIntent);
    }

    public static String getTpUserDefault(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString("prefTPUser", context.getString(2131755451));
    }

    /**
     * An empty or null FullName is replaced with a formatted resource text. Either way the result
     * is cut to 22 characters.
     */
    public static String resolveFullName(Bundle bundle, Context context) {
        String name = bundle.getString("FullName");
        if (StringUtils.isEmpty(name)) {
            name = context.getString(2131755273, context.getString(2131755423));
        }
        return StringUtils.truncate(name, 22);
    }

    /**
     * Reminders get the raw FullName, which may be null. Otherwise the date and any Hour text are
     * joined first, then joined with the name.
     */
    public static String formatInterestedLabel(Bundle bundle, Context context, boolean isReminder) {
        if (isReminder) {
            return bundle.getString("FullName");
        }
        CommonUtils.DateValue date = new CommonUtils.DateValue(bundle);
        String datePart = date.formatDate(context);
        String hour = bundle.getString("Hour");
        String fullDate = StringUtils.concatNonEmpty(datePart, hour);
        return StringUtils.joinLabels(context, fullDate, bundle.getString("FullName"));
    }

    public static boolean isOne(int booleanAsInt) {
        return booleanAsInt == 1;
    }

    /**
     * Only type 1 gets the first resource; every other value, including 0 and negatives, gets the
     * second. getPioneerLabelResAlt follows the same split.
     */
    public static int getPioneerLabelRes(int pioneerType) {
        return pioneerType == 1 ? 2131755433 : 2131755431;
    }

    public static int getPioneerLabelResAlt(int pioneerType) {
        if (pioneerType == 1) {
            return 2131755434;
        } else {
            return 2131755432;
        }
    }

    public static int getDistance(SharedPreferences sharedPreferences) {
        return sharedPreferences.getInt("prefDistance", 0);
    }

    /**
     * The menu content depends on forContact. With it, the row is loaded through
     * loadServiceBundle and titled by date and time; without it, the filtered query for the
     * period is used and the title is the month. When loading fails, no header or items are added
     * and null is returned.
     */
    public static Bundle populateContextMenu(PublisherInfo publisherInfo,
                               ContextMenu menu, View v,
                               ContextMenu.ContextMenuInfo menuInfo,
                               boolean forContact, CommonUtils.DateValue period,
                               Context context) {

        Bundle args;
        if (forContact) {
            args = ReportUtils.loadServiceFromMenu(menuInfo, context);
        } else {
            args = ReportUtils.loadMonthRowFromMenu(publisherInfo,
                    menuInfo, context, period);
        }
        if (args == null) {
            return args;
        } else if (forContact) {
            menu.setHeaderTitle(ReportUtils.buildPublisherTitle(args, context));
        } else {
            menu.setHeaderTitle(ReportUtils.buildMonthTitle(args, context));
        }

        // The menu item ids are 11 and 12 for a contact row and 10, 17 and 18 for a month row, and
        // the caller's item handler must use the same numbers.
        if (forContact) {
            String itemLabel = context.getString(2131755335).toLowerCase();
            menu.add(0, 11, 0,
                    context.getString(2131755270, itemLabel));
            menu.add(0, 12, 0,
                    StringUtils.truncate(context.getString
                            (2131755268, itemLabel), 22));
        } else {
            menu.add(0, 10, 0,
                    context.getString(2131755273,
                            context.getString(2131755284).toLowerCase()));
            menu.add(0, 17, 0,
                    context.getString(2131755305));
            menu.add(0, 18, 0, StringUtils.truncate(
                    context.getString(2131755586), 24
            ));
        }
        return args;
    }

    /**
     * Opens the interested list in selection mode with both interested and student entries
     * enabled.
     */
    public static Intent buildInterestedListIntent(PublisherInfo publisherInfo, Context context) {
        Intent intent = new Intent(context, InterestedListActivity.class);
        publisherInfo.putIntoIntent(intent);
        intent.putExtra("ForSelection", true);
        intent.putExtra("Interested", true);
        intent.putExtra("Student", true);
        return intent;
    }

    /**
     * An id of -1 from insertGroup counts as failure, and the pending ids stay for a later try.
     * With nothing pending, the group is only inserted. The result of setInterestedGroup is not
     * checked here.
     */
    public static long insertGroupAndAssign(String targetName, ReportDatabase helper) {
        long id = helper.insertGroup(targetName);
        if (!selectedListIds.isEmpty()) {
            if (id != -1) {
                helper.setInterestedGroup(selectedListIds, id);
                selectedListIds = "";
            }
        }
        return id;
    }

    /**
     * data must carry extras. An IdParent of -2 skips all database work and leaves the new ids
     * pending in selectedListIds for a later insertGroupAndAssign.
     */
    public static void handleGroupListResult(int requestCode, int resultCode, Intent data, Activity activity) {
        selectedListIds = data.getExtras().getString("ListIds");
        long idParent = data.getExtras().getLong("IdParent");
        // The helper is opened with false here, unlike the loaders, which pass true.
        if (idParent != -2) {
            ReportDatabase helper = new ReportDatabase(activity, false);
            try {
                helper.withVersionUpgrade();
                // Only request 1015 reassigns immediately. If that reports false or throws, the
                // early return still releases the helper in finally but skips the info message and
                // keeps selectedListIds.
                if (requestCode == 1015) {
                    if (!helper.setInterestedGroup(selectedListIds, idParent)) {
                        return;
                    }
                    GeneralPreference.OpenListGroupsInterested(activity);
                }
            } catch (Exception e) {
                ErrorLogger.showError(e, activity);
                return;
            } finally {
                helper.releaseHelper();
            }
            // This runs for every request code except a failed 1015. For other codes no assignment
            // is made, yet the message still shows and the pending ids are dropped.
            ErrorLogger.showInfo(activity, 2131755152);
            selectedListIds = "";
        }
    }

    /**
     * Only runs withVersionUpgrade and openConnection before releasing the helper. Exceptions are
     * not caught and reach the caller.
     */
    public static void clearAssignments(Context context) {
        ReportDatabase helper = new ReportDatabase(context, false);
        try {
            helper.withVersionUpgrade();
            helper.openConnection();
        } finally {
            helper.releaseHelper();
        }
    }

    public static CursorRowAdapter buildInterestedAdapter(Context context, ReportHelper helper, String viewType) {
        // Parallel to the view ids in to: the Nth column binds to the Nth view, so both arrays
        // must keep the same length and order. "Day" + "Next" is the column DayNext.
        String[] from = new String[]{
                "Day",
                "IdContact",
                "FullName",
                "Street",
                "City",
                "Favorite",
                "BibleStudy",
                "Description",
                "DescriptionNext",
                "Day" + "Next"};
        int[] to = new int[]{
                2131296592,
                2131296508,
                2131296608,
                2131296650,
                2131296589,
                2131296268,
                2131296668,
                2131296598,
                2131296599,
                2131296594};
        // The permission and the date format are read once, when the adapter is built, not for
        // each row.
        boolean isContactsAllowed = AppUtils.hasPermission(context, "android.permission.READ_CONTACTS");
        DateFormat dateFormat = CommonUtils.getDateFormat(context);
        // The adapter starts with no cursor and flag 0, and viewType is passed on to
        // CursorRowAdapter.
        final CursorRowAdapter adapter = new CursorRowAdapter(context, 2131492974, null, from, to, 0, viewType);
        adapter.setViewBinder(new CursorAdapterBase.RowViewBinder() {
            @Override
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                if (columnIndex == cursor.getColumnIndex("IdContact")) {
                    // Without READ_CONTACTS the photo is left as it is, but true is still returned
                    // so the contact id is never shown as text.
                    if (isContactsAllowed) {
                        helper.bindContactPhoto(view, cursor.getString(columnIndex),
                                cursor.getString(cursor.getColumnIndexOrThrow("thumbnailUri")));
                    }
                    return true;
                }
                if (columnIndex == cursor.getColumnIndex("Day")) {
                    CommonUtils.DateValue date = new CommonUtils.DateValue(cursor);
                    // The date part is day name plus formatted date, or empty for an empty date. A
                    // row with only an Hour still shows that hour.
                    String dateText = (!date.isEmpty()) ?
                            date.getDayName(context).concat(" ").concat(date.formatDate(context)) :
                            "";
                    dateText = StringUtils.concatNonEmpty(dateText, cursor.getString(cursor.
                            getColumnIndexOrThrow("Hour")));
                    if (StringUtils.isEmpty(dateText)) {
                        view.setVisibility(View.GONE);
                    } else {
                        view.setVisibility(View.VISIBLE);
                        ((TextView) view).setText(dateText);
                    }
                    return true;
                }
                if (columnIndex == cursor.getColumnIndex("Day" + "Next")) {
                    CommonUtils.DateValue nextDate = new CommonUtils.DateValue(cursor, "Next");
                    if (nextDate.isEmpty()) {
                        view.setVisibility(View.GONE);
                    } else {
                        view.setVisibility(View.VISIBLE);
                        // Uses the DateFormat fetched once above, while the Day column formats
                        // through formatDate.
                        String nextLabel = nextDate.getDayName(context).concat(" ").concat(nextDate.formatWith(dateFormat));
                        ((TextView) view).setText(nextLabel);
                    }
                    return true;
                }
                if (columnIndex == cursor.getColumnIndex("Street")) {
                    String streetText = cursor.getString(columnIndex);
                    if (StringUtils.isEmpty(streetText)) {
                        view.setVisibility(View.GONE);
                    } else {
                        view.setVisibility(View.VISIBLE);
                        ((TextView) view).setText(cursor.getString(columnIndex));
                    }
                    return true;
                }
                if (columnIndex == cursor.getColumnIndex("City")) {
                    String cityText = cursor.getString(columnIndex);
                    if (StringUtils.isEmpty(cityText)) {
                        view.setVisibility(View.GONE);
                    } else {
                        view.setVisibility(View.VISIBLE);
                        ((TextView) view).setText(cursor.getString(columnIndex));
                    }
                    return true;
                }
                if (columnIndex == cursor.getColumnIndex("Favorite")) {
                    ((ImageView) view).setImageResource(cursor.getInt
                                    (columnIndex) == 0 ? 2131230874 :
                                    2131230873
                    );
                    return true;
                }
                if (columnIndex == cursor.getColumnIndex("Description")) {
                    String descriptionText = cursor.getString(columnIndex);
                    if (StringUtils.isEmpty(descriptionText)) {
                        view.setVisibility(View.GONE);
                        return true;
                    }
                    view.setVisibility(View.VISIBLE);
                    // Bible-study rows get indented text. Other non-empty descriptions fall
                    // through to return false, and the default binding sets plain text.
                    if (cursor.getInt(cursor.getColumnIndexOrThrow("BibleStudy")) == 1) {
                        String studyDescription = cursor.getString(columnIndex);
                        ((TextView) view).setText(ServiceReportFragment.createIndentedText(context, studyDescription));
                        return true;
                    }
                } else if (columnIndex == cursor.getColumnIndex("DescriptionNext") ||
                        columnIndex == cursor.getColumnIndex("Hour") ||
                        columnIndex == cursor.getColumnIndex("HourNext")) {
                    // Null or empty text hides the view. Otherwise the view is made visible and
                    // false lets the default binding fill in the text.
                    if (cursor.isNull(columnIndex) ||
                            (cursor.getString(columnIndex)).length() == 0) {
                        view.setVisibility(View.GONE);
                        return true;
                    }
                    view.setVisibility(View.VISIBLE);
                } else if (columnIndex == cursor.getColumnIndex("BibleStudy")) {
                    // BibleStudy is never shown as text; it only shows or hides its view,
                    // depending on whether the value is 1.
                    view.setVisibility((cursor.getInt(columnIndex) == 1) ?
                            View.VISIBLE : View.GONE);
                    return true;
                }
                return false;
            }
        });
        return adapter;
    }

    /**
     * Suggestions for a name field: one line per row with the given column, indexed on it. The
     * query behind it returns only _id and that column.
     */
    public static CursorRowAdapter createNameAdapter(Context context, ReportHelper helper, String column) {
        // The column is passed twice: once as the only bound column into text1 and once as the
        // adapter's final argument.
        return new CursorRowAdapter(context, android.R.layout.simple_dropdown_item_1line, null,
                new String[]{column}, new int[]{android.R.id.text1}, 0, column);
    }
}
