/*
 * Talks to one beacon over GATT, one request at a time, and sends each result to the screens as a
 * broadcast BeaconConfig. Screen events reach EventHandler, which runs on the main looper. Those
 * events and the GATT callbacks add Request entries to requests, and sendNext sends the head only
 * when inFlight is empty. A response frame that matches goes to bleDevice, whose Callback methods
 * here each fill a config labelled with the in-flight request; then the next request is sent.
 * Every path shares the requests, inFlight and writing state, and reset clears it on disconnect or
 * Bluetooth off.
 */
package app.ble

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.IntentFilter
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import android.os.Message
import app.beacon.BeaconFormat
import app.beacon.MessageReceiver
import java.lang.ref.WeakReference
import java.util.Calendar

/**
 * ビーコンとの接続と読み書きを制御します。
 *
 * 画面からの要求を受け取り、ビーコンへの要求を1件ずつ送り、応答を画面へのメッセージにします。
 *
 * @property bleManager GATT通信の管理です。
 */
internal class BleController(context: Context) : BleGattManager.BleListener, BleDevice.Callback {

    /**
     * bleDevice is built around this same manager on the next line, so both work on one GATT
     * connection state.
     */
    val bleManager = BleGattManager(context)
    /**
     * Passes this controller as the BleDevice.Callback, so parsed responses come back to the
     * overrides further down.
     */
    private val bleDevice = BleDevice(bleManager, this)
    /**
     * Delivers screen broadcasts to EventHandler once init sets its handler; release unregisters
     * only this receiver.
     */
    private val eventReceiver = MessageReceiver()

    /** 送信待ちの要求です。 */
    private val requests = ArrayDeque<Request>()
    /** 応答待ちの要求です。 */
    private var inFlight: Request? = null
    /** 設定の書き込み中かを示します。 */
    private var writing = false

    /**
     * ビーコンへの要求です。
     *
     * @property label 応答を画面に送るときのメッセージです。
     * @property op 要求の種類 (読み出し・書き込み) です。
     * @property id 項目IDです。
     * @property send 要求を送信します。
     */
    private class Request(val label: String, val op: Byte, val id: Int, val send: () -> Unit)

    init {
        /**
         * The weak reference lets bleManager call back without keeping the controller alive.
         */
        bleManager.listenerRef = WeakReference(this)
        /**
         * The adapter comes from the system BluetoothManager and is set before startScan at the
         * end of init.
         */
        bleManager.adapter =
            (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        /**
         * Bluetooth state and location mode changes go to bleManager's own receiver, not to this
         * controller directly.
         */
        context.registerReceiver(bleManager.stateReceiver, IntentFilter().apply {
            addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
            addAction(LocationManager.MODE_CHANGED_ACTION)
        })
        /**
         * EventHandler holds the controller weakly, so these broadcasts never keep it alive.
         */
        eventReceiver.handler = EventHandler(this)
        /**
         * Events from three screens share one receiver; only the labels EventHandler recognizes
         * have any effect.
         */
        context.registerReceiver(eventReceiver, IntentFilter().apply {
            addAction("jp.co.lanrato.wa20utility.MAIN_ACTIVITY_EVENT")
            addAction("jp.co.lanrato.wa20utility.ui.status.STATUS_FRAGMENT_EVENT")
            addAction("jp.co.lanrato.wa20utility.ui.setting.SETTING_FRAGMENT_EVENT")
        })
        /**
         * Scanning starts at once; the first device reported arrives in onDeviceFound.
         */
        bleManager.startScan()
    }

    /**
     * 画面からの要求の受信を終了します。
     */
    fun release() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so calling release twice is harmless.
        try {
            bleManager.context?.unregisterReceiver(eventReceiver)
        } catch (e: IllegalArgumentException) {
            // 受信機が未登録の場合は無視する
        }
    }

    /**
     * fill runs first and label is set after it, so a fill block cannot change the label. With the
     * default empty fill only the label is sent, as for MESSAGE_DISCONNECTED.
     */
    private fun broadcast(label: String, fill: BeaconConfig.() -> Unit = {}) {
        val config = BeaconConfig().apply(fill)
        config.label = label
        MessageReceiver.broadcast(
            bleManager.context, "jp.co.lanrato.wa20utility.communication.BLE_TASK_MANAGER_EVENT", config
        )
    }

