package ai.ralvabex.app

import android.graphics.BitmapFactory
import android.graphics.Rect
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class OcrTest {
    /**
     * Each character gets a 40-pixel square at x = 40·i: line("日本語", 0) has box (0, 0, 120, 40)
     * and character boxes starting at x 0, 40 and 80.
     */
    private fun line(text: String, top: Int) = Ocr.Line(text, Rect(0, top, 40 * text.length, top + 40), text.indices.map { Rect(40 * it, top, 40 * it + 40, top + 40) })

    @OptIn(DelicateCoroutinesApi::class)
    @Test
    fun recognizeReadsBothLinesWithTheirBoxes() {
        var lines: List<Ocr.Line>? = null
        GlobalScope.launch(Dispatchers.Unconfined) { lines = Ocr.recognize(BitmapFactory.decodeStream(javaClass.getResourceAsStream("/scene.png"))) }
        Kit.until("OCR") { lines != null }
        val (first, second) = lines!!
        assertEquals("日本語を勉強する", first.text)
        assertEquals("ご飯を食べました", second.text)
        assertTrue(first.box.top in 30..60 && first.box.bottom in 80..110 && second.box.top in 125..160)
        assertEquals(second to 3, Ocr.charAt(lines!!, 278, 170))
    }

    @Test
    fun charAtTakesTheNearestLineAndSnapsToTheNearestCharacter() {
        val up = line("日本語", 0); val down = line("ご飯", 46)
        assertEquals(up to 1, Ocr.charAt(listOf(up, down), 60, 30))
        // y 45 is 5 below up's bottom but 1 above down's top, so down is nearer; x 20 is in its
        // first box.
        assertEquals(down to 0, Ocr.charAt(listOf(up, down), 20, 45))
        assertEquals(up to 2, Ocr.charAt(listOf(up, down), 125, 20))
        // y 200 is far from both lines, so no line is taken at all.
        assertNull(Ocr.charAt(listOf(up, down), 60, 200))
    }

    @Test
    fun hitFallsBackToTheLineBoxPastTheCharacterBoxes() {
        val l = line("日本語", 0)
        assertEquals(Rect(40, 0, 120, 40), Ocr.hit(l, Yomi.Word(1, 3, "本語", "ほんご")).rect)
        // Index 3 has no character box in a three-character line, so the line box is used.
        assertEquals(l.box, Ocr.hit(l, Yomi.Word(3, 4, "x", "x")).rect)
    }
}
