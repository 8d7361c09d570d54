/*
 * Drives an Android edit screen for one return-visit or Bible-study record: it fills the inputs
 * from the fragment arguments or saved state, lets the user pick or create the interested person,
 * saves the record through ReportDatabase and sets the activity result. Reminders are held as a
 * bitmask in hoursRemind, where bit i stands for hoursForIndex(i) hours before the next visit. The
 * remind dialog edits that mask, and the static scheduling methods turn each set bit into an alarm
 * PendingIntent and cancel the others. The fragment arguments double as the baseline that
 * hasChanges and hasUnsavedChanges compare the inputs against. A save runs validateName,
 * validateInputs, saveToDatabase and scheduleWithConfirm, then finishes the activity with an OK
 * result.
 */
package com.service.reports;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.service.common.AppUtils;
import com.service.common.CommonUtils;
import com.service.common.CommonUtils.ChronoTime;
import com.service.common.CommonUtils.DateValue;
import com.service.common.widgets.EditTextAutoComplete;
import com.service.common.widgets.EditTextDate;
import com.service.common.widgets.EditTextHour;
import com.service.reports.preferences.GeneralPreference;

import adapters.CursorAdapterBase;

import app.db.CursorRowAdapter;
import app.db.ReportHelper;

import app.list.BaseDetailFragment;
import reminder.BaseReminderReceiver;

import util.ErrorLogger;
import util.StringUtils;

import java.util.Calendar;

/**
 * Besides the fields declared here, it relies on context, arguments and recordId inherited from
 * BaseDetailFragment; onCreate assigns context and arguments, and onCreateView uses them
 * afterwards.
 */
public class ReturnVisitEditFragment extends BaseDetailFragment
{
    /**
     * Id of the chosen interested person, where 0 means none is chosen. It is written by the
     * autocomplete formatter and validator, by handleResultIntent and by the bundle restore.
     */
    private long interestedId;
    /**
     * Kept in the saved state under "ResultOk" so that onActivityCreated can set the OK result
     * again after the activity is recreated.
     */
    public int resultCode = Activity.RESULT_CANCELED;
    private Activity activity;

    private ReportDatabase database;
    private ReportHelper resolver;

    private TextView headerLabel;
    private EditTextAutoComplete nameInput;
    private CheckBox returnVisitCheck;
    private TextView dateLabel;
    private EditTextDate dateInput;
    private EditTextHour hourInput;
    private EditText descriptionInput;
    private EditTextDate nextDateInput;
    private EditTextHour nextHourInput;
    private EditText nextDescriptionInput;
    private Button remindButton;
    private EditText notesInput;

    private View separatorView;
    private TextView descriptionView;
    private TextView nextDescriptionView;
    private TextView publisherLabel;
    /**
     * Taken once in onCreateView, before any save assigns recordId, so putFlagExtra keeps
     * reporting flags as absolute values for a record that started out new.
     */
    private boolean isInsertMode;

    /**
     * Stays 0 unless the arguments carry "idService", in which case the record belongs to a
     * service entry and isService is also set.
     */
    private long serviceId = 0;
    private ReportUtils.PublisherInfo publisher;
    /**
     * Bitmask of reminder slots: bit i set means a reminder hoursForIndex(i) hours before the next
     * visit. For example, 10 (bits 1 and 3) means 1 and 4 hours before.
     */
    private int hoursRemind = 0;
    private boolean isService = false;

    /**
     * Maps a slot index 0..7 of the reminder bitmask to an offset in hours: 0, 1 and 2 map to
     * themselves, then 3→4, 4→8, 5→12, 6→24 and 7→48. Any other index is returned unchanged.
     */
    public static int hoursForIndex(int index)
    {
        switch (index)
        {
            case 0:
            case 1:
            case 2: return index;

            case 3: return 4;
            case 4: return 8;
            case 5: return 12;
            case 6: return 24;
            case 7: return 48;
        }

        return index;
    }

    private String hoursText(int hours)
    {
        return buildHoursText(context, hours);
    }

    /**
     * Zero hours is shown as the "none" string. Any other count uses the notify_hours plural
     * resource, with the count passed both to select the plural form and to fill it in.
     */
    public static String buildHoursText(Context context, int hours)
    {
        return (hours == 0
            ? context.getString(R.string.field_none)
            : context.getResources().getQuantityString(R.plurals.notify_hours, hours, hours));
    }

