/*
 * Runs a Bluetooth LE client for a single service: it scans for advertisers of that service,
 * reacts to connection changes by discovering services, turns on indications, and sends outgoing
 * bytes to the write characteristic in chunks of at most chunkSize. Outgoing data moves from
 * writeData into writeBuffer. writeNextChunk then sends one chunk per onCharacteristicWrite
 * callback, so only one write is in flight at a time. writeReady and pendingData hold the state
 * shared by the GATT callbacks and the public methods. Disconnects and adapter shutdown clear all
 * of this state, and every event goes to a weakly held BleListener.
 */
package app.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.os.Build
import android.os.ParcelUuid
import android.provider.Settings
import android.util.Log
import java.lang.ref.WeakReference
import java.util.UUID

@SuppressLint("MissingPermission")
internal class BleGattManager(context: Context) {

    /**
     * The tag is the fully qualified class name, so log lines carry the package as well.
     */
    val logTag = BleGattManager::class.java.name
    // GATT
    var adapter: BluetoothAdapter? = null
    var gatt: BluetoothGatt? = null
    var device: BluetoothDevice? = null
    var writeCharacteristic: BluetoothGattCharacteristic? = null
    /**
     * Starts false and becomes true only inside writeNextChunk, either when the buffer drains or
     * when a write call is rejected, so writes wait until service discovery has finished.
     */
    var writeReady: Boolean = false
    /**
     * Held weakly, so once the listener is garbage-collected every listener?.… call does nothing.
     */
    var listenerRef: WeakReference<BleListener>? = null
    /**
     * Holds the unsent bytes of the current write; chunks are always taken from the front.
     */
    val writeBuffer = mutableListOf<Byte>()
    /**
     * Holds at most one payload, and an empty array means nothing is pending.
     */
    var pendingData = byteArrayOf()
    /**
     * Held weakly; the context getter returns null once it has been collected.
     */
    val contextRef = WeakReference(context)

    // constants
    val chunkSize: Int = 20
    // APP specific UUIDs
    val serviceUuid = UUID.fromString("25609C00-C664-40E8-BD98-4EE511961CD4")
    val writeCharUuid = UUID.fromString("25609C01-C664-40E8-BD98-4EE511961CD4")
    val indicateCharUuid = UUID.fromString("25609C02-C664-40E8-BD98-4EE511961CD4")
    /**
     * The descriptor on the indicate characteristic that receives ENABLE_INDICATION_VALUE during
     * service discovery.
     */
    val descriptorUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

    val listener: BleListener?
        get() = listenerRef?.get()

    val context: Context?
        get() = contextRef.get()

    interface BleListener {
        fun onDeviceFound(manager: BleGattManager, device: BluetoothDevice)
        fun onDataReceived(manager: BleGattManager, data: ByteArray)
        fun onConnected(manager: BleGattManager)
        fun onDisconnected(manager: BleGattManager, device: BluetoothDevice?)
        // Called only after the descriptor write reports GATT_SUCCESS.
        fun onNotifyEnabled(manager: BleGattManager, device: BluetoothDevice)
        // Raised for a failed onCharacteristicWrite status and also when the stack rejects the
        // write call itself.
        fun onWriteFailed(manager: BleGattManager)
        // Raised only on versions below S, and only while Bluetooth is not off.
        fun onLocationDisabled(manager: BleGattManager)
        fun onBluetoothOn(manager: BleGattManager)
        fun onBluetoothOff(manager: BleGattManager)
        // Called once the write characteristic is found, before writeData accepts data; data
        // written here is held as pending.
        fun onReady(manager: BleGattManager)
    }

    val scanCallback: ScanCallback = object : ScanCallback() {

        // No de-duplication is done, so the listener sees a device as often as the scanner reports
        // it.
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            val device = result.device
            listener?.onDeviceFound(this@BleGattManager, device)
            Log.d(logTag, "found: ${device.name} addr:${device.address} rssi: ${result.rssi}")
        }

