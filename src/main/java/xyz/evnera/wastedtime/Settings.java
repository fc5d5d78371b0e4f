/*
 * Builds the settings dialog that opens when a given view is tapped, and wires its handlers for
 * language choice, a support email, account linking or switching, newsletters and personalized
 * ads. setSettingsOnButton inflates the layout, sizes its text from the screen width and attaches
 * the handlers. It then shows the dialog and passes the same layout to setPermanentAccount, which
 * fills the part that depends on the account. The language buttons go through changeLanguage,
 * which saves the choice in the default shared preferences and restarts the game once the user
 * confirms. The dialog closes through its cancel button, the back action, or a tap that starts and
 * ends outside the dialog's content.
 */
package xyz.evnera.wastedtime;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.auth.FirebaseAuth;

import java.util.TimeZone;

import xyz.evnera.wastedtime.ads_related.ConsentInfoUpdateListener;
import xyz.evnera.wastedtime.ads_related.ConsentInformation;
import xyz.evnera.wastedtime.ads_related.ConsentStatus;
import xyz.evnera.wastedtime.ads_related.PolicyInformation;
import xyz.evnera.wastedtime.custom_views.PrefabButton;
import xyz.evnera.wastedtime.custom_views.PrefabDialog;
import xyz.evnera.wastedtime.helpers.Constants;
import xyz.evnera.wastedtime.helpers.HelperFuns;

import static android.util.TypedValue.COMPLEX_UNIT_PX;

public class Settings {