    /** 応答待ちの要求のメッセージで、解析した値を送ります。 */
    private fun received(fill: BeaconConfig.() -> Unit) {
        // Uses the label of the request still in flight. onDataReceived clears inFlight only after
        // bleDevice.onReceive returns, so callbacks made inside onReceive still see it. With
        // nothing in flight the value is dropped.
        inFlight?.let { broadcast(it.label, fill) }
    }

    private fun read(name: String, id: Int) {
        // Only queues the read, and callers must call sendNext. For id 0x12 named TX_POWER, the
        // reply is broadcast as MESSAGE_RECEIVED_TX_POWER.
        requests.add(Request("MESSAGE_RECEIVED_$name", BleDevice.OP_READ, id) { bleDevice.sendRead(id) })
    }

    private fun readStatus() {
        // Queues all 12 status reads, 0x01 to 0x0C, in list order.
        STATUS_ITEMS.forEach { (id, name) -> read(name, id) }
    }

    private fun sendNext() {
        // One request at a time: the next waits until onDataReceived, onWriteFailed or reset
        // clears inFlight.
        if (inFlight != null) return
        // The head is removed before it is sent, so requests holds only unsent requests, which
        // onWriteResult relies on.
        val request = requests.removeFirstOrNull() ?: return
        inFlight = request
        request.send()
    }

    private fun reset() {
        requests.clear()
        inFlight = null
        writing = false
        // Clearing device lets onDeviceFound accept a device again, since it ignores finds while
        // one is set.
        bleManager.device = null
    }

    /**
     * 設定を書き込みます。フォーマット指定の項目は選択中のフォーマットについて書き込みます。
     */
    private fun writeSettings(config: BeaconConfig) {
        // Set before queuing so that onWriteResult and the failure paths treat the replies as part
        // of this write batch.
        writing = true
        // WRITE_ITEMS has 20 ids. Skipping 0x35 when the format is not I_BEACON leaves 19 writes.
        for (id in WRITE_ITEMS) {
            if (id == 0x35 && config.format != BeaconFormat.I_BEACON) continue
            // Each closure captures config, so every write in the batch sends values from this one
            // request.
            requests.add(Request("MESSAGE_WRITE_SETTINGS", BleDevice.OP_WRITE, id) {
                bleDevice.sendWrite(id, config)
            })
        }
        // If another request is still in flight, the writes start when it completes.
        sendNext()
    }

    // BleGattManager.BleListener

    override fun onDeviceFound(manager: BleGattManager, device: BluetoothDevice) {
        // The first device found is kept; later finds are ignored until reset clears device.
        if (manager.device != null) return
        manager.stopScan()
        manager.device = device
        // autoConnect false asks for a direct connection rather than waiting for the device to
        // come into range.
        manager.gatt = device.connectGatt(manager.context, false, manager.gattCallback)
    }

    override fun onConnected(manager: BleGattManager) {
        // Falls back to the GATT handle's device when device is unset; address and name stay null
        // if neither exists.
        val device = manager.device ?: manager.gatt?.device
        broadcast("MESSAGE_CONNECTED") {
            address = device?.address
            name = device?.name
        }
    }

    override fun onDisconnected(manager: BleGattManager, device: BluetoothDevice?) {
        // Checked before reset, which clears writing, so an interrupted write batch reports
        // failure before the disconnect message.
        if (writing) broadcast("MESSAGE_WRITE_SETTINGS_FAILED")
        reset()
        broadcast("MESSAGE_DISCONNECTED")
    }

    override fun onNotifyEnabled(manager: BleGattManager, device: BluetoothDevice) {
        // Queues 12 status reads, then 18 setting reads starting with the format list at 0x10 (30
        // reads in all), and sends the first.
        readStatus()
        SETTING_ITEMS.forEach { (id, name) -> read(name, id) }
        sendNext()
    }

    override fun onDataReceived(manager: BleGattManager, data: ByteArray) {
        // Frames that arrive with nothing in flight are dropped. In the check below, the id byte
        // at index 2 is read unsigned, so a byte of -1 compares as 255 against request.id.
        val request = inFlight ?: return
        // 応答は要求の種類と項目IDを繰り返す。それ以外のフレームは無視する
        if (data.size < 4 || data[0] != request.op || (data[2].toInt() and 0xff) != request.id) return
        // Parsing runs while inFlight still holds this request, so received can label the result
        // with it.
        bleDevice.onReceive(data)
        inFlight = null
        // Each accepted response advances the queue by exactly one request.
        sendNext()
    }

