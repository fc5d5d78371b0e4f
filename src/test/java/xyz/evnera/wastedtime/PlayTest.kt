/*
 * Tests the running game. Holding the waste-time button counts and saves seconds, the rank window
 * moves along the leaderboard steps, ads follow the stored consent and hasads flag, and a lost
 * connection opens a dialog. Each test starts Game.play at a saved time chosen so that a hold of
 * one or two seconds crosses the threshold under test. It then reads the server and the screen.
 */
package xyz.evnera.wastedtime

import android.app.Dialog
import android.view.MotionEvent
import android.view.View
import android.widget.RelativeLayout
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.firebase.database.FirebaseDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import xyz.evnera.wastedtime.Game.root
import xyz.evnera.wastedtime.ads_related.AdsManager

@RunWith(RobolectricTestRunner::class)
class PlayTest {

    @Test
    fun holdingAddsASecondEachSecondSavesItAndUpdatesTheScreen() {
        val activity = Game.play(time = 120, steps = mapOf(0 to 0, 50 to 100, 100 to 300, 150 to 500))
        val button = activity.findViewById<View>(R.id.waste_time_button)
        val margin = (button.layoutParams as RelativeLayout.LayoutParams).leftMargin
        assertEquals("820 in the world", Game.text(activity, R.id.rank))

        Game.hold(activity, 2)
        // Running the clock lets the screen's updates finish before the texts are read.
        Game.runClock(1000)
        assertEquals(122L, Game.read("users_times/${activity.auth.uid}"))
        assertEquals("2 min 2 s", Game.text(activity, R.id.time_wasted))
        assertEquals("812 in the world", Game.text(activity, R.id.rank))
        // At 122 s, 188 of the 1000 players are below, shown with four decimals, and the rank 812
        // is 1000 minus 188. Two seconds moved it by 8: between steps 100 and 150, 300 to 500
        // players over 50 s gives 4 per second.
        assertEquals("Better than 18.8000 % of players", Game.text(activity, R.id.rank_percent))
        assertTrue(activity.findViewById<View>(R.id.progress_ranking).layoutParams.height > 0)
        // The button's left margin moves with the time, so it must differ from its value before
        // the hold.
        assertNotEquals(margin, (button.layoutParams as RelativeLayout.LayoutParams).leftMargin)

        // Counting stopped at the release, so a further tick saves nothing.
        assertEquals(122L, Game.savedAfterASecond(activity))
    }

    @Test
    fun slidingOffOrPausingStopsTheCount() {
        val activity = Game.play(time = 10)
        val button = activity.findViewById<View>(R.id.waste_time_button)
        Game.touch(button, MotionEvent.ACTION_DOWN)
        // x = -5 lies outside the button, so the move cancels the press.
        Game.touch(button, MotionEvent.ACTION_MOVE, x = -5f)
        assertEquals(10L, Game.savedAfterASecond(activity))

        Game.touch(button, MotionEvent.ACTION_DOWN)
        // Pausing the activity while the button is still held must also stop the count.
        Game.controller.pause()
        assertEquals(10L, Game.savedAfterASecond(activity))
    }

    @Test
    fun theRankWindowShiftsEvery50SecondsAndSwitchesToThePlayersOwnRankAtTheFloor() {
        val activity = Game.play(time = 99)
        // At 99 s the window uses steps 0, 50 and 100, that is 1000 minus 0, 100 and 300 players
        // below.
        assertEquals(listOf(1000, 900, 700), listOf(activity.rank, activity.rank1, activity.rank2))

        Game.hold(activity, 2)
        // Past 100 s the window reaches step 150, the floor. There all three ranks take the
        // player's own entry in sorted_users.
        Game.at("sorted_users/${activity.auth.uid}").setValue(120)
        Game.idle()
        assertEquals(listOf(120, 120, 120), listOf(activity.rank, activity.rank1, activity.rank2))
        Game.runClock(1000)
        assertEquals("120 in the world", Game.text(activity, R.id.rank))

        Game.at("sorted_users/${activity.auth.uid}").setValue(80)
        // Changes to the player's own rank and to the player count are applied during play.
        Game.at("nb_players").setValue(1001)
        Game.idle()
        assertEquals(80, activity.rank)
        assertEquals("out of 1001 players", Game.text(activity, R.id.rank_total_players))
    }

    @Test
    fun theStepAboveTheFloorShiftsTheWindowWithoutThePlayersOwnRank() {
        val activity = Game.play(time = 49)
        // At 49 s the first two ranks both use step 0, and one more second shifts the window to
        // steps 0, 50 and 100.
        assertEquals(listOf(1000, 1000, 900), listOf(activity.rank, activity.rank1, activity.rank2))
        Game.hold(activity, 1)
        assertEquals(listOf(1000, 900, 700), listOf(activity.rank, activity.rank1, activity.rank2))
    }

