/*
 * Robolectric tests fixing how StringUtils joins, compares and formats text. When joining, empty
 * or null parts are skipped; in comparisons, null counts as empty text; and times are compared by
 * clock value. Resource strings either take the value in place or get it after a separator.
 */
package util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.service.reports.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StringUtilsTest {

    @Test
    public void joinsSkipEmptyParts() {
        assertEquals("Monday 3/4/24 10:00", StringUtils.concatNonEmpty("Monday 3/4/24", "10:00"));
        assertEquals("10:00", StringUtils.join("", "10:00"));
        // Two nulls join to empty text, not to the word null.
        assertEquals("", StringUtils.join(null, null));
        assertEquals("Anna", StringUtils.combine("", "Anna"));
        assertEquals("a\n\nb", StringUtils.joinParagraphs("a", "b"));
    }

    @Test
    public void nullCountsAsEmptyText() {
        assertTrue(StringUtils.isSameText("", null));
        assertTrue(StringUtils.isEqual(null, null));
        assertFalse(StringUtils.areEqual("x", null));
        assertTrue(StringUtils.isBlank(" "));
        assertFalse(StringUtils.isEmpty(" "));
        assertEquals(null, StringUtils.truncate(null, 22));
        assertEquals("abc", StringUtils.truncate("abcdef", 3));
    }

    @Test
    public void timeOrderComparesTimesNotText() {
        // As text, "10:00" sorts before "9:30", so a true result here shows the values are
        // compared as clock times, with the later one first.
        assertTrue(StringUtils.isOrdered("10:00", "9:30"));
        assertFalse(StringUtils.isOrdered("9:30", "10:00"));
    }

    @Test
    public void resourceLinesTakeTheValueInPlaceOrAfterTheLabel() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(context.getString(R.string.rpt_goal, "1h00"), StringUtils.formatRes(context, R.string.rpt_goal, "1h00"));
        // com_notes_2 takes no value in place, so the expected text is the label, then the
        // separator, then a space and the value.
        assertEquals(context.getString(R.string.com_notes_2) + context.getString(R.string.com_sep) + " x",
                StringUtils.formatRes(context, R.string.com_notes_2, "x"));
    }
}