    /**
     * Attaches a click listener to view, and nothing is built until that tap, so each opening
     * inflates a fresh layout. permanent is passed straight to setPermanentAccount to choose which
     * account section is shown.
     */
    @SuppressLint("ClickableViewAccessibility")
    public static void setSettingsOnButton(View view, Boolean permanent) {

        // A one-element array lets the lambdas change a flag captured from the enclosing method.
        // While a dialog is open it stops a second tap from stacking another one, and the dismiss
        // listener clears it.
        final boolean[] clicked = {false};

        view.setOnClickListener(v -> {

            if (clicked[0]) {
                return;
            }

            clicked[0] = true;

            Context context = view.getContext();

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            @SuppressLint("InflateParams") View g_dialog_layout = inflater.inflate(R.layout.settings_layout, null);

            float screenWidth = HelperFuns.Companion.getScreenWidth(context);

            // Text sizes scale linearly with screen width against a 360-pixel reference. On a
            // 720-pixel-wide screen the body text is 720 / 360 * 12 = 24 px and the title is 720 /
            // 360 * 20 = 40 px. Sizes are set in raw pixels (COMPLEX_UNIT_PX), so no density
            // scaling is added on top.
            float ratio = screenWidth / 360 * 12;

            TextView title = g_dialog_layout.findViewById(R.id.settings_title);
            title.setTextSize(COMPLEX_UNIT_PX, screenWidth / 360 * 20);
            title.setText(HelperFuns.Companion.getStringID(context, "settings_title"));

            TextView language = g_dialog_layout.findViewById(R.id.settings_text_language);
            language.setTextSize(COMPLEX_UNIT_PX, ratio);
            language.setText(HelperFuns.Companion.getStringID(context, "settings_change_language"));

            TextView contact = g_dialog_layout.findViewById(R.id.settings_contact_support);
            contact.setTextSize(COMPLEX_UNIT_PX, ratio);
            contact.setText(HelperFuns.Companion.getStringID(context, "settings_contact"));

            TextView contactButton = g_dialog_layout.findViewById(R.id.settings_contact_support_button);
            contactButton.setText(HelperFuns.Companion.getStringID(context, "contact"));

            TextView disconnect = g_dialog_layout.findViewById(R.id.settings_disconnect);
            disconnect.setTextSize(COMPLEX_UNIT_PX, ratio);
            disconnect.setText(HelperFuns.Companion.getStringID(context, "settings_switch_account"));

            TextView disconnectButton = g_dialog_layout.findViewById(R.id.settings_disconnect_button);
            disconnectButton.setText(HelperFuns.Companion.getStringID(context, "disconnect"));

            TextView privacy_policy = g_dialog_layout.findViewById(R.id.settings_privacy_policy);
            privacy_policy.setTextSize(COMPLEX_UNIT_PX, ratio);
            // The string is parsed as HTML, and LinkMovementMethod makes any anchors in it
            // tappable, so a link opens straight from the dialog text.
            privacy_policy.setText(Html.fromHtml(HelperFuns.Companion.getStringID(context, "settings_privacy_policy")));
            privacy_policy.setClickable(true);
            privacy_policy.setMovementMethod(LinkMovementMethod.getInstance());

            AlertDialog.Builder g_builder = new AlertDialog.Builder(context, R.style.main_dialogs);

            g_builder.setView(g_dialog_layout);
            g_builder.setCancelable(true);

            final AlertDialog g_dialog = g_builder.create();

            // Every way the dialog goes away (cancel button, back action or outside tap) runs this
            // listener, which lets the opening view work again.
            g_dialog.setOnDismissListener(dialog -> clicked[0] = false);

            g_dialog.show();

            View cancelButton = g_dialog_layout.findViewById(R.id.cancel_button);
            cancelButton.setOnClickListener(v1 -> g_dialog.dismiss());

            // The stored language decides which button looks selected; LANGUAGE_DEFAULT is used
            // when nothing has been saved yet.
            String currentLanguage = PreferenceManager.getDefaultSharedPreferences(context).getString(Constants.LANGUAGE_PREF, Constants.LANGUAGE_DEFAULT);

            PrefabButton selectDefault = g_dialog_layout.findViewById(R.id.settings_language_default);
            selectDefault.setText(HelperFuns.Companion.getStringID(context, "default"));

            PrefabButton selectFrench = g_dialog_layout.findViewById(R.id.settings_language_francais);

            PrefabButton selectEnglish = g_dialog_layout.findViewById(R.id.settings_language_english);

            // Exactly one button is highlighted, and its touch listener is cleared. The last
            // branch catches every value other than default and French, so any other stored value
            // also highlights English.
            if (currentLanguage.equals(Constants.LANGUAGE_DEFAULT)) {
                selectDefault.setOnTouchListener(null);
                selectDefault.setBackground(context.getResources().getDrawable(R.drawable.button_large_selected));
            } else if (currentLanguage.equals(Constants.LANGUAGE_FR)) {
                selectFrench.setOnTouchListener(null);
                selectFrench.setBackground(context.getResources().getDrawable(R.drawable.button_large_selected));
            } else {
                selectEnglish.setOnTouchListener(null);
                selectEnglish.setBackground(context.getResources().getDrawable(R.drawable.button_large_selected));
            }

            // The button for the current language gets no click listener, so tapping it does
            // nothing. For example, with LANGUAGE_FR stored, only Default and English open the
            // confirmation in changeLanguage.
            if (!currentLanguage.equals(Constants.LANGUAGE_DEFAULT)) {
                selectDefault.setOnClickListener(v1 -> changeLanguage(context, Constants.LANGUAGE_DEFAULT));
            }

            if (!currentLanguage.equals(Constants.LANGUAGE_FR)) {
                selectFrench.setOnClickListener(v1 -> changeLanguage(context, Constants.LANGUAGE_FR));
            }

            if (!currentLanguage.equals(Constants.LANGUAGE_EN)) {
                selectEnglish.setOnClickListener(v1 -> changeLanguage(context, Constants.LANGUAGE_EN));
            }

            // This looks up the same view as contactButton above, by the same id.
            TextView contactSupport = g_dialog_layout.findViewById(R.id.settings_contact_support_button);
            contactSupport.setOnClickListener(v1 -> {
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("plain/text");
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {"contact@app.example"});
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Report a bug (Wasted Time)");
                try {
                    // If getPackageInfo throws, the exception stops the argument from being built,
                    // so putExtra never runs and the email has no body. The chooser below still
                    // starts.
                    emailIntent.putExtra(Intent.EXTRA_TEXT, HelperFuns.Companion.getStringID(context, "support_beginning")
                            + "My ID: " + FirebaseAuth.getInstance().getUid()
                            + "\nCountry: " + HelperFuns.Companion.getUserCountry(context)
                            + "\nTimezone: " + TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT)
                            + "\nAndroid version: " + Build.VERSION.SDK_INT
                            + "\nAndroid device: " + Build.MODEL
                            + "\nVersion App: " + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode
                            + "\nLanguage: " + (GameManager.Companion.isEnglish() ? "english" : "français"));
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                context.startActivity(Intent.createChooser(emailIntent, ""));
            });

            // Fills the account part of the same layout. It can return early, before the
            // personalized-ads label is set.
            setPermanentAccount(permanent, g_dialog_layout, g_dialog);

            final ViewGroup containerDialog = g_dialog_layout.findViewById(R.id.container);

            // The container is stretched to the full screen height, so taps outside the dialog's
            // content still land on it and reach the touch listener below.
            containerDialog.getLayoutParams().height = HelperFuns.Companion.getScreenHeight(context);

            containerDialog.setOnTouchListener(new View.OnTouchListener() {

                // True only while a gesture that began outside every child is still in progress.
                private boolean[] beingClicked = new boolean[] {false};

                @SuppressLint("ClickableViewAccessibility")
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // A press that starts where isChildContained reports false arms the flag, and
                    // moving onto a child disarms it. Releasing while the flag is still armed
                    // cancels the dialog. For example, down and up on empty space cancels it,
                    // while down on empty space, a drag onto a button and then release leaves it
                    // open.
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN: // Item touched

                            if (!HelperFuns.Companion.isChildContained(containerDialog, (int) event.getX(), (int) event.getY())) {
                                beingClicked[0] = true;
                            }

                            break;
                        case MotionEvent.ACTION_UP: // Item released
                            if (beingClicked[0]) {
                                beingClicked[0] = false;
                                g_dialog.cancel();
                            }

                            // Calling performClick on every release keeps the view's click
                            // behaviour for accessibility services, since onTouch consumes the raw
                            // events.
                            containerDialog.performClick();

                            break;

                        case MotionEvent.ACTION_MOVE: // Item moved
                            if (beingClicked[0]) {
                                if (HelperFuns.Companion.isChildContained(containerDialog, (int) event.getX(), (int) event.getY())) {
                                    beingClicked[0] = false;
                                }
                            }
                            break;

                        case MotionEvent.ACTION_CANCEL: // Item touched cancelled

                            beingClicked[0] = false;
                    }

                    // Returning true, including for ACTION_DOWN, consumes the gesture, so the
                    // container goes on to receive its MOVE and UP events.
                    return true;
                }
            });
        });
    }

    /**
     * Fills the account-dependent part of the settings layout, and it needs the view's context to
     * resolve to a MainActivity. With permanent true and user data loaded, it hides the
     * link-account section and shows the newsletter toggle. Otherwise it hides newsletters, offers
     * a link to Google, asks for confirmation before switching accounts, and may show the
     * personalized-ads row.
     */
    @SuppressLint("DefaultLocale")
    public static void setPermanentAccount(Boolean permanent, View view, AlertDialog dialog) {

        MainActivity activity = (MainActivity) HelperFuns.Companion.getActivity(view.getContext());

        UserData userData = activity.getUserData();

        float screenWidth = HelperFuns.Companion.getScreenWidth(activity);

        float ratio = screenWidth / 360 * 12;

        // A permanent account whose user data has not loaded yet takes the else branch, so it is
        // shown the link and temporary-account options instead.
        if (permanent && userData != null) {
            view.findViewById(R.id.link_account_section).setVisibility(View.GONE);

            TextView newsletters = view.findViewById(R.id.settings_newsletters);
            newsletters.setTextSize(COMPLEX_UNIT_PX, ratio);
            newsletters.setText(HelperFuns.Companion.getStringID(activity, "settings_newsletters"));

            // In this branch, switching accounts starts the change-account GoogleConnect flow at
            // once, with no confirmation step, unlike the branch below.
            view.findViewById(R.id.settings_disconnect_button).setOnClickListener(v -> activity.updateGoogleConnect(new GoogleConnect(activity, true, GoogleConnect.INTENT_CHANGE_ACCOUNT, true)));

            Button newslettersButton = view.findViewById(R.id.settings_newsletters_button);

            if (userData.isNewslettersEnabled()) {
                newslettersButton.setText(HelperFuns.Companion.getStringID(activity, "enabled"));
                newslettersButton.setTextColor(Color.GREEN);
            } else {
                newslettersButton.setText(HelperFuns.Companion.getStringID(activity, "disabled"));
                newslettersButton.setTextColor(Color.RED);
            }

            newslettersButton.setOnClickListener(v -> {

                // The new state is read from userData on each tap, not from the button, so
                // repeated taps alternate between enabled and disabled. The label is updated
                // before the value is written back.
                boolean wantToggle = !userData.isNewslettersEnabled();

                if (wantToggle) {
                    newslettersButton.setText(HelperFuns.Companion.getStringID(activity, "enabled"));
                    newslettersButton.setTextColor(Color.GREEN);
                } else {
                    newslettersButton.setText(HelperFuns.Companion.getStringID(activity, "disabled"));
                    newslettersButton.setTextColor(Color.RED);
                }

                userData.setNewslettersEnabled(wantToggle);
            });

        } else {
            view.findViewById(R.id.settings_newsletters_section).setVisibility(View.GONE);

            TextView linkGoogleAccount = view.findViewById(R.id.link_account);
            linkGoogleAccount.setTextSize(COMPLEX_UNIT_PX, ratio);
            linkGoogleAccount.setText(HelperFuns.Companion.getStringID(activity, "settings_link_account"));

            PrefabButton linkGoogleButton = view.findViewById(R.id.settings_sounds_button);

            linkGoogleButton.setText(HelperFuns.Companion.getStringID(activity, "settings_link_account_button"));
            linkGoogleButton.setOnClickListener(v -> activity.updateGoogleConnect(new GoogleConnect(activity, true, GoogleConnect.INTENT_LINK_ANONYMOUS, true)));

            View disconnectButton = view.findViewById(R.id.settings_disconnect_button);

            // Here switching first asks for confirmation in a PrefabDialog. Only its positive
            // button starts the change-account flow.
            disconnectButton.setOnClickListener(v -> {
                PrefabDialog g_dialog = new PrefabDialog(activity);

                g_dialog.setText(HelperFuns.Companion.getStringID(activity, "settings_disconnect_from_temp"));

                g_dialog.setPositiveButton(HelperFuns.Companion.getStringID(activity, "settings_disconnect_from_temp_ok"), v1 -> activity.updateGoogleConnect(new GoogleConnect(activity, true, GoogleConnect.INTENT_CHANGE_ACCOUNT, true)));

                g_dialog.setNegativeButton(HelperFuns.Companion.getStringID(activity, "settings_disconnect_from_temp_cancel"));

                g_dialog.setCancelable(true);

                g_dialog.show();
            });

            ConsentInformation consentInformation = ConsentInformation.getInstance(activity);
            String[] publisherIds = {activity.getString(R.string.admob_publisher)};
            // The result of this request is not waited for, since the success callback is empty
            // and failures are only logged. The code below reads whatever status
            // ConsentInformation holds at this point.
            consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
                @Override
                public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                }

                @Override
                public void onFailedToUpdateConsentInfo(String errorDescription) {
                    Log.d("Error consent", "Error updating consent info admobs: " + errorDescription);

                }
            });

            ConsentStatus consentStatus = consentInformation.getConsentStatus();

            // Short-circuit: user data is read only when the status is known, and it may still be
            // null while the game is loading.
            if (consentStatus != ConsentStatus.UNKNOWN && userData != null && userData.hasAds()) {
                view.findViewById(R.id.settings_personalized_ads_layout).setVisibility(View.VISIBLE);
            } else {
                // Unknown consent, no user data yet or no ads: the personalized-ads row keeps the
                // visibility the layout gives it, and its label text is not set.
                return;
            }

            PrefabButton personalizedAdsButton = view.findViewById(R.id.settings_personalized_ads_button);

            // Only PERSONALIZED counts as enabled; any other known status is shown as disabled.
            boolean consented = consentStatus == ConsentStatus.PERSONALIZED;

            if (consented) {
                personalizedAdsButton.setText(HelperFuns.Companion.getStringID(activity, "enabled"));
                personalizedAdsButton.setTextColor(Color.GREEN);
            } else {
                personalizedAdsButton.setText(HelperFuns.Companion.getStringID(activity, "disabled"));
                personalizedAdsButton.setTextColor(Color.RED);
            }

            // The callback passed to checkAndAskPersonalized reads the status again from
            // ConsentInformation when it runs. The button then shows the status at that moment,
            // not the one captured when the row was built.
            personalizedAdsButton.setOnClickListener(v -> PolicyInformation.checkAndAskPersonalized(activity, () -> {
                boolean consentedNow = ConsentInformation.getInstance(activity).getConsentStatus() == ConsentStatus.PERSONALIZED;
                if (consentedNow) {
                    personalizedAdsButton.setText(HelperFuns.Companion.getStringID(activity, "enabled"));
                    personalizedAdsButton.setTextColor(Color.GREEN);
                } else {
                    personalizedAdsButton.setText(HelperFuns.Companion.getStringID(activity, "disabled"));
                    personalizedAdsButton.setTextColor(Color.RED);
                }
            }));

            TextView personalizedAds = view.findViewById(R.id.settings_personalized_ads);
            personalizedAds.setTextSize(COMPLEX_UNIT_PX, ratio);
            personalizedAds.setText(HelperFuns.Companion.getStringID(activity, "settings_personalized_ads"));
        }
    }

    /**
     * Asks for confirmation before switching the language, and nothing is stored unless the
     * positive button is pressed. On confirmation it writes the language key and restarts the
     * game.
     */
    @SuppressLint("ApplySharedPref")
    private static void changeLanguage(Context context, String language) {
        PrefabDialog g_dialog = new PrefabDialog(context);

        g_dialog.setText(HelperFuns.Companion.getStringID(context, "settings_confirmation_language"));

        g_dialog.setPositiveButton(v -> {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = pref.edit();
            editor.putString(Constants.LANGUAGE_PREF, language);
            // commit writes synchronously, so the new language is stored before restartGame runs;
            // the ApplySharedPref suppression on the method is for this call.
            editor.commit();

            HelperFuns.Companion.restartGame(context);
        });
        g_dialog.setNegativeButton();

        g_dialog.setCancelable(true);

        g_dialog.show();
    }
}
