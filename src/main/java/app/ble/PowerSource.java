package app.ble;

/** 電源の種類。 */
public enum PowerSource {

	/** コンデンサ。 */
	CAPACITOR,
	/** 電池。 */
	BATTERY;
}
