/*
 * Edits one service record in a fragment. onCreateView binds the counter fields and wires their
 * buttons. restoreFields and updateFields copy values from the detailArgs bundle into the views,
 * and each edit calls notifyChanged, which snapshots the whole form through writeState into a new
 * Bundle for the host's onStateChanged. The host activity must implement ServiceCallbacks, which
 * onAttach enforces, and it hears of saves, date changes and count updates. Time entered while the
 * LDC box is checked goes to the HoursLDC/MinutesLDC pair instead of Hours/Minutes. Return visits
 * and studies are linked through a lazily opened ReportDatabase, and the counters move with each
 * link or unlink.
 */
package com.service.reports;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.service.common.AppUtils;
import com.service.common.CommonUtils;
import com.service.reports.preferences.GeneralPreference;

import app.list.ActionMenuPopup;
import app.list.BaseDetailFragment;
import app.ui.Stopwatch;
import util.ErrorLogger;

/**
 * Also serves as the plain button listener for the miles, placements, video and return-visit
 * fields; any press there only raises notifyChanged through onButtonClick.
 */
public class RecordServiceFragment extends BaseDetailFragment implements EditPlacement.OnButtonClickListener {

    private EditPlacement hoursField;
    private EditPlacement minutesField;
    private EditPlacement milesField;
    private EditPlacement placementsField;
    private EditPlacement videoField;
    private EditPlacement returnVisitsField;
    private EditPlacement bibleStudiesField;
    private CheckBox ldcCheckBox;
    private TextView summaryView;
    private EditText notesField;
    /**
     * Set by updateFields when the stored minutes are below zero; while true, getMinutes negates
     * the field value and the hours field stays disabled.
     */
    private boolean minutesNegative;
    /**
     * Opened on first use by getRepository and released in onDestroyView, so it lives no longer
     * than the view.
     */
    private ReportDatabase visitRepository;
    private ReportUtils.PublisherInfo publisherInfo;
    private CommonUtils.DateValue date;
    /**
     * Starts as the no-op callbacks, so calls made before onAttach or after onDetach go nowhere
     * instead of hitting a null.
     */
    private ServiceCallbacks callbacks = defaultCallbacks;
    /**
     * True after construction or a restore and false after each onSaveInstanceState; a second save
     * with no restore between them is logged as an error.
     */
    boolean restored = true;

    /**
     * Shared no-op implementation; each method ignores its arguments.
     */
    private static ServiceCallbacks defaultCallbacks = new ServiceCallbacks() {
        @Override
        public void onSaved() {

        }

        @Override
        public void onStateChanged(Bundle args) {

        }

        @Override
        public void onDateChanged(CommonUtils.DateValue date) {

        }

        @Override
        public void onRecordUpdated(boolean isVisitUpdated) {

        }

        @Override
        public void onValuesChanged(int hours, int minutes) {

        }
    };

    /**
     * Every call builds a fresh Bundle, so each onStateChanged receiver gets its own snapshot of
     * the form.
     */
    private Bundle createState() {
        Bundle args = new Bundle();
        writeState(args);
        return args;
    }

    /**
     * Before relinking, the count of visits of the given kind is subtracted from one counter and
     * the other counter is cleared. The relink result is then pushed to the host.
     * onRecordUpdated(false) runs even when the repository throws, because the exception is only
     * logged.
     */
    private void relinkVisits(boolean asReturnVisit) {
        try {
            if (asReturnVisit) {
                returnVisitsField.subtract(getRepository().countVisits(recordId, asReturnVisit));
                bibleStudiesField.clearValue();
            } else {
                bibleStudiesField.subtract(getRepository().countVisits(recordId, !asReturnVisit));
                returnVisitsField.clearValue();
            }
            getRepository().relinkReturnVisits(recordId, asReturnVisit);
            notifyChanged();
        } catch (Exception e) {
            ErrorLogger.logException(e, activity);
        }
        callbacks.onRecordUpdated(false);
    }

    /**
     * withVersionUpgrade runs once per repository instance. If onDestroyView released the helper,
     * the next call opens a new instance.
     */
    private ReportDatabase getRepository() {
        if (visitRepository == null) {
            visitRepository = new ReportDatabase(activity, false, publisherInfo);
            visitRepository.withVersionUpgrade();
        }
        return visitRepository;
    }

