package com.service.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.Manifest;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.database.Cursor;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.ui.ContactListFragment;

import com.service.common.CommonUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import navigation.NavigationItems;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The publishers: the list from the drawer with its filter and sort, and the publisher screen
 * that adds, edits and deletes one.
 */
@RunWith(RobolectricTestRunner.class)
public class PublishersTest {

    // Loaders run on worker threads and deliver on the main looper.
    static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 5000;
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
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(app, MainActivity.class.getName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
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

    // Taps the drawer entry with this id, as a person does; a long press when asked.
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

    // Starts the screen the caller asked for and hands its result back to the caller.
    static <T extends Activity> T next(Activity caller, Class<T> type) {
        Intent intent = shadowOf(caller).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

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

    static List<String> listNames(ContactListFragment fragment) {
        List<String> names = new ArrayList<>();
        ListView list = fragment.getListView();
        for (int i = 0; i < fragment.getListAdapter().getCount(); i++)
            names.add(((TextView) fragment.getListAdapter().getView(i, null, list).findViewById(R.id.txtFullName)).getText().toString());
        return names;
    }

    @Test
    public void addAPublisherFromTheDrawerThenEditAndDeleteIt() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        ContactsStandIn.register();
        MainActivity main = startMain();
        tapDrawer(main, -3, false);
        PublisherDetailSave detail = next(main, PublisherDetailSave.class);
        // The first name is required.
        shadowOf(detail).clickMenuItem(R.id.item_save);
        assertFalse(detail.isFinishing());
        assertTrue(((EditText) detail.findViewById(R.id.editTextFirstName)).getError() != null);

        // The contact picked fills in the names.
        detail.findViewById(R.id.buttonContact).performClick();
        Intent pick = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(detail).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, ContactsStandIn.ID)));
        assertEquals("Lee", ((EditText) detail.findViewById(R.id.editTextLastName)).getText().toString());
        type(detail, R.id.editNotes, "pioneer");
        shadowOf(detail).clickMenuItem(R.id.item_save);
        assertTrue(detail.isFinishing());
        answer(main, detail);
        waitFor(() -> drawerTitles(main).contains("Ann Lee"));
        assertTrue(drawerTitles(main).contains("Ann Lee"));
        assertEquals("Ann Lee", new ReportUtils.PublisherInfo(main.getSharedPreferences("main", 0)).getName());

        // A long press on her opens her screen filled in; a new name shows in the drawer.
        tapDrawer(main, 1, true);
        detail = next(main, PublisherDetailSave.class);
        assertEquals("pioneer", ((EditText) detail.findViewById(R.id.editNotes)).getText().toString());
        assertEquals(ContactsStandIn.contactUri().toString(), ReportUtils.loadContactBundle(1, app).getString("IdContact"));
        type(detail, R.id.editTextLastName, "Long");
        shadowOf(detail).clickMenuItem(R.id.item_save);
        answer(main, detail);
        waitFor(() -> drawerTitles(main).contains("Ann Long"));
        assertTrue(drawerTitles(main).contains("Ann Long"));

        // Deleting her takes her service days with her.
        ReportDatabase db = new ReportDatabase(app, false, new ReportUtils.PublisherInfo(1, "Ann Long", true));
        db.open();
        db.insertService(CommonUtils.now(), 2, 0, 0, 0, 0, 1, 0, 0, 0, null);
        db.releaseHelper();
        tapDrawer(main, 1, true);
        detail = next(main, PublisherDetailSave.class);
        shadowOf(detail).clickMenuItem(R.id.item_delete);
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertTrue(detail.isFinishing());
        answer(main, detail);
        waitFor(() -> !drawerTitles(main).contains("Ann Long"));
        assertFalse(drawerTitles(main).contains("Ann Long"));
        db = new ReportDatabase(app, true);
        db.open();
        assertTrue(db.isTableEmpty("services"));
        db.releaseHelper();
    }

    static ContactListFragment publisherList(PublisherListActivity screen, int rows) {
        ContactListFragment fragment = (ContactListFragment) screen.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof ContactListFragment).findFirst().get();
        waitFor(() -> fragment.getListAdapter() != null && fragment.getListAdapter().getCount() == rows);
        return fragment;
    }

    static void menuItem(Activity screen, int id) {
        Menu menu = shadowOf(screen).getOptionsMenu();
        MenuItem item = menu.findItem(id);
        screen.onOptionsItemSelected(item);
    }

    @Test
    public void thePublishersListSortsFiltersAndDeactivates() {
        Application app = RuntimeEnvironment.getApplication();
        ReportDatabase db = new ReportDatabase(app, false);
        db.open();
        for (String name : new String[]{"Bob Adams", "Ann Lee", "Carl Zed"})
            db.insertPublisherByName(name);
        db.releaseHelper();
        MainActivity main = startMain();
        tapDrawer(main, -2, false);
        PublisherListActivity screen = next(main, PublisherListActivity.class);
        ContactListFragment list = publisherList(screen, 3);
        assertEquals(List.of("Ann Lee", "Bob Adams", "Carl Zed"), listNames(list));

        // By last name, then the same again turns the order round.
        menuItem(screen, 7);
        list = publisherList(screen, 3);
        waitFor(() -> listNames(publisherList(screen, 3)).get(0).equals("Bob Adams"));
        assertEquals(List.of("Bob Adams", "Ann Lee", "Carl Zed"), listNames(list));
        menuItem(screen, 7);
        waitFor(() -> listNames(publisherList(screen, 3)).get(0).equals("Carl Zed"));
        assertEquals(List.of("Carl Zed", "Ann Lee", "Bob Adams"), listNames(publisherList(screen, 3)));

        // A long press on Carl: he leaves the active list, the inactive filter shows him.
        ListView rows = list.getListView();
        shadowOf(Looper.getMainLooper()).idle();
        rows.getChildAt(0).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(List.of("Ann Lee", "Bob Adams"), listNames(publisherList(screen, 2)));
        screen.getSupportActionBar().getCustomView().performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(List.of("Carl Zed"), listNames(publisherList(screen, 1)));

        // Back on the main screen the drawer has the active ones only.
        screen.finish();
        answer(main, screen);
        waitFor(() -> !drawerTitles(main).contains("Carl Zed"));
        assertTrue(drawerTitles(main).containsAll(List.of("Ann Lee", "Bob Adams")));
        assertFalse(drawerTitles(main).contains("Carl Zed"));
    }

    @Test
    public void aNewPublisherGetsALauncherShortcutThatOpensANewDayForThem() {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity main = startMain();
        tapDrawer(main, -3, false);
        PublisherDetailSave detail = next(main, PublisherDetailSave.class);
        type(detail, R.id.editTextFirstName, "Ann");
        type(detail, R.id.editTextLastName, "Lee");
        shadowOf(detail).clickMenuItem(R.id.item_save);

        List<ShortcutInfo> shortcuts = app.getSystemService(ShortcutManager.class).getDynamicShortcuts();
        assertEquals(1, shortcuts.size());
        assertEquals("Ann Lee", shortcuts.get(0).getShortLabel());
        StopwatchService stopwatch = Robolectric.buildService(StopwatchService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, StopwatchService.class), stopwatch.onBind(null));
        ServiceDetailSave day = Robolectric.buildActivity(ServiceDetailSave.class, shortcuts.get(0).getIntent()).setup().get();
        ((EditPlacement) day.findViewById(R.id.recordHours)).setValue(2);
        shadowOf(day).clickMenuItem(R.id.menu_resume);
        assertTrue(day.isFinishing());
        ReportDatabase db = new ReportDatabase(app, true, new ReportUtils.PublisherInfo(1, "Ann Lee", true));
        db.open();
        Cursor days = db.queryServiceReports(CommonUtils.now(), 1);
        assertTrue(days.moveToFirst());
        assertEquals(2, days.getInt(days.getColumnIndexOrThrow("Hours")));
        days.close();
        db.releaseHelper();
    }
}