        override fun onScanFailed(errorCode: Int) {
            super.onScanFailed(errorCode)
            // Only the already-started case restarts the scan; every other code is just logged and
            // the scan stays stopped.
            when(errorCode){
                SCAN_FAILED_ALREADY_STARTED->{
                    Log.d(logTag, "SCAN_FAILED_ALREADY_STARTED") //Fails to start scan as BLE scan with the same settings is already started by the app.
                    stopScan()
                    startScan()
                }
                SCAN_FAILED_APPLICATION_REGISTRATION_FAILED->{
                    Log.d(logTag, "SCAN_FAILED_APPLICATION_REGISTRATION_FAILED")   //Fails to start scan as app cannot be registered.
                }
                SCAN_FAILED_INTERNAL_ERROR->{
                    Log.d(logTag, "SCAN_FAILED_INTERNAL_ERROR")   //Fails to start scan due an internal error
                }
                SCAN_FAILED_FEATURE_UNSUPPORTED->{
                    Log.d(logTag, "SCAN_FAILED_FEATURE_UNSUPPORTED")   //Fails to start power optimized scan as this feature is not supported.
                }
            }
        }
    }

    val gattCallback: BluetoothGattCallback = object : BluetoothGattCallback() {

        // status is ignored, and only newState decides what happens.
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            when (newState) {
                BluetoothGatt.STATE_CONNECTED -> {
                    // Discovery runs on the stored gatt field rather than the parameter, so
                    // nothing happens if that field is null.
                    this@BleGattManager.gatt?.discoverServices()
                    listener?.onConnected(this@BleGattManager)
                    Log.d(logTag, "connected: ${gatt.device.name} addr:${gatt.device.address}")
                }
                BluetoothGatt.STATE_DISCONNECTED -> {
                    writeReady = false
                    this@BleGattManager.gatt?.close()
                    // The device is read from the field after close but before the field is
                    // nulled, so the listener still gets it.
                    listener?.onDisconnected(this@BleGattManager, this@BleGattManager.gatt?.device)
                    // With gatt null, writeNextChunk returns at once until a new connection is
                    // stored.
                    this@BleGattManager.gatt = null
                    writeReady = false
                    writeCharacteristic = null
                    writeBuffer.clear()
                    pendingData = byteArrayOf()
                    Log.d(logTag, "disconnected: ${gatt.device.name} addr:${gatt.device.address}")
                }
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            // On failure nothing is reported and writeReady stays false, so later writes only
            // replace the pending data.
            if (status != BluetoothGatt.GATT_SUCCESS) return
            var characteristic = findCharacteristic(gatt, serviceUuid, writeCharUuid)
            if (characteristic != null) {
                writeCharacteristic = characteristic
                // writeReady stays false until the descriptor write below completes, as the stack
                // runs one GATT operation at a time: a write from onReady waits as pending data.
                listener?.onReady(this@BleGattManager)
            }

            characteristic = findCharacteristic(gatt, serviceUuid, indicateCharUuid)
            if (characteristic != null) {
                gatt.setCharacteristicNotification(characteristic, true)
                val descriptor = characteristic.getDescriptor(descriptorUuid)
                descriptor.value = BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                // The result arrives in onDescriptorWrite, which starts the write chain.
                gatt.writeDescriptor(descriptor)
            } else {
                // With no descriptor write to wait for, the chain starts here; with an empty
                // buffer this sets writeReady and flushes any pending data.
                writeNextChunk()
            }
        }

        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            // Changes on other characteristics are ignored.
            if (characteristic.uuid != indicateCharUuid) return
            listener?.onDataReceived(this@BleGattManager, characteristic.value)
        }

        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            // A failed write ends the chunk chain: the remaining bytes are dropped, and the pending
            // data goes out as after a success.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                writeBuffer.clear()
                listener?.onWriteFailed(this@BleGattManager)
                writeNextChunk()
                return
            }
            // A successful write on any other characteristic does not move the chain forward.
            if (characteristic.uuid == writeCharUuid) {
                writeNextChunk()
            }
        }

        override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {}
        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            // The descriptor write is done, so writes may go out, the pending one first.
            writeNextChunk()
            // The write chain has already resumed above even if enabling indications failed.
            if (status == BluetoothGatt.GATT_SUCCESS) listener?.onNotifyEnabled(this@BleGattManager, gatt.device)
        }
        override fun onDescriptorRead(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {}
    }

    val stateReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {

            val action = intent.action
            var state: Int
            val extras = intent.extras
            if (extras != null) {
                for (key in extras.keySet()) {
                    // Every extra of every received intent is logged, whatever the action.
                    Log.d(logTag, "$key: ${extras[key]}")
                }
            }
            when (action) {
                BluetoothAdapter.ACTION_STATE_CHANGED -> {
                    if (adapter != null) {
                        // The state is read from the adapter instead of from the intent extras.
                        state = adapter!!.state
                        when (state) {
                            BluetoothAdapter.STATE_OFF -> {
                                Log.d(logTag, "BluetoothAdapter.STATE_OFF")
                                // Clears the same write state as a disconnect but does not call
                                // onDisconnected.
                                stopScan()
                                gatt?.close()
                                gatt = null
                                writeReady = false
                                writeCharacteristic = null
                                writeBuffer.clear()
                                pendingData = byteArrayOf()
                            }

                            BluetoothAdapter.STATE_ON -> {
                                Log.d(logTag, "String.BluetoothAdapter.STATE_ON")
                                // Stopping first keeps startScan from failing with an
                                // already-started error.
                                stopScan()
                                startScan()
                            }
                        }
                        // On S and above only on/off is reported; below S the combined check
                        // further down reports it instead.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            when (state) {
                                BluetoothAdapter.STATE_OFF -> {
                                    listener?.onBluetoothOff(this@BleGattManager)
                                }

                                BluetoothAdapter.STATE_ON -> {
                                    listener?.onBluetoothOn(this@BleGattManager)
                                }
                            }
                        }
                    }
                }
            }
            // Below S, both adapter and location changes are checked against location being
            // enabled.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.S){
                try {
                    if (action == LocationManager.MODE_CHANGED_ACTION) {
                        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
                        if (locationManager.isLocationEnabled) {
                            Log.d(logTag, "LOCATION_MODE_ON")
                        } else {
                            Log.d(logTag, "LOCATION_MODE_OFF")
                        }
                    }
                    if (action == BluetoothAdapter.ACTION_STATE_CHANGED ||
                            action == LocationManager.MODE_CHANGED_ACTION){
                        if (adapter != null) {
                            val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
                            state = adapter!!.state

                            // The order matters. With Bluetooth on and location off, only
                            // onLocationDisabled fires. Turning-on and turning-off states with
                            // location enabled report nothing.
                            if (state == BluetoothAdapter.STATE_OFF){
                                listener?.onBluetoothOff(this@BleGattManager)
                            } else if (!locationManager.isLocationEnabled) {
                                listener?.onLocationDisabled(this@BleGattManager)
                            } else if (state == BluetoothAdapter.STATE_ON) {
                                listener?.onBluetoothOn(this@BleGattManager)
                            }
                        }
                    }
                } catch (e: Settings.SettingNotFoundException) {
                    e.printStackTrace()
                }
            }
        }
    }

    private fun findCharacteristic(
        gatt: BluetoothGatt,
        serviceUuid: UUID,
        characteristicUuid: UUID
    ): BluetoothGattCharacteristic? {
        // A missing service returns null without logging, while a missing characteristic logs a
        // warning.
        val service = gatt.getService(serviceUuid) ?: return null
        val characteristic = service.getCharacteristic(characteristicUuid)
        if (characteristic == null) Log.w(logTag, "Characteristic NOT found :$characteristicUuid")
        return characteristic
    }

    fun isBluetoothEnabled(): Boolean {
        // While adapter is null this returns false, so scanning and writing do nothing.
        return adapter != null && adapter!!.isEnabled
    }

    /**
     * Starts a low-latency scan filtered by the service UUID.
     */
    fun startScan() {
        if (!isBluetoothEnabled()) return
        // The single service-UUID filter limits results to devices advertising serviceUuid.
        val filters: MutableList<ScanFilter> = ArrayList()
        val serviceDataUuid = ParcelUuid(serviceUuid)
        val scanFilter = ScanFilter.Builder()
            .setServiceUuid(serviceDataUuid)
            .build()
        filters.add(scanFilter)
        val settings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .build()
        adapter!!.bluetoothLeScanner.startScan(filters, settings, scanCallback)
    }

    /**
     * Stops the scan.
     */
    fun stopScan() {
        if (!isBluetoothEnabled()) return
        adapter!!.bluetoothLeScanner.stopScan(scanCallback)
    }

    /**
     * Queues data for writing; returns true if the write was started, false otherwise.
     * If a write is in progress, the data is kept as pending and sent afterwards.
     */
    @Synchronized
    fun writeData(data: ByteArray) : Boolean{
        // Data is dropped without being kept when the adapter is off or no write characteristic
        // was found.
        if (!isBluetoothEnabled()) return false
        if (writeCharacteristic == null) return false
        if (!writeReady) {
            // Replaces rather than appends, so only the most recent data written while busy is
            // kept.
            pendingData = data
            return false
        }
        for (b in data) writeBuffer.add(b)
        // Marked busy before the first chunk, so calls made during the chain become pending.
        writeReady = false
        writeNextChunk()
        return true
    }

    // Writes the next chunk of the buffer, or the pending data once the buffer is empty.
    @Synchronized
    fun writeNextChunk() {
        // These early returns leave writeReady unchanged, so any pending data stays queued.
        gatt ?: return
        writeCharacteristic ?: return

        if (writeBuffer.isEmpty()) {
            writeReady = true
            // The pending data is taken out before it is sent, so a chain that completes within
            // writeData finds nothing pending and does not send it again.
            val data = pendingData
            pendingData = byteArrayOf()
            if (data.isNotEmpty()) {
                writeData(data)
            }
            return
        }

        // For a 45-byte write the chain sends 20, then 20, then 5 bytes. One more callback finds
        // the buffer empty, sets writeReady to true and sends pending data.
        val chunkBytes = if (writeBuffer.size <= chunkSize) {
            val bytes = ByteArray(writeBuffer.size)
            for (i in writeBuffer.indices) {
                bytes[i] = writeBuffer[i]
            }
            writeBuffer.clear()
            bytes
        } else {
            val bytes = ByteArray(chunkSize)
            for (i in 0 until chunkSize) {
                bytes[i] = writeBuffer[0]
                // removeAt(0) shifts the list, so each chunk costs time proportional to the bytes
                // left.
                writeBuffer.removeAt(0)
            }
            bytes
        }

        // The value has to be set on the characteristic before writeCharacteristic, which sends
        // whatever value it currently holds.
        writeCharacteristic!!.value = chunkBytes
        // A rejected write call produces no onCharacteristicWrite, so the failure is reported here
        // instead, and the chain ends with the remaining bytes dropped.
        if (!gatt!!.writeCharacteristic(writeCharacteristic)) {
            writeBuffer.clear()
            writeReady = true
            listener?.onWriteFailed(this)
        }
    }

}
