/*
 * Builds a FloatingMenu with two items and checks it through its children: the main button is the
 * last child, and the item rows stay hidden until it opens the menu. Tapping an item reports its
 * id to the listener and closes the menu; opening and closing it again reports nothing.
 */
package floatingmenu;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FloatingMenuTest {

    @Test
    public void opensItsItemsAndReportsTheOneTapped() {
        FloatingMenu menu = new FloatingMenu(RuntimeEnvironment.getApplication(), null);
        List<Integer> selected = new ArrayList<>();
        menu.setOnMenuItemSelectedListener(item -> selected.add(item.getId()));
        menu.addItem(101, android.R.string.ok, android.R.drawable.ic_input_add);
        menu.addItem(102, android.R.string.cancel, android.R.drawable.ic_delete);
        // Child 1 is the row of the second item added, id 102.
        View mainButton = menu.getChildAt(menu.getChildCount() - 1);
        ViewGroup secondRow = (ViewGroup) menu.getChildAt(1);
        assertEquals(View.GONE, secondRow.getVisibility());

        mainButton.performClick();
        assertEquals(View.VISIBLE, menu.getChildAt(0).getVisibility());
        assertEquals(View.VISIBLE, secondRow.getVisibility());

        // Clicking that row's second child selects item 102.
        secondRow.getChildAt(1).performClick();
        assertEquals(List.of(102), selected);
        assertEquals(View.GONE, secondRow.getVisibility());

        // A second tap on the main button closes the menu without a selection.
        mainButton.performClick();
        mainButton.performClick();
        assertEquals(View.GONE, menu.getChildAt(0).getVisibility());
        // Still one selection: closing the menu reported nothing.
        assertEquals(1, selected.size());
    }
}
