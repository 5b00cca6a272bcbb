package ai.ralvabex.app

import android.content.ComponentName
import android.content.pm.PackageManager
import android.provider.Settings
import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The start activity's jobs through its own views, against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    init {
        main.server.setText(Kit.url)
        click("서버 주소 저장")
    }

    /**
     * Finds the button by exact label; a missing label fails the cast.
     */
    private fun click(label: String) = (Kit.find(main.window.decorView, label, exact = true) as Button).performClick()

    /**
     * Only the explicit enabled state counts, so an alias left in its default state reads as not
     * enabled.
     */
    private fun enabled(alias: String) =
        main.packageManager.getComponentEnabledSetting(ComponentName(main, "ai.ralvabex.app.$alias")) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED

    @Test
    fun theAppStartsWithTheBundledDictionaryAndTheCatLauncher() {
        assertTrue(main.application is App)
        // Dict.count is awaited since the dictionary may not be loaded when setup returns.
        Kit.until("dictionary") { Dict.count > 0 }
        assertEquals("앱 내장", Dict.sourceName)
        assertTrue(enabled("LauncherCat"))
        assertFalse(enabled("LauncherDog"))
    }

    @Test
    fun loginTakesProgressAndTheServersMascotThenLogoutEndsIt() {
        assertEquals(Kit.url, Prefs.server)
        main.code.setText("RB-2468")
        click("로그인")
        Kit.until("login") { main.user.text == "로그인: 하나" }
        assertEquals("하나 님, 로그인했어요", main.message.text)
        assertEquals(6, Dict.progress.getValue("日").getInt("reps"))
        assertEquals("dog", Prefs.mascot)
        assertTrue(enabled("LauncherDog"))
        click("로그아웃")
        Kit.until("logout") { main.user.text == "로그인하지 않았어요" }
        assertNull(Prefs.token)
    }

    @Test
    fun aWrongCodeShowsTheServersMessage() {
        main.code.setText("nope")
        click("로그인")
        Kit.until("error") { main.message.text == "로그인 코드가 맞지 않아요" }
        assertFalse(Prefs.isLoggedIn())
    }

    @Test
    fun syncTakesTheDictionaryOnceThenFindsItCurrent() {
        click("사전 동기화")
        Kit.until("sync") { main.message.text == "새 사전을 받았어요" }
        assertTrue(main.dict.text.startsWith("사전: 서버에서 동기화 · 8자 · 마지막 동기화 2"))
        click("사전 동기화")
        Kit.until("second sync") { main.message.text == "사전이 이미 최신이에요" }
    }

    @Test
    fun theMascotButtonSwitchesTheLauncherAlias() {
        click("강아지")
        assertEquals("dog", Prefs.mascot)
        assertTrue(enabled("LauncherDog"))
        assertFalse(enabled("LauncherCat"))
        // The dog button, second in mascots, gets a check mark.
        assertEquals("✓ 강아지", main.mascots[1].text)
    }

    @Test
    fun switchesSetTheBubbleAndSceneSaving() {
        main.bubble.performClick()
        main.tuck.performClick()
        // One click each turns the bubble and its tuck off.
        assertFalse(Prefs.bubble || Prefs.bubbleTuck)
        assertEquals("장면 저장: 로그인 필요 · 이번 접속 ${Capture.sessionCount}장", main.captureState.text)
        main.capture.performClick()
        assertFalse(Prefs.capture)
        assertTrue(main.captureState.text.startsWith("장면 저장: 꺼져 있음"))
    }

    @Test
    fun accessibilitySettingsOpenAndTheLogShowsAndClears() {
        click("접근성 설정 열기 (버블 켜기)")
        // The settings screen is only started, so the next started intent is checked.
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(main).nextStartedActivity.action)
        Diag.log("시험 기록")
        main.refresh()
        assertTrue(main.log.text.endsWith("시험 기록"))
        click("로그 지우기")
        assertEquals("", main.log.text)
    }
}
