/*
 * Beacon signal formats; their ordinals are the format bytes exchanged with devices.
 */
package app.beacon;

/** ビーコンの信号形式。 */
public enum BeaconFormat {

	I_BEACON,
	EDDY_STONE_UID,
	EDDY_STONE_URL,
	EDDY_STONE_TLM,
	LINE_BEACON;
}
