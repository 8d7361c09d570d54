package com.service.reports;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import navigation.NavigationItems;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The steps a person takes in the publisher, interested and return-visit tests: the start, the
 * drawer, the floating menu, the next screen and its answer, the dialogs and the list rows.
 */
final class PeopleSteps {
    private PeopleSteps() {
    }

    // Loaders run on worker threads and deliver on the main looper.
    static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    static MainActivity startMain() {
        MainActivity main = ReportScreen.start();
        waitFor(() -> drawerList(main).getAdapter().getCount() > 2);
        return main;
    }

    static ListView drawerList(AppCompatActivity main) {
        return (ListView) main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
    }

    static List<String> drawerTitles(AppCompatActivity main) {
        List<String> titles = new ArrayList<>();
        ListView list = drawerList(main);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            titles.add(((NavigationItems.Item) list.getAdapter().getItem(i)).getTitle());
        return titles;
    }

    // Taps the drawer entry with this id; a long press when asked.
    static void tapDrawer(AppCompatActivity main, long id, boolean longPress) {
        ListView list = drawerList(main);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItemId(i) == id) {
                if (longPress)
                    list.getOnItemLongClickListener().onItemLongClick(list, null, i, id);
                else
                    list.performItemClick(null, i, id);
                return;
            }
        }
        throw new AssertionError("no drawer entry " + id);
    }

    // The floating menu's entries, counted from the first one added.
    static void tapFloating(MainActivity main, int index) {
        ViewGroup menu = (ViewGroup) ((FrameLayout) main.findViewById(R.id.report_menu)).getChildAt(0);
        menu.getChildAt(menu.getChildCount() - 1).performClick();
        ((ViewGroup) menu.getChildAt(index)).getChildAt(1).performClick();
    }

    // Builds the screen the caller started.
    static <T extends Activity> T next(Activity caller, Class<T> type) {
        Intent intent = shadowOf(caller).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    // Hands the child's result back to the caller.
    static void answer(Activity caller, Activity child) {
        shadowOf(caller).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    static void clickDialogButton(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    // The screen's own menu item when the menu is there (a sort item keeps its state).
    static void menuItem(Activity screen, int id) {
        shadowOf(Looper.getMainLooper()).idle();
        Menu menu = shadowOf(screen).getOptionsMenu();
        if (menu != null && menu.findItem(id) != null)
            screen.onOptionsItemSelected(menu.findItem(id));
        else
            shadowOf(screen).clickMenuItem(id);
    }

    static <T extends Fragment> List<T> fragments(AppCompatActivity screen, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Fragment fragment : screen.getSupportFragmentManager().getFragments())
            if (type.isInstance(fragment))
                found.add(type.cast(fragment));
        return found;
    }

    // Waits for what a list loads (on a worker thread) to show.
    static <T> void expect(T expected, Supplier<T> shown) {
        waitFor(() -> expected.equals(shown.get()));
        assertEquals(expected, shown.get());
    }

    // The text of the view with this id in each row of the list that shows one.
    // The line under a list's title: the filter or period shown.
    static String filterLine(AppCompatActivity screen) {
        return ((TextView) ((ViewGroup) screen.getSupportActionBar().getCustomView()).getChildAt(1)).getText().toString();
    }

    static List<String> rows(ListFragment fragment, int textId) {
        List<String> texts = new ArrayList<>();
        ListView list = fragment.getListView();
        for (int i = 0; fragment.getListAdapter() != null && i < fragment.getListAdapter().getCount(); i++) {
            TextView text = fragment.getListAdapter().getView(i, null, list).findViewById(textId);
            if (text != null && text.getVisibility() == View.VISIBLE)
                texts.add(text.getText().toString());
        }
        return texts;
    }
}
