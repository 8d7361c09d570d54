/*
 * Exercises ReportDatabase directly. Each test starts from one publisher, Ann Lee, added by an
 * adapter opened without a publisher. It then works through a second adapter bound to her id,
 * which close releases after the test. Service days go in with insertService and come back through
 * queryServiceReports and buildMonthSummary, whose second argument picks the view: 1 gives the
 * days of the date's month, 5 one row per month of the service year. DateValue counts months from
 * 0, so DateValue(2024, 2, 5) is 5 March 2024.
 */
package com.service.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import app.db.DbAdapter;

import com.service.common.CommonUtils.DateValue;
import com.service.reports.ReportUtils.PublisherInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * The database as the screens use it: a writable adapter for one publisher, opened with
 * withVersionUpgrade.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportDatabaseTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private ReportDatabase db;
    /**
     * Her id as insertPublisherByName returned it, used to delete her in the backup test.
     */
    private long publisherId;

    @Before
    public void openForPublisher() {
        // The adapter without a publisher only adds her, and it is closed before the adapter
        // scoped to her opens the same database.
        ReportDatabase setup = new ReportDatabase(context, false);
        setup.withVersionUpgrade();
        publisherId = setup.insertPublisherByName("Ann Lee");
        setup.close();
        db = new ReportDatabase(context, false, new PublisherInfo(publisherId, "Ann Lee", true));
        db.withVersionUpgrade();
    }

    @After
    public void close() {
        db.close();
    }

    /**
     * Folds the Hours and Minutes columns of the current row into minutes; for example, 2 and 30
     * give 150.
     */
    private static int minutes(Cursor cursor) {
        return cursor.getInt(cursor.getColumnIndexOrThrow("Hours")) * 60 + cursor.getInt(cursor.getColumnIndexOrThrow("Minutes"));
    }

    @Test
    public void serviceDaysComeBackInTheirMonth() {
        DateValue march = new DateValue(2024, 2, 5);
        // 5 March for 2 h 30 (150 min), 20 March for 1 h 45 (105 min), and 2 April for 4 h (240
        // min).
        db.insertService(march, 2, 30, 0, 0, 0, 3, 1, 1, 0, "door to door");
        db.insertService(new DateValue(2024, 2, 20), 1, 45, 0, 0, 0, 0, 0, 0, 1, null);
        db.insertService(new DateValue(2024, 3, 2), 4, 0, 0, 0, 0, 0, 0, 0, 0, null);

        Cursor days = db.queryServiceReports(march, 1);
        // Mode 1 keeps the two March days and leaves out the April one.
        assertEquals(2, days.getCount());
        assertTrue(days.moveToFirst());
        assertEquals(5, days.getInt(days.getColumnIndexOrThrow("Day")));
        assertEquals(150, minutes(days));
        days.close();

        ReportDatabase.ReportRequest month = db.buildMonthSummary(march, 1);
        // 150 + 105 = 255 minutes, without April.
        assertEquals(255, month.totals.minutesTotal.totalMinutes());
        assertEquals(3, month.totals.placements);
        assertEquals(1, month.totals.bibleStudies);
        assertEquals("Ann Lee", month.totals.publisherName);

        // the service year from September 2023: one row per month with its day count
        Cursor months = db.queryServiceReports(march, 5);
        // Only months with days give rows, here March and April. March comes first with 2 days and
        // 255 minutes, and the year summary adds April's 240 for 495.
        assertEquals(2, months.getCount());
        assertTrue(months.moveToFirst());
        assertEquals(2, months.getInt(months.getColumnIndexOrThrow(ReportDatabase.serviceAlias)));
        assertEquals(255, minutes(months));
        months.close();
        assertEquals(495, db.buildMonthSummary(march, 5).totals.minutesTotal.totalMinutes());
    }

    @Test
    public void aGoalShowsWhatIsLeft() {
        DateValue may = new DateValue(2023, 4, 1);
        db.insertService(may, 10, 0, 0, 0, 0, 0, 0, 0, 0, null);
        // The 30 is May's goal in hours, as the -20 hours below shows.
        db.saveGoalRecord(2023, 4, 30, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, "aux");
        ReportDatabase.ReportSummary summary = db.buildMonthSummary(may, 1).summary;
        assertTrue(summary.isWithinWindow());
        assertTrue(summary.isPending());
        // 10 h done is 600 minutes; 600 − 30 × 60 = −1200, the time still left.
        assertEquals(-20 * 60, summary.timeOverGoal.totalMinutes());
        assertEquals(1, summary.pioneerType);
    }

    @Test
    public void aReturnVisitLinkedToADayCountsOnIt() {
        // insertService returns the new day's row id, which links the visit below.
        long dayId = db.insertService(new DateValue(2024, 2, 5), 1, 0, 0, 0, 0, 0, 0, 1, 0, null);
        long bob = db.insertInterestedName("Bob Stone", 0);
        // The same name again returns the existing id instead of adding a second person.
        assertEquals(bob, db.insertInterestedName("Bob Stone", 0));
        ContentValues visit = db.buildReturnVisitValues(bob, new DateValue(2024, 2, 5), null, null, 1, 0, new DateValue(), null, null, 0, null);
        assertTrue(db.insertReturnVisit(bob, dayId, true, visit) > 0);

        assertEquals(1, db.countVisits(dayId, true));
        // Any date in March lists that month's days; the first row is 5 March, with Bob in
        // ReturnVisitsNames.
        Cursor days = db.queryServiceReports(new DateValue(2024, 2, 1), 1);
        assertTrue(days.moveToFirst());
        assertEquals("Bob Stone", days.getString(days.getColumnIndexOrThrow("ReturnVisitsNames")));
        days.close();

        // discarding the day drops the visit recorded from it
        db.resetVisitLinks(dayId);
        assertEquals(0, db.countVisits(dayId, true));
    }

    @Test
    public void aMissingRecordGivesNoBundle() {
        // Id 999 matches no row, so there is no bundle and deleteService reports false.
        assertNull(ReportUtils.loadPublisherBundle(999, context));
        assertFalse(db.deleteService(999));
    }

    @Test
    public void aLocalBackupRestoredBringsTheDataBack() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        File backup = new File(context.getCacheDir(), "backup.db");
        // A 3-hour day for her, then the database is closed and copied to the cache file.
        db.insertService(new DateValue(2024, 2, 5), 3, 0, 0, 0, 0, 0, 0, 0, 0, null);
        db.close();
        assertTrue(DbAdapter.backupTo(context, true, false, backup));

        db.withVersionUpgrade();
        // Reopened and her deleted, so the restore has to bring back both her and her day.
        db.deletePublisher(publisherId);
        db.close();
        // A one-element array lets the anonymous listener set a flag the test reads.
        final boolean[] restored = new boolean[1];
        DbAdapter.BackupListener listener = new DbAdapter.BackupListener() {
            @Override
            public void onSuccess() {
                restored[0] = true;
            }

            @Override
            public void onFailure() {
            }
        };
        // a missing file is refused and leaves the data as it is
        assertFalse(DbAdapter.restoreFromFile(activity, listener, new File(context.getCacheDir(), "none.db")));
        assertFalse(restored[0]);

        // The restore succeeds and calls onSuccess. Reopened, March 2024 totals 3 × 60 = 180
        // minutes again for her id.
        assertTrue(DbAdapter.restoreFromFile(activity, listener, backup));
        assertTrue(restored[0]);
        db.withVersionUpgrade();
        assertEquals(180, db.buildMonthSummary(new DateValue(2024, 2, 1), 1).totals.minutesTotal.totalMinutes());
    }
}
