/*
 * Table row that gives events in the view's selection set a translucent white background.
 */
package app.event;

import javafx.scene.control.TableRow;

class GlobalEventRow extends TableRow<EventNode> {
    final GlobalEventView view;
    GlobalEventRow(GlobalEventView view) {
        super();
        this.view = view;
    }
    @Override
    protected void updateItem(EventNode item, boolean empty) {
        super.updateItem(item, empty);
        // The table reuses rows for other items, so every other case resets the style to empty.
        if(item!=null) {
            /* Set style of row when selected */
            if(view.selectedItems.contains(item)) setStyle("-fx-background-color: #ffffff44;");
            else setStyle("");                
        } else setStyle("");
    }
}
