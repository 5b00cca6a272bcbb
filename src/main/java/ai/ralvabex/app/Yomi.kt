package ai.ralvabex.app

import com.atilika.kuromoji.ipadic.Tokenizer
import java.io.IOException
import org.json.JSONException

/**
 * kuromoji(IPADIC)로 글을 형태소로 나누고 읽기를 구한다.
 * 서버 분석이 실패하면 내장 분석기로 내려간다.
 */
object Yomi {
    /** 이어 붙이는 한자 토큰들의 총 글자 수 상한. */
    private const val MAX_CHUNK = 12
    /** 뒤에 이어 붙이는 토큰들의 총 글자 수 상한. */
    private const val KANA_TAIL = 6

    /**
     * Volatile, so ready and tokens() see a tokenizer built on another thread.
     */
    @Volatile private var tokenizer: Tokenizer? = null

    /** 분석기가 만들어졌는지. */
    val ready: Boolean get() = tokenizer != null

    /** 분석기를 한 번만 만든다. */
    @Synchronized
    fun warmUp() {
        if (tokenizer != null) return
        // Only the first caller builds it. Others wait on the lock, then return early.
        tokenizer = Tokenizer()
    }

    /** 가타카나(ァ〜ヶ)를 히라가나로 옮긴다. */
    private fun hira(s: String): String = buildString {
        for (c in s) {
            val cp = c.code
            // Shifts by 0x60: ァ 0x30A1 becomes ぁ 0x3041. The long mark ー (0x30FC) is outside the
            // range and stays.
            append(if (cp in 0x30A1..0x30F6) (cp - 0x60).toChar() else c)
        }
    }

    fun tokens(text: String): List<Tok> {
        warmUp()
        val out = ArrayList<Tok>()
        // Non-null here, since warmUp has just set it and nothing clears it.
        for (t in tokenizer!!.tokenize(text)) {
            val s = t.surface
            val r = t.reading
            // 사전에 있는 단어만 읽기를 히라가나로 바꾸고, 나머지는 표층형을 그대로 쓴다.
            val reading = (if (r != null && r != "*" && t.isKnown) hira(r) else s)
            // End is position plus surface length, so [start,end) indexes text.
            out += Tok(t.position, t.position + s.length, s, reading, t.partOfSpeechLevel1 ?: "", t.partOfSpeechLevel2 ?: "")
        }
        return out
    }

    /** 전체 읽기(히라가나). 원문과 같으면 빈 값. */
    fun readingOf(text: String): String = tokens(text).joinToString("") { it.reading }.takeIf { it != text } ?: ""

    /**
     * 토큰마다 (글자, 읽기) 쌍.
     * 한자가 있고 읽기가 글자와 다를 때만 읽기를 붙이고, 아니면 null.
     */
    fun annotate(text: String): List<Pair<String, String?>> =
        tokens(text).map { t -> t.text to (if (t.hasKanji && t.reading != t.text) t.reading else null) }

    /** 앞 단어에 이어 붙을 수 있는 히라가나 토큰 — 조동사, 접속조사 て/で, 비자립·접미 동사/형용사, 두 자 이하 명사 접미사. */
    private fun attachable(t: Tok): Boolean {
        if (!t.isHiragana) return false
        return when {
            t.pos == "助動詞" -> true
            t.pos == "助詞" -> t.pos2 == "接続助詞" && (t.text == "て" || t.text == "で")
            t.pos == "動詞" || t.pos == "形容詞" -> t.pos2 == "非自立" || t.pos2 == "接尾"
            t.pos == "名詞" -> t.pos2 == "接尾" && t.text.length <= 2
            else -> false
        }
    }

    class Word(val start: Int, val end: Int, val text: String, val reading: String)

    /** index 위치의 단어를 서버에서 받아 온다. 응답에 word가 없으면 null. */
    @Throws(IOException::class, JSONException::class)
    fun wordAtRemote(text: String, index: Int): Word? {
        val o = Api.yomi(text, index).optJSONObject("word") ?: return null
        return Word(o.getInt("s"), o.getInt("e"), o.getString("text"), o.getString("reading"))
    }

    /** index 위치의 단어 — 서버가 먼저이고, 실패하면 내장 분석기로 내려간다. */
    fun wordAtAny(text: String, index: Int): Word? {
        // Any exception falls back. Exceptions from the local wordAt are not caught.
        return try { wordAtRemote(text, index) }
        catch (e: Exception) { Diag.log("서버 분석 실패, 내장으로: ${e.message}"); wordAt(text, index) }
    }

