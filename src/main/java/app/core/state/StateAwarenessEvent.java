package app.core.state;

import app.core.config.Config;

/**
 * An event that tells the system that some State has changed.
 */
public class StateAwarenessEvent extends Config {
    /**
     * Key and value are kept as raw strings and never checked; either one may be null.
     */
    private String stateKey;
    private String stateValue;

    public StateAwarenessEvent(String stateKey, String stateValue) {
        this.stateKey = stateKey;
        this.stateValue = stateValue;
        // Every awareness event carries this fixed label, so listeners can tell it from other
        // events.
        setLabel("ON_STATE_AWARENESS_CHANGE");
    }

    public String getStateKey() {
        return stateKey;
    }

    public String getStateValue() {
        return stateValue;
    }
}
