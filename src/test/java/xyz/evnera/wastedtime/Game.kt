package xyz.evnera.wastedtime

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.preference.PreferenceManager
import java.time.Duration
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import xyz.evnera.wastedtime.helpers.Constants

/** Test helpers: the server's world, the player, and the game as a player sees it. */
object Game {
    val app get() = RuntimeEnvironment.getApplication()
    val prefs get() = PreferenceManager.getDefaultSharedPreferences(app)

    val FLOOR_AT_150 = mapOf(0 to 0, 50 to 100, 100 to 300, 150 to 800)

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Clears the server and gives it players and leaderboard steps (step to players below it); by
     * default the step 150 is at the rank floor of 250.
     */
    fun world(players: Int = 1000, steps: Map<Int, Int> = FLOOR_AT_150) {
        val root = FirebaseDatabase.getInstance().reference
        root.setValue(mapOf("nb_players" to players, "leaderboard" to steps.mapKeys { it.key.toString() }))
    }

    /** Signs the player in anonymously (the game keeps that user) and stores its time and data. */
    fun player(time: Int? = null, data: Map<String, Any>? = mapOf("personalized_ads" to "PERSONALIZED")): String {
        FirebaseAuth.getInstance().signInAnonymously()
        val uid = FirebaseAuth.getInstance().uid!!
        time?.let { at("users_times/$uid").setValue(it) }
        data?.let { at("users_data/$uid").setValue(it) }
        return uid
    }

    /** Signs in with that Google account through the stand-ins, as a player who chose it before. */
    fun googlePlayer(email: String, data: Map<String, Any> = mapOf("personalized_ads" to "PERSONALIZED")): String {
        val account = GoogleSignIn.getSignedInAccountFromIntent(Intent().putExtra("email", email)).result
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential(account.idToken, null))
        prefs.edit().putBoolean(GoogleConnect.GOOGLE_CONNECTED, true).commit()
        val uid = FirebaseAuth.getInstance().uid!!
        at("users_data/$uid").setValue(data)
        return uid
    }

    /** Answers the Google account picker that the game opened with that request code. */
    fun pick(activity: MainActivity, requestCode: Int, email: String?) {
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(requestCode, request.requestCode)
        val result = email?.let { Intent().putExtra("email", it).putExtra("display_name", it.substringBefore('@')) }
        shadowOf(activity).receiveResult(request.intent, if (result == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, result)
        idle()
    }

    fun openSettings(activity: MainActivity): Dialog {
        activity.findViewById<View>(R.id.settings_button).performClick()
        idle()
        return dialog()!!
    }

    fun at(path: String) = FirebaseDatabase.getInstance().reference.child(path)

    /** The value stored at path, read as the game reads it. */
    fun read(path: String): Any? {
        var value: Any? = null
        at(path).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                value = snapshot.getValue(Any::class.java)
            }

            override fun onCancelled(error: DatabaseError) {}
        })
        idle()
        return value
    }

    fun consent() = prefs.edit().putBoolean(Constants.CONSENTED, true).commit()

    lateinit var controller: ActivityController<MainActivity>

    fun launch(intent: Intent? = null): MainActivity {
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        idle()
        return controller.get()
    }

    /** A world, a returning player who consented, and the game loaded. */
    fun play(time: Int = 0, data: Map<String, Any>? = mapOf("personalized_ads" to "PERSONALIZED"), steps: Map<Int, Int> = FLOOR_AT_150): MainActivity {
        world(steps = steps)
        player(time, data)
        consent()
        return launch()
    }

    fun dialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    fun Dialog.root(): View = window!!.decorView

    fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    fun <T : View> find(view: View, type: Class<T>): List<T> = when {
        view.visibility != View.VISIBLE -> emptyList()
        type.isInstance(view) -> listOf(type.cast(view)!!)
        view is ViewGroup -> (0 until view.childCount).flatMap { find(view.getChildAt(it), type) }
        else -> emptyList()
    }

    /** Taps, as a finger does, the visible view showing exactly that text. */
    fun tap(view: View, text: String) {
        val target = find(view, TextView::class.java).single { it.text.toString() == text }
        touch(target, MotionEvent.ACTION_DOWN)
        touch(target, MotionEvent.ACTION_UP)
        idle()
    }

    /** Lets the main looper's clock run, so that animations and timeouts end. */
    fun runClock(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    fun touch(view: View, action: Int, x: Float = view.width / 2f, y: Float = view.height / 2f) =
        view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0))

    /**
     * Holds the waste-time button until its real-time timer has saved that many more seconds,
     * then releases it.
     */
    fun hold(activity: MainActivity, seconds: Int) {
        val saved = "users_times/${activity.auth.uid}"
        val target = (read(saved) as Long) + seconds
        val button = activity.findViewById<View>(R.id.waste_time_button)
        touch(button, MotionEvent.ACTION_DOWN)
        val deadline = System.currentTimeMillis() + seconds * 1000L + 5000
        while (read(saved) != target && System.currentTimeMillis() < deadline) Thread.sleep(20)
        touch(button, MotionEvent.ACTION_UP)
        idle()
    }

    /** The player's saved time once a tick of the timer would have passed. */
    fun savedAfterASecond(activity: MainActivity): Any? {
        Thread.sleep(1300)
        idle()
        return read("users_times/${activity.auth.uid}")
    }

    fun text(activity: MainActivity, id: Int): String = activity.findViewById<TextView>(id).text.toString()
}
