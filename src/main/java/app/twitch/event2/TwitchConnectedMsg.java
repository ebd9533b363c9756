package app.twitch.event2;

/**
 * The Twitch account was linked and its user info fetched.
 */
public class TwitchConnectedMsg {
}
