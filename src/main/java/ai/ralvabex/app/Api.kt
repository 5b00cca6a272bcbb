/*
 * Wraps the server's HTTP endpoints in blocking calls that build each request from Prefs.server
 * plus a path, attach the session cookie from Prefs.token, and return parsed JSON. Most calls go
 * through postJson and run, which throw ApiException carrying the server's message on failure and
 * clear Prefs.token on a 401. yomi always uses a two-second client, and candidates uses it too
 * unless llm is set. Login calls store the token and user name in Prefs, and syncKanji refreshes
 * kanji.json under an ETag kept in Prefs.
 */
package ai.ralvabex.app

import android.content.Context
import java.io.File
import java.io.IOException
import java.util.HashMap
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

/** RalvaBex 서버 클라이언트 (OkHttp). UI 스레드에서 호출하지 말 것. */
object Api {
    /**
     * Because this extends IOException, callers that catch IOException handle server error
     * responses and network failures in the same branch.
     */
    class ApiException(message: String) : IOException(message)

    /**
     * Long-timeout client used by run, syncKanji and candidates with llm set; the 60-second write
     * timeout also covers multipart capture uploads.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(40, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build()
    private val json = "application/json; charset=utf-8".toMediaType()

    /** 짧은 타임아웃(2초) 클라이언트 — 빠른 조회용 */
    private val quick = client.newBuilder()
        .connectTimeout(2, TimeUnit.SECONDS)
        .readTimeout(2, TimeUnit.SECONDS)
        .build()

    /**
     * The path is appended directly, so it must start with a slash; the token is read on every
     * build, so once a 401 clears it, later requests go out without the cookie.
     */
    private fun builder(path: String): Request.Builder =
        Request.Builder()
            .url(Prefs.server + path)
            .header("User-Agent", "RalvaBex-Android/12")
            .header("X-App-Build", "12")
            .apply { Prefs.token?.let { header("Cookie", "jhs_session=$it") } }

    /**
     * Prefers "error", then "detail"; a null, empty or non-JSON body makes the JSONObject
     * constructor throw, so an HTML 502 page yields "서버 오류 (502)".
     */
    private fun errorText(resp: Response, body: String?): String {
        val serverMsg = try {
            JSONObject(body ?: "").let { it.optString("error").ifEmpty { it.optString("detail") } }
        } catch (e: Exception) {
            ""
        }
        return serverMsg.ifEmpty { "서버 오류 (${resp.code})" }
    }

    /******** 분석 ********/

    /** 라이트 추정 (짧은 타임아웃) */
    fun yomi(text: String, index: Int?): JSONObject {
        val body = JSONObject().put("text", text)
        // A null or negative index leaves the field out, so -1 means no focus position.
        if (index != null && index >= 0) body.put("index", index)
        val req = builder("/api/jp/yomi").post(body.toString().toRequestBody(json)).build()
        val resp = quick.newCall(req).execute()
        val data = resp.body?.string() ?: ""
        if (!resp.isSuccessful) throw ApiException(errorText(resp, data))
        return JSONObject(data)
    }

    /** 파싱 후보 — 문장 + 포커스 오프셋. llm=true면 긴 타임아웃 클라이언트 사용 */
    fun candidates(text: String, s: Int, before: String, after: String, llm: Boolean): JSONObject {
        val body = JSONObject()
            .put("text", text).put("s", s)
            .put("before", before).put("after", after).put("llm", llm)
        // With llm set the request can wait up to 40 seconds for a read instead of 2.
        val c = if (llm) client else quick
        val req = builder("/api/jp/candidates").post(body.toString().toRequestBody(json)).build()
        val resp = c.newCall(req).execute()
        val data = resp.body?.string() ?: ""
        // The token is cleared before the failure is thrown, so the caller sees the exception and
        // the session is already dropped.
        if (resp.code == 401) Prefs.token = null
        if (!resp.isSuccessful) throw ApiException(errorText(resp, data))
        return JSONObject(data)
    }

    /******** 번역 ********/

