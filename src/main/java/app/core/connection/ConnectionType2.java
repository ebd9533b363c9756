package app.core.connection;

/**
 * The transport a device connected over.
 */
public enum ConnectionType2 {
    UNKNOWN,
    WIFI,
    USB
}
