package app.twitch.event2;

/**
 * The EventSub connection closed, or the account was authorised again: the EventSub listener is started again.
 */
public class EventSubDisconnectedEvent {
}
