/*
 * Appends the token of the option picked from the URL field's context menu to the end of the
 * stage's URL text.
 */
package app.frames.httpput;

import app.core.variables.DynamicVariable;
import app.core.variables.OptionClickListener;

class OptionPickedHandler implements OptionClickListener {
    final OptionPickerHandler owner;

    OptionPickedHandler(OptionPickerHandler thePopup) {
        owner = thePopup;
    }

    @Override
    public void onClickedOption(DynamicVariable option) {
    	String oldText = owner.owner.urlField.getText();
    	owner.owner.urlField.setText(oldText + option.getToken());         
    }
}
