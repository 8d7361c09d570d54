/*
 * Exercises the interested-people screens under Robolectric with static helpers such as expect,
 * waitFor, next, menuItem, rows and chooseGroup. Tests seed people straight into ReportDatabase,
 * open the list from the main screen's floating menu and act on views, menus and dialogs. Because
 * the lists load later, they wait with expect or waitFor until the expected rows show. The list
 * page holds two ReportLoaderFragment lists, told apart by whether they carry arguments. Exports
 * and shares are read back from the Uri in a notification or a shared intent and parsed with jxl
 * or as text. Person and group state is checked through ReportUtils.loadInterestedBundle and
 * ReportDatabase lookups.
 */
package com.service.reports;

import static com.service.reports.MainPagesTest.chooseGroup;
import static com.service.reports.PeopleSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.viewpager.widget.ViewPager;

import app.ui.ReportLoaderFragment;

import com.service.common.CommonUtils;
import com.service.common.CommonUtils.DateValue;
import com.service.placepicker.EditTextPlace;

import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import jxl.Sheet;
import jxl.Workbook;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

/**
 * Interested people and Bible students: the lists from the floating menu with their groups, sort
 * and search, a person added and edited, a person's card, the lists and places exported or
 * shared, and the groups managed.
 */
@RunWith(RobolectricTestRunner.class)
public class InterestedTest {

    // Ann (in North) and Bob are interested people, Carl (in North) a student.
    static void seedPeople() {
        // addPublisher returns an open database; the people are inserted through it, and it is
        // closed at the end.
        ReportDatabase db = ReportScreen.addPublisher("Pat", "Doe");
        // North is the first group in the fresh database, and later checks rely on it having id 1.
        long north = db.insertGroup("North");
        // The insertion order fixes the person ids the tests use: Ann is 1 and Bob is 2. A group
        // of 0 means no group, and the 1 before the phone marks Carl as a student.
        db.insertImportedInterested("Ann", "Lee", null, null, north, 0, "555-0101", null, null, null, "Main St 1", "Springfield", null);
        db.insertImportedInterested("Bob", "Adams", null, null, 0, 0, null, null, null, null, "Oak St 9", "Shelbyville", null);
        db.insertImportedInterested("Carl", "Zed", null, null, north, 1, null, null, null, null, null, null, null);
        db.close();
    }

    // The interested page's list (tab 1), or the students' (tab 2).
    static ReportLoaderFragment list(InterestedListActivity screen, boolean students) {
        // The students' list is the fragment created with arguments, and the interested list is
        // the one without; the first match is returned.
        for (ReportLoaderFragment fragment : fragments(screen, ReportLoaderFragment.class))
            if ((fragment.getArguments() != null) == students)
                return fragment;
        // Thrown when no fragment of the wanted kind is attached.
        throw new AssertionError("no list");
    }

    static List<String> names(InterestedListActivity screen, boolean students) {
        return rows(list(screen, students), R.id.row_name);
    }

    @Test
    public void theListsShowTheirPeopleByGroupAndBySearch() {
        seedPeople();
        // openList already waits until Bob shows, so both lists have loaded.
        InterestedListActivity screen = openList();
        expect(List.of("Ann Lee", "Bob Adams"), () -> names(screen, false));
        expect(List.of("Carl Zed"), () -> names(screen, true));

        // The groups: all, without a group, North, inactive.
        chooseGroup(screen, 2);
        expect(List.of("Ann Lee"), () -> names(screen, false));
        // The line under the group chooser names the chosen group.
        assertEquals("North", filterLine(screen));
        chooseGroup(screen, 1);
        expect(List.of("Bob Adams"), () -> names(screen, false));
        // Back to all groups before sorting, so both people are listed again.
        chooseGroup(screen, 0);
        // By city.
        menuItem(screen, 12);
        // Sorted by city, Shelbyville comes before Springfield, so Bob now comes before Ann.
        expect(List.of("Bob Adams", "Ann Lee"), () -> names(screen, false));

        // Ann's star makes her a favourite.
        shadowOf(Looper.getMainLooper()).idle();
        // After the city sort Ann is the second row, so child 1 is hers. The idle before it lets
        // the list lay out its child views.
        list(screen, false).getListView().getChildAt(1).findViewById(R.id.row_favorite).performClick();
        // Ann has id 1, and the star stored her Favorite as 1.
        assertEquals(1, ReportUtils.loadInterestedBundle(1, screen).getInt("Favorite"));

        // The search view is the action view of the options menu's search item; setQuery with
        // submit set to true applies the filter.
        SearchView search = (SearchView) shadowOf(screen).getOptionsMenu().findItem(R.id.action_search).getActionView();
        search.setQuery("lee", true);
        expect(List.of("Ann Lee"), () -> names(screen, false));
        ((ViewPager) screen.findViewById(R.id.pager)).setCurrentItem(1);
        // With the pager on the students' page, the same search view filters that list.
        search.setQuery("zed", true);
        expect(List.of("Carl Zed"), () -> names(screen, true));
    }

