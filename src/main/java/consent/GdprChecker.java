package consent;

import android.content.Context;

import country.CountryDetector;

import java.util.Arrays;
import java.util.List;

/**
 * Tells whether the user is in a region where the GDPR applies (the EU and the EEA).
 */
public class GdprChecker {
    /**
     * The ordinals are stored in the preferences: 0, the default, means not yet known.
     */
    public enum State { UNKNOWN, ISTRUE, ISFALSE }

    private static final List<String> REGION = Arrays.asList("AT", "BE", "BG", "HR", "CY", "CZ",
            "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE", "IT", "LV", "LT", "LU", "MT", "NL", "PL",
            "PT", "RO", "SK", "SI", "ES", "SE", "IS", "LI", "NO");

    /**
     * UNKNOWN when no country can be found or it is a numeric region code.
     */
    public State checkRegion(Context context) {
        String country = new CountryDetector().getCountryIso(context);
        if (country.isEmpty() || Character.isDigit(country.charAt(0))) {
            return State.UNKNOWN;
        }
        return REGION.contains(country) ? State.ISTRUE : State.ISFALSE;
    }
}
