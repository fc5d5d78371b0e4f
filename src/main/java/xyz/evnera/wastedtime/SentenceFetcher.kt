/*
 * Shows a sentence from the local database that fits the current wasted time in a TextView, and
 * swaps in another once that sentence's duration runs out. The constructor pads the view and shows
 * the first sentence at once. Each onSecondWasted call advances the time and counts down
 * secondsBeforeSwitch. When the countdown reaches zero, fetchSentence queries again. Brace
 * placeholders are filled in with the current time and rounded before display, and every later
 * swap slides the old text out to the right and the new text in from the left.
 */
package xyz.evnera.wastedtime

import android.app.Activity
import android.database.DatabaseUtils
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.TranslateAnimation
import android.widget.TextView
import xyz.evnera.wastedtime.database.Database
import xyz.evnera.wastedtime.helpers.HelperFuns
import java.util.regex.Pattern
import kotlin.math.pow
import kotlin.math.round

/**
 * time counts wasted seconds, and onSecondWasted raises it by one per call; the constructor shows
 * a sentence, so it touches the view when it runs.
 */
class SentenceFetcher(
    private val activity: Activity,
    private var time: Int,
    private val textView: TextView
) {
    /**
     * Set from the row's duration, or 10 when no row matches; fetchSentence runs when a countdown
     * from a positive value reaches zero.
     */
    private var secondsBeforeSwitch : Int = 0
    /**
     * Keeps the raw text with its braces, so the next query can skip a row with identical content
     * and a swap shows different text.
     */
    private var currentSentence : String = ""
    companion object {
        /**
         * The leading .* is greedy, so group 1 starts at the last '{' and ends at the last '}'
         * after it; placeholders are therefore filled from the end of the sentence backwards.
         */
        val PATTERN_FUNCTIONS: Pattern = Pattern.compile(".*(\\{.*\\}).*")
    }

    init {
        // Padding is 5% of the screen width on each side.
        val textViewPadding = (HelperFuns.getScreenWidth(activity) * 0.05).toInt()
        textView.setPadding(textViewPadding, 0, textViewPadding,0)
        fetchSentence(true)
    }

    // IMPORTANT: this function is for testing all the TimeSentences and iterate over them.
    private fun testAll(){
        // Shows every other sentence for one second each on a background thread, posting only the
        // text change to the UI thread.
        val db = Database(activity)
        db.open()
        val englishOrFrench = if (GameManager.isEnglish) "ENGLISH" else "FRENCH"
        val cursor = db.complexQuery("""
            |SELECT duration, $englishOrFrench as content
            |FROM TimeSentences
            |WHERE $englishOrFrench != ${DatabaseUtils.sqlEscapeString(currentSentence)};
        """.trimMargin())

        val th = Thread(Runnable {
            // A new cursor sits before the first row, so the first moveToNext reads that row.
            while (cursor.moveToNext()) {
                val duration = cursor.getInt(cursor.getColumnIndex("duration"))
                secondsBeforeSwitch = duration
                currentSentence = cursor.getString(cursor.getColumnIndex("content"))
                var sentenceWithArgs = currentSentence
                // replacing arguments
                while (true) {
                    val matcher = PATTERN_FUNCTIONS.matcher(sentenceWithArgs)
                    if (!matcher.find())
                        break

                    val arg = matcher.group(1)!!

                    // retrieve the number of decimals and remove it from arg.
                    val sepPos = arg.indexOf('|')
                    // The text between '|' and the closing brace must be an integer, or toInt
                    // throws.
                    val decs = if (sepPos == -1) 0 else arg.substring(sepPos + 1, arg.length - 1).toInt()
                    val expression = arg.substring(1, if (sepPos == -1) arg.length - 1 else sepPos)

                    val expressionWithTime = expression.replace("time", time.toString())
                    val value = HelperFuns.eval(expressionWithTime)
                    // do rounding with basic maths.
                    val base10DecsMult = 10.0.pow(decs.toDouble())
                    sentenceWithArgs = sentenceWithArgs.replace(arg, HelperFuns.keepPrecision(decs).format(round(value * base10DecsMult) / base10DecsMult))
                }
                activity.runOnUiThread { textView.text = sentenceWithArgs }
                Thread.sleep(1000)
            }
            cursor.close()
            db.close()
        })
        th.start()
    }

    // fetch a sentence for the current wasted time.
    private fun fetchSentence(onInit: Boolean) {
        val db = Database(activity)
        db.open()
        val englishOrFrench = if (GameManager.isEnglish) "ENGLISH" else "FRENCH"
        val cursor = db.complexQuery("""
            |SELECT duration, $englishOrFrench as content
            |FROM TimeSentences
            |WHERE $time >= minTime
            |AND $time <= maxTime
            |AND $englishOrFrench != ${DatabaseUtils.sqlEscapeString(currentSentence)}
            |ORDER BY RANDOM() 
            |LIMIT 1;
        """.trimMargin())
        // moveToFirst returns false when no row has time within [minTime, maxTime], so the
        // fallback text is used.
        if(cursor.moveToFirst()) {
            secondsBeforeSwitch = cursor.getInt(cursor.getColumnIndex("duration"))
            currentSentence = cursor.getString(cursor.getColumnIndex("content"))
        } else {
            secondsBeforeSwitch = 10
            currentSentence = HelperFuns.getStringID(activity, "bug_no_sentence")
        }
        var sentenceWithArgs = currentSentence
        // replacing arguments
        while (true){
            // Each pass replaces one placeholder, and the loop ends once no "{...}" remains.
            val matcher = PATTERN_FUNCTIONS.matcher(sentenceWithArgs)
            if (!matcher.find())
                break

            val arg = matcher.group(1)!!

            // retrieve the number of decimals and remove it from arg.
            val sepPos = arg.indexOf('|')
            // "{time/60|1}" gives decs 1 and expression "time/60"; with time 150 that is 2.5.
            val decs = if(sepPos == -1) 0 else arg.substring(sepPos+1, arg.length-1).toInt()
            val expression = arg.substring(1, if(sepPos == -1) arg.length-1 else sepPos)

            // Every occurrence of "time" in the expression is replaced, including one inside a
            // longer word.
            val expressionWithTime = expression.replace("time", time.toString())
            val value = HelperFuns.eval(expressionWithTime)
            // do rounding with basic maths.
            val base10DecsMult = 10.0.pow(decs.toDouble())
            // If eval returns 21.428 with decs 1, 214.28 rounds to 214, giving 21.4; replace swaps
            // every identical placeholder at once.
            sentenceWithArgs = sentenceWithArgs.replace(arg, HelperFuns.keepPrecision(decs).format(round(value * base10DecsMult) / base10DecsMult))
        }
        // The first sentence appears without animation; later ones are set only when the slide-out
        // ends, so the change happens off-screen.
        if (onInit) {
            textView.text = sentenceWithArgs
        } else {
            slideMiddleToRight(textView).setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationRepeat(animation: Animation) {
                }
                override fun onAnimationEnd(animation: Animation) {
                    textView.text = sentenceWithArgs
                    slideLeftToMiddle(textView)
                }
                override fun onAnimationStart(animation: Animation) {
                }
            })
        }

        // Closing here is fine because the listener captures only the finished string.
        cursor.close()
        db.close()
    }

    fun onSecondWasted() {
        // Time advances before the countdown, so a fetch triggered here uses the new time; with a
        // duration of 3, the third call fetches.
        time++
        secondsBeforeSwitch--
        if (secondsBeforeSwitch == 0)
            fetchSentence(false)
    }

    private fun slideMiddleToRight(view: View, duration:Int = 500): Animation {
        view.visibility = View.VISIBLE
        val animate = TranslateAnimation(
            0f,  // fromXDelta
            view.width.toFloat(),  // toXDelta
            0f,  // fromYDelta
            0f
        )
        animate.duration = duration.toLong()
        // fillAfter holds the view shifted right until slideLeftToMiddle starts, so the old text
        // stays hidden.
        animate.fillAfter = true
        activity.runOnUiThread { view.startAnimation(animate) }
        return animate
    }

    private fun slideLeftToMiddle(view: View, duration:Int = 500) {
        // The true argument makes both translations share one interpolator.
        val allAnimation = AnimationSet(true)
        view.visibility = View.VISIBLE

        // The first slide overshoots the resting place by 1% of the width, then the second
        // animation settles it back over 60 ms.
        val dist = 0.01f

        val animLeftToRight = TranslateAnimation(
            -view.width.toFloat(),  // fromXDelta
            view.width * dist,  // toXDelta
            0f,  // fromYDelta
            0f
        )
        animLeftToRight.duration = duration.toLong()
        animLeftToRight.fillAfter = true
        allAnimation.addAnimation(animLeftToRight)

        val animRightToMid = TranslateAnimation(
            view.width * dist,  // fromXDelta
            0f,  // toXDelta
            0f,  // fromYDelta
            0f
        )
        animRightToMid.duration = 60
        animRightToMid.fillAfter = true
        // The offset delays the settle-back until the main slide has finished.
        animRightToMid.startOffset = duration.toLong()

        allAnimation.addAnimation(animRightToMid)
        activity.runOnUiThread { view.startAnimation(allAnimation) }
    }


}
