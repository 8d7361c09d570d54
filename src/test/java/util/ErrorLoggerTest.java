/*
 * Robolectric checks of how ErrorLogger deals with threads and mail. An error raised on a worker
 * thread must end up as a toast once the main looper runs, confirm must answer false when called
 * on the main thread, and a null entry in the attachment list must not reach the mail intent.
 */
package util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ErrorLoggerTest {

    @Test
    public void errorFromWorkerThreadIsShownOnMainThread() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Thread worker = new Thread(() -> ErrorLogger.showError(new IllegalStateException("disk full"), app));
        worker.start();
        // join guarantees showError has returned, and idle then runs whatever it posted to the
        // main looper, which is where the toast appears.
        worker.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("disk full"));
    }

    @Test
    public void confirmCannotAskOnMainThread() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The test runs on the main thread, where the question can't be asked, so the expected
        // answer is false.
        assertFalse(ErrorLogger.confirm(activity, "Turn off automatic backup?"));
    }

    @Test
    public void mailLeavesOutFilesThatWereNotWritten() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Uri file = Uri.parse("content://com.service.reports.fileprovider/S4.xls");
        // The attachment list holds one Uri and a null; the sent intent must carry only the Uri.
        ErrorLogger.sendEmailWithAttachments(activity, "Report", "Body", new ArrayList<>(Arrays.asList(file, null)), "");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Arrays.asList(file), sent.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
        assertFalse(sent.hasExtra(Intent.EXTRA_EMAIL));
    }
}
