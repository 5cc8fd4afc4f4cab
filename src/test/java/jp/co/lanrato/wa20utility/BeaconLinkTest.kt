/*
 * Tests the beacon link end to end under Robolectric against a BeaconStandIn. They cover the order
 * of reads at start, splitting writes over 20 bytes into chunks, recovery after failed writes, and
 * a write made from onReady. They also cover Bluetooth being switched off and on, and the teardown
 * on stop. Link builds its own BleGattManager outside the app and routes the stack's GATT events
 * through a callback of its own into manager.gattCallback. That lets a test record descriptor and
 * chunk writes and replace the status the stack reports for each chunk.
 */
package jp.co.lanrato.wa20utility

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothStatusCodes
import android.content.Intent
import app.beacon.ForegroundTracker
import app.ble.BleGattManager
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.BeaconStandIn
import java.lang.ref.WeakReference

@RunWith(RobolectricTestRunner::class)
class BeaconLinkTest {

    private fun status(activity: MainActivity) = AppHost.screen(activity, R.id.fragmentStatus)

    @Test
    fun startReadsEveryItemOneAtATime() {
        val beacon = BeaconStandIn()
        AppHost.start(beacon)
        // Each request is reduced to its id (byte 2) and its fifth byte, or -1 when there is none.
        // Only 0x31, 0x33 and 0x35 carry that extra byte: 0x31 and 0x33 are asked with 0 and then
        // 4, and 0x35 only with 0.
        val ids = beacon.requests.map { it[2].toInt() to (if (it.size > 4) it[4].toInt() else -1) }
        val expected = (0x01..0x0C).map { it to -1 } + (0x10..0x1E).map { it to -1 } + (0x20..0x22).map { it to -1 } +
            listOf(0x31 to 0, 0x33 to 0, 0x35 to 0, 0x31 to 4, 0x33 to 4)
        assertEquals(expected, ids)
        // Every request at start is a read, with kind byte 1 and the 0x88 marker.
        assertTrue(beacon.requests.all { it[0] == 0x01.toByte() && it[3] == 0x88.toByte() })
    }

