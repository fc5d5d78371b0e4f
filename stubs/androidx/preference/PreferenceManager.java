package androidx.preference;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stand-in for androidx preference's PreferenceManager (not served as a jar): the same default
 * preferences as android.preference.PreferenceManager gives.
 */
public final class PreferenceManager {
    private PreferenceManager() {
    }

    @SuppressWarnings("deprecation")
    public static SharedPreferences getDefaultSharedPreferences(Context context) {
        return android.preference.PreferenceManager.getDefaultSharedPreferences(context);
    }
}
