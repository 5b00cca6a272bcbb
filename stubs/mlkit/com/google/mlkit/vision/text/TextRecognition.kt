/*
 * Stand-in for ML Kit's on-device text recognition (Google's repository isn't served here): only the
 * members that Ocr.kt calls. The recognition itself is handed on to Debian's tesseract-ocr with its
 * Japanese data (tesseract-ocr-jpn): its TSV output gives each line's box and its words as elements.
 */
package com.google.mlkit.vision.text

import android.graphics.Bitmap
import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.japanese.JapaneseTextRecognizerOptions
import java.io.File
import java.io.IOException

object TextRecognition {
    @JvmStatic
    fun getClient(options: JapaneseTextRecognizerOptions) = TextRecognizer()
}

class Text(val textBlocks: List<TextBlock>) {
    class TextBlock(val lines: List<Line>)
    class Line(val boundingBox: Rect?, val elements: MutableList<Element> = ArrayList())
    class Element(val text: String, val boundingBox: Rect?)
}

class TextRecognizer internal constructor() {
    /** Runs tesseract off the calling thread; the task reports on the main thread. */
    fun process(image: InputImage): Task<Text> {
        val task = Task<Text>()
        Thread {
            try { task.setResult(read(image.bitmap)) } catch (e: Exception) { task.setException(e) }
        }.start()
        return task
    }

    private fun read(bitmap: Bitmap): Text {
        val png = File.createTempFile("ocr", ".png")
        try {
            png.outputStream().use {
                if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)) throw IOException("그림을 읽을 수 없어요")
            }
            val p = ProcessBuilder("tesseract", png.path, "stdout", "-l", "jpn", "--psm", "6", "tsv")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start()
            val rows = p.inputStream.bufferedReader().readLines()
            if (p.waitFor() != 0) throw IOException("tesseract 실패 (${p.exitValue()})")
            return parse(rows)
        } finally {
            png.delete()
        }
    }

    /** TSV columns: level page block par line word left top width height conf text; 4 = line, 5 = word. */
    private fun parse(rows: List<String>): Text {
        val blocks = LinkedHashMap<String, MutableList<Text.Line>>()
        val lines = HashMap<String, Text.Line>()
        for (row in rows.drop(1)) {
            val c = row.split('\t')
            if (c.size < 12) continue
            val (x, y) = c[6].toInt() to c[7].toInt()
            val box = Rect(x, y, x + c[8].toInt(), y + c[9].toInt())
            val key = "${c[2]}.${c[3]}.${c[4]}"
            when (c[0]) {
                "4" -> Text.Line(box).also { lines[key] = it; blocks.getOrPut(c[2]) { ArrayList() } += it }
                "5" -> if (c[11].isNotBlank()) lines[key]?.elements?.add(Text.Element(c[11].trim(), box))
            }
        }
        return Text(blocks.values.map { Text.TextBlock(it) })
    }
}
