/*
 * Receives the option chosen from the authorization context menu and appends its token to the end
 * of the stage's authorization field, keeping the existing text.
 */
package app.frames.httpput;

import app.core.variables.DynamicVariable;
import app.core.variables.OptionClickListener;

class AuthPickedHandler implements OptionClickListener {
    final AuthPickerHandler owner;

    AuthPickedHandler(AuthPickerHandler thePopup) {
        owner = thePopup;
    }

    @Override
    public void onClickedOption(DynamicVariable option) {
    	String oldText = owner.owner.authorizationField.getText();
    	owner.owner.authorizationField.setText(oldText + option.getToken());         
    }
}
