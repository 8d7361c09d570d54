package util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.service.common.AppUtils;
import com.service.reports.R;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

/**
 * Logs errors and tells the user about them. The log family only writes to the log. Every message
 * to the user is posted to the main thread, since many callers run on worker threads; a dialog
 * needs a live activity, so without one the message is only logged.
 */
public final class ErrorLogger {
    private static final String TAG = "ErrorLogger";

    private ErrorLogger() {
    }

    public static void log(Throwable e) {
        Log.e(TAG, String.valueOf(e.getMessage()), e);
    }

    public static void log(Throwable e, Context context) {
        log(e);
    }

    public static void logError(Throwable e, Context context) {
        log(e);
    }

    public static void logException(Throwable e, Context context) {
        log(e);
    }

    public static void logException(Throwable e) {
        log(e);
    }

    public static void report(Throwable e, Context context) {
        log(e);
    }

    public static void reportError(Throwable e, Context context) {
        log(e);
    }

    public static void reportException(Throwable e, Context context) {
        log(e);
    }

    public static void handleError(Throwable e, Context context) {
        log(e);
    }

    public static void reportFatalError(Throwable e, Context context) {
        log(e);
    }

    public static void reportIntentError(Activity activity, IntentSender.SendIntentException e) {
        log(e);
    }

    /**
     * Runs inside a loader's background work, so it only logs.
     */
    public static void logBackgroundError(Throwable e, Context context) {
        log(e);
    }

    /**
     * Logs, then tells the user that the work failed.
     */
    public static void logErrorAndShow(Throwable e, Context context) {
        showError(e, context);
    }

    /**
     * Logs, then shows the error text in a toast.
     */
    public static void showError(Throwable e, Context context) {
        log(e);
        String detail = e.getMessage();
        String text = context.getString(R.string.base_error);
        showMessage(context, detail == null ? text : text + "\n" + detail);
    }

    public static void showError(Context context, int messageId) {
        showDialog(context, R.string.base_error, context.getString(messageId));
    }

    public static void showErrorMessage(Context context, int messageId) {
        showError(context, messageId);
    }

    public static void showWarning(Context context, int messageId) {
        showDialog(context, R.string.com_Warning_2, context.getString(messageId));
    }

    public static void alert(Context context, int messageId) {
        showDialog(context, 0, context.getString(messageId));
    }

    public static void showMessage(Context context, int messageId) {
        showMessage(context, context.getString(messageId));
    }

    /**
     * The base of every toast here. The toast is shown on the main thread with the application
     * context, so it also works from a worker thread and after the activity has gone.
     */
    public static void showMessage(Context context, final CharSequence message) {
        final Context appContext = context.getApplicationContext();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(appContext, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    public static void showToast(Context context, int messageId) {
        showMessage(context, messageId);
    }

    public static void toast(Context context, int messageId) {
        showMessage(context, messageId);
    }

    public static void showErrorToast(Context context, int messageId) {
        showMessage(context, messageId);
    }

    public static void showWarningToast(Context context, int messageId) {
        showMessage(context, messageId);
    }

    public static void showInfo(Context context, int messageId) {
        showMessage(context, messageId);
    }

    /**
     * The two halves of the "could not save" message.
     */
    public static void showSaveError(Context context) {
        showMessage(context, StringUtils.buildMessage(context, R.string.base_notSave1, R.string.base_notSave2));
    }

    public static void reportSaveError(Context context) {
        showSaveError(context);
    }

    public static void showValidationError(Context context) {
        showMessage(context, R.string.com_Invalid);
    }

    /**
     * A dialog with an OK button, on the main thread. titleId 0 means no title. Without a live
     * activity the message is only logged.
     */
    private static void showDialog(Context context, final int titleId, final String message) {
        if (!AppUtils.isActivityValid(context)) {
            Log.w(TAG, message);
            return;
        }
        final Activity activity = (Activity) context;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity).setMessage(message)
                        .setPositiveButton(android.R.string.ok, null);
                if (titleId != 0) {
                    builder.setTitle(titleId);
                }
                builder.show();
            }
        });
    }

    /**
     * Asks a yes/no question and waits for the answer, so it must be called off the main thread.
     * On the main thread, or without a live activity, it cannot ask and answers false.
     */
    public static boolean confirm(Context context, final CharSequence message) {
        if (Looper.myLooper() == Looper.getMainLooper() || !AppUtils.isActivityValid(context)) {
            return false;
        }
        final Activity activity = (Activity) context;
        final boolean[] answer = new boolean[1];
        final CountDownLatch answered = new CountDownLatch(1);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(activity).setMessage(message)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                answer[0] = true;
                            }
                        })
                        .setNegativeButton(android.R.string.no, null)
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                answered.countDown();
                            }
                        })
                        .show();
            }
        });
        try {
            answered.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
        return answer[0];
    }

    public static void sendEmail(Context context, String subject, String body) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        start(context, intent);
    }

    /**
     * Sends the files with the mail; null entries (files that could not be written) are left out.
     * An empty address leaves the recipient to the user.
     */
    public static void sendEmailWithAttachments(Context context, String subject, String body, ArrayList<Uri> files, String to) {
        ArrayList<Uri> attachments = new ArrayList<>();
        for (Uri file : files) {
            if (file != null) {
                attachments.add(file);
            }
        }
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("message/rfc822");
        if (!StringUtils.isEmpty(to)) {
            intent.putExtra(Intent.EXTRA_EMAIL, new String[] { to });
        }
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, attachments);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        start(context, Intent.createChooser(intent, subject));
    }

    /**
     * An empty number leaves the recipient to the user.
     */
    public static void sendSms(Context context, String number, String body) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + Uri.encode(number)));
        intent.putExtra("sms_body", body);
        start(context, intent);
    }

    public static void sendText(Context context, String subject, String body) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        start(context, Intent.createChooser(intent, subject));
    }

    /**
     * Mails the attachment to the given address; the chooser has the title of titleId.
     */
    public static void sendReport(Context context, int titleId, String subject, String body, Uri attachment, String to) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] { to });
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        intent.putExtra(Intent.EXTRA_STREAM, attachment);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        start(context, Intent.createChooser(intent, context.getString(titleId)));
    }

    /**
     * Starts the intent; when no app can take it, the user is told so.
     */
    private static void start(Context context, Intent intent) {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            log(e);
            showMessage(context, R.string.base_activityNotHandled);
        }
    }

    /**
     * The app's version name, or "" when it cannot be read.
     */
    public static String getAppVersion(Context context) {
        try {
            String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return version == null ? "" : version;
        } catch (Exception e) {
            log(e);
            return "";
        }
    }

    /**
     * True when this thread has a Looper, so a Handler can be made on it.
     */
    public static boolean hasLooper() {
        return Looper.myLooper() != null;
    }

    /**
     * True while the activity is neither finishing nor destroyed.
     */
    public static boolean isAlive(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }
}
