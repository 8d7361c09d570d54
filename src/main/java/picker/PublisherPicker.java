/*
 * Runs a dialog flow: show fetches the backup names, showList offers them, confirm asks again, and
 * restore downloads the chosen backup and hands its bytes to DbAdapter. Drive access runs on plain
 * threads, and every dialog and listener call goes back through runOnUiThread, because dialogs
 * must be shown from the UI thread. A failed download and a restore that DbAdapter turns down both
 * end in the same onFailure call.
 */
package picker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import app.db.DbAdapter;
import app.online.OnlineBackup;

import com.service.reports.R;

import java.io.ByteArrayOutputStream;
import java.util.List;

/**
 * Restores the database from one of the online backups: lists the backups (newest first), asks
 * to confirm the one picked and replaces the database with it. The listener hears whether the
 * restore worked. The drive is read on a worker thread; the restore itself runs on the UI thread.
 */
public class PublisherPicker {
    private final Activity activity;
    private final DbAdapter.BackupListener listener;
    /**
     * Created once per picker and used by both the listing thread and the fetch thread.
     */
    private final OnlineBackup onlineBackup;

    public PublisherPicker(Activity activity, DbAdapter.BackupListener listener) {
        this.activity = activity;
        this.listener = listener;
        this.onlineBackup = new OnlineBackup(activity);
    }

    public void show() {
        // Indeterminate spinner, which the UI step dismisses before the list dialog appears.
        final ProgressDialog progress = ProgressDialog.show(activity, null, activity.getString(R.string.com_loading), true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // This is a blocking call, which is why it runs off the UI thread.
                final List<String> names = onlineBackup.listBackups();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progress.dismiss();
                        showList(names);
                    }
                });
            }
        }).start();
    }

    private void showList(final List<String> names) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(R.string.com_RestoreBackup);
        // With no backups there is nothing to pick, so only a message with an OK button is shown.
        if (names.isEmpty()) {
            builder.setMessage(R.string.com_NoBackupFound_2).setPositiveButton(android.R.string.ok, null).show();
            return;
        }
        builder.setItems(names.toArray(new String[0]), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the tapped row's position. It matches names because the item array was
                // built from the same list in order.
                confirm(names.get(which));
            }
        }).setNegativeButton(android.R.string.cancel, null).show();
    }

    private void confirm(final String name) {
        new AlertDialog.Builder(activity)
                .setTitle(name)
                .setMessage(activity.getString(R.string.com_BackupRestoring1_2) + "\n\n"
                        + activity.getString(R.string.com_BackupRestoring2_2))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // This runs only on OK; cancelling or dismissing the dialog leaves the
                        // database untouched.
                        restore(name);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void restore(final String name) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ByteArrayOutputStream data = null;
                try {
                    // Any exception leaves data null, which the UI step treats the same as a
                    // refused restore.
                    data = onlineBackup.fetch(name);
                } catch (Exception e) {
                    // Reported below as a failed restore.
                }
                // A final copy is needed because the inner Runnable can only capture final or
                // effectively final variables, and data is assigned twice.
                final ByteArrayOutputStream fetched = data;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Because of short-circuit evaluation, restoreFromBytes is not called when
                        // nothing was fetched. onFailure also runs when restoreFromBytes returns
                        // false.
                        if (fetched == null || !DbAdapter.restoreFromBytes(activity, listener, fetched)) {
                            listener.onFailure();
                        }
                    }
                });
            }
        }).start();
    }
}
