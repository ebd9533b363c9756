/*
 * Hides the picker once its stage loses focus, that is when the old focused value was true;
 * gaining focus changes nothing, and the hide is deferred through hideLater.
 */
package app.customstate.ui;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

class FocusListener implements ChangeListener<Boolean> {

    final ValuePicker owner;

    FocusListener(ValuePicker owner) {
        this.owner = owner;
    }

    public void onFocusChanged(ObservableValue<? extends Boolean> ov, Boolean oldV, Boolean newV) {
            System.err.println("Stage Focus Changed: " + oldV + " | " + newV);
            if (oldV) {
                owner.hideLater();
            }
    }

    @Override
    public void changed(ObservableValue<? extends Boolean> ov, Boolean oldV, Boolean newV) {
        onFocusChanged(ov,oldV,newV);
    }
}
