/*
 * Stores app settings in one private SharedPreferences file as properties whose getters supply
 * defaults and whose setters save asynchronously with apply(). init must run before any property
 * is read or written, or the lateinit store throws. listen and unlisten let callers react to
 * changes made through any setter.
 */
package ai.ralvabex.app

import android.content.Context
import android.content.SharedPreferences

object Prefs {
    private lateinit var p: SharedPreferences
    fun init(ctx: Context) {
        p = ctx.applicationContext.getSharedPreferences("ralvabex", Context.MODE_PRIVATE)
    }

    const val DEFAULT_SERVER = "https://server.example"

    var server: String
        get() = p.getString("server", null)?.trim()?.takeIf { it.isNotEmpty() } ?: DEFAULT_SERVER
        set(v) {
            p.edit().putString("server", v.trim().trimEnd('/')).apply()
        }
    var token: String?
        get() = p.getString("token", null)
        set(v) {
            // Passing null removes the key, which makes isLoggedIn false.
            p.edit().putString("token", v).apply()
        }
    var userName: String?
        get() = p.getString("userName", null)
        set(v) {
            p.edit().putString("userName", v).apply()
        }
    fun isLoggedIn(): Boolean = token != null

    var dataETag: String?
        get() = p.getString("dataETag", null)
        set(v) {
            p.edit().putString("dataETag", v).apply()
        }
    var lastSync: Long
        get() = p.getLong("lastSync", 0L)
        set(v) {
            p.edit().putLong("lastSync", v).apply()
        }

    var bubble: Boolean
        get() = p.getBoolean("bubble", true)
        set(v) {
            p.edit().putBoolean("bubble", v).apply()
        }
    /** 버블 화면 가장자리 숨김 허용. 기본값 true. */
    var bubbleTuck: Boolean
        get() = p.getBoolean("bubbleTuck", true)
        set(v) {
            p.edit().putBoolean("bubbleTuck", v).apply()
        }
    var capture: Boolean
        get() = p.getBoolean("capture", true)
        set(v) {
            p.edit().putBoolean("capture", v).apply()
        }

    /**
     * A stored name outside Mascot.ALL reads back as its first entry. The setter silently ignores
     * such names.
     */
    var mascot: String
        get() = p.getString("mascot", null)?.takeIf { it in Mascot.ALL } ?: Mascot.ALL[0]
        set(v) {
            if (v in Mascot.ALL) p.edit().putString("mascot", v).apply()
        }

    /** 플로팅 버블 위치. -1 이면 아직 안 놓은 것. */
    var bubbleX: Int
        get() = p.getInt("bubbleX", -1)
        set(v) {
            // The getter returns -1 until a position is saved.
            p.edit().putInt("bubbleX", v).apply()
        }
    var bubbleY: Int
        get() = p.getInt("bubbleY", -1)
        set(v) {
            p.edit().putInt("bubbleY", v).apply()
        }

    fun listen(l: SharedPreferences.OnSharedPreferenceChangeListener) {
        p.registerOnSharedPreferenceChangeListener(l)
    }

    fun unlisten(l: SharedPreferences.OnSharedPreferenceChangeListener) {
        p.unregisterOnSharedPreferenceChangeListener(l)
    }
}
