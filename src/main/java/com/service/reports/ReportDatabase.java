package com.service.reports;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;

import app.db.DbAdapter;

import calc.MinuteCalc;

import com.github.mikephil.charting.data.BarEntry;
import com.service.common.AppUtils;
import com.service.common.CommonUtils;
import com.service.common.CommonUtils.ChronoTime;
import com.service.common.CommonUtils.DateValue;
import com.service.placepicker.EditTextPlace;
import com.service.reports.ReportUtils.PublisherInfo;
import com.service.reports.ReportUtils.TimeSpan;

import java.util.ArrayList;
import java.util.List;

import util.StringUtils;

/**
 * The app's database: publishers, their service days, goals and notes, the interested people with
 * their groups, and the return visits. The publisher given to the constructor scopes the service,
 * goal and note rows, and is stored on the return visits it records.
 *
 * Months are 0-based and the service year starts in month 8. Every method that returns a cursor
 * fills it before returning, because callers may release the helper before reading it.
 */
public class ReportDatabase extends DbAdapter {
    public static final int DATABASE_VERSION = 1;
    // Column alias of the number of service days in a month row.
    public static final String serviceAlias = "CountService";

    private static final String SERVICES = "services";
    private static final String GOALS = "goals";
    private static final String NOTES = "notes";
    private static final String[] WEEK_DAYS = { "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday" };

    private final PublisherInfo publisher;

    public ReportDatabase(Context context, boolean readOnly) {
        this(context, readOnly, null);
    }

    public ReportDatabase(Context context, boolean readOnly, PublisherInfo publisher) {
        super(context, readOnly);
        this.publisher = publisher;
    }

    // Rows with these ids are placeholders or totals and have no detail screen.
    public static boolean isSpecialPublisher(long id) {
        return id <= 0;
    }

    @Override
    public DbAdapter open() {
        return open(DATABASE_VERSION);
    }

    public ReportDatabase withVersionUpgrade() {
        open(DATABASE_VERSION);
        return this;
    }

    private long publisherId() {
        return publisher != null ? publisher.getId() : 0;
    }

    private String publisherArg() {
        return String.valueOf(publisherId());
    }

    // Fills the cursor window, so the rows stay readable after the helper is released.
    private static Cursor filled(Cursor cursor) {
        if (cursor != null)
            cursor.getCount();
        return cursor;
    }