    /** 전체 읽기 — 서버, 실패 시 내장 분석기, 그것도 실패하면 빈 값. */
    fun readingOfAny(text: String): String = try { Api.yomi(text, null).optString("reading", "") }
        catch (e: Exception) { try { readingOf(text) } catch (e: Exception) { "" } }

    /**
     * index 위치의 단어를 찾는다. 글에 가나가 없으면 null.
     * 히라가나 위면 붙을 수 있는 토큰을 거슬러 올라가 한자 토큰을 기준으로 삼고,
     * 한자 토큰들과 뒤따르는 어미·접미사를 이어 붙인다.
     * [start,end)는 본문 좌표이며, 읽기가 글자와 다르고 한자가 있을 때만 돌려준다.
     */
    fun wordAt(text: String, index: Int): Word? {
        // Kana-free text returns before tokenizing.
        if (text.indices.none { isKana(text[it]) }) return null
        val toks = tokens(text)
        val hit = toks.indexOfFirst { index >= it.start && index < it.end }
        if (hit < 0) return null
        var i = hit
        if (!toks[i].hasKanji) {
            // 히라가나 위에 선 경우 — 세 토큰 앞까지 거슬러 올라가며 한자 토큰을 찾는다.
            var j = i
            var anchor = -1
            // The hit token itself must be attachable. The walk goes back at most three tokens,
            // and only through attachable ones.
            while (j > 0 && i - j < 3 && attachable(toks[j])) {
                j--
                if (toks[j].hasKanji) { anchor = j; break }
            }
            if (anchor < 0) return null
            i = anchor
        }
        // A particle as anchor gives no word.
        if (toks[i].pos == "助詞") return null
        // 한자만으로 된 토큰이면 양옆의 한자 토큰으로 넓히되, 총 길이는 MAX_CHUNK 이내로 둔다.
        var lo = i
        var hi = i
        if (toks[i].isAllKanji) {
            var len = toks[i].text.length
            // With kanji tokens of 5, 5 and 3 characters, starting in the middle adds the left one
            // (10). Adding the right one would make 13, over 12, so it stops.
            while (lo > 0 && toks[lo - 1].isAllKanji && len + toks[lo - 1].text.length <= MAX_CHUNK) { lo--; len += toks[lo].text.length }
            while (hi < toks.size - 1 && toks[hi + 1].isAllKanji && len + toks[hi + 1].text.length <= MAX_CHUNK) len += toks[++hi].text.length
        }
        // 뒤따르는 붙을 수 있는 토큰은 KANA_TAIL 글자까지만 잇는다.
        var tail = 0
        // Tail tokens of 3 and 4 characters: the first is taken (3); the second would make 7, over
        // 6.
        while (hi < toks.size - 1 && attachable(toks[hi + 1]) && tail + toks[hi + 1].text.length <= KANA_TAIL) { tail += toks[++hi].text.length }
        val span = text.substring(toks[lo].start, toks[hi].end)
        val reading = (lo..hi).joinToString("") { toks[it].reading }
        if (reading == span || span.none { isKanji(it) }) return null
        return Word(toks[lo].start, toks[hi].end, span, reading)
    }

    /** CJK 통합 한자·확장 A·々·호환 한자. */
    fun isKanji(c: Char) = c.code in 0x4E00..0x9FFF || c.code in 0x3400..0x4DBF || c.code == 0x3005 || c.code in 0xF900..0xFAFF

    /** 히라가나·가타카나 블록. */
    fun isKana(c: Char) = c.code in 0x3041..0x30FF

    /** 형태소 토큰. [start,end)는 본문 좌표, reading은 히라가나 읽기, pos/pos2는 품사 1·2단계. */
    class Tok(val start: Int, val end: Int, val text: String, val reading: String, val pos: String, val pos2: String) {
        val hasKanji get() = text.any { isKanji(it) }
        val isAllKanji get() = text.isNotEmpty() && text.all { isKanji(it) }
        /**
         * Hiragana block only, so katakana and ー never count as attachable, unlike isKana.
         */
        val isHiragana get() = text.isNotEmpty() && text.all { it.code in 0x3041..0x309F }
    }
}
