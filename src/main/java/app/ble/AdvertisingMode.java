package app.ble;

/** アドバタイズの切り替え方式。 */
public enum AdvertisingMode {

	/** 無効。 */
	DISABLE,
	/** アドバタイズのON/OFF。 */
	ADV_ON_OFF,
	/** アドバタイズの高速/低速。 */
	ADV_FAST_SLOW;
}