    @Override
    public void onDatabaseCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE publishers (_id INTEGER PRIMARY KEY AUTOINCREMENT, FirstName TEXT, LastName TEXT, IdContact TEXT, thumbnailUri TEXT, "
                + "Disabled INTEGER NOT NULL DEFAULT 0, Notes TEXT)");
        db.execSQL("CREATE TABLE interested_groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, Name TEXT NOT NULL)");
        db.execSQL("CREATE TABLE interested (_id INTEGER PRIMARY KEY AUTOINCREMENT, idPublisher INTEGER NULL REFERENCES publishers(_id) ON DELETE SET NULL, "
                + "FirstName TEXT, LastName TEXT, IdContact TEXT, thumbnailUri TEXT, idGroup INTEGER NULL REFERENCES interested_groups(_id) ON DELETE SET NULL, "
                + "Student INTEGER NOT NULL DEFAULT 0, Favorite INTEGER NOT NULL DEFAULT 0, Disabled INTEGER NOT NULL DEFAULT 0, "
                + "PhoneMobile TEXT, PhoneHome TEXT, PhoneWork TEXT, Email TEXT, Street TEXT, City TEXT, "
                + "dbl_NE_Latitude REAL, dbl_NE_Longitude REAL, dbl_SW_Latitude REAL, dbl_SW_Longitude REAL, Notes TEXT)");
        db.execSQL("CREATE TABLE services (_id INTEGER PRIMARY KEY AUTOINCREMENT, idPublisher INTEGER NOT NULL REFERENCES publishers(_id) ON DELETE CASCADE, "
                + "Year INTEGER NOT NULL, Month INTEGER NOT NULL, Day INTEGER NOT NULL, Hours INTEGER NOT NULL DEFAULT 0, Minutes INTEGER NOT NULL DEFAULT 0, "
                + "HoursLDC INTEGER NOT NULL DEFAULT 0, MinutesLDC INTEGER NOT NULL DEFAULT 0, Miles INTEGER NOT NULL DEFAULT 0, "
                + "Placements INTEGER NOT NULL DEFAULT 0, Video INTEGER NOT NULL DEFAULT 0, ReturnVisits INTEGER NOT NULL DEFAULT 0, "
                + "BibleStudies INTEGER NOT NULL DEFAULT 0, Notes TEXT)");
        db.execSQL("CREATE TABLE returnvisits (_id INTEGER PRIMARY KEY AUTOINCREMENT, idInterested INTEGER NOT NULL REFERENCES interested(_id) ON DELETE CASCADE, "
                + "idService INTEGER NULL REFERENCES services(_id) ON DELETE SET NULL, idPublisher INTEGER NULL, "
                + "Year INTEGER NULL, Month INTEGER NULL, Day INTEGER NULL, Hour TEXT, Description TEXT, "
                + "ReturnVisit INTEGER NOT NULL DEFAULT 0, BibleStudy INTEGER NOT NULL DEFAULT 0, "
                + "YearNext INTEGER NULL, MonthNext INTEGER NULL, DayNext INTEGER NULL, HourNext TEXT, DescriptionNext TEXT, "
                + "Remind INTEGER NOT NULL DEFAULT 0, Notes TEXT, IsNew INTEGER NOT NULL DEFAULT 0)");
        StringBuilder goals = new StringBuilder("CREATE TABLE goals (_id INTEGER PRIMARY KEY AUTOINCREMENT, ")
                .append("idPublisher INTEGER NOT NULL REFERENCES publishers(_id) ON DELETE CASCADE, Year INTEGER NOT NULL, Month INTEGER NOT NULL, ")
                .append("Hours INTEGER NOT NULL DEFAULT 0, Pioneer INTEGER NULL, ");
        for (String day : WEEK_DAYS)
            goals.append(day).append(" INTEGER NOT NULL DEFAULT 1, ").append(day).append("Hours REAL NOT NULL DEFAULT 0, ");
        db.execSQL(goals.append("Notes TEXT, UNIQUE (idPublisher, Year, Month))").toString());
        db.execSQL("CREATE TABLE notes (_id INTEGER PRIMARY KEY AUTOINCREMENT, idPublisher INTEGER NOT NULL REFERENCES publishers(_id) ON DELETE CASCADE, "
                + "Year INTEGER NOT NULL, Month INTEGER NOT NULL, Notes TEXT, UNIQUE (idPublisher, Year, Month))");
    }

    @Override
    public boolean onDatabaseUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        return true;
    }

    // Version 1 is the first schema, so no version has steps yet.
    @Override
    public void onDatabaseOpen(SQLiteDatabase db, int version) {
    }

    @Override
    public boolean needsUpgrade() {
        return false;
    }

    @Override
    public void onShortcutLimit() {
    }

    @Override
    public boolean isSyncEnabled() {
        return false;
    }

    @Override
    public void setSyncEnabled(boolean enabled) {
    }

    /**
     * Links publishers and interested people to their contacts and refreshes the photos. True when
     * the contacts could be read.
     */
    @Override
    public boolean openConnection() {
        boolean publishers = updateContactThumbnails(context, db, "publishers");
        boolean interested = updateContactThumbnails(context, db, "interested");
        return publishers || interested;
    }

    // ---- publishers

    public Cursor queryPublisherList(String orderBy, String search, AppUtils.GroupFilter filter) {
        StringBuilder sql = new StringBuilder("SELECT publishers._id AS _id, ").append(fullNameOf("publishers")).append(" AS FullName, ")
                .append("publishers.FirstName AS FirstName, publishers.LastName AS LastName, publishers.IdContact AS IdContact, ")
                .append("publishers.thumbnailUri AS thumbnailUri, publishers.Notes AS Notes FROM publishers WHERE 1=1");
        List<String> args = new ArrayList<>();
        // publishers have no groups: -3 lists the inactive ones, any other choice the active ones
        if (filter != null) {
            sql.append(" AND publishers.Disabled=?");
            args.add(filter.isAllItems() ? "1" : "0");
        }
        sql.append(searchClause("publishers", search, false));
        if (!StringUtils.isBlank(orderBy))
            sql.append(" ORDER BY ").append(orderBy);
        return filled(rawQuery(sql.toString(), toArray(args)));
    }

    public Cursor queryPublisherById(long id) {
        StringBuilder sql = new StringBuilder("SELECT publishers._id AS _id, ").append(fullNameOf("publishers")).append(" AS FullName, ")
                .append("publishers.FirstName AS FirstName, publishers.LastName AS LastName, publishers.IdContact AS IdContact, ")
                .append("publishers.thumbnailUri AS thumbnailUri, publishers.Disabled AS Disabled, publishers.Notes AS Notes FROM publishers");
        return queryJoinedById("publishers", sql, id);
    }

    public Cursor queryActivePublishers() {
        String sql = "SELECT _id, " + fullNameOf("publishers") + " AS FullName, thumbnailUri FROM publishers WHERE Disabled=0 ORDER BY FullName COLLATE LOCALIZED";
        return filled(rawQuery(sql, null));
    }

    public Uri getPublisherThumbnail(long id) {
        return AppUtils.parseUriOrNull(getFirstString("publishers", "thumbnailUri", "_id=?", new String[] { String.valueOf(id) }));
    }

    public ContentValues buildContactValues(String firstName, String lastName, String contactUri, String thumbnailUri, int disabled, String notes) {
        ContentValues values = new ContentValues();
        values.put("FirstName", trimOrNull(firstName));
        values.put("LastName", trimOrNull(lastName));
        values.put("IdContact", trimOrNull(contactUri));
        values.put("thumbnailUri", trimOrNull(thumbnailUri));
        values.put("Disabled", disabled);
        values.put("Notes", trimOrNull(notes));
        return values;
    }

    // A new publisher gets a launcher shortcut that opens a new service day for them.
    public long insertPublisher(ContentValues values) {
        long id = insert("publishers", values);
        if (id > 0)
            addPublisherShortcut(id);
        return id;
    }

    // Added, or brought up to date under the publisher's name.
    private void addPublisherShortcut(long id) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1)
            addShortcut(buildShortcut(id, getFirstString("publishers", fullNameOf("publishers"), "_id=?", new String[] { String.valueOf(id) })));
    }

    // The publisher travels as a PersistableBundle, the one kind of extra a shortcut keeps.
    private ShortcutInfo buildShortcut(long id, String name) {
        PersistableBundle publisher = new PersistableBundle();
        publisher.putLong("_id", id);
        publisher.putString("FullName", name);
        publisher.putBoolean("fromMain", true);
        Intent intent = new Intent(Intent.ACTION_VIEW).setClass(context, ServiceDetailSave.class).putExtra("publishers", publisher);
        return new ShortcutInfo.Builder(context, String.valueOf(id)).setShortLabel(name)
                .setIcon(Icon.createWithResource(context, R.drawable.ic_person)).setIntent(intent).build();
    }

    // A renamed publisher's shortcut takes the new name.
    public boolean updatePublisher(long id, ContentValues values) {
        boolean updated = updateRowById("publishers", values, id);
        if (updated)
            addPublisherShortcut(id);
        return updated;
    }

    // Its service days, goals and notes go with it.
    public boolean deletePublisher(long id) {
        boolean deleted = deleteById("publishers", id);
        if (deleted)
            removeShortcut(id);
        return deleted;
    }

    // Switches between active and inactive.
    public boolean disablePublisher(long id) {
        return execute("UPDATE publishers SET Disabled=1-Disabled WHERE _id=?", new Object[] { id });
    }

    // -1 when no publisher has this full name.
    public long findPublisherId(String fullName) {
        if (fullName == null)
            return -1;
        long id = findIdByValue("publishers", fullNameOf("publishers"), fullName.trim(), 0);
        return id > 0 ? id : -1;
    }

    public long insertPublisherByName(String fullName) {
        NameParts parts = new NameParts(context, fullName, false);
        return insertPublisher(buildContactValues(parts.firstName, parts.lastName, null, null, 0, null));
    }

    // ---- interested people and groups

    private StringBuilder interestedSelect() {
        return new StringBuilder("SELECT interested._id AS _id, ").append(fullNameOf("interested")).append(" AS FullName, ")
                .append("interested.FirstName AS FirstName, interested.LastName AS LastName, interested.IdContact AS IdContact, ")
                .append("interested.thumbnailUri AS thumbnailUri, interested.idGroup AS idGroup, interested.Student AS Student, ")
                .append("interested.Favorite AS Favorite, interested.Disabled AS Disabled, interested.PhoneMobile AS PhoneMobile, ")
                .append("interested.PhoneHome AS PhoneHome, interested.PhoneWork AS PhoneWork, interested.Email AS Email, ")
                .append("interested.Street AS Street, interested.City AS City, interested.dbl_NE_Latitude AS dbl_NE_Latitude, ")
                .append("interested.dbl_NE_Longitude AS dbl_NE_Longitude, interested.dbl_SW_Latitude AS dbl_SW_Latitude, ")
                .append("interested.dbl_SW_Longitude AS dbl_SW_Longitude, interested.Notes AS Notes");
    }

    /**
     * The drawer choice navIndex 1 keeps the people without a group; student limits the list to the
     * students tab (true) or the interested tab (false).
     */
    private String interestedFilter(String search, long groupId, int navIndex, Boolean student, List<String> args) {
        StringBuilder where = new StringBuilder(" WHERE 1=1");
        AppUtils.GroupFilter filter = new AppUtils.GroupFilter(groupId);
        filter.appendGroupFilter(where, "interested");
        filter.addFilterArgs(args);
        if (navIndex == 1)
            where.append(" AND interested.idGroup Is Null");
        if (student != null) {
            where.append(" AND interested.Student=?");
            args.add(student ? "1" : "0");
        }
        where.append(searchClause("interested", search, false));
        return where.toString();
    }

    /**
     * Each person with the last return visit (aliased returnvisits, so sorts can use its
     * columns).
     */
    public Cursor queryInterestedFiltered(String orderBy, String search, long groupId, int navIndex, Boolean student) {
        List<String> args = new ArrayList<>();
        StringBuilder sql = interestedSelect()
                .append(", returnvisits.Year AS Year, returnvisits.Month AS Month, returnvisits.Day AS Day, returnvisits.Hour AS Hour, ")
                .append("returnvisits.Description AS Description, returnvisits.BibleStudy AS BibleStudy, ")
                .append("returnvisits.YearNext AS YearNext, returnvisits.MonthNext AS MonthNext, returnvisits.DayNext AS DayNext, ")
                .append("returnvisits.HourNext AS HourNext, returnvisits.DescriptionNext AS DescriptionNext FROM interested ")
                .append("LEFT JOIN returnvisits ON returnvisits._id=(SELECT r._id FROM returnvisits r WHERE r.idInterested=interested._id ")
                .append("ORDER BY r.Year DESC, r.Month DESC, r.Day DESC, r._id DESC LIMIT 1)")
                .append(interestedFilter(search, groupId, navIndex, student, args));
        if (!StringUtils.isBlank(orderBy))
            sql.append(" ORDER BY ").append(orderBy);
        return filled(rawQuery(sql.toString(), toArray(args)));
    }

    // The people of the filter that have a place on the map.
    public Cursor queryPlaceBounds(String search, long groupId, int navIndex, boolean student) {
        List<String> args = new ArrayList<>();
        StringBuilder sql = new StringBuilder("SELECT ").append(fullNameOf("interested")).append(" AS FullName, interested.Street AS Street, ")
                .append("interested.City AS City, interested.dbl_NE_Latitude AS dbl_NE_Latitude, interested.dbl_NE_Longitude AS dbl_NE_Longitude, ")
                .append("interested.dbl_SW_Latitude AS dbl_SW_Latitude, interested.dbl_SW_Longitude AS dbl_SW_Longitude FROM interested")
                .append(interestedFilter(search, groupId, navIndex, student, args))
                .append(" AND interested.dbl_NE_Latitude Is Not Null AND interested.dbl_SW_Latitude Is Not Null ORDER BY FullName");
        return filled(rawQuery(sql.toString(), toArray(args)));
    }

    public Cursor queryInterestedById(long id) {
        StringBuilder sql = interestedSelect().append(", interested_groups.Name AS GroupDesc FROM interested ")
                .append("LEFT JOIN interested_groups ON interested_groups._id=interested.idGroup");
        return queryJoinedById("interested", sql, id);
    }

    public String getInterestedName(long id) {
        return getFirstString("interested", fullNameOf("interested"), "_id=?", new String[] { String.valueOf(id) });
    }

    public Uri getInterestedThumbnail(long id) {
        return AppUtils.parseUriOrNull(getFirstString("interested", "thumbnailUri", "_id=?", new String[] { String.valueOf(id) }));
    }

    // Suggestions for a name field; student null means any person.
    public Cursor queryInterestedBy(String column, String text, Boolean student) {
        List<String> args = new ArrayList<>();
        StringBuilder sql = new StringBuilder("SELECT _id, ").append(fullNameOf("interested")).append(" AS ").append(column)
                .append(" FROM interested WHERE interested.Disabled=0");
        if (student != null) {
            sql.append(" AND interested.Student=?");
            args.add(student ? "1" : "0");
        }
        sql.append(buildSearchClause(text, fullNameOf("interested"))).append(" ORDER BY ").append(column).append(" COLLATE LOCALIZED");
        return filled(rawQuery(sql.toString(), toArray(args)));
    }

    /**
     * The id of the person with this full name (currentId first when several have it), or of a new
     * person with this name.
     */
    public long insertInterestedName(CharSequence fullName, long currentId) {
        long id = findIdByFullName("interested", fullName.toString().trim(), currentId);
        if (id > 0)
            return id;
        NameParts parts = new NameParts(context, fullName.toString(), false);
        ContentValues values = new ContentValues();
        values.put("FirstName", trimOrNull(parts.firstName));
        values.put("LastName", trimOrNull(parts.lastName));
        putPublisher(values);
        return insert("interested", values);
    }

    private void putPublisher(ContentValues values) {
        if (publisherId() > 0)
            values.put("idPublisher", publisherId());
    }

    private ContentValues interestedValues(String firstName, String lastName, String contactUri, String thumbnailUri, long idGroup, int student,
            int favorite, int disabled, String mobile, String home, String work, String email, String notes) {
        ContentValues values = buildContactValues(firstName, lastName, contactUri, thumbnailUri, disabled, notes);
        if (idGroup > 0)
            values.put("idGroup", idGroup);
        else
            values.putNull("idGroup");
        values.put("Student", student);
        values.put("Favorite", favorite);
        values.put("PhoneMobile", trimOrNull(mobile));
        values.put("PhoneHome", trimOrNull(home));
        values.put("PhoneWork", trimOrNull(work));
        values.put("Email", trimOrNull(email));
        return values;
    }

    public long insertInterested(String firstName, String lastName, String contactUri, String thumbnailUri, long idGroup, int student, int favorite,
            int disabled, String mobile, String home, String work, String email, EditTextPlace place, String notes) {
        ContentValues values = interestedValues(firstName, lastName, contactUri, thumbnailUri, idGroup, student, favorite, disabled, mobile, home, work, email, notes);
        place.putValues(values);
        putPublisher(values);
        return insert("interested", values);
    }

    public boolean updateInterested(long id, String firstName, String lastName, String contactUri, String thumbnailUri, long idGroup, int student,
            int favorite, int disabled, String mobile, String home, String work, String email, EditTextPlace place, String notes) {
        ContentValues values = interestedValues(firstName, lastName, contactUri, thumbnailUri, idGroup, student, favorite, disabled, mobile, home, work, email, notes);
        place.putValues(values);
        return updateRowById("interested", values, id);
    }

    // One imported person.
    public boolean insertImportedInterested(String firstName, String lastName, String contactUri, String photoUri, long idGroup, int student, String mobile,
            String home, String work, String email, String street, String city, String notes) {
        ContentValues values = interestedValues(firstName, lastName, contactUri, photoUri, idGroup, student, 0, 0, mobile, home, work, email, notes);
        values.put("Street", trimOrNull(street));
        values.put("City", trimOrNull(city));
        putPublisher(values);
        return insert("interested", values) != -1;
    }

    // The person's return visits go with it.
    public boolean deleteInterested(long id) {
        return deleteById("interested", id);
    }

    public boolean disableInterested(long id) {
        ContentValues values = new ContentValues();
        values.put("Disabled", 1);
        return updateRowById("interested", values, id);
    }

    public boolean setFavorite(long id, int favorite) {
        ContentValues values = new ContentValues();
        values.put("Favorite", favorite);
        return updateRowById("interested", values, id);
    }

    // The groups with "without group" (0) and "new group" (-2) for the group spinner.
    public Cursor queryGroups() {
        return filled(queryGroups("interested_groups"));
    }

    public Cursor queryInterestedGroups() {
        return filled(rawQuery("SELECT _id, Name FROM interested_groups ORDER BY Name COLLATE LOCALIZED", null));
    }

    public long insertGroup(String name) {
        return insertName("interested_groups", name);
    }

    public boolean renameInterestedGroup(long id, String name) {
        return renameRow("interested_groups", id, name);
    }

    // Its people stay, without a group.
    public boolean deleteInterestedGroup(long id) {
        return deleteById("interested_groups", id);
    }

    // Puts the listed people (comma separated ids) into the group.
    public boolean setInterestedGroup(String ids, long groupId) {
        return setGroup("interested", ids, groupId);
    }

    // ---- return visits

    private static final String VISIT_COLUMNS = "returnvisits._id AS _id, returnvisits.idInterested AS idInterested, returnvisits.idService AS idService, "
            + "returnvisits.idPublisher AS idPublisher, returnvisits.Year AS Year, returnvisits.Month AS Month, returnvisits.Day AS Day, "
            + "returnvisits.Hour AS Hour, returnvisits.Description AS Description, returnvisits.ReturnVisit AS ReturnVisit, "
            + "returnvisits.BibleStudy AS BibleStudy, returnvisits.YearNext AS YearNext, returnvisits.MonthNext AS MonthNext, "
            + "returnvisits.DayNext AS DayNext, returnvisits.HourNext AS HourNext, returnvisits.DescriptionNext AS DescriptionNext, "
            + "returnvisits.Remind AS Remind, returnvisits.Notes AS Notes, returnvisits.IsNew AS IsNew, "
            + "interested.IdContact AS IdContact, interested.thumbnailUri AS thumbnailUri, interested.Student AS Student, "
            + "interested.Favorite AS Favorite, interested.idGroup AS idGroup";

    private StringBuilder visitSelect() {
        return new StringBuilder("SELECT ").append(VISIT_COLUMNS).append(", ").append(fullNameOf("interested"))
                .append(" AS FullName FROM returnvisits INNER JOIN interested ON interested._id=returnvisits.idInterested");
    }

    public Cursor queryReturnVisitDetail(long returnVisitId) {
        return queryJoinedById("returnvisits", visitSelect(), returnVisitId);
    }

    public Cursor queryReturnVisitById(long returnVisitId) {
        return queryJoinedById("returnvisits", visitSelect(), returnVisitId);
    }

    // The person's latest visit.
    public Cursor queryVisitDescriptions(long interestedId) {
        return filled(rawQuery("SELECT Description, DescriptionNext FROM returnvisits WHERE idInterested=? ORDER BY Year DESC, Month DESC, Day DESC, _id DESC LIMIT 1",
                new String[] { String.valueOf(interestedId) }));
    }

    private static void putDate(ContentValues values, DateValue date, String suffix) {
        if (date == null || date.isEmpty()) {
            values.putNull("Year" + suffix);
            values.putNull("Month" + suffix);
            values.putNull("Day" + suffix);
        } else {
            values.put("Year" + suffix, date.year);
            values.put("Month" + suffix, date.month);
            values.put("Day" + suffix, date.day);
        }
    }

    public ContentValues buildReturnVisitValues(long interestedId, DateValue date, String hour, String description, int returnVisit, int bibleStudy,
            DateValue next, String nextHour, String nextDescription, int remind, String notes) {
        ContentValues values = new ContentValues();
        values.put("idInterested", interestedId);
        putDate(values, date, "");
        values.put("Hour", trimOrNull(hour));
        values.put("Description", trimOrNull(description));
        values.put("ReturnVisit", returnVisit);
        values.put("BibleStudy", bibleStudy);
        putDate(values, next, "Next");
        values.put("HourNext", trimOrNull(nextHour));
        values.put("DescriptionNext", trimOrNull(nextDescription));
        values.put("Remind", remind);
        values.put("Notes", trimOrNull(notes));
        return values;
    }

    private void putVisitLinks(ContentValues values, long interestedId, long serviceId) {
        values.put("idInterested", interestedId);
        if (serviceId > 0)
            values.put("idService", serviceId);
        else
            values.putNull("idService");
    }

    // fromService marks a visit recorded from a service day: it goes when that day is discarded.
    public long insertReturnVisit(long interestedId, long serviceId, boolean fromService, ContentValues values) {
        putVisitLinks(values, interestedId, serviceId);
        values.put("idPublisher", publisherId() > 0 ? publisherId() : -1);
        values.put("IsNew", fromService ? 1 : 0);
        return insert("returnvisits", values);
    }

    public boolean updateReturnVisit(long id, long interestedId, long serviceId, ContentValues values) {
        putVisitLinks(values, interestedId, serviceId);
        return updateRowById("returnvisits", values, id);
    }

    public boolean deleteReturnVisit(long id) {
        return deleteById("returnvisits", id);
    }

    // Drops the next visit and its reminders; the visit stays.
    public boolean clearReturnVisitNext(long id) {
        ContentValues values = new ContentValues();
        putDate(values, null, "Next");
        values.putNull("HourNext");
        values.putNull("DescriptionNext");
        values.put("Remind", 0);
        boolean cleared = updateRowById("returnvisits", values, id);
        if (cleared)
            ReturnVisitEditFragment.cancelAllReminders(context, rawQueryInt("SELECT idInterested FROM returnvisits WHERE _id=?", new String[] { String.valueOf(id) }), id);
        return cleared;
    }

    public void clearRemind(long id) {
        ContentValues values = new ContentValues();
        values.put("Remind", 0);
        updateRowById("returnvisits", values, id);
    }

    // Any visit with a next date planned.
    public boolean hasPendingVisits() {
        return rawQueryInt("SELECT Count(*) FROM returnvisits WHERE YearNext Is Not Null", null) > 0;
    }

    // Links an existing visit to the service day.
    public void resetReturnVisitService(long returnVisitId, long serviceId, int returnVisit, int bibleStudy) {
        ContentValues values = new ContentValues();
        values.put("idService", serviceId);
        values.put("ReturnVisit", returnVisit);
        values.put("BibleStudy", bibleStudy);
        updateRowById("returnvisits", values, returnVisitId);
    }

    public void clearReturnVisitService(long returnVisitId, long serviceId, int returnVisit, int bibleStudy) {
        resetReturnVisitService(returnVisitId, serviceId, returnVisit, bibleStudy);
    }

    // Unlinks the visit from its service day without deleting it.
    public boolean clearServiceLink(long returnVisitId) {
        ContentValues values = new ContentValues();
        values.putNull("idService");
        return updateRowById("returnvisits", values, returnVisitId);
    }

    // The latest visit of the service day: a study when study is set, else a return visit.
    public Cursor queryReturnVisitsFor(long serviceId, boolean study) {
        String flag = study ? "BibleStudy" : "ReturnVisit";
        return rawQueryFirst("SELECT _id, IsNew, ReturnVisit, BibleStudy FROM returnvisits WHERE idService=? AND " + flag + "=1 ORDER BY _id DESC LIMIT 1",
                new String[] { String.valueOf(serviceId) });
    }

    /**
     * People to pick for a visit on the date (students when studies is set); ReturnVisit holds the
     * id of their visit on that date, or NULL.
     */
    public Cursor queryInterestedWithVisits(boolean studies, DateValue date) {
        String sql = "SELECT interested._id AS _id, " + fullNameOf("interested") + " AS FullName, "
                + "(SELECT r._id FROM returnvisits r WHERE r.idInterested=interested._id AND r.Year=? AND r.Month=? AND r.Day=? ORDER BY r._id DESC LIMIT 1) AS ReturnVisit "
                + "FROM interested WHERE interested.Disabled=0 AND interested.Student=? ORDER BY FullName COLLATE LOCALIZED";
        return rawQueryFirst(sql, concatArgs(dateArgs(date), studies ? "1" : "0"));
    }

    // The visits linked to the service day.
    public int countVisits(long serviceId, boolean flag) {
        return rawQueryInt("SELECT Count(*) FROM returnvisits WHERE idService=?", new String[] { String.valueOf(serviceId) });
    }

    // Marks the day's visits as return visits (true) or as studies (false).
    public void relinkReturnVisits(long serviceId, boolean asReturnVisit) {
        execute("UPDATE returnvisits SET ReturnVisit=?, BibleStudy=? WHERE idService=?",
                new Object[] { asReturnVisit ? 1 : 0, asReturnVisit ? 0 : 1, serviceId });
    }

    // Deletes the visits recorded from the service day and unlinks the others.
    public void resetVisitLinks(long serviceId) {
        String[] args = new String[] { String.valueOf(serviceId) };
        deleteWhere("returnvisits", "idService=? AND IsNew=1", args);
        ContentValues values = new ContentValues();
        values.putNull("idService");
        updateRowsWhere("returnvisits", values, "idService=?", args);
    }

    /**
     * Visits with month header rows: a header (_id 0, Header 1) before the first visit of each
     * month.
     */
    private static String withMonthHeaders(String visits, String order) {
        return "SELECT * FROM (" + visits + " UNION ALL SELECT DISTINCT 0 AS _id, 1 AS Header, v.Year, v.Month, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, "
                + "NULL, NULL, NULL, NULL, NULL, NULL, NULL FROM (" + visits + ") v) ORDER BY " + order;
    }

    private String visitListColumns(String header) {
        return visitListColumns(header, "");
    }

    private String visitListColumns(String header, String extraColumns) {
        return "SELECT returnvisits._id AS _id, " + header + " AS Header, returnvisits.Year AS Year, returnvisits.Month AS Month, "
                + "returnvisits.Day AS Day, returnvisits.Hour AS Hour, interested.IdContact AS IdContact, interested.thumbnailUri AS thumbnailUri, "
                + fullNameOf("interested") + " AS FullName, returnvisits.BibleStudy AS BibleStudy, returnvisits.Description AS Description, "
                + "returnvisits.Notes AS Notes, returnvisits.YearNext AS YearNext, returnvisits.MonthNext AS MonthNext, "
                + "returnvisits.DayNext AS DayNext, returnvisits.HourNext AS HourNext, returnvisits.DescriptionNext AS DescriptionNext, "
                + "interested.idGroup AS idGroup, returnvisits.idInterested AS idInterested" + extraColumns
                + " FROM returnvisits INNER JOIN interested ON interested._id=returnvisits.idInterested";
    }

    public Cursor queryVisitHistory(long interestedId) {
        String visits = visitListColumns("0") + " WHERE returnvisits.idInterested=?";
        String sql = withMonthHeaders(visits, "Year DESC, Month DESC, Header DESC, Day DESC, _id DESC");
        String id = String.valueOf(interestedId);
        return filled(rawQuery(sql, new String[] { id, id }));
    }

    public Cursor queryReturnVisitsOf(long serviceId) {
        String sql = visitListColumns("0") + " WHERE returnvisits.idService=? ORDER BY returnvisits._id";
        return filled(rawQuery(sql, new String[] { String.valueOf(serviceId) }));
    }

    // Visits with no next date, newest first, to choose from; ReturnVisits 1 tells the visit
    // screen that a visit, not a person, was chosen.
    public Cursor queryUnscheduled(DateValue date) {
        String sql = visitListColumns("2", ", 1 AS ReturnVisits") + " WHERE returnvisits.YearNext Is Null AND interested.Disabled=0"
                + " ORDER BY returnvisits.Year DESC, returnvisits.Month DESC, returnvisits.Day DESC";
        return filled(rawQuery(sql, null));
    }

    /**
     * The date filter of a return-visit list mode: 1 the week from the date, 2 the months from the
     * date's month on, 3 the month, 5 the year, 10 from the date's month on.
     */
    private static int visitFilterType(int mode) {
        switch (mode) {
            case 1:
                return 6;
            case 2:
            case 10:
                return 10;
            case 3:
                return 1;
            case 5:
                return 4;
            default:
                return mode;
        }
    }

    /**
     * The visits planned in the period under a header (_id 0, Header 1) for the month of their next
     * date, then the visits without a next date under the header "unscheduled" (Header 2). The
     * Scheduled columns hold the next date, so a list can sort on it; they hold 0 for a visit
     * without one and NULL for the header, which so heads its rows in any order. A month header has
     * only its month there and heads that month's visits. A search keeps the visits of the people
     * whose name matches it.
     */
    public Cursor queryScheduledVisits(DateValue date, int filterType, String orderBy, String search) {
        String byName = searchClause("interested", search, false);
        String scheduled = visitListColumns("1", ", returnvisits.YearNext AS YearScheduled, returnvisits.MonthNext AS MonthScheduled, "
                + "returnvisits.DayNext AS DayScheduled, returnvisits.HourNext AS HourScheduled") + " WHERE returnvisits.YearNext Is Not Null"
                + dateFilterClauseWithSuffix("returnvisits", "Next", date, visitFilterType(filterType)) + byName;
        String unscheduled = visitListColumns("2", ", 0, 0, 0, 0") + " WHERE returnvisits.YearNext Is Null AND interested.Disabled=0" + byName;
        String header = "SELECT 0, 2, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL "
                + "WHERE EXISTS (" + unscheduled + ")";
        String months = "SELECT DISTINCT 0, 1, v.YearScheduled, v.MonthScheduled, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, "
                + "v.YearScheduled, v.MonthScheduled, NULL, NULL FROM (" + scheduled + ") v";
        String order = StringUtils.isBlank(orderBy) ? "Header, YearScheduled, MonthScheduled, DayScheduled, HourScheduled" : orderBy.replace("returnvisits.", "");
        String sql = "SELECT * FROM (" + scheduled + " UNION ALL " + months + " UNION ALL " + header + " UNION ALL " + unscheduled + ") ORDER BY " + order;
        String[] args = getFilterArgs(date, visitFilterType(filterType));
        return filled(rawQuery(sql, mergeArgs(args, args)));
    }

    // ---- service days

    private ContentValues serviceValues(DateValue date, int hours, int minutes, int ldcHours, int ldcMinutes, int miles, int placements, int video,
            int returnVisits, int bibleStudies, String notes) {
        ContentValues values = new ContentValues();
        values.put("idPublisher", publisherId());
        putDate(values, date, "");
        values.put("Hours", hours);
        values.put("Minutes", minutes);
        values.put("HoursLDC", ldcHours);
        values.put("MinutesLDC", ldcMinutes);
        values.put("Miles", miles);
        values.put("Placements", placements);
        values.put("Video", video);
        values.put("ReturnVisits", returnVisits);
        values.put("BibleStudies", bibleStudies);
        values.put("Notes", trimOrNull(notes));
        return values;
    }

    // A service day of the publisher.
    public long insertService(DateValue date, int hours, int minutes, int ldcHours, int ldcMinutes, int miles, int placements, int video, int returnVisits,
            int bibleStudies, String notes) {
        return insert(SERVICES, serviceValues(date, hours, minutes, ldcHours, ldcMinutes, miles, placements, video, returnVisits, bibleStudies, notes));
    }

    public boolean updateService(long id, DateValue date, int hours, int minutes, int ldcHours, int ldcMinutes, int miles, int placements, int video,
            int returnVisits, int bibleStudies, String notes) {
        return updateRowById(SERVICES, serviceValues(date, hours, minutes, ldcHours, ldcMinutes, miles, placements, video, returnVisits, bibleStudies, notes), id);
    }

    // An imported day: placements, video, hours, minutes, return visits, studies (as text), notes.
    public boolean insertServiceWithNames(long idPublisher, DateValue date, int placements, int video, int hours, int minutes, int returnVisits,
            String bibleStudies, String notes) {
        ContentValues values = serviceValues(date, hours, minutes, 0, 0, 0, placements, video, returnVisits, AppUtils.parseIntOr(bibleStudies, 0), notes);
        values.put("idPublisher", idPublisher);
        return insert(SERVICES, values) != -1;
    }

    // A day that only moves minutes from one month to another.
    public void insertEmptyService(DateValue date, int minutes) {
        insertService(date, 0, minutes, 0, 0, 0, 0, 0, 0, 0, null);
    }

    public boolean deleteService(long id) {
        return deleteById(SERVICES, id);
    }

    public boolean deleteServiceFromBundle(Bundle row) {
        return row != null && deleteService(row.getLong("_id"));
    }

    public Cursor queryServices(long id) {
        return queryJoinedById(SERVICES, new StringBuilder("SELECT * FROM services"), id);
    }

    /**
     * The date filter of a report type: 1 the month, 5 the service year, 10 two service years, 2
     * and 3 the last three and six months; other types are DbAdapter filter types.
     */
    private static int filterTypeOf(int type) {
        switch (type) {
            case 1:
                return 1;
            case 5:
                return 5;
            case 10:
                return 9;
            default:
                return type;
        }
    }

    private static final String SUMS = "Sum(services.Hours) AS Hours, Sum(services.Minutes) AS Minutes, Sum(services.HoursLDC) AS HoursLDC, "
            + "Sum(services.MinutesLDC) AS MinutesLDC, Sum(services.Miles) AS Miles, Sum(services.Placements) AS Placements, "
            + "Sum(services.Video) AS Video, Sum(services.ReturnVisits) AS ReturnVisits, Sum(services.BibleStudies) AS BibleStudies";

    private String visitNames(int study) {
        return "(SELECT group_concat(" + fullNameOf("interested") + ", ', ') FROM returnvisits INNER JOIN interested ON interested._id=returnvisits.idInterested "
                + "WHERE returnvisits.idService=services._id AND returnvisits.BibleStudy=" + study + ")";
    }

    /**
     * Day rows: the service days, with the names of the visits and studies linked to each day.
     * Month rows: the sums per month, the number of days, the note and the goal; a month row's
     * _id is Year*12+Month+1.
     */
    private Cursor queryServiceRows(boolean days, DateValue date, int filterType, boolean withDayOfWeek) {
        String filter = dateFilterClause(SERVICES, date, filterType);
        String dayOfWeek = withDayOfWeek ? ", 0 AS DayofWeek" : "";
        String sql;
        if (days) {
            sql = "SELECT services._id AS _id, services.Year AS Year, services.Month AS Month, services.Day AS Day, services.Hours AS Hours, "
                    + "services.Minutes AS Minutes, services.HoursLDC AS HoursLDC, services.MinutesLDC AS MinutesLDC, services.Miles AS Miles, "
                    + "services.Placements AS Placements, services.Video AS Video, services.ReturnVisits AS ReturnVisits, "
                    + "services.BibleStudies AS BibleStudies, " + visitNames(0) + " AS ReturnVisitsNames, " + visitNames(1) + " AS BibleStudiesNames, "
                    + "services.Notes AS Notes" + dayOfWeek + " FROM services WHERE services.idPublisher=?" + filter
                    + " ORDER BY services.Year, services.Month, services.Day, services._id";
        } else {
            sql = "SELECT services.Year*12+services.Month+1 AS _id, services.Year AS Year, services.Month AS Month, 1 AS Day, Count(*) AS " + serviceAlias + ", "
                    + SUMS + ", (SELECT notes.Notes FROM notes WHERE notes.idPublisher=services.idPublisher AND notes.Year=services.Year AND notes.Month=services.Month) AS Notes, "
                    + "(SELECT goals.Pioneer FROM goals WHERE goals.idPublisher=services.idPublisher AND goals.Year=services.Year AND goals.Month=services.Month) AS PioneerReport, "
                    + "(SELECT CAST(goals.Hours AS TEXT) FROM goals WHERE goals.idPublisher=services.idPublisher AND goals.Year=services.Year AND goals.Month=services.Month) AS Goal"
                    + dayOfWeek + " FROM services WHERE services.idPublisher=?" + filter
                    + " GROUP BY services.Year, services.Month ORDER BY services.Year, services.Month";
        }
        return rawQuery(sql, mergeArgs(new String[] { publisherArg() }, getFilterArgs(date, filterType)));
    }

    // Type 1 lists the days of the month, the other types one row per month.
    public Cursor queryServiceReports(DateValue date, int type) {
        return filled(queryServiceRows(type == 1, date, filterTypeOf(type), false));
    }

    // The rows for the export; monthly asks for month rows.
    public Cursor queryServiceFor(DateValue date, int type, boolean monthly) {
        return filled(queryServiceRows(!monthly, date, filterTypeOf(type), true));
    }

    // The month row with this _id (Year*12+Month+1).
    public Cursor queryMonthRow(long rowId, DateValue periodStart) {
        DateValue month = new DateValue((int) ((rowId - 1) / 12), (int) ((rowId - 1) % 12), 1);
        Cursor cursor = queryServiceRows(false, month, 1, false);
        if (cursor != null)
            cursor.moveToFirst();
        return cursor;
    }

    // The service days of the month, in day order.
    public Cursor queryDayTimes(DateValue monthStart) {
        return filled(rawQuery("SELECT Hours, Minutes, HoursLDC, MinutesLDC, Day FROM services WHERE idPublisher=? AND Year=? AND Month=? ORDER BY Day",
                new String[] { publisherArg(), String.valueOf(monthStart.year), String.valueOf(monthStart.month) }));
    }

    /**
     * Minutes and LDC minutes from the start of the service year up to the month before the given
     * one. LDC minutes count only for pioneers (type 2 and above).
     */
    public MinuteTotals loadSummaryFor(DateValue firstOfMonth, int pioneerType) {
        MinuteTotals totals = new MinuteTotals();
        int seasonYear = firstOfMonth.getSeasonStartYear();
        int[] sums = monthSums(new DateValue(seasonYear, 8, 1), firstOfMonth.year * 12 + firstOfMonth.month - (seasonYear * 12 + 8));
        totals.minutes = sums[0];
        totals.ldcMinutes = pioneerType >= 2 ? sums[1] : 0;
        return totals;
    }

    // The LDC minutes that count in the month, given its service and LDC minutes.
    public int computeMinutes(DateValue month, int totalMinutes, int ldcMinutes) {
        return MinuteCalc.overlapMinutes(totalMinutes, ldcMinutes, month.year, month.month);
    }

    // ---- goals and notes

    private String[] spanArgs(TimeSpan span) {
        return new String[] { publisherArg(), String.valueOf(span.year), String.valueOf(span.month) };
    }

    // The goal of the month, positioned on its row.
    public Cursor queryGoal(TimeSpan span) {
        return rawQueryFirst("SELECT * FROM goals WHERE idPublisher=? AND Year=? AND Month=?", spanArgs(span));
    }

    public boolean saveGoalRecord(int year, int month, int hours, int pioneer, int monday, int tuesday, int wednesday, int thursday, int friday,
            int saturday, int sunday, float mondayHours, float tuesdayHours, float wednesdayHours, float thursdayHours, float fridayHours,
            float saturdayHours, float sundayHours, String notes) {
        ContentValues values = new ContentValues();
        values.put("Hours", hours);
        if (pioneer >= 0)
            values.put("Pioneer", pioneer);
        else
            values.putNull("Pioneer");
        int[] selected = { monday, tuesday, wednesday, thursday, friday, saturday, sunday };
        float[] dayHours = { mondayHours, tuesdayHours, wednesdayHours, thursdayHours, fridayHours, saturdayHours, sundayHours };
        for (int i = 0; i < WEEK_DAYS.length; i++) {
            values.put(WEEK_DAYS[i], selected[i]);
            values.put(WEEK_DAYS[i] + "Hours", dayHours[i]);
        }
        values.put("Notes", trimOrNull(notes));
        return saveMonthRow(GOALS, publisherId(), year, month, values);
    }

    // Inserts the row of the publisher's month, or updates it when there is one.
    private boolean saveMonthRow(String table, long idPublisher, int year, int month, ContentValues values) {
        String[] args = { String.valueOf(idPublisher), String.valueOf(year), String.valueOf(month) };
        if (updateRowsWhere(table, values, "idPublisher=? AND Year=? AND Month=?", args))
            return true;
        values.put("idPublisher", idPublisher);
        values.put("Year", year);
        values.put("Month", month);
        return insert(table, values) != -1;
    }

    // Sets the pioneer type of the month for each listed publisher (comma separated ids).
    public void saveGoalsFor(int year, int month, int pioneer, String publisherIds) {
        for (String id : publisherIds.split(",")) {
            if (id.trim().length() == 0)
                continue;
            ContentValues values = new ContentValues();
            values.put("Pioneer", pioneer);
            saveMonthRow(GOALS, Long.parseLong(id.trim()), year, month, values);
        }
    }

    // The pioneer type of the month, or the highest of the service year; 0 for none.
    public int getPioneerFlag(TimeSpan span) {
        if (span.isServiceYear()) {
            return rawQueryInt("SELECT Max(IfNull(Pioneer, 0)) FROM goals WHERE idPublisher=? AND ((Year=? AND Month>=8) OR (Year=? AND Month<8))",
                    new String[] { publisherArg(), String.valueOf(span.year), String.valueOf(span.year + 1) });
        }
        return rawQueryInt("SELECT IfNull(Pioneer, 0) FROM goals WHERE idPublisher=? AND Year=? AND Month=?", spanArgs(span));
    }

    // The note of the month, or of the service year (month -1).
    public String noteFor(TimeSpan span) {
        return getFirstString(NOTES, "Notes", "idPublisher=? AND Year=? AND Month=?", spanArgs(span));
    }

    public void saveServiceNote(String note, int year, int month) {
        ContentValues values = new ContentValues();
        values.put("Notes", trimOrNull(note));
        saveMonthRow(NOTES, publisherId(), year, month, values);
    }

    // ---- the summary cards

    /**
     * Totals, goal status, averages and chart of the period: the month of filter (type 1) or its
     * service year (type 5). The chart has one bar per month of the service year, up to the month
     * of filter for type 1.
     */
    public ReportRequest buildMonthSummary(DateValue filter, int filterType) {
        ReportRequest request = new ReportRequest();
        boolean serviceYear = filterType == 5;
        int seasonYear = filter.getSeasonStartYear();
        DateValue start = serviceYear ? new DateValue(seasonYear, 8, 1) : new DateValue(filter.year, filter.month, 1);
        int months = serviceYear ? 12 : 1;

        ReportTotals totals = new ReportTotals();
        totals.period = start;
        totals.date = filter.copy();
        totals.position = filterType;
        totals.periodType = filterType;
        totals.reportType = filterType;
        totals.isSingleMonth = !serviceYear;
        totals.publisherName = publisher != null ? publisher.getName() : "";
        totals.hasData = !StringUtils.isBlank(totals.publisherName);
        int[] sums = monthSums(start, months);
        totals.minutesTotal = new ChronoTime(0, sums[0]);
        totals.minutesLdc = new ChronoTime(0, sums[1]);
        totals.miles = sums[2];
        totals.placements = sums[3];
        totals.video = sums[4];
        totals.returnVisits = sums[5];
        totals.bibleStudies = sums[6];
        TimeSpan span = new TimeSpan(filter, serviceYear ? 5 : 1);
        totals.noteText = noteFor(span);
        if (serviceYear) {
            totals.pioneerReportCount = rawQueryInt("SELECT Count(*) FROM goals WHERE idPublisher=? AND Pioneer=2 AND ((Year=? AND Month>=8) OR (Year=? AND Month<8))",
                    new String[] { publisherArg(), String.valueOf(seasonYear), String.valueOf(seasonYear + 1) });
        }
        request.totals = totals;
        request.summary = buildGoalSummary(start, months, filterType, span, sums);

        // one bar per month from the start of the service year
        request.startDate = new DateValue(seasonYear, 8, 1);
        int bars = serviceYear ? 12 : (filter.year * 12 + filter.month) - (seasonYear * 12 + 8) + 1;
        request.entries = new ArrayList<>();
        ChartData chart = new ChartData();
        int reported = 0;
        float[] average = new float[7];
        for (int x = 0; x < bars; x++) {
            DateValue month = request.startDate.copy();
            month.addMonths(x);
            int[] values = monthSums(month, 1);
            request.entries.add(new BarEntry(x, (values[0] + values[1]) / 60f));
            if (values[7] == 0) {
                // a month still to come is not missed
                if (!month.isAfter(CommonUtils.today()))
                    request.missedCount++;
                continue;
            }
            reported++;
            for (int i = 0; i < average.length; i++)
                average[i] += values[i];
            chart.lastPeriod = month;
        }
        if (reported > 0) {
            chart.minutesAverage = new ChronoTime(0, Math.round(average[0] / reported));
            chart.ldcAverage = new ChronoTime(0, Math.round(average[1] / reported));
            chart.milesAverage = average[2] / reported;
            chart.placementsAverage = average[3] / reported;
            chart.videoAverage = average[4] / reported;
            chart.returnVisitsAverage = average[5] / reported;
            chart.bibleStudiesAverage = average[6] / reported;
            DateValue last = request.startDate.copy();
            last.addMonths(bars - 1);
            chart.chartLabel = CommonUtils.formatMonth(context, request.startDate.month, request.startDate.year) + " - "
                    + CommonUtils.formatMonth(context, last.month, last.year);
            request.chart = chart;
        }
        return request;
    }

    /**
     * Sums of the months from start: minutes, LDC minutes, miles, placements, video, return
     * visits, studies, and the number of days.
     */
    private int[] monthSums(DateValue start, int months) {
        int[] sums = new int[8];
        int first = start.year * 12 + start.month;
        Cursor cursor = rawQuery("SELECT Sum(Hours*60+Minutes), Sum(HoursLDC*60+MinutesLDC), Sum(Miles), Sum(Placements), Sum(Video), Sum(ReturnVisits), "
                + "Sum(BibleStudies), Count(*) FROM services WHERE idPublisher=? AND (Year*12+Month)>=CAST(? AS INTEGER) AND (Year*12+Month)<CAST(? AS INTEGER)",
                new String[] { publisherArg(), String.valueOf(first), String.valueOf(first + months) });
        try {
            if (cursor != null && cursor.moveToFirst()) {
                for (int i = 0; i < sums.length; i++)
                    sums[i] = cursor.getInt(i);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return sums;
    }

    /**
     * The goal of the period against the time reported: the goal hours of the month (or the sum
     * over the service year), the credited LDC time, what is left and what is left per planned day.
     */
    private ReportSummary buildGoalSummary(DateValue start, int months, int filterType, TimeSpan span, int[] sums) {
        ReportSummary summary = new ReportSummary();
        summary.period = start;
        summary.scope = filterType;
        summary.pioneerType = getPioneerFlag(span);
        summary.notes = queryGoalNotes(start, months);
        int goalMinutes = 60 * rawQueryInt("SELECT Sum(Hours) FROM goals WHERE idPublisher=? AND (Year*12+Month)>=CAST(? AS INTEGER) AND (Year*12+Month)<CAST(? AS INTEGER)",
                new String[] { publisherArg(), String.valueOf(start.year * 12 + start.month), String.valueOf(start.year * 12 + start.month + months) });
        // a goal set for the service year itself (its goal page) is the year's goal
        int yearGoal = span.isServiceYear() ? rawQueryInt("SELECT Hours FROM goals WHERE idPublisher=? AND Year=? AND Month=?", spanArgs(span)) : 0;
        if (yearGoal > 0)
            goalMinutes = 60 * yearGoal;
        int credit = summary.pioneerType >= 2 ? computeMinutes(start, sums[0], sums[1]) : 0;
        summary.monthMinutes = new ChronoTime(0, sums[0] + credit);
        summary.goalTime = new ChronoTime(0, goalMinutes);
        summary.goalSet = goalMinutes > 0;
        if (credit > 0)
            summary.creditMinutes = new ChronoTime(0, credit);
        if (!summary.goalSet)
            return summary;
        int left = goalMinutes - sums[0] - credit;
        summary.timeOverGoal = new ChronoTime(0, -left);
        if (left > 0 && months == 1) {
            summary.reportDays = plannedDaysLeft(start);
            if (summary.reportDays > 0)
                summary.minutesPerDay = new ChronoTime(0, (left + summary.reportDays - 1) / summary.reportDays);
        } else if (left > 0) {
            DateValue today = CommonUtils.today();
            int monthsLeft = start.year * 12 + start.month + months - (today.year * 12 + today.month);
            if (monthsLeft > 0 && monthsLeft <= months)
                summary.minutesPerMonth = new ChronoTime(0, (left + monthsLeft - 1) / monthsLeft);
        }
        return summary;
    }

    private String queryGoalNotes(DateValue start, int months) {
        return getFirstString(GOALS, "Notes", "idPublisher=? AND Year=? AND Month=?",
                new String[] { publisherArg(), String.valueOf(start.year), String.valueOf(start.month) });
    }

    /**
     * The days from today (or from the first day of a future month) to the end of the month on
     * which the goal plans service; 0 for a past month.
     */
    private int plannedDaysLeft(DateValue monthStart) {
        Cursor goal = queryGoal(new TimeSpan(monthStart.year, monthStart.month));
        boolean[] planned = new boolean[7];
        try {
            for (int i = 0; i < 7; i++)
                planned[i] = goal == null || goal.isAfterLast() || goal.getInt(goal.getColumnIndexOrThrow(WEEK_DAYS[i])) != 0;
        } finally {
            if (goal != null)
                goal.close();
        }
        DateValue today = CommonUtils.today();
        DateValue day = monthStart.copy();
        if (today.year == monthStart.year && today.month == monthStart.month)
            day.day = today.day;
        else if (today.year * 12 + today.month > monthStart.year * 12 + monthStart.month)
            return 0;
        int count = 0;
        while (day.month == monthStart.month) {
            // dayOfWeek: 0 Sunday to 6 Saturday; WEEK_DAYS starts on Monday
            if (planned[(day.dayOfWeek() + 6) % 7])
                count++;
            day.addDays(1);
        }
        return count;
    }

    // ---- result types

    public static class MinuteTotals {
        public int minutes;
        public int ldcMinutes;

        public int total() {
            return minutes + ldcMinutes;
        }
    }

    public static class ReportRequest {
        public PublisherInfo publisher;
        public ReportTotals totals;
        public ReportSummary summary;
        // null when no month of the chart has a report
        public ChartData chart;
        // the hours of month startDate + x at x
        public List<BarEntry> entries;
        public DateValue startDate;
        // months of the chart without any report
        public int missedCount;
    }

    public static class ReportTotals {
        public DateValue period;
        public DateValue date;
        public int position;
        public int periodType;
        // 5 for a service year
        public int reportType;
        public boolean isSingleMonth;
        public boolean hasData;
        // the publisher's name
        public String publisherName;
        public ChronoTime minutesTotal;
        public ChronoTime minutesLdc;
        public int placements;
        public int video;
        public int returnVisits;
        public int bibleStudies;
        public int miles;
        public String noteText;
        // months as auxiliary pioneer in a service year; null for a month
        public Integer pioneerReportCount;
    }

    public static class ReportSummary {
        public int pioneerType;
        public DateValue period;
        public int scope;
        // time reported with the credit
        public ChronoTime monthMinutes;
        // the goal
        public ChronoTime goalTime;
        public int reportDays;
        public ChronoTime carryMinutes;
        public ChronoTime minutesPerDay;
        public ChronoTime minutesPerMonth;
        public ChronoTime creditMinutes;
        // time reported less the goal: negative while some is left
        public ChronoTime timeOverGoal;
        public String notes;
        private boolean goalSet;

        // A goal is set for the period.
        public boolean isWithinWindow() {
            return goalSet;
        }

        // A goal is set and not reached yet.
        public boolean isPending() {
            return goalSet && timeOverGoal != null && timeOverGoal.isNegative();
        }

        public String describe(Context context) {
            return new TimeSpan(period, scope == 5 ? 5 : 1).getLabel(context);
        }
    }

    public static class ChartData {
        public DateValue lastPeriod;
        public ChronoTime minutesAverage;
        public ChronoTime ldcAverage;
        public float milesAverage;
        public float placementsAverage;
        public float videoAverage;
        public float returnVisitsAverage;
        public float bibleStudiesAverage;
        public String chartLabel;
    }
}
