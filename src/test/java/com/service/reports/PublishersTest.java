/*
 * Drives the publisher screens through the main activity. PeopleSteps taps drawer entries, builds
 * the activity each tap starts and hands its result back. Its waitFor and expect poll until
 * loaders running on worker threads have refreshed the drawer or list. Database state is written
 * or checked directly with ReportDatabase, opened and released around each use. Drawer id -3 opens
 * an empty publisher screen, -2 opens the publishers list, and a long press on a publisher's id
 * reopens that publisher.
 */
package com.service.reports;

import static com.service.reports.PeopleSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.os.PersistableBundle;
import android.provider.ContactsContract;
import android.widget.EditText;

import app.ui.ContactListFragment;

import com.service.common.CommonUtils;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The publishers: the list from the drawer with its filter and sort, and the publisher screen
 * that adds, edits and deletes one.
 */
@RunWith(RobolectricTestRunner.class)
public class PublishersTest {

    @Test
    public void addAPublisherFromTheDrawerThenEditAndDeleteIt() {
        Application app = RuntimeEnvironment.getApplication();
        // The permission is granted and the contacts registered before the start, so the contact
        // pick below can be read back.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        ContactsStandIn.register();
        MainActivity main = startMain();
        tapDrawer(main, -3, false);
        PublisherDetailSave detail = next(main, PublisherDetailSave.class);
        // The first name is required.
        shadowOf(detail).clickMenuItem(R.id.item_save);
        // Saving with an empty first name keeps the screen open and sets an error on that field.
        assertFalse(detail.isFinishing());
        assertTrue(((EditText) detail.findViewById(R.id.editTextFirstName)).getError() != null);

        // The contact picked fills in the names.
        detail.findViewById(R.id.buttonContact).performClick();
        // The pick result carries the contact's URI as its data: Contacts.CONTENT_URI with
        // ContactsStandIn.ID appended.
        Intent pick = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(detail).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, ContactsStandIn.ID)));
        // Only the last name is asserted here; the first name Ann is checked through the full name
        // in the drawer below.
        assertEquals("Lee", ((EditText) detail.findViewById(R.id.editTextLastName)).getText().toString());
        type(detail, R.id.editNotes, "pioneer");
        shadowOf(detail).clickMenuItem(R.id.item_save);
        assertTrue(detail.isFinishing());
        answer(main, detail);
        // answer makes main reload the drawer on a worker thread; waitFor gives up after 20
        // seconds, and the assert after it then fails.
        waitFor(() -> drawerTitles(main).contains("Ann Lee"));
        assertTrue(drawerTitles(main).contains("Ann Lee"));
        // The saved publisher also becomes the one stored in the main preferences.
        assertEquals("Ann Lee", new ReportUtils.PublisherInfo(main.getSharedPreferences("main", 0)).getName());

        // A long press on her opens her screen filled in; a new name shows in the drawer.
        tapDrawer(main, 1, true);
        detail = next(main, PublisherDetailSave.class);
        assertEquals("pioneer", ((EditText) detail.findViewById(R.id.editNotes)).getText().toString());
        // The contact link is stored as the picked contact's URI under IdContact.
        assertEquals(ContactsStandIn.contactUri().toString(), ReportUtils.loadPublisherBundle(1, app).getString("IdContact"));
        type(detail, R.id.editTextLastName, "Long");
        shadowOf(detail).clickMenuItem(R.id.item_save);
        answer(main, detail);
        waitFor(() -> drawerTitles(main).contains("Ann Long"));
        assertTrue(drawerTitles(main).contains("Ann Long"));
        // Her launcher shortcut takes the new name.
        ShortcutInfo shortcut = app.getSystemService(ShortcutManager.class).getDynamicShortcuts().get(0);
        assertEquals("Ann Long", shortcut.getShortLabel());
        // The shortcut's intent carries a PersistableBundle extra named publishers, and its
        // FullName must follow the rename too.
        assertEquals("Ann Long", ((PersistableBundle) shortcut.getIntent().getParcelableExtra("publishers")).getString("FullName"));

        // Deleting her takes her service days and her launcher shortcut with her.
        ReportDatabase db = new ReportDatabase(app, false, new ReportUtils.PublisherInfo(1, "Ann Long", true));
        db.open();
        // A 2-hour service day is written directly for publisher 1, so the delete can be checked
        // against the services table.
        db.insertService(CommonUtils.now(), 2, 0, 0, 0, 0, 1, 0, 0, 0, null);
        db.releaseHelper();
        tapDrawer(main, 1, true);
        detail = next(main, PublisherDetailSave.class);
        shadowOf(detail).clickMenuItem(R.id.item_delete);
        // Delete asks for confirmation, and the positive button gives it.
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertTrue(detail.isFinishing());
        answer(main, detail);
        waitFor(() -> !drawerTitles(main).contains("Ann Long"));
        assertFalse(drawerTitles(main).contains("Ann Long"));
        assertTrue(app.getSystemService(ShortcutManager.class).getDynamicShortcuts().isEmpty());
        db = new ReportDatabase(app, true);
        db.open();
        // An empty services table shows that her day went with her.
        assertTrue(db.isTableEmpty("services"));
        db.releaseHelper();
    }

    static List<String> names(PublisherListActivity screen) {
        // Full names from the first ContactListFragment, taken from each row whose txtFullName
        // view is visible.
        return rows(fragments(screen, ContactListFragment.class).get(0), R.id.txtFullName);
    }

    @Test
    public void thePublishersListSortsFiltersAndDeactivates() {
        Application app = RuntimeEnvironment.getApplication();
        ReportDatabase db = new ReportDatabase(app, false);
        db.open();
        // Written before the start; the list first shows them by first name.
        for (String name : new String[]{"Bob Adams", "Ann Lee", "Carl Zed"})
            db.insertPublisherByName(name);
        db.releaseHelper();
        MainActivity main = startMain();
        tapDrawer(main, -2, false);
        PublisherListActivity screen = next(main, PublisherListActivity.class);
        // expect polls until the loader's rows match, then asserts, so a wrong order fails with
        // the last rows seen.
        expect(List.of("Ann Lee", "Bob Adams", "Carl Zed"), () -> names(screen));

        // By last name, then the same again turns the order round.
        menuItem(screen, 7);
        // By last name the order is Adams, Lee, Zed; the second press of the same item reverses it
        // to Zed, Lee, Adams.
        expect(List.of("Bob Adams", "Ann Lee", "Carl Zed"), () -> names(screen));
        menuItem(screen, 7);
        expect(List.of("Carl Zed", "Ann Lee", "Bob Adams"), () -> names(screen));
        // Refresh shows the same rows in the same order.
        menuItem(screen, R.id.menu_refresh);
        // Refresh reloads with the current sort, not the first-name order the list opened with.
        expect(List.of("Carl Zed", "Ann Lee", "Bob Adams"), () -> names(screen));

        // A long press on Carl: he leaves the active list, the inactive filter shows him.
        shadowOf(Looper.getMainLooper()).idle();
        // The idle lets the list lay out its rows; getChildAt(0) is then the first row, Carl Zed
        // in the reversed order.
        fragments(screen, ContactListFragment.class).get(0).getListView().getChildAt(0).performLongClick();
        // Item 1 of the long-press dialog, confirmed with the positive button, is what takes him
        // off the active list, as the next expectation checks.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        expect(List.of("Ann Lee", "Bob Adams"), () -> names(screen));
        screen.getSupportActionBar().getCustomView().performClick();
        AlertDialog filters = ShadowAlertDialog.getLatestAlertDialog();
        // The label of filter item 1 is kept to compare with the line under the title once that
        // filter applies.
        String inactive = filters.getListView().getAdapter().getItem(1).toString();
        shadowOf(filters).clickOnItem(1);
        expect(List.of("Carl Zed"), () -> names(screen));
        assertEquals(inactive, filterLine(screen));

        // Back on the main screen the drawer has the active ones only.
        screen.finish();
        // Handing the finished list's result to main makes the drawer reload without the inactive
        // publisher.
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
        // The shortcut is read straight after saving, with no answer to main and no wait.
        shadowOf(detail).clickMenuItem(R.id.item_save);

        List<ShortcutInfo> shortcuts = app.getSystemService(ShortcutManager.class).getDynamicShortcuts();
        assertEquals(1, shortcuts.size());
        assertEquals("Ann Lee", shortcuts.get(0).getShortLabel());
        StopwatchService stopwatch = Robolectric.buildService(StopwatchService.class).create().get();
        // ServiceDetailSave binds StopwatchService; registering the created service's binder lets
        // that bind connect under Robolectric.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, StopwatchService.class), stopwatch.onBind(null));
        // The day screen is built from the shortcut's own intent, as the launcher would start it.
        ServiceDetailSave day = Robolectric.buildActivity(ServiceDetailSave.class, shortcuts.get(0).getIntent()).setup().get();
        ((EditPlacement) day.findViewById(R.id.recordHours)).setValue(2);
        // Two hours entered; the resume item saves the day and finishes the screen.
        shadowOf(day).clickMenuItem(R.id.menu_resume);
        assertTrue(day.isFinishing());
        ReportDatabase db = new ReportDatabase(app, true, new ReportUtils.PublisherInfo(1, "Ann Lee", true));
        db.open();
        // With 1, queryServiceReports lists the days of the given date's month for publisher 1,
        // the new Ann Lee.
        Cursor days = db.queryServiceReports(CommonUtils.now(), 1);
        assertTrue(days.moveToFirst());
        assertEquals(2, days.getInt(days.getColumnIndexOrThrow("Hours")));
        days.close();
        db.releaseHelper();
    }

    @Test
    public void syncingContactsLinksPeopleByPhoneAndFillsInPhotos() {
        Application app = RuntimeEnvironment.getApplication();
        ContactsStandIn.register();
        ReportDatabase db = new ReportDatabase(app, false);
        db.open();
        // Pat is already linked to the contact URI. Ann has the contact's mobile number and no
        // link. Bob has a number that the assertions show matches no contact.
        db.insertPublisher(db.buildContactValues("Pat", "Doe", ContactsStandIn.contactUri().toString(), null, 0, null));
        db.insertImportedInterested("Ann", "Lee", null, null, 0, 0, ContactsStandIn.MOBILE, null, null, null, null, null, null);
        db.insertImportedInterested("Bob", "Adams", null, null, 0, 0, "555-0199", null, null, null, null, null, null);
        db.releaseHelper();
        MainActivity main = startMain();
        tapDrawer(main, -2, false);
        PublisherListActivity screen = next(main, PublisherListActivity.class);

        // The contacts are read once the person allows it.
        menuItem(screen, R.id.menu_sync_contacts);
        // The sync first asks for READ_CONTACTS with request code 24219. The test grants it and
        // calls the permission callback itself, since Robolectric does not answer the request.
        assertEquals(24219, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        screen.onRequestPermissionsResult(24219, new String[]{Manifest.permission.READ_CONTACTS}, new int[]{PackageManager.PERMISSION_GRANTED});
        // The success toast marks the end of the sync, which runs off the main thread.
        expect(app.getString(R.string.com_Success), ShadowToast::getTextOfLatestToast);

        // Publisher 1 gets the photo through her existing link. Interested 1, Ann, is linked by
        // phone and gets it too. Interested 2, Bob, stays unlinked.
        assertEquals(ContactsStandIn.PHOTO, ReportUtils.loadPublisherBundle(1, app).getString("thumbnailUri"));
        Bundle ann = ReportUtils.loadInterestedBundle(1, app);
        assertEquals(ContactsStandIn.contactUri().toString(), ann.getString("IdContact"));
        assertEquals(ContactsStandIn.PHOTO, ann.getString("thumbnailUri"));
        assertEquals(null, ReportUtils.loadInterestedBundle(2, app).getString("IdContact"));
    }
}
