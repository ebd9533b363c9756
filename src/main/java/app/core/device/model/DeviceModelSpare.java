package app.core.device.model;

/**
 * Empty class with no fields or methods.
 */
public class DeviceModelSpare {

}
