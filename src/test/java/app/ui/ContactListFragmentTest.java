/*
 * Checks that the contact list fragment shows one row per publisher row in the database, and that
 * it picks up a new row after restartLoader. A bare FragmentActivity host implements the item
 * listener so the fragment can attach. Rows are inserted through ReportDatabase before each query.
 * rowsWhenLoaded then idles the main looper and polls the adapter count, because the cursor is
 * loaded on another thread.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ContextMenu;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import app.list.BaseCursorListFragment;

import com.service.reports.ReportDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContactListFragmentTest {

    /**
     * No-op listener methods: the test only counts rows, but the fragment is attached to a host
     * that implements this interface.
     */
    public static class Host extends FragmentActivity implements BaseCursorListFragment.ItemEventListener {
        @Override
        public void onItemClicked(Cursor cursor, View view, int position, boolean checked) {
        }

        @Override
        public void onItemContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        }
    }

    /**
     * Opens, inserts and closes for each name, so each row is committed before the fragment's next
     * query.
     */
    private static void addPublisher(Host host, String name) {
        ReportDatabase db = new ReportDatabase(host, false);
        db.withVersionUpgrade();
        db.insertPublisherByName(name);
        db.close();
    }

    // The loader runs on a worker thread and delivers on the main looper.
    private static int rowsWhenLoaded(ContactListFragment fragment, int expected) {
        long end = SystemClock.uptimeMillis() + 5000;
        // Starts at -1 so a result of -1 shows the adapter was never read.
        int count = -1;
        while (SystemClock.uptimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            count = fragment.getListAdapter().getCount();
            // Stops as soon as the expected count shows; otherwise the last count seen is
            // returned, so the assertion reports the actual number.
            if (count == expected)
                break;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                break;
            }
        }
        return count;
    }

    @Test
    public void listsThePublishersAndShowsANewOneAfterARestart() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        addPublisher(host, "Ann Lee");
        addPublisher(host, "Bob Stone");
        ContactListFragment fragment = new ContactListFragment();
        fragment.setArgs("publishers.FirstName", "FullName", -2L, false);
        // commitNow attaches the fragment synchronously, so its loader has started before polling
        // begins.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        assertEquals(2, rowsWhenLoaded(fragment, 2));

        addPublisher(host, "Carl Diaz");
        // The third publisher must appear only after the loader runs its query again, which is
        // what the second count checks.
        fragment.restartLoader();
        assertEquals(3, rowsWhenLoaded(fragment, 3));
    }
}
