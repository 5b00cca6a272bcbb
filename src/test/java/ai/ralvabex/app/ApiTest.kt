package ai.ralvabex.app

import java.io.File
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Api's rules, against replies that okhttp's MockWebServer gives. */
@RunWith(RobolectricTestRunner::class)
class ApiTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = MockWebServer().also { Prefs.server = it.url("").toString() }

    @After
    fun stop() = server.shutdown()

    private fun reply(code: Int, body: String = "", etag: String? = null) =
        server.enqueue(MockResponse().setResponseCode(code).setBody(body).apply { etag?.let { setHeader("ETag", it) } })

    private fun error(call: () -> Unit): String? = try { call(); null } catch (e: Api.ApiException) { e.message }

    @Test
    fun errorsTakeErrorThenDetailThenTheStatus() {
        reply(400, """{"error":"코드 없음","detail":"자세히"}""")
        reply(400, """{"detail":"자세히"}""")
        reply(502)
        assertEquals(listOf("코드 없음", "자세히", "서버 오류 (502)"), List(3) { error { Api.translate("x") } })
    }

    @Test
    fun a401ClearsTheSession() {
        Prefs.token = "t"
        reply(401)
        error { Api.translate("x") }
        assertNull(Prefs.token)
        Prefs.token = "t"
        reply(401)
        error { Api.candidates("x", 0, "", "", true) }
        assertNull(Prefs.token)
    }

    @Test
    fun syncKanjiAsksConditionallyOnlyWithAFileAndKeepsTheETagOnlyAfterSaving() {
        val dict = File(app.filesDir, "kanji.json")
        Prefs.dataETag = "\"old\""
        reply(200, "[]", "\"a\"")
        assertTrue(Api.syncKanji(app))
        assertNull(server.takeRequest().getHeader("If-None-Match"))
        assertEquals("\"a\"", Prefs.dataETag)
        reply(304)
        assertFalse(Api.syncKanji(app))
        assertEquals("\"a\"", server.takeRequest().getHeader("If-None-Match"))
        dict.delete(); dict.mkdir(); File(dict, "x").writeText("")   // the rename can't replace a folder
        reply(200, "[]", "\"b\"")
        assertEquals("데이터를 저장할 수 없어요.", error { Api.syncKanji(app) })
        assertEquals("\"a\"", Prefs.dataETag)
    }

    @Test
    fun googleLoginKeepsTheStoredNameWhileExchangeResetsIt() {
        Prefs.userName = "하나"
        reply(200, """{"token":"g"}""")
        Api.googleLogin("id", false)
        assertEquals("g" to "하나", Prefs.token to Prefs.userName)
        reply(200, """{"token":"c"}""")
        Api.exchange("code")
        assertEquals("c" to "", Prefs.token to Prefs.userName)
    }

    @Test
    fun logoutClearsTheSessionEvenWhenTheServerFails() {
        Prefs.token = "t"; Prefs.userName = "하나"
        reply(500)
        Api.logout()
        assertNull(Prefs.token ?: Prefs.userName)
    }

    @Test
    fun progressTakesOnlyAKnownMascot() {
        reply(200, """{"settings":{"mascot":"fox"},"cards":{}}""")
        Api.progress()
        assertEquals("cat", Prefs.mascot)
        reply(200, """{"settings":{"mascot":"dog"},"cards":{"日":{"q":"l"}}}""")
        assertEquals("l", Api.progress().getValue("日").getString("q"))
        assertEquals("dog", Prefs.mascot)
    }
}
