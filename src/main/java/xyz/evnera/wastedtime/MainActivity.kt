/*
 * Runs the main screen, where holding a button adds to the player's stored time and shows a
 * leaderboard rank. onCreate lays out the screen and stores a default language, then signs in once
 * consent is given. A successful sign-in starts three database reads (stored time, player count,
 * user settings); each calls initRanks, which waits for all three and then reads three leaderboard
 * buckets that feed afterData. afterData shows the content and installs the touch handler, whose
 * timer increments time on each tick, saves it through saveAndCheckSuccess and refreshes the rank
 * display. The -1 values in time, totalPlayers and the rank fields mean "not loaded yet", so these
 * callbacks may arrive in any order.
 */
package xyz.evnera.wastedtime

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.os.CountDownTimer
import android.util.Log
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.LinearInterpolator
import android.view.animation.TranslateAnimation
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager
import com.crashlytics.android.Crashlytics
import com.google.android.gms.ads.MobileAds
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import java.text.DecimalFormat
import java.util.Random
import java.util.Timer
import java.util.TimerTask
import java.util.UUID
import kotlin.math.ln
import kotlin.math.pow
import xyz.evnera.wastedtime.ads_related.AdsManager
import xyz.evnera.wastedtime.ads_related.ConsentInformation
import xyz.evnera.wastedtime.ads_related.ConsentStatus
import xyz.evnera.wastedtime.ads_related.PolicyInformation
import xyz.evnera.wastedtime.animations.MoveInBoundsAnimation
import xyz.evnera.wastedtime.animations.ResizeFormatAnimation
import xyz.evnera.wastedtime.animations.TextChangeAnimation
import xyz.evnera.wastedtime.custom_views.LockableScrollView
import xyz.evnera.wastedtime.custom_views.PrefabButton
import xyz.evnera.wastedtime.custom_views.PrefabDialog
import xyz.evnera.wastedtime.helpers.Consent
import xyz.evnera.wastedtime.helpers.Constants
import xyz.evnera.wastedtime.helpers.HelperFuns

class MainActivity : AppCompatActivity() {
    companion object {
        /**
         * Root node holding one integer time per user id; getTimeData reads it and every hold tick
         * overwrites it.
         */
        const val USER_DATABASE = "users_times"
        /**
         * Width of one leaderboard bucket, counted in hold ticks; bucket keys are multiples of
         * this value.
         */
        const val TIME_STEPS = 50
        /**
         * Rank used when a leaderboard bucket is missing, and the lower bound of the
         * bucket-to-rank formula in initRanks and updateRanks.
         */
        const val MAX_RANK_FROM_STEPS = 250
        /**
         * On every multiple of this time value, a player not using Google sign-in is offered a
         * permanent account.
         */
        const val TIME_ASK_PERMANENT = 666
    }

    /**
     * Player's accumulated time, -1 until getTimeData loads it. It is incremented on the Timer
     * thread and read on the main thread.
     */
    private var time = -1
    /*** Timer ***/
    internal var timer: Timer? = null
    /**
     * Lock and flag shared by disconnect and reconnect; while true, the disconnect dialog is up
     * and further timeouts are ignored.
     */
    private val hasTimedOut = Pointer(false)
    /**
     * Created on the first disconnect and reused afterwards; reconnect cancels it.
     */
    internal var dialogDisconnect: PrefabDialog? = null
    /**
     * Value of the nb_players node, -1 until the first read; used as the denominator of the
     * percentage.
     */
    private var totalPlayers = -1
    /**
     * oldRank and oldRankPercent hold the values last shown; updateRankDisplays animates from them
     * to the new values and then overwrites them.
     */
    private var oldRank = -1
    private var oldRankPercent = -1.0
    /**
     * rank, rank1 and rank2 hold ranks read for three consecutive leaderboard buckets (see
     * initRanks); -1 means not loaded, and afterData waits for all three.
     */
    internal var rank = -1
    internal var rank1 = -1
    internal var rank2 = -1
    /**
     * Set by onResume and cleared by onPause; the hold timer checks it on each tick and stops the
     * hold when it is false.
     */
    internal var isAppRunning = false
    /**
     * Step counter for getButtonAnimationDirection; starts at 3 and cycles within -6..6.
     */
    private var countButtonAnimation = 3
    internal lateinit var auth: FirebaseAuth
    internal var googleAuth: GoogleConnect? = null
    var userData: UserData? = null
        private set
    var adsManager: AdsManager? = null
        private set
    /**
     * Set once rank2 falls back to MAX_RANK_FROM_STEPS. From then on, ranks come from sorted_users
     * and updateRanks no longer shifts buckets.
     */
    private var personalizedRanking = false

