/*
 * Checks that PdfFormFiller copies a PDF form to the export folder under a given base name and
 * writes field values into it. A small form with two AcroForm text fields is built with iText in
 * the activity's cache folder. The filler is opened on it, then fields are set, and the output is
 * closed. The file is only read back after closeAll, and the field values come from iText's
 * AcroFields, so the test checks what was actually written.
 */
package app.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.net.Uri;

import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.TextField;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import task.ReportTaskRunner;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PdfFormFillerTest {

    /**
     * Builds a one-page form whose only point is its two text fields, Name and Hours, each a
     * separate widget annotation.
     */
    private static File form(Activity activity) throws Exception {
        File file = new File(activity.getCacheDir(), "S-4.pdf");
        Document document = new Document();
        PdfWriter writer = PdfWriter.getInstance(document, new FileOutputStream(file));
        document.open();
        document.add(new Paragraph("S-4"));
        // Rectangle takes lower-left then upper-right corners in PDF points: x from 50 to 250, y
        // from 700 to 720.
        writer.addAnnotation(new TextField(writer, new Rectangle(50, 700, 250, 720), "Name").getTextField());
        writer.addAnnotation(new TextField(writer, new Rectangle(50, 660, 250, 680), "Hours").getTextField());
        document.close();
        return file;
    }

    @Test
    public void fillsTheFormFieldsIntoTheExportFolder() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PdfFormFiller filler = new PdfFormFiller(activity);

        // The filler must be opened before any set call; it returns true when the copy is ready to
        // be filled.
        assertTrue(filler.exportFilled(new ReportTaskRunner.DocumentRef(form(activity).getPath()), true,
                ReportTaskRunner.createDocumentRef(activity), "S4_2024-03"));
        filler.setField("Name", "Ann Smith");
        // The int is stored as plain text, so 12 reads back as "12".
        filler.setIntField("Hours", 12);
        // an empty value leaves the field as it is
        filler.setField("Hours", "");
        Uri filled = filler.getOutputUri();
        // Reading happens only after this close, so the values must be flushed by then.
        filler.closeAll();

        // The output name is the given base name plus ".pdf".
        assertTrue(filled.getPath().endsWith("/S4_2024-03.pdf"));
        // the export folder defaults to the app's files folder
        File written = new File(activity.getExternalFilesDir(null), "S4_2024-03.pdf");
        AcroFields fields = new PdfReader(written.getPath()).getAcroFields();
        assertEquals("Ann Smith", fields.getField("Name"));
        assertEquals("12", fields.getField("Hours"));
    }
}
