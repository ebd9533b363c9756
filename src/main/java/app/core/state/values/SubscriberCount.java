package app.core.state.values;

import app.core.state.AppStates;

/**
 * Key of the Twitch subscriber count state.
 */
public class SubscriberCount {
    public static final String INSTANCE = AppStates.subscriberCount.id;
}
