package jp.co.lanrato.wa20utility

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The README's start command: runs the app in its host here, Robolectric, with Bluetooth on and the
 * beacon stand-in in range, and prints what the Setting and Status screens show. Not part of the
 * test suite (its name matches none of surefire's patterns).
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun run() {
        val activity = AppHost.start().get()
        println("== ${activity.title} ==")
        println("-- Setting --")
        println(AppHost.describe(AppHost.screen(activity, R.id.fragmentSetting)))
        println("-- Status --")
        println(AppHost.describe(AppHost.screen(activity, R.id.fragmentStatus)))
    }
}
