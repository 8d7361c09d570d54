package country;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.Locale;

/**
 * The user's country, from the SIM, then the mobile network, then the device locale.
 */
public class CountryDetector {

    /**
     * The upper-case ISO code, e.g. "BR", or "" when none is known. The locale may give a numeric
     * UN M.49 region such as "076".
     */
    public String getCountryIso(Context context) {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String country = null;
        if (telephony != null) {
            country = telephony.getSimCountryIso();
            if (country == null || country.isEmpty()) {
                country = telephony.getNetworkCountryIso();
            }
        }
        if (country == null || country.isEmpty()) {
            country = Locale.getDefault().getCountry();
        }
        return country.toUpperCase(Locale.US);
    }

    /**
     * The country's calling code without "+", e.g. "55" for Brazil, or "" when it is unknown.
     */
    public String getDialCode(Context context) {
        int code = PhoneNumberUtil.getInstance().getCountryCodeForRegion(getCountryIso(context));
        return code == 0 ? "" : String.valueOf(code);
    }
}
