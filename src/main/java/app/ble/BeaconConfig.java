/*
 * Holds one device's settings and readings as public fields. BleDevice.encode turns fields into
 * command values, and the class is Serializable so MessageReceiver can pass it in an intent. clone
 * and copyConfig both make a shallow copy, so arrays, the Calendar and the List stay shared with
 * the original.
 */
package app.ble;

import androidx.annotation.NonNull;

import java.io.Serializable;
import java.util.Calendar;
import java.util.List;

import app.beacon.BeaconFormat;

/**
 * BLE機器の設定値を保持する。
 */
public final class BeaconConfig implements Serializable, Cloneable {

	public String label;
	public BeaconFormat format = BeaconFormat.I_BEACON;
	public boolean longPushSleepEnabled;
	public int fastInterval;
	public byte[] firmwareVersion;
	public int detectionPeriod4;
	public int slowInterval;
	/**
	 * major and minor go out together as item 0x15, each as two little-endian bytes.
	 */
	public int major;
	public int minor;
	public String name;
	public String address;
	public boolean lowPowerNotifyByMajor;
	public int ibeaconRssi;
	public int detectionPeriod2;
	public int detectionPeriod3;
	public boolean fastNotifyByMajor;
	public int txPower;
	public Calendar inspectionDate;
	public int detectionPeriod1;
	public int accelerometerThreshold;
	/**
	 * The three modes start as DISABLE and are written as items 0x31, 0x33 and 0x35 by ordinal.
	 */
	public AdvertisingMode primaryMode = AdvertisingMode.DISABLE;
	public AdvertisingMode secondaryMode = AdvertisingMode.DISABLE;
	public AdvertisingMode tertiaryMode = AdvertisingMode.DISABLE;
	public DetectionStatus detectionStatus = DetectionStatus.UNIMPLEMENTED;
	public List<? extends BeaconFormat> formats;
	public byte[] uuid;
	public double powerLevel;
	public PowerSource powerSource;
	public double batteryLevel;
	public int lineBatteryLevel;
	public long timestamp;
	public int lineBeaconRssi;
	public byte[] hwid;
	public byte[] vendorKey;
	public byte[] lotKey;
	public PowerInfo illuminance;
	public int illuminanceThreshold;

	/**
	 * クローンの作成。
	 *
	 * @return クローン
	 */
	public Object clone() {
		// If super.clone throws, this default instance is returned instead of a copy.
		BeaconConfig ret = new BeaconConfig();
		try {
			ret = (BeaconConfig)super.clone();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * UUID入力の構文解析。
	 *
	 * @param str 入力されたテキスト
	 *
	 * @return バイト列
	 */
	public static final byte[] parseUuid(String str) {
		// Hyphens are removed first, so dashed and plain forms are both accepted; only exactly 32
		// remaining characters pass.
		String uuidText = str == null ? null : str.replace("-", "");
		char[] chars = uuidText == null ? null : uuidText.toCharArray();
		if (chars == null || !(chars.length == 32)) {
			throw new IllegalArgumentException("Value of UUID is illegal");
		}
		byte[] ret = new byte[16];
		// Each byte comes from two hex characters, e.g. "ff" parses to 255 and is stored as byte
		// -1; a non-hex pair throws NumberFormatException.
		for (int i = 0; i < 16; i++) {
			ret[i] = (byte)Integer.parseInt(
					String.valueOf(new String(new char[] {chars[i * 2], chars[(i * 2) + 1]})),
					16
			);
		}
		return ret;
	}

	/**
	 * BeaconFormatの変更。
	 *
	 * @param value BeaconFormat
	 */
	public void setFormat(@NonNull BeaconFormat value) {
		format = value;
	}

	/**
	 * AdvertisingModeの変更。
	 *
	 * @param mode 第1選択
	 */
	public void setPrimaryMode(@NonNull AdvertisingMode mode) {
		primaryMode = mode;
	}

	/**
	 * AdvertisingModeの変更。
	 *
	 * @param mode 第2選択
	 */
	public void setSecondaryMode(@NonNull AdvertisingMode mode) {
		secondaryMode = mode;
	}

	/**
	 * AdvertisingModeの変更。
	 *
	 * @param mode 第3選択
	 */
	public void setTertiaryMode(@NonNull AdvertisingMode mode) {
		tertiaryMode = mode;
	}

	public BeaconConfig() {}

	/**
	 * コピーインスタンスの生成。
	 *
	 * @return 設定のコピーインスタンス
	 */
	public BeaconConfig copyConfig() {
		// Same result as clone but typed as BeaconConfig, so callers need no cast.
		BeaconConfig ret = new BeaconConfig();
		try {
			ret = (BeaconConfig)super.clone();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
}