    /**
     * Adds the time of day parsed from the text to the millis of the date's Calendar. A blank time
     * falls back to 10:00, so a date without an hour still gets a definite alarm time.
     */
    public static long toTimeMillis(DateValue from, String time)
    {
        ChronoTime hour = StringUtils.isBlank(time)
                ? new ChronoTime(10, 00) //10 AM by default
                : new ChronoTime(time);

        return from.toCalendar().getTimeInMillis() + hour.toMillis();
    }

    /**
     * Opened lazily on first use and released in onDestroy, so every caller in this fragment
     * shares one instance tied to the current publisher.
     */
    private ReportDatabase getDatabase()
    {
        if (database == null)
        {
            database = new ReportDatabase(context, false, publisher);
            database.withVersionUpgrade();
        }

        return database;
    }

    private boolean isBibleStudy()
    {
        return (arguments.getInt("BibleStudy") == 1);
    }

    private View.OnClickListener createRemindClickListener()
    {
        return new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // One item for each of the 8 bitmask slots. The text comes from hoursText, so slot
                // 0 (0 hours) is shown as "none".
                final CharSequence[] items = new CharSequence[8];
                for (int i = 0; i < items.length; i++)
                {
                    int hours = hoursForIndex(i);
                    items[i] = hoursText(hours);
                }

                final boolean[] checked = new boolean[items.length];
                for (int i = 0; i < checked.length; i++)
                {
                    // Bit i is set in the mask when OR-ing it in leaves the mask unchanged. With
                    // hoursRemind 10, only i = 1 and i = 3 pass, so the 1-hour and 4-hour items
                    // start ticked.
                    int bit = (int)Math.pow(2, i);
                    if ((bit | hoursRemind) == hoursRemind)
                        checked[i] = true;
                }

                final DialogInterface.OnMultiChoiceClickListener listener
                        = new DialogInterface.OnMultiChoiceClickListener()
                {
                    public void onClick(DialogInterface dialog, int which, boolean isChecked)
                    {
                        // Only the local array changes while the dialog is open. hoursRemind is
                        // updated only from the OK button, so Cancel leaves the mask as it was.
                        checked[which] = isChecked;
                    }
                };

                AlertDialog.Builder dialog = new AlertDialog.Builder(context)
                        .setTitle(R.string.info_notify)
                        .setMultiChoiceItems(items, checked, listener)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                // Rebuilds the mask as a sum of 2^i over the ticked items. Ticking
                                // items 1 and 3 gives 2 + 8 = 10. The compound assignment narrows
                                // the double result of Math.pow back to int.
                                int mask = 0;
                                for (int i = 0; i < checked.length; i++)
                                {
                                    if (checked[i])
                                        mask += Math.pow(2, i);
                                }

                                setHoursRemind(mask);
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null);
                // The builder is made non-cancelable, so the dialog closes only through OK or
                // Cancel.
                dialog.setCancelable(false);
                dialog.show();
            }
        };
    }

    private void loadInterestedInfo()
    {
        // Reads the interested person's descriptions only for a new record, or for an existing
        // record in service mode whose serviceId is -1. In every other case the labels keep what
        // they already show.
        if (!isNewRecord() && (!isService || serviceId != -1))
            return;

        if (interestedId == 0)
        {
            descriptionView.setText("");
            nextDescriptionView.setText("");
        }
        else
        {
            // A separate ReportDatabase instance is opened just for this lookup and released in
            // the finally block, whatever the query outcome.
            ReportDatabase database = new ReportDatabase(context, true);
            Cursor info = null;

            try
            {
                database.withVersionUpgrade();
                info = database.queryVisitDescriptions(interestedId);
                if (info != null && info.moveToFirst())
                {
                    // The first row's Description and DescriptionNext fill the two read-only
                    // labels. With no row, both are cleared.
                    descriptionView.setText(info.getString(info.getColumnIndexOrThrow("Description")));
                    nextDescriptionView.setText(info.getString(info.getColumnIndexOrThrow("DescriptionNext")));
                }
                else
                {
                    descriptionView.setText("");
                    nextDescriptionView.setText("");
                }
            }
            catch (Exception err)
            {
                ErrorLogger.logException(err, activity);
            }
            finally
            {
                if (info != null)
                    info.close();

                database.releaseHelper();
            }
        }

        // Called on every path that reaches here, so the labels and the separator hide whenever
        // their text ends up empty.
        updateLabelVisibility();
    }

    private static void scheduleNotification(Context context, long alarmTime, long rowId,
                                             long interestedId, String time, int hours)
    {
        // Only future times are scheduled. A slot whose time has already passed has its alarm
        // cancelled instead of being left behind.
        if (alarmTime > Calendar.getInstance().getTimeInMillis())
        {
            // The time text reaches the receiver only for the 0-hour slot, where the alarm fires
            // at the visit time itself. Offset slots pass null.
            String notifyTime = (hours > 0 ? null : time);
            PendingIntent intent = createAlarmIntent(context, rowId, interestedId, hours);
            BaseReminderReceiver.schedule(context, alarmTime, intent, notifyTime);
        }
        else
        {
            cancelAlarm(context, interestedId, rowId, hours);
        }

    }

    /**
     * Returns false when nothing was scheduled, and onSaveClicked then finishes at once. When
     * reminders were scheduled, the background-apps dialog's result is returned and finishing is
     * left to its click handler.
     */
    private boolean scheduleWithConfirm()
    {
        // The publisher id is passed in the interestedId parameter, so it is the value stored as
        // "idPublisher" in the alarm intents. hasChanges keeps an edit with unchanged reminder
        // inputs from rescheduling.
        if (hasChanges() && scheduleReminders(context, recordId, nextDateInput.getDate().toDateValue(),
                nextHourInput.getText().toString(), hoursRemind, publisher.getId(), false))
        {
            return AppUtils.showBackgroundAppsDialogDefault(context, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    finishActivity();
                }
            });
        }

        return false;
    }

    /**
     * Walks all 8 slots: cleared bits cancel their alarm and set bits schedule one. An empty next
     * date or a mask of 0 or less cancels every slot and returns false. It returns true once the
     * loop has run.
     */
    public static boolean scheduleReminders(Context context, long rowId, DateValue nextDate, String nextTime,
                                            int hoursRemind, long interestedId, boolean onlyMissing)
    {
        if (nextDate.isEmpty() || hoursRemind <= 0)
        {
            cancelAllReminders(context, interestedId, rowId);
            return false;
        }

        long alarmTime = toTimeMillis(nextDate, nextTime);
        for (int i = 0; i < 8; i++)
        {
            // A slot that is no longer ticked loses the alarm it may still have.
            if (!isHourBitSet(hoursRemind, i))
            {
                cancelAlarm(context, interestedId, rowId, hoursForIndex(i));
                continue;
            }

            int hours = hoursForIndex(i);
            // With onlyMissing, a slot whose PendingIntent already exists is left alone, because
            // FLAG_NO_CREATE returns null instead of creating one.
            if (onlyMissing && buildAlarmIntent(context, rowId, interestedId, hours, PendingIntent.FLAG_NO_CREATE) != null)
                continue;

            // Subtracts the slot's offset in milliseconds. For the 4-hour slot that is
            // 1000·60·60·4 = 14,400,000 ms. The largest offset, 48 hours = 172,800,000 ms, still
            // fits in an int.
            long reminderTime = alarmTime - (1000 * 60 * 60 * hours);
            scheduleNotification(context, reminderTime, rowId, interestedId, nextTime, hours);
        }

        return true;
    }

    private void setHoursRemind(int hoursRemind)
    {
        this.hoursRemind = hoursRemind;

        // A mask of 0 shows a fixed string resource on the button instead of a list of offsets.
        if (hoursRemind == 0)
        {
            remindButton.setText(2131755481);
            return;
        }

        // Joins the texts of the set slots, each preceded by ", ". substring(2) then drops the
        // leading separator, so mask 10 shows the 1-hour text, a comma, then the 4-hour text.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 8; i++)
        {
            if (!isHourBitSet(hoursRemind, i))
                continue;

            int hours = hoursForIndex(i);
            sb.append(", ").append(hoursText(hours));
        }

        remindButton.setText(sb.substring(2));
    }

    private void updateLegacyVisibility()
    {
        // The return-visit checkbox is shown when legacy fields are enabled in preferences or when
        // the chosen date is not placements-exempt. It is re-evaluated whenever the date changes.
        boolean showReturnVisit = (GeneralPreference.IsLegacyFieldsEnabled(context)
            || !ReportUtils.isPlacementsExempt(dateInput.getDate()));

        returnVisitCheck.setVisibility(showReturnVisit ? View.VISIBLE : View.GONE);
    }

    private void setDateFromBundle(Bundle args)
    {
        // The input and the label are both filled from the same bundle because in service mode the
        // input is hidden and the label shows the date.
        dateInput.setDate(args);
        DateValue value = new DateValue(args);
        dateLabel.setText(value.formatDisplay(context));
    }

    private void putFlagExtra(Intent intent, String key, boolean value)
    {
        // In insert mode the extra is the absolute flag as 1 or 0. When editing it is a change: 1
        // if the flag was off in the arguments and is now on, -1 if it was on and is now off, 0
        // otherwise.
        int result = (isInsertMode
            ? AppUtils.booleanToInt(value)
            : (value && arguments.getInt(key) == 0
                ? 1
                : (!value && arguments.getInt(key) == 1 ? -1 : 0)));

        intent.putExtra(key, result);
    }

    private void updateLabelVisibility()
    {
        descriptionView.setVisibility(StringUtils.isTextEmpty(descriptionView)
                ? View.GONE : View.VISIBLE);
        nextDescriptionView.setVisibility(StringUtils.isTextEmpty(nextDescriptionView)
                ? View.GONE : View.VISIBLE);
        // The separator is hidden only when both description labels are empty.
        separatorView.setVisibility((StringUtils.isTextEmpty(descriptionView)
                && StringUtils.isTextEmpty(nextDescriptionView))
                ? View.GONE : View.VISIBLE);
    }

    private Boolean getBibleStudyFlag()
    {
        // Returns TRUE for a Bible-study record and null rather than false otherwise. The result
        // is passed as the filter to queryInterestedBy.
        return (isBibleStudy() ? true : null);
    }

    /**
     * The result carries the record id plus the ReturnVisit and BibleStudy flags encoded by
     * putFlagExtra. It is set again whenever the record or the chosen person changes, so leaving
     * the screen still reports the latest state.
     */
    private void setOkResult()
    {
        resultCode = Activity.RESULT_OK;
        Intent intent = new Intent();
        intent.putExtra("_id", recordId);

        putFlagExtra(intent, "ReturnVisit", returnVisitCheck.isChecked());
        putFlagExtra(intent, "BibleStudy", isBibleStudy());

        activity.setResult(resultCode, intent);
    }

    private void openNewInterested()
    {
        Intent intent = new Intent(context, InterestedDetailSave.class);
        publisher.putIntoIntent(intent);
        intent.putExtra("FirstName", nameInput.getText().toString());
        // The typed name is handed over as FirstName. The request code is
        // Activity.RESULT_FIRST_USER.
        activity.startActivityForResult(intent, activity.RESULT_FIRST_USER);
    }

    private void finishActivity()
    {
        setOkResult();
        activity.finish();
    }

    private void openInterestedList(int requestCode)
    {
        Intent intent = ReportUtils.buildInterestedListIntent(publisher, context);
        if (isBibleStudy())
            intent.putExtra("BibleStudy", true);

        // Request code 2 asks the list to pick an existing return visit: it adds the ReturnVisits
        // flag and the record's date from the arguments. Request code 1 only picks a person.
        if (requestCode == 2)
        {
            intent.putExtra("ReturnVisits", true);
            new DateValue(arguments).writeTo(intent);
        }

        activity.startActivityForResult(intent, requestCode);
    }

    public static PendingIntent createAlarmIntent(Context context, long rowId, long interestedId, int hours)
    {
        return buildAlarmIntent(context, rowId, interestedId, hours, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Each PendingIntent gets a request code from the row id and the hour offset. Intent extras do
     * not make PendingIntents distinct, so the request code is what lets every slot of every visit
     * be scheduled, looked up and cancelled separately.
     */
    public static PendingIntent buildAlarmIntent(Context context, long rowId, long interestedId, int hours, int flags)
    {
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setAction("com.service.returnvisit.notify");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("idReturnVisit", rowId);
        intent.putExtra("idPublisher", interestedId);
        intent.putExtra("ReturnVisit", true);
        intent.putExtra("HoursRemind", hours);
        return AppUtils.createBroadcastPendingIntent(context, ReportUtils.notificationIdForReminder(rowId, hours), intent, flags);
    }

    /**
     * Handles results from the list or detail activities. When ReturnVisits is 1, the picked
     * record becomes this record and is re-linked to the current service with the flags from the
     * arguments, then the activity finishes. Otherwise the result is taken as a picked person.
     */
    public void handleResultIntent(Intent intent)
    {
        Bundle extras = intent.getExtras();
        if (extras.getInt("ReturnVisits") == 1)
        {
            recordId = extras.getLong("_id");
            getDatabase().resetReturnVisitService(recordId, serviceId,
                    arguments.getInt("ReturnVisit"),
                    arguments.getInt("BibleStudy"));
            finishActivity();
        }
        else
        {
            // A picked person replaces interestedId and the name text, and the description labels
            // are reloaded. The OK result is set so the change is reported even if the user leaves
            // without saving.
            AppUtils.focusAndShowKeyboard(descriptionInput, activity);
            interestedId = extras.getLong("_id");
            loadInterestedInfo();
            nameInput.setText(extras.getString("FullName"));
            setOkResult();
        }
    }

    /**
     * Cancels the alarms of all 8 slots, whether or not they were ever scheduled.
     */
    public static void cancelAllReminders(Context context, long interestedId, long rowId)
    {
        for (int i = 0; i < 8; i++)
        {
            int hours = hoursForIndex(i);
            cancelAlarm(context, interestedId, rowId, hours);
        }
    }

    private static void cancelAlarm(Context context, long interestedId,
                                   long rowId, int hours)
    {
        // FLAG_UPDATE_CURRENT yields a PendingIntent with the same identity as the scheduled one,
        // even when none exists yet, so the cancel call always has a target.
        PendingIntent intent = createAlarmIntent(context, rowId, interestedId, hours);
        BaseReminderReceiver.cancelAlarm(context, intent);
    }

    /**
     * Same OR test as the dialog: bit index is set when adding it leaves the mask unchanged.
     */
    private static boolean isHourBitSet(int hoursRemind, int index)
    {
        int bit = (int)Math.pow(2, index);
        return (bit | hoursRemind) == hoursRemind;
    }

    private boolean saveToDatabase()
    {
        boolean result;

        try
        {
            // Gathers every input into one ContentValues. The Bible-study flag comes from the
            // arguments, not from a widget. Any exception from building or writing is reported and
            // turns into a false result.
            ContentValues values = getDatabase().buildReturnVisitValues(interestedId,
                    dateInput.getDate(),
                    hourInput.getText().toString(),
                    descriptionInput.getText().toString(),
                    AppUtils.checkedAsInt(returnVisitCheck),
                    AppUtils.booleanToInt(isBibleStudy()),
                    nextDateInput.getDate(),
                    nextHourInput.getText().toString(),
                    nextDescriptionInput.getText().toString(),
                    hoursRemind,
                    notesInput.getText().toString());

            // insertReturnVisit returns -1 on failure, and that value is also what recordId holds
            // afterwards.
            if (isNewRecord())
            {
                recordId = getDatabase().insertReturnVisit(interestedId, serviceId, isService, values);
                result = (recordId != -1);
            }
            else
            {
                result = getDatabase().updateReturnVisit(recordId, interestedId, serviceId, values);
            }
        }
        catch (Exception err)
        {
            ErrorLogger.reportException(err, context);
            result = false;
        }

        return result;
    }

    /**
     * Shared by first display (from the arguments) and recreation (from saved state). Both bundles
     * use the keys idInterested, FullName, the date keys, the "Next" date keys and Remind.
     */
    private void restoreFromBundle(Bundle bundle)
    {
        interestedId = bundle.getLong("idInterested");
        nameInput.setText(bundle.getString("FullName"));
        updatePublisherLabel();

        setDateFromBundle(bundle);
        nextDateInput.setDateWithSuffix(bundle, "Next");
        setHoursRemind(bundle.getInt("Remind"));
    }

    private void setupNameInput()
    {
        // Called only so the lazily opened database exists before the adapter's callbacks use it.
        // The adapter itself reads through resolver.
        getDatabase();
        CursorRowAdapter adapter = ReportUtils.createNameAdapter(context, resolver, "FullName");
        adapter.setTextFormatter(new CursorAdapterBase.CursorTextFormatter()
        {
            @Override
            public CharSequence format(Cursor cursor)
            {
                // Formatting a suggestion row as text also stores its row id, so choosing a
                // suggestion sets interestedId.
                interestedId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                return cursor.getString(cursor.getColumnIndexOrThrow("FullName"));
            }
        });

        adapter.setFilterProvider(new FilterQueryProvider()
        {
            @Override
            public Cursor runQuery(CharSequence constraint)
            {
                // A null constraint means no text to filter, so the chosen person is cleared and
                // no cursor is returned.
                if (constraint == null)
                {
                    interestedId = 0;
                    return null;
                }

                return getDatabase().queryInterestedBy("FullName", (String)constraint, getBibleStudyFlag());
            }
        });

        nameInput.setAdapter(adapter);
        nameInput.setValidator(new AutoCompleteTextView.Validator()
        {
            @Override
            public CharSequence fixText(CharSequence invalidText)
            {
                interestedId = 0;
                loadInterestedInfo();
                return null;
            }

            @Override
            public boolean isValid(CharSequence text)
            {
                // Always reports the text as valid. insertInterestedName gets the typed text and
                // the current id, and its return value becomes interestedId before the labels
                // reload.
                interestedId = getDatabase().insertInterestedName(text, interestedId);
                loadInterestedInfo();
                return true;
            }
        });

        nameInput.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                loadInterestedInfo();
            }
        });

        nameInput.setOnClickSearchListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                openInterestedList(1);
            }
        });
        nameInput.setOnLongClickSearchListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                // A long click opens the new-person form when no person is chosen, and that
                // person's detail screen otherwise. Returning false leaves the long click
                // unconsumed.
                if (interestedId == 0)
                    openNewInterested();
                else
                {
                    ReportUtils.startInterestedDetail(publisher, activity, interestedId, 1);
                }

                return false;
            }
        });
    }

    @Override
    protected void refreshData()
    {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        if (savedInstanceState != null)
        {
            restoreFromBundle(savedInstanceState);
            // The description labels come from saved state rather than from a new database query.
            descriptionView.setText(savedInstanceState.getString("Description"));
            nextDescriptionView.setText(savedInstanceState.getString("DescriptionNext"));
            updateLabelVisibility();

            // A saved OK result is put back on the recreated activity, because setResult does not
            // survive recreation on its own.
            resultCode = savedInstanceState.getInt("ResultOk");
            if (resultCode == Activity.RESULT_OK)
                setOkResult();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Only the person, the dates, the label texts, the reminder mask and the result code are
        // stored here.
        outState.putLong("idInterested", interestedId);
        outState.putString("FullName", nameInput.getText().toString());

        dateInput.putDate(outState);
        nextDateInput.putDateWithSuffix(outState, "Next");

        outState.putString("Description", descriptionView.getText().toString());
        outState.putString("DescriptionNext", nextDescriptionView.getText().toString());

        outState.putInt("Remind", hoursRemind);
        outState.putInt("ResultOk", resultCode);
    }

    private void updatePublisherLabel()
    {
        publisherLabel.setText(publisher.getName());
        publisherLabel.setVisibility(publisher.hasName(context) ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onDestroy()
    {
        // Releases the lazily opened database and the resolver created in onCreate. Setting
        // database to null keeps getDatabase from reusing a released instance.
        if (database != null)
        {
            database.releaseHelper();
            database = null;
        }

        resolver.release();
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // These must be set here because onCreateView, getDatabase and the static helpers called
        // from it all rely on context, arguments, publisher and resolver.
        context = getActivity();
        arguments = getArguments();
        publisher = new ReportUtils.PublisherInfo(arguments);
        resolver = new ReportHelper(context);
    }

    private boolean validateName()
    {
        // commitText runs first so that interestedId reflects the current text before the checks
        // below.
        nameInput.commitText();

        // Typed text with no matching person blocks the save and offers to create that person. The
        // save must then be started again.
        if (interestedId == 0 && !nameInput.isTextEmpty())
        {
            new AlertDialog.Builder(context).setTitle(nameInput.getText())
                    .setIcon(AppUtils.getAlertIcon(context))
                    .setMessage(StringUtils.formatMessage(context, R.string.info_invalidInterested, R.string.info_addInterested))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            openNewInterested();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();

            return false;
        }
        else
        {
            return nameInput.validate(true, interestedId);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle inState)
    {
        View view = inflater.inflate(R.layout.return_visit_edit, container, false);

        activity = getActivity();
        StringUtils.setupEditFields(activity, view, 2131296593, 2131296615,
                2131296595, 2131296619);

        headerLabel = (TextView)view.findViewById(R.id.name_label);
        nameInput = (EditTextAutoComplete)view.findViewById(R.id.name);
        returnVisitCheck = (CheckBox)view.findViewById(R.id.alt);
        dateLabel = (TextView) view.findViewById(R.id.date_label);
        dateInput = (EditTextDate)view.findViewById(R.id.date);
        hourInput = (EditTextHour)view.findViewById(R.id.hour);
        descriptionInput = (EditText)view.findViewById(R.id.description);
        nextDateInput = (EditTextDate)view.findViewById(R.id.dateNext);
        nextHourInput = (EditTextHour)view.findViewById(R.id.hourNext);
        nextDescriptionInput = (EditText)view.findViewById(R.id.descriptionNext);
        remindButton = (Button)view.findViewById(R.id.topics);
        notesInput = (EditText)view.findViewById(R.id.notes);

        separatorView = view.findViewById(R.id.lastSeparator);
        descriptionView = (TextView)view.findViewById(R.id.description_label);
        nextDescriptionView = (TextView)view.findViewById(R.id.nextDescription_label);
        publisherLabel = (TextView)view.findViewById(R.id.remind_label);

        // A tap on either description label copies its text to the clipboard under the
        // return-visit title. A failure is reported instead of thrown.
        View.OnClickListener labelClickHandler = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                try
                {
                    TextView labelView = (TextView)v;
                    AppUtils.copyToClipboard(context, context.getString(R.string.title_returnVisit),
                            labelView.getText().toString());
                }
                catch (Exception err)
                {
                    ErrorLogger.reportException(err, context);
                }
            }
        };

        descriptionView.setOnClickListener(labelClickHandler);
        nextDescriptionView.setOnClickListener(labelClickHandler);

        remindButton.setOnClickListener(createRemindClickListener());
        // Reminders need a next-visit date, so the remind button is enabled only while the next
        // date is filled.
        nextDateInput.setOnChangedListener(new AppUtils.ViewCallback()
        {
            @Override
            public void onViewReady(View view)
            {
                remindButton.setEnabled(!nextDateInput.isEmpty());
            }
        });

        // When the person is new, the name row is hidden and the publisher and separator labels
        // are laid out again to fill its place.
        if (arguments.getBoolean("InterestedNew", false))
        {
            headerLabel.setVisibility(View.GONE);
            nameInput.setVisibility(View.GONE);

            RelativeLayout.LayoutParams labelParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            labelParams.addRule(RelativeLayout.ALIGN_BASELINE, R.id.separator_dates);
            labelParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            publisherLabel.setLayoutParams(labelParams);

            ViewGroup.MarginLayoutParams separatorParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            separatorParams.setMargins(0, 0, 0, 0);
            TextView separatorLabel = (TextView)view.findViewById(R.id.separator_dates);
            separatorLabel.setLayoutParams(separatorParams);
        }

        // In service mode the date is fixed: the editable date input is hidden and the date label
        // shown instead.
        if (arguments.containsKey("idService"))
        {
            serviceId = arguments.getLong("idService");
            dateInput.setVisibility(View.GONE);
            dateLabel.setVisibility(View.VISIBLE);
            isService = true;
        }

        if (inState == null)
        {
            // Arguments with "_id" mean an existing record. Its stored values fill all inputs, and
            // the arguments remain the baseline for change checks.
            if (arguments.containsKey("_id"))
            {
                restoreFromBundle(arguments);
                hourInput.setText(arguments.getString("Hour"));
                descriptionInput.setText(arguments.getString("Description"));
                nextHourInput.setText(arguments.getString("HourNext"));
                nextDescriptionInput.setText(arguments.getString("DescriptionNext"));
                notesInput.setText(arguments.getString("Notes"));

                // Focus goes to the description only for a service record whose description is
                // empty. Otherwise the soft input is set to pan mode.
                if (!isService || !StringUtils.isEmptyField(descriptionInput))
                    AppUtils.setSoftInputPanMode(activity);
                else
                    descriptionInput.requestFocus();

                loadInterestedInfo();
            }
            else
            {
                if (arguments.containsKey("idInterested"))
                {
                    interestedId = arguments.getLong("idInterested");

                    loadInterestedInfo();
                    nameInput.setText(arguments.getString("FullName"));
                    descriptionInput.requestFocus();
                }
                else if (isService)
                {
                    // A new service record without a given person starts by picking an existing
                    // return visit (request code 2).
                    openInterestedList(2);
                }

                if (arguments.containsKey("Day"))
                {
                    setDateFromBundle(arguments);
                }
                else
                {
                    dateInput.setToday();
                    // Today's date is written back into the arguments so that hasUnsavedChanges
                    // does not treat the default date as an edit.
                    dateInput.getDate().saveTo(arguments);
                }

                if (dateInput.getDate().isSameDate(CommonUtils.today()))
                {
                    hourInput.setCurrentTime();
                    // The current time is used only when the date is today, and it is also stored
                    // in the arguments as the baseline.
                    arguments.putString("Hour", hourInput.getText().toString());
                }

                setHoursRemind(0);
                updatePublisherLabel();
            }
        }

        // The checkbox always starts from the arguments, even after a restore.
        returnVisitCheck.setChecked(AppUtils.intToBoolean(arguments.getInt("ReturnVisit")));

        isInsertMode = isNewRecord();

        int title, label;
        if (arguments.getInt("BibleStudy") == 1)
        {
            // Only a Bible-study record opened from a service entry tracks the date, so the
            // return-visit checkbox follows the placements-exempt rule.
            if (arguments.getBoolean("RecordService", false))
            {
                updateLegacyVisibility();
                dateInput.setOnChangedListener(new AppUtils.ViewCallback()
                {
                    @Override
                    public void onViewReady(View view)
                    {
                        updateLegacyVisibility();
                    }
                });
            }

            title = R.string.title_bibleStudyEdit;
            label = R.string.study_label;
        }
        else
        {
            // For a plain visit the title depends on the ReturnVisit flag in the arguments.
            title = (arguments.getInt("ReturnVisit") == 1
                    ? R.string.title_returnVisit
                    : R.string.title_returnVisitEdit);

            label = R.string.info_returnVisit;
        }

        activity.setTitle(title);
        headerLabel.setText(label);

        // Runs last, after the name text has been set above.
        setupNameInput();

        return view;
    }

    public void onSaveClicked()
    {
        // Both checks may show a dialog and return false. The save then stops, and the user must
        // press save again.
        if (!validateName() || !validateInputs())
            return;

        if (saveToDatabase())
        {
            // When scheduleWithConfirm shows a dialog, finishing is left to that dialog. Otherwise
            // the activity finishes here.
            if (!scheduleWithConfirm())
                finishActivity();
        }
        else
        {
            ErrorLogger.reportSaveError(context);
        }
    }

    public void setInterestedAndSave(long interestedId)
    {
        this.interestedId = interestedId;

        // Nothing is written when the description, next description, next date and next hour are
        // all empty, so picking a person alone creates no record.
        if (StringUtils.isEmptyField(descriptionInput)
                && StringUtils.isEmptyField(nextDescriptionInput)
                && nextDateInput.isEmpty()
                && nextHourInput.isEmpty())
        {
            //do nothing
        }
        else
        {
            if (saveToDatabase())
                scheduleWithConfirm();
        }
    }

    private boolean hasChanges()
    {
        // A new record always counts as changed, so its reminders are always scheduled.
        if (isNewRecord())
            return true;

        // An existing record counts as unchanged only when the next date, the next hour and the
        // reminder mask all equal the values in the arguments.
        boolean sameDate = nextDateInput.getDate().isSameDate(new DateValue(arguments, "Next"));
        if (sameDate)
        {
            boolean sameTime = StringUtils.isSameText(nextHourInput.getText().toString(),
                    arguments.getString("HourNext"));
            if (sameTime)
                return (hoursRemind != arguments.getInt("Remind"));
        }

        return true;
    }

    public boolean hasUnsavedChanges()
    {
        // Every editable value is compared with the arguments, which hold the values loaded from
        // the record or the defaults stored in onCreateView.
        return (interestedId != arguments.getLong("idInterested")
                || AppUtils.isTextChanged(descriptionInput, "Description", arguments)
                || AppUtils.isDateChanged(dateInput, "", arguments)
                || AppUtils.isTextChanged(hourInput, "Hour", arguments)
                || AppUtils.isTextChanged(nextDescriptionInput, "DescriptionNext", arguments)
                || AppUtils.isDateChanged(nextDateInput, "Next", arguments)
                || AppUtils.isTextChanged(nextHourInput, "HourNext", arguments)
                || hoursRemind != arguments.getInt("Remind")
                || AppUtils.isTextChanged(notesInput, "Notes", arguments));
    }

    public boolean validateInputs()
    {
        // Each validator receives the result of the earlier checks, and any single failure makes
        // the overall result false.
        boolean result = hourInput.validate(true);
        if (!dateInput.validateRequired(result, true))
            result = false;
        if (!nextHourInput.validate(result))
            result = false;
        if (!nextDateInput.validate(result))
            result = false;

        boolean valid = result;
        // Valid inputs with reminders set, but notifications not allowed, show a permission
        // prompt. False is returned so the save stops until the user saves again.
        if (valid && hoursRemind > 0 && !AppUtils.canPostNotifications(activity))
        {
            new AlertDialog.Builder(activity)
                .setIcon(AppUtils.getWarningIcon(activity))
                .setTitle(R.string.info_notifyDisabled)
                .setMessage(R.string.info_confirmNotifications)
                .setCancelable(false)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        AppUtils.requestNotificationPermission(activity);
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .show();

            return false;
        }

        return valid;
    }
}
