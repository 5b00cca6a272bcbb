/*
 * Stand-in for the app's server, which can't be had here: every endpoint that Api calls, served on
 * loopback by okhttp's MockWebServer. Word cutting and readings come from kuromoji. The meanings and
 * translations that the real server asks a language model for are plain stand-ins made from the input
 * (its reading, marked as a stand-in), and Google's sign-in is a plain stand-in that takes an account's
 * e-mail as its ID token. Accounts (login codes, names, progress cards, settings) come from
 * accounts.json beside this file; sessions, words and captures live in memory.
 *
 * Start: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=stub.server.StandInKt -Dexec.args="8787 [kanji.json]"
 */
package stub.server

import com.atilika.kuromoji.ipadic.Token
import com.atilika.kuromoji.ipadic.Tokenizer
import java.io.File
import java.net.InetAddress
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

class StandIn(
    private val kanji: File = File("src/main/assets/kanji.json"),
    accounts: File = File("stubs/server/accounts.json"),
) : Dispatcher() {
    private class Status(val code: Int, message: String) : Exception(message)

    private val server = MockWebServer().also { it.dispatcher = this }
    private val accounts = JSONArray(accounts.readText())
    private val sessions = ConcurrentHashMap<String, JSONObject>()
    private val tokenizer by lazy { Tokenizer() }
    val words = CopyOnWriteArrayList<JSONObject>()
    val captures = CopyOnWriteArrayList<ByteArray>()

    /** Listens on 127.0.0.1 (port 0: any free one) and gives the address to put in Prefs.server. */
    fun start(port: Int = 0): String {
        server.start(InetAddress.getByName("127.0.0.1"), port)
        return "http://127.0.0.1:${server.port}"
    }

    fun stop() = server.shutdown()

    override fun dispatch(request: RecordedRequest): MockResponse = try {
        route(request)
    } catch (e: Status) {
        json(JSONObject().put("error", e.message), e.code)
    }

    private fun route(r: RecordedRequest): MockResponse {
        val sid = r.getHeader("Cookie")?.split(';')?.map { it.trim() }
            ?.firstOrNull { it.startsWith("jhs_session=") }?.substringAfter('=')
        val account = sid?.let { sessions[it] }
        if (sid != null && account == null) throw Status(401, "세션이 만료됐어요. 다시 로그인해 주세요.")
        fun signedIn() = account ?: throw Status(401, "로그인이 필요해요")
        val isJson = r.getHeader("Content-Type")?.startsWith("application/json") == true
        val body = if (isJson) JSONObject(r.body.readUtf8()) else JSONObject()
        return when ("${r.method} ${r.path?.substringBefore('?')}") {
            "POST /api/jp/yomi" -> {
                val text = body.getString("text")
                val out = JSONObject().put("reading", tokenizer.tokenize(text).joinToString("") { reading(it) })
                if (body.has("index")) cut(text, body.getInt("index"), false).firstOrNull()?.let { out.put("word", it) }
                json(out)
            }
            "POST /api/jp/candidates" -> {
                val llm = body.optBoolean("llm")
                if (llm) signedIn()
                json(JSONObject().put("cands", JSONArray(cut(body.getString("text"), body.getInt("s"), llm))).put("first", 0))
            }
            "POST /api/jp/gloss" -> { signedIn(); json(JSONObject().put("ko", meaning(body.getString("text")))) }
            "POST /api/jp/translate" -> { signedIn(); json(JSONObject().put("ko", "[번역 대역] " + meaning(body.getString("text")))) }
            "POST /api/auth/exchange" -> {
                val code = body.optString("code")
                signIn(find("code", code).takeIf { code.isNotEmpty() } ?: throw Status(400, "로그인 코드가 맞지 않아요"))
            }
            "GET /api/auth/google/config" -> json(JSONObject().put("client_id", "stand-in"))
            "POST /api/auth/google/token" -> signIn(find("email", body.optString("id_token")) ?: throw Status(401, "Google 로그인에 실패했어요"))
            "POST /api/logout" -> { signedIn(); sessions.remove(sid); json(JSONObject().put("ok", true)) }
            "GET /api/kanji" -> {
                val bytes = kanji.readBytes()
                val tag = "\"" + MessageDigest.getInstance("SHA-1").digest(bytes).joinToString("") { "%02x".format(it) } + "\""
                if (r.getHeader("If-None-Match") == tag) MockResponse().setResponseCode(304)
                else MockResponse().setHeader("ETag", tag).setHeader("Content-Type", "application/json").setBody(String(bytes, Charsets.UTF_8))
            }
            "GET /api/progress" -> signedIn().let { json(JSONObject().put("cards", it.optJSONObject("cards") ?: JSONObject()).put("settings", it.optJSONObject("settings") ?: JSONObject())) }
            "POST /api/progress" -> {
                val settings = signedIn().let { a -> a.optJSONObject("settings") ?: JSONObject().also { a.put("settings", it) } }
                body.optJSONObject("settings")?.let { s -> s.keys().forEach { settings.put(it, s.get(it)) } }
                json(JSONObject().put("ok", true))
            }
            "POST /api/words" -> { signedIn(); words += body; json(JSONObject().put("id", words.size)) }
            "POST /api/captures" -> { signedIn(); captures += r.body.readByteArray(); json(JSONObject().put("id", captures.size)) }
            else -> throw Status(404, "없는 경로: ${r.path}")
        }
    }

    private fun find(key: String, value: String): JSONObject? =
        (0 until accounts.length()).map { accounts.getJSONObject(it) }.firstOrNull { it.optString(key) == value }

    private fun signIn(account: JSONObject): MockResponse {
        val token = UUID.randomUUID().toString()
        sessions[token] = account
        return json(JSONObject().put("token", token).put("name", account.getString("name")))
    }

    private fun json(o: JSONObject, code: Int = 200) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json; charset=utf-8").setBody(o.toString())

    /** Katakana reading to hiragana; an unknown word reads as itself. */
    private fun reading(t: Token): String {
        val r = t.reading?.takeIf { it != "*" && t.isKnown } ?: return t.surface
        return r.map { if (it in 'ァ'..'ヶ') it - 0x60 else it }.joinToString("")
    }

    private fun content(t: Token) = t.partOfSpeechLevel1 != "助詞" && t.partOfSpeechLevel1 != "記号"

    /**
     * Candidates around index s: the token there, that token with up to three following tokens that
     * are no particles or symbols (verb endings), and a noun with the noun before it. Longest first.
     */
    private fun cut(text: String, s: Int, llm: Boolean): List<JSONObject> {
        val toks = tokenizer.tokenize(text)
        val h = toks.indexOfFirst { s >= it.position && s < it.position + it.surface.length }
        if (h < 0 || !content(toks[h])) return emptyList()
        val spans = ArrayList<IntRange>()
        spans += h..h
        var j = h
        while (j + 1 < toks.size && j - h < 3 && content(toks[j + 1]) && toks[j + 1].partOfSpeechLevel1 != "名詞") spans += h..++j
        if (h > 0 && toks[h].partOfSpeechLevel1 == "名詞" && toks[h - 1].partOfSpeechLevel1 == "名詞") spans += h - 1..h
        return spans.sortedByDescending { toks[it.last].position + toks[it.last].surface.length - toks[it.first].position }.map { span ->
            val parts = span.map { toks[it] }
            val word = parts.joinToString("") { it.surface }
            val read = parts.joinToString("") { reading(it) }
            JSONObject().put("text", word).put("reading", read)
                .put("s", parts.first().position).put("e", parts.first().position + word.length)
                .put("kind", if (parts.size == 1) "word" else "phrase").put("src", if (llm) "llm" else "kuromoji")
                .put("ko", if (llm) meaning(word) else "")
                .put("parts", JSONArray(parts.map { p ->
                    JSONObject().put("text", p.surface).put("reading", reading(p)).put("ko", if (llm) meaning(p.surface) else "")
                }))
        }
    }

    /** The stand-in's meaning: the text's reading, marked as a stand-in (no language model here). */
    private fun meaning(text: String) = "〈뜻 대역〉 " + tokenizer.tokenize(text).joinToString("") { reading(it) }
}

fun main(args: Array<String>) {
    val standIn = if (args.size > 1) StandIn(File(args[1])) else StandIn()
    println("server stand-in: " + standIn.start(args.firstOrNull()?.toInt() ?: 8787))
}