    /**
     * A BleGattManager linked to [beacon] with a listener of the test's own. [events] records the
     * descriptor and chunk writes that the stack completes and the failures that the manager reports;
     * [writeStatus] is the status that the stack reports for each chunk.
     */
    private class Link(beacon: BeaconStandIn, val ready: (BleGattManager) -> Unit = {}) : BleGattManager.BleListener {
        // This manager is separate from the one the app runs, and the test drives it by hand.
        val manager = BleGattManager(AppHost.context)
        val received = mutableListOf<ByteArray>()
        val events = mutableListOf<String>()
        // Replaces the status of every completed chunk write, so a test can make the stack appear
        // to fail a chunk.
        var writeStatus = BluetoothGatt.GATT_SUCCESS
        private val callback = object : BluetoothGattCallback() {
            override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) =
                manager.gattCallback.onConnectionStateChange(gatt, status, newState)
            override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) =
                manager.gattCallback.onServicesDiscovered(gatt, status)
            override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) =
                manager.gattCallback.onCharacteristicChanged(gatt, characteristic)
            override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
                events.add("descriptor")
                manager.gattCallback.onDescriptorWrite(gatt, descriptor, status)
            }
            override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
                events.add("chunk")
                // Passes writeStatus on, not the status the stack gave, so the manager sees
                // whatever the test chose.
                manager.gattCallback.onCharacteristicWrite(gatt, characteristic, writeStatus)
            }
        }

        init {
            // The app starts with no beacon in range. The beacon enters range only after that, and
            // this manager then scans for it.
            AppHost.start(null)
            beacon.enterRange(AppHost.context)
            // The manager keeps only a weak reference to its listener, so the Link must stay
            // reachable through the test's own variable.
            manager.listenerRef = WeakReference(this)
            // The adapter must be set before startScan, because the scan goes through it.
            manager.adapter = AppHost.adapter
            manager.startScan()
            // Idling runs the scan result, the connection, service discovery and the enabling of
            // indications, so the link is ready once init returns.
            AppHost.idle()
        }

        override fun onDeviceFound(manager: BleGattManager, device: BluetoothDevice) {
            // The scan stops before connecting. The connection uses this Link's callback, so every
            // stack event passes through it.
            manager.stopScan()
            manager.gatt = device.connectGatt(AppHost.context, false, callback)
        }
        override fun onDataReceived(manager: BleGattManager, data: ByteArray) { received.add(data) }
        override fun onConnected(manager: BleGattManager) {}
        override fun onDisconnected(manager: BleGattManager, device: BluetoothDevice?) {}
        override fun onNotifyEnabled(manager: BleGattManager, device: BluetoothDevice) {}
        override fun onWriteFailed(manager: BleGattManager) { events.add("failed") }
        override fun onLocationDisabled(manager: BleGattManager) {}
        override fun onBluetoothOn(manager: BleGattManager) {}
        override fun onBluetoothOff(manager: BleGattManager) {}
        override fun onReady(manager: BleGattManager) = ready(manager)
    }

    private val frame = byteArrayOf(0x01, 0x00, 0x02, 0x88.toByte())

    @Test
    fun payloadsOverTwentyBytesGoOutInChunks() {
        val beacon = BeaconStandIn()
        val link = Link(beacon)
        val manager = link.manager
        // Six read requests, 24 bytes: one chunk of 20 and one of 4; the beacon reassembles them.
        val payload = (1..6).flatMap { listOf(0x01, 0x00, it, 0x88).map(Int::toByte) }.toByteArray()
        assertTrue(manager.writeData(payload))
        // Before any idling, the last bytes handed to the stack are already the 4-byte tail. So
        // the second chunk follows the first within writeData itself.
        assertEquals(4, shadowOf(manager.gatt).latestWrittenBytes.size)
        AppHost.idle()
        assertEquals((1..6).toList(), beacon.requests.map { it[2].toInt() })
        assertEquals((1..6).toList(), link.received.map { it[2].toInt() })
        assertArrayEquals(byteArrayOf(1, 0, 1, 0x88.toByte(), 1, 2, 3, 'b'.code.toByte()), link.received[0])
    }

    @Test
    fun writesGoOutAgainAfterAFailedOne() {
        val beacon = BeaconStandIn()
        val link = Link(beacon)
        // The stack reports a failed chunk.
        link.writeStatus = BluetoothGatt.GATT_FAILURE
        // writeData still returns true when the chunk fails later. The failure arrives through
        // onWriteFailed.
        assertTrue(link.manager.writeData(frame))
        link.writeStatus = BluetoothGatt.GATT_SUCCESS
        // The stack refuses the write call, as while another operation is in flight.
        shadowOf(link.manager.gatt).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY)
        // A write call that the stack refuses also returns true and is likewise reported as a
        // failure.
        assertTrue(link.manager.writeData(frame))
        shadowOf(link.manager.gatt).setWriteCharacteristicResult(BluetoothStatusCodes.SUCCESS)
        beacon.requests.clear()
        // After both failures a third write goes out normally, so the manager is not left waiting
        // on a failed write.
        assertTrue(link.manager.writeData(frame))
        assertEquals(listOf(2), beacon.requests.map { it[2].toInt() })
        assertEquals(2, link.events.count { it == "failed" })
    }

    @Test
    fun aWriteFromOnReadyWaitsForTheIndications() {
        // The write is made inside onReady. The events show that the descriptor write completes
        // before the chunk goes out.
        val link = Link(BeaconStandIn()) { it.writeData(frame) }
        assertEquals(listOf("descriptor", "chunk"), link.events)
        assertEquals(listOf(2), link.received.map { it[2].toInt() })
    }

    @Test
    fun bluetoothOffDisconnectsAndOnScansAgain() {
        val beacon = BeaconStandIn()
        val activity = AppHost.start(beacon).get()
        assertTrue(AppHost.withText(status(activity), "Disconnect").isEnabled)
        // The shadow's state is changed first, and then the state broadcast is sent by hand so the
        // app reacts to it.
        shadowOf(AppHost.adapter).setState(BluetoothAdapter.STATE_OFF)
        AppHost.context.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED))
        AppHost.idle()
        assertFalse(AppHost.withText(status(activity), "Disconnect").isEnabled)
        // Dropping the beacon's side of the link means that being connected afterwards can only
        // come from a new connection.
        beacon.dropLink()
        beacon.requests.clear()
        shadowOf(AppHost.adapter).setState(BluetoothAdapter.STATE_ON)
        AppHost.context.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED))
        AppHost.idle()
        assertTrue(beacon.connected)
        // After reconnecting, the reads start again from item 0x01.
        assertEquals(0x01, beacon.requests.first()[2].toInt())
        assertTrue(AppHost.withText(status(activity), "Disconnect").isEnabled)
    }

    @Test
    fun stopReleasesTheLinkAndTheReceivers() {
        val beacon = BeaconStandIn()
        val controller = AppHost.start(beacon)
        // Pausing alone is enough to clear the foreground flag.
        controller.pause()
        assertFalse(ForegroundTracker.foreground)
        controller.stop()
        AppHost.idle()
        assertFalse(beacon.connected)
        // Collects every action of every receiver still registered, to show that both receivers
        // were unregistered on stop.
        val actions = shadowOf(AppHost.context as android.app.Application).registeredReceivers
            .flatMap { w -> (0 until w.intentFilter.countActions()).map { w.intentFilter.getAction(it) } }
        assertFalse(BluetoothAdapter.ACTION_STATE_CHANGED in actions)
        assertFalse("jp.co.lanrato.wa20utility.MAIN_ACTIVITY_EVENT" in actions)
    }

    @Test
    fun disconnectButtonDropsTheLinkAndReadStatusRereads() {
        val beacon = BeaconStandIn()
        val activity = AppHost.start(beacon).get()
        // Changing item 0x02 to 0 on the beacon must show up as "Capacitor" after the reread.
        beacon.values[0x02] = byteArrayOf(0)
        beacon.requests.clear()
        AppHost.withText(status(activity), "Read status").performClick()
        AppHost.idle()
        // Read status asks only for items 0x01 to 0x0C, not for the whole start sequence.
        assertEquals((0x01..0x0C).toList(), beacon.requests.map { it[2].toInt() })
        assertEquals("Capacitor", AppHost.value(status(activity), "Power source"))
        AppHost.withText(status(activity), "Disconnect").performClick()
        AppHost.idle()
        assertFalse(beacon.connected)
        // Once the link is dropped, Read status is disabled as well.
        assertFalse(AppHost.withText(status(activity), "Read status").isEnabled)
    }
}
