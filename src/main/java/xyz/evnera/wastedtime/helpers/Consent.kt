/*
 * Shows a blocking dialog that asks the user to accept the terms of service and the privacy
 * policy, and records the answer in default shared preferences. askConsentTermAndPolicy builds two
 * rows, each with link-enabled text and a checkbox, plus a continue button. The button saves the
 * CONSENTED flag and runs the callback only when both boxes are ticked. hasConsented reads the
 * same flag later.
 */
package xyz.evnera.wastedtime.helpers

import android.content.Context
import android.content.SharedPreferences
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.preference.PreferenceManager
import xyz.evnera.wastedtime.R
import xyz.evnera.wastedtime.custom_views.PercentRelativeLayout
import xyz.evnera.wastedtime.custom_views.PrefabButton
import xyz.evnera.wastedtime.custom_views.PrefabDialog

class Consent {
    companion object {

        fun askConsentTermAndPolicy(context: Context, afterConsent: () -> Unit) {
            val dialog = PrefabDialog(context)
            // The dialog cannot be dismissed by the user, so the continue button is the only way
            // out of it.
            dialog.setCancelable(false)
            dialog.setText(HelperFuns.getStringID(context, "consent_text"))
            //add agreements and checkboxes to the dialog
            val layout = PercentRelativeLayout(context)
            //terms of service
            val tos_view = TextView(context)
            tos_view.text = Html.fromHtml(HelperFuns.getStringID(context, "terms_of_service_agreement"))
            tos_view.setTextColor(context.resources.getColor(R.color.text_color))
            tos_view.gravity = Gravity.CENTER_VERTICAL
            tos_view.isClickable = true
            // LinkMovementMethod makes the links in the HTML text clickable, so the user can open
            // the documents from inside the dialog.
            tos_view.movementMethod = LinkMovementMethod.getInstance()
            // Sizes are set through percentLayoutInfo rather than the 0, 0 passed here: the text
            // takes 90% of the row width and 10% of its height.
            val tos_view_params = PercentRelativeLayout.LayoutParams(0, 0)
            tos_view_params.percentLayoutInfo.widthPercent = 0.9f
            tos_view_params.percentLayoutInfo.heightPercent = 0.1f
            layout.addView(tos_view, tos_view_params)
            //terms of service checkbox
            val tos_check = CheckBox(context)
            val tos_check_params = PercentRelativeLayout.LayoutParams(0, 0)
            tos_check_params.percentLayoutInfo.widthPercent = 0.1f
            tos_check_params.percentLayoutInfo.heightPercent = 0.1f
            // A left margin of 90% next to a 10% width places the checkbox at the right edge,
            // beside the text.
            tos_check_params.percentLayoutInfo.leftMarginPercent = 0.9f
            layout.addView(tos_check, tos_check_params)
            dialog.addViewBottom(layout)
            //privacy policy
            val pp_layout = PercentRelativeLayout(context)
            val pp_view = TextView(context)
            pp_view.text = Html.fromHtml(HelperFuns.getStringID(context, "privacy_policy_agreement"))
            pp_view.setTextColor(context.resources.getColor(R.color.text_color))
            pp_view.gravity = Gravity.CENTER_VERTICAL
            pp_view.isClickable = true
            pp_view.movementMethod = LinkMovementMethod.getInstance()
            val pp_view_params = PercentRelativeLayout.LayoutParams(0, 0)
            pp_view_params.percentLayoutInfo.widthPercent = 0.9f
            // This row is 20% high, while the terms row is 10%.
            pp_view_params.percentLayoutInfo.heightPercent = 0.2f
            pp_layout.addView(pp_view, pp_view_params)
            //privacy policy checkbox
            val pp_check = CheckBox(context)
            val pp_check_params = PercentRelativeLayout.LayoutParams(0, 0)
            pp_check_params.percentLayoutInfo.widthPercent = 0.1f
            pp_check_params.percentLayoutInfo.heightPercent = 0.2f
            pp_check_params.percentLayoutInfo.leftMarginPercent = 0.9f
            pp_layout.addView(pp_check, pp_check_params)
            dialog.addViewBottom(pp_layout)
            //continue
            val btnContinue = PrefabButton(context)
            btnContinue.text = HelperFuns.getStringID(context, "continue")
            btnContinue.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // Both boxes must be ticked. If either is unticked, the dialog stays open and
                    // shows the error text instead.
                    if (tos_check.isChecked && pp_check.isChecked) {
                        //remove on click listener
                        btnContinue.setOnClickListener(null)
                        val editor: SharedPreferences.Editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
                        editor.putBoolean(Constants.CONSENTED, true)
                        // apply writes to disk in the background, but the in-memory value is
                        // updated at once, so a hasConsented call made from afterConsent already
                        // sees true.
                        editor.apply()
                        dialog.cancel()
                        afterConsent()
                    } else {
                        dialog.setText(HelperFuns.getStringID(context, "consent_text_error"))
                    }
                }
            })
            val btnContinueParams = PercentRelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            btnContinue.layoutParams = btnContinueParams
            dialog.addViewBottom(btnContinue)
            dialog.show()
        }

        fun hasConsented(context: Context): Boolean {
            val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
            // If the key has never been written, the default of false is returned, so the user
            // counts as not having consented.
            return sharedPreferences.getBoolean(Constants.CONSENTED, false)
        }

    }
}
