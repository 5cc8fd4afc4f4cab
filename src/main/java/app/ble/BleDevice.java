/*
 * Speaks a small request/response byte protocol with a BLE device: each frame is opcode, status,
 * item ID and the marker 0x88, then an optional format byte and the value. Commands are built here
 * and handed to the weakly held BleGattManager; responses come back through onReceive, which
 * checks the header, decodes the value by item ID and reports it to the weakly held Callback.
 * Numbers travel little-endian both ways. Once either referent has been collected, sends and
 * reports are skipped without error.
 */
package app.ble;

import androidx.annotation.NonNull;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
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
	public List<Integer> values;

	/**
	 * コンストラクタ。
	 *
	 * @param bleManager 書き込み用など
	 * @param callback 通信用リスナ
	 */
	public BleDevice(@NonNull BleGattManager bleManager, @NonNull Callback callback) {
		// Weak references mean this object does not keep the listener or manager alive; callers
		// must hold them elsewhere for commands and reports to keep working.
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
		// Returns null once the listener has been collected.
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
		// Builds an unsigned 0..65535 value; masking hi*0x100 with 0xff00 drops the sign extension
		// of hi. Example: lo 0x18, hi 0xFC gives 0x18 + 0xFC00 = 64536.
		int ret = (lo & 0xff) + (hi * 0x100 & 0xff00);
		// Values above 32767 are shifted down by 65536, so 64536 becomes -1000.
		return ret > Short.MAX_VALUE ? ret - 0x10000 : ret;
	}

	/**
	 * フォーマット指定のコマンド送信。
	 *
	 * @param format 対象機器の信号形式
	 */
	public void sendFormatCommand49(@NonNull BeaconFormat format) {
		// Frame: read opcode, status 0, item 0x31 (49), marker, format byte. The format byte stays
		// 0x00 for every format except LINE_BEACON, which gets 0x04; both match the BeaconFormat
		// ordinals.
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
		// Same frame as sendFormatCommand49 but for item 0x33 (51).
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
		// Same frame as sendFormatCommand49 but for item 0x35 (53).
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
		// Nothing is written once the manager has been collected.
		if (bleManager != null) bleManager.writeData(cmd);
	}

	/** 読み出し要求。 */
	public static final byte OP_READ = 0x01;
	/** 書き込み要求。 */
	public static final byte OP_WRITE = 0x02;
	/** 要求・応答の4バイト目。 */
	private static final byte MARKER = (byte)0x88;

	/**
	 * 引数としてフォーマットを取る項目か。
	 *
	 * @param id 項目ID
	 *
	 * @return フォーマット指定の項目なら{@code true}
	 */
	public static boolean hasFormatArg(int id) {
		// Items 49, 51 and 53, whose frames carry a format byte right after the marker.
		return id == 0x31 || id == 0x33 || id == 0x35;
	}

	/**
	 * 読み出し要求の送信。フォーマット指定の項目は sendFormatCommand49/51/53 を使う。
	 *
	 * @param id 項目ID
	 */
	public void sendRead(int id) {
		// A four-byte frame without a format byte; the device's value arrives later through
		// onReceive.
		sendCommand(new byte[] {OP_READ, 0x00, (byte)id, MARKER});
	}

	/**
	 * 書き込み要求の送信。
	 *
	 * @param id 項目ID
	 * @param config 書き込む設定値(フォーマット指定の項目は format が引数になる)
	 */
	public void sendWrite(int id, @NonNull BeaconConfig config) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(OP_WRITE);
		out.write(0x00);
		out.write(id);
		out.write(MARKER);
		// For items 0x31, 0x33 and 0x35 the format ordinal goes in byte 4, e.g. LINE_BEACON writes
		// 4, and the advertising mode follows as the value.
		if (hasFormatArg(id)) out.write(config.format.ordinal());
		out.writeBytes(encode(id, config));
		sendCommand(out.toByteArray());
	}

	/**
	 * 設定値を項目の値のバイト列に変換する。数値はリトルエンディアン。
	 *
	 * @param id 項目ID
	 * @param config 設定値
	 *
	 * @return 値のバイト列
	 */
	@NonNull
	public static byte[] encode(int id, @NonNull BeaconConfig config) {
		// Booleans become one byte of 1 or 0, one-byte settings keep only their low eight bits,
		// and byte-array settings pass through as stored; an unknown ID yields an empty value,
		// leaving a header-only frame.
		switch (id) {
			case 0x11: return new byte[] {(byte)config.format.ordinal()};
			case 0x12: return new byte[] {(byte)config.txPower};
			case 0x13: return new byte[] {(byte)(config.longPushSleepEnabled ? 1 : 0)};
			case 0x14: return config.uuid;
			// major then minor, four bytes in all.
			case 0x15: return uint16(config.major, config.minor);
			case 0x16: return new byte[] {(byte)config.ibeaconRssi};
			case 0x17: return new byte[] {(byte)(config.fastNotifyByMajor ? 1 : 0)};
			case 0x18: return uint16(config.fastInterval);
			case 0x19: return new byte[] {(byte)(config.lowPowerNotifyByMajor ? 1 : 0)};
			case 0x1A: return uint16(config.slowInterval);
			case 0x1B: return config.hwid;
			case 0x1C: return config.vendorKey;
			case 0x1D: return config.lotKey;
			case 0x1E: return new byte[] {(byte)config.lineBeaconRssi};
			case 0x20: return uint16(config.accelerometerThreshold);
			// The four detection periods in order, eight bytes.
			case 0x21: return uint16(config.detectionPeriod1, config.detectionPeriod2,
					config.detectionPeriod3, config.detectionPeriod4);
			case 0x22: return uint16(config.illuminanceThreshold);
			case 0x31: return new byte[] {(byte)config.primaryMode.ordinal()};
			case 0x33: return new byte[] {(byte)config.secondaryMode.ordinal()};
			case 0x35: return new byte[] {(byte)config.tertiaryMode.ordinal()};
			default: return new byte[0];
		}
	}

	private static byte[] uint16(int... values) {
		// Each value takes two bytes, low byte first: 0x1234 becomes 0x34, 0x12; bits above 16 are
		// dropped.
		byte[] ret = new byte[values.length * 2];
		for (int i = 0; i < values.length; i++) {
			ret[i * 2] = (byte)values[i];
			ret[i * 2 + 1] = (byte)(values[i] >> 8);
		}
		return ret;
	}

	/**
	 * 応答の解析。成功した読み出しは項目ごとのコールバックを、書き込みは onWriteResult を呼ぶ。
	 * 失敗した読み出し、未知の項目、短すぎる応答では何も呼ばない。
	 *
	 * @param data 応答
	 */
	public void onReceive(@NonNull byte[] data) {
		Callback callback = getCallback();
		// Frames shorter than four bytes or without the marker are ignored, as is everything once
		// the listener is gone.
		if (callback == null || data.length < 4 || data[3] != MARKER) return;
		int id = data[2] & 0xff;
		// For write responses, status 0 reports success and anything else failure; the item ID is
		// not passed on.
		if (data[0] == OP_WRITE) {
			callback.onWriteResult(this, data[1] == 0);
			return;
		}
		// Read responses with a nonzero status, and frames with any other opcode, end here without
		// a report.
		if (data[0] != OP_READ || data[1] != 0) return;
		// decode reads fixed positions; a value shorter than its item needs, or an enum index out
		// of range, throws an index exception that is caught, so the frame is dropped.
		try {
			decode(callback, id, data);
		} catch (IndexOutOfBoundsException e) {
			// 値が項目の長さに足りない応答は捨てる
		}
	}

	private void decode(Callback callback, int id, byte[] data) {
		// The value starts after the header, or after the extra format byte for items 0x31, 0x33
		// and 0x35; copyOfRange throws when such a frame ends before byte 5.
		int o = hasFormatArg(id) ? 5 : 4;
		byte[] v = Arrays.copyOfRange(data, o, data.length);
		switch (id) {
			case 0x01: callback.onFirmwareVersionReceived(this, v); break;
			// Enum values arrive as ordinals, e.g. byte 1 gives BATTERY.
			case 0x02: callback.onPowerSourceChanged(this, PowerSource.values()[v[0]]); break;
			case 0x03:
			// Items 0x03 and 0x04 share this: a signed 16-bit count of thousandths, so bytes 0xB8,
			// 0x0B give 3000 and report 3.0.
			case 0x04: callback.onBatteryLevelChanged(this, toSignedValue(v[0], v[1]) / 1000); break;
			case 0x05:
			// Same scaling for items 0x05 and 0x06.
			case 0x06: callback.onPowerLevelChanged(this, toSignedValue(v[0], v[1]) / 1000); break;
			case 0x07: callback.onDetectionStateChanged(this, DetectionStatus.values()[v[0]]); break;
			case 0x08:
				// Two flag bytes, then the lux value as an unsigned 16-bit number at offset 2.
				callback.onIlluminanceStatusChanged(this, new PowerInfo(v[0] != 0, v[1] != 0, u16(v, 2)));
				break;
			case 0x09:
			// Eight bytes little-endian: the first four give the low 32 bits and the next four the
			// high 32 bits, all unsigned.
			case 0x0A: callback.onTimestampChanged(this, u32(v, 0) | ((long)u32(v, 4) << 32)); break;
			// Masking keeps the level unsigned, 0 to 255.
			case 0x0B: callback.onLineBeaconBatteryLevelChanged(this, v[0] & 0xff); break;
			case 0x0C:
				Calendar date = Calendar.getInstance();
				// Clearing first zeroes the milliseconds and other fields that set leaves
				// untouched.
				date.clear();
				// The year is a 16-bit value; the month byte is one-based and Calendar months
				// start at zero, hence the minus one. Day, hour, minute and second follow as one
				// byte each.
				date.set(u16(v, 0), v[2] - 1, v[3], v[4], v[5], v[6]);
				callback.onInspectionDateChanged(this, date);
				break;
			case 0x10:
				List<BeaconFormat> formats = new ArrayList<>();
				// Byte 0 is the count and each following byte is a format ordinal, e.g. 02 00 04
				// lists I_BEACON and LINE_BEACON.
				for (int i = 0; i < v[0]; i++) formats.add(BeaconFormat.values()[v[i + 1]]);
				callback.onFormatsSupported(this, formats);
				break;
			case 0x11: callback.onFormatChanged(this, BeaconFormat.values()[v[0]]); break;
			// Signed byte, so 0xF4 reports -12; the RSSI items 0x16 and 0x1E are read the same
			// way.
			case 0x12: callback.onTxPowerChanged(this, v[0]); break;
			case 0x13: callback.onLongPushSleepChanged(this, v[0] != 0); break;
			// Fixed-length items copy exactly that many bytes and drop any extra.
			case 0x14: callback.onUuidChanged(this, fixed(v, 16)); break;
			case 0x15: callback.onMajorMinorChanged(this, u16(v, 0), u16(v, 2)); break;
			case 0x16: callback.onIbeaconRssiChanged(this, v[0]); break;
			case 0x17: callback.onFastNotifyByMajorChanged(this, v[0] != 0); break;
			case 0x18: callback.onFastIntervalChanged(this, u16(v, 0)); break;
			case 0x19: callback.onLowPowerNotifyByMajorChanged(this, v[0] != 0); break;
			case 0x1A: callback.onSlowIntervalChanged(this, u16(v, 0)); break;
			case 0x1B: callback.onHwidChanged(this, fixed(v, 5)); break;
			case 0x1C: callback.onVendorKeyChanged(this, fixed(v, 4)); break;
			case 0x1D: callback.onLotKeyChanged(this, fixed(v, 8)); break;
			case 0x1E: callback.onLineBeaconRssiChanged(this, v[0]); break;
			case 0x20: callback.onAccelerometerThresholdChanged(this, u16(v, 0)); break;
			case 0x21: callback.onDetectionPeriodChanged(this, u16(v, 0), u16(v, 2), u16(v, 4), u16(v, 6));
				break;
			case 0x22: callback.onIlluminanceThresholdChanged(this, u16(v, 0)); break;
			// The format comes from byte 4 of the raw frame and the mode from the first value
			// byte.
			case 0x31: callback.onAccelerometerActionChanged(this, BeaconFormat.values()[data[4]],
					AdvertisingMode.values()[v[0]]); break;
			case 0x33: callback.onIlluminanceActionChanged(this, BeaconFormat.values()[data[4]],
					AdvertisingMode.values()[v[0]]); break;
			case 0x35: callback.onPowerLevelActionChanged(this, BeaconFormat.values()[data[4]],
					AdvertisingMode.values()[v[0]]); break;
			default: break;
		}
	}

	private static int u16(byte[] v, int offset) {
		// Needs bytes at offset and offset+1; otherwise throws, which onReceive catches.
		if (offset + 1 >= v.length) throw new IndexOutOfBoundsException();
		// Unsigned, low byte first: 0xE8, 0x03 gives 1000.
		return (v[offset] & 0xff) | ((v[offset + 1] & 0xff) << 8);
	}

	private static byte[] fixed(byte[] v, int length) {
		if (v.length < length) throw new IndexOutOfBoundsException();
		return Arrays.copyOf(v, length);
	}

	private static long u32(byte[] v, int offset) {
		// Two 16-bit halves, low half first; the long cast keeps a high half of 0x8000 or more
		// from turning the result negative.
		return u16(v, offset) | ((long)u16(v, offset + 2) << 16);
	}

	/**
	 * 通信用リスナ。
	 */
	public interface Callback {

		/**
		 * Implementations are called directly on the thread that runs onReceive, one report per
		 * accepted frame.
		 */
		void onConnectionChanged(@NonNull BleDevice device, boolean value);

		void onIbeaconRssiChanged(@NonNull BleDevice device, int value);

		void onFormatChanged(@NonNull BleDevice device, @NonNull BeaconFormat format);

		void onLockChanged(@NonNull BleDevice device, boolean locked);

		void onVibrationChanged(@NonNull BleDevice device, boolean value);

		void onSoundChanged(@NonNull BleDevice device, boolean value);

		void onLedChanged(@NonNull BleDevice device, boolean value);

		void onLinkChanged(@NonNull BleDevice device, boolean value);

		void onBondChanged(@NonNull BleDevice device, boolean value);

		void onMuteChanged(@NonNull BleDevice device, boolean value);

		void onInspectionDateChanged(@NonNull BleDevice device, @NonNull Calendar date);

		void onAccelerometerActionChanged(
				@NonNull BleDevice device,
				@NonNull BeaconFormat format,
				@NonNull AdvertisingMode mode
		);

		void onLowPowerNotifyByMajorChanged(@NonNull BleDevice device, boolean value);

		void onFastNotifyByMajorChanged(@NonNull BleDevice device, boolean value);

		void onAckChanged(@NonNull BleDevice device, boolean value);

		void onFormatsSupported(@NonNull BleDevice device, @NonNull List<? extends BeaconFormat> value);

		void onStatusChanged(@NonNull BleDevice device, boolean value);

		void onIlluminanceActionChanged(
				@NonNull BleDevice device,
				@NonNull BeaconFormat format,
				@NonNull AdvertisingMode mode
		);

		void onPowerLevelActionChanged(
				@NonNull BleDevice device,
				@NonNull BeaconFormat format,
				@NonNull AdvertisingMode mode
		);

		void onIlluminanceThresholdChanged(@NonNull BleDevice device, int value);

		void onHwidChanged(@NonNull BleDevice device, @NonNull byte[] value);

		void onSlowIntervalChanged(@NonNull BleDevice device, int value);

		void onUuidChanged(@NonNull BleDevice device, @NonNull byte[] value);

		void onMajorMinorChanged(@NonNull BleDevice device, int value1, int value2);

		void onFilterChanged(@NonNull BleDevice device, boolean value);

		void onPairingChanged(@NonNull BleDevice device, boolean value);

		void onSwitchChanged(@NonNull BleDevice device, boolean payload);

		void onRepeatChanged(@NonNull BleDevice device, boolean value);

		void onPeriodChanged(@NonNull BleDevice device, boolean value);

		void onDetectionPeriodChanged(
				@NonNull BleDevice device,
				int value1,
				int value2,
				int value3,
				int value4
		);

		void onFirmwareVersionReceived(@NonNull BleDevice device, @NonNull byte[] payload);

		void onBatteryLevelChanged(@NonNull BleDevice device, double value);

		void onIlluminanceStatusChanged(@NonNull BleDevice device, @NonNull PowerInfo value);

		void onLongPushSleepChanged(@NonNull BleDevice device, boolean value);

		void onNotifyChanged(@NonNull BleDevice device, boolean value);

		void onAccelerometerThresholdChanged(@NonNull BleDevice device, int value);

		void onTimestampChanged(@NonNull BleDevice device, long payload);

		void onResetChanged(@NonNull BleDevice device, boolean value);

		void onReady(@NonNull BleDevice device);

		void onDisconnected(@NonNull BleDevice device);

		void onLotKeyChanged(@NonNull BleDevice device, @NonNull byte[] payload);

		/**
		 * Receives true when a write response carried status 0.
		 */
		void onWriteResult(@NonNull BleDevice device, boolean value);

		void onLineBeaconRssiChanged(@NonNull BleDevice device, int payload);

		void onPowerSourceChanged(@NonNull BleDevice device, @NonNull PowerSource payload);

		void onPowerStateChanged(@NonNull BleDevice device, boolean payload);

		void onTxPowerChanged(@NonNull BleDevice device, int value);

		void onVendorKeyChanged(@NonNull BleDevice device, @NonNull byte[] payload);

		void onDetectionStateChanged(
				@NonNull BleDevice device,
				@NonNull DetectionStatus payload
		);

		void onEnableResult(@NonNull BleDevice device, boolean value);

		void onPowerLevelChanged(@NonNull BleDevice device, double value);

		void onAutoModeChanged(@NonNull BleDevice device, boolean value);

		void onLineBeaconBatteryLevelChanged(@NonNull BleDevice device, int value);

		void onCalibrationChanged(@NonNull BleDevice device, boolean value);

		void onPresenceChanged(@NonNull BleDevice device, boolean value);

		void onFastIntervalChanged(@NonNull BleDevice device, int value);
	}
}
