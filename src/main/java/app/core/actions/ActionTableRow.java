/*
 * Table row that clears its inline style on every update, whether or not it holds an item, so a
 * reused row carries no style over from earlier use.
 */
package app.core.actions;

import javafx.scene.control.TableRow;

class ActionTableRow extends TableRow<Action2> {

    ActionTableRow(final ActionTable actionTable) {
    	super();
    	this.actionTable = actionTable;
	}

	final ActionTable actionTable;


    protected void updateRow(Action2 item, boolean empty) {
        super.updateItem(item, empty);
        if (item != null){
        	this.setStyle("");
        } else {
        	this.setStyle("");
        }

    }

    @Override
    protected void updateItem(Action2 item, boolean empty) {
        updateRow(item, empty);
    }
}
