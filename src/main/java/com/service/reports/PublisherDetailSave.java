/*
 * Edits or adds a publisher record with name fields, a linked contact, a disabled flag and notes.
 * The launching extras serve both as the initial values and as the baseline that hasChanges
 * compares the fields against, so leaving with edits asks for confirmation. Saving writes through
 * a lazily opened ReportDatabase that onDestroy releases, then returns RESULT_OK with the id and
 * publisher info. Deleting uses its own short-lived database. Contact picking goes through
 * ButtonContact, which receives activity results and permission grants by request code.
 */
package com.service.reports;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.service.common.AppUtils;
import com.service.common.widgets.ButtonContact;

import util.ErrorLogger;
import util.StringUtils;

public class PublisherDetailSave extends AppCompatActivity {
    private Context appContext;
    private EditText firstNameField;
    private EditText lastNameField;
    private ButtonContact contactButton;
    private CheckBox disabledCheckBox;
    private EditText notesField;
    private Bundle extras;
    private ReportDatabase publisherDao;
    private boolean isNewPublisher = false;
    /**
     * -1 marks a new publisher. The value is replaced by the extras' _id and, after inserting a
     * new record, by the id insertPublisher returns.
     */
    private long publisherId = -1;

    /**
     * Returns true only when the activity closed straight away. With unsaved changes it shows a
     * dialog and returns false.
     */
    private boolean confirmClose() {
        if (hasChanges()) {
            new AlertDialog.Builder(this).setTitle(getTitle()).setIcon(AppUtils.getDefaultIcon(this)).setMessage(R.string.message_confirm_exit_changes)
                    .setPositiveButton(R.string.button_exit, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            cancelAndFinish();
                        }
                    })
                    .setNegativeButton(R.string.button_cancel, null)
                    .show();
            return false;
        }
        else {
            cancelAndFinish();
            return true;
        }
    }

    private void cancelAndFinish() {
        setResult(RESULT_CANCELED, buildResultIntent());
        finish();
    }

    private Intent buildResultIntent() {
        return new Intent();
    }

    /**
     * Each field is compared with its own key in extras, and the first difference short-circuits
     * the rest.
     */
    public boolean hasChanges() {
        return AppUtils.isTextChanged(firstNameField, "FirstName", extras) || AppUtils.isTextChanged(lastNameField, "LastName", extras) ||
                contactButton.hasChanged(extras) || AppUtils.isCheckboxChanged(disabledCheckBox, "Disabled", extras) || AppUtils.isTextChanged(notesField, "Notes", extras);
    }

    /**
     * Missing keys give null strings, and 0 for Disabled, because getInt returns 0 for an absent
     * key.
     */
    private void restoreFields(Bundle bundleSource)
    {
        contactButton.setContact(bundleSource.getString("IdContact"), bundleSource.getString("thumbnailUri"));

        firstNameField.setText(bundleSource.getString("FirstName"));
        lastNameField.setText(bundleSource.getString("LastName"));
        disabledCheckBox.setChecked(AppUtils.intToBoolean(bundleSource.getInt("Disabled")));
        notesField.setText(bundleSource.getString("Notes"));
    }

    /**
     * Only the contact button writes to outState in this method.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        contactButton.saveState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            contactButton.restoreState(savedInstanceState);
        }
    }

    /**
     * Opened on first use and kept for the life of the activity; onDestroy releases it.
     */
    private ReportDatabase getPublisherDao() {
        if (publisherDao == null) {
            publisherDao = new ReportDatabase(this, false);
            publisherDao.open();
        }
        return publisherDao;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppUtils.setTitleWithLanguage(this, R.string.title_publishers);

        setContentView(R.layout.activity_publisher_detail);
        appContext = this;

        firstNameField = findViewById(R.id.editTextFirstName);
        lastNameField = findViewById(R.id.editTextLastName);
        contactButton = findViewById(R.id.buttonContact);
        disabledCheckBox = findViewById(R.id.checkboxDisabled);
        notesField = findViewById(R.id.editNotes);
        contactButton.setup(this, new ButtonContact.OnContactChangedListener() {
            @Override
            public void onContactChanged(ButtonContact.ContactInfo from, ButtonContact.ContactInfo to) {
                // When the linked contact changes, copyNames receives both the old and the new
                // contact along with the two name fields.
                ButtonContact.copyNames(from, to, firstNameField, lastNameField);
            }
        });

        extras = getIntent().getExtras();
        // A missing extras bundle is replaced by an empty one, so later lookups still work and the
        // record counts as new.
        if (extras == null) {
            extras = new Bundle();
        }
        publisherId = extras.getLong("_id", publisherId);
        isNewPublisher = publisherId == -1;

        // Fields are filled from extras only on first creation. On recreation only the contact
        // button is restored, in onRestoreInstanceState.
        if (savedInstanceState == null) {
            if (isNewPublisher) {
                contactButton.setEmpty();
                restoreFields(extras);
            }
            else {
                restoreFields(extras);
                // When editing an existing record, the soft keyboard is hidden at start.
                AppUtils.setSoftInputHidden(this);
            }
        }

        ActionBar actionBar = getSupportActionBar();
        if (isNewPublisher) {
            actionBar.setSubtitle(R.string.button_add);

            disabledCheckBox.setEnabled(false); // new cannot be disabled
        } else {
            actionBar.setSubtitle(getResources().getString(R.string.format_return_visit, ""));
        }
    }

    /**
     * Closes with RESULT_OK and an empty intent only when deletePublisher succeeds; otherwise the
     * screen stays open.
     */
    private void confirmDelete() {
        AppUtils.showMessageDialog(this, extras.getString("FullName"),
                StringUtils.formatResourceMessage(this, R.string.prefix_publisher, R.string.title_delete, R.string.message_remove_service_goal), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (deletePublisher()) {
                            Intent intent = buildResultIntent();
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                    }
                });
    }

    /**
     * Opens a separate database just for this call and releases it in finally, even if open or
     * delete throws. Any exception is logged and gives false.
     */
    private boolean deletePublisher() {
        ReportDatabase db = new ReportDatabase(this, false);
        boolean success = false;

        try {
            db.open();
            success = db.deletePublisher(publisherId);

        } catch (Exception ex) {
            ErrorLogger.logError(ex, this);
        } finally {
            db.releaseHelper();
        }

        return success;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.publisher_add_manage, menu);
        MenuItem deletePublisher = menu.findItem(R.id.item_delete);

        // A new record has no row to delete yet, so the delete item is hidden.
        if (isNewPublisher) {
            deletePublisher.setVisible(false);
        }
        else {
            deletePublisher.setTitle(getString(R.string.title_delete_single_item, getString(2131755538)));
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (super.onOptionsItemSelected(item)) {
            return true;
        }

        switch (item.getItemId()) {
            case 2131296389:
                confirmClose();
                return true;
            case R.id.item_save:
                // A successful save returns the id and a PublisherInfo built from the joined first
                // and last names. savePublisher also returns false when validation fails, so that
                // case shows the save error too.
                if (savePublisher()) {
                    Intent intent = buildResultIntent();
                    intent.putExtra("_id", publisherId);

                    ReportUtils.PublisherInfo publisherInfo = new ReportUtils.PublisherInfo(publisherId, AppUtils.joinFieldTexts(appContext, firstNameField, lastNameField), true);
                    publisherInfo.putIntoIntent(intent);

                    setResult(RESULT_OK, intent);
                    finish();
                }
                else {
                    ErrorLogger.showSaveError(this);
                }
                return true;
            case R.id.item_delete:
                confirmDelete();
                return true;
        }
        return false;
    }

    @Override
    public void onDestroy() {
        if (publisherDao != null) {
            publisherDao.releaseHelper();
            publisherDao = null;
        }

        super.onDestroy();
    }

    private boolean validateInput() {
        // Only the first name is required.
        return AppUtils.validateNotEmpty(firstNameField, this, true);
    }

    /**
     * Returns false when validation fails, when insert yields -1, when update reports failure, or
     * when anything throws. After an insert publisherId holds the new id, so the result intent
     * carries it.
     */
    private boolean savePublisher() {
        try {
            if (validateInput()) {
                ContentValues saveFields = getPublisherDao().buildContactValues(firstNameField.getText().toString(), lastNameField.getText().toString(),
                        contactButton.getContactUri(), contactButton.getThumbnailUri(), AppUtils.checkedAsInt(disabledCheckBox), notesField.getText().toString());
                if (isNewPublisher) {
                    publisherId = getPublisherDao().insertPublisher(saveFields);
                    return publisherId != -1;
                }
                else {
                    return getPublisherDao().updatePublisher(publisherId, saveFields);
                }
            }
        }
        catch (Exception ex) {
            ErrorLogger.logError(ex, this);
        }

        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                return confirmClose();
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 78 hands the picked contact to the contact button.
        switch (requestCode) {
            case 78:
                contactButton.onContactPicked(resultCode, data);
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (!AppUtils.checkPermissionResult(this, requestCode, grantResults)) {
            return;
        }

        // 780 lets the button read contacts and 78 lets it go on picking. Both go to the contact
        // button, and only after checkPermissionResult has accepted the grant.
        switch(requestCode)
        {
            case 780:
                contactButton.onReadContactsGranted();
                break;
            case 78:
                contactButton.onPickContactGranted();
                break;
        }
    }
}
