/*
 * Shows and edits a beacon device's settings, in a fragment that talks to the device only through
 * broadcasts. A registered MessageReceiver passes each broadcast to SettingHandler, which runs on
 * the main thread and switches on the CommandParameters label. Each read result is copied into
 * SettingViewModel as text or flags. pendingBeaconFormats empties as each format's last read
 * arrives, and the screen controls are switched on once it is empty. writeSettings turns the
 * screen back into a CommandParameters, marks any bad field in the error colours, and otherwise
 * broadcasts a write request; the success and failure replies close the progress dialog.
 */
package jp.co.lanrato.wa20utility.ui.setting

import android.app.ProgressDialog
import android.content.IntentFilter
import android.content.res.ColorStateList
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import jp.co.lanrato.wa20utility.R
import app.beacon.BeaconFormat
import app.beacon.MessageReceiver
import app.beacon.UserPrefs
import app.ui.binding.SettingBinding
import app.ble.AdvertisingMode
import app.ble.BeaconConfig as CommandParameters
import app.ble.DetectionStatus
import app.dialog.CommunicationErrorDialogFragment
import app.dialog.CommunicationSuccessDialogFragment
import app.dialog.ParameterErrorDialogFragment
import app.setting.ColorStateLiveDataPair
import app.setting.SettingFragmentObserver
import app.setting.SettingViewModel
import app.setting.TxPowerObserver
import java.lang.ref.WeakReference
import kotlin.math.roundToInt

/**
 * Has one view model and one receiver per view. Registration happens in onViewCreated and removal
 * in onDestroyView, so they stay paired.
 */
class SettingFragment : Fragment() {
    lateinit var viewModel: SettingViewModel
    private lateinit var binding: SettingBinding

    /**
     * Created with the fragment itself, before any view exists. It is only attached to the
     * receiver in onViewCreated, so messages are handled only after that point.
     */
    private val handler = SettingHandler(this)

    /**
     * Forwards each broadcast it receives to its handler field. Until onViewCreated sets that
     * field, this fragment gets no messages.
     */
    private val receiver = MessageReceiver()
    /**
     * The dialogs are kept as fields so that MESSAGE_DISCONNECTED can dismiss whichever of them is
     * showing.
     */
    private var parameterErrorDialog: ParameterErrorDialogFragment? = null

    private var successDialog: CommunicationSuccessDialogFragment? = null
    private var errorDialog: CommunicationErrorDialogFragment? = null

    private var progressDialog: ProgressDialog? = null

    /**
     * These three are loaded in onViewCreated. Calling applyColor or resetColors before then reads
     * an uninitialised lateinit and throws.
     */
    private lateinit var viewTitleColor: ColorStateList
    private lateinit var viewTextColor: ColorStateList
    private lateinit var viewErrorColor: ColorStateList

    /**
     * The format list the device reported last. updateControls reads it to decide which
     * format-specific groups (flagH, flagI) may be enabled.
     */
    private val beaconFormats: ArrayList<BeaconFormat> = ArrayList()
    /**
     * A working copy of beaconFormats. Each format is removed when its last read arrives, and the
     * controls are enabled once the list is empty.
     */
    private val pendingBeaconFormats: ArrayList<BeaconFormat> = ArrayList()

    /**
     * Set only by refreshFromPreferences. It gates flagSetting in updateControls.
     */
    private var lineBeaconEnabled: Boolean = false
    /**
     * Both start true and stay true until a status message says otherwise. A device that never
     * reports them keeps the related controls enabled.
     */
    private var accelerometerSupported: Boolean = true
    private var illuminanceSupported: Boolean = true

    /**
     * Reported RSSI minus tx power. It is recomputed on every RSSI read and after each successful
     * write.
     */
    @JvmField
    var rssiOffset: Int = 0

