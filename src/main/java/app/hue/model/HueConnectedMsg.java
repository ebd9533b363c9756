package app.hue.model;

/**
 * Posted when a Hue bridge has been paired and saved.
 */
public class HueConnectedMsg {
}
