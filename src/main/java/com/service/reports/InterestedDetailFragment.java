/*
 * Provides the form for creating or editing an "interested" record, with a group spinner filled by
 * a cursor loader. The lifecycle sets things up in order: onAttach stores the host activity,
 * onCreate caches the arguments and builds formArgs, and onCreateView fills the inputs from saved
 * state or arguments and then starts the group loader. When the loader finishes, onGroupsLoaded
 * selects the row whose id equals groupId. saveInterested inserts or updates through the lazily
 * created ReportDatabase. finishWithResult returns the id, full name and favorite flag to the
 * host, and onDestroy releases the database and the loader.
 */
package com.service.reports;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.loader.app.LoaderManager;

import adapters.CursorAdapterBase;
import app.list.BaseDetailFragment;
import loader.CursorLoaderBase;
import androidx.loader.content.Loader;

import com.service.common.AppUtils;
import com.service.common.widgets.ButtonContact;
import com.service.placepicker.EditTextPlace;

import util.ErrorLogger;
import util.StringUtils;

public class InterestedDetailFragment extends BaseDetailFragment implements LoaderManager.LoaderCallbacks {
    /**
     * Set in onAttach by casting the activity and cleared in onDetach, so every method that
     * touches host must run while the fragment is attached.
     */
    private InterestedDetailSave host;
    private EditText firstNameInput, lastNameInput, mobileInput, homeInput, workInput, emailInput, notesInput;
    private CheckBox disabledCheck, studentCheck;
    private Spinner groupSpinner;
    private ButtonContact contactButton;
    private EditTextPlace addressInput;
    private ReportDatabase dataAccess;
    private CursorAdapterBase groupAdapter;
    /**
     * Group id that onGroupsLoaded selects once the cursor arrives; 0 means no group. It comes
     * from saved state, from arguments, or from createGroup.
     */
    private long groupId = 0;
    /**
     * Built from the fragment arguments in onCreate and handed to the ReportDatabase constructor.
     */
    private ReportUtils.PublisherInfo formArgs;
    /**
     * Assigned this in loadGroups; createGroup restarts the loader with it, so loadGroups has to
     * run before createGroup.
     */
    private LoaderManager.LoaderCallbacks loaderCallbacks;

    @Override
    protected void refreshData() {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under the same "idGroup" key that restoreGroupId reads, so after recreation the
        // spinner can be reselected once groups reload.
        outState.putLong("idGroup", AppUtils.getSelectedItemIdOrZero(groupSpinner));
    }

    public static final class InterestedCursorLoader extends CursorLoaderBase {
        private ReportDatabase dataAccess;

        public InterestedCursorLoader(Context context, ReportDatabase dataAccess, Bundle args) {
            super(context);
            this.dataAccess = dataAccess;
        }

        @Override
        public Cursor loadCursor() {
            Cursor cursor = this.dataAccess.queryGroups();
            if (cursor != null) {
                // getCount makes the cursor run its query here inside loadCursor, rather than when
                // the adapter first reads it.
                cursor.getCount();
            }

            return cursor;
        }
    }

    public void onPlaceResult(int resultCode, Intent data) {
        addressInput.handleResult(resultCode, data);
    }

    /**
     * Reached when the spinner entry with id -2 is picked: the host shows the create-group dialog
     * and the selection is cleared so that entry does not stay chosen.
     */
    private void resetGroupSelection() {
        AppUtils.showGroupCreateDialog(host);
        groupSpinner.setSelection(-1);
    }

    private void restoreGroupId(Bundle savedInstanceState) {
        // Bundle.getLong returns 0 when the key is missing, which falls back to the no-group case
        // in onGroupsLoaded.
        groupId = savedInstanceState.getLong("idGroup");
    }

    private String buildFullName() {
        return AppUtils.joinFieldTexts(activity, firstNameInput, lastNameInput);
    }

    /**
     * Only the first name is checked; saveInterested refuses to save while this returns false.
     */
    public boolean isValid() {
        return AppUtils.validateNotEmpty(firstNameInput, activity, true);
    }

    /**
     * Created once and reused by both the loader and the save path; onDestroy releases it and sets
     * it back to null.
     */
    private ReportDatabase getDataAccess() {
        if (dataAccess == null) {
            dataAccess = new ReportDatabase(activity, false, formArgs);
            dataAccess.withVersionUpgrade();
        }
        return dataAccess;
    }

