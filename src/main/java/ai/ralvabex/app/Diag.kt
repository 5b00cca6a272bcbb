/*
 * Writes timestamped diagnostic lines to logcat and to an app-private log file, and records
 * uncaught exceptions there before passing them on. The file is set only in init, so until init
 * runs nothing reaches the file.
 */
package ai.ralvabex.app

import android.content.Context
import android.util.Log
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.io.File

/**
 * 진단 로그 파일 + 미처리 예외 기록.
 */
object Diag {
    private lateinit var file: File
    private val fmt = SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US)

    fun init(ctx: Context) {
        file = File(ctx.filesDir, "ralvabex.log")
        val prev = Thread.getDefaultUncaughtExceptionHandler()
        // The earlier default handler is still called after the trace is logged, so the usual
        // crash handling goes on.
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            log("CRASH in ${t.name}: ${trace(e)}")
            prev?.uncaughtException(t, e)
        }
    }

    fun trace(e: Throwable): String {
        val sw = StringWriter()
        e.printStackTrace(PrintWriter(sw))
        return sw.toString().take(3000)
    }

    /**
     * Synchronized so that trimming and appending from several threads, the crash handler
     * included, do not interleave.
     */
    @Synchronized
    fun log(msg: String) {
        Log.d("RalvaBex", msg)
        try {
            // Once the file is over 300,000 bytes it is rewritten with only its last 150,000
            // characters, so it stays bounded, and the kept text may begin mid-line.
            if (file.exists() && file.length() > 300_000) {
                val keep = file.readText().takeLast(150_000)
                file.writeText(keep)
            }
            file.appendText("${fmt.format(Date())} $msg\n")
        } catch (_: Exception) {}
    }

    fun tail(lines: Int = 60): String = try {
        if (file.exists()) file.readLines().takeLast(lines).joinToString("\n") else ""
    } catch (_: Exception) { "" }

    fun clear() {
        try { file.delete() } catch (_: Exception) {}
    }
}
