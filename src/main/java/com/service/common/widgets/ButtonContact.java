/*
 * Keeps two strings, the contact URI and the thumbnail URI, and redraws the photo and name from
 * them through bind() whenever setContact changes them. A pick travels from pickContact through
 * the host's activity and permission callbacks to onContactPicked and onReadContactsGranted, which
 * pass the chosen URI to readContact; pendingPick carries it across a permission request.
 * readContact stores the contact's URIs, collects its details with readDetails and lets the
 * listener fill in the missing values, which openEditor sends to the contact editor. The static
 * helpers load thumbnails, bind a QuickContactBadge and copy names without an instance.
 */
package com.service.common.widgets;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.QuickContactBadge;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.service.reports.R;

import java.io.InputStream;

import util.StringUtils;

/**
 * Links a record to a phone contact. It shows the contact's photo and name; a tap picks a contact
 * (or, once linked, offers to pick another, refresh or unlink). After a pick the contact's names,
 * phones, e-mail and address go to the OnContactChangedListener as "from"; what the listener puts
 * into "to" is what the form has and the contact lacks, and the contact editor is opened to add
 * it. The record keeps the contact's lookup URI and photo thumbnail URI.
 * Picking asks READ_CONTACTS with request 78 and reading a picked contact with 780; the picker
 * answers request 78. The host forwards those results to onContactPicked and the grant methods.
 */
public class ButtonContact extends LinearLayout implements View.OnClickListener {
    /**
     * Serves both the permission request before picking and the picker itself, so the host tells
     * them apart by whether a permission result or an activity result arrives.
     */
    private static final int REQUEST_PICK = 78;
    /**
     * Asked only after a pick, when reading the picked contact still lacks READ_CONTACTS; its
     * grant must reach onReadContactsGranted.
     */
    private static final int REQUEST_READ = 780;

    public interface OnContactChangedListener {
        void onContactChanged(ContactInfo from, ContactInfo to);
    }

    /**
     * Contact details; null means the contact has no such value.
     */
    public static class ContactInfo {
        public String firstName;
        public String lastName;
        public String phoneMobile;
        public String phoneHome;
        public String phoneWork;
        public String email;
        public String street;
        public String city;

        /**
         * True when the listener added nothing, in which case readContact opens no editor.
         */
        boolean isEmpty() {
            return firstName == null && lastName == null && phoneMobile == null && phoneHome == null
                    && phoneWork == null && email == null && street == null && city == null;
        }
    }

    private final ImageView photoView;
    private final TextView nameView;
    private Activity host;
    private OnContactChangedListener listener;
    /**
     * Lookup URI as a string, or the picked URI when no lookup URI could be built; null means
     * unlinked, and then a tap starts a pick.
     */
    private String contactUri;
    private String thumbnailUri;
    /**
     * The picked contact, held while READ_CONTACTS is requested.
     */
    private Uri pendingPick;

