package xyz.evnera.wastedtime.ads_related;

/** Stand-in for the ad-consent SDK's ConsentInfoUpdateListener. */
public interface ConsentInfoUpdateListener {
    void onConsentInfoUpdated(ConsentStatus consentStatus);

    void onFailedToUpdateConsentInfo(String errorDescription);
}
