package ai.ralvabex.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Rect
import android.view.View
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** PeekLayer over a picture with the OCR lines given to it, against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class PeekTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * Eight 70-pixel character boxes from x 40, one per character of ご飯を食べました.
     */
    private val line = Ocr.Line("ご飯を食べました", Rect(40, 100, 600, 160), (0 until 8).map { Rect(40 + 70 * it, 100, 110 + 70 * it, 160) })
    private var closed = 0
    private val peek = PeekLayer(activity, Bitmap.createBitmap(640, 900, Bitmap.Config.ARGB_8888), listOf(line), "리더") { closed++ }

    /**
     * A null token starts each test logged out, and layout must finish before toView can map
     * picture points.
     */
    init {
        Prefs.token = null
        Prefs.server = Kit.url
        activity.setContentView(peek)
        Kit.until("layout") { peek.width > 0 }
    }

    @After
    fun dispose() = peek.dispose()

    /** Taps the picture's point (x, y). */
    private fun tapAt(x: Int, y: Int) = peek.toView(Rect(x, y, x + 1, y + 1)).let { Kit.tap(peek, it.left, it.top) }

    /**
     * x 285 falls in the box from 250 to 320, character 3, which is 食.
     */
    private fun tapFood() = tapAt(285, 130)

    /**
     * The sheet holding the cards is the parent of the line-translation button.
     */
    private fun sheet(): View = Kit.find(peek, "문장 번역")!!.parent as View

    @Test
    fun aTapShowsTheServersCandidatesAndEmptyTapsCloseCardsThenTheOverlay() {
        tapFood()
        Kit.until("cards") { Kit.find(peek, "食べました  たべました") != null }
        assertNotNull(Kit.find(peek, "2학년"))      // the kanji card of 食
        assertNull(Kit.find(peek, "뜻을"))          // logged out: no meaning is awaited
        Kit.find(peek, "食べ", exact = true)!!.performClick()    // another candidate
        assertNotNull(Kit.find(peek, "食べ  たべ"))
        // An empty tap first hides only the cards; the second one closes the overlay.
        tapAt(300, 20)
        assertEquals(View.GONE, (sheet().parent as View).visibility)
        assertEquals(0, closed)
        tapAt(300, 20)
        assertEquals(1, closed)
        Kit.find(peek, "✕")!!.performClick()
        assertEquals(2, closed)
    }

    @Test
    fun withTheServerDownTheDeviceCutsTheWord() {
        Prefs.server = "http://127.0.0.1:9"
        tapFood()
        Kit.until("local card") { Kit.find(peek, "食べました  たべました") != null }
    }

    @Test
    fun loggedInTheLlmCandidatesReplaceTheQuickOnesAndTheLineIsTranslated() {
        Api.exchange("RB-2468")
        tapFood()
        Kit.until("meaning") { Kit.find(peek, "〈뜻 대역〉 たべました") != null }
        Kit.find(peek, "문장 번역")!!.performClick()
        Kit.until("translation") { Kit.find(peek, "[번역 대역] 〈뜻 대역〉 ごはんをたべました") != null }
    }

    @Test
    fun loggedInTheCardsSayWhenTheLlmCandidatesFail() {
        val server = MockWebServer()
        // Answers the first request with one quick candidate and the next with 502, which the test
        // expects the meaning request to get.
        server.enqueue(MockResponse().setBody("""{"cands":[{"text":"食べ","reading":"たべ","s":3,"e":5,"src":"kuromoji"}],"first":0}"""))
        server.enqueue(MockResponse().setResponseCode(502))
        Prefs.server = server.url("").toString()
        Prefs.token = "t"
        tapFood()
        Kit.until("failure") { Kit.find(peek, "뜻을 받지 못했어요") != null }
        assertEquals("서버 오류 (502)", ShadowToast.getTextOfLatestToast())
        server.shutdown()
    }

    @Test
    fun aKanjiTapOpensItsPageAndClosesTheOverlay() {
        tapFood()
        Kit.until("kanji card") { Kit.find(peek, "2학년") != null }
        (Kit.find(peek, "食", exact = true)!!.parent as View).performClick()
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        // The kanji goes into the path percent-encoded as UTF-8.
        assertEquals(Kit.url + "/kanji/%E9%A3%9F", opened.dataString)
        assertTrue(opened.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        assertEquals(1, closed)
    }
}
