/*
 * Immutable holder for item 0x08 readings: two flags and the lux value BleDevice decodes from an
 * unsigned 16-bit field.
 */
package app.ble;

import java.io.Serializable;

/** 状態値を保持する。 */
public final class PowerInfo implements Serializable {

	public final boolean enabled;
	public final boolean connected;
	public final double lux;

	public PowerInfo(boolean enabled, boolean connected, double lux) {
		this.enabled = enabled;
		this.connected = connected;
		this.lux = lux;
	}
}
