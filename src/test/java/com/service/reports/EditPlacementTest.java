/*
 * Tests EditPlacement, a counter with plus and minus buttons. It checks the steps of a click and a
 * long click, the listener that hears every button click that changes the value, and clamping at
 * zero unless the allowNegative attribute is set.
 */
package com.service.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EditPlacementTest {

    @Test
    public void buttonsStepTheCountAndRefuseNegativesUnlessAllowed() {
        Application context = RuntimeEnvironment.getApplication();
        // With no attribute set, negative values are refused.
        EditPlacement counter = new EditPlacement(context, null);
        List<View> clicks = new ArrayList<>();
        counter.setOnButtonClickListener(clicks::add);
        View minus = counter.findViewById(R.id.minus_button);

        counter.getButtonPlus().performClick();
        counter.getButtonPlus().performLongClick();
        // From empty, a click adds 1, so the long click must add 10: 1 + 10 = 11.
        assertEquals(11, counter.getValue());
        minus.performClick();
        assertEquals(10, counter.getValue());
        // The listener heard all three clicks, the long click included.
        assertEquals(3, clicks.size());

        // Down to zero the field empties; one more minus changes nothing and tells no one.
        counter.setValue(1);
        minus.performClick();
        assertTrue(counter.isEmpty());
        minus.performClick();
        assertTrue(counter.isEmpty());
        // Only the first minus, from 1 to 0, was reported; the one that changed nothing was not.
        assertEquals(4, clicks.size());
        counter.setValue(2);
        // 2 − 5 would be −3, but the value stops at zero, which shows as empty.
        counter.addValue(-5);
        assertTrue(counter.isEmpty());

        // The attribute comes from an attribute set, as it would in a layout.
        EditPlacement signed = new EditPlacement(context, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.allowNegative, "true").build());
        signed.findViewById(R.id.minus_button).performClick();
        // From empty, one minus gives −1 once negatives are allowed.
        assertEquals(-1, signed.getValue());
    }
}
