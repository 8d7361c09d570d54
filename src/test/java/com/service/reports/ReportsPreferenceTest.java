/*
 * Drives the reports settings screen the way a user would, then checks that what it keeps is what
 * CardReport.loadSettings reads back. The helper change calls the preference's own change listener
 * and stores the value only when the listener accepts it, so a refused change leaves the setting
 * as it was. The test switches email on with an address, reads the settings back, then tries to
 * switch on the PDF form before any form file is chosen.
 */
package com.service.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;

import com.service.common.preferences.MainPreferencesBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReportsPreferenceTest {

    /**
     * Values must be Boolean for the checkbox branch and String for the text branch, because each
     * is cast to the setter's type.
     */
    private static void change(Preference preference, Object value) {
        // What a tap on the setting does: ask the listener, then keep the value.
        if (preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value)) {
            if (preference instanceof CheckBoxPreference) {
                ((CheckBoxPreference) preference).setChecked((Boolean) value);
            } else {
                ((EditTextPreference) preference).setText((String) value);
            }
        }
    }

    @Test
    public void theChannelsSetHereAreTheOnesTheReportUses() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainPreferencesBase.class)
                .setAction("PREFS_REPORTS");
        MainPreferencesBase screen = Robolectric.buildActivity(MainPreferencesBase.class, intent).setup().get();

        change(screen.findPreference("prefReportsSendEmail"), true);
        Preference address = screen.findPreference("prefReportsEmail");
        change(address, "secretary@example.org");
        // The accepting listener must also update the summary, since nothing else here sets it.
        assertEquals("secretary@example.org", address.getSummary());

        CardReport.ReportSettings settings = CardReport.loadSettings(screen);
        assertTrue(settings.sendEmail);
        assertEquals("secretary@example.org", settings.email);
        assertTrue("plain text stays on by default", settings.sendText);

        // The PDF form can't be switched on before a form file is chosen: the picker opens instead.
        CheckBoxPreference form = (CheckBoxPreference) screen.findPreference("prefReportS4");
        change(form, true);
        assertFalse(form.isChecked());
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadowOf(screen).getNextStartedActivityForResult().intent.getAction());
        // Reading the settings back proves the refused change was never stored, not just left
        // unticked on screen.
        assertFalse(CardReport.loadSettings(screen).s4Enabled);
    }
}
