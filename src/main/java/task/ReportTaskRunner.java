package task;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.service.common.CommonUtils;
import com.service.reports.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import notifications.NotificationHelper;
import table.CellFormatter;
import table.CursorColumnMapper;
import table.TableDocument;
import table.TableDocument.Style;
import table.TableDocument.TableView;
import table.TableDocument.TableView.CellBuilder;
import table.TableDocument.TableView.ColumnSpec;
import util.ErrorLogger;

/**
 * Writes the export files (spreadsheet tables, the places document), hands them on as the
 * ReportCallback says, and copies files for backup and restore. The exports run on a worker
 * thread: everything here is synchronous and posts what touches the screen to the main thread.
 */
public final class ReportTaskRunner {

    /**
     * What happens to an export: Export keeps it in the export folder and posts a notification
     * that opens it; Share and Send hand it to another app through the share sheet.
     */
    public enum ReportCallback {
        Export, Share, Send
    }

    private static final String AUTHORITY = "com.service.reports.fileprovider";
    private static final String CHANNEL = "ServiceReports+";
    // The title and subtitle are on rows 0 and 1 and the headings on row 5, so that the data
    // starts on row 6, where ReportFragment's totals start their sums.
    private static final int HEADING_ROW = 5;
    // characters of column width per unit of a column's relative width
    private static final int WIDTH_UNIT = 6;

    private ReportTaskRunner() {
    }

    public static void exportPlaces(ReportCallback callback, String content, Activity activity, String title, String subtitle,
                                    int notificationId, int smallIcon, Bitmap largeIcon, String channelId) throws IOException {
        DocumentRef target = resolveCallback(callback);
        OutputStream out = target.createOutputStream(activity, sanitizeFileName(title + " " + subtitle) + ".kml");
        try {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        } finally {
            out.close();
        }
        sendResult(callback, target.asUri(), activity, title, subtitle, notificationId, smallIcon, largeIcon, channelId);
    }

    public static void exportTable(ReportCallback callback, Cursor cursor, CursorColumnMapper columns, Activity activity, String title,
                                   String subtitle, int notificationId, int smallIcon, Bitmap largeIcon, String channelId) throws IOException {
        createReport(callback, cursor, columns, null, null, activity, title, subtitle, notificationId, smallIcon, largeIcon, channelId);
    }

    /**
     * Writes the table and hands it on. extra is null at every caller and not used.
     */
    public static void createReport(ReportCallback callback, Cursor cursor, CursorColumnMapper columns, Object extra, CellFormatter formatter,
                                    Activity activity, String title, String subtitle, int notificationId, int smallIcon, Bitmap largeIcon,
                                    String channelId) throws IOException {
        Uri uri = createReportUri(activity, resolveCallback(callback), extra, title, subtitle, cursor, columns, formatter);
        sendResult(callback, uri, activity, title, subtitle, notificationId, smallIcon, largeIcon, channelId);
    }

