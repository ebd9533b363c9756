/*
 * Passes each new text from the template editor, unparsed, to the action's transition time.
 */
package app.hue.action;

import app.core.ui.ValueListener;

class ValueChangeForwarder implements ValueListener {
    final HueColorAction owner;

    ValueChangeForwarder(HueColorAction owner) {
        this.owner = owner;
    }

    @Override
    public void onValueChanged(String newVal) {
        owner.setTransitionTime(newVal);
    }
}
