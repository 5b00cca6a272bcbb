package ai.ralvabex.app

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * 한자 사전 — kanji.json(동기화된 파일 또는 앱 번들).
 */
object Dict {
    private lateinit var app: Context

    @Volatile var count: Int = 0
        private set

    @Volatile private var byCode: Map<Int, Kanji> = emptyMap()
    @Volatile var sourceName: String = "없음"
        private set

    /** 진행도. 한자 j → 진행 객체(q/reps/iv/…). */
    @Volatile var progress: Map<String, JSONObject> = emptyMap()

    fun init(ctx: Context) {
        app = ctx.applicationContext
        // Loading runs off the caller's thread. Until it finishes, lookups find nothing and count
        // is 0.
        Thread { reload() }.start()
    }

    @Synchronized
    fun reload() {
        // 동기화된 사전 파일이 있으면 그것, 없으면 앱에 번들된 것.
        val synced = File(app.filesDir, "kanji.json")
        // The synced file is used only if it parses to a non-empty array. Otherwise the bundled
        // asset is tried.
        if (synced.exists() && load(synced.readText())) {
            sourceName = "서버에서 동기화"
            return
        }
        try {
            val txt = app.assets.open("kanji.json").bufferedReader(Charsets.UTF_8).readText()
            if (load(txt)) { sourceName = "앱 내장"; return }
        } catch (e: Exception) { /* 번들도 없으면 사전 없음 */ }
        sourceName = "없음"
    }

    private fun readings(a: JSONArray?): List<Reading> {
        if (a == null) return emptyList()
        return (0 until a.length()).map {
            val o = a.getJSONObject(it)
            val ja = o.optJSONArray("ex") ?: JSONArray()
            Reading(
                o.optString("r"),
                o.optBoolean("sp"),
                o.optBoolean("hg"),
                (0 until ja.length()).map { j -> ja.getString(j) }
            )
        }
    }

    private fun load(txt: String): Boolean {
        // A bad or empty array, or a bad entry in it, returns false and leaves the current map
        // untouched.
        val arr = try { JSONArray(txt) } catch (e: Exception) { return false }
        if (arr.length() == 0) return false
        val m = HashMap<Int, Kanji>(arr.length() * 2)
        try {
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                val k = Kanji(
                    j = o.optString("j"),
                    k = o.optString("k"),
                    g = o.optInt("g"),
                    e = o.optString("e"),
                    h = o.optString("h"),
                    n = o.optString("n"),
                    t = o.optString("t"),
                    on = readings(o.optJSONArray("on")),
                    kun = readings(o.optJSONArray("kun"))
                )
                // The headword always takes its code point. Alternate forms below only fill free
                // slots.
                k.j.codePoints().findFirst().ifPresent { m[it] = k }
                // k를 '/'로 나눈 각 글자도, 이미 등록된 글자가 아니면 같은 한자로 찾게 한다.
                for (part in k.k.split('/')) {
                    part.codePoints().findFirst().ifPresent { if (!m.containsKey(it)) m[it] = k }
                }
            }
        } catch (e: Exception) { return false }
        // 이체자 쌍: 한쪽만 사전에 있으면 다른 쪽도 같은 한자로 잇는다.
        listOf("\ud842\udf9f" to "\u53f1", "\u525d" to "\u5265", "\u5861" to "\u586b", "\u9830" to "\u982c").forEach { (variant, base) ->
            val v = variant.codePointAt(0); val b = base.codePointAt(0)
            // The pair is linked in either direction, but an existing entry is never replaced.
            m[b]?.let { if (!m.containsKey(v)) m[v] = it }
            m[v]?.let { if (!m.containsKey(b)) m[b] = it }
        }
        // The whole map is swapped in one assignment, so readers see the old map or the new one.
        // count is the array size, not the map size, which includes alternates.
        byCode = m; count = arr.length()
        return true
    }

    // 코드포인트로 한자를 찾는다.
    fun get(cp: Int): Kanji? = byCode[cp]

    /**
     * 텍스트에서 사전 글자를 등장 순으로 뽑는다. limit개만 담고 전체 개수를 함께 돌려준다.
     */
    fun lookup(text: String, limit: Int = 12): Pair<List<Kanji>, Int> {
        val seen = HashSet<String>()
        val out = ArrayList<Kanji>()
        text.codePoints().forEach { cp ->
            val k = byCode[cp] ?: return@forEach
            // Dedupe by headword, so two forms of one kanji yield one item.
            if (seen.add(k.j)) out.add(k)
        }
        // The total comes before the limit. With 15 distinct kanji this returns 12 items and 15.
        return Pair(out.take(limit), out.size)
    }

    /** 진행도 한 줄. 로그인하지 않았으면 null. */
    fun progressLine(k: Kanji): String? {
        if (!Prefs.isLoggedIn()) return null
        val p = progress[k.j] ?: return "미학습"
        val reps = p.optInt("reps", 0)
        return if (p.optString("q") == "l") {
            "학습 중 · ${reps}회"
        } else {
            // iv is truncated, so 20.9 becomes 20 and still shows as reviewing.
            val iv = p.optDouble("iv", 0.0).toInt()
            if (iv >= 21) "숙달 · 간격 ${iv}일" else "복습 중 · 간격 ${iv}일"
        }
    }
}
