package ai.ralvabex.app

import org.json.JSONArray
import org.json.JSONObject

/**
 * 단어 후보 하나. [s,e)는 줄 안의 범위, parts는 이루는 형태소들, src는 출처("local"은 기기 안 분석).
 */
class Cand(
    val text: String,
    val reading: String,
    val ko: String,
    val kind: String,
    val parts: List<Part>,
    val s: Int,
    val e: Int,
    val src: String,
) {
    class Part(val text: String, val reading: String, val ko: String)

    companion object {
        /** 서버 후보 응답 {cands: [...], first} → (후보들, 먼저 보일 후보 번호). */
        fun parse(o: JSONObject): Pair<List<Cand>, Int> {
            val a = o.optJSONArray("cands") ?: JSONArray()
            val list = (0 until a.length()).map { i ->
                val c = a.getJSONObject(i)
                val p = c.optJSONArray("parts") ?: JSONArray()
                val parts = (0 until p.length()).map { j ->
                    p.getJSONObject(j).let { Part(it.optString("text"), it.optString("reading"), it.optString("ko")) }
                }
                Cand(c.optString("text"), c.optString("reading"), c.optString("ko"), c.optString("kind"), parts,
                    c.optInt("s"), c.optInt("e"), c.optString("src"))
            }
            return list to o.optInt("first")
        }

        /** 기기 안에서 자른 단어(Yomi.wordAt) 하나를 후보로. */
        fun local(w: Yomi.Word) = Cand(w.text, w.reading, "", "word", emptyList(), w.start, w.end, "local")
    }
}
