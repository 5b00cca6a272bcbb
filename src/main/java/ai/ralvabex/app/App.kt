/*
 * Initializes Prefs, Diag and Dict at startup, logs the start, then applies the mascot.
 */
package ai.ralvabex.app

import android.app.Application

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        Prefs.init(this)
        Diag.init(this)
        Dict.init(this)
        Diag.log("앱 시작 0.2.0 (12)")
        Mascot.apply(this)
    }
}