    @Test
    fun adsAreNotPersonalisedWhenConsentSaysSoAndAnInterstitialShowsEvery300Seconds() {
        val activity = Game.play(time = 299, data = mapOf("personalized_ads" to "NON_PERSONALIZED"))
        val banner = activity.findViewById<AdView>(R.id.adView1)
        // npa set to "1" in the AdMob network extras makes the banner request ask for
        // non-personalised ads.
        assertEquals("1", banner.lastRequest.getNetworkExtrasBundle(AdMobAdapter::class.java).getString("npa"))
        assertEquals(View.VISIBLE, banner.visibility)

        Game.hold(activity, 1)
        // At 300 s exactly one interstitial is logged as shown. Its private field is read by
        // reflection to check that its request is non-personalised too.
        assertEquals(1, ShadowLog.getLogsForTag("InterstitialAd").count { it.msg == "interstitial shown" })
        val interstitial = AdsManager::class.java.getDeclaredField("interstitialAd").apply { isAccessible = true }
            .get(activity.adsManager) as InterstitialAd
        assertTrue(interstitial.isLoaded)
        assertEquals("1", interstitial.lastRequest.getNetworkExtrasBundle(AdMobAdapter::class.java).getString("npa"))
    }

    @Test
    fun aPlayerWithoutAdsHasNoBannerAndKeepsPlayingPast300Seconds() {
        val activity = Game.play(time = 299, data = mapOf("personalized_ads" to "PERSONALIZED", "hasads" to false))
        val banner = activity.findViewById<AdView>(R.id.adView1)
        assertEquals(View.GONE, banner.visibility)
        // Without ads the banner is hidden and never requested.
        assertNull(banner.lastRequest)

        Game.hold(activity, 1)
        assertEquals(300L, Game.read("users_times/${activity.auth.uid}"))
        // No interstitial is logged, and the game keeps running past 300 s.
        assertTrue(ShadowLog.getLogsForTag("InterstitialAd").isEmpty())
        assertTrue(!activity.isFinishing)
    }

    @Test
    fun anAnonymousPlayerIsAskedToMakeTheAccountPermanentEvery666Seconds() {
        val activity = Game.play(time = 665)
        // Reaching 666 s on an anonymous account opens the reminder dialog.
        Game.hold(activity, 1)
        assertEquals(
            "You have wasted a lot of time already! Link a Google account in the settings so that you never lose it.",
            Game.texts(Game.dialog()!!.root()).first { it.startsWith("You") })
    }

    /** The game at 10 s, offline, with the dialog that a save not confirmed in 5 s opened. */
    private fun lostConnection(): Pair<MainActivity, Dialog> {
        val activity = Game.play(time = 10)
        // Going offline keeps the server from confirming the next save, and 5 s on the clock then
        // reach the confirmation timeout.
        FirebaseDatabase.getInstance().goOffline()
        Game.hold(activity, 1)
        Game.runClock(5000)
        return activity to Game.dialog()!!
    }

    @Test
    fun aSaveNotConfirmedIn5SecondsOpensTheLostConnectionDialogUntilASaveSucceeds() {
        val (activity, dialog) = lostConnection()
        assertTrue(Game.texts(dialog.root()).contains("Connection lost: your time could not be saved."))

        // Retry shows its progress text. After 3 s, the restart choice starts MainActivity again.
        Game.tap(dialog.root(), "Retry")
        assertTrue(Game.texts(dialog.root()).contains("Retrying..."))
        Game.runClock(3000)
        Game.tap(dialog.root(), "Restart the game")
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        // Back online, the pending save succeeds and the dialog closes.
        FirebaseDatabase.getInstance().goOnline()
        Game.idle()
        assertTrue(!dialog.isShowing)
    }

    @Test
    fun aSaveThatSucceedsAfterTheGameWasClosedClosesTheLostConnectionDialogQuietly() {
        val (activity, dialog) = lostConnection()
        // The game is closed: the system removes the windows that the destroyed activity left open.
        Game.controller.pause().stop().destroy()
        // The decor view is removed by hand, as the system would, so the late success meets a
        // dialog with no window.
        activity.windowManager.removeViewImmediate(dialog.window!!.decorView)

        FirebaseDatabase.getInstance().goOnline()
        Game.idle()
        assertTrue(!dialog.isShowing)
    }
}