    fun debug(x: Int) {
        Log.d("fdf", "debug counter $x, $this")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (userData != null) HelperFuns.restartGame(this)
        MobileAds.initialize(this)
        auth = FirebaseAuth.getInstance()
        setContentView(R.layout.mainlayout)
        initializeTextSizes()
        val screenWidth = HelperFuns.getScreenWidth(this)
        val button = findViewById<PrefabButton>(R.id.waste_time_button)
        // Makes the button a square with a side of 35% of the screen width, centred because 0.325
        // + 0.35 + 0.325 = 1. At width 1080, the side is 378 px, the left margin 351 px and the
        // top margin 1188 px.
        button.layoutParams = RelativeLayout.LayoutParams(
                (screenWidth * 0.35).toInt(),
                (screenWidth * 0.35).toInt()).apply {
            leftMargin = (screenWidth * 0.325).toInt()
            topMargin = (screenWidth * 1.1).toInt()
        }
        googleAuth = GoogleConnect(this, false, 0, false)
        Settings.setSettingsOnButton(findViewById(R.id.settings_button), googleAuth!!.shouldUseGoogleConnectSignIn())

        val screenHeight = HelperFuns.getScreenHeight(this)
        // The background image is scaled to screenHeight/16 wide by screenHeight tall and repeated
        // in both directions; at height 1920, each tile is 120 x 1920.
        val bitmap = Bitmap.createScaledBitmap(
                BitmapFactory.decodeResource(this.resources, R.drawable.background), screenHeight / 16, screenHeight, false)
        findViewById<View>(R.id.parent).background = BitmapDrawable(resources, bitmap).apply {
            setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT)
        }

        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        val language: String
        // On first launch, the default language is written to preferences so later launches read
        // the stored one; the !! below relies on the key existing by then.
        if (!prefs.contains(Constants.LANGUAGE_PREF)) {
            language = Constants.LANGUAGE_DEFAULT
            with(prefs.edit()) {
                putString(Constants.LANGUAGE_PREF, language)
                apply()
            }
        }
        else language = prefs.getString(Constants.LANGUAGE_PREF, Constants.LANGUAGE_DEFAULT)!!
        GameManager.setLanguage(language)

        findViewById<TextView>(R.id.loading_text).setText(HelperFuns.getStringID(this,"loading"))
        findViewById<TextView>(R.id.welcome_text).setText(HelperFuns.getStringID(this,"welcome_text"))

