package app.ble;

import androidx.annotation.NonNull;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import app.beacon.BeaconFormat;

/**
 * BLEデバイスの機能を定義する。
 */
public final class BleDevice {

	/** 通信用リスナ。 */
	public final WeakReference<Callback> callbackRef;
	/** 書き込み用など。 */
	public final WeakReference<BleGattManager> bleManagerRef;
	/**
	 * Public and mutable; it starts empty and nothing here adds to it.
	 */
	public List<Integer> values;

	/**
	 * コンストラクタ。
	 *
	 * @param bleManager 書き込み用など
	 * @param callback 通信用リスナ
	 */
	public BleDevice(@NonNull BleGattManager bleManager, @NonNull Callback callback) {
		// Weak references keep this object from holding its callback or manager alive, so the
		// caller must keep strong references elsewhere.
		callbackRef = new WeakReference<>(callback);
		bleManagerRef = new WeakReference<>(bleManager);
		values = new ArrayList<>();
	}

	/**
	 * コールバックの取得。
	 *
	 * @return コールバック
	 */
	public Callback getCallback() {
		// Returns null once the callback has been collected, despite the non-null constructor
		// argument.
		return callbackRef.get();
	}

	/**
	 * 2バイトを符号付き16ビット値に変換する。
	 *
	 * @param lo 下位バイト
	 * @param hi 上位バイト
	 *
	 * @return 整数値
	 */
	public double toSignedValue(byte lo, byte hi) {
		// Combines the bytes low first: lo 0x34 and hi 0x12 give 0x1234, which is 4660. Masking
		// with 0xff00 drops the sign extension of a negative hi.
		int ret = (lo & 0xff) + (hi * 0x100 & 0xff00);
		// Values above 32767 wrap into the negative range: lo 0xFE and hi 0xFF give 65534,
		// returned as -2.
		return ret > Short.MAX_VALUE ? ret - 0x10000 : ret;
	}

	/**
	 * フォーマット指定のコマンド送信。
	 *
	 * @param format 対象機器の信号形式
	 */
	public void sendFormatCommand49(@NonNull BeaconFormat format) {
		// Byte 2 is 0x31, which is 49 as in the method name. Byte 4 defaults to 0x00, so every
		// format except LINE_BEACON sends 0x00.
		byte[] cmd = {0x01, 0x00, 0x31, (byte)0x88, 0x00};
		if (format == BeaconFormat.I_BEACON) {
			cmd[4] = (byte)0x00;
		} else if (format == BeaconFormat.LINE_BEACON) {
			cmd[4] = (byte)0x04;
		}
		sendCommand(cmd);
	}

	/**
	 * フォーマット指定のコマンド送信。
	 *
	 * @param format 対象機器の信号形式
	 */
	public void sendFormatCommand51(@NonNull BeaconFormat format) {
		// Same layout as sendFormatCommand49, with byte 2 set to 0x33, which is 51.
		byte[] cmd = {0x01, 0x00, 0x33, (byte)0x88, 0x00};
		if (format == BeaconFormat.I_BEACON) {
			cmd[4] = (byte)0x00;
		} else if (format == BeaconFormat.LINE_BEACON) {
			cmd[4] = (byte)0x04;
		}
		sendCommand(cmd);
	}

	/**
	 * フォーマット指定のコマンド送信。
	 *
	 * @param format 対象機器の信号形式
	 */
	public void sendFormatCommand53(@NonNull BeaconFormat format) {
		// Same layout again, with byte 2 set to 0x35, which is 53.
		byte[] cmd = {0x01, 0x00, 0x35, (byte)0x88, 0x00};
		if (format == BeaconFormat.I_BEACON) {
			cmd[4] = (byte)0x00;
		} else if (format == BeaconFormat.LINE_BEACON) {
			cmd[4] = (byte)0x04;
		}
		sendCommand(cmd);
	}

	/**
	 * コマンド送信。
	 *
	 * @param cmd 送信するコマンド
	 */
	public void sendCommand(@NonNull byte[] cmd) {
		BleGattManager bleManager = bleManagerRef.get();
		// If the manager has been collected, the command is dropped without any error or callback.
		if (bleManager != null) bleManager.writeData(cmd);
	}

	/**
	 * 通信用リスナ。
	 */
	public interface Callback {

		/**
		 * Each callback receives the reporting device first, so one listener can tell several
		 * devices apart.
		 */
		void onConnectionChanged(@NonNull BleDevice device, boolean value);

