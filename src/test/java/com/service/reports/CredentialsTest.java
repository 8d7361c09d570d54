/*
 * Tests ReportDatabase's two kinds of stored credentials, the app lock's and the data reset's, and
 * clearAllTables. Each test gets a fresh ReportDatabase, opened before it and closed after it, so
 * the calls run in between on an open connection.
 */
package com.service.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.db.DbAdapter;

import com.service.common.CommonUtils.DateValue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app lock's and the data reset's credentials that the database keeps, and the reset itself.
 */
@RunWith(RobolectricTestRunner.class)
public class CredentialsTest {
    private ReportDatabase db;

    @Before
    public void open() {
        // withVersionUpgrade returns the database that is then used by every test.
        db = new ReportDatabase(RuntimeEnvironment.getApplication(), false).withVersionUpgrade();
    }

    @After
    public void close() {
        db.close();
    }

    /**
     * Asserts exactly one row and returns its first two columns: index 0 holds the hash and index
     * 1 the salt, as the asserts show.
     */
    private static String[] only(Cursor cursor) {
        try {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            return new String[] { cursor.getString(0), cursor.getString(1) };
        } finally {
            cursor.close();
        }
    }

    /**
     * Closes the cursor after counting, so the asserts leave no cursor open.
     */
    private static int count(Cursor cursor) {
        try {
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }

    @Test
    public void eachSaveKeepsOnlyTheNewCredentialsUntilTheyAreCleared() {
        db.saveSecurityCredentials("hash1", "salt1");
        // A second save replaces the first instead of adding a row, so one row with "hash2" is
        // left.
        db.saveSecurityCredentials("hash2", "salt2");
        assertEquals("hash2", only(db.querySecurity())[0]);
        db.saveDataResetCredentials("reset", "pepper");
        assertEquals("pepper", only(db.queryDataReset())[1]);
        // The lock and the reset are kept apart.
        assertEquals("salt2", only(db.querySecurity())[1]);

        // Clearing the lock leaves the reset's row in place.
        db.clearSecurity();
        assertEquals(0, count(db.querySecurity()));
        assertEquals(1, count(db.queryDataReset()));
        db.clearDataReset();
        assertEquals(0, count(db.queryDataReset()));
    }

    @Test
    public void theResetEmptiesEveryTableAndTheDatabaseGoesOn() {
        db.insertPublisherByName("Ann Lee");
        long person = db.insertInterestedName("Bob Stone", 0);
        db.insertReturnVisit(person, 0, false, db.buildReturnVisitValues(person, new DateValue(2024, 2, 5), "", "", 1, 0, null, "", "", 0, ""));
        db.insertService(new DateValue(2024, 2, 5), 2, 0, 0, 0, 0, 1, 0, 0, 0, null);
        db.saveSecurityCredentials("hash", "salt");

        // The tables are then read straight from the file, not through ReportDatabase, so rows
        // held only in the connection can't pass the check.
        db.clearAllTables();
        SQLiteDatabase file = SQLiteDatabase.openDatabase(DbAdapter.databaseFile(RuntimeEnvironment.getApplication()).getPath(), null, SQLiteDatabase.OPEN_READONLY);
        for (String table : new String[] { "publishers", "interested", "returnvisits", "services", "security" })
            assertEquals(table, 0, count(file.rawQuery("SELECT * FROM " + table, null)));
        file.close();
        // -1 means no publisher has that name, so Ann is really gone.
        assertEquals(-1, db.findPublisherId("Ann Lee"));
        // The reset leaves the schema usable, and a new insert returns a positive row id.
        assertTrue(db.insertPublisherByName("Ann Lee") > 0);
    }
}
