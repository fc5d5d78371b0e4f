/*
 * Tests Google account handling as the player sees it: linking an anonymous account, refused
 * links, switching account, the newsletter choice and sign-in at start. Each test builds the
 * server and sign-in state through Game, drives the settings dialog by tapping its visible texts,
 * and answers the account picker with Game.pick. It then checks toasts, stored user data,
 * preferences and restarts.
 */
package xyz.evnera.wastedtime

import android.widget.Button
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import xyz.evnera.wastedtime.Game.root

@RunWith(RobolectricTestRunner::class)
class AccountTest {

    @Test
    fun anAnonymousPlayerLinksAGoogleAccountAndAnswersTheNewsletterQuestion() {
        val activity = Game.play(time = 5)
        // The uid is taken before linking, and the linked data is expected under this same uid.
        val uid = activity.auth.uid
        Game.tap(Game.openSettings(activity).root(), "Link")
        Game.pick(activity, GoogleConnect.INTENT_LINK_ANONYMOUS, "ann@example.com")
        assertEquals("Your Google account is linked", ShadowToast.getTextOfLatestToast())
        // The map is compared whole. The link must therefore add exactly the email, the name
        // (Game.pick passes the part before '@' as the display name) and hasads, and keep the
        // consent value stored by play.
        assertEquals(mapOf("personalized_ads" to "PERSONALIZED", "email" to "ann@example.com", "name" to "ann", "hasads" to true),
            Game.read("users_data/$uid"))
        assertTrue(Game.prefs.getBoolean(GoogleConnect.GOOGLE_CONNECTED, false))

        val question = Game.dialog()!!
        assertTrue(Game.texts(question.root()).contains("I want to receive the newsletters"))
        // Continuing with the box unticked stores false, and the game then restarts itself.
        Game.tap(question.root(), "Continue")
        assertEquals(false, Game.read("users_data/$uid/newsletters_enabled"))
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // The 5 s played anonymously must stay with the user signed in after the link.
        assertEquals(5L, Game.read("users_times/${FirebaseAuth.getInstance().uid}"))
    }

    @Test
    fun linkingIsRefusedWhenThePickerIsCancelledOrTheAccountBelongsToAnotherPlayer() {
        // That account is signed in first so that it already belongs to another player. Clearing
        // the preferences then drops the Google choice, so play starts an anonymous player.
        Game.googlePlayer("bob@example.com")
        Game.prefs.edit().clear().commit()
        val activity = Game.play()
        assertEquals(null, FirebaseAuth.getInstance().currentUser!!.email)
        Game.tap(Game.openSettings(activity).root(), "Link")
        // A null email makes Game.pick answer with RESULT_CANCELED.
        Game.pick(activity, GoogleConnect.INTENT_LINK_ANONYMOUS, null)
        assertEquals("Linking cancelled", ShadowToast.getTextOfLatestToast())

        Game.tap(Game.openSettings(activity).root(), "Link")
        Game.pick(activity, GoogleConnect.INTENT_LINK_ANONYMOUS, "bob@example.com")
        assertEquals("This Google account could not be linked", ShadowToast.getTextOfLatestToast())
        // The default of true means this passes only if the game wrote false, because the
        // preferences were cleared.
        assertFalse(Game.prefs.getBoolean(GoogleConnect.GOOGLE_CONNECTED, true))
        assertEquals(null, Game.read("users_data/${activity.auth.uid}/email"))
    }

    @Test
    fun aPermanentPlayerSwitchesAccountAndTheGameRestarts() {
        Game.world()
        Game.googlePlayer("ann@example.com")
        Game.consent()
        val activity = Game.launch()
        Game.tap(Game.openSettings(activity).root(), "Switch")
        Game.pick(activity, GoogleConnect.INTENT_CHANGE_ACCOUNT, "carl@example.com")
        assertEquals("carl@example.com", FirebaseAuth.getInstance().currentUser!!.email)
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun aTemporaryPlayerConfirmsBeforeSwitchingAccount() {
        val activity = Game.play()
        Game.tap(Game.openSettings(activity).root(), "Switch")
        val confirm = Game.dialog()!!
        assertTrue(Game.texts(confirm.root()).any { it.startsWith("Your account is temporary") })
        // No picker request exists yet: switching waits for the confirmation.
        assertEquals(null, shadowOf(activity).nextStartedActivityForResult)
        Game.tap(confirm.root(), "Switch")
        Game.pick(activity, GoogleConnect.INTENT_CHANGE_ACCOUNT, "dan@example.com")
        assertEquals("dan@example.com", FirebaseAuth.getInstance().currentUser!!.email)
    }

    @Test
    fun aPermanentPlayerTogglesTheNewsletters() {
        Game.world()
        val uid = Game.googlePlayer("ann@example.com", mapOf("personalized_ads" to "PERSONALIZED", "newsletters_enabled" to false))
        Game.consent()
        val activity = Game.launch()
        val button = Game.openSettings(activity).findViewById<Button>(R.id.settings_newsletters_button)
        assertEquals("Disabled", button.text.toString())
        // Each click flips both the label and the stored flag.
        button.performClick()
        Game.idle()
        assertEquals("Enabled", button.text.toString())
        assertEquals(true, Game.read("users_data/$uid/newsletters_enabled"))
        button.performClick()
        assertEquals("Disabled", button.text.toString())
        assertEquals(false, Game.read("users_data/$uid/newsletters_enabled"))
    }

    @Test
    fun aPlayerWhoChoseGoogleBeforeSignsInWithItAtStart() {
        Game.world()
        Game.googlePlayer("ann@example.com")
        Game.consent()
        val activity = Game.launch()
        assertEquals("Hello ann@example.com", ShadowToast.getTextOfLatestToast())
        assertEquals("ann@example.com", activity.auth.currentUser!!.email)

        // After this sign-out, the next launch is expected to open the picker with the
        // change-account code, which Game.pick asserts.
        GoogleSignIn.getClient(activity, com.google.android.gms.auth.api.signin.GoogleSignInOptions.DEFAULT_SIGN_IN).signOut()
        val again = Game.launch()
        Game.pick(again, GoogleConnect.INTENT_CHANGE_ACCOUNT, "ann@example.com")
        // A short real-time wait before idling gives work done off the main thread time to post
        // its results.
        Thread.sleep(100)
        Game.idle()
        // This account had no stored time, so loading it creates one at 0.
        assertEquals(0L, Game.read("users_times/${again.auth.uid}"))
        assertEquals("ann@example.com", again.auth.currentUser!!.email)
        assertTrue(again.userData != null)
    }
}
