/*
 * Appends the token of the option picked in the content-type context menu to the current text of
 * the stage's content-type field, keeping what was already typed.
 */
package app.frames.httpput;

import app.core.variables.DynamicVariable;
import app.core.variables.OptionClickListener;

class ContentTypePickedHandler implements OptionClickListener {
    final ContentTypePickerHandler owner;

    ContentTypePickedHandler(ContentTypePickerHandler thePopup) {
        owner = thePopup;
    }

    @Override
    public void onClickedOption(DynamicVariable option) {
    	String oldText = owner.owner.contentTypeField.getText();
    	owner.owner.contentTypeField.setText(oldText + option.getToken());         
    }
}
