/*
 * Checks Kanji grade names, Mascot.choose and the Diag log file in the app's files directory.
 */
package ai.ralvabex.app

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Kanji, Mascot and Diag. */
@RunWith(RobolectricTestRunner::class)
class SmallPartsTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun gradeNames() {
        // Grades 0, 3, 8 and 9 cover the four kinds of name, the first being empty.
        val names = listOf(0, 3, 8, 9).map { Kanji("日", "", it, "", "", "", "", emptyList(), emptyList()).gradeName }
        assertEquals(listOf("", "3학년", "중학 이상", "상용 외"), names)
    }

    @Test
    fun chooseIgnoresUnknownAndRepeatedMascots() {
        Diag.clear()
        Mascot.choose(app, "fox")
        Mascot.choose(app, "cat")
        assertEquals("cat", Prefs.mascot)
        // Neither the unknown fox nor cat, already the mascot, leaves a 마스코트 line in the log.
        assertFalse(Diag.tail().contains("마스코트"))
    }

    @Test
    fun theLogKeepsItsTailClearsAndTrimsPast300000Bytes() {
        Diag.clear()
        Diag.log("하나"); Diag.log("둘")
        assertTrue(Diag.tail(1).endsWith(" 둘") && !Diag.tail(1).contains("하나"))
        File(app.filesDir, "ralvabex.log").writeText("x".repeat(300_001))
        Diag.log("끝")
        // Logging onto a file past 300000 bytes cuts it to about half, the new line included.
        assertTrue(File(app.filesDir, "ralvabex.log").length() in 150_000..150_100)
        Diag.clear()
        assertEquals("", Diag.tail())
    }
}
