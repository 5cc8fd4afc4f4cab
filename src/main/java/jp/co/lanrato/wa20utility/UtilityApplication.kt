/*
 * Registers one ForegroundTracker in onCreate, so it gets the lifecycle callbacks of every
 * activity started after that.
 */
package jp.co.lanrato.wa20utility

import android.app.Application
import app.beacon.ForegroundTracker

/**
 * アプリケーションクラスです。画面がフォアグラウンドかを [ForegroundTracker] で追跡します。
 */
class UtilityApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        registerActivityLifecycleCallbacks(ForegroundTracker())
    }
}
