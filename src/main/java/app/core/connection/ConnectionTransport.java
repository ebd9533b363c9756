package app.core.connection;

/**
 * The transport a device connected over.
 */
public enum ConnectionTransport {
    UNKNOWN,
    WIFI,
    USB
}
