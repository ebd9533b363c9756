package app.twitch.event2;

/**
 * The chat client lost its connection, or the chat token changed: the chat listener is started again.
 */
public class ChatDisconnectedEvent {
}