    override fun onWriteFailed(manager: BleGattManager) {
        // Unlike reset, this keeps the device and connection and drops only the queue and write
        // state.
        if (writing) broadcast("MESSAGE_WRITE_SETTINGS_FAILED")
        requests.clear()
        inFlight = null
        writing = false
    }

    override fun onLocationDisabled(manager: BleGattManager) {
        // Only scanning stops; an existing connection is left as it is.
        manager.stopScan()
    }

    override fun onBluetoothOn(manager: BleGattManager) {}

    override fun onBluetoothOff(manager: BleGattManager) {
        // Drops the queue, write state and device, then tells the screens the connection is gone.
        reset()
        broadcast("MESSAGE_DISCONNECTED")
    }

    override fun onReady(manager: BleGattManager) {}

    // BleDevice.Callback: 応答の値を画面が読むフィールドに入れて送る

    override fun onFirmwareVersionReceived(device: BleDevice, payload: ByteArray) =
        received { firmwareVersion = payload }
    override fun onPowerSourceChanged(device: BleDevice, payload: PowerSource) =
        received { powerSource = payload }
    override fun onBatteryLevelChanged(device: BleDevice, value: Double) = received { batteryLevel = value }
    override fun onPowerLevelChanged(device: BleDevice, value: Double) = received { powerLevel = value }
    override fun onDetectionStateChanged(device: BleDevice, payload: DetectionStatus) =
        received { detectionStatus = payload }
    override fun onIlluminanceStatusChanged(device: BleDevice, value: PowerInfo) =
        received { illuminance = value }
    override fun onTimestampChanged(device: BleDevice, payload: Long) = received { timestamp = payload }
    override fun onLineBeaconBatteryLevelChanged(device: BleDevice, value: Int) =
        received { lineBatteryLevel = value }
    override fun onInspectionDateChanged(device: BleDevice, date: Calendar) =
        received { inspectionDate = date }
    override fun onFormatsSupported(device: BleDevice, value: List<BeaconFormat>) {
        // The screens receive an ArrayList copy of value.
        received { formats = ArrayList(value) }
        // フォーマットごとの項目は最後に読む。I_BEACON は 0x35 が、LINE_BEACON は 0x33 が最後になる
        for (format in listOf(BeaconFormat.I_BEACON, BeaconFormat.LINE_BEACON)) {
            // The loop order, not the order of value, sets the request order. With both formats
            // supported, it appends 0x31, 0x33 and 0x35 for I_BEACON, then 0x31 and 0x33 for
            // LINE_BEACON: five reads behind anything already queued.
            if (format !in value) continue
            // op and id are what the reply must echo before onDataReceived accepts it.
            requests.add(Request("MESSAGE_RECEIVED_ACCELEROMETER_DETECTION_ACTION", BleDevice.OP_READ, 0x31) {
                bleDevice.sendFormatCommand49(format)
            })
            requests.add(Request("MESSAGE_RECEIVED_ILLUMINANCE_LEVEL_CHANGED_ACTION", BleDevice.OP_READ, 0x33) {
                bleDevice.sendFormatCommand51(format)
            })
            if (format == BeaconFormat.I_BEACON) {
                requests.add(Request("MESSAGE_RECEIVED_POWER_LEVEL_CHANGED_ACTION", BleDevice.OP_READ, 0x35) {
                    bleDevice.sendFormatCommand53(format)
                })
            }
        }
    }
    override fun onFormatChanged(device: BleDevice, format: BeaconFormat) = received { this.format = format }
    override fun onTxPowerChanged(device: BleDevice, value: Int) = received { txPower = value }
    override fun onLongPushSleepChanged(device: BleDevice, value: Boolean) =
        received { longPushSleepEnabled = value }
    override fun onUuidChanged(device: BleDevice, value: ByteArray) = received { uuid = value }
    override fun onMajorMinorChanged(device: BleDevice, value1: Int, value2: Int) = received {
        major = value1
        minor = value2
    }
    override fun onIbeaconRssiChanged(device: BleDevice, value: Int) = received { ibeaconRssi = value }
    override fun onFastNotifyByMajorChanged(device: BleDevice, value: Boolean) =
        received { fastNotifyByMajor = value }
    override fun onFastIntervalChanged(device: BleDevice, value: Int) = received { fastInterval = value }
    override fun onLowPowerNotifyByMajorChanged(device: BleDevice, value: Boolean) =
        received { lowPowerNotifyByMajor = value }
    override fun onSlowIntervalChanged(device: BleDevice, value: Int) = received { slowInterval = value }
    override fun onHwidChanged(device: BleDevice, value: ByteArray) = received { hwid = value }
    override fun onVendorKeyChanged(device: BleDevice, payload: ByteArray) = received { vendorKey = payload }
    override fun onLotKeyChanged(device: BleDevice, payload: ByteArray) = received { lotKey = payload }
    override fun onLineBeaconRssiChanged(device: BleDevice, payload: Int) =
        received { lineBeaconRssi = payload }
    override fun onAccelerometerThresholdChanged(device: BleDevice, value: Int) =
        received { accelerometerThreshold = value }
    override fun onDetectionPeriodChanged(
        device: BleDevice, value1: Int, value2: Int, value3: Int, value4: Int
    ) =
        received {
            detectionPeriod1 = value1
            detectionPeriod2 = value2
            detectionPeriod3 = value3
            detectionPeriod4 = value4
        }
    override fun onIlluminanceThresholdChanged(device: BleDevice, value: Int) =
        received { illuminanceThreshold = value }
    /**
     * The response names its format, so format is sent along with the mode.
     */
    override fun onAccelerometerActionChanged(device: BleDevice, format: BeaconFormat, mode: AdvertisingMode) =
        received {
            this.format = format
            primaryMode = mode
        }
    override fun onIlluminanceActionChanged(device: BleDevice, format: BeaconFormat, mode: AdvertisingMode) =
        received {
            this.format = format
            secondaryMode = mode
        }
    override fun onPowerLevelActionChanged(device: BleDevice, format: BeaconFormat, mode: AdvertisingMode) =
        received {
            this.format = format
            tertiaryMode = mode
        }

