package app.core.actions2;

/**
 * Platform a device reports in its handshake.
 */
public enum DeviceType {
	ANDROID,
	IOS,
	UNKNOWN;

	/**
	 * Matches the handshake's platform name ignoring case; any other name is UNKNOWN.
	 */
	public static DeviceType fromPlatform(String platform) {
		for (DeviceType type : values()) {
			if (type != UNKNOWN && type.name().equalsIgnoreCase(platform)) {
				return type;
			}
		}
		return UNKNOWN;
	}
}
