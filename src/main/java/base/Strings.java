/*
 * Collects the string resource ids used by AppUtils and the group dialogs into final int fields.
 * Each field is assigned once in the static block when the class is first touched. Callers hand
 * these ids to a Context or Resources lookup to get the text, and format the one-argument strings
 * there.
 */
package base;

import com.service.reports.R;

/**
 * Abstract, with only static members, so it is used through its fields and never instantiated.
 */
public abstract class Strings {
    /**
     * String resources of the common screens (AppUtils and the group dialogs). The ones marked
     * "%1$s" are formatted with one argument.
     */
    public static final int backgroundAppsHint;
    public static final int backgroundAppsMessage;
    public static final int backgroundAppsTitle;
    public static final int cannotOpenSettings;
    public static final int close;
    /**
     * confirmDeleteMessage and deleteItem point at different resources, so the confirmation text
     * and the delete caption are edited separately.
     */
    public static final int confirmDeleteMessage;
    /**
     * contactsTaskFinished points at the shared com_Success resource, not at a text of its own.
     */
    public static final int contactsTaskFinished;
    public static final int contactsTaskStarted;
    public static final int copiedToClipboard;
    public static final int deleteItem;
    public static final int dontAskAgain;
    public static final int dontShowAgain;
    public static final int fieldRequired;
    public static final int groupName;
    public static final int later;
    public static final int newGroup;
    public static final int noChangeLog;
    public static final int noNetwork;
    public static final int onlineBackupDetail;
    public static final int onlineBackupMessage;
    public static final int onlineBackupTitle;
    public static final int permissionDenied;
    public static final int permissionRationale;
    public static final int promoInstallHint;
    public static final int promoMeetingSchedule;
    public static final int promoSecretary;
    public static final int promoServiceReports;
    public static final int promoTerritories;
    public static final int promoTitle;
    public static final int promoToolmaps;
    public static final int promoWaterConsumption;
    public static final int rateDetail;
    public static final int rateMessage;
    public static final int rateTitle;
    public static final int translate;
    public static final int versionLabel;
    public static final int warningMessage;
    public static final int whatsNewTitle;

    static {
        // %1$s: the app's label.
        backgroundAppsHint = R.string.com_RunBackground_xApp_2;
        // %1$s: the hint above.
        backgroundAppsMessage = R.string.com_RunBackground_Prevent_Notification_2;
        backgroundAppsTitle = R.string.com_RunBackground_Title_2;
        cannotOpenSettings = R.string.com_activityNotHandled;
        close = R.string.com_menu_close_2;
        confirmDeleteMessage = R.string.com_deleteRecord_2;
        contactsTaskFinished = R.string.com_Success;
        contactsTaskStarted = R.string.com_thumbnails_update;
        copiedToClipboard = R.string.com_copied;
        // %1$s: the item, passed empty by the group dialog.
        deleteItem = R.string.com_menu_delete;
        // dontAskAgain and dontShowAgain map to two different resources.
        dontAskAgain = R.string.com_never_2;
        dontShowAgain = R.string.com_dont_show_again_2;
        fieldRequired = R.string.com_Required;
        groupName = R.string.com_Group;
        later = R.string.com_notNow_2;
        // newGroup and Texts.other both map to com_Group_new, so one edit changes the caption in
        // both places.
        newGroup = R.string.com_Group_new;
        // An empty change log shows the general no-results text.
        noChangeLog = R.string.com_noResults;
        noNetwork = R.string.com_NoInternet;
        // onlineBackupMessage maps to the resource ending in 1 and onlineBackupDetail to the one
        // ending in 2; keep that pairing when editing.
        onlineBackupDetail = R.string.com_enabledAutoBackupOnline2;
        onlineBackupMessage = R.string.com_enabledAutoBackupOnline1;
        onlineBackupTitle = R.string.com_prefDBOnlineCategory_2;
        permissionDenied = R.string.com_PermissionDenied_2;
        permissionRationale = R.string.com_PermissionNeeded;
        promoInstallHint = R.string.com_TryIt_2;
        promoMeetingSchedule = R.string.com_ShowMeetingScheduleApp_2;
        promoSecretary = R.string.com_ShowSecretaryScheduleApp_2;
        promoServiceReports = R.string.com_ShowServiceReportScheduleApp;
        promoTerritories = R.string.com_ShowTerritoryApp_2;
        promoTitle = R.string.com_ShowNewApp_2;
        promoToolmaps = R.string.com_ShowToolmapsApp_2;
        promoWaterConsumption = R.string.com_ShowWaterConsumptionApp_2;
        rateDetail = R.string.com_RateMeMessage2_2;
        rateMessage = R.string.com_RateMeMessage1_2;
        rateTitle = R.string.com_PrefAboutRateTitle_2;
        translate = R.string.com_Translate;
        // %1$s: the version of a change-log entry.
        versionLabel = R.string.version_label;
        warningMessage = R.string.com_Warning_2;
        whatsNewTitle = R.string.com_VersionWhatsNew;
    }
}
