/*
 * Table cell that draws the whole action row as one graphic, built by the owning ActionTable from
 * the row's action and its neighbours. Text and graphic are cleared first because JavaFX reuses
 * cells for other rows. For an event row, the disabled state of the nearest event above it is
 * passed along as depActive. Drag detection and drag entry are set to handlers that do nothing.
 */
package app.core.actions;

import javafx.geometry.Insets;
import javafx.scene.control.TableCell;

class ActionTableCell extends TableCell<Action2, String> {

    ActionTableCell(final ActionTable actionTable) {
    	super();
    	this.actionTable = actionTable;
    	setOnDragDetected(event -> {});
    	setOnMouseDragEntered(event -> {});

    }

    protected void updateCell(String item, boolean empty) {
        super.updateItem(item, empty);
        setText(null);
        setGraphic(null);
        if (!empty && getTableRow() != null) {
        	Action2 action = getTableRow().getItem();
            Action2 actionPrev = null;
            Action2 actionNext = null;
            int index = getTableRow().getIndex();
            // The neighbours are null at the list edges, and createActionRow must accept that.
            if(getTableView().getItems().size() > index + 1) {
            	actionNext = getTableView().getItems().get(index + 1);
            }
            if(index > 0) {
            	actionPrev = getTableView().getItems().get(index - 1);
            }
            if(action != null) {
            	boolean depActive = false;
            	/* use event above status */
            	if(action.isEvent() && index > 0) {
        			// Walks upward and stops at the first event, so only the nearest preceding
        			// event decides depActive.
        			for(int i = index - 1; i >= 0; i--) {
            			Action2 a = getTableView().getItems().get(i);
            			if(a != null && a.isEvent()) {
            				depActive = a.isDisabled();
            				break;
            			}
            		}
            	}
            	setGraphic(actionTable.createActionRow(action, getTableRow().getIndex(), actionPrev, actionNext, actionTable.rowExtras, depActive));
                setPadding(new Insets(0,0,0,0));
            }
        }
    }

    @Override
    protected void updateItem(String item, boolean empty) {
        updateCell(item, empty);
    }

	final ActionTable actionTable;
}
