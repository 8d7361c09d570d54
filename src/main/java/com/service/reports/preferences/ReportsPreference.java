package com.service.reports.preferences;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;

import app.prefs.PreferenceFileImporter;
import task.ReportTaskRunner;

import com.service.common.preferences.PreferenceBase;

import java.io.File;

/**
 * Wires the report settings: the channels the monthly report is sent on, their addresses and
 * the opening and closing text (all read by CardReport.loadSettings), and the S-4 forms. The PDF
 * form file is chosen from its entry, or when the form is turned on without one; a file is kept
 * only when it has form fields.
 */
public class ReportsPreference extends PreferenceBase {
    private static final String KEY_prefReportS4 = "prefReportS4";
    private static final int GET_S4_FILE = 20;
    private static final String[] TEXT_KEYS = {"prefReportsEmail", "prefReportsSMS", "prefReportsWhatsApp",
            "prefReportsMessageBegin", "prefReportsMessageEnd"};
    private static final String[] CHECK_KEYS = {"prefReportsSendEmail", "prefReportsSendSMS",
            "prefReportsSendWhatsApp", "prefReportsSendText", "prefReportS4Xls"};
    private CheckBoxPreference prefReportS4;
    private Preference prefReportS4File;

    public ReportsPreference(PreferenceActivity activity) {
        super(activity);
        LoadPreferences();
    }

    public ReportsPreference(PreferenceFragment fragment) {
        super(fragment);
        LoadPreferences();
    }

    private void LoadPreferences() {
        for (String key : CHECK_KEYS) {
            findPreference(key).setOnPreferenceChangeListener(getPrefBackupChangeListener());
        }
        // The texts show what is set as their summary.
        Preference.OnPreferenceChangeListener textListener = new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                preference.setSummary((String) newValue);
                backupManagerDataChanged();
                return true;
            }
        };
        for (String key : TEXT_KEYS) {
            EditTextPreference preference = (EditTextPreference) findPreference(key);
            preference.setSummary(preference.getText());
            preference.setOnPreferenceChangeListener(textListener);
        }

        prefReportS4 = (CheckBoxPreference) findPreference(KEY_prefReportS4);
        prefReportS4.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Switching on without a form file waits for one; onActivityResult checks the box
                // once the file is accepted.
                if (Boolean.TRUE.equals(newValue) && GetS4File(mActivity) == null) {
                    chooseS4File();
                    return false;
                }
                backupManagerDataChanged();
                return true;
            }
        });
        prefReportS4File = findPreference("prefReportS4File");
        setSummaryS4File();
        prefReportS4File.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                chooseS4File();
                return true;
            }
        });
    }

    private void chooseS4File() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/pdf");
        startActivityForResult(intent, GET_S4_FILE);
    }

    private void setSummaryS4File() {
        ReportTaskRunner.DocumentRef file = GetS4File(mActivity);
        if (file != null) {
            prefReportS4File.setSummary(file.getDisplayName(mContext));
        } else {
            prefReportS4File.setSummary(R.string.pdf_notDefined);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == GET_S4_FILE && resultCode == Activity.RESULT_OK
                && PreferenceFileImporter.importSettingsFile(this, data, "prefReportS4Uri", "prefReportS4File")) {
            prefReportS4.setChecked(true);
            setSummaryS4File();
        }
    }

    /**
     * The S-4 PDF form the user chose, or null when none is set.
     */
    public static ReportTaskRunner.DocumentRef GetS4File(Activity activity) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        String uri = preferences.getString("prefReportS4Uri", null);
        if (uri != null) {
            return new ReportTaskRunner.DocumentRef(Uri.parse(uri));
        }
        String path = preferences.getString("prefReportS4File", null);
        return path != null ? new ReportTaskRunner.DocumentRef(path) : null;
    }

    /**
     * The S-4 spreadsheet template, kept by the user in the export folder: "S-4_2023.xls" for
     * the simplified layout of the months without placements (exempt), "S-4.xls" for the classic
     * one. A folder given by its path may need the storage permission, which is asked for with
     * requestCode. A template that isn't there fails the caller's access check.
     */
    public static ReportTaskRunner.DocumentRef GetFileS4Excel(Activity activity, int requestCode, boolean exempt) {
        String name = exempt ? "S-4_2023.xls" : "S-4.xls";
        ReportTaskRunner.DocumentRef folder = ReportTaskRunner.createDocumentRef(activity);
        if (!folder.isContentUri()) {
            ReportTaskRunner.DocumentRef template = new ReportTaskRunner.DocumentRef(new File(folder.getFile(), name).getPath());
            template.allows(activity, requestCode);
            return template;
        }
        Uri tree = folder.getUri();
        Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree));
        try (Cursor cursor = activity.getContentResolver().query(children, new String[]{
                DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME}, null, null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                if (name.equals(cursor.getString(1))) {
                    return new ReportTaskRunner.DocumentRef(DocumentsContract.buildDocumentUriUsingTree(tree, cursor.getString(0)));
                }
            }
        } catch (Exception e) {
            // A folder that can't be listed any more holds no template.
        }
        return new ReportTaskRunner.DocumentRef(Uri.withAppendedPath(tree, name));
    }
}
