/*
 * Appends the token of an option chosen from the data context menu to the end of the stage's data
 * field.
 */
package app.frames.httpput;

import app.core.variables.DynamicVariable;
import app.core.variables.OptionClickListener;

class DataPickedHandler implements OptionClickListener {
    final DataPickerHandler owner;

    DataPickedHandler(DataPickerHandler thePopup) {
        owner = thePopup;
    }

    @Override
    public void onClickedOption(DynamicVariable option) {
    	String oldText = owner.owner.dataField.getText();
    	owner.owner.dataField.setText(oldText + option.getToken());         
    }
}
