/*
 * Launches the main screen under prepared default preferences and checks which prompt it raises,
 * if any. installedDaysAgo sets how long ago the app was installed and marks this version and the
 * online backup prompt as already handled. Only the prompt driven by the install age is then left.
 * Each test then either clicks the dialog and reads the next started activity, or lets queued
 * main-looper work run through settle and checks that nothing came of it, or only a bound service.
 * The package manager has no Play Store unless a test registers one, as the last test does.
 */
package com.service.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * What the start shows besides the main screen: the week's prompt (rating, promos), and the
 * update and review calls to the Play Store, which isn't here or doesn't answer.
 */
@RunWith(RobolectricTestRunner.class)
public class PromptsTest {

    /**
     * Prefix of the store page URL; each test appends the package it expects and compares the
     * result with the started intent's data string.
     */
    private static final String STORE_PAGE = "https://play.google.com/store/apps/details?id=";

    // Installed so many days ago, this version seen, the online backup prompt answered.
    private static SharedPreferences installedDaysAgo(int days) {
        // FirstInstall is kept in seconds: for 40 days it is the current epoch second minus 40 ×
        // 86400 = 3,456,000. The L suffix keeps days * 86400 in long arithmetic.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // commit writes synchronously, so every key is in place before the activity reads the
        // preferences at launch.
        settings.edit().putLong("FirstInstall", System.currentTimeMillis() / 1000 - days * 86400L).putInt("lastVersion", 1)
                .putInt("LastSDK", Build.VERSION.SDK_INT).putBoolean("DontAskToEnabled", true).commit();
        return settings;
    }

    /**
     * Idles the main looper 20 times with 10 ms sleeps, at least about 200 ms, so results posted
     * from other threads get run. Unlike a condition wait, it always runs every round, which suits
     * tests that assert that something did not happen.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void aMonthAfterInstallTheRatingPromptOpensTheStorePageAndOnlyARealVisitCountsAsRated() throws Exception {
        // With all five promo keys set to true, the latest dialog this 40-day-old install raises
        // is the rating one.
        SharedPreferences settings = installedDaysAgo(40);
        // The promos of the other apps were turned down.
        settings.edit().putBoolean("Territories", true).putBoolean("MeetingSchedule", true).putBoolean("Secretary", true)
                .putBoolean("Toolmaps", true).putBoolean("WaterMeter", true).commit();
        MainActivity main = Screens.launch();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.com_PrefAboutRateTitle_2), shadowOf(prompt).getTitle().toString());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The store is started for a result, and receiveResult below hands the return back against
        // this same intent.
        ShadowActivity.IntentForResult store = shadowOf(main).getNextStartedActivityForResult();
        // The request code the rating flow uses.
        assertEquals(207, store.requestCode);
        assertEquals(STORE_PAGE + main.getPackageName(), store.intent.getDataString());

        // Back at once: not rated.
        shadowOf(main).receiveResult(store.intent, Activity.RESULT_CANCELED, null);
        // A return straight after the launch leaves RatedPrefOk unset.
        assertFalse(settings.getBoolean("RatedPrefOk", false));
        // Back after 10 seconds in the store: rated.
        settings.edit().putLong("RatedPrefIntent", settings.getLong("RatedPrefIntent", 0) - 10).commit();
        // The result code is still RESULT_CANCELED; only the stored RatedPrefIntent value differs.
        // The outcome therefore depends on elapsed time, not on what the store returned.
        shadowOf(main).receiveResult(store.intent, Activity.RESULT_CANCELED, null);
        assertTrue(settings.getBoolean("RatedPrefOk", false));
    }

    @Test
    public void twoMonthsAfterInstallTheTerritoriesAppIsOfferedInTheStore() throws Exception {
        // Seventy days with no promo key set, so the launch raises the Territories promo rather
        // than the rating prompt.
        installedDaysAgo(70);
        MainActivity main = Screens.launch();
        AlertDialog promo = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.com_ShowNewApp_2), shadowOf(promo).getTitle().toString());
        promo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button starts a plain activity, not one for a result, pointing at the other
        // app's store page.
        assertEquals(STORE_PAGE + "com.servico.territorios", shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void withoutTheStoreTheUpdateEntryStaysHiddenUntilAnUpdateIsDeclinedAndThenOpensTheStorePage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        installedDaysAgo(1);
        MainActivity main = Screens.launch();
        settle();
        // One day after install there is no week prompt, and the drawer lacks the -9 entry because
        // no update has been declined yet.
        assertFalse(Screens.drawerIds(main).contains(-9L));
        // Robolectric resets the latest-dialog state between tests, so null here means this launch
        // showed none.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // The store's update screen answers "not now": the entry shows, and opens the store page.
        main.onActivityResult(9243, Activity.RESULT_CANCELED, null);
        // onActivityResult with 9243 and RESULT_CANCELED plays the declined update; afterwards the
        // -9 entry exists, so tapDrawer finds it instead of throwing.
        Screens.tapDrawer(main, -9);
        settle();
        // The store page is started from the application context, so it is read from the
        // application's shadow, not the activity's.
        assertEquals(STORE_PAGE + app.getPackageName(), shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void withTheStoreTheDueReviewIsAskedOfItsReviewService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName store = new ComponentName("com.android.vending", "com.android.vending.AssetBrowserActivity");
        // Registering the store's main activity with a launcher filter makes the package manager
        // resolve the Play Store as installed for this test.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(store);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        launcher.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(store, launcher);
        SharedPreferences settings = installedDaysAgo(40);
        settings.edit().putBoolean("Territories", true).putBoolean("MeetingSchedule", true).putBoolean("Secretary", true)
                .putBoolean("Toolmaps", true).putBoolean("WaterMeter", true).commit();
        Screens.launch();
        settle();
        // No dialog of the app's own: Play Core asks the store, which shows the review sheet.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        boolean asked = false;
        // Drains every service intent the application started or bound; |= keeps asked true once
        // one matches both the review bind action and the store's package.
        for (Intent bound = shadowOf(app).getNextStartedService(); bound != null; bound = shadowOf(app).getNextStartedService())
            asked |= "com.google.android.finsky.BIND_IN_APP_REVIEW_SERVICE".equals(bound.getAction()) && "com.android.vending".equals(bound.getPackage());
        assertTrue(asked);
    }
}
