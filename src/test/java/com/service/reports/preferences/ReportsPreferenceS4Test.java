/*
 * Checks how ReportsPreference takes the PDF form file for the report. Switching the prefReportS4
 * checkbox on is refused and opens the document picker, and the picked Uri comes back through
 * onActivityResult. pdf writes a real PDF with iText into the cache folder, with or without one
 * text field, and returns a FileProvider content Uri for it. A file without form fields leaves the
 * box off and no file stored; one with a field checks the box and shows its display name as the
 * summary.
 */
package com.service.reports.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;

import androidx.core.content.FileProvider;

import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.TextField;
import com.service.reports.R;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ReportsPreferenceS4Test {

    /**
     * A bare PreferenceActivity that hosts the reports preferences for the test.
     */
    public static class Screen extends PreferenceActivity {
    }

    /**
     * Writes a one-paragraph PDF named name; with withField, a text field named Name is added as
     * an annotation before the document closes.
     */
    private static Uri pdf(Activity activity, String name, boolean withField) throws Exception {
        File file = new File(activity.getCacheDir(), name);
        Document document = new Document();
        PdfWriter writer = PdfWriter.getInstance(document, new FileOutputStream(file));
        document.open();
        document.add(new Paragraph("S-4"));
        if (withField) {
            writer.addAnnotation(new TextField(writer, new Rectangle(50, 700, 250, 720), "Name").getTextField());
        }
        document.close();
        // The document picker hands out content Uris; the app's file provider stands in for it.
        // FileProvider keeps the folders it serves in a static cache, and each test gets new ones.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        // Returns a content Uri for the file under the app's provider authority.
        return FileProvider.getUriForFile(activity, "com.service.reports.fileprovider", file);
    }

    @Test
    public void theFormFileChosenIsTheOneTheReportFills() throws Exception {
        // Hosted the way MyApplication.createPreference hosts it on phones.
        PreferenceActivity screen = Robolectric.buildActivity(Screen.class).setup().get();
        screen.addPreferencesFromResource(R.xml.pref_reports);
        // Created after the preferences are added, since the checkbox's change listener is read
        // from the screen right after.
        ReportsPreference settings = new ReportsPreference(screen);
        CheckBoxPreference form = (CheckBoxPreference) screen.findPreference("prefReportS4");

        // Switching the form on without a file asks for one and leaves it off.
        assertFalse(form.getOnPreferenceChangeListener().onPreferenceChange(form, true));
        Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.getAction());

        // A PDF without form fields is refused.
        settings.onActivityResult(20, Activity.RESULT_OK, new Intent().setData(pdf(screen, "scan.pdf", false)));
        assertFalse(form.isChecked());
        assertNull(ReportsPreference.GetS4File(screen));

        settings.onActivityResult(20, Activity.RESULT_OK, new Intent().setData(pdf(screen, "S-4.pdf", true)));
        assertTrue(form.isChecked());
        // The stored file's display name comes from the provider, which reports the file's own
        // name.
        assertEquals("S-4.pdf", ReportsPreference.GetS4File(screen).getDisplayName(screen));
        assertEquals("S-4.pdf", screen.findPreference("prefReportS4File").getSummary());
    }
}
