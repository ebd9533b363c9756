package app.twitch.event2;

/**
 * The PubSub connection closed, or the account token changed: PubSub is started again.
 */
public class ReconnectEvent {
}
