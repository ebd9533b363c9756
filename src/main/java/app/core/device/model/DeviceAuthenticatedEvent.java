package app.core.device.model;

/**
 * Bus event: a device has been authenticated. Carries no state.
 */
public class DeviceAuthenticatedEvent {

}