    public boolean hasUnsavedChanges() {
        // Each field is compared with the value it was loaded from under the same argument key
        // used in onCreateView; the || chain stops at the first changed field.
        return  AppUtils.isTextChanged(firstNameInput, "FirstName", arguments) ||
                AppUtils.isTextChanged(lastNameInput, "LastName", arguments) ||
                contactButton.hasChanged(arguments) ||
                AppUtils.isCheckboxChanged(disabledCheck, "Disabled", arguments) ||
                AppUtils.isSpinnerChanged(groupSpinner, "idGroup", arguments) ||
                AppUtils.isCheckboxChanged(studentCheck, "Student", arguments) ||
                AppUtils.isTextChanged(mobileInput, "PhoneMobile", arguments) ||
                AppUtils.isTextChanged(homeInput, "PhoneHome", arguments) ||
                AppUtils.isTextChanged(workInput, "PhoneWork", arguments) ||
                AppUtils.isTextChanged(emailInput, "Email", arguments) ||
                addressInput.hasChanged(arguments) ||
                AppUtils.isTextChanged(notesInput, "Notes", arguments);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The inherited activity and arguments fields are filled here, before onCreateView reads
        // them.
        activity = getActivity();
        Bundle args = getArguments();
        arguments = args;
        formArgs = new ReportUtils.PublisherInfo(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_interested_detail, container, false);
        firstNameInput = rootView.findViewById(R.id.first_name);
        lastNameInput = rootView.findViewById(R.id.last_name);
        contactButton = rootView.findViewById(R.id.contact);
        groupSpinner = rootView.findViewById(R.id.group_spinner);
        disabledCheck = rootView.findViewById(R.id.disabled_check);
        studentCheck = rootView.findViewById(R.id.student_check);
        mobileInput = rootView.findViewById(R.id.mobile);
        homeInput = rootView.findViewById(R.id.home);
        workInput = rootView.findViewById(R.id.work);
        emailInput = rootView.findViewById(R.id.email);
        addressInput = rootView.findViewById(R.id.address);
        notesInput = rootView.findViewById(R.id.notes);
        // For each phone and email field, a non-null value from the picked contact overwrites the
        // input. Otherwise a non-empty input is copied into to. For example, a contact with no
        // mobile number and "555" typed in the input sets to.phoneMobile to "555".
        contactButton.setup(host, new ButtonContact.OnContactChangedListener() {
            @Override
            public void onContactChanged(ButtonContact.ContactInfo from, ButtonContact.ContactInfo to) {
                ButtonContact.copyNames(from, to, firstNameInput, lastNameInput);
                if (from.phoneMobile != null) {
                    mobileInput.setText(from.phoneMobile);
                } else if (!StringUtils.isEmpty(mobileInput)) {
                    to.phoneMobile = mobileInput.getText().toString();
                }
                if (from.phoneHome != null) {
                    homeInput.setText(from.phoneHome);
                } else if (!StringUtils.isEmpty(homeInput)) {
                    to.phoneHome = homeInput.getText().toString();
                }
                if (from.phoneWork != null) {
                    workInput.setText(from.phoneWork);
                } else if (!StringUtils.isEmpty(workInput)) {
                    to.phoneWork = workInput.getText().toString();
                }
                if (from.email != null) {
                    emailInput.setText(from.email);
                } else if (!StringUtils.isEmpty(emailInput)) {
                    to.email = emailInput.getText().toString();
                }
                addressInput.updateFromContact(from, to);
            }
        });
        studentCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The action bar title follows the student checkbox as it is toggled.
                host.getSupportActionBar().setTitle(isChecked ? R.string.student : R.string.not_student);
            }
        });
        // There are three sources of data. Saved state restores only the group id and the contact
        // button. Arguments containing "_id" mean an existing record, so every field is filled.
        // Otherwise the record is new, and only the group, an optional Student flag and an
        // optional first name are applied.
        if (savedInstanceState != null) {
            restoreGroupId(savedInstanceState);
            contactButton.restoreState(savedInstanceState);
        }
        else
            if (arguments.containsKey("_id")) {
                restoreGroupId(arguments);
                contactButton.setContact(arguments.getString("IdContact"), arguments.getString("thumbnailUri"));
                firstNameInput.setText(arguments.getString("FirstName"));
                lastNameInput.setText(arguments.getString("LastName"));
                disabledCheck.setChecked(AppUtils.intToBoolean(arguments.getInt("Disabled")));
                studentCheck.setChecked(AppUtils.intToBoolean(arguments.getInt("Student")));
                groupId = arguments.getLong("idGroup");
                mobileInput.setText(arguments.getString("PhoneMobile"));
                homeInput.setText(arguments.getString("PhoneHome"));
                workInput.setText(arguments.getString("PhoneWork"));
                emailInput.setText(arguments.getString("Email"));
                addressInput.setText(arguments);
                notesInput.setText(arguments.getString("Notes"));
                AppUtils.setSoftInputPanMode(host);
            }
            else {
                contactButton.setEmpty();
                groupId = arguments.getLong("idGroup");
                if (arguments.containsKey("Student")) {
                    studentCheck.setChecked(AppUtils.intToBoolean(arguments.getInt("Student")));
                    // favorite is true only when a Student value was passed in; it is saved as the
                    // favorite flag and returned by finishWithResult.
                    host.favorite = true;
                } else {
                    host.favorite = false;
                }

                if (arguments.containsKey("FirstName"))
                    firstNameInput.setText(arguments.getString("FirstName"));
            }

        // Runs after groupId is set so that onGroupsLoaded can select it.
        loadGroups();
        // New records cannot be marked disabled, and the student checkbox is hidden.
        if (isNewRecord()) {
            disabledCheck.setEnabled(false);
            studentCheck.setVisibility(View.GONE);
        }

        return rootView;
    }

    public void loadGroups() {
        try {
            // The adapter starts without a cursor; onGroupsLoaded swaps one in.
            groupAdapter = AppUtils.createCursorAdapterWithLayout(activity, null);
            groupSpinner.setAdapter(groupAdapter);
            groupSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
                    if (id == -2)
                        resetGroupSelection();
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });
            loaderCallbacks = this;
            // initLoader with id 0 reuses an existing loader of that id across recreation instead
            // of creating another.
            host.getSupportLoaderManager().initLoader(0, null, loaderCallbacks);
        } catch (Exception e) {
            // On failure the error is logged and the spinner is left without groups.
            ErrorLogger.log(e, activity);
        }
    }

    public void onContactResult(int resultCode, Intent data) {
        contactButton.onContactPicked(resultCode, data);
    }

    /**
     * Returns true when an insert yields an id other than -1 or the update reports success.
     * Returns false on failed validation or on an exception, which is logged.
     */
    public boolean saveInterested() {
        try {
            if (!this.isValid())
                return false;
            else {
                if (isNewRecord()) {
                    // The new id is kept in recordId so that finishWithResult can return it.
                    recordId = getDataAccess().insertInterested(firstNameInput.getText().toString(), lastNameInput.getText().toString(), contactButton.getContactUri(), contactButton.getThumbnailUri(), AppUtils.getSelectedItemIdOrZero(groupSpinner), AppUtils.booleanToInt(studentCheck.isChecked()), AppUtils.booleanToInt(host.favorite),
                            AppUtils.booleanToInt(disabledCheck.isChecked()), mobileInput.getText().toString(), homeInput.getText().toString(), workInput.getText().toString(), emailInput.getText().toString(), addressInput, notesInput.getText().toString());
                    return recordId != -1;
                } else
                    return getDataAccess().updateInterested(recordId, firstNameInput.getText().toString(), lastNameInput.getText().toString(), contactButton.getContactUri(), contactButton.getThumbnailUri(), AppUtils.getSelectedItemIdOrZero(groupSpinner), AppUtils.checkedAsInt(studentCheck), AppUtils.booleanToInt(host.favorite),
                            AppUtils.checkedAsInt(disabledCheck), mobileInput.getText().toString(), homeInput.getText().toString(), workInput.getText().toString(), emailInput.getText().toString(), addressInput, notesInput.getText().toString());
            }
        } catch (Exception e) {
            ErrorLogger.log(e, activity);
        }
        return false;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.host = null;
    }

    public void removeContact() {
        contactButton.removeContact();
    }

    public void pickContact() {
        contactButton.pickContact();
    }

    public void finishWithResult() {
        // The host finishes with RESULT_OK, and the result carries the record id, the joined first
        // and last name, and favorite as an int.
        Intent intent = host.buildResultIntent();
        intent.putExtra("_id", recordId);
        intent.putExtra("FullName", buildFullName());
        intent.putExtra("Favorite", AppUtils.booleanToInt(host.favorite));
        host.setResult(Activity.RESULT_OK, intent);
        host.finish();
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Drops the adapter's cursor when the loader data is reset.
        groupAdapter.swapCursor(null);
    }

    /**
     * The new group's id becomes groupId before loader 0 restarts, so the reload selects the group
     * just created.
     */
    public long createGroup(String name) {
        groupId = getDataAccess().insertGroup(name);
        AppUtils.startLoader(host, 0, null, loaderCallbacks, false);
        return groupId;
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        onGroupsLoaded(loader, (Cursor)data);
    }

    public void onGroupsLoaded(Loader loader, Cursor data) {
        // Only loader 0, the groups loader, is handled.
        if (loader.getId() == 0) {
            groupAdapter.swapCursor(data);
            // With no group to select, a null cursor or an empty one, the selection is cleared.
            if (groupId == 0 || data == null || !data.moveToFirst()) {
                groupSpinner.setSelection(-1);
                return;
            }

            // Spinner positions match cursor rows because the adapter holds this cursor. For
            // example, with groupId 7 and rows whose _id values are 3 and 7, position 1 is
            // selected. If no row matches, the selection is left unchanged.
            do {
                if (groupId == data.getLong(data.getColumnIndexOrThrow("_id"))) {
                    groupSpinner.setSelection(data.getPosition());
                    return;
                }
            } while(data.moveToNext());

        }

    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        // The same groups loader is returned whatever id is requested.
        return new InterestedCursorLoader(activity, getDataAccess(), args);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException when the activity does not implement
        // InterestedDetailSave.
        this.host = (InterestedDetailSave)activity;
    }

    @Override
    public void onDestroy() {
        if (dataAccess != null) {
            dataAccess.releaseHelper();
            dataAccess = null;
        }

        // onDestroy runs before onDetach, so host is still set when the loader is destroyed.
        host.getSupportLoaderManager().destroyLoader(0);
        super.onDestroy();
    }
}