    override fun onWriteResult(device: BleDevice, value: Boolean) {
        // Results outside a write batch are ignored, for example the reply to a MESSAGE_SYSTEM_OFF
        // write, which leaves writing false.
        if (!writing) return
        if (!value) {
            broadcast("MESSAGE_WRITE_SETTINGS_FAILED")
            requests.clear()
            writing = false
        } else if (requests.isEmpty()) {
            broadcast("MESSAGE_WRITE_SETTINGS_SUCCESS")
            writing = false
        }
    }

    // どのフレームも呼ばないコールバック
    override fun onConnectionChanged(device: BleDevice, value: Boolean) {}
    override fun onLockChanged(device: BleDevice, locked: Boolean) {}
    override fun onVibrationChanged(device: BleDevice, value: Boolean) {}
    override fun onSoundChanged(device: BleDevice, value: Boolean) {}
    override fun onLedChanged(device: BleDevice, value: Boolean) {}
    override fun onLinkChanged(device: BleDevice, value: Boolean) {}
    override fun onBondChanged(device: BleDevice, value: Boolean) {}
    override fun onMuteChanged(device: BleDevice, value: Boolean) {}
    override fun onAckChanged(device: BleDevice, value: Boolean) {}
    override fun onStatusChanged(device: BleDevice, value: Boolean) {}
    override fun onFilterChanged(device: BleDevice, value: Boolean) {}
    override fun onPairingChanged(device: BleDevice, value: Boolean) {}
    override fun onSwitchChanged(device: BleDevice, payload: Boolean) {}
    override fun onRepeatChanged(device: BleDevice, value: Boolean) {}
    override fun onPeriodChanged(device: BleDevice, value: Boolean) {}
    override fun onNotifyChanged(device: BleDevice, value: Boolean) {}
    override fun onResetChanged(device: BleDevice, value: Boolean) {}
    override fun onReady(device: BleDevice) {}
    override fun onDisconnected(device: BleDevice) {}
    override fun onPowerStateChanged(device: BleDevice, payload: Boolean) {}
    override fun onEnableResult(device: BleDevice, value: Boolean) {}
    override fun onAutoModeChanged(device: BleDevice, value: Boolean) {}
    override fun onCalibrationChanged(device: BleDevice, value: Boolean) {}
    override fun onPresenceChanged(device: BleDevice, value: Boolean) {}

