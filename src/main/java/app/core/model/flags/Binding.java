/*
 * Holds an action target and an enabled flag, both set only through the constructor.
 */
package app.core.model.flags;

import app.core.actions.Action2;

public class Binding {
    private Action2 target = null;
    private boolean enabled = false;
    public Binding(Action2 target, boolean enabled) {
        this.target = target;
        this.enabled = enabled;
    }
}
