/*
 * Drives MainActivity's settings dialog through the Game helpers under Robolectric. It checks how
 * the dialog opens and closes and when the personalised-ads row is hidden. It checks how a
 * language choice is saved and restarts the game, and how the default language follows the device.
 * It also checks what the support mail carries, and how the ads toggle changes the stored choice
 * and the banner's request.
 */
package xyz.evnera.wastedtime

import android.content.Intent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import com.google.android.gms.ads.AdView
import com.google.ads.mediation.admob.AdMobAdapter
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import xyz.evnera.wastedtime.Game.root
import xyz.evnera.wastedtime.ads_related.ConsentInformation
import xyz.evnera.wastedtime.ads_related.ConsentStatus

@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    @Test
    fun settingsOpenOnceAtATimeAndCloseByCancelOrATapOutsideTheirContent() {
        val activity = Game.play()
        val settings = Game.openSettings(activity)
        assertEquals("Settings", Game.text(activity, R.id.settings_text))
        assertTrue(Game.texts(settings.root()).contains("Settings"))
        activity.findViewById<View>(R.id.settings_button).performClick()
        // A second tap on the settings button while they show leaves the same dialog as the latest
        // one, so no second copy opens.
        assertSame(settings, Game.dialog())

        settings.findViewById<View>(R.id.cancel_button).performClick()
        Game.idle()
        assertFalse(settings.isShowing)

        val again = Game.openSettings(activity)
        val container = again.findViewById<ViewGroup>(R.id.container)
        val content = container.getChildAt(0)
        // A touch a few pixels inside the container's first child counts as inside the content and
        // keeps the dialog open.
        Game.touch(container, MotionEvent.ACTION_DOWN, content.left + 5f, content.top + 5f)
        Game.touch(container, MotionEvent.ACTION_UP, content.left + 5f, content.top + 5f)
        assertTrue(again.isShowing)
        // The test expects (1, 1) of the container to lie outside the content, so this down-up
        // pair cancels the dialog.
        Game.touch(container, MotionEvent.ACTION_DOWN, 1f, 1f)
        Game.touch(container, MotionEvent.ACTION_UP, 1f, 1f)
        assertFalse(again.isShowing)
    }

    @Test
    fun settingsOpenedBeforeThePlayersDataArrivesShowNoPersonalisedAdsRow() {
        Game.world()
        Game.player(0)
        Game.consent()
        ConsentInformation.getInstance(Game.app).setConsentStatus(ConsentStatus.PERSONALIZED)
        // The activity is built by hand rather than through Game.play, so it is resumed while
        // userData is still null.
        val activity = Robolectric.buildActivity(MainActivity::class.java).create().start().resume().get()
        assertNull(activity.userData)
        val settings = Game.openSettings(activity)
        // The row stays hidden with no player data, even though the stored consent is
        // PERSONALIZED.
        assertEquals(View.GONE, settings.findViewById<View>(R.id.settings_personalized_ads_layout).visibility)
    }

    @Test
    fun aChosenLanguageIsConfirmedSavedAndTheRestartedGameSpeaksIt() {
        val activity = Game.play()
        Game.tap(Game.openSettings(activity).root(), "Français")
        assertTrue(Game.texts(Game.dialog()!!.root()).contains("Change the language? The game will restart."))
        Game.tap(Game.dialog()!!.root(), "OK")
        // The choice is stored as the lower-case language name, the same form the support mail
        // reports as english.
        assertEquals("français", Game.prefs.getString("language", null))
        val restart = shadowOf(activity).nextStartedActivity
        // The restart is a new MainActivity start while this one finishes; launching that intent
        // then shows the French strings.
        assertEquals(MainActivity::class.java.name, restart.component!!.className)
        assertTrue(activity.isFinishing)

        val restarted = Game.launch(restart)
        assertEquals("Chargement...", Game.text(restarted, R.id.loading_text))
        assertEquals("sur 1000 joueurs", Game.text(restarted, R.id.rank_total_players))
        assertEquals("1000e au monde", Game.text(restarted, R.id.rank))
        assertEquals("Paramètres", Game.text(restarted, R.id.settings_text))
    }

    @Test
    @Config(qualifiers = "fr-rFR")
    fun theDefaultLanguageFollowsTheDevice() {
        Game.world()
        // No language is chosen in this test, so the fr-rFR qualifier on the device locale alone
        // picks French.
        assertEquals("Bienvenue dans Wasted Time !", Game.text(Game.launch(), R.id.welcome_text))
    }

    @Test
    fun contactSupportOpensAMailChooserWithThePlayersDetails() {
        val activity = Game.play()
        Game.tap(Game.openSettings(activity).root(), "Contact")
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The typed getParcelableExtra overload needs API 33 or later.
        val mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertArrayEquals(arrayOf("contact@app.example"), mail.getStringArrayExtra(Intent.EXTRA_EMAIL))
        assertEquals("Report a bug (Wasted Time)", mail.getStringExtra(Intent.EXTRA_SUBJECT))
        val body = mail.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(body.startsWith("Describe your problem here:"))
        for (line in listOf("My ID: ${activity.auth.uid}", "Country: US", "Android version: 35", "Version App: 1", "Language: english"))
            // Each expected line is the assertion's message, so a failure names the line missing
            // from the body.
            assertTrue(line, body.contains(line))
    }

    @Test
    fun thePersonalisedAdsToggleAsksWithThreeChoicesAndItsLabelFollows() {
        val activity = Game.play()
        val settings = Game.openSettings(activity)
        val button = settings.findViewById<PrefabButtonView>(R.id.settings_personalized_ads_button)
        assertEquals(View.VISIBLE, settings.findViewById<View>(R.id.settings_personalized_ads_layout).visibility)
        assertEquals("Enabled", button.text.toString())

        button.performClick()
        Game.idle()
        val policy = Game.dialog()!!
        assertTrue(Game.texts(policy.root()).containsAll(listOf("Yes, personalise my ads", "Show ads that are not personalised", "Keep my current choice")))
        Game.tap(policy.root(), "Show ads that are not personalised")
        assertEquals("Disabled", button.text.toString())
        // The choice is written for this player under users_data/<uid>/personalized_ads.
        assertEquals("NON_PERSONALIZED", Game.read("users_data/${activity.auth.uid}/personalized_ads"))
        val banner = activity.findViewById<AdView>(R.id.adView1)
        // npa=1 in the AdMob extras of the banner's last request asks for ads that are not
        // personalised, so that request follows the new choice.
        assertEquals("1", banner.lastRequest.getNetworkExtrasBundle(AdMobAdapter::class.java).getString("npa"))
    }
}

/**
 * Lets the typed findViewById name the custom ads button class in this file.
 */
private typealias PrefabButtonView = xyz.evnera.wastedtime.custom_views.PrefabButton
