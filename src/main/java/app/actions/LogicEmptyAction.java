/*
 * An action that does nothing when run; it only fills a slot in an action list and declares which
 * containers accept it.
 */
package app.actions;

import app.core.actions.Action2;
import app.core.model4.StringMap;

import java.util.HashSet;

public class LogicEmptyAction extends Action2 {

    /**
     * Codes of the containers this action may be placed in; every action in this package fills the
     * same four codes.
     */
    public final static HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
    static
    {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
    }

    /**
     * Constructs simply an action that doesn't do anything when executed
     */
    public LogicEmptyAction() {
    }

    @Override
    public void execute(StringMap variableMap) {
    }
}
