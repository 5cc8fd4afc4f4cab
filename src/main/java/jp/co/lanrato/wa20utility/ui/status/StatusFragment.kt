/*
 * Shows the live status of a connected beacon device: connection details, firmware version, power
 * and battery levels, sensor states, beacon time stamps and the inspection date. Each value sits
 * in the view model's LiveData and reaches the screen through data binding. Every field starts as
 * a placeholder in onViewCreated; after that, broadcasts from a receiver registered there come in
 * as messages to MessageHandler. The handler updates one view-model field for each message label,
 * on the main looper. Whether the inspection row is shown depends on two shared-preference flags,
 * read each time the fragment starts and after a pass-code message.
 */
package jp.co.lanrato.wa20utility.ui.status

import android.content.Context
import android.content.IntentFilter
import android.icu.text.SimpleDateFormat
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.setFragmentResultListener
import androidx.lifecycle.ViewModelProvider
import jp.co.lanrato.wa20utility.R
import app.beacon.MessageReceiver
import app.ble.BeaconConfig as CommandParameters
import app.ble.DetectionStatus
import app.ble.PowerSource as PowerState
import app.ui.binding.StatusBinding
import app.ui.viewmodel.StatusViewModel
import java.lang.ref.WeakReference
import java.nio.charset.StandardCharsets
import java.util.Locale

/**
 * ステータス画面フラグメント
 */
class StatusFragment : Fragment() {

    companion object {
        /**
         * デフォルト値定数
         */
        private val DEFAULT_VALUE = 0
    }

    /**
     * ViewModel
     */
    private lateinit var viewModel: StatusViewModel

    /**
     * データバインディング
     */
    private lateinit var binding: StatusBinding

    /**
     * ハンドラクラス
     */
    private val messageHandler = MessageHandler(this)

    /**
     * 通知受信用receiver
     */
    private val statusReceiver = MessageReceiver()

    /**
     * @see Fragment.onCreateView
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // ViewModelを作成
        viewModel = ViewModelProvider(this).get(StatusViewModel::class.java)

        // レイアウトをインフレートする
        binding = StatusBinding.inflate(inflater, container, false)
        // databindingのライフサイクルオーナーを設定
        binding.lifecycleOwner = this
        // 画面レイアウトにViewModelを設定
        binding.viewModel = viewModel
        // 画面レイアウトにFragmentを設定
        binding.fragment = this
        // FragmentResultListener登録(ライン選択時のみ表示)
        setFragmentResultListener("request_key") { _, bundle ->
            val result = bundle.getBoolean("result_key_line_selected")
            // A missing key reads as false through getBoolean's default, so the line row stays
            // hidden unless a result explicitly reports true.
            viewModel.lineVisibility.value = if (result) View.VISIBLE else View.GONE
        }
        // ステータス画面のレイアウトを返す
        return binding.root
    }

    /**
     * @see Fragment.onStart
     */
    override fun onStart() {
        // The preference flags are read again on every start, so changes saved while the fragment
        // was stopped appear when it becomes visible again.
        super.onStart()
        // 検査日・無制限フラグに応じて表示を更新
        updateInspectionVisibility()
    }

    /**
     * @see Fragment.onStop
     */
    override fun onStop() {
        // The screen shows as not connected after every stop; in the handler below, only an
        // illuminance message sets it back to connected.
        super.onStop()
        // 未接続状態設定
        setConnected(false)
    }

