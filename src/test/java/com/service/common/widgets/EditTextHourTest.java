/*
 * Checks that EditTextHour accepts empty text only when it is optional, accepts H:MM text that
 * ChronoTime can read, rejects badly formed hours with an error, and that setCurrentTime fills in
 * a valid time and clears the error.
 */
package com.service.common.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.service.common.CommonUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EditTextHourTest {

    @Test
    public void acceptsAnHourThatChronoTimeReadsAndRejectsOthers() {
        EditTextHour hour = new EditTextHour(RuntimeEnvironment.getApplication(), null);
        assertTrue("an empty hour is optional", hour.validate(true));
        // The second argument makes the empty field required, so it fails.
        assertFalse("unless it is required", hour.validate(false, true));

        hour.setText("9:05");
        assertTrue(hour.validate(true));
        // 9 h × 60 + 5 = 545 minutes, so the accepted text is also valid for ChronoTime.
        assertEquals(545, new CommonUtils.ChronoTime(hour.getText().toString()).totalMinutes());

        // Rejected in turn: hour 24, minute 60, no colon, letters, and a single-digit minute.
        for (String bad : new String[]{"24:00", "10:60", "10", "ab:cd", "1:5"}) {
            hour.setText(bad);
            assertFalse(bad, hour.validate(false));
            assertNotNull(bad, hour.getError());
        }

        // The filled-in time passes, and the earlier error text is removed.
        hour.setCurrentTime();
        assertTrue(hour.validate(true));
        assertNull(hour.getError());
    }
}
