/*
 * Holds int resource identifiers for the app's string resources, one constant per string name.
 * Code passes one of these numbers to an Android lookup such as Context.getString or
 * Resources.getText, which returns the text stored under that identifier for the current
 * configuration. The fields share no mutable state and need no order of calls. Each field is a
 * compile-time constant, so javac copies its value into every class that reads it. If a value here
 * changes, callers must be recompiled, or they keep the old number and fetch whatever text now
 * sits at it.
 */
package com.service.reports;

/**
 * The class is final and its only constructor is private, so it is never subclassed or
 * instantiated. It serves purely as a namespace for static int fields: writing R$string.com_yes
 * reads a constant and creates no object.
 */
public final class R$string {
    /**
     * Values rise in step with the field names in ASCII order, which puts capitalised names such
     * as this one before the lowercase abc_ group. The first value, 0x7f100000, prints as
     * 2131755008 in decimal logs. Every value here begins with 0x7f10, so the sign bit is clear
     * and all identifiers are positive and non-zero. Callers can therefore keep 0 as a "no string"
     * marker without colliding with any entry.
     */
    public static final int BibleStudies_edit = 0x7f100000;
    public static final int BibleStudies_list = 0x7f100001;
    public static final int DefaultS4SizeReports = 0x7f100002;
    public static final int Km_edit = 0x7f100003;
    public static final int Km_list = 0x7f100004;
    public static final int Miles_list = 0x7f100005;
    public static final int Placements_edit = 0x7f100006;
    public static final int Placements_list = 0x7f100007;
    public static final int ReturnVisits_edit = 0x7f100008;
    public static final int ReturnVisits_list = 0x7f100009;
    /**
     * The SMS_ prefix groups these entries only by name. The int values carry no link between
     * them, so code that needs every SMS_ string must list each constant itself. It cannot
     * discover them from a prefix or a numeric range.
     */
    public static final int SMS_BibleStudies = 0x7f10000a;
    public static final int SMS_Placements = 0x7f10000b;
    public static final int SMS_ReturnVisits = 0x7f10000c;
    public static final int SMS_Video = 0x7f10000d;
    public static final int SMS_hours = 0x7f10000e;
    public static final int SMS_month = 0x7f10000f;
    public static final int SMS_name = 0x7f100010;
    public static final int Video_edit = 0x7f100011;
    public static final int Video_list = 0x7f100012;
    /**
     * This field and the next differ only in the case of one letter. Java treats them as two
     * separate fields with two identifiers, 0x7f100013 and 0x7f100014. Uppercase 'A' (0x41) sorts
     * before lowercase 'a' (0x61), so this one comes first. Referring to the wrong spelling still
     * compiles but fetches a different entry.
     */
    public static final int WhatsApp = 0x7f100013;
    public static final int Whatsapp = 0x7f100014;
    /**
     * The abc_ entries share one numeric range with the app's own strings, and nothing in the
     * number separates them. A lookup treats all entries in this class the same way. Only the name
     * shows which group an identifier belongs to.
     */
    public static final int abc_action_bar_home_description = 0x7f100015;
    public static final int abc_action_bar_up_description = 0x7f100016;
    public static final int abc_action_menu_overflow_description = 0x7f100017;
    public static final int abc_action_mode_done = 0x7f100018;
    public static final int abc_activity_chooser_view_see_all = 0x7f100019;
    public static final int abc_activitychooserview_choose_application = 0x7f10001a;
    public static final int abc_capital_off = 0x7f10001b;
    public static final int abc_capital_on = 0x7f10001c;
    public static final int abc_menu_alt_shortcut_label = 0x7f10001d;
    public static final int abc_menu_ctrl_shortcut_label = 0x7f10001e;
    public static final int abc_menu_delete_shortcut_label = 0x7f10001f;
    public static final int abc_menu_enter_shortcut_label = 0x7f100020;
    public static final int abc_menu_function_shortcut_label = 0x7f100021;
    public static final int abc_menu_meta_shortcut_label = 0x7f100022;
    public static final int abc_menu_shift_shortcut_label = 0x7f100023;
    public static final int abc_menu_space_shortcut_label = 0x7f100024;
    public static final int abc_menu_sym_shortcut_label = 0x7f100025;
    public static final int abc_prepend_shortcut_label = 0x7f100026;
    public static final int abc_search_hint = 0x7f100027;
    public static final int abc_searchview_description_clear = 0x7f100028;
    public static final int abc_searchview_description_query = 0x7f100029;
    public static final int abc_searchview_description_search = 0x7f10002a;
    public static final int abc_searchview_description_submit = 0x7f10002b;
    public static final int abc_searchview_description_voice = 0x7f10002c;
    public static final int abc_shareactionprovider_share_with = 0x7f10002d;
    public static final int abc_shareactionprovider_share_with_application = 0x7f10002e;
    public static final int abc_toolbar_collapse_description = 0x7f10002f;
    public static final int androidx_startup = 0x7f100030;
    /**
     * Several base_ names repeat a com_ suffix: base_activityNotHandled and
     * com_activityNotHandled, base_notSave1 and com_notSave1, base_sep and com_sep. Each still has
     * its own identifier. Passing one where the other is expected returns whatever text is stored
     * under the number actually passed, not a shared value.
     */
    public static final int base_activityNotHandled = 0x7f100031;
    public static final int base_contact_developer = 0x7f100032;
    public static final int base_error = 0x7f100033;
    /**
     * base_notSave1 and base_notSave2 happen to be consecutive, 0x7f100034 and 0x7f100035. Code
     * must still name each constant rather than compute base_notSave1 + 1, because the sequence
     * does not step by one everywhere (see com_FileNotFound_2).
     */
    public static final int base_notSave1 = 0x7f100034;
    public static final int base_notSave2 = 0x7f100035;
    public static final int base_sep = 0x7f100036;
    public static final int com_BackupFailed = 0x7f100037;
    public static final int com_BackupFailed_storageQuotaExceeded1 = 0x7f100038;
    public static final int com_BackupFailed_storageQuotaExceeded2 = 0x7f100039;
    public static final int com_BackupNotFound_2 = 0x7f10003a;
    public static final int com_BackupRestored_2 = 0x7f10003b;
    public static final int com_BackupRestoring1_2 = 0x7f10003c;
    public static final int com_BackupRestoring2_2 = 0x7f10003d;
    public static final int com_BackupSaved_2 = 0x7f10003e;
    public static final int com_Canceled = 0x7f10003f;
    public static final int com_CantRead_2 = 0x7f100040;
    public static final int com_CantWrite_2 = 0x7f100041;
    public static final int com_Day = 0x7f100042;
    public static final int com_Detail_2 = 0x7f100043;
    public static final int com_Downloading = 0x7f100044;
    /**
     * The value jumps from 0x7f100044 (com_Downloading) to 0x7f100046 here, skipping one number.
     * So an identifier cannot be derived by adding an offset to a neighbouring field. Numbers
     * between listed values have no field in this class.
     */
    public static final int com_FileNotFound_2 = 0x7f100046;
    public static final int com_Group = 0x7f100047;
    public static final int com_Group_Without = 0x7f100048;
    public static final int com_Group_new = 0x7f100049;
    public static final int com_Help = 0x7f10004a;
    public static final int com_Invalid = 0x7f10004b;
    /**
     * The month entries follow alphabetical order, not calendar order: April is 0x7f10004c, August
     * 0x7f10004d, and January only 0x7f100050. Code that maps a month number to its name needs an
     * explicit table. For example, month 1 must map to com_MonthsJanuary_2, never to
     * com_MonthsApril_2 plus an index.
     */
    public static final int com_MonthsApril_2 = 0x7f10004c;
    public static final int com_MonthsAugust_2 = 0x7f10004d;
    public static final int com_MonthsDecember_2 = 0x7f10004e;
    public static final int com_MonthsFebruary_2 = 0x7f10004f;
    public static final int com_MonthsJanuary_2 = 0x7f100050;
    public static final int com_MonthsJuly_2 = 0x7f100051;
    public static final int com_MonthsJune_2 = 0x7f100052;
    public static final int com_MonthsMarch_2 = 0x7f100053;
    public static final int com_MonthsMay_2 = 0x7f100054;
    public static final int com_MonthsNovember_2 = 0x7f100055;
    public static final int com_MonthsOctober_2 = 0x7f100056;
    public static final int com_MonthsSeptember_2 = 0x7f100057;
    /**
     * com_NoBackupFound_2 and com_BackupNotFound_2 are separate entries with unrelated
     * identifiers, 0x7f100058 and 0x7f10003a. Similar wording in the names gives no guarantee that
     * the texts match, so a caller gets only the one it names.
     */
    public static final int com_NoBackupFound_2 = 0x7f100058;
    public static final int com_NoInternet = 0x7f100059;
    public static final int com_NoRecordFound = 0x7f10005a;
    public static final int com_NoRecordSelected = 0x7f10005b;
    public static final int com_NotAvailable = 0x7f10005c;
    public static final int com_OutOfMemory = 0x7f10005d;
    public static final int com_PermissionDenied_2 = 0x7f10005e;
    public static final int com_PermissionExternalStorage = 0x7f10005f;
    public static final int com_PermissionNeeded = 0x7f100060;
    public static final int com_PrefAboutAppsSummary_2 = 0x7f100061;
    public static final int com_PrefAboutAppsTitle_2 = 0x7f100062;
    public static final int com_PrefAboutCategory_2 = 0x7f100063;
    public static final int com_PrefAboutDeveloperSummary_2 = 0x7f100064;
    public static final int com_PrefAboutDeveloperTitle_2 = 0x7f100065;
    public static final int com_PrefAboutRateSummary_2 = 0x7f100066;
    public static final int com_PrefAboutRateTitle_2 = 0x7f100067;
    public static final int com_PrefAboutRecommendSummary_2 = 0x7f100068;
    public static final int com_PrefAboutRecommendTitle_2 = 0x7f100069;
    public static final int com_PrefAboutVersionTitle_2 = 0x7f10006a;
    public static final int com_PrefAppDonationSummary_2 = 0x7f10006b;
    public static final int com_PrefAppDonationTitle_2 = 0x7f10006c;
    public static final int com_PrefDBBackupAutoTitle_2 = 0x7f10006d;
    public static final int com_PrefDBBackupSummaryEmpty_2 = 0x7f10006e;
    public static final int com_PrefDBBackupSummaryNenhum_2 = 0x7f10006f;
    public static final int com_PrefDBBackupSummaryUltima_2 = 0x7f100070;
    public static final int com_PrefDBBackupTitle_2 = 0x7f100071;
    public static final int com_PrefDBBackupWarning1 = 0x7f100072;
    public static final int com_PrefDBBackupWarning2 = 0x7f100073;
    public static final int com_PrefDBBackupWarning3 = 0x7f100074;
    public static final int com_PrefDBLocalBackupAutoDisabled = 0x7f100075;
    public static final int com_PrefDBMakeSendEmailSummary = 0x7f100076;
    public static final int com_PrefDBMakeSendSummary_2 = 0x7f100077;
    public static final int com_PrefDBOnlineBackupAutoDisabled = 0x7f100078;
    public static final int com_PrefDBOnlineBackupSummary = 0x7f100079;
    public static final int com_PrefDBRestoreFile = 0x7f10007a;
    public static final int com_PrefDBRestoreFile_summary = 0x7f10007b;
    public static final int com_PrefDBRestoreMenuTitle = 0x7f10007c;
    public static final int com_PrefDBRestoreSummary = 0x7f10007d;
    public static final int com_PrefDBRestoreTitle_2 = 0x7f10007e;
    public static final int com_PrefDBSendTitle = 0x7f10007f;
    public static final int com_PrivacyPolicy_2 = 0x7f100080;
    public static final int com_PrivacyPolicy_TermsOfUse = 0x7f100081;
    public static final int com_RateMeMessage1_2 = 0x7f100082;
    public static final int com_RateMeMessage2_2 = 0x7f100083;
    public static final int com_Required = 0x7f100084;
    public static final int com_RestoreBackup = 0x7f100085;
    /**
     * Names ending in _2 are ordinary fields like the rest; the suffix changes neither their type
     * nor how they are looked up. com_Week_2 and com_Week_plural, for instance, are two distinct
     * identifiers fetched the same way.
     */
    public static final int com_RunBackground_Prevent_Notification_2 = 0x7f100086;
    public static final int com_RunBackground_Title_2 = 0x7f100087;
    public static final int com_RunBackground_xApp_2 = 0x7f100088;
    public static final int com_ShowMeetingScheduleApp_2 = 0x7f100089;
    public static final int com_ShowNewApp_2 = 0x7f10008a;
    public static final int com_ShowSecretaryScheduleApp_2 = 0x7f10008b;
    public static final int com_ShowServiceReportScheduleApp = 0x7f10008c;
    public static final int com_ShowTerritoryApp_2 = 0x7f10008d;
    public static final int com_ShowToolmapsApp_2 = 0x7f10008e;
    public static final int com_ShowWaterConsumptionApp_2 = 0x7f10008f;
    public static final int com_Success = 0x7f100090;
    public static final int com_Translate = 0x7f100091;
    public static final int com_TranslateFrom_2 = 0x7f100092;
    public static final int com_TranslateTo_2 = 0x7f100093;
    public static final int com_TryIt_2 = 0x7f100094;
    public static final int com_Updating = 0x7f100095;
    public static final int com_UploadingFile = 0x7f100096;
    public static final int com_VersionWhatsNew = 0x7f100097;
    public static final int com_Warning_2 = 0x7f100098;
    /**
     * The weekday names are also sorted alphabetically, and each short form sits directly before
     * its long form: Fri 0x7f100099, then Friday 0x7f10009a. Sunday (0x7f1000a0) lands in the
     * middle rather than at either end. An array indexed by day of week therefore has to list the
     * constants one by one.
     */
    public static final int com_WeekDaysFri_2 = 0x7f100099;
    public static final int com_WeekDaysFriday_2 = 0x7f10009a;
    public static final int com_WeekDaysMon_2 = 0x7f10009b;
    public static final int com_WeekDaysMonday_2 = 0x7f10009c;
    public static final int com_WeekDaysSat_2 = 0x7f10009d;
    public static final int com_WeekDaysSaturday_2 = 0x7f10009e;
    public static final int com_WeekDaysSun_2 = 0x7f10009f;
    public static final int com_WeekDaysSunday_2 = 0x7f1000a0;
    public static final int com_WeekDaysThu_2 = 0x7f1000a1;
    public static final int com_WeekDaysThursday_2 = 0x7f1000a2;
    public static final int com_WeekDaysTue_2 = 0x7f1000a3;
    public static final int com_WeekDaysTuesday_2 = 0x7f1000a4;
    public static final int com_WeekDaysWed_2 = 0x7f1000a5;
    public static final int com_WeekDaysWednesday_2 = 0x7f1000a6;
    /**
     * com_Week_2 comes after every com_WeekDays entry because '_' (0x5F) sorts after 'D' (0x44). A
     * shared prefix therefore does not keep related names next to each other.
     */
    public static final int com_Week_2 = 0x7f1000a7;
    /**
     * Despite the _plural suffix, this is a string entry in the same class as the others. It is
     * fetched with getString like any single string, not with the quantity-based plural lookup,
     * and it returns one fixed text whatever count the caller has.
     */
    public static final int com_Week_plural = 0x7f1000a8;
    public static final int com_activityNotHandled = 0x7f1000a9;
    public static final int com_address = 0x7f1000aa;
    public static final int com_all = 0x7f1000ab;
    public static final int com_alphabet = 0x7f1000ac;
    public static final int com_app_update = 0x7f1000ad;
    public static final int com_app_update_continue = 0x7f1000ae;
    public static final int com_cancelRecord_2 = 0x7f1000af;
    public static final int com_city = 0x7f1000b0;
    public static final int com_clear_2 = 0x7f1000b1;
    public static final int com_contact = 0x7f1000b2;
    public static final int com_contactConnect = 0x7f1000b3;
    public static final int com_contactDisconect = 0x7f1000b4;
    public static final int com_contactRefresh = 0x7f1000b5;
    public static final int com_contact_developer = 0x7f1000b6;
    public static final int com_contact_developer_issue = 0x7f1000b7;
    public static final int com_continue_2 = 0x7f1000b8;
    public static final int com_copied = 0x7f1000b9;
    public static final int com_dataReset_Warning = 0x7f1000ba;
    public static final int com_dataReset_prefEnabledTitle = 0x7f1000bb;
    public static final int com_dataReset_prefWarning = 0x7f1000bc;
    public static final int com_data_reset = 0x7f1000bd;
    public static final int com_date = 0x7f1000be;
    public static final int com_dateBegin = 0x7f1000bf;
    public static final int com_dateEnd = 0x7f1000c0;
    public static final int com_dateFrom = 0x7f1000c1;
    public static final int com_dateTo = 0x7f1000c2;
    public static final int com_date_plural = 0x7f1000c3;
    public static final int com_dateformat_system = 0x7f1000c4;
    public static final int com_deleteRecord_2 = 0x7f1000c5;
    public static final int com_deleteRecord_plural = 0x7f1000c6;
    public static final int com_description = 0x7f1000c7;
    public static final int com_disableRecord = 0x7f1000c8;
    public static final int com_disableRecord_plural = 0x7f1000c9;
    public static final int com_disabled = 0x7f1000ca;
    public static final int com_disabled_plural = 0x7f1000cb;
    public static final int com_dont_show_again_2 = 0x7f1000cc;
    public static final int com_drive_Connecting = 0x7f1000cd;
    public static final int com_emptylist_addRecord = 0x7f1000ce;
    public static final int com_enabledAutoBackupOnline1 = 0x7f1000cf;
    public static final int com_enabledAutoBackupOnline2 = 0x7f1000d0;
    public static final int com_error = 0x7f1000d1;
    public static final int com_errorFile = 0x7f1000d2;
    public static final int com_excel_file = 0x7f1000d3;
    public static final int com_excel_file_plural = 0x7f1000d4;
    public static final int com_export_PrefDBTitle = 0x7f1000d5;
    public static final int com_failed = 0x7f1000d6;
    public static final int com_favorite = 0x7f1000d7;
    public static final int com_favorite_add = 0x7f1000d8;
    public static final int com_favorite_added = 0x7f1000d9;
    public static final int com_favorite_plural = 0x7f1000da;
    public static final int com_favorite_remove = 0x7f1000db;
    public static final int com_favorite_removed = 0x7f1000dc;
    public static final int com_favorite_settingAs_plural = 0x7f1000dd;
    /**
     * com_file_Result_one and com_file_Result_other are two independent string identifiers.
     * Nothing in this class chooses between them. A caller reporting a number of files must test
     * the count itself and pass the matching constant.
     */
    public static final int com_file_Result_one = 0x7f1000de;
    public static final int com_file_Result_other = 0x7f1000df;
    public static final int com_file_created = 0x7f1000e0;
    public static final int com_fingerprint_icon_description = 0x7f1000e1;
    public static final int com_fingerprint_status_not_recognized = 0x7f1000e2;
    public static final int com_fingerprint_status_success = 0x7f1000e3;
    public static final int com_folder_notDefined = 0x7f1000e4;
    public static final int com_group_NotDefined = 0x7f1000e5;
    public static final int com_group_newEntry = 0x7f1000e6;
    public static final int com_home = 0x7f1000e7;
    public static final int com_import_Column = 0x7f1000e8;
    public static final int com_import_Failed_lines = 0x7f1000e9;
    public static final int com_import_Failed_one = 0x7f1000ea;
    public static final int com_import_Failed_other = 0x7f1000eb;
    public static final int com_import_Gender = 0x7f1000ec;
    public static final int com_import_Gender_MW = 0x7f1000ed;
    public static final int com_import_Importing = 0x7f1000ee;
    public static final int com_import_PrefDBHelpTitle = 0x7f1000ef;
    public static final int com_import_PrefDBSummary = 0x7f1000f0;
    public static final int com_import_PrefDBTitle = 0x7f1000f1;
    /**
     * The import result has three separate entries, com_import_ResultZero, com_import_Result_one
     * and com_import_Result_other, at 0x7f1000f2, 0x7f1000f3 and 0x7f1000f4. They cover counts of
     * zero, one and others only if the calling code branches on the count. Passing the wrong one
     * gives a grammatically mismatched message.
     */
    public static final int com_import_ResultZero = 0x7f1000f2;
    public static final int com_import_Result_one = 0x7f1000f3;
    public static final int com_import_Result_other = 0x7f1000f4;
    public static final int com_import_YesNo = 0x7f1000f5;
    /**
     * The howto steps rise as howto, howto1a, howto1b, howto2 … howto8 only because their names
     * sort that way. A name such as howto10 would sort between howto1b and howto2, so the numeric
     * order of identifiers cannot stand in for step order beyond what is listed here.
     */
    public static final int com_import_howto = 0x7f1000f6;
    public static final int com_import_howto1a = 0x7f1000f7;
    public static final int com_import_howto1b = 0x7f1000f8;
    public static final int com_import_howto2 = 0x7f1000f9;
    public static final int com_import_howto3 = 0x7f1000fa;
    public static final int com_import_howto4 = 0x7f1000fb;
    public static final int com_import_howto5 = 0x7f1000fc;
    public static final int com_import_howto6 = 0x7f1000fd;
    public static final int com_import_howto7 = 0x7f1000fe;
    public static final int com_import_howto8 = 0x7f1000ff;
    public static final int com_import_uniqueNumber = 0x7f100100;
    public static final int com_loading = 0x7f100101;
    public static final int com_menu_add = 0x7f100102;
    public static final int com_menu_close_2 = 0x7f100103;
    public static final int com_menu_delete = 0x7f100104;
    public static final int com_menu_disable = 0x7f100105;
    public static final int com_menu_edit = 0x7f100106;
    public static final int com_menu_export = 0x7f100107;
    public static final int com_menu_next = 0x7f100108;
    public static final int com_menu_open = 0x7f100109;
    public static final int com_menu_previous = 0x7f10010a;
    public static final int com_menu_select = 0x7f10010b;
    public static final int com_menu_selectall = 0x7f10010c;
    public static final int com_menu_send = 0x7f10010d;
    public static final int com_menu_sendbackup_2 = 0x7f10010e;
    public static final int com_menu_settings_2 = 0x7f10010f;
    public static final int com_menu_share = 0x7f100110;
    /**
     * The value jumps from 0x7f100110 (com_menu_share) to 0x7f100112, skipping one number. This is
     * another point where neighbouring identifiers are not exactly one apart.
     */
    public static final int com_menu_sort = 0x7f100112;
    public static final int com_menu_unselectall = 0x7f100113;
    public static final int com_month_2 = 0x7f100114;
    public static final int com_more = 0x7f100115;
    public static final int com_moreInformation_2 = 0x7f100116;
    public static final int com_nameFirst = 0x7f100117;
    public static final int com_nameLast = 0x7f100118;
    public static final int com_nameLast_useFirst = 0x7f100119;
    public static final int com_nameLast_useFirst_summary = 0x7f10011a;
    public static final int com_nameMiddle = 0x7f10011b;
    public static final int com_name_2 = 0x7f10011c;
    public static final int com_navigation_drawer_close = 0x7f10011d;
    public static final int com_navigation_drawer_open = 0x7f10011e;
    public static final int com_never_2 = 0x7f10011f;
    public static final int com_newFile = 0x7f100120;
    public static final int com_new_2 = 0x7f100121;
    public static final int com_new_folder = 0x7f100122;
    public static final int com_no = 0x7f100123;
    public static final int com_noAlarmPermission = 0x7f100124;
    public static final int com_noResults = 0x7f100125;
    public static final int com_notNow_2 = 0x7f100126;
    public static final int com_notSave1 = 0x7f100127;
    public static final int com_notSave2 = 0x7f100128;
    public static final int com_notes_2 = 0x7f100129;
    public static final int com_number = 0x7f10012a;
    public static final int com_options_2 = 0x7f10012b;
    /**
     * The period labels are ordered biannual, bimonthly, monthly, quarterly, weekly, yearly, which
     * is alphabetical and not by length of period. Code offering them in length order must arrange
     * the constants itself.
     */
    public static final int com_period_biannual = 0x7f10012c;
    public static final int com_period_bimonthly = 0x7f10012d;
    public static final int com_period_monthly = 0x7f10012e;
    public static final int com_period_quarterly = 0x7f10012f;
    public static final int com_period_weekly = 0x7f100130;
    public static final int com_period_yearly_2 = 0x7f100131;
    public static final int com_prefAddShortcut = 0x7f100132;
    public static final int com_prefConfCategory_2 = 0x7f100133;
    public static final int com_prefDBLocalCategory = 0x7f100134;
    public static final int com_prefDBLocalFolderTip_2 = 0x7f100135;
    public static final int com_prefDBLocalFolderTitle_2 = 0x7f100136;
    public static final int com_prefDBOnlineAccountDefaultOff = 0x7f100137;
    public static final int com_prefDBOnlineAccountDefaultTitle = 0x7f100138;
    public static final int com_prefDBOnlineAppFolderTitle = 0x7f100139;
    public static final int com_prefDBOnlineBackupClearSummary = 0x7f10013a;
    public static final int com_prefDBOnlineCategory_2 = 0x7f10013b;
    public static final int com_prefDBOnlineConfigTitle = 0x7f10013c;
    public static final int com_prefDBOnlineConfigTitle2 = 0x7f10013d;
    /**
     * com_prefDateFirstDayTitle and com_prefDateFormatTitle are adjacent only through sorting;
     * they share no numeric relation beyond being one apart here. Each must be referenced by name.
     */
    public static final int com_prefDateFirstDayTitle = 0x7f10013e;
    public static final int com_prefDateFormatTitle = 0x7f10013f;
    public static final int com_prefExportFolderTitle = 0x7f100140;
    public static final int com_prefExportTemplateFolder = 0x7f100141;
    public static final int com_prefExportTemplateFolder_Define = 0x7f100142;
    public static final int com_prefLanguageCategory_2 = 0x7f100143;
    public static final int com_prefLanguageTitle_2 = 0x7f100144;
    public static final int com_prefLanguageTranslateSummary = 0x7f100145;
    public static final int com_prefLanguageTranslateTitle_2 = 0x7f100146;
    public static final int com_record = 0x7f100147;
    public static final int com_recordsCount = 0x7f100148;
    public static final int com_reminder_permission = 0x7f100149;
    public static final int com_save = 0x7f10014a;
    public static final int com_security = 0x7f10014b;
    /**
     * The security pin texts (incorrect, insert, insert_fingerprint, new, new_confirm) each have
     * their own identifier. A screen that moves through these states must switch between constants
     * explicitly, because the identifiers encode no sequence of steps.
     */
    public static final int com_security_pin_incorrect = 0x7f10014c;
    public static final int com_security_pin_insert = 0x7f10014d;
    public static final int com_security_pin_insert_fingerprint = 0x7f10014e;
    public static final int com_security_pin_new = 0x7f10014f;
    public static final int com_security_pin_new_confirm = 0x7f100150;
    public static final int com_security_prefEnabledTitle = 0x7f100151;
    public static final int com_security_prefFingerprintTitle = 0x7f100152;
    public static final int com_security_prefTimelimitTitle = 0x7f100153;
    public static final int com_security_prefWarning = 0x7f100154;
    public static final int com_sep = 0x7f100155;
    public static final int com_sepHour_2 = 0x7f100156;
    public static final int com_serviceYear = 0x7f100157;
    public static final int com_shortcut_added = 0x7f100158;
    public static final int com_since = 0x7f100159;
    public static final int com_size = 0x7f10015a;
    public static final int com_street = 0x7f10015b;
    public static final int com_summaryOff_2 = 0x7f10015c;
    public static final int com_summaryOn_2 = 0x7f10015d;
    public static final int com_tapToManage = 0x7f10015e;
    public static final int com_tapToOpen = 0x7f10015f;
    public static final int com_thumbnails_update = 0x7f100160;
    public static final int com_time_date = 0x7f100161;
    public static final int com_time_hour = 0x7f100162;
    public static final int com_timelimit_minutes = 0x7f100163;
    public static final int com_timelimit_seconds = 0x7f100164;
    public static final int com_tip_2 = 0x7f100165;
    public static final int com_tryLater = 0x7f100166;
    public static final int com_try_again = 0x7f100167;
    public static final int com_try_again_later = 0x7f100168;
    public static final int com_view_grid = 0x7f100169;
    public static final int com_view_list = 0x7f10016a;
    public static final int com_year_2 = 0x7f10016b;
    public static final int com_yes = 0x7f10016c;
    /**
     * The common_google_play_services_ entries sit in the same table as the app's strings. A
     * getString call handles them the same way, so no identifier here tells library text apart
     * from application text.
     */
    public static final int common_google_play_services_enable_button = 0x7f10016d;
    public static final int common_google_play_services_enable_text = 0x7f10016e;
    public static final int common_google_play_services_enable_title = 0x7f10016f;
    public static final int common_google_play_services_install_button = 0x7f100170;
    public static final int common_google_play_services_install_text = 0x7f100171;
    public static final int common_google_play_services_install_title = 0x7f100172;
    public static final int common_google_play_services_notification_channel_name = 0x7f100173;
    public static final int common_google_play_services_notification_ticker = 0x7f100174;
    public static final int common_google_play_services_unknown_issue = 0x7f100175;
    public static final int common_google_play_services_unsupported_text = 0x7f100176;
    public static final int common_google_play_services_update_button = 0x7f100177;
    public static final int common_google_play_services_update_text = 0x7f100178;
    public static final int common_google_play_services_update_title = 0x7f100179;
    public static final int common_google_play_services_updating_text = 0x7f10017a;
    public static final int common_google_play_services_wear_update_text = 0x7f10017b;
    public static final int common_open_on_phone = 0x7f10017c;
    public static final int common_signin_button_text = 0x7f10017d;
    public static final int common_signin_button_text_long = 0x7f10017e;
    public static final int database_name = 0x7f10017f;
    /**
     * The es1_s4_ and es2_s4_ sets have the same eight suffixes, so matching entries are exactly 8
     * apart, for example es1_s4_Hours 0x7f100182 and es2_s4_Hours 0x7f10018a. That distance holds
     * only while both sets keep identical suffixes. Selecting a set is best done by naming each
     * constant, not by adding 8.
     */
    public static final int es1_s4_BibleStudies = 0x7f100180;
    public static final int es1_s4_Comments = 0x7f100181;
    public static final int es1_s4_Hours = 0x7f100182;
    public static final int es1_s4_Month = 0x7f100183;
    public static final int es1_s4_Name = 0x7f100184;
    public static final int es1_s4_Placements = 0x7f100185;
    public static final int es1_s4_ReturnVisits = 0x7f100186;
    public static final int es1_s4_Video = 0x7f100187;
    public static final int es2_s4_BibleStudies = 0x7f100188;
    public static final int es2_s4_Comments = 0x7f100189;
    public static final int es2_s4_Hours = 0x7f10018a;
    public static final int es2_s4_Month = 0x7f10018b;
    public static final int es2_s4_Name = 0x7f10018c;
    public static final int es2_s4_Placements = 0x7f10018d;
    public static final int es2_s4_ReturnVisits = 0x7f10018e;
    public static final int es2_s4_Video = 0x7f10018f;
    public static final int font_fontFamily_medium = 0x7f100190;
    public static final int gps_Toolmaps_install = 0x7f100191;
    public static final int gps_coordinates = 0x7f100192;
    public static final int gps_position = 0x7f100193;
    public static final int gps_position_clear = 0x7f100194;
    public static final int gps_position_cleared = 0x7f100195;
    public static final int gps_position_set = 0x7f100196;
    public static final int gps_useToolmaps = 0x7f100197;
    /**
     * The value jumps from 0x7f100197 (gps_useToolmaps) to 0x7f100199 here, skipping one number
     * again. Any code that assumes consecutive identifiers across a prefix boundary would land on
     * a number with no field in this class.
     */
    public static final int loc_BibleStudies_short = 0x7f100199;
    public static final int loc_BibleStudy = 0x7f10019a;
    public static final int loc_BibleStudy_added = 0x7f10019b;
    public static final int loc_BibleStudy_delete = 0x7f10019c;
    public static final int loc_BibleStudy_plural = 0x7f10019d;
    public static final int loc_InitialCall = 0x7f10019e;
    public static final int loc_Interested = 0x7f10019f;
    public static final int loc_Interested_Coworkers = 0x7f1001a0;
    public static final int loc_Interested_Family = 0x7f1001a1;
    public static final int loc_Interested_Neighbors = 0x7f1001a2;
    public static final int loc_Interested_Schoolmates = 0x7f1001a3;
    public static final int loc_Interested_deletings1 = 0x7f1001a4;
    public static final int loc_Interested_deletings2 = 0x7f1001a5;
    public static final int loc_Interested_plural = 0x7f1001a6;
    public static final int loc_Km = 0x7f1001a7;
    public static final int loc_Km_short = 0x7f1001a8;
    public static final int loc_Miles = 0x7f1001a9;
    public static final int loc_Miles_short = 0x7f1001aa;
    public static final int loc_NotInstaled = 0x7f1001ab;
    public static final int loc_Optional = 0x7f1001ac;
    public static final int loc_Placements = 0x7f1001ad;
    public static final int loc_Placements_short = 0x7f1001ae;
    public static final int loc_ReturnVisit = 0x7f1001af;
    public static final int loc_ReturnVisit_added = 0x7f1001b0;
    public static final int loc_ReturnVisit_delete = 0x7f1001b1;
    public static final int loc_ReturnVisit_last = 0x7f1001b2;
    public static final int loc_ReturnVisit_next = 0x7f1001b3;
    public static final int loc_ReturnVisit_plural = 0x7f1001b4;
    public static final int loc_ReturnVisits_short = 0x7f1001b5;
    public static final int loc_S4 = 0x7f1001b6;
    public static final int loc_S4_Excel_Off = 0x7f1001b7;
    public static final int loc_Student = 0x7f1001b8;
    public static final int loc_Student_plural = 0x7f1001b9;
    public static final int loc_TheocraticProjects = 0x7f1001ba;
    public static final int loc_TheocraticProjects_short = 0x7f1001bb;
    public static final int loc_Video = 0x7f1001bc;
    public static final int loc_Video_short = 0x7f1001bd;
    public static final int loc_Visit = 0x7f1001be;
    public static final int loc_activity = 0x7f1001bf;
    public static final int loc_add_help_BibleStudy1 = 0x7f1001c0;
    public static final int loc_add_help_BibleStudy2 = 0x7f1001c1;
    public static final int loc_app_name = 0x7f1001c2;
    public static final int loc_calculate = 0x7f1001c3;
    public static final int loc_calculate_time = 0x7f1001c4;
    public static final int loc_changedTo = 0x7f1001c5;
    public static final int loc_clearBibleStudies = 0x7f1001c6;
    public static final int loc_credit_granted = 0x7f1001c7;
    /**
     * loc_delay_hours_one and loc_delay_hours_one_other are two separate string identifiers
     * despite the shared stem. The longer name sorts after the shorter because it extends it,
     * which is why their values are consecutive.
     */
    public static final int loc_delay_hours_one = 0x7f1001c8;
    public static final int loc_delay_hours_one_other = 0x7f1001c9;
    public static final int loc_delete_publisher_zero = 0x7f1001ca;
    public static final int loc_dueAverageDay = 0x7f1001cb;
    public static final int loc_dueAverageMonth = 0x7f1001cc;
    public static final int loc_dueDays = 0x7f1001cd;
    public static final int loc_dueHours = 0x7f1001ce;
    public static final int loc_dueToday = 0x7f1001cf;
    public static final int loc_excel = 0x7f1001d0;
    public static final int loc_excel_export = 0x7f1001d1;
    public static final int loc_gps = 0x7f1001d2;
    public static final int loc_list_check = 0x7f1001d3;
    public static final int loc_me = 0x7f1001d4;
    public static final int loc_menu_complete = 0x7f1001d5;
    public static final int loc_menu_names = 0x7f1001d6;
    public static final int loc_nameNotFound1 = 0x7f1001d7;
    public static final int loc_nameNotFound2 = 0x7f1001d8;
    public static final int loc_none = 0x7f1001d9;
    public static final int loc_phoneHome = 0x7f1001da;
    public static final int loc_phoneMobile = 0x7f1001db;
    public static final int loc_phoneNumber = 0x7f1001dc;
    public static final int loc_phoneWork = 0x7f1001dd;
    public static final int loc_prefConfInterestedGroupsTitle = 0x7f1001de;
    public static final int loc_prefDistance_Km = 0x7f1001df;
    public static final int loc_prefDistance_Miles = 0x7f1001e0;
    public static final int loc_prefFields = 0x7f1001e1;
    public static final int loc_prefFields_Distance = 0x7f1001e2;
    public static final int loc_prefImportSummary = 0x7f1001e3;
    public static final int loc_prefImporting1 = 0x7f1001e4;
    public static final int loc_prefImporting2 = 0x7f1001e5;
    public static final int loc_publisher_no = 0x7f1001e6;
    /**
     * The reminder texts loc_remind_hour, loc_remind_hours and loc_remind_zero sort hour, hours,
     * zero, so the identifiers do not follow the counts they describe. A caller must pick one by
     * testing the count itself: zero, one, or more.
     */
    public static final int loc_remind_hour = 0x7f1001e7;
    public static final int loc_remind_hours = 0x7f1001e8;
    public static final int loc_remind_zero = 0x7f1001e9;
    public static final int loc_reminder = 0x7f1001ea;
    public static final int loc_report = 0x7f1001eb;
    public static final int loc_reportSubject = 0x7f1001ec;
    public static final int loc_report_plural = 0x7f1001ed;
    public static final int loc_returnVisit_to = 0x7f1001ee;
    public static final int loc_returnVisitsScheduled = 0x7f1001ef;
    public static final int loc_returnVisitsScheduled_Remove = 0x7f1001f0;
    public static final int loc_returnVisitsScheduled_Removing = 0x7f1001f1;
    public static final int loc_returnVisitsScheduled_not = 0x7f1001f2;
    public static final int loc_returnvisit_add_tooltip = 0x7f1001f3;
    public static final int loc_secretary_warning = 0x7f1001f4;
    public static final int loc_service = 0x7f1001f5;
    public static final int loc_serviceRecord = 0x7f1001f6;
    public static final int loc_turnOff_notification = 0x7f1001f7;
    public static final int online_backup_config = 0x7f1001f8;
    public static final int pdf_autosize = 0x7f1001f9;
    public static final int pdf_convertToPDF1 = 0x7f1001fa;
    public static final int pdf_convertToPDF2 = 0x7f1001fb;
    public static final int pdf_convertToPDF3 = 0x7f1001fc;
    public static final int pdf_hasNoField = 0x7f1001fd;
    public static final int pdf_notDefined = 0x7f1001fe;
    public static final int pdf_notRecognized_send = 0x7f1001ff;
    public static final int pdf_notRecognized_title = 0x7f100200;
    public static final int pdf_prefExportConfSize = 0x7f100201;
    public static final int pdf_prefExportConfSummary = 0x7f100202;
    public static final int pdf_prefExportConfTitle = 0x7f100203;
    public static final int pdf_prefExportPDFSummary1 = 0x7f100204;
    public static final int pdf_prefExportPDFSummary2 = 0x7f100205;
    public static final int pdf_prefExportResetSummary = 0x7f100206;
    public static final int pdf_prefExportResetTitle = 0x7f100207;
    /**
     * pdf_recommended_form1 through pdf_recommended_form6 run contiguously from 0x7f100208 to
     * 0x7f10020d. They are consecutive only because single digits sort in numeric order. A seventh
     * or tenth entry would not necessarily follow on, so indexed access should go through an
     * explicit list.
     */
    public static final int pdf_recommended_form1 = 0x7f100208;
    public static final int pdf_recommended_form2 = 0x7f100209;
    public static final int pdf_recommended_form3 = 0x7f10020a;
    public static final int pdf_recommended_form4 = 0x7f10020b;
    public static final int pdf_recommended_form5 = 0x7f10020c;
    public static final int pdf_recommended_form6 = 0x7f10020d;
    public static final int pub_GDPR = 0x7f10020e;
    public static final int pub_GDPR_1 = 0x7f10020f;
    public static final int pub_GDPR_2 = 0x7f100210;
    public static final int pub_GDPR_Europe = 0x7f100211;
    public static final int pub_Publisher = 0x7f100212;
    public static final int pub_Publisher_deletings1 = 0x7f100213;
    public static final int pub_Publisher_deletings2 = 0x7f100214;
    public static final int pub_Publisher_plural = 0x7f100215;
    public static final int pub_ServiceGroup = 0x7f100216;
    public static final int pub_ServiceGroup_plural = 0x7f100217;
    public static final int ref_sepHourEnd_2 = 0x7f100218;
    public static final int rpt_LegacyFields_pref = 0x7f100219;
    public static final int rpt_Pioneer = 0x7f10021a;
    public static final int rpt_PioneerAux = 0x7f10021b;
    public static final int rpt_PioneerAux_abrev = 0x7f10021c;
    public static final int rpt_PioneerReg = 0x7f10021d;
    public static final int rpt_PioneerReg_abrev = 0x7f10021e;
    public static final int rpt_PioneerSpe = 0x7f10021f;
    public static final int rpt_PioneerSpe_abrev = 0x7f100220;
    public static final int rpt_Pioneer_abrev = 0x7f100221;
    public static final int rpt_Publisher = 0x7f100222;
    /**
     * The rounding entries sort RoundContent1, RoundContent2, RoundDown, RoundNot,
     * RoundNotContent, RoundReport, RoundUp, Rounding. Rounding comes last because 'U' (0x55)
     * sorts before 'i' (0x69). Code showing them as choices should order them itself rather than
     * rely on identifier order.
     */
    public static final int rpt_RoundContent1 = 0x7f100223;
    public static final int rpt_RoundContent2 = 0x7f100224;
    public static final int rpt_RoundDown = 0x7f100225;
    public static final int rpt_RoundNot = 0x7f100226;
    public static final int rpt_RoundNotContent = 0x7f100227;
    public static final int rpt_RoundReport = 0x7f100228;
    public static final int rpt_RoundUp = 0x7f100229;
    public static final int rpt_Rounding = 0x7f10022a;
    public static final int rpt_RunBackground_Prevent_Timer = 0x7f10022b;
    public static final int rpt_S4_Excel = 0x7f10022c;
    public static final int rpt_S4_Tip = 0x7f10022d;
    public static final int rpt_S4_export = 0x7f10022e;
    public static final int rpt_S4_share = 0x7f10022f;
    public static final int rpt_SMS = 0x7f100230;
    public static final int rpt_SendReport = 0x7f100231;
    public static final int rpt_ServiceReport = 0x7f100232;
    public static final int rpt_SimpleText = 0x7f100233;
    public static final int rpt_TheocraticProjects_pref = 0x7f100234;
    public static final int rpt_TheocraticProjects_prefOn = 0x7f100235;
    public static final int rpt_Timer = 0x7f100236;
    /**
     * The value jumps from 0x7f100237 (rpt_Total) to 0x7f100239 (rpt_and), skipping one number.
     * Here too identifiers are not strictly consecutive.
     */
    public static final int rpt_Total = 0x7f100237;
    public static final int rpt_and = 0x7f100239;
    public static final int rpt_average = 0x7f10023a;
    public static final int rpt_credit = 0x7f10023b;
    public static final int rpt_delayed_1day = 0x7f10023c;
    public static final int rpt_email = 0x7f10023d;
    public static final int rpt_email_share = 0x7f10023e;
    public static final int rpt_email_short = 0x7f10023f;
    public static final int rpt_everyDay = 0x7f100240;
    public static final int rpt_goal = 0x7f100241;
    public static final int rpt_goal_pioneer = 0x7f100242;
    public static final int rpt_goal_result = 0x7f100243;
    public static final int rpt_goal_result_missed = 0x7f100244;
    public static final int rpt_goal_result_reached = 0x7f100245;
    public static final int rpt_ministry = 0x7f100246;
    public static final int rpt_ministry_abrev = 0x7f100247;
    public static final int rpt_perMonth = 0x7f100248;
    public static final int rpt_perYear = 0x7f100249;
    public static final int rpt_planned = 0x7f10024a;
    public static final int rpt_prefConfRemindReportOff = 0x7f10024b;
    public static final int rpt_prefConfRemindReportOn = 0x7f10024c;
    public static final int rpt_prefConfRemindReportPermission = 0x7f10024d;
    public static final int rpt_prefConfRemindReportTitle = 0x7f10024e;
    public static final int rpt_prefConfReports = 0x7f10024f;
    public static final int rpt_prefConfReports_tip = 0x7f100250;
    public static final int rpt_prefFields_NotUsed = 0x7f100251;
    public static final int rpt_prefReportsAttach = 0x7f100252;
    public static final int rpt_prefReportsMessage = 0x7f100253;
    /**
     * The message begin and end defaults are separate entries from the matching title entries, so
     * each piece of the message has its own identifier. Code assembling a message from these parts
     * must fetch each one individually.
     */
    public static final int rpt_prefReportsMessageBeginDefault = 0x7f100254;
    public static final int rpt_prefReportsMessageBeginTitle = 0x7f100255;
    public static final int rpt_prefReportsMessageEndDefault = 0x7f100256;
    public static final int rpt_prefReportsMessageEndTitle = 0x7f100257;
    public static final int rpt_prefReportsSend = 0x7f100258;
    public static final int rpt_prefReportsSendTextSummary2 = 0x7f100259;
    public static final int rpt_schedule = 0x7f10025a;
    public static final int rpt_secretary_app = 0x7f10025b;
    public static final int rpt_secretary_share = 0x7f10025c;
    public static final int rpt_tapToSend = 0x7f10025d;
    public static final int rpt_timeAhead = 0x7f10025e;
    public static final int rpt_timeDelayed = 0x7f10025f;
    public static final int rpt_timePaused = 0x7f100260;
    public static final int rpt_timeStarted = 0x7f100261;
    public static final int rpt_time_2 = 0x7f100262;
    public static final int rpt_time_hour_2_plural = 0x7f100263;
    public static final int rpt_time_minutes_2 = 0x7f100264;
    public static final int rpt_toPause = 0x7f100265;
    public static final int rpt_toStart = 0x7f100266;
    /**
     * The ru_s4_ set has BibleStudies, Comments, Hours, Placements, ReturnVisits and Video, but no
     * Month or Name entry. Code that builds a form by looking up the same suffix in each set must
     * handle those two suffixes for this set, since no field exists to reference.
     */
    public static final int ru_s4_BibleStudies = 0x7f100267;
    public static final int ru_s4_Comments = 0x7f100268;
    public static final int ru_s4_Hours = 0x7f100269;
    public static final int ru_s4_Placements = 0x7f10026a;
    public static final int ru_s4_ReturnVisits = 0x7f10026b;
    public static final int ru_s4_Video = 0x7f10026c;
    /**
     * The s4_23_ entries sort before the plain s4_ entries because '2' (0x32) comes before 'B'
     * (0x42). The s4_23_ set has a Ministry entry but no Placements, ReturnVisits or Video. The
     * plain s4_ set has Placements, ReturnVisits and Video but no Ministry.
     */
    public static final int s4_23_BibleStudies = 0x7f10026d;
    public static final int s4_23_Comments = 0x7f10026e;
    public static final int s4_23_Hours = 0x7f10026f;
    public static final int s4_23_Ministry = 0x7f100270;
    public static final int s4_23_Month = 0x7f100271;
    public static final int s4_23_Name = 0x7f100272;
    public static final int s4_BibleStudies = 0x7f100273;
    public static final int s4_Comments = 0x7f100274;
    public static final int s4_Hours = 0x7f100275;
    public static final int s4_Month = 0x7f100276;
    public static final int s4_Name = 0x7f100277;
    public static final int s4_Placements = 0x7f100278;
    public static final int s4_ReturnVisits = 0x7f100279;
    public static final int s4_Video = 0x7f10027a;
    public static final int search_menu_title = 0x7f10027b;
    /**
     * This is the highest value in the class, 0x7f10027c. Every identifier here lies between
     * 0x7f100000 and this value, but not every number in that range has a field.
     */
    public static final int status_bar_notification_info_overflow = 0x7f10027c;

    /**
     * This private constructor is the class's only one, so nothing outside it can create an
     * instance. Together with the final modifier, this confines use of R$string to its static
     * constants.
     */
    private R$string() {
    }
}
