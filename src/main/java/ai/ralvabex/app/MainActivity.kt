package ai.ralvabex.app

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.text.format.DateFormat
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 시작 화면: 서버 주소, 로그인, 사전 동기화, 마스코트, 버블·장면 저장 설정, 진단 로그. */
class MainActivity : Activity() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val root by lazy { LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(32, 32, 32, 32) } }

    val server by lazy { EditText(this).apply { hint = "서버 주소" } }
    val user by lazy { TextView(this) }
    val code by lazy { EditText(this).apply { hint = "로그인 코드" } }
    val message by lazy { TextView(this) }
    val dict by lazy { TextView(this) }
    val bubble by lazy { Switch(this).apply { text = "버블 표시" } }
    val tuck by lazy { Switch(this).apply { text = "버블을 화면 가장자리에 숨기기" } }
    val capture by lazy { Switch(this).apply { text = "장면 저장" } }
    val captureState by lazy { TextView(this) }
    val mascots by lazy { Mascot.ALL.map { m -> Button(this).apply { setOnClickListener { Mascot.choose(this@MainActivity, m); refresh() } } } }
    val log by lazy { TextView(this).apply { textSize = 11f } }

    private fun button(label: String, onClick: (View) -> Unit) = Button(this).apply { text = label; setOnClickListener(onClick) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        server.setText(Prefs.server)
        listOf(server, button("서버 주소 저장") { Prefs.server = server.text.toString(); message.text = "서버 주소를 저장했어요" },
            user, code,
            button("로그인") {
                val c = code.text.toString().trim()
                work {
                    Api.exchange(c)
                    Dict.progress = Api.progress()
                    Mascot.apply(this)   // the server's mascot may have come with the progress
                    "${Prefs.userName} 님, 로그인했어요"
                }
            },
            button("로그아웃") { work { Api.logout(); "로그아웃했어요" } },
            message, dict,
            button("사전 동기화") {
                work {
                    val fresh = Api.syncKanji(this)
                    if (fresh) Dict.reload()
                    Prefs.lastSync = System.currentTimeMillis()
                    if (fresh) "새 사전을 받았어요" else "사전이 이미 최신이에요"
                }
            },
        ).forEach { root.addView(it) }
        mascots.forEach { root.addView(it) }
        bubble.setOnCheckedChangeListener { _, on -> Prefs.bubble = on }
        tuck.setOnCheckedChangeListener { _, on -> Prefs.bubbleTuck = on }
        capture.setOnCheckedChangeListener { _, on -> Prefs.capture = on; refresh() }
        listOf(bubble, tuck, capture, captureState,
            button("접근성 설정 열기 (버블 켜기)") { startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)) },
            button("로그 지우기") { Diag.clear(); refresh() }, log,
        ).forEach { root.addView(it) }
        setContentView(ScrollView(this).apply { addView(root) })
    }

    override fun onResume() {
        super.onResume()
        refresh()
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    /** 네트워크 일은 메인 스레드 밖에서 하고, 결과나 예외 메시지를 보인다. */
    private fun work(job: () -> String) {
        message.text = "…"
        scope.launch {
            message.text = try { withContext(Dispatchers.IO) { job() } } catch (e: Exception) { e.message ?: e.toString() }
            refresh()
        }
    }

    fun refresh() {
        user.text = if (Prefs.isLoggedIn()) "로그인: ${Prefs.userName ?: ""}" else "로그인하지 않았어요"
        val last = if (Prefs.lastSync > 0) DateFormat.format("yyyy-MM-dd HH:mm", Prefs.lastSync) else "없음"
        dict.text = "사전: ${Dict.sourceName} · ${Dict.count}자 · 마지막 동기화 $last"
        mascots.forEachIndexed { i, b -> b.text = (if (Mascot.ALL[i] == Prefs.mascot) "✓ " else "") + Mascot.label(Mascot.ALL[i]) }
        bubble.isChecked = Prefs.bubble
        tuck.isChecked = Prefs.bubbleTuck
        capture.isChecked = Prefs.capture
        captureState.text = "장면 저장: ${Capture.blocker ?: "켜짐"} · 이번 접속 ${Capture.sessionCount}장"
        log.text = Diag.tail()
    }
}
