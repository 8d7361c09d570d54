/*
 * Checks that AlertDialogBuilder leaves out empty parts when it builds a shared contact text. A
 * null line, a section with only an empty value, empty values inside a section and null notes all
 * add nothing. A section is set off by an empty line above its heading. A labelled value is
 * written as "label: value". The HTML form must carry the same text once its markup is removed.
 */
package com.service.common;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.service.reports.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AlertDialogBuilderTest {

    @Test
    public void sharedDetailsLeaveOutWhatIsEmpty() {
        Application context = RuntimeEnvironment.getApplication();
        AlertDialogBuilder builder = new AlertDialogBuilder(context);
        builder.setTitle(R.string.lblContact);
        builder.addLine("Ann");
        // A null line adds nothing, not even a line break.
        builder.addLine(null);
        // A heading whose only value is empty is left out along with it.
        builder.addSection(R.string.lblGroup, "");
        // Empty values among a section's lines are dropped, and the others keep their order.
        builder.addSection(R.string.lblContactInformation, "Mobile: 555", "", "Email: a@b.c");
        // Written on one line as label, colon and space, then the value.
        builder.addLabeled("Month", "March 2024");
        builder.addNotes(null);

        String contact = context.getString(R.string.lblContact);
        String information = context.getString(R.string.lblContactInformation);
        // The single empty line comes from the section, which puts a blank line above its heading.
        assertEquals(contact + "\nAnn\n\n" + information + "\nMobile: 555\nEmail: a@b.c\nMonth: March 2024\n",
                builder.toString());
        // The dialog shows the same lines, headings in bold.
        assertEquals(builder.toString().trim(), builder.toHtml().toString().trim());
    }
}
