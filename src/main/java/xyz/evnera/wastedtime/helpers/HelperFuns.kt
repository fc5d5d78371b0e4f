package xyz.evnera.wastedtime.helpers

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.telephony.TelephonyManager
import android.text.Html
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.text.DecimalFormat
import java.util.Locale
import xyz.evnera.wastedtime.GameManager
import xyz.evnera.wastedtime.MainActivity
import xyz.evnera.wastedtime.database.Database

class HelperFuns {
    companion object {

        /**
         * The text with that ID from the local database's strings table, in the current language.
         * Each Constants.STRING_ARG_VALUE in it is replaced in turn by the next argument.
         */
        fun getStringID(context: Context, id: String, vararg args: Any): String {
            val db = Database(context)
            db.open()
            try {
                db.simpleSelectWhereQuery("Strings", "ID", id).use { cursor ->
                    require(cursor.moveToFirst()) { "No string with ID $id" }
                    var text = cursor.getString(cursor.getColumnIndexOrThrow(if (GameManager.isEnglish) "ENGLISH" else "FRENCH"))
                    for (arg in args) text = text.replaceFirst(Constants.STRING_ARG_VALUE, arg.toString())
                    return text
                }
            } finally {
                db.close()
            }
        }

        /**
         * The time as days, hours, minutes and seconds, starting from the largest unit that isn't
         * zero: 3725 gives "1 h 2 min 5 s".
         */
        fun formatTime(context: Context, seconds: Int): String {
            val units = listOf(
                Constants.SECONDS_PER_DAY to "unit_days",
                Constants.SECONDS_PER_HOUR to "unit_hours",
                Constants.SECONDS_PER_MINUTE to "unit_minutes",
                1 to "unit_seconds"
            )
            val parts = mutableListOf<String>()
            var rest = seconds
            for ((unitSeconds, unitId) in units) {
                val count = rest / unitSeconds
                rest %= unitSeconds
                if (count > 0 || parts.isNotEmpty() || unitSeconds == 1)
                    parts.add("$count ${getStringID(context, unitId)}")
            }
            return parts.joinToString(" ")
        }

        /** Evaluates numbers with + - * /, the usual precedence, unary minus and parentheses. */
        fun eval(expression: String): Double = ExpressionParser(expression).parse()

        /** Formats with exactly that many decimals: 0 gives "0", 4 gives "0.0000". */
        fun keepPrecision(decimals: Int): DecimalFormat =
            DecimalFormat(if (decimals > 0) "0." + "0".repeat(decimals) else "0")

        fun getScreenWidth(context: Context): Int = context.resources.displayMetrics.widthPixels

        fun getScreenHeight(context: Context): Int = context.resources.displayMetrics.heightPixels

        /** The activity behind the context, unwrapping context wrappers, or null. */
        fun getActivity(context: Context?): Activity? {
            var current = context
            while (current is ContextWrapper) {
                if (current is Activity) return current
                current = current.baseContext
            }
            return null
        }

        /** The SIM's country code, else the locale's. */
        fun getUserCountry(context: Context): String {
            val telephony = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
            return telephony?.simCountryIso.orEmpty().ifEmpty { Locale.getDefault().country }.uppercase(Locale.ROOT)
        }

        fun setTextHTML(textView: TextView, html: String) {
            textView.text = Html.fromHtml(html)
        }

        /** Starts MainActivity again as a new task and finishes the current activity. */
        fun restartGame(context: Context) {
            context.startActivity(Intent(context, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
            getActivity(context)?.finish()
        }

        /** The point, in the view's own coordinates, lies inside the view. */
        fun isViewContained(view: View, x: Int, y: Int): Boolean =
            x >= 0 && y >= 0 && x < view.width && y < view.height

        /** The point, in the group's coordinates, lies on one of its visible children. */
        fun isChildContained(viewGroup: ViewGroup, x: Int, y: Int): Boolean =
            (0 until viewGroup.childCount).map { viewGroup.getChildAt(it) }.any {
                it.visibility == View.VISIBLE && x >= it.left && x < it.right && y >= it.top && y < it.bottom
            }

        /**
         * A press on the view runs onPress; releasing it on the view runs onRelease (and
         * performClick when performClickOnRelease is set); sliding off or a cancelled gesture runs
         * onCancel with no click. It consumes every event, as the game's other touch listeners do.
         */
        fun createOnTouchListener(onRelease: Runnable, onCancel: Runnable, onPress: Runnable, performClickOnRelease: Boolean): View.OnTouchListener =
            object : View.OnTouchListener {
                private var beingClicked = false

                override fun onTouch(v: View, event: MotionEvent): Boolean {
                    when (event.action) {
                        MotionEvent.ACTION_DOWN -> if (isViewContained(v, event.x.toInt(), event.y.toInt())) {
                            beingClicked = true
                            onPress.run()
                        }
                        MotionEvent.ACTION_MOVE -> if (beingClicked && !isViewContained(v, event.x.toInt(), event.y.toInt())) {
                            beingClicked = false
                            onCancel.run()
                        }
                        MotionEvent.ACTION_UP -> if (beingClicked) {
                            beingClicked = false
                            onRelease.run()
                            if (performClickOnRelease) v.performClick()
                        }
                        MotionEvent.ACTION_CANCEL -> if (beingClicked) {
                            beingClicked = false
                            onCancel.run()
                        }
                    }
                    return true
                }
            }
    }
}

/** Recursive descent over sum := product (('+'|'-') product)*, product := factor (('*'|'/') factor)*. */
private class ExpressionParser(private val text: String) {
    private var pos = 0

    fun parse(): Double {
        val value = sum()
        if (peek() != null) throw IllegalArgumentException("Unexpected '${text[pos]}' in \"$text\"")
        return value
    }

    private fun peek(): Char? {
        while (pos < text.length && text[pos].isWhitespace()) pos++
        return text.getOrNull(pos)
    }

    private fun sum(): Double {
        var value = product()
        while (true) {
            when (peek()) {
                '+' -> { pos++; value += product() }
                '-' -> { pos++; value -= product() }
                else -> return value
            }
        }
    }

    private fun product(): Double {
        var value = factor()
        while (true) {
            when (peek()) {
                '*' -> { pos++; value *= factor() }
                '/' -> { pos++; value /= factor() }
                else -> return value
            }
        }
    }

    private fun factor(): Double {
        when (peek()) {
            '-' -> { pos++; return -factor() }
            '(' -> {
                pos++
                val value = sum()
                if (peek() != ')') throw IllegalArgumentException("Missing ')' in \"$text\"")
                pos++
                return value
            }
        }
        val start = pos
        while (pos < text.length && (text[pos].isDigit() || text[pos] == '.')) pos++
        if (start == pos) throw IllegalArgumentException("Number expected at $pos in \"$text\"")
        return text.substring(start, pos).toDouble()
    }
}
