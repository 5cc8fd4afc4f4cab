/*
 * Stand-in for the beacon, a device that can't be had here (see README). It plugs into
 * Robolectric's Bluetooth shadows: it puts its advertisement of the service UUID in the scanner's
 * results, accepts the GATT connection, offers the service with the write and indicate
 * characteristics and the indication descriptor, reassembles the chunks it is written and answers
 * each request with an indication, in the frames that app.ble.BleDevice encodes and decodes, from
 * its own table of values. A write changes that table; system off answers, then drops the link.
 * It is not the beacon's firmware.
 */
package standin

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.Handler
import android.os.Looper
import org.robolectric.Shadows.shadowOf
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID

class BeaconStandIn(val address: String = "C0:FF:EE:00:00:01", val name: String = "Beacon stand-in") {

    /** The beacon's values by item id; the per-format items by [key] (id and format byte). */
    val values: MutableMap<Int, ByteArray> = mutableMapOf(
        0x01 to byteArrayOf(1, 2, 3, 'b'.code.toByte()),
        0x02 to byteArrayOf(1),
        0x03 to le(2, 3000), 0x04 to le(2, 2950), 0x05 to le(2, 3300), 0x06 to le(2, 3250),
        0x07 to byteArrayOf(2),
        0x08 to byteArrayOf(1, 1) + le(2, 850),
        0x09 to le(8, 123456), 0x0A to le(8, 654321),
        0x0B to byteArrayOf(6),
        0x0C to le(2, 2026) + byteArrayOf(4, 1, 9, 30, 0),
        0x10 to byteArrayOf(2, 0, 4),
        0x11 to byteArrayOf(0),
        0x12 to byteArrayOf(-4),
        0x13 to byteArrayOf(1),
        0x14 to ByteArray(16) { (0x10 + it).toByte() },
        0x15 to le(2, 100) + le(2, 200),
        0x16 to byteArrayOf(-59),
        0x17 to byteArrayOf(0),
        0x18 to le(2, 160),
        0x19 to byteArrayOf(1),
        0x1A to le(2, 1600),
        0x1B to byteArrayOf(1, 2, 3, 4, 5),
        0x1C to byteArrayOf(0x0A, 0x0B, 0x0C, 0x0D),
        0x1D to ByteArray(8) { (0xA0 + it).toByte() },
        0x1E to byteArrayOf(-60),
        0x20 to le(2, 50),
        0x21 to le(2, 1) + le(2, 2) + le(2, 3) + le(2, 4),
        0x22 to le(2, 1500),
        key(0x31, 0) to byteArrayOf(1), key(0x33, 0) to byteArrayOf(2), key(0x35, 0) to byteArrayOf(2),
        key(0x31, 4) to byteArrayOf(1), key(0x33, 4) to byteArrayOf(0)
    )

    /** Every whole request the beacon has received, in order. */
    val requests = mutableListOf<ByteArray>()

    /** While true the beacon answers every write with a failure status. */
    var refuseWrites = false

    private val handler = Handler(Looper.getMainLooper())
    private val buffer = mutableListOf<Byte>()
    private var gatt: BluetoothGatt? = null
    private var app: BluetoothGattCallback? = null
    private var indicating = false

