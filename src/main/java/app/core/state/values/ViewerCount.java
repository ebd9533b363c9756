package app.core.state.values;

import app.core.state.AppStates;

/**
 * Key of the Twitch viewer count state.
 */
public class ViewerCount {
    public static final String INSTANCE = AppStates.viewerCount.id;
}
