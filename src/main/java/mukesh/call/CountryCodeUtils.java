package mukesh.call;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * Maps the SIM country to an entry in the DialingCountryCode resource array.
 */
public class CountryCodeUtils {
    public static String getCountryCode(Context context) {
        String countryCode = null;
        String simCountryIso = null;
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            // getSimCountryIso can be empty when no SIM is present.
            simCountryIso = tm.getSimCountryIso().toUpperCase();
            String[] dialingCountryCodes = context.getResources().getStringArray(R.array.DialingCountryCode);
            for (String s : dialingCountryCodes) {
                // Each array entry is split on a comma; index 1 holds the ISO code compared here
                // and index 0 the value copied into countryCode.
                String[] parts = s.split(",");
                if (parts[1].trim().equals(simCountryIso.trim())) {
                    countryCode = parts[0];
                    break;
                }
            }
        }
        // Returns the upper-cased SIM ISO code rather than the value looked up from the array,
        // or null when there is no SIM, so that callers fall back to the device locale.
        return "".equals(simCountryIso) ? null : simCountryIso;
    }
}