    /**
     * @see Fragment.onViewCreated
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // 接続情報行
        viewModel.address.value = getString(R.string.value_status_default)
        // Every status field gets the same placeholder string, so a value never received stays
        // distinguishable from a real reading.
        viewModel.model.value = getString(R.string.value_status_default)
        // ファームウェアバージョン行
        viewModel.fw_version.value = getString(R.string.value_status_default)
        // 電源・バッテリレベル行
        viewModel.volt_10.value = getString(R.string.value_status_default)
        // The volt_10 and volt_15 fields take the immediate and average power levels, and volt_1
        // and volt_5 take the immediate and average battery levels, as assigned in the handler.
        viewModel.volt_15.value = getString(R.string.value_status_default)
        viewModel.volt_1.value = getString(R.string.value_status_default)
        viewModel.volt_5.value = getString(R.string.value_status_default)
        // 装置情報行
        viewModel.power.value = getString(R.string.value_status_default)
        viewModel.accel.value = getString(R.string.value_status_default)
        viewModel.illumi.value = getString(R.string.value_status_default)
        // LINEビーコン情報行
        viewModel.time.value = getString(R.string.value_status_default)
        // The time field takes the volatile time stamp, and the date field takes the non-volatile
        // one.
        viewModel.date.value = getString(R.string.value_status_default)
        viewModel.line_battery_level.value = getString(R.string.value_status_default)
        // 検査日
        viewModel.update_date.value = getString(R.string.value_status_default)
        // バージョン
        viewModel.version.value = "1.1"
        // テキストカラー
        viewModel.titleColor.value = resources.getColorStateList(R.color.color_status_title, view.context.theme)
        // 未接続状態を設定
        setConnected(false)

        // The receiver is registered with the view's context here, and onDestroy unregisters it
        // with the fragment's context.
        val context = view.context
        // Both actions go to the single receiver, and the handler separates them by the label in
        // the message payload.
        val intentFilter = IntentFilter().apply {
            addAction("jp.co.lanrato.wa20utility.communication.BLE_TASK_MANAGER_EVENT")
            addAction("jp.co.lanrato.wa20utility.common.PASS_CODE_DIALOG_FRAGMENT_EVENT")
        }
        context.registerReceiver(statusReceiver, intentFilter)
        // messageHandler is attached to the receiver after registration, and it holds only a weak
        // reference back to this fragment.
        statusReceiver.handler = messageHandler
    }

    /**
     * @see Fragment.onDestroy
     */
    override fun onDestroy() {
        super.onDestroy()
        // If the fragment no longer has a context, the receiver is not unregistered.
        context?.unregisterReceiver(statusReceiver)
    }

    /**
     * 接続状態をセットする
     * @param connected 接続状態 (true: 接続中, false: 未接続)
     */
    private fun setConnected(connected: Boolean) {
        // The binding has this fragment as its lifecycle owner, so setting this LiveData updates
        // the connection-dependent views directly.
        viewModel.connected.value = connected
    }

    /**
     * 検査日フラグ・無制限フラグに基づき、表示を制御する。
     */
    private fun updateInspectionVisibility() {
        // コンテキスト
        val context = context ?: return
        // 表示を初期化する
        viewModel.visibility.value = View.GONE
        // 共有プリファレンス
        var sharedPreferences = context.getSharedPreferences(
            "jp.co.lanrato.wa20utility.common.user_data", Context.MODE_PRIVATE
        )
        // 検査日フラグ判定
        if (sharedPreferences.getBoolean("inspectionDate", false)) {
            // 表示
            viewModel.visibility.value = View.VISIBLE
        }
        // 共有プリファレンス
        sharedPreferences = context.getSharedPreferences(
            "jp.co.lanrato.wa20utility.common.user_data", Context.MODE_PRIVATE
        )
        // 無制限判定
        if (sharedPreferences.getBoolean("unlimited", false)) {
            //表示
            viewModel.visibility.value = View.VISIBLE
        }
    }

