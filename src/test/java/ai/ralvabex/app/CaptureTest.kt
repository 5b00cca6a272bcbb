package ai.ralvabex.app

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Rect
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CaptureTest {
    private fun white(w: Int, h: Int) = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }

    private fun decode(jpeg: ByteArray) = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)

    @Test
    fun jpegScalesDownOnlyPastMaxSide() {
        assertEquals(1920 to 48, decode(Capture.jpeg(white(4000, 100), null)).let { it.width to it.height })
        assertEquals(1000 to 100, decode(Capture.jpeg(white(1000, 100), null)).let { it.width to it.height })
    }

    @Test
    fun jpegDrawsTheRedUnderlineBelowTheWord() {
        val out = decode(Capture.jpeg(white(400, 200), Rect(100, 50, 300, 90)))
        val under = out.getPixel(200, 95)
        assertTrue(Color.red(under) > 200 && Color.green(under) < 90)
        assertEquals(Color.WHITE, out.getPixel(200, 70) or 0x0F0F0F)
    }

    @Test
    fun uploadSceneCountsSuccessesAndKeepsTheLastFailure() {
        val server = MockWebServer()
        server.enqueue(MockResponse().setBody("""{"id":7}"""))
        server.enqueue(MockResponse().setResponseCode(500).setBody("""{"error":"저장 공간 부족"}"""))
        Prefs.server = server.url("").toString()
        val before = Capture.sessionCount
        assertEquals(7L, Capture.uploadScene(white(50, 50), "食べる", "たべる", "食", "리더", null))
        assertEquals(before + 1, Capture.sessionCount)
        try { Capture.uploadScene(white(50, 50), "食べる", "たべる", "食", "리더", null); fail() } catch (_: Api.ApiException) {}
        assertEquals("장면 저장 실패: 저장 공간 부족", Capture.lastMessage)
        assertEquals(before + 1 to 0, Capture.sessionCount to Capture.inFlight)
        server.shutdown()
    }

    @Test
    fun blockerNamesWhatStopsSceneSaving() {
        Prefs.capture = false
        assertEquals("꺼져 있음", Capture.blocker)
        Prefs.capture = true
        Prefs.token = null
        assertEquals("로그인 필요", Capture.blocker)
        Prefs.token = "t"
        assertNull(Capture.blocker)
    }
}
