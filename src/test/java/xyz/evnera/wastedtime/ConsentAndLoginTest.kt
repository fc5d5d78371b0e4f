/*
 * Tests first start and login: the consent dialog, the rule that both boxes be ticked, loading of
 * time, data and ranks, and the question about personalised ads. Game.world and Game.player set up
 * the server. Game.consent skips the consent dialog where it is not under test. Checks go through
 * visible texts, stored values and the banner's ad request.
 */
package xyz.evnera.wastedtime

import android.view.MotionEvent
import android.widget.CheckBox
import com.google.android.gms.ads.AdView
import com.google.ads.mediation.admob.AdMobAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import xyz.evnera.wastedtime.Game.root
import xyz.evnera.wastedtime.ads_related.ConsentInformation
import xyz.evnera.wastedtime.ads_related.ConsentStatus
import xyz.evnera.wastedtime.custom_views.PrefabButton
import xyz.evnera.wastedtime.helpers.Consent

@RunWith(RobolectricTestRunner::class)
class ConsentAndLoginTest {

    @Test
    fun firstRunShowsLoadingWelcomeAndTheConsentDialog() {
        Game.world()
        val activity = Game.launch()
        assertEquals("Loading...", Game.text(activity, R.id.loading_text))
        assertEquals("Welcome to Wasted Time!", Game.text(activity, R.id.welcome_text))
        val texts = Game.texts(Game.dialog()!!.root())
        // texts lists visible texts in view order, so the header must come first.
        assertEquals("Before you waste your time, please read and accept:", texts[0])
        assertTrue(texts.containsAll(listOf("I accept the terms of service", "I accept the privacy policy", "Continue")))
    }

    @Test
    fun consentNeedsBothBoxesThenSavesItAndLogsIn() {
        Game.world()
        val activity = Game.launch()
        val dialog = Game.dialog()!!
        val boxes = Game.find(dialog.root(), CheckBox::class.java)
        boxes[0].isChecked = true
        Game.tap(dialog.root(), "Continue")
        // With one box ticked, Continue leaves the dialog open with an error and stores no
        // consent.
        assertTrue(dialog.isShowing)
        assertTrue(Game.texts(dialog.root()).contains("Please accept both the terms of service and the privacy policy to continue."))
        assertFalse(Consent.hasConsented(activity))

        boxes[1].isChecked = true
        val button = Game.find(dialog.root(), PrefabButton::class.java).single()
        // Pressing, sliding 10 px left of the button and releasing there cancels the press, so no
        // click reaches Continue.
        Game.touch(button, MotionEvent.ACTION_DOWN)
        Game.touch(button, MotionEvent.ACTION_MOVE, x = -10f)
        Game.touch(button, MotionEvent.ACTION_UP, x = -10f)
        assertTrue(dialog.isShowing)
        Game.tap(dialog.root(), "Continue")
        assertFalse(dialog.isShowing)
        assertTrue(Consent.hasConsented(activity))
        // Once consent is given, a new player signs in with a saved time of 0.
        assertEquals(0L, Game.read("users_times/${activity.auth.uid}"))
    }

    @Test
    fun loginLoadsTimeCountUserDataAndRanksThenShowsTheGame() {
        Game.world(players = 1000)
        // data = null leaves no users_data entry, so loading must create one with personalized_ads
        // set to UNKNOWN.
        val uid = Game.player(data = null)
        Game.consent()
        val activity = Game.launch()
        assertEquals(0L, Game.read("users_times/$uid"))
        assertEquals("UNKNOWN", Game.read("users_data/$uid/personalized_ads"))
        assertTrue(activity.adsManager != null)
        assertEquals(android.view.View.VISIBLE, activity.findViewById<android.view.View>(R.id.main_content).visibility)
        // Zero seconds still prints the seconds unit. With 1000 players and no one below, the rank
        // is 1000 and the percent shows four decimals.
        assertEquals("0 s", Game.text(activity, R.id.time_wasted))
        assertEquals("1000 in the world", Game.text(activity, R.id.rank))
        assertEquals("Better than 0.0000 % of players", Game.text(activity, R.id.rank_percent))
        assertEquals("out of 1000 players", Game.text(activity, R.id.rank_total_players))
        assertTrue(Game.text(activity, R.id.box_comment_text).isNotEmpty())
    }

    @Test
    fun aNewPlayerIsAskedAboutPersonalisedAdsAndTheChoiceIsStoredSavedAndApplied() {
        Game.world()
        val uid = Game.player(data = null)
        Game.consent()
        val activity = Game.launch()
        val policy = Game.dialog()!!
        assertTrue(Game.texts(policy.root()).any { it.startsWith("Wasted Time is free thanks to ads.") })
        Game.tap(policy.root(), "Show ads that are not personalised")
        assertFalse(policy.isShowing)
        // The choice is applied in three places: the local consent status, the stored string, and
        // npa = "1" on the banner's request.
        assertEquals(ConsentStatus.NON_PERSONALIZED, ConsentInformation.getInstance(activity).consentStatus)
        assertEquals("NON_PERSONALIZED", Game.read("users_data/$uid/personalized_ads"))
        val banner = activity.findViewById<AdView>(R.id.adView1)
        assertEquals("1", banner.lastRequest.getNetworkExtrasBundle(AdMobAdapter::class.java).getString("npa"))
    }
}
