package ai.ralvabex.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The jobs that the app offers as calls, against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class CallsTest {
    init { Prefs.server = Kit.url }

    @Test
    fun googleSignInAndGloss() {
        assertEquals("stand-in", Api.googleConfig().getString("client_id"))
        assertNull(Api.gloss("食べる"))
        Api.googleLogin("hana@example.com", false)
        assertEquals("하나", Prefs.userName)
        assertEquals("〈뜻 대역〉 たべる", Api.gloss("食べる"))
    }

    @Test
    fun wordAnalysisAsksTheServerAndFallsBackToTheDevice() {
        assertEquals("食べました", Yomi.wordAtRemote("ご飯を食べました", 4)!!.text)
        assertEquals("ごはんをたべました", Yomi.readingOfAny("ご飯を食べました"))
        Prefs.server = "http://127.0.0.1:9"
        assertEquals("食べました", Yomi.wordAtAny("ご飯を食べました", 4)!!.text)
        assertEquals("ごはんをたべました", Yomi.readingOfAny("ご飯を食べました"))
        assertEquals(listOf("ご飯" to "ごはん", "を" to null), Yomi.annotate("ご飯を"))
    }

    @Test
    fun wordsAndScenesGoToTheVocabulary() {
        Api.exchange("RB-2468")
        val id = Api.addWord("勉強", "べんきょう", "리더").getInt("id")
        assertEquals("べんきょう", Kit.standIn.words[id - 1].getString("reading"))
        val capture = Api.uploadCapture(byteArrayOf(1, 2, 3), "勉強", "べんきょう", "勉強", "android", "리더").getInt("id")
        assertEquals(capture, Kit.standIn.captures.size)
    }
}
