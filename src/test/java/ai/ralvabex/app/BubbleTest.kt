package ai.ralvabex.app

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.view.MotionEvent
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BubbleTest {
    private val svc = Robolectric.setupService(BubbleService::class.java).also { it.onServiceConnected() }

    private fun bubbleRes() = shadowOf(svc.bubble!!.drawable).createdFromResId

    @Test
    fun bubbleFollowsItsSettingAndTheMascot() {
        assertEquals(R.drawable.bubble_cat, bubbleRes())
        Prefs.bubble = false
        Kit.until("bubble gone") { svc.bubble == null }
        Prefs.bubble = true
        Kit.until("bubble back") { svc.bubble != null }
        Mascot.choose(svc, "dog")
        Kit.until("dog bubble") { bubbleRes() == R.drawable.bubble_dog }
    }

    @Test
    fun aBubbleLetGoAtTheEdgeTucksHalfAwayOnlyWithTuckOn() {
        fun dragLeft(): Int {
            for ((action, x) in listOf(MotionEvent.ACTION_DOWN to 10f, MotionEvent.ACTION_MOVE to -500f, MotionEvent.ACTION_UP to -500f))
                svc.bubble!!.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 10f, 0))
            return Prefs.bubbleX
        }
        val size = (56 * svc.resources.displayMetrics.density).toInt()
        assertEquals(-size / 2, dragLeft())
        Prefs.bubbleTuck = false
        Kit.until("bubble back in") { (svc.bubble?.layoutParams as WindowManager.LayoutParams?)?.x == 0 }
        assertEquals(0, dragLeft())
    }

    @Test
    fun aCapturedSceneOpensPeekLayerAndClosingBringsTheBubbleBack() {
        Prefs.server = Kit.url
        Api.exchange("RB-2468")
        val reader = ApplicationInfo().apply { packageName = "jp.example.reader"; nonLocalizedLabel = "만화 리더" }
        shadowOf(svc.packageManager).installPackage(PackageInfo().apply { packageName = reader.packageName; applicationInfo = reader })
        svc.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).apply { packageName = reader.packageName })
        Kit.tap(svc.bubble!!, 10f, 10f)
        assertNull(svc.bubble)
        // Under Robolectric the capture yields no picture: it says so, and the scene is handed to the next step.
        Kit.until("failed capture") { svc.bubble != null }
        assertEquals("화면을 읽지 못했어요", ShadowToast.getTextOfLatestToast())
        svc.show(BitmapFactory.decodeStream(javaClass.getResourceAsStream("/scene.png")))
        Kit.until("overlay") { svc.peek != null }
        assertNull(svc.bubble)
        val peek = svc.peek!!
        Kit.until("layout") { peek.width > 0 }
        // 食 stands at about x 250..305, y 140..195 in the picture.
        val at = peek.toView(Rect(278, 170, 279, 171))
        Kit.tap(peek, at.left, at.top)
        Kit.until("cards") { Kit.find(peek, "食べました") != null }
        // ＋ adds the word with its line and the captured app's label, and the scene with it.
        Kit.find(peek, "＋")!!.performClick()
        Kit.until("word added") { Kit.find(peek, "✓") != null }
        val word = Kit.standIn.words.last()
        assertEquals(listOf("食べました", "만화 리더", "ご飯を食べました"), listOf(word.getString("word"), word.getString("source"), word.getString("context")))
        assertEquals(Kit.standIn.captures.size.toLong(), word.getLong("captureId"))
        Kit.find(peek, "✕")!!.performClick()
        assertNull(svc.peek)
        assertNotNull(svc.bubble)
    }
}
