package app.core.state.event;

import app.core.config.Config;
import app.core.model4.Coordinate;

/**
 * Config entry labelled ON_STATE_CHANGE that stores position and target as one "(TP)"-joined
 * string.
 */
public class StateChangeEvent extends Config {

    private String combinedValue;
    private String extra;
    private boolean enabled;



    public StateChangeEvent(String pagePath, Coordinate position, boolean enabled) {

        // position and target name are joined with the "(TP)" separator
        combinedValue = position.toString() + "(TP)" + pagePath;
        this.enabled = enabled;
        setLabel("ON_STATE_CHANGE");
    }

    /**
     * The combined string is stored as given; if it lacks "(TP)" the getters fall back to UNSET
     * and "".
     */
    public StateChangeEvent(String combined, String extra) {
        this.combinedValue = combined;
        this.extra = extra;
        setLabel("ON_STATE_CHANGE");
    }

    public String getCombined() {
        return combinedValue;
    }

    public boolean isEnabled() {
        return enabled;
    }


    /**
     * The first part is read as the position only when a separator was found, so a plain string
     * yields Coordinate.UNSET.
     */
    public Coordinate getPosition() {
        String[] split = combinedValue.split("\\(TP\\)");
        if(split.length > 1) {
            return Coordinate.parse(split[0]);
        }
        return Coordinate.UNSET;
    }

    /**
     * Returns the text between the first and second "(TP)"; a target that itself contains "(TP)"
     * is cut short there.
     */
    public String getTargetName() {
        String[] split = combinedValue.split("\\(TP\\)");
        if(split.length > 1) {
            return split[1];
        }
        return "";
    }

    public String getExtra() {
        return extra;
    }
}