		void onBatteryLevel(@NonNull BleDevice device, int value);

		void onFormatChanged(@NonNull BleDevice device, @NonNull BeaconFormat format);

		void onLockChanged(@NonNull BleDevice device, boolean locked);

		void onVibrationChanged(@NonNull BleDevice device, boolean value);

		void onSoundChanged(@NonNull BleDevice device, boolean value);

		void onLedChanged(@NonNull BleDevice device, boolean value);

		void onLinkChanged(@NonNull BleDevice device, boolean value);

		void onBondChanged(@NonNull BleDevice device, boolean value);

		void onMuteChanged(@NonNull BleDevice device, boolean value);

		void onClockSet(@NonNull BleDevice device, @NonNull Calendar date);

		void onFormatModeChanged(
				@NonNull BleDevice device,
				@NonNull BeaconFormat format,
				@NonNull AdvertisingMode mode
		);

		void onAlertChanged(@NonNull BleDevice device, boolean alert);

		void onScanChanged(@NonNull BleDevice device, boolean alert);

		void onAckChanged(@NonNull BleDevice device, boolean value);

		void onFormatsSupported(@NonNull BleDevice device, @NonNull List<? extends BeaconFormat> value);

		void onStatusChanged(@NonNull BleDevice device, boolean value);

		void onLogChanged(
				@NonNull BleDevice device,
				@NonNull BeaconFormat format,
				@NonNull AdvertisingMode mode
		);

		void onAdvertisingModeChanged(
				@NonNull BleDevice device,
				@NonNull BeaconFormat format,
				@NonNull AdvertisingMode mode
		);

		void onModeIndexChanged(@NonNull BleDevice device, int value);

		void onRecordChanged(@NonNull BleDevice device, @NonNull byte[] value);

		void onCodeChanged(@NonNull BleDevice device, int value);

		void onDeviceInfoReceived(@NonNull BleDevice device, @NonNull byte[] value);

		void onRangeChanged(@NonNull BleDevice device, int value1, int value2);

		void onFilterChanged(@NonNull BleDevice device, boolean value);

		void onPairingChanged(@NonNull BleDevice device, boolean value);

		void onSwitchChanged(@NonNull BleDevice device, boolean payload);

		void onRepeatChanged(@NonNull BleDevice device, boolean value);

		void onPeriodChanged(@NonNull BleDevice device, boolean value);

		void onParametersChanged(
				@NonNull BleDevice device,
				int value1,
				int value2,
				int value3,
				int value4
		);

		void onCharacteristicRead(@NonNull BleDevice device, @NonNull byte[] payload);

		void onVoltageChanged(@NonNull BleDevice device, double value);

		void onRangeInfoChanged(@NonNull BleDevice device, @NonNull PowerInfo value);

		void onEnabledChanged(@NonNull BleDevice device, boolean value);

		void onNotifyChanged(@NonNull BleDevice device, boolean value);

		void onIdChanged(@NonNull BleDevice device, int value);

		void onTimestampChanged(@NonNull BleDevice device, long payload);

		void onResetChanged(@NonNull BleDevice device, boolean value);

		void onReady(@NonNull BleDevice device);

		void onDisconnected(@NonNull BleDevice device);

		void onRawPayload(@NonNull BleDevice device, @NonNull byte[] payload);

		void onWriteResult(@NonNull BleDevice device, boolean value);

		void onCountChanged(@NonNull BleDevice device, int payload);

		void onPowerSourceChanged(@NonNull BleDevice device, @NonNull PowerSource payload);

		void onPowerStateChanged(@NonNull BleDevice device, boolean payload);

		void onTxPowerChanged(@NonNull BleDevice device, int value);

		void onSettingsPayload(@NonNull BleDevice device, @NonNull byte[] payload);

		void onDetectionStateChanged(
				@NonNull BleDevice device,
				@NonNull DetectionStatus payload
		);

		void onEnableResult(@NonNull BleDevice device, boolean value);

		void onDistanceChanged(@NonNull BleDevice device, double value);

		void onAutoModeChanged(@NonNull BleDevice device, boolean value);

		void onLevelChanged(@NonNull BleDevice device, int value);

		void onCalibrationChanged(@NonNull BleDevice device, boolean value);

		void onPresenceChanged(@NonNull BleDevice device, boolean value);

		void onIntervalChanged(@NonNull BleDevice device, int cmd);
	}
}
