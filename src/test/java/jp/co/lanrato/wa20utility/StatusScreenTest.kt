/*
 * Robolectric tests of the status screen. Each test starts MainActivity through AppHost, either
 * with no beacon or with a BeaconStandIn, and checks the text beside a row label. The shown helper
 * changes the beacon's value table, clicks "Read status" and then reads the row.
 */
package jp.co.lanrato.wa20utility

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.BeaconStandIn
import standin.BeaconStandIn.Companion.le

@RunWith(RobolectricTestRunner::class)
class StatusScreenTest {

    /**
     * JUnit builds a new test instance for each test, so table changes made in one test do not
     * carry into the next.
     */
    private val beacon = BeaconStandIn()

    /** Puts [value] in the beacon's table under [id], reads the status and returns the row [label]. */
    private fun shown(activity: MainActivity, id: Int, value: ByteArray, label: String): String {
        // This replaces the table entry, and the new bytes stay in place for later reads in the
        // same test.
        beacon.values[id] = value
        val screen = AppHost.screen(activity, R.id.fragmentStatus)
        AppHost.withText(screen, "Read status").performClick()
        // The beacon posts its answer to the main looper handler, so the row is read only after
        // this step.
        AppHost.idle()
        return AppHost.value(screen, label)
    }

    @Test
    fun beforeABeaconEveryValueIsTheDefaultAndDisabled() {
        val activity = AppHost.start(null).get()
        val screen = AppHost.screen(activity, R.id.fragmentStatus)
        for (label in listOf("Address", "Model", "Firmware version", "Power source", "Accelerometer", "Illuminance (lx)")) {
            assertEquals("---", AppHost.value(screen, label))
            if (label != "Model") assertFalse(AppHost.beside<View>(screen, label).isEnabled)
        }
        assertEquals("1.1", AppHost.value(screen, "App version"))
        assertFalse(AppHost.withText(screen, "Disconnect").isEnabled)
    }

    @Test
    fun statusItemsTakeEachBranch() {
        val activity = AppHost.start(beacon).get()
        val screen = AppHost.screen(activity, R.id.fragmentStatus)
        assertEquals(beacon.address, AppHost.value(screen, "Address"))
        assertEquals(beacon.name, AppHost.value(screen, "Model"))
        // The table's default bytes for 0x01 are 1, 2, 3, 'b', which the screen shows as
        // "1.2.3.b".
        assertEquals("1.2.3.b", AppHost.value(screen, "Firmware version"))
        // le(2, 9870) gives the bytes 0x8E 0x26, and the screen shows 9870 divided by 1000 with
        // two decimals.
        assertEquals("9.87", shown(activity, 0x05, le(2, 9870), "Power level, now (V)"))
        assertEquals("-0.50", shown(activity, 0x04, le(2, -500), "Battery level, average (V)"))
        assertEquals("4.5.6", shown(activity, 0x01, byteArrayOf(4, 5, 6), "Firmware version"))
        val accelerometer = listOf("Not implemented", "Unused", "Not detected", "Detected")
        for (state in 0..3) {
            assertEquals(accelerometer[state], shown(activity, 0x07, byteArrayOf(state.toByte()), "Accelerometer"))
        }
        assertEquals("Not implemented", shown(activity, 0x08, byteArrayOf(0, 1, 0, 0), "Illuminance (lx)"))
        assertEquals("Unused", shown(activity, 0x08, byteArrayOf(1, 0, 0, 0), "Illuminance (lx)"))
        // The last two bytes, 0xFF 0xFF, are read as unsigned 65535.
        assertEquals("65535.00", shown(activity, 0x08, byteArrayOf(1, 1, -1, -1), "Illuminance (lx)"))
        assertEquals("Capacitor", shown(activity, 0x02, byteArrayOf(0), "Power source"))
        assertEquals("Battery", shown(activity, 0x02, byteArrayOf(1), "Power source"))
    }

    @Test
    fun lineRowsFollowTheLineChoice() {
        // This is set before start so that the connect-time read already sees line format 4.
        beacon.values[0x11] = byteArrayOf(4)
        val activity = AppHost.start(beacon).get()
        val screen = AppHost.screen(activity, R.id.fragmentStatus)
        assertEquals(View.VISIBLE, AppHost.withText(screen, "Time stamp (volatile)").visibility)
        assertEquals("123456", AppHost.value(screen, "Time stamp (volatile)"))
        // Eight 0xFF bytes show as 2^64 − 1, so the value is read unsigned.
        assertEquals("18446744073709551615", shown(activity, 0x0A, le(8, -1L), "Time stamp (non-volatile)"))
        // These values test the edges: 0 is special, 1 through 11 scale to percent, and 12 or more
        // is Reserved.
        val levels = mapOf(0 to "External power", 1 to "0", 6 to "50", 11 to "100", 12 to "Reserved", 255 to "Reserved")
        for ((level, text) in levels) {
            assertEquals(text, shown(activity, 0x0B, byteArrayOf(level.toByte()), "Battery level (%)"))
        }
        // The inspection date stays behind the pass code.
        assertEquals(View.GONE, AppHost.withText(screen, "Inspection date").visibility)
    }

    @Test
    fun lineRowsStayHiddenForIBeacon() {
        val activity = AppHost.start(beacon).get()
        val screen = AppHost.screen(activity, R.id.fragmentStatus)
        for (label in listOf("LINE beacon", "Time stamp (volatile)", "Time stamp (non-volatile)", "Battery level (%)")) {
            assertEquals(View.GONE, AppHost.withText(screen, label).visibility)
        }
    }
}
