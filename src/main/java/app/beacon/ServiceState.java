package app.beacon;

/** 位置情報・BLEの状態。 */
public enum ServiceState {

	/** 位置情報がOFF。 */
	LOCATION_OFF,
	/** BLE機能がOFF。 */
	BLE_OFF,
	/** BLE機能がON。 */
	BLE_ON;
}