    public ButtonContact(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setClickable(true);

        // 48dp in pixels for the square photo: at density 2.0 this is 96 px, and the name below is
        // padded by a quarter of it, 24 px.
        int size = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48,
                getResources().getDisplayMetrics()));
        photoView = new ImageView(context);
        photoView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(photoView, new LayoutParams(size, size));
        nameView = new TextView(context);
        nameView.setPadding(size / 4, 0, 0, 0);
        addView(nameView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        setOnClickListener(this);
        // Both URIs start null, so the first draw shows the default icon and the connect label.
        bind();
    }

    public void setup(Activity host, OnContactChangedListener listener) {
        this.host = host;
        this.listener = listener;
    }

    public void setContact(String contactUri, String thumbnailUri) {
        this.contactUri = contactUri;
        this.thumbnailUri = thumbnailUri;
        // Every change of the URIs redraws the view, including restores and unlinking.
        bind();
    }

    public void setEmpty() {
        setContact(null, null);
    }

    public void removeContact() {
        setEmpty();
    }

    public String getContactUri() {
        return contactUri;
    }

    public String getThumbnailUri() {
        return thumbnailUri;
    }

    /**
     * Compares with the values the record had, under "IdContact" and "thumbnailUri".
     */
    public boolean hasChanged(Bundle original) {
        // A change in either URI counts, so refreshing only the photo also marks the record as
        // changed.
        return !StringUtils.isSameText(contactUri, original.getString("IdContact"))
                || !StringUtils.isSameText(thumbnailUri, original.getString("thumbnailUri"));
    }

    public void saveState(Bundle outState) {
        outState.putString("IdContact", contactUri);
        outState.putString("thumbnailUri", thumbnailUri);
    }

    public void restoreState(Bundle savedState) {
        // Same keys as saveState and hasChanged, so one bundle format serves both the stored
        // record and a restored screen.
        setContact(savedState.getString("IdContact"), savedState.getString("thumbnailUri"));
    }

    private boolean canReadContacts() {
        return ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_CONTACTS)
                == PackageManager.PERMISSION_GRANTED;
    }

    public void pickContact() {
        if (!canReadContacts()) {
            // The pick resumes only when the host calls onPickContactGranted after the grant.
            ActivityCompat.requestPermissions(host, new String[]{Manifest.permission.READ_CONTACTS}, REQUEST_PICK);
            return;
        }
        // host must have been set through setup before any pick; the answer comes back to the host
        // under REQUEST_PICK.
        host.startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI), REQUEST_PICK);
    }

    public void onPickContactGranted() {
        pickContact();
    }

    /**
     * The picker's answer; anything but RESULT_OK with a contact changes nothing.
     */
    public void onContactPicked(int resultCode, Intent data) {
        // A cancelled picker or an empty answer leaves the linked contact as it was.
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        pendingPick = data.getData();
        if (canReadContacts()) {
            // Already granted: read at once without asking again.
            onReadContactsGranted();
        } else {
            ActivityCompat.requestPermissions(host, new String[]{Manifest.permission.READ_CONTACTS}, REQUEST_READ);
        }
    }

    public void onReadContactsGranted() {
        if (pendingPick == null) {
            return;
        }
        Uri picked = pendingPick;
        // Cleared before reading, so a repeated grant callback finds nothing and returns.
        pendingPick = null;
        readContact(picked);
    }

    private void readContact(Uri picked) {
        ContentResolver resolver = getContext().getContentResolver();
        long contactId;
        // Columns in this order: id, lookup key, thumbnail; the indexes 0, 1 and 2 below depend on
        // it.
        Cursor cursor = resolver.query(picked, new String[]{ContactsContract.Contacts._ID,
                ContactsContract.Contacts.LOOKUP_KEY, ContactsContract.Contacts.PHOTO_THUMBNAIL_URI}, null, null, null);
        try {
            if (cursor == null || !cursor.moveToFirst()) {
                // Contact gone or unreadable: nothing is stored and the listener is not called.
                return;
            }
            contactId = cursor.getLong(0);
            Uri lookupUri = ContactsContract.Contacts.getLookupUri(contactId, cursor.getString(1));
            // Falls back to the picked URI when no lookup URI can be built from the id and key.
            setContact(lookupUri != null ? lookupUri.toString() : picked.toString(), cursor.getString(2));
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // Runs after the cursor is closed; contactId is always assigned here, because the empty
        // case already returned.
        ContactInfo from = readDetails(resolver, contactId);
        // Starts empty; the listener writes into it only what the form has and the contact lacks,
        // as copyNames does for names.
        ContactInfo to = new ContactInfo();
        if (listener != null) {
            listener.onContactChanged(from, to);
        }
        if (!to.isEmpty()) {
            openEditor(to);
        }
    }

    private static ContactInfo readDetails(ContentResolver resolver, long contactId) {
        ContactInfo info = new ContactInfo();
        // Projection indexes: 0 MIME type, 1 DATA1, 2 DATA2, 3 DATA3, 4 DATA4, 5 DATA7; what each
        // holds depends on the row's MIME type.
        Cursor cursor = resolver.query(ContactsContract.Data.CONTENT_URI,
                new String[]{ContactsContract.Data.MIMETYPE, ContactsContract.Data.DATA1, ContactsContract.Data.DATA2,
                        ContactsContract.Data.DATA3, ContactsContract.Data.DATA4, ContactsContract.Data.DATA7},
                ContactsContract.Data.CONTACT_ID + "=?", new String[]{String.valueOf(contactId)}, null);
        if (cursor == null) {
            return info;
        }
        try {
            while (cursor.moveToNext()) {
                String mimeType = cursor.getString(0);
                if (ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(mimeType)) {
                    // In a structured name row, DATA2 is the given name and DATA3 the family name.
                    info.firstName = firstOf(info.firstName, cursor.getString(2));
                    info.lastName = firstOf(info.lastName, cursor.getString(3));
                } else if (ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(mimeType)) {
                    // In a phone row, DATA2 is the type and DATA1 the number; types other than
                    // mobile, home and work, such as fax, are skipped.
                    switch (cursor.getInt(2)) {
                        case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
                            info.phoneMobile = firstOf(info.phoneMobile, cursor.getString(1));
                            break;
                        case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
                            info.phoneHome = firstOf(info.phoneHome, cursor.getString(1));
                            break;
                        case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
                            info.phoneWork = firstOf(info.phoneWork, cursor.getString(1));
                            break;
                    }
                } else if (ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE.equals(mimeType)) {
                    info.email = firstOf(info.email, cursor.getString(1));
                } else if (ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE.equals(mimeType)) {
                    // In a postal row, DATA4 is the street and DATA7 the city.
                    info.street = firstOf(info.street, cursor.getString(4));
                    info.city = firstOf(info.city, cursor.getString(5));
                }
            }
        } finally {
            cursor.close();
        }
        return info;
    }

    private static String firstOf(String current, String value) {
        // Keeps the first non-empty value in the provider's row order: current null with value ""
        // stays null, while current "A" with value "B" stays "A".
        return current != null || TextUtils.isEmpty(value) ? current : value;
    }

    /**
     * The contact editor, filled with the values the contact lacks; the user saves them there.
     */
    private void openEditor(ContactInfo to) {
        // Edits the linked contact itself through its stored URI, so the extras fill that
        // contact's editor rather than a new one.
        Intent intent = new Intent(Intent.ACTION_EDIT, Uri.parse(contactUri));
        // The name extra is always put; trim removes the outer space the join leaves when one part
        // is blank.
        intent.putExtra(ContactsContract.Intents.Insert.NAME, TextUtils.join(" ",
                new String[]{StringUtils.orEmpty(to.firstName), StringUtils.orEmpty(to.lastName)}).trim());
        putIfSet(intent, ContactsContract.Intents.Insert.PHONE, to.phoneMobile);
        // Only the mobile number gets a type; home and work go as secondary and tertiary phones
        // without one.
        if (to.phoneMobile != null) {
            intent.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
        }
        putIfSet(intent, ContactsContract.Intents.Insert.SECONDARY_PHONE, to.phoneHome);
        putIfSet(intent, ContactsContract.Intents.Insert.TERTIARY_PHONE, to.phoneWork);
        putIfSet(intent, ContactsContract.Intents.Insert.EMAIL, to.email);
        // Street and city are joined into a single postal string.
        if (to.street != null || to.city != null) {
            intent.putExtra(ContactsContract.Intents.Insert.POSTAL, TextUtils.join(", ",
                    new String[]{StringUtils.orEmpty(to.street), StringUtils.orEmpty(to.city)}));
        }
        // Asks the contacts editor to close after saving, so the user comes back to this screen.
        intent.putExtra("finishActivityOnSaveCompleted", true);
        try {
            host.startActivity(intent);
        } catch (android.content.ActivityNotFoundException e) {
            // Without a contacts app the values stay in the record only.
        }
    }

    private static void putIfSet(Intent intent, String key, String value) {
        if (value != null) {
            intent.putExtra(key, value);
        }
    }

    /**
     * Without a contact a tap picks one. With one, a menu offers to pick another, to read the
     * photo again or to unlink it.
     */
    @Override
    public void onClick(View v) {
        // Unlinked: no menu, go straight to picking.
        if (contactUri == null) {
            pickContact();
            return;
        }
        PopupMenu menu = new PopupMenu(getContext(), this);
        // Item ids 1 to 3 are the ones the switch below matches.
        menu.getMenu().add(0, 1, 0, R.string.com_contactConnect);
        menu.getMenu().add(0, 2, 1, R.string.com_contactRefresh);
        menu.getMenu().add(0, 3, 2, R.string.com_contactDisconect);
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case 1:
                        pickContact();
                        break;
                    case 2:
                        // Re-reads only the thumbnail; the contact URI is kept even when the
                        // contact is gone, which then shows the default photo.
                        Uri thumbnail = getThumbnailUri(getContext(), Uri.parse(contactUri));
                        setContact(contactUri, thumbnail != null ? thumbnail.toString() : null);
                        break;
                    case 3:
                        removeContact();
                        break;
                }
                return true;
            }
        });
        menu.show();
    }

    private void bind() {
        // Without READ_CONTACTS neither photo nor name is read, so a linked contact shows the
        // default icon and the generic label.
        Bitmap photo = canReadContacts() ? loadThumbnail(getContext(), thumbnailUri) : null;
        if (photo != null) {
            photoView.setImageBitmap(photo);
        } else {
            photoView.setImageResource(android.R.drawable.ic_menu_myplaces);
        }
        String name = contactUri != null && canReadContacts() ? queryDisplayName(getContext(), contactUri) : null;
        if (name != null) {
            nameView.setText(name);
        } else {
            // Generic label when linked but the name can't be read, the connect prompt when
            // unlinked.
            nameView.setText(contactUri != null ? R.string.com_contact : R.string.com_contactConnect);
        }
    }

    private static String queryDisplayName(Context context, String contactUri) {
        // Any failure, such as a stale URI, gives null and thus the fallback label.
        try (Cursor cursor = context.getContentResolver().query(Uri.parse(contactUri),
                new String[]{ContactsContract.Contacts.DISPLAY_NAME}, null, null, null)) {
            return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A contact's name goes into the field when the contact has one; otherwise the field's text
     * goes into "to".
     */
    public static void copyNames(ContactInfo from, ContactInfo to, EditText firstName, EditText lastName) {
        // Contact values overwrite the form; form text goes into to only where the contact lacks
        // that value.
        if (from.firstName != null) {
            firstName.setText(from.firstName);
        } else if (firstName.length() > 0) {
            to.firstName = firstName.getText().toString();
        }
        if (from.lastName != null) {
            lastName.setText(from.lastName);
        } else if (lastName.length() > 0) {
            to.lastName = lastName.getText().toString();
        }
    }

    /**
     * The badge opens the contact; it shows the contact's photo, or the default picture.
     */
    public static void bindBadge(Context context, QuickContactBadge badge, String contactUri, String thumbnailUri) {
        badge.assignContactUri(contactUri != null ? Uri.parse(contactUri) : null);
        // Unlike bind, this loads without checking READ_CONTACTS; a failed read gives null and the
        // default image.
        Bitmap photo = loadThumbnail(context, thumbnailUri);
        if (photo != null) {
            badge.setImageBitmap(photo);
        } else {
            badge.setImageToDefault();
        }
    }

    /**
     * The contact's photo thumbnail URI, null when the contact has no photo or is gone.
     */
    public static Uri getThumbnailUri(Context context, Uri contactUri) {
        if (contactUri == null) {
            return null;
        }
        try (Cursor cursor = context.getContentResolver().query(contactUri,
                new String[]{ContactsContract.Contacts.PHOTO_THUMBNAIL_URI}, null, null, null)) {
            // A null column means no photo; checking isNull keeps a null string from being parsed.
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                return Uri.parse(cursor.getString(0));
            }
        } catch (Exception e) {
            // A contact that was deleted or whose URI went stale has no photo.
        }
        return null;
    }

    public static Bitmap loadThumbnail(Context context, String uri) {
        // A null or empty string counts as no thumbnail.
        return TextUtils.isEmpty(uri) ? null : loadThumbnail(context, Uri.parse(uri));
    }

    /**
     * Null when there is no URI or the image can't be read.
     */
    public static Bitmap loadThumbnail(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            // A stream that can't be opened or an image that can't be decoded gives null, which
            // callers turn into the default picture.
            return in != null ? BitmapFactory.decodeStream(in) : null;
        } catch (Exception e) {
            return null;
        }
    }
}