    @Test
    public void aPersonTakenOutOfTheListIsInactiveAndCanBeDeletedThere() {
        seedPeople();
        InterestedListActivity screen = openList();
        expect(List.of("Ann Lee", "Bob Adams"), () -> names(screen, false));
        // A long click on the first row (Ann) opens the row menu; item 2 removes her from the list
        // once the dialog is confirmed.
        list(screen, false).getListView().getChildAt(0).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        expect(List.of("Bob Adams"), () -> names(screen, false));

        // Chooser entry 3 lists the inactive people, where Ann now is.
        chooseGroup(screen, 3);
        expect(List.of("Ann Lee"), () -> names(screen, false));
        // On the inactive list the same menu item, confirmed, deletes the person, so no bundle is
        // found for id 1 afterwards.
        list(screen, false).getListView().getChildAt(0).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        expect(List.of(), () -> names(screen, false));
        assertEquals(null, ReportUtils.loadInterestedBundle(1, screen));
    }

    // Toolmaps, the maps app that answers with a place, is installed.
    static void installMaps() {
        // Added to the package manager of ReportScreen.app() with a MAIN/LAUNCHER filter, so the
        // detail screen's place button can find the maps activity.
        ComponentName maps = new ComponentName("com.service.fullscreenmaps", "com.service.fullscreenmaps.Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(ReportScreen.app().getPackageManager()).addActivityIfNotPresent(maps);
        shadowOf(ReportScreen.app().getPackageManager()).addIntentFilterForActivity(maps, launcher);
    }

    static Intent place(double latitude, double longitude) {
        // Builds a box whose south-west corner is the given point and whose north-east corner lies
        // 0.001 further on both axes. For example, place(40.1, -75.2) gives SW 40.1/-75.2 and NE
        // 40.101/-75.199.
        return new Intent().putExtra("dbl_NE_Latitude", latitude + 0.001).putExtra("dbl_NE_Longitude", longitude + 0.001)
                .putExtra("dbl_SW_Latitude", latitude).putExtra("dbl_SW_Longitude", longitude);
    }

    static void typeAddress(Activity screen, String street, String city) {
        // The address view's first child is the street field. Its second child is a group whose
        // first child is the city field and whose second child is the button that opens maps.
        ViewGroup place = screen.findViewById(R.id.address);
        ((EditText) place.getChildAt(0)).setText(street);
        ((EditText) ((ViewGroup) place.getChildAt(1)).getChildAt(0)).setText(city);
    }

    @Test
    public void aPersonAddedWithContactPlaceAndGroupShowsInTheListAndCanBeEdited() {
        Application app = ReportScreen.app();
        // The contact button needs the contacts permission and a registered contact, and the place
        // button needs the maps app.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        ContactsStandIn.register();
        installMaps();
        ReportDatabase db = ReportScreen.addPublisher("Pat", "Doe");
        db.insertGroup("North");
        db.close();
        MainActivity main = startMain();
        tapFloating(main, 1);
        InterestedListActivity screen = next(main, InterestedListActivity.class);
        // Chooser entry 2 (North) is picked before adding, so the new person is saved with idGroup
        // 1.
        chooseGroup(screen, 2);
        screen.findViewById(R.id.add_button).performClick();
        InterestedDetailSave detail = next(screen, InterestedDetailSave.class);

        // The first name is required.
        menuItem(detail, R.id.item_save);
        // Saving with an empty first name keeps the screen open and puts an error on that field.
        assertFalse(detail.isFinishing());
        assertNotNull(((EditText) detail.findViewById(R.id.first_name)).getError());

        // The contact fills in the names, phone and e-mail; the maps app gives the place.
        detail.findViewById(R.id.contact).performClick();
        Intent pick = shadowOf(detail).getNextStartedActivity();
        // Answers the contact picker with the contact's Uri; the names, phone and e-mail asserted
        // below come from that contact.
        shadowOf(detail).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, ContactsStandIn.ID)));
        typeAddress(detail, "Main St 1", "Springfield");
        ((ViewGroup) ((ViewGroup) detail.findViewById(R.id.address)).getChildAt(1)).getChildAt(1).performClick();
        Intent maps = shadowOf(detail).getNextStartedActivity();
        // The maps request carries the typed city.
        assertEquals("Springfield", maps.getStringExtra("City"));
        // The given point becomes the south-west corner, which is read back below as
        // dbl_SW_Latitude 40.1.
        shadowOf(detail).receiveResult(maps, Activity.RESULT_OK, place(40.1, -75.2));
        type(detail, R.id.notes, "Likes the garden");
        menuItem(detail, R.id.item_save);
        assertTrue(detail.isFinishing());
        // The finished detail's result goes back to the list screen through answer before the list
        // is checked.
        answer(screen, detail);
        expect(List.of("Ann Lee"), () -> names(screen, false));

        // No people were seeded in this test, so the new person has id 1.
        Bundle saved = ReportUtils.loadInterestedBundle(1, app);
        assertEquals(ContactsStandIn.contactUri().toString(), saved.getString("IdContact"));
        assertEquals(ContactsStandIn.MOBILE, saved.getString("PhoneMobile"));
        assertEquals(ContactsStandIn.EMAIL, saved.getString("Email"));
        assertEquals("Main St 1", saved.getString("Street"));
        assertEquals(40.1, saved.getDouble("dbl_SW_Latitude"), 1e-9);
        assertEquals("Likes the garden", saved.getString("Notes"));
        assertEquals(1, saved.getLong("idGroup"));

        // Edited from the row's menu: the new street shows in the list.
        list(screen, false).getListView().getChildAt(0).performLongClick();
        // Row menu item 1 opens the editor on the saved person, filled with the saved notes.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        detail = next(screen, InterestedDetailSave.class);
        assertEquals("Likes the garden", ((EditText) detail.findViewById(R.id.notes)).getText().toString());
        typeAddress(detail, "Elm St 2", "Springfield");
        menuItem(detail, R.id.item_save);
        answer(screen, detail);
        // The edited street shows in the only row's row_street text.
        expect(List.of("Elm St 2"), () -> rows(list(screen, false), R.id.row_street));
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void aPersonsCardShowsContactHistoryAndNextVisit() throws Exception {
        Application app = ReportScreen.app();
        seedPeople();
        ReportDatabase db = ReportScreen.addPublisher("Kim", "Roe");
        DateValue last = CommonUtils.today();
        // The last visit is a week before today and the next one a week after, so both appear on
        // the history page.
        last.addDays(-7);
        DateValue next = CommonUtils.today();
        next.addDays(7);
        // Stores a visit for person 1 (Ann) with its date, time and text, plus the next visit's
        // date, time and text that the history page shows.
        db.insertReturnVisit(1, 0, false, db.buildReturnVisitValues(1, last, "10:00", "Read Psalm 37", 1, 0, next, "11:00", "Talk about hope", 0, null));
        db.close();
        MainActivity main = startMain();
        tapFloating(main, 1);
        InterestedListActivity screen = next(main, InterestedListActivity.class);
        expect(List.of("Ann Lee", "Bob Adams"), () -> names(screen, false));
        ListView rows = list(screen, false).getListView();
        // An item click on row 0 with id 1 opens Ann's card.
        rows.performItemClick(rows.getChildAt(0), 0, 1);
        InterestedDetailActivity card = next(screen, InterestedDetailActivity.class);

        assertEquals("Ann", text(card, R.id.txtFirstName));
        assertEquals("North", text(card, R.id.txtGroup));
        assertTrue(text(card, R.id.lnkCellPhone).contains("555-0101"));
        // The mobile number is a link; tapping it starts ACTION_DIAL with a tel: Uri of the same
        // number.
        card.findViewById(R.id.lnkCellPhone).performClick();
        Intent dial = shadowOf(card).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:555-0101", dial.getDataString());

        // The card as text, shared.
        menuItem(card, R.id.share_text_menu_item);
        // A dialog comes first; its positive button starts an intent whose EXTRA_INTENT carries
        // the card text with the street.
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        Intent share = shadowOf(card).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Main St 1"));

        // The history page: the visit and the next one planned.
        ((ViewPager) card.findViewById(R.id.container)).setCurrentItem(1);
        ServiceReportFragment history = fragments(card, ServiceReportFragment.class).get(0);
        expect(List.of("Read Psalm 37"), () -> rows(history, R.id.service_report_row_description));
        assertEquals(List.of("Talk about hope"), rows(history, R.id.service_report_row_description_next));
        // The next visit's row shows its short date.
        assertTrue(rows(history, R.id.service_report_row_day_next).get(0).contains(next.getShortDate(app)));

        // The history shared as a table: the month's header row shows its month above the visit.
        menuItem(card, R.id.share_menu_item);
        List<List<String>> sent = table(shared(card).getParcelableExtra(Intent.EXTRA_STREAM));
        // The table starts at sheet row 5, the heading, so the month's header row is the second
        // entry and the visit the third. Their first cells must be the month name and the visit
        // date's label.
        assertEquals(List.of(last.getMonthName(app), last.getLabel(app)), List.of(sent.get(1).get(0), sent.get(2).get(0)));
    }

    static InterestedListActivity openList() {
        MainActivity main = startMain();
        tapFloating(main, 1);
        InterestedListActivity screen = next(main, InterestedListActivity.class);
        // The rows load later, so it waits until Bob appears before returning.
        waitFor(() -> names(screen, false).contains("Bob Adams"));
        return screen;
    }

    // The heading row (5) of the exported table, and the rows below it.
    static List<List<String>> table(Uri file) throws Exception {
        // Reads the first sheet from the Uri's stream. Rows before index 5 are skipped, and every
        // column of each kept row is read, so empty cells come back as empty strings.
        Sheet sheet = Workbook.getWorkbook(ReportScreen.app().getContentResolver().openInputStream(file)).getSheet(0);
        List<List<String>> rows = new ArrayList<>();
        for (int row = 5; row < sheet.getRows(); row++) {
            List<String> cells = new ArrayList<>();
            for (int col = 0; col < sheet.getColumns(); col++)
                cells.add(sheet.getCell(col, row).getContents());
            rows.add(cells);
        }
        return rows;
    }

    static Intent shared(Activity screen) {
        // Waits until some activity has been started, then returns the intent wrapped in that
        // intent's EXTRA_INTENT.
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        return shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void theInterestedListIsExportedInFullAndSharedByName() throws Exception {
        Application app = ReportScreen.app();
        seedPeople();
        InterestedListActivity screen = openList();
        ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));
        menuItem(screen, R.id.action_export_full);
        waitFor(() -> notifications.size() > 0);
        // The full export reports through a notification, and the data of its content intent is
        // the exported file.
        Uri file = shadowOf(notifications.getAllNotifications().get(0).contentIntent).getSavedIntent().getData();
        List<List<String>> full = table(file);
        // The heading row has nine columns, and index 6 is the street heading.
        assertEquals(9, full.get(0).size());
        assertEquals(app.getString(R.string.lblStreet), full.get(0).get(6));
        // Ann's row: her names, her phone, three empty cells, street and city, then an empty last
        // cell.
        assertEquals(List.of("Ann", "Lee", "555-0101", "", "", "", "Main St 1", "Springfield", ""), full.get(1));
        assertEquals("Bob", full.get(2).get(0));

        menuItem(screen, R.id.action_share_csv);
        Intent send = shared(screen);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The CSV share sends only first and last names, with the heading row first.
        assertEquals(List.of(List.of(app.getString(R.string.lblFirstName), app.getString(R.string.lblLastName)), List.of("Ann", "Lee"), List.of("Bob", "Adams")),
                table(send.getParcelableExtra(Intent.EXTRA_STREAM)));
    }

    @Test
    public void theAddressesAreSharedAsMapPlaces() throws Exception {
        seedPeople();
        ReportDatabase db = ReportScreen.addPublisher("Kim", "Roe");
        // An EditTextPlace filled from a bundle with the box corners plus street and city gives
        // the new person Dee a place.
        EditTextPlace place = new EditTextPlace(ReportScreen.app(), null);
        Bundle box = place(40.1, -75.2).getExtras();
        box.putString("Street", "Elm St 2");
        box.putString("City", "Springfield");
        place.setText(box);
        db.insertInterested("Dee", "Fox", null, null, 0, 0, 0, 0, null, null, null, null, place, null);
        db.close();
        InterestedListActivity screen = openList();
        menuItem(screen, R.id.action_share);
        Intent send = shared(screen);
        assertEquals("application/vnd.google-earth.kml+xml", send.getType());
        // The \A delimiter makes next() return the whole stream as one string.
        String kml = new Scanner(ReportScreen.app().getContentResolver().openInputStream(send.getParcelableExtra(Intent.EXTRA_STREAM)), "UTF-8").useDelimiter("\\A").next();
        assertTrue(kml.contains("<name>Dee Fox</name><address>Elm St 2, Springfield</address>"));
        // The placemark sits at the box's centre, longitude first: -75.2 + 0.0005 = -75.1995 and
        // 40.1 + 0.0005 = 40.1005, written with six decimals.
        assertTrue(kml.contains("-75.199500,40.100500"));
        // Only Dee has coordinates, so there is one placemark; splitting on the tag gives one more
        // piece than there are tags.
        assertEquals(1, kml.split("<Placemark>").length - 1);

        // The students have no places: a message says so.
        ((ViewPager) screen.findViewById(R.id.pager)).setCurrentItem(1);
        menuItem(screen, R.id.action_share);
        // expect waits until the latest toast says no record was found.
        expect(screen.getString(R.string.com_NoRecordFound), ShadowToast::getTextOfLatestToast);
    }

    static AlertDialog groupsDialog() {
        // Idling first lets a dialog posted to the main looper show before the latest one is
        // taken.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    // Types the group's name in the group dialog and confirms it.
    static void nameGroup(String name) {
        AlertDialog dialog = groupsDialog();
        ((EditText) dialog.findViewById(R.id.group_name)).setText(name);
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
    }

    static long groupId(String name) {
        // Opens its own database, so the lookup sees what the screen has just saved.
        ReportDatabase db = new ReportDatabase(ReportScreen.app(), true);
        db.open();
        Long id = db.findIdByName("interested_groups", name);
        db.close();
        // 0 is returned when no group has the name.
        return id == null ? 0 : id;
    }

    @Test
    public void groupsAreAddedFilledRenamedAndDeleted() {
        seedPeople();
        InterestedListActivity screen = openList();
        menuItem(screen, R.id.action_groups);
        // The neutral button of the groups dialog starts a new group.
        clickDialogButton(AlertDialog.BUTTON_NEUTRAL);
        nameGroup("South");
        long south = groupId("South");
        assertTrue(south > 0);

        // South's dialog picks its people from the list.
        shadowOf(groupsDialog()).clickOnItem(1);
        groupsDialog().findViewById(R.id.search_button).performClick();
        InterestedListActivity picker = next(screen, InterestedListActivity.class);
        waitFor(() -> names(picker, false).contains("Bob Adams"));
        // Checking row 1 selects Bob, the second row, and the confirm button returns the choice.
        list(picker, false).getListView().setItemChecked(1, true);
        picker.findViewById(R.id.selection_confirm_button).performClick();
        answer(screen, picker);
        // Bob, id 2, now belongs to South.
        assertEquals(south, ReportUtils.loadInterestedBundle(2, screen).getLong("idGroup"));
        // With South added, chooser entry 3 lists Bob only.
        chooseGroup(screen, 3);
        expect(List.of("Bob Adams"), () -> names(screen, false));

        // North is renamed, then deleted after its confirmation: Ann stays, without a group.
        menuItem(screen, R.id.action_groups);
        shadowOf(groupsDialog()).clickOnItem(0);
        nameGroup("Central");
        // Renaming keeps the id, so Central is still group 1.
        assertEquals(1, groupId("Central"));
        shadowOf(groupsDialog()).clickOnItem(0);
        // The neutral button asks to delete the group, and the positive one confirms.
        clickDialogButton(AlertDialog.BUTTON_NEUTRAL);
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, groupId("Central"));
        // The group is gone, and Ann's idGroup is back to 0.
        assertEquals(0, ReportUtils.loadInterestedBundle(1, screen).getLong("idGroup"));
    }
}
