/*
 * Connects an activity's user to Firebase Auth through Google sign-in. The constructor builds a
 * client that requests an ID token and email, loads the last signed-in Google account, and may
 * open the sign-in screen. connectAfterAccountReceived and linkAnonymousAfterAccountReceived take
 * that screen's result Intent and store its account, which the credentials getter turns into a
 * Firebase credential. Success sets the google_connected preference, which later instances read to
 * decide whether to prompt on their own.
 */
package xyz.evnera.wastedtime

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ContentValues.TAG
import android.content.Intent
import android.text.Html
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import android.widget.Toast
import androidx.preference.PreferenceManager
import com.crashlytics.android.Crashlytics
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.AuthCredential
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import xyz.evnera.wastedtime.ads_related.ConsentInformation
import xyz.evnera.wastedtime.ads_related.ConsentStatus
import xyz.evnera.wastedtime.custom_views.PercentRelativeLayout
import xyz.evnera.wastedtime.custom_views.PrefabButton
import xyz.evnera.wastedtime.custom_views.PrefabDialog
import xyz.evnera.wastedtime.helpers.HelperFuns

class GoogleConnect
/**
 * If startIntent is true, signs out and opens the sign-in intent with the given request code
 */
constructor(
    private val activity: Activity,
    startIntent: Boolean = false,
    connexionIntent: Int = 0,
    private val restartGameOnComplete: Boolean = true
) {
    val signInClient: GoogleSignInClient
    // Null until a Google account is known; each successful read in the two AfterAccountReceived
    // methods replaces it, and a failed read leaves it unchanged.
    var account: GoogleSignInAccount? = null

    // Rebuilt on every read from the account's ID token, with no access token; account must
    // already be set, as both callers assign it just before.
    val credentials: AuthCredential
        get() = GoogleAuthProvider.getCredential(account!!.idToken, null)

    val isAccountConnected: Boolean
        get() = account != null

    init {

        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(activity.getString(R.string.default_web_client_id))
            .requestEmail()
            .build()
        signInClient = GoogleSignIn.getClient(activity, gso)

        account = GoogleSignIn.getLastSignedInAccount(activity)

        // With startIntent, the cached account is signed out first, and the result comes back
        // under connexionIntent rather than INTENT_CHANGE_ACCOUNT.
        if (startIntent) {
            signInClient.signOut()
            activity.startActivityForResult(signInClient.signInIntent, connexionIntent)
        } else if (account == null && shouldUseGoogleConnectSignIn()) {//current user (anonymous or not, doesn't matter for sign in) is not connected to google
            // Reached only with no cached account and the preference set to true; a fresh install,
            // where the preference is false, is not prompted by this branch.
            activity.startActivityForResult(signInClient.signInIntent, INTENT_CHANGE_ACCOUNT)
        }


    }

    fun connectAfterAccountReceived(data: Intent?) {

        // Read before account is overwritten; it is null when nothing was cached, so a first
        // successful sign-in counts as an account change.
        val oldAccountId = account?.id
        try {
            // result throws when the sign-in task failed or was cancelled; the exception is logged
            // and the method returns before any Firebase call.
            account = GoogleSignIn.getSignedInAccountFromIntent(data).result
        } catch (e: RuntimeException) {
            Crashlytics.logException(e)
            return
        }

        FirebaseAuth.getInstance()
            .signInWithCredential(credentials)
            .addOnCompleteListener(object : OnCompleteListener<AuthResult> {
                override fun onComplete(task: Task<AuthResult>) {
                    if (task.isSuccessful) {
                        setShouldUseGoogleSignIn(true)

                        // A restart needs a successful Firebase sign-in, a different Google
                        // account id and restartGameOnComplete; a failed sign-in leaves the
                        // preference as it was.
                        if (oldAccountId != account!!.id && restartGameOnComplete) {
                            HelperFuns.restartGame(activity)
                        }
                    }
                }
            })
    }

    fun linkAnonymousAfterAccountReceived(data: Intent?) {

        try {
            // Failure or cancellation shows linking_canceled and stops before any Firebase call,
            // so account keeps its earlier value.
            account = GoogleSignIn.getSignedInAccountFromIntent(data).result
        } catch (e: RuntimeException) {
            Toast.makeText(activity, HelperFuns.getStringID(activity, "linking_canceled"), Toast.LENGTH_SHORT).show()
            return
        }

        val auth = FirebaseAuth.getInstance()
        // Links the Google credential to the current Firebase user, keeping its uid; with no
        // current user the chain does nothing and no toast appears.
        auth.currentUser
            ?.linkWithCredential(credentials)
            ?.addOnCompleteListener(object : OnCompleteListener<AuthResult> {
                override fun onComplete(task: Task<AuthResult>) {
                    if (task.isSuccessful) {
                        setShouldUseGoogleSignIn(true)
                        Toast.makeText(activity, HelperFuns.getStringID(activity, "linking_success"), Toast.LENGTH_SHORT).show()
                        val refRoot = FirebaseDatabase.getInstance().reference
                        val user = FirebaseAuth.getInstance().currentUser!!
                        val refUser = refRoot.child(USER_DATA_DATABASE).child(user.uid)

                        // updateChildren writes only these keys under users_data/uid and leaves
                        // the node's other children alone; email and name are added only when
                        // present, while hasads is always true.
                        val map = HashMap<String, Any>()
                        user.email?.let {
                            map["email"] = it
                        }
                        user.displayName?.let {
                            map["name"] = it
                        }
                        map["hasads"] = true
                        // onComplete runs whether the write succeeded or failed, so the newsletter
                        // question is asked either way.
                        refUser.updateChildren(map).addOnCompleteListener(
                            object : OnCompleteListener<Void> {
                                override fun onComplete(it: Task<Void>) {
                                    newslettersAskDialog(refUser.child("newsletters_enabled"))
                                }
                            })

                    } else {
                        Log.w(TAG, "adfsdf linkWithCredential:failure", task.getException())
                        Toast.makeText(activity, HelperFuns.getStringID(activity, "linking_failed"), Toast.LENGTH_SHORT).show()
                        // Clearing the preference stops later instances from opening sign-in
                        // automatically.
                        setShouldUseGoogleSignIn(false)
                    }
                }
            })
    }

    // Builds a dialog set not cancelable, with the HTML newsletter_agreement text, a checkbox to
    // its right and a continue button that stores the checkbox state and may restart the game.
    fun newslettersAskDialog(refNewsletters: DatabaseReference) {
        val dialog = PrefabDialog(activity)
        dialog.setCancelable(false)
        dialog.setText(null)

        val layout = PercentRelativeLayout(activity)

        val tv = TextView(activity)
        tv.text = Html.fromHtml(HelperFuns.getStringID(activity, "newsletter_agreement"))
        tv.setTextColor(activity.resources.getColor(R.color.text_color))
        tv.gravity = Gravity.CENTER_VERTICAL
        // The zero base sizes are replaced by the percentages: the text gets 90% of the width and
        // 20% of the height.
        var params = PercentRelativeLayout.LayoutParams(0, 0)
        var info = params.percentLayoutInfo
        info.widthPercent = 0.9f
        info.heightPercent = 0.2f
        layout.addView(tv, params)

        val cb = CheckBox(activity)
        params = PercentRelativeLayout.LayoutParams(0, 0)
        info = params.percentLayoutInfo
        info.widthPercent = 0.1f
        info.heightPercent = 0.2f
        // A 90% left margin with 10% width puts the checkbox in the last tenth of the row, beside
        // the text.
        info.leftMarginPercent = 0.9f
        layout.addView(cb, params)

        dialog.addViewBottom(layout)

        // The box starts checked only when ad consent status is UNKNOWN.
        if (ConsentInformation.getInstance(activity).consentStatus == ConsentStatus.UNKNOWN) {
            cb.isChecked = true
        }

        val bt = PrefabButton(activity)
        bt.text = HelperFuns.getStringID(activity, "continue")
        bt.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                refNewsletters.setValue(cb.isChecked)
                if (restartGameOnComplete) {
                    HelperFuns.restartGame(activity)
                }
            }
        })
        bt.layoutParams = PercentRelativeLayout.LayoutParams(
            PercentRelativeLayout.LayoutParams.MATCH_PARENT,
            PercentRelativeLayout.LayoutParams.WRAP_CONTENT
        )
        dialog.addViewBottom(bt)

        dialog.show()
    }

    // commit writes synchronously, so the flag is stored before a restart that may follow in the
    // same callback.
    @SuppressLint("ApplySharedPref")
    fun setShouldUseGoogleSignIn(value: Boolean) {
        val settings = PreferenceManager.getDefaultSharedPreferences(activity)
        val editor = settings.edit()
        editor.putBoolean(GOOGLE_CONNECTED, value)
        editor.commit()
    }

    fun shouldUseGoogleConnectSignIn(): Boolean {
        val settings = PreferenceManager.getDefaultSharedPreferences(activity)
        // Defaults to false, so automatic prompting stays off until the flag has been set to true.
        return settings.getBoolean(GOOGLE_CONNECTED, false)
    }

    companion object {
        const val INTENT_CHANGE_ACCOUNT = 1001
        const val INTENT_LINK_ANONYMOUS = 1000

        const val GOOGLE_CONNECTED = "google_connected"

        const val USER_DATA_DATABASE = "users_data"
    }


}
