package ai.ralvabex.app

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import stub.server.StandIn

/** Test helpers: the server stand-in on loopback, and waiting on work that ends on the main thread. */
object Kit {
    val standIn: StandIn by lazy { StandIn() }
    val url: String by lazy { standIn.start() }

    /** Runs the main looper until [done] holds, for at most [seconds]. */
    fun until(what: String, seconds: Int = 20, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    /** The first view under [root] whose text starts with [text] (or is [text], when [exact]), or null. */
    fun find(root: View, text: String, exact: Boolean = false): TextView? {
        if (root is TextView && (if (exact) root.text.toString() == text else root.text.startsWith(text))) return root
        if (root is ViewGroup) for (i in 0 until root.childCount) find(root.getChildAt(i), text, exact)?.let { return it }
        return null
    }

    /** A finger's tap at (x, y) in [v]'s own coordinates. */
    fun tap(v: View, x: Float, y: Float) {
        val t = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            val e = MotionEvent.obtain(t, t, action, x, y, 0)
            v.dispatchTouchEvent(e)
            e.recycle()
        }
    }
}
