package xyz.evnera.wastedtime.ads_related;

import android.content.Context;
import android.content.SharedPreferences;

import standin.PerApp;

/**
 * Stand-in for the ad-consent SDK's ConsentInformation, whose consent server can't be reached:
 * the status is kept in the app's preferences across launches, an update answers with the stored
 * status on the main thread, and, with no location known, the request counts as in the EEA.
 */
public class ConsentInformation {
    private static final String STATUS = "consent_status";

    private final SharedPreferences preferences;

    private ConsentInformation(Context context) {
        preferences = context.getSharedPreferences("ads_consent", Context.MODE_PRIVATE);
    }

    public static ConsentInformation getInstance(Context context) {
        return PerApp.get(ConsentInformation.class, () -> new ConsentInformation(context.getApplicationContext()));
    }

    public ConsentStatus getConsentStatus() {
        return ConsentStatus.valueOf(preferences.getString(STATUS, ConsentStatus.UNKNOWN.name()));
    }

    public void setConsentStatus(ConsentStatus status) {
        preferences.edit().putString(STATUS, status.name()).apply();
    }

    public void requestConsentInfoUpdate(String[] publisherIds, ConsentInfoUpdateListener listener) {
        PerApp.post(() -> listener.onConsentInfoUpdated(getConsentStatus()));
    }

    public boolean isRequestLocationInEeaOrUnknown() {
        return true;
    }
}
