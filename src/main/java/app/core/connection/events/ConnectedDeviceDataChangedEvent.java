package app.core.connection.events;

/**
 * Posted when a connected device reports new details about itself; the main window refreshes its
 * connection indicator.
 */
public class ConnectedDeviceDataChangedEvent {

}
