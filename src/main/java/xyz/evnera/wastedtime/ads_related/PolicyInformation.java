/*
 * Refreshes ad consent information for the app's publisher ID, then may show a dialog asking
 * whether ads should be personalized. The one-argument overload calls the main method with no
 * callback. With a callback, the refresh and dialog always happen, and an extra button is added
 * that only closes the dialog. Without a callback, the refresh runs only while the stored status
 * is UNKNOWN, and the dialog appears only for an EEA or unknown location. A choice sets the status
 * on ConsentInformation, saves it through the activity's user data with its ads manager, then runs
 * the callback.
 */
package xyz.evnera.wastedtime.ads_related;

import android.util.Log;
import android.view.Gravity;
import android.widget.RelativeLayout;

import java.util.Objects;

import xyz.evnera.wastedtime.MainActivity;
import xyz.evnera.wastedtime.R;
import xyz.evnera.wastedtime.custom_views.PercentRelativeLayout;
import xyz.evnera.wastedtime.custom_views.PrefabButton;
import xyz.evnera.wastedtime.custom_views.PrefabDialog;
import xyz.evnera.wastedtime.helpers.HelperFuns;

public class PolicyInformation {

    /**
     * Without a follow-up action, the prompt appears only for an unknown status and an EEA or
     * unknown location.
     */
    public static void checkAndAskPersonalized(final MainActivity activity){
        checkAndAskPersonalized(activity, null);
    }

    public static void checkAndAskPersonalized(final MainActivity activity, final Runnable callBack) {
        final ConsentInformation information = ConsentInformation.getInstance(activity);
        // A non-null callback forces a new prompt even after a choice was recorded. With a null
        // callback and a stored NON_PERSONALIZED status, for example, nothing is requested or
        // shown.
        if (callBack != null || information.getConsentStatus() == ConsentStatus.UNKNOWN) {
            information
                    .requestConsentInfoUpdate(new String[]{activity.getString(R.string.admob_publisher)},
                            new ConsentInfoUpdateListener() {
                                @Override
                                public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                                    // The consentStatus argument is not read here. The decision
                                    // rests only on the callback and on the location that the same
                                    // ConsentInformation instance reports.
                                    if (callBack != null || information.isRequestLocationInEeaOrUnknown()) {
                                        final PrefabDialog dialog = new PrefabDialog(activity);
                                        dialog.setText(HelperFuns.Companion.getStringID(activity, "ads_message_main_text"));
                                        dialog.setTextGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                                        PrefabButton button = new PrefabButton(activity);
                                        button.setLayoutParams(new PercentRelativeLayout.LayoutParams(
                                                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
                                        );
                                        // Cancels the dialog before saving the choice.
                                        // requireNonNull throws if the activity has no user data
                                        // or no ads manager at that point.
                                        button.setOnClickListener(v -> {
                                            dialog.cancel();
                                            information.setConsentStatus(ConsentStatus.PERSONALIZED);
                                            // Passing true saves personalized ads through the user
                                            // data, with the ads manager handed along.
                                            Objects.requireNonNull(activity.getUserData()).savePersonalizedAds(Objects.requireNonNull(activity.getAdsManager()), true);
                                            if (callBack != null) callBack.run();
                                        });
                                        button.setText(HelperFuns.Companion.getStringID(activity, "ads_message_personalized"));
                                        dialog.addViewBottom(button);
                                        // The variable is reused. The first button is already
                                        // attached to the dialog, so only the new instance gets
                                        // the next listener and text.
                                        button = new PrefabButton(activity);
                                        button.setLayoutParams(new PercentRelativeLayout.LayoutParams(
                                                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
                                        );
                                        button.setOnClickListener(v -> {
                                            dialog.cancel();
                                            information.setConsentStatus(ConsentStatus.NON_PERSONALIZED);
                                            Objects.requireNonNull(activity.getUserData()).savePersonalizedAds(Objects.requireNonNull(activity.getAdsManager()), false);
                                            if (callBack != null) callBack.run();
                                        });
                                        button.setText(HelperFuns.Companion.getStringID(activity, "ads_message_not_personalized"));
                                        dialog.addViewBottom(button);
                                        // Only the callback path offers this third choice. It
                                        // closes the dialog without setting a status, saving
                                        // anything or running the callback.
                                        if (callBack != null) {
                                            button = new PrefabButton(activity);
                                            button.setLayoutParams(new PercentRelativeLayout.LayoutParams(
                                                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
                                            );
                                            button.setOnClickListener(v -> dialog.cancel());
                                            button.setText(HelperFuns.Companion.getStringID(activity, "ads_message_pay"));
                                            dialog.addViewBottom(button);
                                            dialog.setCancelable(true);
                                        }else if (information.isRequestLocationInEeaOrUnknown()) {
                                            dialog.setCancelable(false);
                                        }
                                        dialog.show();
                                    }
                                }

                                @Override
                                public void onFailedToUpdateConsentInfo(String errorDescription) {
                                    // A failed refresh only writes a debug log. No dialog is shown
                                    // and the callback is not run.
                                    Log.d("Error consent", "Error updating consent info admobs: " + errorDescription);
                                }
                            });
        }
    }

}
