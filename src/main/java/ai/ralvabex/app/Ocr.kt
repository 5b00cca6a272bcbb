/*
 * Runs the ML Kit Japanese text recognizer on a bitmap and turns its result into Line objects
 * whose per-character boxes are approximated from element boxes. charAt maps a screen point to a
 * character index in one of those lines, and hit turns a Yomi.Word span in a line into a single
 * screen rectangle, so both rely on recognize's Lines.
 */
package ai.ralvabex.app

import android.graphics.Bitmap
import android.graphics.Rect
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.japanese.JapaneseTextRecognizerOptions
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.math.abs
import kotlinx.coroutines.suspendCancellableCoroutine

/** 画像から日本語テキストと文字単位の矩形を取り出す。 */
object Ocr {
    /**
     * text is built from the same elements as charBoxes, one box per character, so text index i
     * matches charBoxes[i].
     */
    class Line(val text: String, val box: Rect, val charBoxes: List<Rect>)
    class Hit(val word: String, val reading: String, val rect: Rect, val line: Line)

    private val recognizer: TextRecognizer by lazy {
        TextRecognition.getClient(JapaneseTextRecognizerOptions.Builder().build())
    }

    /**
     * Wraps the callback-based Task in a suspend call; rotation 0 treats the bitmap as upright.
     */
    suspend fun recognize(bitmap: Bitmap): List<Line> = suspendCancellableCoroutine { cont ->
        recognizer.process(InputImage.fromBitmap(bitmap, 0))
            .addOnSuccessListener { result ->
                val out = mutableListOf<Line>()
                for (block in result.textBlocks) {
                    for (tl in block.lines) {
                        val lb = tl.boundingBox ?: continue
                        // 要素（だいたい単語）単位の矩形から文字数で均等割りして文字矩形を近似
                        val text = StringBuilder()
                        val chars = mutableListOf<Rect>()
                        for (el in tl.elements) {
                            val eb = el.boundingBox ?: continue
                            val t = el.text
                            if (t.isEmpty()) continue
                            // Each character gets an equal slice of the element's width and its
                            // full height, e.g. a 30px element with 3 characters gives slices
                            // 0–10, 10–20 and 20–30 from its left edge.
                            val w = eb.width().toFloat() / t.length
                            for (i in t.indices) {
                                val l = (eb.left + w * i).toInt()
                                val r = (eb.left + w * (i + 1)).toInt()
                                chars.add(Rect(l, eb.top, r, eb.bottom))
                            }
                            text.append(t)
                        }
                        val s = text.toString()
                        // Lines whose elements all lack a box or text are dropped.
                        if (s.isNotEmpty()) out.add(Line(s, lb, chars))
                    }
                }
                cont.resume(out)
            }
            .addOnFailureListener { cont.resumeWithException(it) }
    }

    /** 指定座標の文字インデックスを返す（行の中では最寄りの文字へ吸着）。 */
    fun charAt(lines: List<Line>, x: Int, y: Int): Pair<Line, Int>? {
        // Line boxes are widened by 8px left and right and 12px up and down, and the line whose
        // vertical center is nearest y wins.
        val cand = lines.filter { Rect(it.box).apply { inset(-8, -12) }.contains(x, y) }
        val line = cand.minByOrNull { abs(it.box.centerY() - y) } ?: return null
        var best = -1
        var bestDist = Int.MAX_VALUE
        for ((i, cb) in line.charBoxes.withIndex()) {
            val c = Rect(cb).apply { inset(-2, -8) }
            // A hit inside a slightly widened box ends the search; otherwise the box with the
            // nearest horizontal center is kept.
            if (c.contains(x, y)) { best = i; break }
            val d = abs(cb.centerX() - x)
            if (d < bestDist) { bestDist = d; best = i }
        }
        if (best < 0 || best >= line.text.length) return null
        return line to best
    }

    /** Yomi の単語結果から画面上の矩形を当てはめる。 */
    fun hit(line: Line, w: Yomi.Word): Hit {
        val rect = Rect(line.box)
        // end is treated as exclusive and clamped to the box count; a start past the boxes leaves
        // the whole line box.
        if (w.start < line.charBoxes.size) {
            rect.set(line.charBoxes[w.start])
            for (i in w.start until minOf(w.end, line.charBoxes.size)) {
                rect.union(line.charBoxes[i])
            }
        }
        return Hit(w.text, w.reading, rect, line)
    }
}
