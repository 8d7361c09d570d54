package com.service.reports;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

/**
 * A stand-in for the contacts provider, which isn't here: one contact, Ann Lee, with a mobile
 * phone, an e-mail and a photo. Every contact or lookup query gets her row; the data query gets
 * her name, phone and e-mail rows; a phone or e-mail look-up finds her by hers.
 */
public class ContactsStandIn extends ContentProvider {
    static final long ID = 7;
    static final String LOOKUP = "ann-key";
    static final String PHOTO = "content://com.android.contacts/contacts/7/photo";
    static final String MOBILE = "555-0100";
    static final String EMAIL = "ann@example.org";

    static void register() {
        Robolectric.setupContentProvider(ContactsStandIn.class, ContactsContract.AUTHORITY);
    }

    static Uri contactUri() {
        return ContactsContract.Contacts.getLookupUri(ID, LOOKUP);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (uri.equals(ContactsContract.Data.CONTENT_URI)) {
            MatrixCursor data = new MatrixCursor(projection);
            data.addRow(new Object[]{ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, "Ann Lee", "Ann", "Lee", null, null});
            data.addRow(new Object[]{ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, MOBILE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE, null, null, null});
            data.addRow(new Object[]{ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, EMAIL, null, null, null, null});
            return data;
        }
        MatrixCursor contact = new MatrixCursor(projection);
        // A phone or e-mail look-up finds her by her own number or address only.
        String key = uri.getLastPathSegment();
        if ((uri.getPath().contains("filter") || uri.getPath().contains("phone_lookup")) && !MOBILE.equals(key) && !EMAIL.equals(key))
            return contact;
        Object[] row = new Object[projection.length];
        for (int i = 0; i < projection.length; i++) {
            switch (projection[i]) {
                case "_id":
                case "contact_id":
                    row[i] = ID;
                    break;
                case "lookup":
                    row[i] = LOOKUP;
                    break;
                case "photo_thumb_uri":
                    row[i] = PHOTO;
                    break;
                case "display_name":
                    row[i] = "Ann Lee";
                    break;
            }
        }
        contact.addRow(row);
        return contact;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