    /**
     * Stays -1 until a tx power found in R.array.txPowers is received. After that it mirrors
     * txPowerPosition.
     */
    @JvmField
    var txPowerIndex: Int = -1

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        // ViewModelProvider(this) scopes the view model to the fragment, not the view. Values
        // therefore survive a view being destroyed and recreated.
        viewModel = ViewModelProvider(this).get(SettingViewModel::class.java)
        binding = SettingBinding.inflate(inflater, container, false)
        binding.lifecycleOwner = this
        binding.fragment = this
        binding.viewModel = viewModel
        // Observers use viewLifecycleOwner so that they are removed with the view. Otherwise they
        // would pile up each time the view is recreated.
        viewModel.txPowerPosition.observe(viewLifecycleOwner, TxPowerObserver(this))
        viewModel.ibeaconSelected.observe(viewLifecycleOwner, SettingFragmentObserver(this))
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Undoes the registration from onViewCreated. The safe call skips this when the fragment
        // is no longer attached.
        context?.unregisterReceiver(receiver)
    }

    override fun onStart() {
        super.onStart()
        // Preferences are read again on each start, so the row visibility follows any change made
        // while the fragment was stopped.
        refreshFromPreferences()
    }

    override fun onStop() {
        super.onStop()
        // Sets flagG to false, among other flags. A later MESSAGE_PASS_CODE_ENTER reuses flagG, so
        // it also keeps the controls disabled until a full read finishes again.
        updateControls(false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The colour lists are resolved against the view's theme. They must be loaded before
        // resetColors, which copies them into every slot.
        viewTitleColor = resources.getColorStateList(R.color.color_status_title, view.context.theme)
        viewTextColor = resources.getColorStateList(R.color.color_status_text, view.context.theme)
        viewErrorColor = resources.getColorStateList(R.color.color_error_text, view.context.theme)
        resetColors()
        // The controls start disabled. They are enabled only when the pending format reads
        // complete.
        updateControls(false)
        view.context.run {
            val filter = IntentFilter()
            filter.addAction("jp.co.lanrato.wa20utility.communication.BLE_TASK_MANAGER_EVENT")
            filter.addAction("jp.co.lanrato.wa20utility.common.PASS_CODE_DIALOG_FRAGMENT_EVENT")
            // The receiver listens for only these two actions. The write request sent by
            // writeSettings uses a different action, so this fragment does not receive its own
            // request.
            registerReceiver(receiver, filter)
        }
        // Attached after registration, so a broadcast arriving in between reaches a receiver that
        // has no handler yet.
        receiver.handler = handler
    }

    /**
     * txPowerPosition holds an index into R.array.txPowers, not the power itself. For example,
     * index 2 returns txPowers[2] parsed as an Int. It throws when no index has been received yet.
     */
    fun getTxPower(): Int {
        val txPowers = resources.getStringArray(R.array.txPowers)
        val index = viewModel.txPowerPosition.value
                ?: throw IllegalArgumentException("Value of Tx Power is illegal")
        val power = txPowers[index]
        return power.toInt()
    }

    /**
     * Puts 16 slots back to the normal colours: W, the 13 in the loop, and K0 and L0 through
     * applyStatusColors. writeSettings calls this first, so only the current errors stay red.
     */
    fun resetColors() {
        applyColor(false, viewModel.colorSlotW)
        applyStatusColors( false)
        for (slot in listOf(viewModel.colorSlotX,
                viewModel.colorSlotY, viewModel.colorSlotZ,
                viewModel.colorSlotA0, viewModel.colorSlotB0,
                viewModel.colorSlotC0, viewModel.colorSlotD0,
                viewModel.colorSlotE0, viewModel.colorSlotF0,
                viewModel.colorSlotG0, viewModel.colorSlotH0,
                viewModel.colorSlotI0, viewModel.colorSlotJ0)) {
            applyColor(false, slot)
        }
    }

    /**
     * rssi is set before the tx power lookup. If that lookup throws, the text is already
     * updated but rssiOffset is not. Example: value -59 with power -4 gives an offset of -55.
     */
    private fun updateRssi(value: Int) {
        viewModel.rssi.value = value.toString()
        val power = getTxPower()
        rssiOffset = value - power
    }

    /**
     * An error paints both halves of the slot in the error colour. Otherwise the title half
     * (primary) and the text half (secondary) get different colours.
     */
    private fun applyColor(error: Boolean, colorSlot: ColorStateLiveDataPair) {
        if (error) {
            colorSlot.primary.value = viewErrorColor
            colorSlot.secondary.value = viewErrorColor
        } else {
            colorSlot.primary.value = viewTitleColor
            colorSlot.secondary.value = viewTextColor
        }
    }

    private fun applyStatusColors(error: Boolean) {
        for (slot in listOf(viewModel.colorSlotK0, viewModel.colorSlotL0)) {
            applyColor(error, slot)
        }
    }

    /**
     * flagG is the master switch. flagH and flagI are first cleared, then set only when enabled is
     * true and the device list contains I_BEACON or LINE_BEACON. Example: enabled true with list
     * [I_BEACON] gives flagH true and flagI false.
     */
    private fun updateControls(enabled: Boolean) {
        viewModel.flagG.value = enabled
        viewModel.flagH.value = false
        viewModel.flagI.value = false
        for (format in beaconFormats) {
            if ((format == BeaconFormat.I_BEACON) && enabled) {
                viewModel.flagH.value = true
            } else if ((format == BeaconFormat.LINE_BEACON) && enabled) {
                viewModel.flagI.value = true
            }
        }
        if (accelerometerSupported) {
            viewModel.flagJ.value = enabled
            // The dependent flag also needs flagN, and the !! throws if flagN was never set.
            // Example: enabled true with flagN false gives flagJ true and flagK false.
            viewModel.flagK.value =
                    enabled && (viewModel.flagN.value!!)
        } else {
            viewModel.flagJ.value = false
            viewModel.flagK.value = false
        }
        if (illuminanceSupported) {
            viewModel.flagL.value = enabled
            // The same rule applies to the illuminance group, using flagV. An unsupported sensor
            // forces both flags false whatever enabled is.
            viewModel.flagM.value =
                    enabled && (viewModel.flagV.value!!)
        } else {
            viewModel.flagL.value = false
            viewModel.flagM.value = false
        }
        // Both conditions are needed. A false preference keeps this group off even after every
        // read is complete.
        viewModel.flagSetting.value = enabled && lineBeaconEnabled
    }

    fun refreshFromPreferences() {
        // Returns without changes when the fragment is not attached, because the preferences need
        // a context.
        val context = context ?: return
        // All six rows are hidden first, so a preference that has been cleared hides its row
        // again. Each true preference then shows only its own row.
        viewModel.rateLevel.value = View.GONE
        viewModel.gainSetting.value = View.GONE
        viewModel.sensitivityLevel.value = View.GONE
        viewModel.gainLevel.value = View.GONE
        viewModel.offsetLevel.value = View.GONE
        viewModel.timeoutLevel.value = View.GONE
        lineBeaconEnabled = false
        if (UserPrefs.getBoolean(context, "ibeaconAdvFastNotifyByMajor")) {
            viewModel.rateLevel.value = View.VISIBLE
        }
        if (UserPrefs.getBoolean(context, "accelerometerThreshold")) {
            viewModel.gainSetting.value = View.VISIBLE
        }
        if (UserPrefs.getBoolean(context, "accelerometerDetectionPeriod")) {
            viewModel.sensitivityLevel.value = View.VISIBLE
        }
        if (UserPrefs.getBoolean(context, "illuminanceThreshold")) {
            viewModel.gainLevel.value = View.VISIBLE
        }
        if (UserPrefs.getBoolean(context, "lineBeaconVendorKey")) {
            viewModel.offsetLevel.value = View.VISIBLE
        }
        if (UserPrefs.getBoolean(context, "lineBeaconLotKey")) {
            viewModel.timeoutLevel.value = View.VISIBLE
        }
        if (UserPrefs.getBoolean(context, "lineBeaconHwid")) {
            lineBeaconEnabled = true
        }
        // This preference overrides the ones above. It shows all six rows and enables
        // lineBeaconEnabled.
        if (UserPrefs.getBoolean(context, "unlimited")) {
            viewModel.rateLevel.value = View.VISIBLE
            viewModel.gainSetting.value = View.VISIBLE
            viewModel.sensitivityLevel.value = View.VISIBLE
            viewModel.gainLevel.value = View.VISIBLE
            viewModel.offsetLevel.value = View.VISIBLE
            viewModel.timeoutLevel.value = View.VISIBLE
            lineBeaconEnabled = true
        }
    }

    /**
     * Builds the settings from the screen, the inverse of each read handler, and asks for them to be
     * written. A value that does not parse or fits no range turns its row to the error colours and
     * shows the parameter error dialog instead; nothing is written then.
     */
    fun writeSettings() {
        // Resets every slot first, so a field fixed since the last attempt loses its error colour.
        resetColors()
        val config = CommandParameters()
        var valid = true
        // Runs one parse and catches any RuntimeException. That covers NumberFormatException, the
        // NullPointerException from !!, and IllegalArgumentException from require. Each field is
        // checked on its own, so every bad field is marked, not just the first.
        fun check(slot: ColorStateLiveDataPair, parse: () -> Unit) {
            try {
                parse()
            } catch (e: RuntimeException) {
                applyColor(true, slot)
                valid = false
            }
        }
        // Needs exactly two hex digits per byte, and a non-hex pair throws. Example: "0AFF" with
        // size 2 gives bytes 0x0A and -1, because toByte wraps 255 to -1.
        fun hex(text: String?, size: Int): ByteArray {
            require(text != null && text.length == size * 2)
            return ByteArray(size) { text.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
        }
        val line = viewModel.lineBeaconSelected.value == true
        config.format = if (line) BeaconFormat.LINE_BEACON else BeaconFormat.I_BEACON
        // Not wrapped in check. This needs txPowerPosition to hold an index before writing, or
        // getTxPower throws out of writeSettings.
        config.txPower = getTxPower()
        config.longPushSleepEnabled = viewModel.flagA.value == true
        config.fastNotifyByMajor = viewModel.enabledA.value == true
        config.lowPowerNotifyByMajor = viewModel.enabledB.value == true
        check(viewModel.colorSlotW) { config.uuid = CommandParameters.parseUuid(viewModel.uuid.value) }
        check(viewModel.colorSlotX) { config.major = viewModel.major.value!!.toInt() }
        check(viewModel.colorSlotY) { config.minor = viewModel.minor.value!!.toInt() }
        check(viewModel.colorSlotA0) {
            val rssi = viewModel.rssi.value!!.toInt()
            // An RSSI must fit in a signed byte, -128 to 127. The same value is used for both
            // formats.
            require(rssi in Byte.MIN_VALUE..Byte.MAX_VALUE)
            config.ibeaconRssi = rssi
            config.lineBeaconRssi = rssi
        }
        // Reverses the read handler: milliseconds divided by 0.625 and rounded. Example: "100.0"
        // gives 160 units, and "152.5" gives 244.
        check(viewModel.colorSlotB0) { config.fastInterval = (viewModel.labelA.value!!.toDouble() / 0.625).roundToInt() }
        check(viewModel.colorSlotC0) { config.slowInterval = (viewModel.labelB.value!!.toDouble() / 0.625).roundToInt() }
        check(viewModel.colorSlotD0) { config.accelerometerThreshold = viewModel.textQ.value!!.toInt() }
        check(viewModel.colorSlotE0) {
            config.detectionPeriod1 = viewModel.textR.value!!.toInt()
            config.detectionPeriod2 = viewModel.textS.value!!.toInt()
            config.detectionPeriod3 = viewModel.textT.value!!.toInt()
            config.detectionPeriod4 = viewModel.textU.value!!.toInt()
        }
        // Reverses the threshold read, which divides by 1000. Example: "1.5" gives 1500.
        check(viewModel.colorSlotF0) { config.illuminanceThreshold = (viewModel.textY.value!!.toDouble() * 1000).roundToInt() }
        // The lengths are 5, 4 and 8 bytes, so the text must be 10, 8 and 16 hex digits, matching
        // what the read handlers show.
        check(viewModel.colorSlotG0) { config.hwid = hex(viewModel.textB.value, 5) }
        check(viewModel.colorSlotH0) { config.vendorKey = hex(viewModel.textC.value, 4) }
        check(viewModel.colorSlotI0) { config.lotKey = hex(viewModel.textD.value, 8) }
        // LINE_BEACON uses the two plain on/off flags. iBeacon takes its two detection modes from
        // detectionMode and also sets a third mode.
        if (line) {
            config.primaryMode = if (viewModel.flagE.value == true) AdvertisingMode.ADV_ON_OFF else AdvertisingMode.DISABLE
            config.secondaryMode = if (viewModel.flagF.value == true) AdvertisingMode.ADV_ON_OFF else AdvertisingMode.DISABLE
        } else {
            config.primaryMode = detectionMode(viewModel.flagN.value, viewModel.flagP.value)
            config.secondaryMode = detectionMode(viewModel.flagV.value, viewModel.flagX.value)
            config.tertiaryMode =
                    if (viewModel.flagZ.value == true) AdvertisingMode.ADV_FAST_SLOW else AdvertisingMode.DISABLE
        }
        // On any invalid field, the error dialog is shown and the method returns before the
        // progress dialog or broadcast. Nothing is sent to the device.
        if (!valid) {
            parameterErrorDialog = ParameterErrorDialogFragment()
            parameterErrorDialog?.show(parentFragmentManager, TAG)
            return
        }
        // The dialog cannot be cancelled by the user. Only the WRITE_SETTINGS_SUCCESS,
        // WRITE_SETTINGS_FAILED or DISCONNECTED messages dismiss it.
        progressDialog = ProgressDialog(requireContext()).apply {
            setMessage(getString(R.string.message_writing_settings))
            setCancelable(false)
            show()
        }
        // The label tells the receiving side which request this is, just as labels on incoming
        // messages select a branch in SettingHandler.
        config.label = "MESSAGE_WRITE_SETTINGS"
        MessageReceiver.broadcast(context, "jp.co.lanrato.wa20utility.ui.setting.SETTING_FRAGMENT_EVENT", config)
    }

    /**
     * The iBeacon detection mode: disabled unless detection is on, then fast/slow or on/off.
     */
    private fun detectionMode(detection: Boolean?, fastSlow: Boolean?): AdvertisingMode = when {
        // A null flag counts as false. Example: detection true with fastSlow null gives
        // ADV_ON_OFF.
        detection != true -> AdvertisingMode.DISABLE
        fastSlow == true -> AdvertisingMode.ADV_FAST_SLOW
        else -> AdvertisingMode.ADV_ON_OFF
    }

    /**
     * Safe to call when no dialog is showing. The reference is cleared so a later call does
     * nothing.
     */
    private fun dismissProgressDialog() {
        progressDialog?.dismiss()
        progressDialog = null
    }

    companion object {
        /**
         * Used as the fragment-manager tag for all three result dialogs.
         */
        @JvmField
        val TAG = SettingFragment::class.java.simpleName
    }

    /**
     * Bound to the main looper, so every view-model update runs on the main thread. The fragment
     * is held weakly so that queued messages do not keep it alive.
     */
    private class SettingHandler(settingFragment: SettingFragment) : Handler(Looper.getMainLooper()) {
        private val fragmentRef: WeakReference<SettingFragment> = WeakReference(settingFragment)

        override fun handleMessage(message: Message) {
            // Drops the message if the fragment has been collected.
            val fragment = fragmentRef.get() ?: return
            val data = message.data
            // The cast runs before the attachment check. It fails if the bundle lacks a
            // CommandParameters under this key.
            val extra = data.getSerializable("jp.co.lanrato.wa20utility.common.MESSAGE_KEY") as CommandParameters
            // A fragment that is not attached has no resources and no fragment manager, so the
            // message is ignored.
            if (fragment.activity == null) {
                return
            }
            when (extra.label) {
                "MESSAGE_DISCONNECTED" -> {
                    // Disables the controls, clears error colours, and closes every dialog this
                    // fragment may have open, including a write still in progress.
                    fragment.updateControls(false)
                    fragment.resetColors()
                    fragment.parameterErrorDialog?.dismiss()
                    fragment.parameterErrorDialog = null
                    fragment.successDialog?.dismiss()
                    fragment.successDialog = null
                    fragment.errorDialog?.dismiss()
                    fragment.errorDialog = null
                    fragment.dismissProgressDialog()
                }
                "MESSAGE_PASS_CODE_ENTER" -> {
                    // Preferences may have changed with the pass code. Re-running updateControls
                    // with the current flagG applies the new lineBeaconEnabled without changing
                    // the enabled state; the !! relies on flagG having been set in onViewCreated.
                    fragment.refreshFromPreferences()
                    fragment.updateControls(fragment.viewModel.flagG.value!!)
                }
                "MESSAGE_RECEIVED_TX_POWER" -> {
                    // The device value is matched as text against the array. Example: -4 becomes
                    // "-4", and its position becomes the index. A power not in the array is
                    // ignored.
                    val power = extra.txPower.toString()
                    val txPowers = fragment.resources.getStringArray(R.array.txPowers)
                    val index = txPowers.asList().indexOf(power)
                    if (index >= 0) {
                        val current = fragment.viewModel.txPowerPosition.value
                        // Writes only on a real change, so the observer is not triggered again by
                        // a repeated value.
                        if ((current == null) || (index != current)) {
                            fragment.txPowerIndex = index
                            fragment.viewModel.txPowerPosition.value = index
                        }
                    }
                }
                "MESSAGE_RECEIVED_BEACON_FORMAT_LIST" -> {
                    val formats = extra.formats
                    // Both lists are rebuilt from the same device list. A null list leaves both
                    // empty, so any later per-format read of LINE_BEACON, or the last one of
                    // I_BEACON, enables controls.
                    fragment.beaconFormats.clear()
                    fragment.pendingBeaconFormats.clear()
                    if (formats != null) {
                        for (format in formats) {
                            fragment.beaconFormats.add(format)
                            fragment.pendingBeaconFormats.add(format)
                        }
                    }
                }
                "MESSAGE_RECEIVED_BEACON_FORMAT" -> {
                    val primary = extra.format
                    // Only the matching selection flag is set to true. Neither branch sets the
                    // other flag to false.
                    if (primary == BeaconFormat.I_BEACON) {
                        fragment.viewModel.ibeaconSelected.value = true
                    } else if (primary == BeaconFormat.LINE_BEACON) {
                        fragment.viewModel.lineBeaconSelected.value = true
                    }
                }
                "MESSAGE_RECEIVED_ACCELEROMETER_STATUS" -> {
                    // Only UNIMPLEMENTED marks the sensor unsupported. Any other status, including
                    // a null one, leaves it supported.
                    fragment.accelerometerSupported = extra.detectionStatus != DetectionStatus.UNIMPLEMENTED
                }
                "MESSAGE_RECEIVED_BUTTON_LONG_PUSH_SLEEP_ENABLED" -> {
                    val enabled = extra.longPushSleepEnabled
                    fragment.viewModel.flagA.value = enabled
                }
                "MESSAGE_RECEIVED_IBEACON_UUID" -> {
                    // The !! requires the message to carry the UUID. Each byte becomes two
                    // upper-case hex digits; a negative byte such as -1 is shown as "FF".
                    val uuid = extra.uuid!!
                    val buffer = StringBuilder()
                    for (b in uuid) {
                        buffer.append(String.format("%02X", b))
                    }
                    fragment.viewModel.uuid.value = buffer.toString()
                }
                "MESSAGE_RECEIVED_IBEACON_MAJOR_MINOR" -> {
                    val major = extra.major
                    val minor = extra.minor
                    fragment.viewModel.major.value = major.toString()
                    fragment.viewModel.minor.value = minor.toString()
                }
                "MESSAGE_RECEIVED_IBEACON_RSSI" -> {
                    // Both RSSI messages go through updateRssi, so the most recent one decides the
                    // shown value and the offset.
                    val value = extra.ibeaconRssi
                    fragment.updateRssi(value)
                }
                "MESSAGE_RECEIVED_IBEACON_ADV_FAST_NOTIFY_BY_MAJOR" -> {
                    val on = extra.fastNotifyByMajor
                    fragment.viewModel.enabledA.value = on
                }
                "MESSAGE_RECEIVED_ADVERTISING_FAST_INTERVAL" -> {
                    // Advertising intervals are reported in units of 0.625 ms
                    val value = extra.fastInterval * 0.625
                    fragment.viewModel.labelA.value = value.toString()
                }
                "MESSAGE_RECEIVED_IBEACON_LOW_POWER_NOTIFY_BY_MAJOR" -> {
                    val on = extra.lowPowerNotifyByMajor
                    fragment.viewModel.enabledB.value = on
                }
                "MESSAGE_RECEIVED_ADVERTISING_SLOW_INTERVAL" -> {
                    val value = extra.slowInterval * 0.625
                    fragment.viewModel.labelB.value = value.toString()
                }
                "MESSAGE_RECEIVED_LINE_BEACON_HWID" -> {
                    // Example: five bytes give ten hex digits, the length hex(..., 5) requires
                    // when writing. The vendor and lot key branches follow the same rule with 4
                    // and 8 bytes.
                    val value = extra.hwid!!
                    val buffer = StringBuilder()
                    for (b in value) {
                        buffer.append(String.format("%02X", b))
                    }
                    fragment.viewModel.textB.value = buffer.toString()
                }
                "MESSAGE_RECEIVED_LINE_BEACON_VENDOR_KEY" -> {
                    val value = extra.vendorKey!!
                    val buffer = StringBuilder()
                    for (b in value) {
                        buffer.append(String.format("%02X", b))
                    }
                    fragment.viewModel.textC.value = buffer.toString()
                }
                "MESSAGE_RECEIVED_LINE_BEACON_LOT_KEY" -> {
                    val value = extra.lotKey!!
                    val buffer = StringBuilder()
                    for (b in value) {
                        buffer.append(String.format("%02X", b))
                    }
                    fragment.viewModel.textD.value = buffer.toString()
                }
                "MESSAGE_RECEIVED_LINE_BEACON_RSSI" -> {
                    val value = extra.lineBeaconRssi
                    fragment.updateRssi(value)
                }
                "MESSAGE_RECEIVED_ACCELEROMETER_DETECTION_ACTION" -> {
                    val primary = extra.format
                    if (primary == BeaconFormat.I_BEACON) {
                        // For iBeacon, flagN records whether detection is on, and flagO or flagP
                        // records the chosen mode. Only one of flagO or flagP is set here;
                        // writeSettings picks fast/slow when flagP is true.
                        val current = extra.primaryMode
                        if (current == AdvertisingMode.ADV_ON_OFF) {
                            fragment.viewModel.flagN.value = true
                            fragment.viewModel.flagO.value = true
                        } else if (current == AdvertisingMode.ADV_FAST_SLOW) {
                            fragment.viewModel.flagN.value = true
                            fragment.viewModel.flagP.value = true
                        } else {
                            fragment.viewModel.flagN.value = false
                            fragment.viewModel.flagO.value = true
                        }
                    } else if (primary == BeaconFormat.LINE_BEACON) {
                        val current = extra.primaryMode
                        // This LINE_BEACON branch does not remove the format from the pending
                        // list. It only enables the controls if the list is already empty.
                        fragment.viewModel.flagE.value = (current == AdvertisingMode.ADV_ON_OFF)
                        // Controls are enabled only once no format's last read is pending.
                        if (fragment.pendingBeaconFormats.size == 0) {
                            fragment.updateControls(true)
                        }
                    }
                }
                "MESSAGE_RECEIVED_ACCELEROMETER_THRESHOLD" -> {
                    val threshold = extra.accelerometerThreshold
                    fragment.viewModel.textQ.value = threshold.toString()
                }
                "MESSAGE_RECEIVED_ACCELEROMETER_DETECTION_PERIOD" -> {
                    val first = extra.detectionPeriod1
                    val second = extra.detectionPeriod2
                    val third = extra.detectionPeriod3
                    val fourth = extra.detectionPeriod4
                    fragment.viewModel.textR.value = first.toString()
                    fragment.viewModel.textS.value = second.toString()
                    fragment.viewModel.textT.value = third.toString()
                    fragment.viewModel.textU.value = fourth.toString()
                }
                "MESSAGE_RECEIVED_ILLUMINANCE_STATUS" -> {
                    // The !! requires the status message to carry the illuminance status.
                    val status = extra.illuminance!!
                    fragment.illuminanceSupported = status.enabled
                }
                "MESSAGE_RECEIVED_ILLUMINANCE_LEVEL_CHANGED_ACTION" -> {
                    val primary = extra.format
                    // Same mapping as the accelerometer branch, using flagV, flagW and flagX for
                    // the secondary mode.
                    if (primary == BeaconFormat.I_BEACON) {
                        val current = extra.secondaryMode
                        if (current == AdvertisingMode.ADV_ON_OFF) {
                            fragment.viewModel.flagV.value = true
                            fragment.viewModel.flagW.value = true
                        } else if (current == AdvertisingMode.ADV_FAST_SLOW) {
                            fragment.viewModel.flagV.value = true
                            fragment.viewModel.flagX.value = true
                        } else {
                            fragment.viewModel.flagV.value = false
                            fragment.viewModel.flagW.value = true
                        }
                    } else if (primary == BeaconFormat.LINE_BEACON) {
                        val current = extra.secondaryMode
                        fragment.viewModel.flagF.value = (current == AdvertisingMode.ADV_ON_OFF)
                        // For LINE_BEACON this read counts as its last, so the format is removed
                        // here. remove drops only one occurrence.
                        fragment.pendingBeaconFormats.remove(BeaconFormat.LINE_BEACON)
                        if (fragment.pendingBeaconFormats.size == 0) {
                            fragment.updateControls(true)
                        }
                    }
                }
                "MESSAGE_RECEIVED_ILLUMINANCE_THRESHOLD" -> {
                    // Example: 1500 gives "1.5", the inverse of writeSettings multiplying by 1000.
                    val threshold = extra.illuminanceThreshold.toDouble() / 1000
                    fragment.viewModel.textY.value = threshold.toString()
                }
                "MESSAGE_RECEIVED_POWER_LEVEL_CHANGED_ACTION" -> {
                    val current = extra.tertiaryMode
                    // For iBeacon this read counts as its last. Its removal, together with the
                    // LINE_BEACON removal, empties the pending list for a device that reports both
                    // formats.
                    fragment.viewModel.flagZ.value = (current == AdvertisingMode.ADV_FAST_SLOW)
                    fragment.pendingBeaconFormats.remove(BeaconFormat.I_BEACON)
                    if (fragment.pendingBeaconFormats.size == 0) {
                        fragment.updateControls(true)
                    }
                }
                "MESSAGE_CONNECTED" -> {
                }
                "MESSAGE_WRITE_SETTINGS_SUCCESS" -> {
                    // After a write, the offset is recomputed from the RSSI on screen and the
                    // current tx power. Example: "-60" with tx power 0 gives -60. A missing or
                    // out-of-range value throws.
                    val value = fragment.viewModel.rssi.value
                            ?: throw IllegalArgumentException("Value of Rssi is illegal")
                    val rssi = value.toInt()
                    if ((rssi < Byte.MIN_VALUE) || (rssi > Byte.MAX_VALUE)) {
                        throw IllegalArgumentException("Value of Rssi is illegal")
                    }
                    fragment.rssiOffset = rssi - fragment.getTxPower()
                    // The progress dialog is closed before the result dialog opens. Both result
                    // branches keep this order.
                    fragment.dismissProgressDialog()
                    fragment.successDialog = CommunicationSuccessDialogFragment()
                    fragment.successDialog?.show(fragment.parentFragmentManager, TAG)
                }
                "MESSAGE_WRITE_SETTINGS_FAILED" -> {
                    fragment.dismissProgressDialog()
                    fragment.errorDialog = CommunicationErrorDialogFragment()
                    fragment.errorDialog?.show(fragment.parentFragmentManager, TAG)
                }
            }
        }
    }
}