    /**
     * Writes the table into the target as an XLS file named after the title and subtitle, and
     * returns its Uri. Title and subtitle head the sheet, then come the column headings, a row per
     * cursor row and, with a formatter, a totals row.
     */
    public static Uri createReportUri(Activity activity, DocumentRef target, Object extra, String title, String subtitle,
                                      Cursor cursor, CursorColumnMapper columns, CellFormatter formatter) throws IOException {
        TableDocument document = new TableDocument();
        TableView table = document.addTable(sheetName(title));
        Style bold = table.newStyle();
        bold.bold = true;
        CellBuilder builder = table.newBuilder(0);
        builder.textCell(0, title).setStyle(bold);
        builder.rowIndex = 1;
        builder.textCell(0, subtitle);
        builder.rowIndex = HEADING_ROW;
        for (ColumnSpec spec : columns.getColumns()) {
            table.setColumnWidth(spec.index, Math.round(spec.width * WIDTH_UNIT));
            builder.textCell(spec.index, spec.title).setStyle(bold);
            if (formatter != null) {
                formatter.prepareColumn(table, cursor, spec.field, spec, builder);
            }
        }
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            builder.rowIndex++;
            for (ColumnSpec spec : columns.getColumns()) {
                if (formatter == null || !formatter.writeCell(table, cursor, spec.field, spec.index, builder)) {
                    writeValue(activity, cursor, spec, builder);
                }
            }
        }
        if (formatter != null) {
            builder.rowIndex++;
            for (ColumnSpec spec : columns.getColumns()) {
                formatter.afterCell(table, cursor, spec.field, spec.index, builder);
            }
        }
        String name = subtitle == null || subtitle.isEmpty() ? title : title + " " + subtitle;
        return target.save(activity, document, name);
    }

    private static void writeValue(Context context, Cursor cursor, ColumnSpec spec, CellBuilder builder) {
        // a Year column (YearNext...) stands for the date of its Year, Month and Day columns
        String column = cursor.getColumnName(spec.field);
        if (column.startsWith("Year") && cursor.getColumnIndex("Day" + column.substring(4)) >= 0) {
            if (!cursor.isNull(spec.field)) {
                CommonUtils.DateValue date = new CommonUtils.DateValue(cursor, column.substring(4));
                // a month header row has no day and shows its month, as the list's header does
                builder.textCell(spec.index, date.day == 0 ? date.getMonthName(context) : date.getLabel(context));
            }
            return;
        }
        switch (cursor.getType(spec.field)) {
            case Cursor.FIELD_TYPE_INTEGER:
                builder.numberCell(spec.index, cursor.getLong(spec.field));
                break;
            case Cursor.FIELD_TYPE_FLOAT:
                builder.numberCell(spec.index, cursor.getDouble(spec.field));
                break;
            case Cursor.FIELD_TYPE_STRING:
                builder.textCell(spec.index, cursor.getString(spec.field));
                break;
            default:
                // null and blob values leave the cell empty
                break;
        }
    }

    // A sheet name holds at most 31 characters and none of []:*?/\
    private static String sheetName(String title) {
        String name = title == null ? "" : title.replaceAll("[\\[\\]:*?/\\\\]", " ").trim();
        name = name.length() > 31 ? name.substring(0, 31) : name;
        return name.isEmpty() ? "Sheet1" : name;
    }

    /**
     * Where the files of a callback go: the export folder for Export, a share folder in the cache
     * for Share and Send. It is found when it is first used.
     */
    public static DocumentRef resolveCallback(ReportCallback callback) {
        return new DocumentRef(callback);
    }

    /**
     * Hands an export on: Export posts a notification that opens it, Share and Send start the share
     * sheet with it (recipients, if any, become the e-mail addresses). A null Uri, a failed
     * export, hands on nothing.
     */
    public static void sendResult(ReportCallback callback, Uri uri, final Activity activity, String title, String subtitle,
                                  int notificationId, int smallIcon, Bitmap largeIcon, String channelId, String... recipients) {
        if (uri == null) {
            return;
        }
        Uri shared = shareable(activity, uri);
        String type = mimeType(activity, shared);
        if (callback == ReportCallback.Export) {
            Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(shared, type)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent open = PendingIntent.getActivity(activity, notificationId, view,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            new NotificationHelper.NotificationBuilder(activity, channel(activity, channelId))
                    .setContentTitle(title).setContentText(subtitle).setSmallIcon(smallIcon).setLargeIcon(largeIcon)
                    .setContentIntent(open).setAutoCancel(true).show(activity, notificationId);
        } else {
            Intent send = new Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_STREAM, shared)
                    .putExtra(Intent.EXTRA_SUBJECT, title).putExtra(Intent.EXTRA_TEXT, subtitle)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            if (recipients.length > 0) {
                send.putExtra(Intent.EXTRA_EMAIL, recipients);
            }
            final Intent chooser = Intent.createChooser(send, title);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.startActivity(chooser);
                }
            });
        }
    }

    private static NotificationChannel channel(Context context, String channelId) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return null;
        }
        return context.getSystemService(NotificationManager.class).getNotificationChannel(channelId);
    }

    // Another app can read a file only through the file provider: a file outside its folders is
    // copied to the share folder first.
    private static Uri shareable(Context context, Uri uri) {
        if (!ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri;
        }
        File file = new File(uri.getPath());
        try {
            return FileProvider.getUriForFile(context, AUTHORITY, file);
        } catch (IllegalArgumentException e) {
            File copy = new File(shareFolder(context), file.getName());
            copy.getParentFile().mkdirs();
            if (!copyFile(file, copy, context, false)) {
                return uri;
            }
            return FileProvider.getUriForFile(context, AUTHORITY, copy);
        }
    }

    private static String mimeType(Context context, Uri uri) {
        String type = context.getContentResolver().getType(uri);
        if (type == null) {
            type = mimeType(uri.getLastPathSegment());
        }
        return type;
    }

    private static String mimeType(String fileName) {
        String name = fileName == null ? "" : fileName.toLowerCase();
        if (name.endsWith(".xls")) {
            return "application/vnd.ms-excel";
        }
        if (name.endsWith(".kml")) {
            return "application/vnd.google-earth.kml+xml";
        }
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(Uri.encode(name)));
        return type == null ? "application/octet-stream" : type;
    }

    /**
     * The export folder chosen in the settings: a document tree (prefExportXlsUri), a folder path
     * (prefExportXlsFolder), or else the app's own files folder.
     */
    public static DocumentRef createDocumentRef(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String tree = prefs.getString("prefExportXlsUri", "");
        if (!tree.isEmpty()) {
            return new DocumentRef(Uri.parse(tree));
        }
        String folder = prefs.getString("prefExportXlsFolder", "");
        if (!folder.isEmpty()) {
            return DocumentRef.folder(new File(folder));
        }
        File files = context.getExternalFilesDir(null);
        return DocumentRef.folder(files != null ? files : context.getFilesDir());
    }

    private static File shareFolder(Context context) {
        return new File(context.getCacheDir(), "shared");
    }

    /**
     * The export folder as a path, for its summary in the settings.
     */
    public static File getFolderHelper(Context context) {
        DocumentRef ref = createDocumentRef(context);
        return ref.file != null ? ref.file : new File(DocumentsContract.getTreeDocumentId(ref.uri));
    }

    /**
     * Picks the export folder: the result's Uri is kept under uriKey (PreferenceBase does that).
     * The picker opens in the folder chosen before.
     */
    public static Intent createFileChooserIntent(Context context, String uriKey, String folderKey, String title) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        String current = PreferenceManager.getDefaultSharedPreferences(context).getString(uriKey, "");
        if (!current.isEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.parse(current));
        }
        intent.putExtra(Intent.EXTRA_TITLE, title);
        return intent;
    }

    /**
     * The channel of the app's own notifications.
     */
    public static String getSource(Context context) {
        NotificationHelper.createChannel(context, CHANNEL, R.string.loc_app_name);
        return CHANNEL;
    }

    /**
     * Files are picked through the document picker (there from API 19 on), which gives a content
     * Uri.
     */
    public static boolean usesContentUri() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    /**
     * From Android 10 on, an app can't open other apps' files by their path.
     */
    public static boolean isFileAccessRestricted() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    /**
     * A file name without the characters that file systems refuse.
     */
    public static String sanitizeFileName(String name) {
        String clean = name == null ? "" : name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
        return clean.isEmpty() ? "report" : clean;
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // nothing left to do with a stream that fails to close
            }
        }
    }

    private static void report(IOException e, Context context, boolean showErrors) {
        if (showErrors) {
            ErrorLogger.showError(e, context);
        } else {
            ErrorLogger.logException(e, context);
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    /**
     * Copies the stream to the file; the stream is left open. A failure is shown when showErrors
     * is set, else only logged.
     */
    public static boolean copyStream(InputStream in, File target, Context context, boolean showErrors) {
        OutputStream out = null;
        try {
            out = new FileOutputStream(target);
            copy(in, out);
            out.close();
            return true;
        } catch (IOException e) {
            closeQuietly(out);
            report(e, context, showErrors);
            return false;
        }
    }

    public static boolean copyFile(File source, File target, Context context, boolean showErrors) {
        InputStream in = null;
        try {
            in = new FileInputStream(source);
        } catch (FileNotFoundException e) {
            report(e, context, showErrors);
            return false;
        }
        try {
            return copyStream(in, target, context, showErrors);
        } finally {
            closeQuietly(in);
        }
    }

    public static boolean copyBytes(ByteArrayOutputStream bytes, File target, Context context, boolean showErrors) {
        return copyStream(new ByteArrayInputStream(bytes.toByteArray()), target, context, showErrors);
    }

    public static boolean copyToUri(File source, Uri target, Context context, boolean showErrors) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(source);
            out = context.getContentResolver().openOutputStream(target, "wt");
            if (out == null) {
                throw new FileNotFoundException(target.toString());
            }
            copy(in, out);
            out.close();
            return true;
        } catch (IOException e) {
            closeQuietly(out);
            report(e, context, showErrors);
            return false;
        } finally {
            closeQuietly(in);
        }
    }

    /**
     * A file, a folder or a content document (a document tree is a folder), read or written
     * through the context.
     */
    public static class DocumentRef {
        private Uri uri;
        private File file;
        private boolean isFolder;
        // until first used, the callback whose folder this is
        private ReportCallback callback;
        // the document last written, as another app can open it
        private Uri written;
        // a local copy of a content document, made for getPath
        private File copy;

        public DocumentRef(Uri uri) {
            this.uri = uri;
        }

        public DocumentRef(String path) {
            this.file = new File(path);
        }

        DocumentRef(ReportCallback callback) {
            this.callback = callback;
        }

        static DocumentRef folder(File folder) {
            DocumentRef ref = new DocumentRef(folder.getPath());
            ref.isFolder = true;
            return ref;
        }

        private DocumentRef resolve(Context context) {
            if (callback != null) {
                DocumentRef target = callback == ReportCallback.Export ? createDocumentRef(context) : folder(shareFolder(context));
                uri = target.uri;
                file = target.file;
                isFolder = target.isFolder;
                callback = null;
            }
            return this;
        }

        public boolean isContentUri() {
            return uri != null;
        }

        public Uri getUri() {
            return uri;
        }

        public File getFile() {
            return file;
        }

        private boolean isTree() {
            return uri != null && DocumentsContract.isTreeUri(uri);
        }

        /**
         * A single file that can be written in place.
         */
        public boolean isWritable() {
            return file != null && !isFolder && file.canWrite();
        }

        /**
         * A PDF file with a password (its trailer names an /Encrypt dictionary). A content document
         * is not checked here.
         */
        public boolean isProtected() {
            if (file == null || !file.isFile()) {
                return false;
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            InputStream in = null;
            try {
                in = new FileInputStream(file);
                copy(in, bytes);
            } catch (IOException e) {
                return false;
            } finally {
                closeQuietly(in);
            }
            return new String(bytes.toByteArray(), StandardCharsets.ISO_8859_1).contains("/Encrypt");
        }

        private InputStream openInput(Context context) throws IOException {
            resolve(context);
            if (uri != null) {
                InputStream in = context.getContentResolver().openInputStream(uri);
                if (in == null) {
                    throw new FileNotFoundException(uri.toString());
                }
                return in;
            }
            return new FileInputStream(file);
        }

        /**
         * Whether the document can be read; when not, the error is shown if showError is set.
         */
        public boolean checkAccess(Context context, boolean showError) {
            try {
                openInput(context).close();
                return true;
            } catch (IOException | SecurityException e) {
                if (showError) {
                    ErrorLogger.showError(e, context);
                } else {
                    ErrorLogger.logException(e, context);
                }
                return false;
            }
        }

        public String getDisplayName(Context context) {
            resolve(context);
            if (uri == null) {
                return file.getName();
            }
            Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst() && cursor.getString(0) != null) {
                        return cursor.getString(0);
                    }
                } finally {
                    cursor.close();
                }
            }
            return uri.getLastPathSegment();
        }

        /**
         * A path to read the document from: a content document is copied to the cache first, and
         * release deletes that copy.
         */
        public String getPath(Context context) throws IOException {
            resolve(context);
            if (uri == null) {
                return file.getAbsolutePath();
            }
            if (copy == null) {
                File folder = new File(context.getCacheDir(), "documents");
                folder.mkdirs();
                File target = new File(folder, sanitizeFileName(getDisplayName(context)));
                InputStream in = openInput(context);
                try {
                    if (!copyStream(in, target, context, false)) {
                        throw new IOException("can't copy " + uri);
                    }
                } finally {
                    in.close();
                }
                copy = target;
            }
            return copy.getAbsolutePath();
        }

        public void release(Context context) {
            if (copy != null) {
                copy.delete();
                copy = null;
            }
        }

        /**
         * The document, or the one last written into this folder, as a Uri that can be shared.
         */
        public Uri asUri() {
            if (written != null) {
                return written;
            }
            if (uri != null) {
                return uri;
            }
            return file == null ? null : Uri.fromFile(file);
        }

        /**
         * Opens the document for writing, or for a folder a new document named fileName in it.
         */
        public OutputStream createOutputStream(Context context, String fileName) throws FileNotFoundException {
            resolve(context);
            ContentResolver resolver = context.getContentResolver();
            OutputStream out;
            if (isTree()) {
                Uri parent = DocumentsContract.buildDocumentUriUsingTree(uri, DocumentsContract.getTreeDocumentId(uri));
                written = DocumentsContract.createDocument(resolver, parent, mimeType(fileName), fileName);
                out = written == null ? null : resolver.openOutputStream(written);
            } else if (uri != null) {
                written = uri;
                out = resolver.openOutputStream(uri, "wt");
            } else {
                File target = file;
                if (isFolder) {
                    file.mkdirs();
                    target = new File(file, fileName);
                }
                out = new FileOutputStream(target);
                try {
                    written = FileProvider.getUriForFile(context, AUTHORITY, target);
                } catch (IllegalArgumentException e) {
                    // a folder the file provider doesn't serve: sendResult copies the file
                    written = Uri.fromFile(target);
                }
            }
            if (out == null) {
                throw new FileNotFoundException(fileName);
            }
            return out;
        }

        /**
         * Whether the files of the callback can be written now. Writing to a shared folder by its
         * path needs the storage permission before Android 10: it is asked for, with request code
         * 8501 for Export and 8502 for Share and Send, and false is returned.
         */
        public boolean prepare(Activity activity, ReportCallback callback) {
            return allows(activity, callback == ReportCallback.Export ? 8501 : 8502);
        }

        /**
         * As prepare, with the request code given.
         */
        public boolean allows(Activity activity, int requestCode) {
            resolve(activity);
            if (file == null || Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || isAppFolder(activity, file)
                    || ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                return true;
            }
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return false;
        }

        private static boolean isAppFolder(Context context, File file) {
            String path = file.getAbsolutePath();
            File external = context.getExternalFilesDir(null);
            return path.startsWith(context.getFilesDir().getParent())
                    || (external != null && path.startsWith(external.getParent()));
        }

        /**
         * Reads a spreadsheet into the document and returns true; a file that can't be read
         * throws.
         */
        public boolean load(Context context, TableDocument document) throws IOException {
            InputStream in = openInput(context);
            try {
                document.read(in);
            } finally {
                in.close();
            }
            return true;
        }

        /**
         * Writes the document into this folder as name.xls and returns its Uri.
         */
        public Uri save(Activity activity, TableDocument document, String name) throws IOException {
            OutputStream out = createOutputStream(activity, sanitizeFileName(name) + ".xls");
            try {
                document.write(out);
            } finally {
                out.close();
            }
            release(activity);
            return asUri();
        }
    }
}