    /**
     * 画面からの要求を処理する Handler です。
     */
    private class EventHandler(controller: BleController) : Handler(Looper.getMainLooper()) {
        /**
         * Weak, so a pending message does not keep the controller alive; messages that arrive
         * after it is collected are dropped.
         */
        private val controllerRef = WeakReference(controller)

        override fun handleMessage(msg: Message) {
            val controller = controllerRef.get() ?: return
            // Messages without a BeaconConfig under this key are ignored.
            val config = msg.data.getSerializable("jp.co.lanrato.wa20utility.common.MESSAGE_KEY")
                    as? BeaconConfig ?: return
            // Labels not listed below are ignored.
            when (config.label) {
                "MESSAGE_SYSTEM_OFF" -> {
                    // Queued as a single write of item 0x7F behind any pending requests, with
                    // config supplying the value.
                    controller.requests.add(Request("MESSAGE_SYSTEM_OFF", BleDevice.OP_WRITE, 0x7F) {
                        controller.bleDevice.sendWrite(0x7F, config)
                    })
                    controller.sendNext()
                }
                "MESSAGE_DISCONNECT" -> controller.bleManager.gatt?.disconnect()
                "MESSAGE_READ_STATUS" -> {
                    // Re-reads the 12 status items, which queue behind anything already pending.
                    controller.readStatus()
                    controller.sendNext()
                }
                "MESSAGE_WRITE_SETTINGS" -> controller.writeSettings(config)
            }
        }
    }

    /**
     * Each id is also the item id that a response frame must echo, and each name becomes the
     * suffix after MESSAGE_RECEIVED_.
     */
    companion object {
        /** 接続時と「ステータス読込」で読む項目です。 */
        private val STATUS_ITEMS = listOf(
            0x01 to "FW_VERSION", 0x02 to "POWER_SOURCE",
            0x03 to "BATTERY_LEVEL_IMMEDIATE", 0x04 to "BATTERY_LEVEL_AVERAGE",
            0x05 to "POWER_LEVEL_IMMEDIATE", 0x06 to "POWER_LEVEL_AVERAGE",
            0x07 to "ACCELEROMETER_STATUS", 0x08 to "ILLUMINANCE_STATUS",
            0x09 to "LINE_BEACON_TIME_STAMP_VOLATILE", 0x0A to "LINE_BEACON_TIME_STAMP_NON_VOLATILE",
            0x0B to "LINE_BEACON_BATTERY_LEVEL", 0x0C to "INSPECTION_DATE"
        )

        /** 接続時に読む設定項目です。フォーマット一覧を最初に読みます。 */
        private val SETTING_ITEMS = listOf(
            0x10 to "BEACON_FORMAT_LIST", 0x11 to "BEACON_FORMAT", 0x12 to "TX_POWER",
            0x13 to "BUTTON_LONG_PUSH_SLEEP_ENABLED", 0x14 to "IBEACON_UUID",
            0x15 to "IBEACON_MAJOR_MINOR", 0x16 to "IBEACON_RSSI",
            0x17 to "IBEACON_ADV_FAST_NOTIFY_BY_MAJOR", 0x18 to "ADVERTISING_FAST_INTERVAL",
            0x19 to "IBEACON_LOW_POWER_NOTIFY_BY_MAJOR", 0x1A to "ADVERTISING_SLOW_INTERVAL",
            0x1B to "LINE_BEACON_HWID", 0x1C to "LINE_BEACON_VENDOR_KEY", 0x1D to "LINE_BEACON_LOT_KEY",
            0x1E to "LINE_BEACON_RSSI", 0x20 to "ACCELEROMETER_THRESHOLD",
            0x21 to "ACCELEROMETER_DETECTION_PERIOD", 0x22 to "ILLUMINANCE_THRESHOLD"
        )

        /** 「設定書込」で書く項目です。 */
        private val WRITE_ITEMS = (0x11..0x1E) + (0x20..0x22) + listOf(0x31, 0x33, 0x35)
    }
}
