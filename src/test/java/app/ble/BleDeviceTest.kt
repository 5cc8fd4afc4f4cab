/*
 * Checks how BleDevice turns answer frames into callback calls and how encode builds value bytes.
 * In these tests each frame passed to onReceive holds, in order, a kind byte (1 for read answers,
 * 2 for write answers), a status byte, an item id, the 0x88 marker and then the value bytes. A
 * Proxy stands in as the callback and records every call by method name and arguments, so each
 * test compares the whole list of calls.
 */
package app.ble

import app.beacon.BeaconFormat
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.lang.reflect.Proxy
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class BleDeviceTest {

    private val calls = mutableListOf<Pair<String, List<Any?>>>()
    /**
     * Each invocation is recorded without its first argument, and the proxy returns null, which
     * fits callbacks that return nothing.
     */
    private val callback = Proxy.newProxyInstance(
        javaClass.classLoader, arrayOf(BleDevice.Callback::class.java)
    ) { _, method, args -> calls.add(method.name to args.drop(1)); null } as BleDevice.Callback
    private val manager = BleGattManager(RuntimeEnvironment.getApplication())
    private val device = BleDevice(manager, callback)

    /**
     * Takes plain ints so that bytes above 127 can be written as they read. For example, 0x88
     * wraps to -120 through toByte.
     */
    private fun receive(vararg bytes: Int) = device.onReceive(bytes.map(Int::toByte).toByteArray())

    @Test
    fun readAnswersDecodeLittleEndianAndSigned() {
        // Values are little endian: 0x18, 0xFC make 0xFC18 = 64536, which read as a signed 16-bit
        // value is -1000. The callback then reports it as -1.0.
        receive(1, 0, 0x03, 0x88, 0x18, 0xFC)          // -1000 mV
        receive(1, 0, 0x12, 0x88, 0xFC)                // -4 dBm
        // Two little-endian pairs: 0x2C, 0x01 give 300 and 0xC8, 0x00 give 200.
        receive(1, 0, 0x15, 0x88, 0x2C, 0x01, 0xC8, 0x00)
        // Eight 0xFF bytes decode as the signed 64-bit value -1.
        receive(1, 0, 0x09, 0x88, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF)
        receive(1, 0, 0x10, 0x88, 2, 0, 4)
        receive(1, 0, 0x33, 0x88, 4, 2)
        assertEquals(
            listOf(
                "onBatteryLevelChanged" to listOf(-1.0),
                "onTxPowerChanged" to listOf(-4),
                "onMajorMinorChanged" to listOf(300, 200),
                "onTimestampChanged" to listOf(-1L),
                "onFormatsSupported" to listOf(listOf(BeaconFormat.I_BEACON, BeaconFormat.LINE_BEACON)),
                "onIlluminanceActionChanged" to listOf(BeaconFormat.LINE_BEACON, AdvertisingMode.ADV_FAST_SLOW)
            ), calls
        )
        // The year 0xEA, 0x07 is 0x07EA = 2026. The month byte 4 must come out as Calendar.APRIL,
        // whose value is 3, so this line checks the shift from 1-based to 0-based months.
        receive(1, 0, 0x0C, 0x88, 0xEA, 0x07, 4, 1, 9, 30, 5)
        val date = calls.last().second[0] as Calendar
        assertEquals(listOf(2026, Calendar.APRIL, 1, 9, 30, 5), listOf(Calendar.YEAR, Calendar.MONTH,
            Calendar.DAY_OF_MONTH, Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND).map(date::get))
    }

    @Test
    fun failedUnknownAndShortFramesCallNothing() {
        // Each of these frames is rejected for exactly one reason, the one named beside it. Not
        // one of them may reach the callback.
        receive(1, 1, 0x02, 0x88, 1)                   // failed status byte
        receive(1, 0, 0x2F, 0x88, 1)                   // unknown id
        receive(1, 0, 0x15, 0x88, 1, 0)                // value too short
        receive(1, 0, 0x14, 0x88, 1, 2, 3)             // 16 bytes expected
        receive(1, 0, 0x02, 0x88, 9)                   // no such power source
        receive(1, 0, 0x02)                            // no marker
        assertEquals(emptyList<Any>(), calls)
    }

    @Test
    fun writeAnswersReportTheirStatus() {
        // Write answers carry no value. Status 0 gives true, and any other status, such as 3,
        // gives false.
        receive(2, 0, 0x15, 0x88)
        receive(2, 3, 0x31, 0x88, 0)
        assertEquals(listOf("onWriteResult" to listOf(true), "onWriteResult" to listOf(false)), calls)
    }

    @Test
    fun encodeIsTheInverseOfDecode() {
        val config = BeaconConfig().apply {
            major = 300; minor = 65535; txPower = -20; illuminanceThreshold = 1500
            detectionPeriod1 = 1; detectionPeriod2 = 2; detectionPeriod3 = 3; detectionPeriod4 = 258
            format = BeaconFormat.LINE_BEACON; secondaryMode = AdvertisingMode.ADV_ON_OFF
        }
        // Major 300 becomes 0x2C, 0x01 and minor 65535 becomes 0xFF, 0xFF, written here as -1
        // bytes.
        assertArrayEquals(byteArrayOf(0x2C, 0x01, -1, -1), BleDevice.encode(0x15, config))
        assertArrayEquals(byteArrayOf(-20), BleDevice.encode(0x12, config))
        // Each detection period takes two little-endian bytes, so 258 = 0x0102 is written as 2, 1.
        assertArrayEquals(byteArrayOf(1, 0, 2, 0, 3, 0, 2, 1), BleDevice.encode(0x21, config))
        assertArrayEquals(byteArrayOf(1), BleDevice.encode(0x33, config))
        // An id that encode does not know gives an empty array, not an error.
        assertArrayEquals(byteArrayOf(), BleDevice.encode(0x7F, config))
        // Round trip: each encoded value is fed back as a read answer, and the decoded arguments
        // must equal the config that produced it.
        for (id in listOf(0x15, 0x12, 0x21, 0x22)) {
            receive(1, 0, id, 0x88, *BleDevice.encode(id, config).map { it.toInt() }.toIntArray())
        }
        assertEquals(listOf(listOf(300, 65535), listOf(-20), listOf(1, 2, 3, 258), listOf(1500)), calls.map { it.second })
    }

    @Test
    fun toSignedValueWrapsAboveShortMax() {
        // 0x34, 0x12 give 0x1234 = 4660. 0xFE, 0xFF give 0xFFFE, which wraps to -2. 0xFF, 0x7F
        // give 0x7FFF = 32767, the highest value that stays positive.
        assertEquals(4660.0, device.toSignedValue(0x34, 0x12), 0.0)
        assertEquals(-2.0, device.toSignedValue(0xFE.toByte(), 0xFF.toByte()), 0.0)
        assertEquals(32767.0, device.toSignedValue(0xFF.toByte(), 0x7F), 0.0)
    }
}
