/*
 * Checks EditTextDate with no date, with a date read from a Bundle under a key suffix, and after
 * writing it back under that suffix. It checks that the optional and required validation differ,
 * that setting the date fires the change listener once, and that getDate hands out a copy, so
 * changing that copy does not change the field.
 */
package com.service.common.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Bundle;
import android.view.View;

import com.service.common.CommonUtils;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EditTextDateTest {

    @Test
    public void keepsTheDateOfItsBundleKeysAndRefusesAMissingRequiredDate() {
        // Built in code with no attributes, as a plain field.
        EditTextDate next = new EditTextDate(RuntimeEnvironment.getApplication(), null);
        List<View> changes = new ArrayList<>();
        // Collects the view passed on each change, so the number of entries is the number of
        // changes.
        next.setOnChangedListener(changes::add);

        assertTrue(next.isEmpty());
        assertTrue("an empty optional date is valid", next.validate(true));
        // An empty field fails this required check and leaves an error text on the field.
        assertFalse(next.validateRequired(false, true));
        assertNotNull(next.getError());

        Bundle record = new Bundle();
        new CommonUtils.DateValue(2024, 1, 29).saveTo(record, "Next");
        // Reads the DateValue stored under the "Next" suffix and counts as one change.
        next.setDateWithSuffix(record, "Next");
        assertEquals(new CommonUtils.DateValue(2024, 1, 29), next.getDate());
        assertEquals(1, changes.size());
        assertTrue(next.validateRequired(true, true));

        // The copy handed out can be changed without changing the field.
        next.getDate().addDays(1);
        Bundle saved = new Bundle();
        next.putDateWithSuffix(saved, "Next");
        // Comparing with equals shows the saved date is still the original, so the change to the
        // copy did not reach it.
        assertEquals(new CommonUtils.DateValue(2024, 1, 29), new CommonUtils.DateValue(saved, "Next"));
    }
}
