package app.services.photoshop.events;

/**
 * Posted when Photoshop answered a status refresh, i.e. the connection and password work.
 */
public class PhotoshopConnectedMsg {
}
