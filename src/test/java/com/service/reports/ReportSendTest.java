/*
 * Checks what leaves the app when a report is sent from the main screen: the intents for each
 * channel, the extras handed to a separate secretary app, the rounding choices, and the year
 * summary shared from the card. Each test seeds the database and preferences through ReportScreen,
 * starts MainActivity, drives the floating menu with send and the list dialog that follows with
 * choose, then reads the started intents from the shadow activity in the order they were started.
 * chosen unwraps intents that go through a system chooser. sendAfterTheTip answers the reminder
 * dialog that a publisher without a pioneer goal sees before sending.
 */
package com.service.reports;

import static com.service.reports.ReportScreen.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import com.service.common.CommonUtils.DateValue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Sending the month's report from the main screen: the channels set in the Reports settings, the
 * secretary app(), rounding the minutes, and sharing the period's summary.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportSendTest {

    private static Intent chosen(MainActivity activity) {
        // Fails at once if the started intent is not a chooser, so the helper only suits channels
        // that let the user pick the app.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void theMonthGoesOutOnEachChannelTheSettingsTurnOn() {
        DateValue month = pioneerMonth();
        // Three channels are turned on, each with its own address or number, so each appears as an
        // entry in the send dialog.
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putBoolean("prefReportsSendEmail", true).putString("prefReportsEmail", "secretary@example.org")
                .putBoolean("prefReportsSendSMS", true).putString("prefReportsSMS", "+15550100")
                .putBoolean("prefReportsSendWhatsApp", true).putString("prefReportsWhatsApp", "+15550100").apply();
        MainActivity activity = start();
        String subject = "Service report " + month.format(app()) + " Ann Lee";
        String lines = "Name: Ann Lee\nMonth: " + month.format(app()) + "\nHours: 10h00\nBible studies: 2\nTheocratic projects: 2h00\nNotes: Door to door\n";
        // The SMS, chat and plain-text channels share this greeting, the report lines and the
        // closing.
        String body = "Hello, here is my service report:\n\n" + lines + "\nThank you!";

        send(activity);
        choose(R.string.rpt_email);
        Intent mail = chosen(activity);
        // Mail uses the multiple-send action, which carries a list of attachments even when the
        // list is empty.
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertArrayEquals(new String[] {"secretary@example.org"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(subject, mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // Only the counted lines are checked in the mail. There they follow a blank line, not the
        // month line as in the SMS body.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("\n\nHours: 10h00\nBible studies: 2\nTheocratic projects: 2h00\nNotes: Door to door\n"));

        send(activity);
        choose(R.string.rpt_SMS);
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // The plus sign of the number is percent-encoded in the smsto Uri.
        assertEquals(Uri.parse("smsto:%2B15550100"), sms.getData());
        assertEquals(body, sms.getStringExtra("sms_body"));

        // WhatsApp marks the name and the month bold.
        send(activity);
        choose(R.string.WhatsApp);
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.whatsapp", chat.getPackage());
        // The chat app is reached by a link with the number and the text in its query, and the
        // intent is limited to that app's package.
        assertTrue(chat.getData().toString().startsWith("https://api.whatsapp.com/send?phone=+15550100&text="));
        assertEquals(body.replace("Name: Ann Lee", "*Name: Ann Lee*").replace("Month: " + month.format(app()), "*Month: " + month.format(app()) + "*"),
                chat.getData().getQueryParameter("text"));

        send(activity);
        // The plain-text channel is offered alongside the channels set above.
        choose(R.string.rpt_SimpleText);
        Intent text = chosen(activity);
        assertEquals("text/plain", text.getType());
        assertEquals(subject, text.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(body, text.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aPublisherIsRemindedOfThePioneerGoalFirstAndWithNoChannelTheReportIsMailed() {
        ReportDatabase db = addPublisher("Bob", "Ray");
        db.insertService(thisMonth(2), 3, 0, 0, 0, 0, 0, 0, 0, 0, null);
        db.close();
        // With plain text off and no other channel set, there is nothing to choose from, so the
        // report goes straight to a mail intent with no dialog.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("prefReportsSendText", false).apply();
        MainActivity activity = start();

        send(activity);
        // Declining the pioneer-goal tip cancels the send, so no activity is started.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        sendAfterTheTip(activity);
        Intent mail = shadowOf(activity).getNextStartedActivity();
        // This is a direct mailto intent, not a chooser, because no channel list was shown.
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        // A publisher's month tells only that there was service, and the studies even when none.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("\n\nShared in the ministry: Yes\nBible studies: 0\n"));
    }

    @Test
    public void theSecretaryAppGetsTheReportValues() {
        // The pioneer month supplies the values expected below: 10 hours, 2 of credit, 2 studies
        // and the note.
        DateValue month = pioneerMonth();
        // The secretary entry is offered only when a launcher activity for that package is
        // registered, so the test installs one in the shadow package manager.
        ComponentName secretary = installSecretary();
        MainActivity activity = start();

        send(activity);
        choose(R.string.rpt_secretary_app);
        Intent report = shadowOf(activity).getNextStartedActivity();
        assertEquals(secretary, report.getComponent());
        assertTrue(report.getBooleanExtra("Report", false));
        Bundle args = report.getBundleExtra("ReportArgs");
        assertEquals("Ann Lee", args.getString("Name"));
        assertEquals(month.year, args.getInt("Year"));
        assertEquals(month.month, args.getInt("Month"));
        // The pioneer flag is an int, and 1 follows from the goal record stored for the month.
        assertEquals(1, args.getInt("PioneerReport"));
        assertEquals(10, args.getInt("Hours"));
        // The credit hours are passed under their own key, separately from the service hours.
        assertEquals(2, args.getInt("HoursLDC"));
        assertEquals(2, args.getInt("BibleStudies"));
        assertEquals("Door to door", args.getString("Notes"));
        // The months of the simplified report carry no placements.
        assertFalse(args.containsKey("Placements"));
    }

    private static ComponentName installSecretary() {
        ComponentName secretary = new ComponentName("com.service.secretary", "com.service.secretary.Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(secretary);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(secretary, launcher);
        return secretary;
    }

    /** A publisher who is no pioneer is reminded of the pioneer goal before each send. */
    private static void sendAfterTheTip(MainActivity activity) {
        send(activity);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void anOlderMonthListsItsCountsAndLeavesOutTheEmptyOnes() {
        ReportDatabase db = addPublisher("Ann", "Lee");
        // The arguments give that older month 4 hours, 12 for distance, 3 placements and 2 return
        // visits.
        db.insertService(new DateValue(2023, 1, 6), 4, 0, 0, 0, 12, 3, 0, 2, 0, null);
        db.close();
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putInt("prefDistance", 2).apply();
        installSecretary();
        MainActivity activity = start();
        DateValue now = thisMonth(1);
        // Each pass steps the screen back one month. The count is the difference between the month
        // indexes year * 12 + month of now and of the stored month, so the loop stops on that
        // month.
        for (int i = now.year * 12 + now.month; i > 2023 * 12 + 1; i--) {
            shadowOf(activity).clickMenuItem(R.id.action_previous);
        }
        idle();

        sendAfterTheTip(activity);
        choose(R.string.rpt_SimpleText);
        // Only the nonzero counts of the older month are listed, each on its own line, so counts
        // of zero leave no line.
        assertTrue(chosen(activity).getStringExtra(Intent.EXTRA_TEXT).contains(
                "Month: February 2023\nPlacements: 3\nHours: 4h00\nReturn visits: 2\nKilometers: 12\n\n"));
        sendAfterTheTip(activity);
        choose(R.string.rpt_secretary_app);
        Bundle args = shadowOf(activity).getNextStartedActivity().getBundleExtra("ReportArgs");
        // Unlike the text, the secretary bundle carries the older counts even when they are zero,
        // as with Video.
        assertEquals(3, args.getInt("Placements"));
        assertEquals(0, args.getInt("Video"));
        assertEquals(4, args.getInt("Hours"));
        assertEquals(0, args.getInt("Minutes"));
        assertEquals(2, args.getInt("ReturnVisits"));
        // The distance travelled is passed under the Miles key, with the same value of 12 that the
        // text shows as kilometers.
        assertEquals(12, args.getInt("Miles"));
    }

    @Test
    public void roundingDownCarriesTheMinutesIntoTheNextMonth() {
        ReportDatabase db = addPublisher("Ann", "Lee");
        // 1h45 is stored, so rounding down drops 45 minutes.
        db.insertService(thisMonth(2), 1, 45, 0, 0, 0, 0, 0, 0, 0, null);
        db.close();
        MainActivity activity = start();

        cardMenu(activity, R.id.card_menu_round);
        choose(R.string.rpt_RoundDown);
        idle();
        // Rounding down shows 1h00 for this month. The 45 minutes removed show up in the next
        // month as 0h45.
        assertEquals("1h00", shown(activity, R.id.card_hours));
        shadowOf(activity).clickMenuItem(R.id.action_next);
        idle();
        assertEquals("0h45", shown(activity, R.id.card_hours));
    }

    @Test
    public void aPioneerRoundsUpBeforeSendingAndTheNextMonthGivesTheMinutesBack() {
        ReportDatabase db = addPublisher("Ann", "Lee");
        DateValue day = thisMonth(2);
        db.saveGoalRecord(day.year, day.month, 50, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, null);
        // 1h40 under a pioneer goal record, so rounding up adds 20 minutes.
        db.insertService(day, 1, 40, 0, 0, 0, 0, 0, 0, 0, null);
        db.close();
        MainActivity activity = start();

        send(activity);
        // Rounding up is offered while sending, and the report then goes out through a chooser.
        choose(R.string.rpt_RoundUp);
        idle();
        // The sent text already holds the rounded 2h00, not the recorded 1h40.
        assertTrue(chosen(activity).getStringExtra(Intent.EXTRA_TEXT).contains("\nHours: 2h00\n"));
        assertEquals("2h00", shown(activity, R.id.card_hours));
        shadowOf(activity).clickMenuItem(R.id.action_next);
        idle();
        // The 20 minutes added this month are taken back in the next one, which shows -0h20.
        assertEquals("-0h20", shown(activity, R.id.card_hours));
    }

    @Test
    public void theServiceYearSummaryIsSharedAsText() {
        DateValue month = pioneerMonth();
        MainActivity activity = start();
        View share = card(activity).findViewById(R.id.card_btn_share);
        // A single month goes out through the send menu only.
        assertEquals(View.GONE, share.getVisibility());

        activity.getSupportActionBar().getCustomView().performClick();
        // Once grouped by service year, the card's share button appears and sends the year's
        // summary.
        choose(R.string.group_year);
        assertEquals(View.VISIBLE, share.getVisibility());
        share.performClick();
        Intent mail = shadowOf(activity).getNextStartedActivity();
        // The summary is sent with a bare mailto: Uri, with no recipient.
        assertEquals(Uri.parse("mailto:"), mail.getData());
        // The subject spans the service year as the start year and the next year, after the
        // publisher's name.
        assertEquals("Ann Lee " + month.serviceYear() + " - " + (month.serviceYear() + 1), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String text = mail.getStringExtra(Intent.EXTRA_TEXT);
        // the year's totals, the goal and the averages
        assertTrue(text.contains("\nHours: 10h00\nBible studies: 2\nTheocratic projects: 2h00\n\nToward the goal: 10h00\n"));
        // The hours due equal the goal of 50 from the goal record.
        assertTrue(text.contains("\nHours due: 50h00\n"));
        // Behind is the hours toward the goal minus the hours due: 10h00 - 50h00 = -40h00.
        assertTrue(text.contains("\nBehind: -40h00\n\nAverage: "));
    }
}
