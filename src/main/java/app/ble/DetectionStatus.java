package app.ble;

/** 検知状態を表す。 */
public enum DetectionStatus {

	/** 未実装。 */
	UNIMPLEMENTED,
	/** 未使用。 */
	UNUSED,
	/** 未検知。 */
	NOT_DETECTED,
	/** 検知。 */
	DETECTED;
}