    private val service = BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
        addCharacteristic(BluetoothGattCharacteristic(WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE,
            BluetoothGattCharacteristic.PERMISSION_WRITE))
        addCharacteristic(BluetoothGattCharacteristic(INDICATE, BluetoothGattCharacteristic.PROPERTY_INDICATE,
            BluetoothGattCharacteristic.PERMISSION_READ).apply {
            addDescriptor(BluetoothGattDescriptor(CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE))
        })
    }

    /** True while an app is connected. */
    val connected: Boolean
        get() = gatt != null

    /**
     * Comes into range: a scan that starts from now on finds the beacon's advertisement.
     */
    fun enterRange(context: Context) {
        val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        val device = adapter.getRemoteDevice(address)
        shadowOf(device).setName(name)
        shadowOf(device).setGattConnectionInterceptor { accept(it) }
        // Flags, then the complete list of 128-bit service UUIDs, least significant byte first.
        val uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
            .putLong(SERVICE.leastSignificantBits).putLong(SERVICE.mostSignificantBits).array()
        val advertisement = byteArrayOf(2, 0x01, 0x06, 17, 0x07) + uuid
        shadowOf(adapter.bluetoothLeScanner).addScanResult(
            ScanResult(device, ScanRecord.parseFromBytes(advertisement), -60, 0L)
        )
    }

    /** Drops the link from the beacon's side. */
    fun dropLink() {
        val gatt = gatt ?: return
        this.gatt = null
        indicating = false
        shadowOf(gatt).notifyDisconnection(address)
    }

    private fun accept(gatt: BluetoothGatt) {
        val shadow = shadowOf(gatt)
        val app = shadow.gattCallback
        this.gatt = gatt
        this.app = app
        buffer.clear()
        shadow.addDiscoverableService(service)
        shadow.setGattCallback(object : BluetoothGattCallback() {
            override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
                if (newState == BluetoothGatt.STATE_DISCONNECTED && this@BeaconStandIn.gatt === gatt) {
                    this@BeaconStandIn.gatt = null
                }
                app.onConnectionStateChange(gatt, status, newState)
            }

            override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) =
                app.onServicesDiscovered(gatt, status)

            override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
                indicating = descriptor.value.contentEquals(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE)
                app.onDescriptorWrite(gatt, descriptor, status)
            }

            override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
                // The beacon takes the chunk before it acknowledges it.
                receive(characteristic.value.copyOf())
                app.onCharacteristicWrite(gatt, characteristic, status)
            }
        })
        // The link comes up after connectGatt has returned, as over the air.
        handler.post { shadow.notifyConnection(address) }
    }

    private fun receive(chunk: ByteArray) {
        buffer.addAll(chunk.toList())
        while (buffer.size >= 4) {
            val op = buffer[0].toInt()
            val id = buffer[2].toInt() and 0xff
            val header = if (id == 0x31 || id == 0x33 || id == 0x35) 5 else 4
            if (buffer.size < header) return
            val key = if (header == 5) key(id, buffer[4].toInt()) else id
            val size = header + if (op == 0x02 && id != 0x7F) values[key]?.size ?: 0 else 0
            if (buffer.size < size) return
            val request = buffer.subList(0, size).toByteArray()
            buffer.subList(0, size).clear()
            requests.add(request)
            answer(request, key)
        }
    }

    private fun answer(request: ByteArray, key: Int) {
        val head = request.copyOf(if (key > 0xff) 5 else 4)
        val stored = values[key]
        val systemOff = request[0] == 0x02.toByte() && request[2] == 0x7F.toByte()
        val frame = when {
            request[0] == 0x01.toByte() && stored != null -> head + stored
            systemOff -> head
            request[0] == 0x02.toByte() && stored != null && !refuseWrites -> {
                values[key] = request.copyOfRange(head.size, request.size)
                head
            }
            else -> head.also { it[1] = 0x01 }
        }
        handler.post {
            indicate(frame)
            if (systemOff) dropLink()
        }
    }

    private fun indicate(frame: ByteArray) {
        val gatt = gatt ?: return
        if (!indicating) return
        val characteristic = service.getCharacteristic(INDICATE)
        characteristic.value = frame
        app?.onCharacteristicChanged(gatt, characteristic)
    }

    companion object {
        val SERVICE: UUID = UUID.fromString("25609C00-C664-40E8-BD98-4EE511961CD4")
        val WRITE: UUID = UUID.fromString("25609C01-C664-40E8-BD98-4EE511961CD4")
        val INDICATE: UUID = UUID.fromString("25609C02-C664-40E8-BD98-4EE511961CD4")
        val CONFIG: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

        /** The table key of a per-format item. */
        fun key(id: Int, format: Int) = (id shl 8) or format

        /** A little-endian number of [size] bytes. */
        fun le(size: Int, value: Long): ByteArray = ByteArray(size) { (value shr (8 * it)).toByte() }
        fun le(size: Int, value: Int): ByteArray = le(size, value.toLong())
    }
}
