/*
 * Runs the game under Robolectric against its book database. Two tests replace the TimeSentences
 * rows, start play at a chosen time and read the comment box. One deletes a Strings row and raises
 * the package version code, to see whether the row comes back from the asset.
 */
package xyz.evnera.wastedtime

import android.content.ContentValues
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import xyz.evnera.wastedtime.database.BookDatabase

@RunWith(RobolectricTestRunner::class)
class SentencesAndDatabaseTest {

    /** Replaces the sentences of the installed database: (minTime, maxTime, duration, English text). */
    private fun sentences(vararg rows: List<Any>) {
        val db = BookDatabase(Game.app)
        db.delete("TimeSentences", null, null)
        for (row in rows) db.insert("TimeSentences", ContentValues().apply {
            put("minTime", row[0] as Int)
            put("maxTime", row[1] as Int)
            put("duration", row[2] as Int)
            put("ENGLISH", row[3] as String)
            // The French column gets the same text, so the expected strings hold whichever
            // language is chosen.
            put("FRENCH", row[3] as String)
        })
        db.close()
    }

    private fun loadingRows(): Int = BookDatabase(Game.app).run {
        rawQuery("SELECT COUNT(*) FROM Strings WHERE ID = ?", arrayOf("loading")).use { it.moveToFirst(); it.getInt(0) }
            .also { close() }
    }

    @Test
    fun aSentenceForTheTimeHasItsPlaceholdersComputedAndIsReplacedWhenItsDurationRunsOut() {
        // At time 10 the first row matches: 10/(2+3)*2-1 = 3, shown with 2 decimals as 3.00, and
        // -10+0.5 = -9.5, shown with 1 decimal.
        sentences(listOf(10, 10, 1, "{time/(2+3)*2-1|2} then {-time+0.5|1}"), listOf(11, 100, 5, "{time} seconds"))
        val activity = Game.play(time = 10)
        assertEquals("3.00 then -9.5", Game.text(activity, R.id.box_comment_text))
        Game.hold(activity, 1)
        // Once the first row's 1-second duration runs out, the time is 11. That is outside 10..10,
        // so the 11..100 row shows, with {time} as 11.
        Game.runClock(1000)
        assertEquals("11 seconds", Game.text(activity, R.id.box_comment_text))
    }

    @Test
    fun withNoSentenceForTheTimeTheFallbackShows() {
        sentences()
        assertEquals("No words for this much wasted time... yet.", Game.text(Game.play(), R.id.box_comment_text))
    }

    @Test
    fun theDatabaseIsCopiedFromTheAssetAgainOnlyForANewerAppVersion() {
        BookDatabase(Game.app).apply { delete("Strings", "ID = ?", arrayOf("loading")) }.close()
        assertEquals(0, loadingRows())
        assertEquals(1, Game.prefs.getInt("db_version", 0))

        shadowOf(Game.app.packageManager).getInternalMutablePackageInfo(Game.app.packageName).versionCode = 2
        assertEquals(1, loadingRows())
        assertEquals(2, Game.prefs.getInt("db_version", 0))
    }
}
