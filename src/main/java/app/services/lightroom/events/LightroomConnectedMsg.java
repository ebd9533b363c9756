package app.services.lightroom.events;

/**
 * Posted when both Lightroom sockets (send and receive) are connected.
 */
public class LightroomConnectedMsg {
}
