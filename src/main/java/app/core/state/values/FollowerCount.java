package app.core.state.values;

import app.core.state.AppStates;

/**
 * Key of the Twitch follower count state.
 */
public class FollowerCount {
    public static final String INSTANCE = AppStates.followerCount.id;
}
