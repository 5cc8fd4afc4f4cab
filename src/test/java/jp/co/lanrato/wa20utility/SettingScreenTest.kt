/*
 * Checks the Setting screen against a BeaconStandIn. It shows the values read at start and keeps
 * gated sections hidden until a pass code unlocks them. It enables its controls only after the
 * last read for each format, and switches sections when the user chooses a format. It also covers
 * writing new values, rejecting bad input and reporting a refused write. Each test changes the
 * beacon's stored answers before start, or reads its stored values after a write, so the screen
 * and the beacon are compared directly.
 */
package jp.co.lanrato.wa20utility

import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.TextView
import app.dialog.CommunicationErrorDialogFragment
import app.dialog.CommunicationSuccessDialogFragment
import app.dialog.ParameterErrorDialogFragment
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.BeaconStandIn
import standin.BeaconStandIn.Companion.key
import standin.BeaconStandIn.Companion.le

@RunWith(RobolectricTestRunner::class)
class SettingScreenTest {

    /**
     * JUnit builds a new instance for each test, so changes to this beacon's values never carry
     * over between tests.
     */
    private val beacon = BeaconStandIn()
    /**
     * The ARGB error colour used on both the label and its value. toInt is needed because the
     * literal is above Int.MAX_VALUE.
     */
    private val error = 0xFFC62828.toInt()

    private fun setting(activity: MainActivity) = AppHost.screen(activity, R.id.fragmentSetting)

    private fun radio(root: View, text: String) =
        AppHost.views(root).filterIsInstance<RadioButton>().first { it.text.toString() == text }

    private fun edit(root: View, label: String, text: String) {
        AppHost.beside<EditText>(root, label).setText(text)
        // Idling lets whatever the edit queues on the main thread run before the next step.
        AppHost.idle()
    }

    private fun write(activity: MainActivity) {
        AppHost.withText(setting(activity), "Write settings").performClick()
        AppHost.idle()
    }

    /**
     * Result and error dialogs are found by this tag after a write.
     */
    private fun dialog(activity: MainActivity) =
        activity.supportFragmentManager.findFragmentByTag("SettingFragment")

    @Test
    fun showsTheBeaconsSettingsBehindThePassCode() {
        val activity = AppHost.start(beacon).get()
        val screen = setting(activity)
        assertEquals("101112131415161718191A1B1C1D1E1F", AppHost.value(screen, "UUID"))
        assertEquals(listOf("100", "200"), listOf(AppHost.value(screen, "Major"), AppHost.value(screen, "Minor")))
        assertEquals("-4", AppHost.beside<Spinner>(screen, "TX power").selectedItem)
        assertEquals("-60", AppHost.value(screen, "RSSI at 1 m (dBm)"))
        assertEquals(listOf("100.0", "1000.0"), listOf(AppHost.value(screen, "Fast interval (ms)"), AppHost.value(screen, "Slow interval (ms)")))
        assertEquals("0102030405", AppHost.value(screen, "HWID"))
        // The same text appears once in each format section. The first button is unchecked and the
        // second is checked.
        val fastSlow = AppHost.views(screen).filterIsInstance<RadioButton>().filter { it.text.toString() == "Advertising fast/slow" }
        assertEquals(listOf(false, true), fastSlow.map { it.isChecked })
        assertTrue(AppHost.beside<View>(screen, "UUID").isEnabled)
        assertTrue(AppHost.withText(screen, "Write settings").isEnabled)
        for (label in listOf("Accelerometer threshold", "Detection period", "Illuminance threshold (klx)", "Vendor key", "Lot key")) {
            assertEquals(label, View.GONE, (AppHost.withText(screen, label).parent as View).visibility)
        }
        assertEquals(View.GONE, AppHost.withText(screen, "Fast advertising notified by major").visibility)
        assertFalse(radio(screen, "LINE beacon").isEnabled)
    }

    @Test
    fun controlsWaitForEachFormatsLastRead() {
        // Changes the answer to 0x10 and removes the answer to (0x35, 0). Values still appear, but
        // the controls stay disabled because that last read never gets a value.
        beacon.values[0x10] = byteArrayOf(1, 0)
        beacon.values.remove(key(0x35, 0))
        val activity = AppHost.start(beacon).get()
        assertEquals("100", AppHost.value(setting(activity), "Major"))
        assertFalse(AppHost.withText(setting(activity), "Write settings").isEnabled)
        assertFalse(AppHost.beside<View>(setting(activity), "Major").isEnabled)
    }

    @Test
    fun lineReadsDoNotEnableControlsWhileIBeaconsLastReadIsMissing() {
        // With 0x10 answered as 2, 0, 4, the LINE reads run and HWID is filled in. Writing still
        // stays disabled because the (0x35, 0) answer is missing.
        beacon.values[0x10] = byteArrayOf(2, 0, 4)
        beacon.values.remove(key(0x35, 0))
        val activity = AppHost.start(beacon).get()
        assertEquals("0102030405", AppHost.value(setting(activity), "HWID"))
        assertFalse(AppHost.withText(setting(activity), "Write settings").isEnabled)
    }