    /**
     * Returns early before onCreateView has bound the views; onCreateView calls this again once
     * they exist.
     */
    private void restoreFields() {
        if (ldcCheckBox == null) {
            return;
        }
        if (detailArgs != null) {
            // The box starts checked when either LDC value is above zero, for example HoursLDC 0
            // and MinutesLDC 15. Checking it here also fires its listener, which disables the
            // count fields.
            ldcCheckBox.setChecked(detailArgs.getInt("HoursLDC") > 0 ||
                    detailArgs.getInt("MinutesLDC") > 0);
            notesField.setText(detailArgs.getString("Notes"));
            updateFields();
        }
    }

    private boolean deleteRecord() {
        try {
            return getRepository().deleteService(recordId);
        } catch (Exception e) {
            ErrorLogger.logException(e, activity);
        }
        return false;
    }

    /**
     * The time has three sources, checked in order. A running stopwatch (ChronoStarted2) wins,
     * then the LDC pair when the box is checked, then the plain Hours/Minutes pair.
     */
    private void updateFields() {
        updateVisibility();
        CommonUtils.ChronoTime time;
        int hours, minutes;
        boolean isLDC;
        if (detailArgs.getBoolean("ChronoStarted2", false)) {
            long chronoStartTime = detailArgs.getLong("ChronoStartTime2", 0);
            // Elapsed time from the stored start until now. For example, 5,430,000 ms gives 1 h 30
            // min 30 s, provided Stopwatch.toTime splits it that way. The seconds are put back
            // into detailArgs so a later save keeps them.
            time = Stopwatch.toTime(System.currentTimeMillis() - chronoStartTime);
            hours = time.hours;
            minutes = time.minutes;
            detailArgs.putInt("Seconds", time.seconds);
            isLDC = true;
        } else if (ldcCheckBox.isChecked()) {
            hours = detailArgs.getInt("HoursLDC");
            minutes = detailArgs.getInt("MinutesLDC");
            isLDC = true;
        } else {
            hours = detailArgs.getInt("Hours");
            minutes = detailArgs.getInt("Minutes");
            isLDC = !isNewRecord();
        }
        // Zero hours show as an empty field unless the time is LDC or isNewRecord is false.
        if (hours > 0 || isLDC) {
            hoursField.setValue(hours);
        } else {
            hoursField.clearValue();
        }
        minutesField.setValue(minutes);
        minutesNegative = minutes < 0;
        hoursField.setEnabled(!minutesNegative);
        // This can only show the miles field, never hide it, so a stored distance stays visible
        // even when onCreateView hid the field for a zero distance unit.
        int miles = detailArgs.getInt("Miles");
        milesField.setValue(miles);
        if (miles > 0) {
            milesField.setVisibility(View.VISIBLE);
        }
        placementsField.setValue(detailArgs.getInt("Placements"));
        videoField.setValue(detailArgs.getInt("Video"));
        returnVisitsField.setValue(detailArgs.getInt("ReturnVisits"));
        bibleStudiesField.setValue(detailArgs.getInt("BibleStudies"));
    }

    /**
     * The field value counts as regular time only while the box is unchecked. Checked with 3 h 20
     * min gives Hours 0 and Minutes 0 but HoursLDC 3 and MinutesLDC 20.
     */
    private int getHours() {
        return ldcCheckBox.isChecked() ? 0 : hoursField.getValue();
    }

    private void updateVisibility() {
        // The host hears the date first, before the field visibility is recalculated for it.
        callbacks.onDateChanged(date);
        boolean ldcEligible = ReportUtils.isLdcEligibleDefault(activity, publisherInfo, date, 1);
        ldcCheckBox.setVisibility(ldcEligible ? View.VISIBLE : View.GONE);
        // With legacy fields enabled this block is skipped, so placements, video and return visits
        // keep whatever visibility they already have.
        if (!GeneralPreference.IsLegacyFieldsEnabled(activity)) {
            if (ReportUtils.isPlacementsExempt(date)) {
                placementsField.setVisibility(View.GONE);
                videoField.setVisibility(View.GONE);
                returnVisitsField.setVisibility(View.GONE);
            } else {
                placementsField.setVisibility(View.VISIBLE);
                videoField.setVisibility(View.VISIBLE);
                returnVisitsField.setVisibility(View.VISIBLE);
            }
        }
    }

