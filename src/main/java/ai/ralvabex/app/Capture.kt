package ai.ralvabex.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.IOException
import org.json.JSONException
import org.json.JSONObject

/**
 * 장면 캡처 결과를 클라우드로 저장.
 *
 * 장면 비트맵을 다운스케일 → JPEG → 업로드까지 담당한다.
 */
object Capture {
    /** 진행 중인 업로드 수. */
    @Volatile var inFlight = 0
        private set

    /** 이번 접속 동안 콜렉션에 저장된 장면 수. */
    @Volatile var sessionCount = 0
        private set

    /** 마지막 오류 메시지(없으면 ""). */
    @Volatile var lastMessage = ""
        private set

    // 업로드용 JPEG 규격: 긴 변 상한(px)과 압축 품질.
    const val MAX_SIDE = 1920  // 1920 이하 원본은 업스케일하지 않음.
    const val QUALITY = 60

    /** 현재 자동 수집을 막는 사유(없으면 null). */
    val blocker: String?
        get() = when {
            !Prefs.capture -> "꺼져 있음"
            !Prefs.isLoggedIn() -> "로그인 필요"
            else -> null
        }

    /** 장면 비트맵을 JPEG 바이트로 변환. 긴 변이 [MAX_SIDE]를 넘으면 비율 유지 다운스케일하고,
     *  [underline]이 있으면 단어 밑에 빨간 밑줄을 그려 넣는다.
     *  @param underline [src] 좌표 기준 단어 테두리(null이면 밑줄 생략). */
    fun jpeg(src: Bitmap, underline: Rect?): ByteArray {
        // A 4000x3000 source gets scale 1920/4000 = 0.48, giving 1920x1440; sources whose longer
        // side is at most 1920 keep scale 1.
        val scale = if (src.width.coerceAtLeast(src.height) > MAX_SIDE)
            MAX_SIDE.toFloat() / src.width.coerceAtLeast(src.height) else 1f
        val w = (src.width * scale).toInt()
        val h = (src.height * scale).toInt()
        val bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bm)
        canvas.drawBitmap(src, null, Rect(0, 0, w, h), Paint(Paint.FILTER_BITMAP_FLAG))
        // 단어 밑단 밑줄: 굵기 = 단어 높이 1/8(최소 3px), 밑변 3px 아래, 좌우로 3px 늘린다.
        if (underline != null) {
            // Thickness uses the scaled height, so a 40px-tall word at scale 0.5 gives 20/8 = 2.5,
            // raised to 3.
            val thick = (underline.height() * scale / 8f).coerceAtLeast(3f)
            // This is the stroke's centre line, so adding half the thickness puts the stroke's top
            // edge 3px below the word's bottom.
            val by = underline.bottom * scale + 3f + thick / 2
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.argb(242, 235, 31, 31); strokeWidth = thick
                strokeCap = Paint.Cap.ROUND
            }
            // Ends are clamped to the bitmap width so the 3px extension never runs past the edges.
            canvas.drawLine(maxOf(0f, underline.left * scale - 3f), by,
                minOf(w.toFloat(), underline.right * scale + 3f), by, paint)
        }
        val out = ByteArrayOutputStream()
        bm.compress(Bitmap.CompressFormat.JPEG, QUALITY, out)
        // The encoded bytes are already in the stream, so the scaled copy can be freed.
        bm.recycle()
        return out.toByteArray()
    }

    /**
     * 장면 캡처를 업로드한다 — [screen]을 JPEG으로 변환해 보낸다.
     * @param underline [screen] 좌표 기준 단어 테두리(밑줄 표식용).
     * @return 서버가 부여한 행 id.
     * @throws Exception 실패 시 [lastMessage]를 남기고 다시 던진다. */
    @Throws(IOException::class, JSONException::class)
    fun uploadScene(screen: Bitmap, word: String, reading: String, kanjiChars: String,
                    app: String, underline: Rect?): Long {
        val t0 = System.currentTimeMillis()
        // Incremented before the try so the finally block always balances it, even on failure.
        synchronized(this) { inFlight++ }
        try {
            val bytes = jpeg(screen, underline)
            Log.d("RalvaBex", "장면 ${screen.width}x${screen.height} → JPEG " +
                "${bytes.size / 1024}KB, ${System.currentTimeMillis() - t0}ms")
            val res: JSONObject = Api.uploadCapture(bytes, word.take(60), reading, kanjiChars,
                               "android", app, false)
            synchronized(this) { sessionCount++ }
            lastMessage = ""
            // Gives 0 if the response has no id.
            return res.optLong("id")
        } catch (e: Exception) {
            lastMessage = "장면 저장 실패: ${e.message ?: e}"
            Log.w("RalvaBex", "장면 업로드 실패", e)
            // The message is recorded before rethrowing, so callers see both.
            throw e
        } finally {
            synchronized(this) { inFlight-- }
        }
    }
}