    /** 단어 한국어 뜻 — 로그인 필요. 실패하면 null */
    fun gloss(word: String): String? {
        // Returns null without any network call when logged out; server errors, including a 401,
        // and an empty "ko" also give null.
        if (!Prefs.isLoggedIn()) return null
        return try {
            val body = JSONObject().put("text", word)
            val ko = postJson("/api/jp/gloss", body).optString("ko", "")
            ko.ifEmpty { null }
        } catch (e: Exception) {
            null
        }
    }

    /** 전체 번역 */
    fun translate(text: String): String {
        val body = JSONObject().put("text", text)
        // A missing "ko" field gives an empty string, but HTTP failures still throw.
        return postJson("/api/jp/translate", body).optString("ko", "")
    }

    /******** 인증 ********/

    fun googleConfig(): JSONObject {
        val req = builder("/api/auth/google/config").build()
        // Only the body text from run's pair is used.
        return JSONObject(run(req).second)
    }

    /** Google ID 토큰을 서버에 넘겨 세션 토큰 획득 */
    fun googleLogin(idToken: String, link: Boolean) {
        val body = JSONObject().put("id_token", idToken).put("link", link)
        val data = postJson("/api/auth/google/token", body)
        // The stored token is replaced only by a non-empty value; a missing name keeps the current
        // userName, or "" when there is none.
        data.optString("token").takeIf { it.isNotEmpty() }?.let { Prefs.token = it }
        Prefs.userName = data.optString("name", Prefs.userName ?: "")
    }

    /** 로그인 코드를 세션 토큰으로 교환 */
    fun exchange(code: String) {
        val body = JSONObject().put("code", code)
        val data = postJson("/api/auth/exchange", body)
        data.optString("token").takeIf { it.isNotEmpty() }?.let { Prefs.token = it }
        // Unlike googleLogin, a missing name resets userName to "".
        Prefs.userName = data.optString("name", "")
    }

    fun logout() {
        try {
            run(builder("/api/logout").post("{}".toRequestBody(json)).build())
        } catch (e: Exception) {
            // 로그아웃은 로컬 세션 정리가 목적 — 서버 호출 실패해도 진행
        }
        // Local state is cleared only after the server call, because builder reads Prefs.token and
        // clearing it first would send the logout without the session cookie.
        Prefs.token = null
        Prefs.userName = null
    }

    /******** 사전 동기화 ********/

    /**
     * /api/kanji ETag 기반 동기화. 임시파일→rename 교체.
     * @return true=새 데이터 수신, false=304(변경 없음)
     */
    fun syncKanji(ctx: Context): Boolean {
        val req = builder("/api/kanji").apply {
            val etag = Prefs.dataETag
            val dict = File(ctx.filesDir, "kanji.json")
            // Both conditions are needed: if kanji.json was deleted, a stored ETag alone could
            // bring back a 304 and leave no dictionary file.
            if (etag != null && dict.exists()) {
                header("If-None-Match", etag)
            }
        }.build()
        // use closes the response on every path, including the early 304 return and the thrown
        // errors.
        client.newCall(req).execute().use { resp ->
            if (resp.code == 304) return false
            if (resp.code == 401) {
                Prefs.token = null
                throw ApiException("세션이 만료됐어요. 다시 로그인해 주세요.")
            }
            if (!resp.isSuccessful) throw ApiException(errorText(resp, resp.body?.string()))
            val bytes = resp.body?.bytes() ?: throw ApiException("빈 응답")
            val tmp = File(ctx.filesDir, "kanji.json.tmp")
            // Writing to a temporary file and then renaming it leaves the previous kanji.json in
            // place if the write fails partway.
            tmp.writeBytes(bytes)
            val target = File(ctx.filesDir, "kanji.json")
            if (!tmp.renameTo(target)) {
                throw ApiException("데이터를 저장할 수 없어요.")
            }
            // Saved only after a successful rename, so a failed save keeps the old ETag and the
            // next sync downloads again; a response without an ETag stores null, so the next
            // request is unconditional.
            Prefs.dataETag = resp.header("ETag")
            return true
        }
    }