    int getLdcHours() {
        return ldcCheckBox.isChecked() ? hoursField.getValue() : 0;
    }

    private void notifyValuesChanged() {
        callbacks.onValuesChanged(hoursField.getValue(), minutesField.getValue());
    }

    /**
     * Only the regular minutes honour minutesNegative. A field showing 15 with the flag set gives
     * -15, while getLdcMinutes returns the raw 15.
     */
    private int getMinutes() {
        if (ldcCheckBox.isChecked()) return 0;
        return minutesNegative ? -minutesField.getValue() : minutesField.getValue();
    }

    private int getLdcMinutes() {
        return ldcCheckBox.isChecked() ? minutesField.getValue() : 0;
    }

    /**
     * Both helpers are built from detailArgs, so that bundle must be set before onCreate or
     * restoreState runs this.
     */
    private void initHelpers() {
        publisherInfo = new ReportUtils.PublisherInfo(detailArgs);
        date = new CommonUtils.DateValue(detailArgs);
    }

    /**
     * Hours is written only when the hours field is non-empty, so a blank field leaves the key
     * absent. Bundle.getInt then reads it back as 0. IsLDC tolerates a null checkbox, but the
     * other getters do not, so the view must exist.
     */
    private void writeState(Bundle args) {
        publisherInfo.putIntoBundle(args);
        args.putLong("_id", recordId);
        date.saveTo(args);
        if (!hoursField.isEmpty()) {
            args.putInt("Hours", getHours());
        }
        args.putInt("Minutes", getMinutes());
        args.putInt("HoursLDC", getLdcHours());
        args.putInt("MinutesLDC", getLdcMinutes());
        args.putBoolean("IsLDC", ldcCheckBox != null && ldcCheckBox.isChecked());
        args.putInt("Miles", milesField.getValue());
        args.putInt("Placements", placementsField.getValue());
        args.putInt("Video", videoField.getValue());
        args.putInt("ReturnVisits", returnVisitsField.getValue());
        args.putInt("BibleStudies", bibleStudiesField.getValue());
        args.putString("Notes", notesField.getText().toString());
    }

    /**
     * Wraps below zero without borrowing from hours. For example, 3 - 5 = -2 becomes 58.
     */
    private void subtractMinutes(int minutes) {
        try {
            int newMinutes = minutesField.getValue() - minutes;
            if (newMinutes < 0) {
                newMinutes += 60;
            }
            minutesField.setValue(newMinutes);
            notifyValuesChanged();
            notifyChanged();
        } catch (Exception e) {
            ErrorLogger.logException(e, activity);
        }
    }

    /**
     * Reads the cursor's current row without moving it, so it relies on the query returning a
     * cursor already on its first row. An IsNew row deletes the visit outright; any other row only
     * loses its link to this record. Each counter drops only when the removed row carries that
     * flag.
     */
    private void removeLatestVisit(boolean study) {
        Cursor c = null;
        try {
            c = getRepository().queryReturnVisitsFor(recordId, study);
            if (c.getCount() == 0) {
                ErrorLogger.showMessage(getActivity(), R.string.MessageRecordNotFound);
                return;
            }
            boolean success = c.getInt(c.getColumnIndexOrThrow("IsNew")) == 1 ?
                    getRepository().deleteReturnVisit(c.getLong(c.getColumnIndexOrThrow("_id")))
                    : getRepository().clearServiceLink(c.getLong(c.getColumnIndexOrThrow("_id")));
            if (success) {
                if (c.getInt(c.getColumnIndexOrThrow("ReturnVisit")) == 1) {
                    returnVisitsField.decrement();
                }
                if (c.getInt(c.getColumnIndexOrThrow("BibleStudy")) == 1) {
                    bibleStudiesField.decrement();
                }
                notifyChanged();
                ErrorLogger.showMessage(getActivity(), study ? R.string.MessageStudyRemoved : R.string.MessageVisitRemoved);
            }
        } catch (Exception e) {
            ErrorLogger.logException(e, activity);
        } finally {
            if (c != null) {
                c.close();
            }
            // Runs from finally, so the host is told even on the not-found return or after an
            // exception.
            callbacks.onRecordUpdated(false);
        }
    }

