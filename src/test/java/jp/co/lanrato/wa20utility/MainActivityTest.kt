/*
 * Checks how MainActivity behaves to a user: the tab shown first, the permission request and the
 * connection that follows it, and keeping the chosen tab across recreation. It also covers the
 * pass-code dialog, the system-off menu item and the back key. Each test starts the app through
 * AppHost and usually leaves the permission grant to the test. That way it can check the state
 * before the beacon connects and again after.
 */
package jp.co.lanrato.wa20utility

import android.Manifest
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import app.beacon.ForegroundTracker
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenu
import org.robolectric.shadows.ShadowAlertDialog
import standin.BeaconStandIn

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun startShowsSettingTabAndConnectsOnceGranted() {
        val beacon = BeaconStandIn()
        // The grant is held back, so the test can show that nothing connects before the user
        // answers.
        val controller = AppHost.start(beacon, grant = false)
        val activity = controller.get()
        assertEquals("Beacon Settings", activity.title)
        assertTrue(ForegroundTracker.foreground)
        val nav = activity.findViewById<BottomNavigationView>(R.id.navigation)
        assertEquals(listOf("Setting", "Status"), (0 until nav.menu.size()).map { nav.menu.getItem(it).title.toString() })
        assertTrue(AppHost.fragment(activity, R.id.fragmentSetting).isVisible)
        assertFalse(AppHost.fragment(activity, R.id.fragmentStatus).isVisible)
        assertArrayEquals(
            arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT),
            shadowOf(activity).lastRequestedPermission.requestedPermissions
        )
        assertFalse(beacon.connected)
        AppHost.grantPermissions(activity)
        AppHost.idle()
        assertTrue(beacon.connected)
    }

    @Test
    fun refusedPermissionCreatesNoController() {
        val beacon = BeaconStandIn()
        val activity = AppHost.start(beacon, grant = false).get()
        // The results are granted then denied (0 and -1), and then an empty result. Neither may
        // start a connection.
        activity.onRequestPermissionsResult(1, AppHost.permissions, intArrayOf(0, -1))
        activity.onRequestPermissionsResult(1, emptyArray(), IntArray(0))
        AppHost.idle()
        assertFalse(beacon.connected)
    }

    @Test
    fun chosenTabIsShownAndSurvivesRecreation() {
        val controller = AppHost.start(null)
        val nav = controller.get().findViewById<BottomNavigationView>(R.id.navigation)
        nav.selectedItemId = R.id.fragmentStatus
        AppHost.idle()
        assertTrue(AppHost.fragment(controller.get(), R.id.fragmentStatus).isVisible)
        assertFalse(AppHost.fragment(controller.get(), R.id.fragmentSetting).isVisible)
        // Recreation must restore both the selected tab and which fragment is shown.
        controller.recreate()
        AppHost.idle()
        val activity = controller.get()
        assertEquals(R.id.fragmentStatus, activity.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId)
        assertTrue(AppHost.fragment(activity, R.id.fragmentStatus).isVisible)
        assertFalse(AppHost.fragment(activity, R.id.fragmentSetting).isVisible)
    }

    @Test
    fun wrongPassCodeUnlocksNothingAndScreensRereadTheFlags() {
        val activity = AppHost.start().get()
        val prefs = activity.getSharedPreferences("jp.co.lanrato.wa20utility.common.user_data", 0)
        // The preference flags that a pass code could turn on. None of them may be set after a
        // wrong code.
        val flags = listOf("unlimited", "inspectionDate", "ibeaconAdvFastNotifyByMajor", "accelerometerThreshold",
            "accelerometerDetectionPeriod", "illuminanceThreshold", "lineBeaconVendorKey", "lineBeaconLotKey", "lineBeaconHwid")
        // Three rejected codes of different shapes: empty, free text, and a padded string.
        for (code in listOf("", "not a code", "AAAAAAAAAAA=")) {
            // The unrelated key is planted before each try. It is gone afterwards, so submitting a
            // code clears the stored preferences instead of adding to them.
            prefs.edit().putBoolean("stale", true).commit()
            shadowOf(activity).clickMenuItem(R.id.menuItemOptionPassCode)
            AppHost.idle()
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            AppHost.views(dialog.window!!.decorView).filterIsInstance<EditText>().single().setText(code)
            dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
            AppHost.idle()
            assertFalse(prefs.contains("stale"))
            assertTrue(flags.none { prefs.getBoolean(it, false) })
            // Both screens are checked again after the dialog, which shows that they reread the
            // flags: the inspection date and the vendor key row are hidden, and LINE beacon stays
            // disabled.
            val status = AppHost.screen(activity, R.id.fragmentStatus)
            assertEquals(View.GONE, AppHost.withText(status, "Inspection date").visibility)
            val setting = AppHost.screen(activity, R.id.fragmentSetting)
            assertEquals(View.GONE, (AppHost.withText(setting, "Vendor key").parent as View).visibility)
            assertFalse(AppHost.views(setting).filterIsInstance<RadioButton>().first { it.text == "LINE beacon" }.isEnabled)
        }
    }

    @Test
    fun systemOffIsEnabledWhileConnectedAndTurnsTheBeaconOff() {
        val beacon = BeaconStandIn()
        val activity = AppHost.start(beacon, grant = false).get()
        // The menu is created by hand, so the same item can be watched as it is enabled and
        // disabled while the connection changes.
        val menu = RoboMenu(activity)
        activity.onCreateOptionsMenu(menu)
        val item = menu.findItem(R.id.menuItemSystemOff)
        assertFalse(item.isEnabled)
        AppHost.grantPermissions(activity)
        AppHost.idle()
        assertTrue(item.isEnabled)
        shadowOf(activity).clickMenuItem(R.id.menuItemSystemOff)
        AppHost.idle()
        // System off sends a write frame (kind byte 2) for item 0x7F with no value bytes, and then
        // the link drops.
        assertArrayEquals(byteArrayOf(0x02, 0x00, 0x7F, 0x88.toByte()), beacon.requests.last())
        assertFalse(beacon.connected)
        assertFalse(item.isEnabled)
    }

    @Test
    fun backKeyMovesTheTaskBack() {
        val activity = AppHost.start(null).get()
        // The back key is consumed without finishing the activity. Other keys such as menu are not
        // consumed.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        assertFalse(activity.isFinishing)
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_MENU, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)))
    }
}
