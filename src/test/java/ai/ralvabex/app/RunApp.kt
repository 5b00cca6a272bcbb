package ai.ralvabex.app

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app in Robolectric, its host: the launcher alias's activity with the real App and
 * manifest. The running server stand-in's address (-Dserver) is typed into the server field and
 * saved, a login code (-Dcode) signs in, the dictionary syncs, and target/start-screen.png shows the
 * screen. Not in the test suite (its name isn't a test's): run it by name, as README says.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RunApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val target = app.packageManager.getActivityInfo(launch.component!!, 0).targetActivity
        println("launcher: ${launch.component!!.className} → $target")
        val main = Robolectric.buildActivity(Class.forName(target).asSubclass(MainActivity::class.java), launch).setup().get()
        val root = main.window.decorView
        fun press(label: String, until: () -> Boolean) {
            Kit.find(root, label, exact = true)!!.performClick()
            Kit.until(label, 30, until)
            println("$label: ${main.message.text}")
        }
        main.server.setText(System.getProperty("server", "http://127.0.0.1:8787"))
        press("서버 주소 저장") { true }
        System.getProperty("code")?.let { main.code.setText(it); press("로그인") { main.message.text != "…" } }
        press("사전 동기화") { main.message.text != "…" }
        println(main.user.text)
        println(main.dict.text)
        val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(shot))
        File("target/start-screen.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen: target/start-screen.png")
    }
}