    /**
     * Mode 0 handles return visits and mode 1 handles studies. With no interested entries the
     * popup is null, and a new record opens directly with both flags equal to the mode and request
     * code 1.
     */
    private void showVisitMenu(View v, final int mode) {
        try {
            ActionMenuPopup popup = buildReturnVisitMenu(v, mode);
            if (popup == null) {
                openNewRecord(mode, mode, 1);
                return;
            }
            popup.setOnItemClickListener(new ActionMenuPopup.ItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.new_visit:
                            // In mode 0 a new return visit opens straight away. Otherwise the
                            // interested list is launched for a result under request code 8, with
                            // the study flag added in mode 1.
                            if (mode == 0) {
                                openNewRecord(mode, mode, 1);
                            } else {
                                Intent intent = ReportUtils.buildInterestedListIntent(publisherInfo, activity);
                                if (mode == 1) {
                                    intent.putExtra("BibleStudy", true);
                                }
                                intent.putExtra("ReturnVisits", true);
                                new CommonUtils.DateValue(detailArgs).putInto(intent);
                                getActivity().startActivityForResult(intent, 8);
                            }
                            break;
                        case R.id.record_interested:
                            Intent intent = new Intent(activity, InterestedDetailSave.class);
                            publisherInfo.putIntoIntent(intent);
                            intent.putExtra("Student", mode);
                            // Request code 7 is used for a study (mode 1) and 6 for a return
                            // visit.
                            getActivity().startActivityForResult(intent, mode == 1 ? 7 : 6);
                            break;
                        default:
                            // Interested entries carry their negated id; an intent marks an existing return visit
                            intent = item.getIntent();
                            if (intent == null) {
                                if (mode == 0) {
                                    // Negating the item id recovers the positive interested id. A
                                    // menu id of -42 starts a visit for interested 42, titled with
                                    // the entry's name.
                                    startReturnVisitActivity(mode, mode, -item.getItemId(), item.getTitle().toString(), 1);
                                } else {
                                    recordInterestedVisit(-item.getItemId());
                                }
                            } else {
                                getRepository().clearReturnVisitService(intent.getExtras().getLong("ReturnVisit"),
                                        recordId, 1, mode);
                                // The counters follow the flags just stored: one return visit (if
                                // that field is visible), and one study in mode 1.
                                updateCounts(1, mode);
                                ErrorLogger.showToast(activity, mode == 0 ? R.string.MessageVisitAdded : R.string.MessageStudyAdded);
                                callbacks.onRecordUpdated(true);
                            }
                            break;
                    }
                    return true;
                }
            });
            popup.show();
        } catch (Exception e) {
            ErrorLogger.logException(e, activity);
        }
    }

    /**
     * Passing interestedId 0 means startReturnVisitActivity adds no idInterested or FullName
     * extras.
     */
    private void openNewRecord(int returnVisit, int bibleStudy, int requestCode) {
        startReturnVisitActivity(returnVisit, bibleStudy, 0, null, requestCode);
    }

    /**
     * Wraps past 59 without carrying into hours. For example, 58 + 5 = 63 becomes 3.
     */
    private void addMinutes(int minutes) {
        try {
            int newMinutes = minutesField.getValue() + minutes;
            newMinutes %= 60;
            minutesField.setValue(newMinutes);
            notifyValuesChanged();
            notifyChanged();
        } catch (Exception e) {
            ErrorLogger.logException(e, activity);
        }
    }

    /**
     * A zero return value means failure, including a swallowed exception. After insertService
     * assigns recordId, isNewRecord is checked again to decide the result.
     */
    private boolean saveRecord() {
        try {
            if (isNewRecord()) {
                recordId = getRepository().insertService(date, getHours(), getMinutes(), getLdcHours(), getLdcMinutes(), milesField.getValue(),
                        placementsField.getValue(), videoField.getValue(), returnVisitsField.getValue(), bibleStudiesField.getValue(),
                        notesField.getText().toString());
                return !isNewRecord();
            } else {
                // The result of updateService is returned as is; for an existing record no id
                // check is needed.
                return getRepository().updateService(recordId, date, getHours(), getMinutes(), getLdcHours(), getLdcMinutes(),
                        milesField.getValue(), placementsField.getValue(), videoField.getValue(), returnVisitsField.getValue(),
                        bibleStudiesField.getValue(), notesField.getText().toString());
            }
        } catch (Exception e) {
            ErrorLogger.logException(e, activity);
        }
        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The flag is cleared below on every save, so two saves with no onActivityCreated or
        // restoreState between them reach this log.
        if (!restored) {
            Log.e("TAG", "Used onSaveInstanceState without restore!");
        }
        writeState(outState);
        restored = false;
    }

    /**
     * The host's side of the fragment. onSaved follows a successful save or delete, and
     * onStateChanged receives each form snapshot. onDateChanged runs before visibility updates,
     * onRecordUpdated follows visit link changes (true when a visit was added), and
     * onValuesChanged follows time edits.
     */
    public interface ServiceCallbacks {
        void onSaved();

        void onStateChanged(Bundle args);

        void onDateChanged(CommonUtils.DateValue date);

        void onRecordUpdated(boolean isVisitUpdated);

        void onValuesChanged(int hours, int minutes);
    }

    /**
     * The null check lets the host call this before onCreateView has bound the field.
     */
    public void clickPlacementsButton() {
        if (placementsField != null) {
            placementsField.performClick();
        }
    }

    @Override
    protected void refreshData() {
    }

    /**
     * Sets the fields only. Neither this nor setDuration notifies callbacks, so the host must do
     * that if it needs the snapshot updated.
     */
    public void setValues(int hours, int minutes) {
        hoursField.setValue(hours);
        minutesField.setValue(minutes);
    }

    @SuppressWarnings("ConstantConditions")
    private ActionMenuPopup buildReturnVisitMenu(View v, int mode) {
        ActionMenuPopup popup = null;
        Cursor c = null;
        try {
            c = getRepository().queryInterestedWithVisits(mode == 1, date);
            if (c != null && c.getCount() > 0) {
                popup = new ActionMenuPopup(activity, v, R.menu.simpe_popup, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                int posId = c.getColumnIndex("_id");
                int posTitle = c.getColumnIndex("FullName");
                int posHasVisit = c.getColumnIndex("ReturnVisit");
                int i = 0;
                // The do-while reads the current row before moving, so it relies on the cursor
                // starting on its first row.
                do {
                    Menu menu = popup.getMenu();
                    MenuItem item = menu.add(0, (int) -c.getLong(posId), i++, c.getString(posTitle));
                    if (c.isNull(posHasVisit)) {
                        item.setIcon(R.drawable.ic_group_add_black_48dp);
                    } else {
                        item.setIcon(R.drawable.ic_folder_grey600_48dp);
                        Intent intent = new Intent();
                        intent.putExtra("ReturnVisit", c.getLong(posHasVisit));
                        item.setIntent(intent);
                    }
                } while (c.moveToNext());
            }
        } catch (Exception e) {
            ErrorLogger.logException(e, activity);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return popup;
    }

    public void clickVideoButton() {
        if (videoField != null) {
            videoField.performClick();
        }
    }

    public void resetVisitLinks() {
        getRepository().resetVisitLinks(recordId);
    }

    public void deleteAndFinish() {
        // onSaved runs only when the repository reports the delete succeeded. A thrown exception
        // is logged and treated as failure.
        if (deleteRecord()) {
            callbacks.onSaved();
        }
    }

    public void showReturnVisitMenu(View v) {
        showVisitMenu(v, 0);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A saved state replaces detailArgs wholesale and refills the fields. onCreateView skipped
        // restoreFields in this case, so this is where the views get their values.
        if (savedInstanceState != null) {
            detailArgs = savedInstanceState;
            restored = true;
            updateFields();
        }
    }

    public void unlockTimeFields() {
        hoursField.setTextReadonly(false);
        hoursField.locked = false;
        minutesField.setTextReadonly(false);
        minutesField.locked = false;
    }

    public String getSummaryText() {
        return ReportUtils.buildTimeTitle(date, hoursField.getValue(), minutesField.getValue(), activity);
    }

    public void showDatePicker() {
        CommonUtils.showDatePicker(activity, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker picker, int year, int month, int day) {
                date = new CommonUtils.DateValue(year, month, day);
                updateVisibility();
                notifyChanged();
            }
        }, date);
    }

    public void startReturnVisitActivity(int returnVisit, int bibleStudy, long interestedId, String fullName, int requestCode) {
        Intent intent = new Intent(activity, ReturnVisitDetailSave.class);
        publisherInfo.putIntoIntent(intent);
        intent.putExtra("idService", recordId);
        intent.putExtra("RecordService", true);
        intent.putExtra("ReturnVisit", returnVisit);
        intent.putExtra("BibleStudy", bibleStudy);
        if (interestedId != 0L) {
            intent.putExtra("idInterested", interestedId);
            intent.putExtra("FullName", fullName);
        }
        date.putInto(intent);
        getActivity().startActivityForResult(intent, requestCode);
    }

    @Override
    public void onButtonClick(View view) {
        notifyChanged();
    }

    /**
     * Empty fields are set to 0 so later reads and the callback see numbers. The host is notified
     * only when notify is true.
     */
    public void lockTimeFields(boolean notify) {
        hoursField.setTextReadonly(true);
        hoursField.locked = true;
        minutesField.setTextReadonly(true);
        minutesField.locked = true;
        Integer zero = 0;
        if (hoursField.isEmpty()) {
            hoursField.setValue(zero);
        }
        if (minutesField.isEmpty()) {
            minutesField.setValue(zero);
        }
        if (notify) {
            callbacks.onValuesChanged(hoursField.getValue(), minutesField.getValue());
            notifyChanged();
        }
    }

    /**
     * The return-visit counter moves only while its field is visible, which updateVisibility ties
     * to the date; the study counter always moves.
     */
    public void updateCounts(int returnVisits, int bibleStudies) {
        if (returnVisitsField.getVisibility() == View.VISIBLE) {
            returnVisitsField.addValue(returnVisits);
        }
        bibleStudiesField.addValue(bibleStudies);
        notifyChanged();
    }

    /**
     * Replaces detailArgs and rebuilds publisherInfo and date from it. restoreFields then fills
     * the views if they already exist.
     */
    public void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            detailArgs = savedInstanceState;
            initHelpers();
            restoreFields();
        }
    }

    /**
     * A failed save, including one whose exception was swallowed, shows the validation error
     * instead of calling onSaved.
     */
    public void saveOrShowError() {
        if (saveRecord()) {
            callbacks.onSaved();
        } else {
            ErrorLogger.showValidationError(activity);
        }
    }

    public void setDuration(CommonUtils.ChronoTime time) {
        hoursField.setValue(time.hours);
        minutesField.setValue(time.minutes);
    }

    /**
     * Returns true whenever validation passed and a save was attempted. A save that then fails
     * still returns true, with its error already shown by saveOrShowError.
     */
    public boolean validateAndSave() {
        boolean finished = false;
        try {
            if (validateValues()) {
                saveOrShowError();
                finished = true;
            } else {
                ErrorLogger.showValidationError(activity);
            }
        } catch (Exception e) {
            ErrorLogger.logException(e, activity);
        }
        return finished;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof ServiceCallbacks) {
            callbacks = (ServiceCallbacks) activity;
        } else {
            // Any host lacking ServiceCallbacks fails here at attach time, not later at the first
            // callback.
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // activity is assigned before initHelpers and before any repository use, because both
        // depend on it.
        activity = getActivity();
        initHelpers();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.fragment_record_service, container, false);
        hoursField = (EditPlacement) rootView.findViewById(R.id.recordHours);
        minutesField = (EditPlacement) rootView.findViewById(R.id.recordMinutes);
        milesField = (EditPlacement) rootView.findViewById(R.id.recordMiles);
        placementsField = (EditPlacement) rootView.findViewById(R.id.recordPlacements);
        videoField = (EditPlacement) rootView.findViewById(R.id.recordVideo);
        returnVisitsField = (EditPlacement) rootView.findViewById(R.id.recordReturnVisits);
        bibleStudiesField = (EditPlacement) rootView.findViewById(R.id.recordBibleStudies);
        summaryView = (TextView) rootView.findViewById(R.id.textPublisherName);
        notesField = (EditText) rootView.findViewById(R.id.editNotes);

        int distanceUnit = ReportUtils.getDistance(PreferenceManager.getDefaultSharedPreferences(activity));
        // A zero distance unit hides the miles field below; any other value shows it with the
        // matching caption.
        final boolean isPioneer = distanceUnit != 0;

        minutesField.setOnBtnPlusClickListener(minutesPlusListener);
        minutesField.setOnBtnPlusLongClickListener(minutesPlusLongListener);
        minutesField.setOnBtnMinusClickListener(minutesMinusListener);

        ldcCheckBox = (CheckBox) rootView.findViewById(R.id.checkIsLDC);
        ldcCheckBox.setText(ReportUtils.getTpUser(activity));
        ldcCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                // While the box is checked, the placement, video, return-visit and study counters
                // are disabled. The date check skips notifyChanged when the box changes before
                // initHelpers has set a date.
                boolean countsEnabled = !isChecked;
                placementsField.setEnabled(countsEnabled);
                videoField.setEnabled(countsEnabled);
                returnVisitsField.setEnabled(countsEnabled);
                bibleStudiesField.setEnabled(countsEnabled);
                if (date != null) {
                    notifyChanged();
                }
                // A checked box is kept visible even when updateVisibility would hide it for the
                // current date.
                if (isChecked) {
                    ldcCheckBox.setVisibility(View.VISIBLE);
                }
            }
        });
        bibleStudiesField.setOnBtnPlusClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showVisitMenu(bibleStudiesField.getButtonPlus(), 1);
            }
        });
        // Removal runs only above zero, so the study counter never goes negative through this
        // button.
        bibleStudiesField.setOnBtnMinusClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (bibleStudiesField.getValue() > 0) {
                    removeLatestVisit(true);
                }
            }
        });
        // The study plus button gets no long-press action; only a short press, which opens the
        // visit menu, applies.
        bibleStudiesField.setOnBtnPlusLongClickListener(null);
        // Shows a confirmation built from the summary text; on confirm, relinkVisits(true) moves
        // the links over and resets the counters.
        bibleStudiesField.setOnBtnMinusLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                if (bibleStudiesField.getValue() > 0) {
                    String summaryText = getSummaryText();
                    AppUtils.showMessageDialogRes(activity, summaryText, R.string.MessageChangeStudyType, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            relinkVisits(true);
                        }
                    });
                }
                return true;
            }
        });
        if (!isPioneer) {
            milesField.setVisibility(View.GONE);
        } else {
            milesField.setVisibility(View.VISIBLE);
            milesField.setOnButtonClickListener(this);
            milesField.setCaption(ReportUtils.getPioneerLabelRes(distanceUnit));
        }
        placementsField.setOnButtonClickListener(this);
        videoField.setOnButtonClickListener(this);
        returnVisitsField.setOnButtonClickListener(this);
        hoursField.setOnBtnPlusClickListener(hoursPlusListener);
        hoursField.setOnBtnPlusLongClickListener(hoursPlusLongListener);
        hoursField.setOnBtnMinusClickListener(hoursMinusListener);
        hoursField.setOnBtnMinusLongClickListener(hoursMinusLongListener);
        minutesField.setOnBtnMinusLongClickListener(minutesMinusLongListener);

        // Reads the chronoStarted key from detailArgs; when set, both time fields open read-only
        // and locked, as in lockTimeFields.
        if (detailArgs.getBoolean("chronoStarted", false)) {
            hoursField.setTextReadonly(true);
            hoursField.locked = true;
            minutesField.setTextReadonly(true);
            minutesField.locked = true;
        }
        notesField.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only edits made while the notes field has focus raise a change, so the setText
                // in restoreFields produces no extra onStateChanged.
                if (notesField.isFocused()) {
                    notifyChanged();
                }
            }
        });

        // With saved state, onActivityCreated fills the fields instead, so restoring here too
        // would be repeated work.
        if (savedInstanceState == null) {
            restoreFields();
        }
        updateSummary();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Releasing here and nulling the field lets getRepository open a new instance if the
        // fragment's methods run again after a new view is created.
        if (visitRepository != null) {
            visitRepository.releaseHelper();
            visitRepository = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Restores the no-op callbacks so late work does not call into a detached activity.
        callbacks = defaultCallbacks;
    }

    private void notifyChanged() {
        callbacks.onStateChanged(createState());
    }

    private void updateSummary() {
        // The name line is shown only when publisherInfo reports a name for this activity.
        summaryView.setVisibility(publisherInfo.hasName(activity) ? View.VISIBLE : View.GONE);
        summaryView.setText(publisherInfo.getName());
    }

    /**
     * Studies may not exceed return visits unless the date is exempt. For example, 2 studies with
     * 1 return visit puts the error on the return-visit field and fails. Passing clears any
     * earlier error.
     */
    private boolean validateValues() {
        boolean isGood = true;
        if (bibleStudiesField.getValue() > returnVisitsField.getValue() &&
                !ReportUtils.isPlacementsExempt(date)) {
            returnVisitsField.setError(activity.getString(R.string.MessageRevisitAddFirst));
            isGood = false;
        } else {
            returnVisitsField.setError(null);
        }
        return isGood;
    }

    /**
     * A short press adds one hour, and the long press below adds ten. Each change pushes both the
     * raw values and a full snapshot.
     */
    private final View.OnClickListener hoursPlusListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            hoursField.increment();
            notifyValuesChanged();
            notifyChanged();
        }
    };
    private final View.OnLongClickListener hoursPlusLongListener = new View.OnLongClickListener() {

        @Override
        public boolean onLongClick(View v) {
            hoursField.addValue(10);
            notifyValuesChanged();
            notifyChanged();
            return true;
        }
    };
    private final View.OnClickListener hoursMinusListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The callbacks run only when decrement reports a change.
            if (hoursField.decrement()) {
                notifyValuesChanged();
                notifyChanged();
            }
        }
    };
    private final View.OnLongClickListener hoursMinusLongListener = new View.OnLongClickListener() {

        @Override
        public boolean onLongClick(View v) {
            hoursField.clearValue();
            notifyValuesChanged();
            notifyChanged();
            return true;
        }
    };
    /**
     * Long press on minutes plus adds 1 and a short press adds 5, both through addMinutes, so both
     * wrap past 59.
     */
    private final View.OnLongClickListener minutesPlusLongListener = new View.OnLongClickListener() {

        @Override
        public boolean onLongClick(View v) {
            addMinutes(1);
            return true;
        }
    };
    private final View.OnLongClickListener minutesMinusLongListener = new View.OnLongClickListener() {

        @Override
        public boolean onLongClick(View v) {
            minutesField.clearValue();
            notifyValuesChanged();
            notifyChanged();
            return true;
        }
    };
    private final View.OnClickListener minutesPlusListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            addMinutes(5);
        }
    };
    /**
     * Subtracts 5 through subtractMinutes, so 3 wraps to 58.
     */
    private final View.OnClickListener minutesMinusListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            subtractMinutes(5);
        }
    };

    /**
     * The toast is shown before the insert, so it appears even if the insert then throws. The
     * visit is stored with both flags at 1, and updateCounts adds one study and, when that field
     * is visible, one return visit.
     */
    public void recordInterestedVisit(long interestedId) {
        ErrorLogger.showToast(activity, R.string.MessageStudyAdded);
        ContentValues values = getRepository().buildReturnVisitValues(interestedId, date, null, null, 1, 1, new CommonUtils.DateValue(), null, null, 0, null);
        getRepository().insertReturnVisit(interestedId, recordId, true, values);
        updateCounts(1, 1);
        callbacks.onRecordUpdated(true);
    }
}