        // login runs at once if consent is already recorded, otherwise only from the callback of
        // the consent prompt.
        if (Consent.hasConsented(this)) afterConsent()
        else Consent.askConsentTermAndPolicy(this) { afterConsent() }
    }

    override fun onResume() {
        super.onResume()
        isAppRunning = true
    }

    override fun onPause() {
        super.onPause()
        isAppRunning = false
    }

    override fun onStart() {
        super.onStart()
    }

    private fun afterConsent() {
        //If google auth needed, we wait and then login
        if (googleAuth!!.shouldUseGoogleConnectSignIn() && !googleAuth!!.isAccountConnected) {
            // The wait runs on a background thread that polls every 10 ms until isAccountConnected
            // turns true, so login() is then called from that thread, not from the main thread.
            object : Thread() {
                override fun run() {
                    while (true) {
                        if (googleAuth!!.isAccountConnected) break
                        sleep(10)
                    }
                    login()
                }
            }.start()
        }
        //else we login directly
        else login()
    }

    /**
     * Signs in with the stored Google credentials or anonymously, as shouldUseGoogleConnectSignIn
     * decides. On success, it starts the three reads whose results meet in initRanks. On a Google
     * failure, it tries a silent sign-in and calls itself again. On an anonymous failure, it only
     * logs and shows a toast.
     */
    internal fun login() {
        (if (googleAuth!!.shouldUseGoogleConnectSignIn()) auth.signInWithCredential(googleAuth!!.credentials) else auth.signInAnonymously())
                .addOnCompleteListener(this) { task ->
                    if (task.isSuccessful) {
                        // The greeting is shown only when the signed-in account has a non-empty
                        // email.
                        if (auth.currentUser!!.email != null && auth.currentUser!!.email != "")
                            Toast.makeText(baseContext, "Hello ${auth.currentUser!!.email}",
                                    Toast.LENGTH_SHORT).show()
                        // Crash reports are tagged with the user id, not the email.
                        Crashlytics.setUserName(auth.currentUser!!.uid)
                        // These three reads run in parallel and may finish in any order. Each
                        // fills one of time, totalPlayers or userData and then calls initRanks.
                        getTimeData()
                        getPlayersCount()
                        getUserDataOnline()
                    } else {
                        if (googleAuth!!.shouldUseGoogleConnectSignIn()) {
                            googleAuth!!.signInClient.silentSignIn()
                                    .addOnCompleteListener {
                                        if (it.isSuccessful) {
                                            // A successful silent sign-in stores the account and
                                            // retries login, which then signs in with its
                                            // credentials.
                                            googleAuth!!.account = it.result!!
                                            login()
                                        } else {
                                            Toast.makeText(baseContext, "Authentication failed. Retry...",
                                                    Toast.LENGTH_SHORT).show()
                                            // A fresh GoogleConnect is created with request code
                                            // INTENT_CHANGE_ACCOUNT, whose result onActivityResult
                                            // routes to connectAfterAccountReceived. The thread
                                            // polls every 100 ms until the credentials differ from
                                            // the earlier ones, then retries login.
                                            val prevCredential = googleAuth!!.credentials
                                            googleAuth = GoogleConnect(this, true, GoogleConnect.INTENT_CHANGE_ACCOUNT)
                                            object : Thread() {
                                                override fun run() {
                                                    while (true) {
                                                        if (prevCredential != googleAuth!!.credentials)
                                                            break
                                                        sleep(100)
                                                    }
                                                    login()
                                                }
                                            }.start()
                                        }
                                    }
                        } else {
                            Log.w("", "signInAnonymously:failure", task.exception)
                            Toast.makeText(baseContext, "Authentication failed.",
                                    Toast.LENGTH_SHORT).show()
                        }
                    }
                }
    }

    internal fun getPlayersCount() {
        val hasBeenInitialized = Pointer(false)
        val totalPlayersView = findViewById<TextView>(R.id.rank_total_players)
        // This listener stays attached. Every change to nb_players updates the count and the
        // total-players text, but the hasBeenInitialized flag lets only the first change call
        // initRanks.
        FirebaseDatabase.getInstance().reference.child("nb_players").addValueEventListener(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // The !! assumes that nb_players exists and holds an integer.
                totalPlayers = dataSnapshot.getValue(Int::class.java)!!
                totalPlayersView.text = HelperFuns.getStringID(this@MainActivity,"ranking_total_players", totalPlayers)
                if (!hasBeenInitialized.elem) {
                    initRanks()
                    hasBeenInitialized.elem = true
                }
            }

            override fun onCancelled(databaseError: DatabaseError) {
            }
        })
    }

    /**
     * Reads the user's stored time once. A user with no entry gets 0 written and used, so a new
     * account starts from 0.
     */
    internal fun getTimeData() {
        val ref = FirebaseDatabase.getInstance().reference.child(USER_DATABASE).child(auth.currentUser!!.uid)
        ref.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                time = if (dataSnapshot.exists())
                    dataSnapshot.getValue(Int::class.java)!!
                else {
                    ref.setValue(0)
                    0
                }
                initRanks()
            }

            override fun onCancelled(databaseError: DatabaseError) {
                Log.d("fdf", "babou gras time failed... $time")
            }
        })
    }

    /**
     * Reads the user's settings once and uses UNKNOWN, true and true for any missing child. It
     * then sets the consent status, builds the AdsManager from the hasAds flag and calls
     * initRanks. A user with no record gets personalized_ads written as UNKNOWN.
     */
    internal fun getUserDataOnline() {
        val ref = FirebaseDatabase.getInstance().reference.child(GoogleConnect.USER_DATA_DATABASE).child(auth.currentUser!!.uid)
        ref.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                var consent = "UNKNOWN"
                var hasAds = true
                var newsletters = true
                if (dataSnapshot.exists()) {
                    if (dataSnapshot.hasChild("personalized_ads"))
                        consent = dataSnapshot.child("personalized_ads").getValue(String::class.java)!!
                    if (dataSnapshot.hasChild("hasads"))
                        hasAds = dataSnapshot.child("hasads").getValue(Boolean::class.java)!!
                    if (dataSnapshot.hasChild("newsletters_enabled"))
                        newsletters = dataSnapshot.child("newsletters_enabled").getValue(Boolean::class.java)!!
                    userData = UserData(consent, hasAds, newsletters)
                    // The stored string must be the exact name of a ConsentStatus constant,
                    // because Kotlin's enum valueOf throws IllegalArgumentException otherwise.
                    ConsentInformation.getInstance(this@MainActivity).setConsentStatus(ConsentStatus.valueOf(consent))
                }
                else {
                    ref.child("personalized_ads").setValue("UNKNOWN")
                    userData = UserData("UNKNOWN")
                    // consent still holds its default UNKNOWN here, which matches the value just
                    // written.
                    ConsentInformation.getInstance(this@MainActivity).setConsentStatus(ConsentStatus.valueOf(consent))
                }
                adsManager = AdsManager(
                        this@MainActivity,
                        findViewById(R.id.adView1),
                        findViewById(R.id.scroll_content),
                        userData!!.hasAds()
                )
                PolicyInformation.checkAndAskPersonalized(this@MainActivity)
                initRanks()
            }

            override fun onCancelled(databaseError: DatabaseError) {
            }
        })
    }

    /**
     * Continues only once time, totalPlayers and userData are all loaded; earlier callers return
     * at the guard. It reads three buckets keyed by multiples of TIME_STEPS: the one below the
     * current bucket into rank, the current one into rank1 and the next one into rank2. A stored
     * value becomes max(MAX_RANK_FROM_STEPS, totalPlayers - value), a missing bucket gives
     * MAX_RANK_FROM_STEPS, and each callback then calls afterData.
     */
    private fun initRanks() {
        if (totalPlayers == -1 || time == -1 || userData == null) return
        val reference = FirebaseDatabase.getInstance().reference
        // Worked keys for time = 125: 125 - 50 - 25 = 50 for rank, 100 for rank1 and 150 for
        // rank2. Below TIME_STEPS there is no lower bucket, so rank is set to totalPlayers at
        // once; for example, time = 30 reads only buckets 0 and 50.
        if (time >= TIME_STEPS)
            reference.child("leaderboard").child((time - TIME_STEPS - time % TIME_STEPS).toString()).addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    rank = if (dataSnapshot.exists())
                        // Example: with totalPlayers = 10000, a stored 9000 gives max(250, 1000) =
                        // 1000, and a stored 9900 gives max(250, 100) = 250.
                        Math.max(MAX_RANK_FROM_STEPS, totalPlayers - dataSnapshot.getValue(Int::class.java)!!)
                    else MAX_RANK_FROM_STEPS
                    afterData()
                }

                override fun onCancelled(databaseError: DatabaseError) {
                }
            })
        else rank = totalPlayers
        reference.child("leaderboard").child((time - time % TIME_STEPS).toString()).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                rank1 = if (dataSnapshot.exists())
                    Math.max(MAX_RANK_FROM_STEPS, totalPlayers - dataSnapshot.getValue(Int::class.java)!!)
                else MAX_RANK_FROM_STEPS
                afterData()
            }

            override fun onCancelled(databaseError: DatabaseError) {
            }
        })
        reference.child("leaderboard").child((time + TIME_STEPS - time % TIME_STEPS).toString()).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                rank2 = if (dataSnapshot.exists())
                    Math.max(MAX_RANK_FROM_STEPS, totalPlayers - dataSnapshot.getValue(Int::class.java)!!)
                else MAX_RANK_FROM_STEPS
                // If the next bucket yields MAX_RANK_FROM_STEPS, ranking switches to the per-user
                // sorted_users value.
                if (rank2 == MAX_RANK_FROM_STEPS)
                    enablePersonalizedRanking()
                afterData()
            }

            override fun onCancelled(databaseError: DatabaseError) {
            }
        })
    }

    //After every request, we update and if all requests loaded, we do the animations
    @SuppressLint("ClickableViewAccessibility", "SetTextI18n")
    fun afterData() {
        // Up to three callbacks call this, but only a call that finds all three ranks set goes on
        // to build the screen.
        if (rank == -1 || rank1 == -1 || rank2 == -1) return
        findViewById<TextView>(R.id.settings_text).setText(HelperFuns.getStringID(this,"settings_title"))
        val screenWidth = HelperFuns.getScreenWidth(this)
        findViewById<View>(R.id.main_content).apply {
            visibility = View.VISIBLE
            // The content slides in from one screen width to the left over 500 ms and keeps its
            // final position, while the loading view is hidden with a fade.
            startAnimation(TranslateAnimation(-screenWidth.toFloat(), 0f, 0f, 0f).apply {
                duration = 500
                fillAfter = true
            })
        }
        findViewById<View>(R.id.loading).apply {
            visibility = View.GONE
            startAnimation(AlphaAnimation(1f, 0f).apply {
                duration = 500
                fillAfter = false
            })
        }
        val button = findViewById<Button>(R.id.waste_time_button)
        button.text = HelperFuns.getStringID(this,"wasting_time_button")
        val timeWastedView = findViewById<TextView>(R.id.time_wasted)
        val rankTextView = findViewById<TextView>(R.id.rank)
        val rankPercentTextView = findViewById<TextView>(R.id.rank_percent)
        val progressBar = findViewById<View>(R.id.progress_ranking)
        val sentencesView = findViewById<TextView>(R.id.box_comment_text)
        val sentenceFetcher = SentenceFetcher(this@MainActivity, time, sentencesView)
        // Interpolates linearly between rank and rank1 by the progress inside the current bucket,
        // using integer arithmetic. Example: rank 1000, rank1 800 and time 125 give 1000 - 200 *
        // 25 / 50 = 900.
        oldRank = rank - (rank - rank1) * (time % TIME_STEPS) / TIME_STEPS
        // Share of players ranked below this one: rank 900 of 10000 gives 100 - 9 = 91.0, which
        // the 0.0000 format shows as 91.0000.
        oldRankPercent = 100.0 - oldRank.toDouble() / totalPlayers * 100
        timeWastedView.text = HelperFuns.formatTime(this@MainActivity, time)
        rankTextView.text = oldRank.toString() + HelperFuns.getStringID(this,"ranking_absolute")
        rankPercentTextView.text = HelperFuns.getStringID(this,"ranking_percent_1") + DecimalFormat("0.0000").format(oldRankPercent) + HelperFuns.getStringID(this,"ranking_percent_2")
        resizeRankBar(progressBar)
        val reference = FirebaseDatabase.getInstance().reference.child(USER_DATABASE).child(auth.currentUser!!.uid)
        val scrollContent = findViewById<LockableScrollView>(R.id.scroll_content)
        // The empty click listener pairs with the performClick call on ACTION_UP; all real
        // handling happens in the touch listener.
        button.setOnClickListener { }
        // A press that lands on the button starts a Timer. On each tick, the Timer increments
        // time, saves it and refreshes the display while the finger stays over the button. Leaving
        // the button, lifting the finger, a cancel event or the app pausing runs onCancel, which
        // stops the hold.
        button.setOnTouchListener(object : View.OnTouchListener {
            // A copy in the parent's coordinates: each tick compares it with the button's margins.
            private lateinit var lastEvent: MotionEvent
            private val backgroundButton = getDrawable(R.drawable.button_large_normal)!!
            private val backgroundButtonClicked = getDrawable(R.drawable.button_large_selected)!!
            // Ends a hold. It can run on the Timer thread, so the background change is posted to
            // the UI thread. It may run more than once per hold, since both a tick and a touch
            // event can trigger it.
            private val onCancel: () -> Unit = {
                beingClicked.elem = false
                if (timer != null) timer!!.cancel()
                runOnUiThread { button.background = backgroundButton }
                scrollContent.setScrollingEnabled(true)
            }
            // True from a press that landed on the button until the next onCancel.
            private val beingClicked = Pointer(false)

            override fun onTouch(v: View, event: MotionEvent): Boolean {
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        // The copy is shifted by the view's left and top, so it stays in the
                        // parent's coordinates even if the button later moves.
                        lastEvent = MotionEvent.obtain(event).apply { offsetLocation(v.left.toFloat(), v.top.toFloat()) }
                        // Here event.x and event.y are relative to the view, so this checks that
                        // the press began on the button.
                        if (HelperFuns.isViewContained(v, event.x.toInt(), event.y.toInt())) {
                            beingClicked.elem = true
                            button.background = backgroundButtonClicked
                            scrollContent.setScrollingEnabled(false)
                            timer = Timer()
                            // Each press creates a new Timer and stores it in the activity's timer
                            // field so onCancel can cancel it. It fires at a fixed rate of
                            // Constants.MILLISECONDS_PER_SECOND, after an initial delay of the
                            // same length.
                            timer!!.scheduleAtFixedRate(object : TimerTask() {
                                override fun run() {
                                    //Not visible anymore
                                    if (!isAppRunning) {
                                        onCancel()
                                        return
                                    }
                                    // Subtracting the current margins turns lastEvent back into
                                    // button coordinates. A finger that has not moved therefore
                                    // still ends the hold if the margins have changed so that the
                                    // button is no longer under it.
                                    val params = v.layoutParams as RelativeLayout.LayoutParams
                                    if (!HelperFuns.isViewContained(v, lastEvent.x.toInt() - params.leftMargin, lastEvent.y.toInt() - params.topMargin)) {
                                        onCancel()
                                        return
                                    }
                                    // This body runs on the Timer thread, so every view change
                                    // below goes through runOnUiThread.
                                    time++
                                    askMakePermanentAccount(time)
                                    sentenceFetcher.onSecondWasted()
                                    // At each bucket boundary (time 50, 100, ...), updateRanks
                                    // shifts the cached ranks forward; between boundaries,
                                    // updateRankDisplays interpolates.
                                    if (time % TIME_STEPS == 0) updateRanks()
                                    // An interstitial is requested on every multiple of
                                    // AdsManager.INTERSTITIAL_FREQUENCY_SECONDS. adsManager is
                                    // built in getUserDataOnline, which afterData waits for
                                    // through initRanks.
                                    if (time % AdsManager.INTERSTITIAL_FREQUENCY_SECONDS == 0) adsManager!!.showInterstial()
                                    runOnUiThread {
                                        timeWastedView.text = HelperFuns.formatTime(this@MainActivity, time)
                                        updateRankDisplays()
                                        val movePair = getButtonAnimationDirection()
                                        // The two values from getButtonAnimationDirection change
                                        // on every tick. Each animation runs for 1000 ms with a
                                        // linear interpolator.
                                        val animation = MoveInBoundsAnimation(
                                                button,
                                                movePair.first,
                                                movePair.second,
                                                0,
                                                0)
                                        animation.apply {
                                            interpolator = LinearInterpolator()
                                            duration = 1000
                                        }
                                        button.startAnimation(animation)
                                    }
                                    // Every tick writes the new time; a write not confirmed within
                                    // 5 seconds opens the disconnect dialog.
                                    saveAndCheckSuccess(reference, time)
                                }
                            }, Constants.MILLISECONDS_PER_SECOND, Constants.MILLISECONDS_PER_SECOND)
                        }
                    }

                    MotionEvent.ACTION_MOVE -> {
                        // A move off the button ends a hold that started on it; moves made outside
                        // a hold only update lastEvent.
                        lastEvent = MotionEvent.obtain(event).apply { offsetLocation(v.left.toFloat(), v.top.toFloat()) }
                        if (beingClicked.elem && !HelperFuns.isViewContained(v, event.x.toInt(), event.y.toInt()))
                            onCancel()
                    }

                    MotionEvent.ACTION_UP -> {
                        lastEvent = event
                        if (beingClicked.elem) onCancel()
                        // Reports the click for accessibility, because returning true below
                        // consumes the event before the view's own click handling.
                        v.performClick()
                    }
                    MotionEvent.ACTION_CANCEL -> onCancel()
                }
                // Returning true keeps this listener receiving the rest of each gesture.
                return true
            }
        })
    }

    /**
     * Animates the rank, the percentage and the progress bar from the last shown values to the
     * current interpolated ones, then stores those as the new last shown values. It is called on
     * the UI thread by the hold tick and by enablePersonalizedRanking.
     */
    internal fun updateRankDisplays() {
        val rankTextView = findViewById<TextView>(R.id.rank)
        val rankPercentTextView = findViewById<TextView>(R.id.rank_percent)
        val progressBar = findViewById<View>(R.id.progress_ranking)
        // Until rank and rank1 are loaded, placeholder text is shown instead.
        if (rank == -1 || rank1 == -1) {
            rankTextView.text = "Rank: Loading..."
            rankPercentTextView.text = "In the top: Loading..."
            return
        }
        // Same interpolation as in afterData: rank 1000, rank1 800 and time 140 give 1000 - 200 *
        // 40 / 50 = 840.
        val rankToShow: Double = (rank - (rank - rank1) * (time % TIME_STEPS) / TIME_STEPS).toDouble()
        val animation1 = TextChangeAnimation(
                rankTextView,
                oldRank.toDouble(),
                rankToShow,
                "",
                HelperFuns.getStringID(this,"ranking_absolute"),
                0
        )
        // Stored right away, so the next tick starts from this value even though the text is still
        // animating.
        oldRank = rankToShow.toInt()
        animation1.apply {
            interpolator = LinearInterpolator()
            duration = 1000
        }
        rankTextView.startAnimation(animation1)

        // The rank text animates with 0 decimals and the percentage with 4, matching the formats
        // set in afterData.
        val percentToShow = 100.0 - rankToShow / totalPlayers * 100
        val animation2 = TextChangeAnimation(
                rankPercentTextView,
                oldRankPercent,
                percentToShow,
                HelperFuns.getStringID(this,"ranking_percent_1"),
                HelperFuns.getStringID(this,"ranking_percent_2"),
                4)
        oldRankPercent = percentToShow
        animation2.apply {
            interpolator = LinearInterpolator()
            duration = 1000
        }
        rankPercentTextView.startAnimation(animation2)
        resizeRankBar( progressBar)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the two GoogleConnect request codes are handled. login or updateGoogleConnect may
        // have replaced googleAuth, and the result goes to whichever instance is current.
        when (requestCode) {
            GoogleConnect.INTENT_LINK_ANONYMOUS -> googleAuth?.linkAnonymousAfterAccountReceived(data)
            GoogleConnect.INTENT_CHANGE_ACCOUNT -> googleAuth?.connectAfterAccountReceived(data)
        }
    }

    /**
     * Called whenever time reaches a multiple of TIME_STEPS. It moves the window up one bucket
     * (rank takes rank1, rank1 takes rank2) and reads the new next bucket into rank2; for example,
     * at time 150 it reads bucket 200. It does nothing once personalized ranking is on.
     */
    internal fun updateRanks() {
        if (!personalizedRanking) {
            rank = rank1
            rank1 = rank2
            // Until this read returns, rank2 holds the same value as rank1.
            FirebaseDatabase.getInstance().reference.child("leaderboard").child((time + TIME_STEPS - time % TIME_STEPS).toString()).addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    rank2 = if (dataSnapshot.exists())
                        Math.max(MAX_RANK_FROM_STEPS, totalPlayers - dataSnapshot.getValue(Int::class.java)!!)
                    else MAX_RANK_FROM_STEPS
                    if (rank2 == MAX_RANK_FROM_STEPS)
                        enablePersonalizedRanking()
                }

                override fun onCancelled(databaseError: DatabaseError) {
                }
            })
        }
    }

    /**
     * Turns on per-user ranking at most once. A listener that stays attached to this user's
     * sorted_users entry sets rank, rank1 and rank2 to the same value, so the interpolation gives
     * exactly that rank. A missing entry gives MAX_RANK_FROM_STEPS.
     */
    private fun enablePersonalizedRanking() {
        if (personalizedRanking) return
        var firstTime = true
        personalizedRanking = true
        FirebaseDatabase.getInstance().reference.child("sorted_users").child(FirebaseAuth.getInstance().uid!!).addValueEventListener(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                rank = if (dataSnapshot.exists()) dataSnapshot.getValue(Int::class.java)!!
                else MAX_RANK_FROM_STEPS
                rank1 = rank
                rank2 = rank
                // Only the first value other than MAX_RANK_FROM_STEPS triggers an immediate
                // refresh; later changes appear on the next hold tick.
                if (rank != MAX_RANK_FROM_STEPS && firstTime) {
                    firstTime = false
                    runOnUiThread { updateRankDisplays() }
                }
            }

            override fun onCancelled(databaseError: DatabaseError) {
            }
        })
    }

    /**
     * Writes toSave to ref and starts a 5-second timeout. A confirmed write cancels the timeout
     * and calls reconnect. If the timeout expires first, the disconnect dialog opens with a retry
     * that repeats this same call.
     */
    fun saveAndCheckSuccess(ref: DatabaseReference, toSave: Any) {
        var timeout: CountDownTimer? = null
        runOnUiThread {
            // CountDownTimer posts through a Handler on the thread that creates it, so it is built
            // on the UI thread, since this method is called from the Timer thread. With equal
            // total and interval, only onFinish does any work.
            timeout = object : CountDownTimer(5000, 5000) {
                override fun onTick(millisUntilFinished: Long) {}
                override fun onFinish() {
                    disconnect { saveAndCheckSuccess(ref, toSave) }
                }
            }.apply { start() }
        }
        ref.setValue(toSave).addOnSuccessListener {
            timeout?.cancel()
            reconnect()
        }
    }

    /**
     * Shows the disconnect dialog at most once until reconnect clears hasTimedOut. Timeouts in
     * between, and their retry actions, are dropped.
     */
    internal fun disconnect(retry: () -> Unit) {
        synchronized(hasTimedOut) {
            if (!hasTimedOut.elem) {
                hasTimedOut.elem = true
                runOnUiThread {
                    // The dialog is created once and reused, but each disconnect adds another
                    // retry button to its bottom.
                    if (dialogDisconnect == null) {
                        dialogDisconnect = PrefabDialog(this@MainActivity).apply {
                            setText(HelperFuns.getStringID(this@MainActivity, "disconnected"))
                            setCancelable(false)
                            setUniqueInstance(true)
                        }
                    }
                    // retryCalled lets only the first tap call retry. 3000 ms later, the button
                    // turns into a restart button that calls HelperFuns.restartGame.
                    val retryCalled = Pointer(false)
                    val button = PrefabButton(this@MainActivity).apply {
                        layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
                        text = HelperFuns.getStringID(this@MainActivity, "retry")
                        setOnClickListener {
                            if (!retryCalled.elem) {
                                retryCalled.elem = true
                                retry()
                                text = HelperFuns.getStringID(this@MainActivity, "retrying")
                                postDelayed({
                                    text = HelperFuns.getStringID(this@MainActivity, "restart_game")
                                    setOnClickListener { HelperFuns.restartGame(this@MainActivity) }
                                }, 3000)
                            }
                        }
                    }
                    dialogDisconnect!!.addViewBottom(button)
                    dialogDisconnect!!.show()
                }
            }
        }
    }

    /**
     * Runs after every confirmed save. If a disconnect was shown, it clears the flag and dismisses
     * the dialog, so a later timeout can show it again.
     */
    private fun reconnect() {
        synchronized(hasTimedOut) {
            if (hasTimedOut.elem) {
                hasTimedOut.elem = false
                dialogDisconnect?.cancel()
            }
        }
    }

    private fun saveRandomUsers(nbUsers: Int, beta: Int) {
        val random = Random()
        val ref = FirebaseDatabase.getInstance().reference.child(USER_DATABASE)
        for (i in 0..nbUsers)
            ref.child(UUID.randomUUID().toString()).setValue((-beta * ln(random.nextDouble())).toInt())
    }

    /**
     * Returns the pair passed to MoveInBoundsAnimation on each hold tick, in multiples of a tenth
     * of the screen width. The counter rises to 6, jumps to -6 and climbs back to 0, so the values
     * sweep up and then down. At width 1080 (steps 108), counter 3 gives (353, 461), counter 6
     * resets to -6 and gives (677, 569), and counter -1 gives (137, 29).
     */
    internal fun getButtonAnimationDirection(): Pair<Int, Int> {
        val steps = HelperFuns.getScreenWidth(this) / 10
        if (countButtonAnimation == 6) countButtonAnimation = -6
        return if (countButtonAnimation !in 0..5) {
            countButtonAnimation++
            Pair(((1 - countButtonAnimation) + 0.27) * steps, (-countButtonAnimation + 0.27) * steps).let { Pair(it.first.toInt(), it.second.toInt()) }
        } else {
            countButtonAnimation++
            Pair(((countButtonAnimation - 1) + 0.27) * steps, (countButtonAnimation + 0.27) * steps).let { Pair(it.first.toInt(), it.second.toInt()) }
        }
    }

    /**
     * Sets the ranking bar width from oldRankPercent, mapped through (e^(p^1.3) - 1) / (e - 1).
     * This sends 0 to 0 and 1 to 1 and stays below p in between. For example, p = 0.5 gives about
     * 0.29, so at width 1080 the target is 0.4843 * 1080 * 0.29, about 152 px.
     */
    private fun resizeRankBar(bar: View) {
        val percentDouble = oldRankPercent / 100
        val t = 1.3
        val exp = Math.exp(1.0)
        val percentDoubleFixed = (exp.pow(percentDouble.pow(t)) - 1) / (exp - 1)
        val resizeFormatAnimation = ResizeFormatAnimation(
                bar,
                (0.4843 * HelperFuns.getScreenWidth(this) * percentDoubleFixed).toInt(),
                -1
        )
        resizeFormatAnimation.apply {
            interpolator = LinearInterpolator()
            duration = 1000
        }
        bar.startAnimation(resizeFormatAnimation)
    }

    /**
     * Sets text sizes in pixels against a 360-pixel-wide baseline: width 1080 gives a factor of 3,
     * so the welcome text becomes 60 px.
     */
    private fun initializeTextSizes() {
        val screenWidth = HelperFuns.getScreenWidth(this)
        val aspectRatio = screenWidth / 360f
        findViewById<TextView>(R.id.welcome_text).setTextSize(TypedValue.COMPLEX_UNIT_PX, aspectRatio * 20)
        findViewById<TextView>(R.id.loading_text).setTextSize(TypedValue.COMPLEX_UNIT_PX, aspectRatio * 20)
        findViewById<TextView>(R.id.ranking_box_right_title).setTextSize(TypedValue.COMPLEX_UNIT_PX, aspectRatio * 22)
        findViewById<TextView>(R.id.time_wasted).setTextSize(TypedValue.COMPLEX_UNIT_PX, aspectRatio * 18)
        findViewById<TextView>(R.id.rank).setTextSize(TypedValue.COMPLEX_UNIT_PX, aspectRatio * 24)
        findViewById<TextView>(R.id.rank_total_players).setTextSize(TypedValue.COMPLEX_UNIT_PX, aspectRatio * 18)
        findViewById<TextView>(R.id.rank_percent).setTextSize(TypedValue.COMPLEX_UNIT_PX, aspectRatio * 18)
        findViewById<TextView>(R.id.settings_text).setTextSize(TypedValue.COMPLEX_UNIT_PX, aspectRatio * 16)
        findViewById<TextView>(R.id.box_comment_text).setTextSize(TypedValue.COMPLEX_UNIT_PX, aspectRatio * 18)
    }

    /**
     * Shows the permanent-account prompt to players not using Google sign-in when time is a
     * multiple of TIME_ASK_PERMANENT (666, 1332, ...). It is called from the Timer thread, so the
     * dialog is built through runOnUiThread.
     */
    internal fun askMakePermanentAccount(time: Int) {
        if (time % TIME_ASK_PERMANENT == 0 && !googleAuth!!.shouldUseGoogleConnectSignIn()) {
            runOnUiThread {
                PrefabDialog(this).apply {
                    setCancelable(true)
                    setText(HelperFuns.getStringID(this@MainActivity, "ask_permanent_account"))
                    setPositiveButton()
                    show()
                }
            }
        }
    }

    /**
     * Lists every state field; the debug method logs this text.
     */
    override fun toString(): String {
        return "MainActivity(time=$time, timer=$timer, hasTimedOut=$hasTimedOut, dialogDisconnect=$dialogDisconnect, totalPlayers=$totalPlayers, oldRank=$oldRank, oldRankPercent=$oldRankPercent, rank=$rank, rank1=$rank1, rank2=$rank2, isAppRunning=$isAppRunning, countButtonAnimation=$countButtonAnimation, googleAuth=$googleAuth, userData=$userData, adsManager=$adsManager, personalizedRanking=$personalizedRanking)"
    }

    /**
     * Replaces the googleAuth instance that login, onActivityResult and the hold tick consult.
     */
    fun updateGoogleConnect(newGoogleConnect: GoogleConnect) {
        googleAuth = newGoogleConnect
    }
}
