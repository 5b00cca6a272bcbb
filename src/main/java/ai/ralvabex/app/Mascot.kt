/*
 * Stores the chosen mascot in Prefs and switches the launcher icon by enabling that mascot's
 * activity alias and disabling the others. choose checks and saves the choice, calls apply, logs
 * it, and, when logged in, sends the setting to the server on a background thread.
 */
package ai.ralvabex.app

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager

/** 마스코트 선택과 런처 아이콘 전환. */
object Mascot {
    val ALL = listOf("cat", "dog")

    /**
     * Any value other than "dog" gets the cat label and bubble.
     */
    fun label(m: String) = if (m == "dog") "강아지" else "고양이"
    fun bubbleRes(m: String) = if (m == "dog") R.drawable.bubble_dog else R.drawable.bubble_cat

    /** 고른 마스코트의 런처 alias만 켜고 나머지는 끈다. */
    fun apply(ctx: Context) {
        val pm = ctx.packageManager
        val chosen = Prefs.mascot
        for (m in ALL) {
            // The alias name is the mascot key with its first letter capitalised, e.g. "dog" gives
            // the package name plus ".LauncherDog".
            val comp = ComponentName(ctx, ctx.packageName + ".Launcher" + m.replaceFirstChar { it.uppercase() })
            val want = if (m == chosen) PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                       else PackageManager.COMPONENT_ENABLED_STATE_DISABLED
            // 이미 원하는 상태면 다시 설정하지 않는다.
            if (pm.getComponentEnabledSetting(comp) == want) continue
            try {
                // DONT_KILL_APP lets the running app keep going while the alias state changes.
                pm.setComponentEnabledSetting(comp, want, PackageManager.DONT_KILL_APP)
            } catch (e: Exception) {
                Diag.log("런처 아이콘 전환 실패 $m ${e.message}")
            }
        }
    }

    fun choose(ctx: Context, m: String) {
        // An unknown key or the current mascot returns early, with no component change and no
        // server call.
        if (m !in ALL || m == Prefs.mascot) return
        Prefs.mascot = m
        apply(ctx)
        Diag.log("마스코트 $m")
        if (Prefs.isLoggedIn()) Thread {
            try { Api.saveSettings(mapOf("mascot" to m)) }
            catch (e: Exception) { Diag.log("마스코트 저장 실패 ${e.message}") }
        }.start()
    }
}
