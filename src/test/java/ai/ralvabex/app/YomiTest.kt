/*
 * Checks Yomi's word finding in a line and its kana readings, as plain JVM tests.
 */
package ai.ralvabex.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class YomiTest {
    @Test
    fun aTapOnAnEndingWalksBackToItsKanjiWord() {
        val w = Yomi.wordAt("ご飯を食べました", 6)!!
        // Index 6 is ま; the word runs back to 食 at 3 and ends before index 8.
        assertEquals(listOf(3, 8, "食べました", "たべました"), listOf(w.start, w.end, w.text, w.reading))
    }

    @Test
    fun kanjiRunsStopAtTwelveCharactersAndEndingsAtSix() {
        assertEquals("国際連合安全保障理事会", Yomi.wordAt("国際連合安全保障理事会常任理事国です", 5)!!.text)
        assertEquals("食べさせられ", Yomi.wordAt("食べさせられなかった", 0)!!.text)
    }

    @Test
    fun particlesAndKanaFreeTextGiveNoWord() {
        // Index 2 is the particle を, and 日本語 has no kana at all.
        assertNull(Yomi.wordAt("ご飯を食べました", 2))
        assertNull(Yomi.wordAt("日本語", 0))
    }

    @Test
    fun readingsAreHiraganaAndEmptyWhenTheTextIsItsOwnReading() {
        assertEquals("", Yomi.readingOf("ひらがな"))
        assertEquals("てれびとこーひー", Yomi.readingOf("テレビとコーヒー"))
    }
}
