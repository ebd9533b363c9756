/*
 * Tells whether a ConnectionDefaultPage name is a device or an instance name.
 */
package app.core.connection;

public enum ConnectionType {
    CONNECTION_WITH_DEVICENAME,
    CONNECTION_WITH_INSTANCENAME
}
