/*
 * A ScrollView whose scrolling can be switched off at runtime. setScrollingEnabled stores a flag
 * that both touch overrides check: when it is false, the view declines to start a gesture and
 * never intercepts touches, so its children still receive them.
 */
package xyz.evnera.wastedtime.custom_views

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.ScrollView

class LockableScrollView(context: Context?, attrs: AttributeSet?)
    : ScrollView(context, attrs) {
    private var isScrollable = true

    fun setScrollingEnabled(enabled: Boolean) {
        isScrollable = enabled
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        return when (ev.action) {
            // Returning false on the down event while locked means this view does not take the
            // gesture, so it gets none of the later events.
            MotionEvent.ACTION_DOWN -> isScrollable && super.onTouchEvent(ev)
            else -> super.onTouchEvent(ev)
        }
    }

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        // Don't do anything with intercepted touch events if we are not scrollable
        return isScrollable && super.onInterceptTouchEvent(ev)
    }
}