    /******** 단어장 ********/

    /** 서버 진도 가져오기. settings의 mascot도 함께 적용 */
    fun progress(): Map<String, JSONObject> {
        val req = builder("/api/progress").build()
        val obj = JSONObject(run(req).second)
        obj.optJSONObject("settings")?.let { s ->
            s.optString("mascot").takeIf { it in Mascot.ALL && it != Prefs.mascot }?.let { Prefs.mascot = it }
        }
        // A missing "cards" object gives an empty map; a card whose value is not an object makes
        // getJSONObject throw.
        val cards = obj.optJSONObject("cards") ?: JSONObject()
        val map = HashMap<String, JSONObject>()
        val keys = cards.keys()
        while (keys.hasNext()) {
            val k = keys.next()
            map[k] = cards.getJSONObject(k)
        }
        return map
    }

    /** 설정을 서버 settings 블롭에 저장(빈 cards와 함께 전송) */
    fun saveSettings(settings: Map<String, Any>) {
        val obj = JSONObject()
        settings.forEach { (k, v) -> obj.put(k, v) }
        // Settings are posted to the same endpoint as progress, with an empty cards object
        // alongside them.
        val body = JSONObject().put("cards", JSONObject()).put("settings", obj)
        postJson("/api/progress", body)
    }

    /** 스캔 결과(캡처) 업로드. addWord면 단어장 추가도 요청 */
    fun uploadCapture(
        jpeg: ByteArray, word: String, reading: String, kanji: String,
        source: String, app: String, addWord: Boolean = true,
    ): JSONObject {
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("kanji", kanji)
            .addFormDataPart("word", word)
            .addFormDataPart("reading", reading)
            .addFormDataPart("source", source)
            .addFormDataPart("app", app)
            .addFormDataPart("add_word", if (addWord) "1" else "0")
            .addFormDataPart("file", "scene.jpg", jpeg.toRequestBody("image/jpeg".toMediaType()))
            .build()
        val req = builder("/api/captures").post(body).build()
        return JSONObject(run(req).second)
    }

    /** 캡처 없이 단어장 추가 */
    fun addWord(word: String, reading: String, source: String): JSONObject {
        val body = JSONObject().put("word", word).put("reading", reading).put("source", source)
        return postJson("/api/words", body)
    }

    /** 후보를 파츠·뜻까지 그대로 저장 */
    fun addWord(c: Cand, source: String, context: String, captureId: Long?): JSONObject {
        val parts = JSONArray()
        // Each part is sent with its text, reading and Korean meaning, in the order of c.parts.
        for (p in c.parts) parts.put(JSONObject().put("text", p.text).put("reading", p.reading).put("ko", p.ko))
        val body = JSONObject()
            .put("word", c.text).put("reading", c.reading).put("meaning", c.ko).put("source", source)
            .put("kind", c.kind).put("parts", parts).put("context", context)
        // captureId is left out when null, so a word with no capture is stored without that link.
        if (captureId != null) body.put("captureId", captureId)
        return postJson("/api/words", body)
    }

    /******** 내부 ********/

    /** 요청 실행. 401이면 토큰 삭제, 실패 응답이면 ApiException */
    private fun run(req: Request): Pair<Response, String> {
        val resp = client.newCall(req).execute()
        // The body is read before the status check so errorText can parse it; a null body becomes
        // "" in the returned pair.
        val data = resp.body?.string()
        if (resp.code == 401) Prefs.token = null
        if (!resp.isSuccessful) throw ApiException(errorText(resp, data))
        // The returned Response has already had its body read, so callers use only the string.
        return resp to (data ?: "")
    }

    private fun postJson(path: String, body: JSONObject): JSONObject {
        // Serializes the body as UTF-8 JSON and parses the reply, so an empty or non-JSON success
        // body throws JSONException.
        val req = builder(path)
            .post(body.toString().toRequestBody(json))
            .build()
        return JSONObject(run(req).second)
    }
}
