package com.service.common.preferences;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.provider.ContactsContract;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import table.TableDocument;
import task.ReportTaskRunner;

import com.service.common.CommonUtils;
import com.service.common.widgets.ButtonContact;
import com.service.reports.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * A settings screen of spreadsheet imports. Each ImportItem gets an entry; a tap shows how the
 * sheet must be laid out (the item's iStringBuilder), then asks for the file, reads the first
 * sheet on a worker thread through the subclass's OnClickImportListener while a progress dialog
 * counts the rows, and ends with the number of rows imported and failed. An item whose import
 * reads contacts asks READ_CONTACTS first.
 */
public abstract class ImportPreferenceBase extends PreferenceBase {
    private static final int REQUEST_FILE = 4000;
    private static final int REQUEST_CONTACTS = 4100;
    private List<ImportItem> items = new ArrayList<>();

    public ImportPreferenceBase(PreferenceActivity activity) {
        super(activity);
        LoadPreferences();
    }

    public ImportPreferenceBase(PreferenceFragment fragment) {
        super(fragment);
        LoadPreferences();
    }

    public abstract OnClickImportListener GetImportListener();

    public abstract List<ImportItem> getItemsToImport();

    public abstract List<iStringBuilder> getHowToImport();

    /**
     * One entry per item, under the item's key: the XML may hold it, else it is added.
     */
    protected void LoadPreferences() {
        items = getItemsToImport();
        for (int i = 0; i < items.size(); i++) {
            final int index = i;
            ImportItem item = items.get(i);
            Preference preference = findPreference(item.key);
            if (preference == null) {
                preference = new Preference(mContext);
                preference.setKey(item.key);
                preference.setTitle(item.titleRes);
                preference.setSummary(R.string.com_import_PrefDBSummary);
                getPreferenceScreen().addPreference(preference);
            }
            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    showHowTo(index);
                    return true;
                }
            });
        }
    }

    private void showHowTo(final int index) {
        new AlertDialog.Builder(mActivity)
                .setTitle(R.string.com_import_PrefDBHelpTitle)
                .setMessage(getHowToImport().get(index).toString())
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        chooseFile(index);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void chooseFile(int index) {
        if (items.get(index).readsContacts && ContextCompat.checkSelfPermission(mContext,
                Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.READ_CONTACTS},
                    REQUEST_CONTACTS + index);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"application/vnd.ms-excel", "application/octet-stream"});
        startActivityForResult(intent, REQUEST_FILE + index);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        int index = requestCode - REQUEST_CONTACTS;
        if (index >= 0 && index < items.size() && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            chooseFile(index);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        int index = requestCode - REQUEST_FILE;
        if (index >= 0 && index < items.size() && resultCode == Activity.RESULT_OK
                && data != null && data.getData() != null) {
            runImport(items.get(index), new ReportTaskRunner.DocumentRef(data.getData()));
        }
    }

    private void runImport(final ImportItem item, final ReportTaskRunner.DocumentRef document) {
        final Activity activity = mActivity;
        final ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setMessage(activity.getString(R.string.com_import_Importing));
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.show();
        final ProgressImport progress = new ProgressImport(activity, dialog);
        final OnClickImportListener listener = GetImportListener();
        new Thread(new Runnable() {
            @Override
            public void run() {
                listener.onClick(document, item.id, 0, progress);
                progress.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss();
                        progress.showResult();
                    }
                });
            }
        }).start();
    }

    /**
     * Opens the other app, whose own export hands its data over.
     */
    public static void callImport(Activity activity, PreferenceFragment fragment, String packageName) {
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) {
            return;
        }
        if (fragment != null) {
            fragment.startActivity(intent);
        } else {
            activity.startActivity(intent);
        }
    }

    /**
     * The lookup URI of the contact with this e-mail address, else with this phone number; null
     * when there is none (or contacts can't be read).
     */
    public static String getContactUri(Context context, String email, String phone) {
        String uri = null;
        if (!TextUtils.isEmpty(email)) {
            uri = findContact(context, Uri.withAppendedPath(ContactsContract.CommonDataKinds.Email.CONTENT_FILTER_URI,
                    Uri.encode(email)), ContactsContract.CommonDataKinds.Email.CONTACT_ID, ContactsContract.CommonDataKinds.Email.LOOKUP_KEY);
        }
        return uri != null ? uri : findByPhone(context, phone);
    }

    /**
     * The contact with this lookup key (uid) first, then the first of the numbers that belongs
     * to a contact.
     */
    public static String getContactUri(Context context, String uid, String phone, String mobile, String whatsApp) {
        if (!TextUtils.isEmpty(uid)) {
            try {
                Uri lookup = ContactsContract.Contacts.lookupContact(context.getContentResolver(),
                        Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, uid));
                if (lookup != null) {
                    return ContactsContract.Contacts.getLookupUri(context.getContentResolver(), lookup).toString();
                }
            } catch (Exception e) {
                // An unknown key falls through to the numbers.
            }
        }
        for (String number : new String[]{phone, mobile, whatsApp}) {
            String uri = findByPhone(context, number);
            if (uri != null) {
                return uri;
            }
        }
        return null;
    }

    private static String findByPhone(Context context, String phone) {
        if (TextUtils.isEmpty(phone)) {
            return null;
        }
        return findContact(context, Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phone)),
                ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.LOOKUP_KEY);
    }

    private static String findContact(Context context, Uri filter, String idColumn, String lookupColumn) {
        try (Cursor cursor = context.getContentResolver().query(filter, new String[]{idColumn, lookupColumn},
                null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return ContactsContract.Contacts.getLookupUri(cursor.getLong(0), cursor.getString(1)).toString();
            }
        } catch (Exception e) {
            // No permission or no contacts provider: no contact.
        }
        return null;
    }

    /**
     * A phone number from a sheet cell: trimmed, and without the ".0" a number cell reads with.
     */
    public static String getPhoneNumber(String cell) {
        if (cell == null) {
            return "";
        }
        String number = cell.trim();
        return number.endsWith(".0") ? number.substring(0, number.length() - 2) : number;
    }

    public static String getPhotoUri(Context context, String contactUri) {
        if (TextUtils.isEmpty(contactUri)) {
            return null;
        }
        Uri thumbnail = ButtonContact.getThumbnailUri(context, Uri.parse(contactUri));
        return thumbnail != null ? thumbnail.toString() : null;
    }

    /**
     * The date in a cell, written in the device's date format or as year-month-day; an empty
     * date when the cell is blank or holds no date.
     */
    public static CommonUtils.DateValue getValueDate(Context context, TableDocument.TableView.TableRow row, int column) {
        String text = row.getString(column, "").trim();
        if (text.isEmpty()) {
            return new CommonUtils.DateValue();
        }
        DateFormat[] formats = {android.text.format.DateFormat.getDateFormat(context),
                new SimpleDateFormat("yyyy-MM-dd", Locale.US), DateFormat.getDateInstance(DateFormat.SHORT)};
        for (DateFormat format : formats) {
            try {
                format.setLenient(false);
                Date date = format.parse(text);
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                return new CommonUtils.DateValue(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH));
            } catch (ParseException e) {
                // Try the next format.
            }
        }
        return new CommonUtils.DateValue();
    }

    /**
     * One import the screen offers. id is what the import listener gets as whatId; readsContacts
     * asks READ_CONTACTS before the file is chosen.
     */
    public static class ImportItem {
        final int id;
        final int titleRes;
        final String key;
        final boolean readsContacts;

        public ImportItem(int id, int titleRes, String key) {
            this(id, titleRes, key, false);
        }

        public ImportItem(int id, int titleRes, String key, boolean readsContacts) {
            this.id = id;
            this.titleRes = titleRes;
            this.key = key;
            this.readsContacts = readsContacts;
        }
    }

    /**
     * Runs one import on the worker thread and returns when it is done.
     */
    public interface OnClickImportListener {
        void onClick(ReportTaskRunner.DocumentRef document, int whatId, int tableIndex, ProgressImport progress);
    }

    /**
     * Counts of one import: rows read (Performstep, once per row), imported and failed.
     */
    public static class ProgressImport {
        public int Imported = 0;
        private int processed = 0;
        private final List<Integer> failedRows = new ArrayList<>();
        private final Activity activity;
        private final ProgressDialog dialog;
        private final Handler handler = new Handler(Looper.getMainLooper());

        ProgressImport(Activity activity, ProgressDialog dialog) {
            this.activity = activity;
            this.dialog = dialog;
        }

        public void addRowFailed(TableDocument.TableView.TableRow row) {
            // Rows are counted from 1, as the spreadsheet shows them.
            failedRows.add(processed + 1);
        }

        public void Performstep() {
            processed++;
            final int count = processed;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    dialog.setMessage(activity.getString(R.string.com_import_Importing) + " " + count);
                }
            });
        }

        void showResult() {
            StringBuilder message = new StringBuilder();
            if (Imported == 0) {
                message.append(activity.getString(R.string.com_import_ResultZero));
            } else {
                message.append(activity.getString(Imported == 1 ? R.string.com_import_Result_one
                        : R.string.com_import_Result_other, Imported));
            }
            if (!failedRows.isEmpty()) {
                message.append("\n\n").append(activity.getString(failedRows.size() == 1 ? R.string.com_import_Failed_one
                        : R.string.com_import_Failed_other, failedRows.size()));
                message.append('\n').append(activity.getString(R.string.com_import_Failed_lines))
                        .append(' ').append(TextUtils.join(", ", failedRows));
            }
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.com_import_PrefDBTitle)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }
    }

    /**
     * The help text of one import: a title, then one line per sheet column in order ("Column A:
     * ..."), with short notes in brackets after a column and longer notes on their own line.
     */
    public static class iStringBuilder {
        private final Context context;
        private final StringBuilder text = new StringBuilder();
        private int columns = 0;

        public iStringBuilder(Context context) {
            this.context = context;
        }

        public iStringBuilder appendTitle(int titleRes) {
            text.append(context.getString(titleRes)).append('\n');
            return this;
        }

        public iStringBuilder appendColumn(int nameRes) {
            String letter = String.valueOf((char) ('A' + columns++));
            text.append('\n').append(context.getString(R.string.com_import_Column)).append(' ').append(letter)
                    .append(": ").append(context.getString(nameRes));
            return this;
        }

        public iStringBuilder appendInfo(int infoRes) {
            text.append(" (").append(context.getString(infoRes)).append(')');
            return this;
        }

        public iStringBuilder appendYesNo() {
            text.append(" (").append(context.getString(R.string.com_import_YesNo)).append(')');
            return this;
        }

        public iStringBuilder appendInfoLong(int infoRes) {
            text.append("\n    ").append(context.getString(infoRes));
            return this;
        }

        @Override
        public String toString() {
            return text.toString();
        }
    }
}