    /**
     * ハンドラクラス
     */
    private class MessageHandler(
        statusFragment: StatusFragment
    ) : Handler(Looper.getMainLooper()) {

        /**
         * Fragmentへのリファレンス
         */
        private val fragmentRef = WeakReference(statusFragment)

        /**
         * @see Handler.handleMessage
         */
        override fun handleMessage(message: Message) {
            // 対象Fragment
            val fragment = fragmentRef.get() ?: return
            // 受信パラメータ
            val bundle = message.data
            // The payload is a serializable configuration object, and its label field decides
            // which status field is updated.
            val commandParameters =
                bundle.getSerializable("jp.co.lanrato.wa20utility.common.MESSAGE_KEY") as CommandParameters
            // ファームウェアバージョン
            val split_fw_version: ByteArray
            // Fragment.getString requires an attached context, so messages that arrive after the
            // fragment has left its activity are dropped before any branch runs.
            if (fragment.activity == null) return
            // A label that matches no branch falls through to the empty else, so unrelated
            // broadcasts on the same actions are ignored.
            when (commandParameters.label) {
                // 未接続メッセージ
                "MESSAGE_DISCONNECTED" -> {
                    //未接続を設定
                    fragment.setConnected(false)
                }
                // 接続メッセージ
                "MESSAGE_CONNECTED" -> {
                    // This branch fills in the address and name but does not change the connected
                    // flag.
                    fragment.viewModel.address.value = commandParameters.address
                    fragment.viewModel.model.value = commandParameters.name
                }
                // アクセラロメータステータス情報更新
                "MESSAGE_RECEIVED_ACCELEROMETER_STATUS" -> {
                    // アクセラロメータ情報 +++++
                    when (commandParameters.detectionStatus) {
                        // Three detection states have their own strings, and any other value shows
                        // the unimplemented text.
                        DetectionStatus.DETECTED -> fragment.viewModel.accel.value =
                            fragment.getString(
                                R.string.value_status_device_accelerometer_detected
                            )
                        DetectionStatus.NOT_DETECTED -> fragment.viewModel.accel.value =
                            fragment.getString(
                                R.string.value_status_device_accelerometer_not_detected
                            )
                        DetectionStatus.UNUSED -> fragment.viewModel.accel.value =
                            fragment.getString(
                                R.string.value_status_device_accelerometer_unused
                            )
                        else -> fragment.viewModel.accel.value =
                            fragment.getString(R.string.value_status_device_accelerometer_unimplemented)
                    }
                }
                // 照度ステータス情報更新
                "MESSAGE_RECEIVED_ILLUMINANCE_STATUS" -> {
                    // 照度センサー情報 +++++
                    val range = commandParameters.illuminance
                    // The checks run in order: a missing range means unused, then disabled means
                    // unimplemented, then connected shows lux to two decimals (for example 12.345
                    // becomes 12.35). An enabled range that is not connected falls back to unused.
                    if (range == null) {
                        // 未使用
                        fragment.viewModel.illumi.value =
                            fragment.getString(R.string.value_status_device_illuminance_unused)
                    } else if (!range.enabled) {
                        // 未実装
                        fragment.viewModel.illumi.value =
                            fragment.getString(R.string.value_status_device_illuminance_unimplemented)
                    } else if (range.connected) {
                        // 照度
                        fragment.viewModel.illumi.value = String.format(
                            Locale.US, "%1$.2f", range.lux
                        )
                    } else {
                        // 未使用
                        fragment.viewModel.illumi.value =
                            fragment.getString(R.string.value_status_device_illuminance_unused)
                    }
                    // 接続状態を設定
                    fragment.setConnected(true)
                }
                // 電源ステータス情報更新
                "MESSAGE_RECEIVED_POWER_SOURCE" -> {
                    // 電源供給源情報 +++++
                    fragment.viewModel.power.value = when (commandParameters.powerSource) {
                        // The when has no else branch, so it must cover every PowerState constant
                        // plus null; adding a constant stops it from compiling until a branch is
                        // added.
                        PowerState.CAPACITOR -> fragment.getString(R.string.title_status_device_power_source_capacitor)
                        PowerState.BATTERY -> fragment.getString(R.string.title_status_device_power_source_battery)
                        null -> fragment.getString(R.string.value_status_default)
                    }
                }
                // 揮発性ラインビーコン時刻情報更新
                "MESSAGE_RECEIVED_LINE_BEACON_TIME_STAMP_VOLATILE" -> {
                    // The time stamp is printed as unsigned, so a raw value with the top bit set,
                    // such as -1L, shows as 18446744073709551615 instead of a negative number.
                    fragment.viewModel.time.value =
                        java.lang.Long.toUnsignedString(commandParameters.timestamp)
                }
                // 不揮発性ラインビーコン時刻情報更新
                "MESSAGE_RECEIVED_LINE_BEACON_TIME_STAMP_NON_VOLATILE" -> {
                    fragment.viewModel.date.value =
                        java.lang.Long.toUnsignedString(commandParameters.timestamp)
                }
                // LINEビーコンバッテリ残量更新
                "MESSAGE_RECEIVED_LINE_BEACON_BATTERY_LEVEL" -> {
                    // Zero means external power, and 1 to 11 map to percentages in steps of ten:
                    // (level − 1) × 10, so 1 gives 0, 6 gives 50 and 11 gives 100. Any other value
                    // shows the reserved text.
                    when (commandParameters.lineBatteryLevel) {
                        0 -> fragment.viewModel.line_battery_level.value =
                            fragment.getString(R.string.value_status_line_battery_level_external)
                        in 1..11 -> fragment.viewModel.line_battery_level.value =
                            ((commandParameters.lineBatteryLevel - 1) * 10).toString()
                        else -> fragment.viewModel.line_battery_level.value =
                            fragment.getString(R.string.value_status_line_battery_level_reserved)
                    }
                }
                // 即時バッテリレベル値更新
                "MESSAGE_RECEIVED_BATTERY_LEVEL_IMMEDIATE" -> {
                    // バッテリレベル(即時) +++++
                    fragment.viewModel.volt_1.value = String.format(
                        Locale.US, "%1$.2f", commandParameters.batteryLevel
                    )
                }
                // 平均バッテリレベル値更新
                "MESSAGE_RECEIVED_BATTERY_LEVEL_AVERAGE" -> {
                    // バッテリレベル(平均) +++++
                    fragment.viewModel.volt_5.value = String.format(
                        Locale.US, "%1$.2f", commandParameters.batteryLevel
                    )
                }
                // 即時電源電力値更新
                "MESSAGE_RECEIVED_POWER_LEVEL_IMMEDIATE" -> {
                    // 電源レベル(即時) +++++
                    fragment.viewModel.volt_10.value = String.format(
                        Locale.US, "%1$.2f", commandParameters.powerLevel
                    )
                }
                // 平均電源電力値更新
                "MESSAGE_RECEIVED_POWER_LEVEL_AVERAGE" -> {
                    // 電源レベル(平均) +++++
                    fragment.viewModel.volt_15.value = String.format(
                        Locale.US, "%1$.2f", commandParameters.powerLevel
                    )
                }
                // ファームウェアバージョン取得
                "MESSAGE_RECEIVED_FW_VERSION" -> {
                    // ファームウェアバージョン
                    split_fw_version = commandParameters.firmwareVersion ?: return
                    // The array has one slot per byte, and TextUtils.join places dots between the
                    // slots. The first three bytes print as signed decimals and a fourth prints as
                    // one ASCII character, so 1, 0, 5 and the code for 'b' become 1.0.5.b.
                    val version = arrayOfNulls<String>(split_fw_version.size)
                    version[0] = split_fw_version[0].toString()
                    version[1] = split_fw_version[1].toString()
                    version[2] = split_fw_version[2].toString()
                    if (split_fw_version.size > 3) {
                        version[3] = String(byteArrayOf(split_fw_version[3]), StandardCharsets.US_ASCII)
                    }
                    // バージョンを設定する
                    fragment.viewModel.fw_version.value = TextUtils.join(".", version)
                }
                // 検査日更新
                "MESSAGE_RECEIVED_INSPECTION_DATE" -> {
                    // A null inspection date or a null time resets the field to the placeholder
                    // instead of keeping the previous date.
                    val inspectionDate = commandParameters.inspectionDate
                    // Locale.US keeps the digits ASCII. The pattern leaves month and day without
                    // zero padding but pads the 24-hour hours, minutes and seconds.
                    inspectionDate?.time?.let {
                        // A new formatter is created for each message, so no formatter instance is
                        // shared between calls.
                        val format = SimpleDateFormat("yyyy/M/d HH:mm:ss", Locale.US)
                        fragment.viewModel.update_date.value = format.format(it)
                    }
                        ?: run {
                            // 未取得
                            fragment.viewModel.update_date.value =
                                fragment.getString(R.string.value_status_default)
                        }
                }
                // パスコード入力完了更新
                "MESSAGE_PASS_CODE_ENTER" -> {
                    // 検査日・無制限フラグに応じて表示を更新
                    fragment.updateInspectionVisibility()
                }
                else -> {
                    // その他は処理しない
                }
            }
        }
    }
}