    @Test
    fun formatChoiceSwitchesBothScreensSections() {
        // With 0x11 answered as 4, the screen opens on the HWID section and the status screen
        // shows the time stamp row.
        beacon.values[0x11] = byteArrayOf(4)
        val activity = AppHost.start(beacon).get()
        val status = AppHost.screen(activity, R.id.fragmentStatus)
        fun shown(root: View, text: String) = (AppHost.withText(root, text).parent as View).isShown
        assertFalse(shown(setting(activity), "UUID"))
        assertTrue(shown(setting(activity), "HWID"))
        assertEquals(View.VISIBLE, AppHost.withText(status, "Time stamp (volatile)").visibility)
        radio(setting(activity), "iBeacon").performClick()
        AppHost.idle()
        assertTrue(shown(setting(activity), "UUID"))
        assertFalse(shown(setting(activity), "HWID"))
        assertEquals(View.GONE, AppHost.withText(status, "Time stamp (volatile)").visibility)
    }

    @Test
    fun txPowerChoiceShiftsTheRssi() {
        val activity = AppHost.start(beacon).get()
        val spinner = AppHost.beside<Spinner>(setting(activity), "TX power")
        spinner.setSelection(0)   // 4 dBm, 8 above -4
        AppHost.idle()
        // The RSSI moves with the TX power: -60 at -4 dBm becomes -60 + 8 = -52 at 4 dBm, and -60
        // - 16 = -76 at -20 dBm.
        assertEquals("-52", AppHost.value(setting(activity), "RSSI at 1 m (dBm)"))
        spinner.setSelection(6)   // -20 dBm
        AppHost.idle()
        assertEquals("-76", AppHost.value(setting(activity), "RSSI at 1 m (dBm)"))
    }

    @Test
    fun writeStoresTheNewValuesInTheBeacon() {
        val activity = AppHost.start(beacon).get()
        edit(setting(activity), "Major", "300")
        edit(setting(activity), "Fast interval (ms)", "200")
        val shown = AppHost.views(setting(activity)).filterIsInstance<RadioButton>().filter { it.isShown }
        // No radio button on screen may have been laid out with zero width.
        assertEquals(listOf<String>(), shown.filter { it.width == 0 }.map { it.text.toString() })
        radio(setting(activity), "Advertising fast/slow").performClick()
        beacon.requests.clear()
        write(activity)
        // Item 0x15 holds major and then minor, two little-endian bytes each: the new 300, and 200
        // unchanged.
        assertArrayEquals(le(2, 300) + le(2, 200), beacon.values[0x15])
        // 200 ms is stored as 320, so one stored unit is 0.625 ms (320 × 0.625 = 200).
        assertArrayEquals(le(2, 320), beacon.values[0x18])
        assertArrayEquals(byteArrayOf(2), beacon.values[key(0x31, 0)])
        // A write sends 0x11 to 0x1E, 0x20 to 0x22, and then 0x31, 0x33 and 0x35 once each. It
        // does not send 0x10 or a second pass.
        assertEquals((0x11..0x1E).toList() + (0x20..0x22) + listOf(0x31, 0x33, 0x35), beacon.requests.map { it[2].toInt() })
        assertTrue(dialog(activity) is CommunicationSuccessDialogFragment)
    }

    @Test
    fun badValuesShowErrorsAndWriteNothing() {
        val activity = AppHost.start(beacon).get()
        // Each pair is one bad input: empty, not hex, out of range, not a number, or too short.
        for ((label, text) in listOf("UUID" to "", "UUID" to "XYZ", "RSSI at 1 m (dBm)" to "200", "Major" to "one", "HWID" to "0102")) {
            // The old text is kept so the field can be restored and the next pair starts from a
            // valid form.
            val before = AppHost.value(setting(activity), label)
            edit(setting(activity), label, text)
            beacon.requests.clear()
            write(activity)
            assertEquals(error, AppHost.withText(setting(activity), label).currentTextColor)
            assertEquals(error, AppHost.beside<TextView>(setting(activity), label).currentTextColor)
            assertTrue(dialog(activity) is ParameterErrorDialogFragment)
            assertTrue(beacon.requests.isEmpty())
            edit(setting(activity), label, before)
            // The dialog is removed at once, so the next lookup by tag finds only the dialog from
            // the next write.
            activity.supportFragmentManager.beginTransaction().remove(dialog(activity)!!).commitNow()
        }
    }

    @Test
    fun refusedWriteShowsTheErrorDialog() {
        val activity = AppHost.start(beacon).get()
        beacon.refuseWrites = true
        beacon.requests.clear()
        write(activity)
        // The write stops after the first refused request and shows the error dialog.
        assertEquals(1, beacon.requests.size)
        assertTrue(dialog(activity) is CommunicationErrorDialogFragment)
    }
}
