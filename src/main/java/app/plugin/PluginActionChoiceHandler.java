/*
 * Reacts to a selection in a plugin's choice combo box. It stores the selected value in the bound
 * ValueEntry, then posts a "listChange" ShortIdEvent on the shared event bus carrying the action
 * id, instance tag, list id, selected value and the action's values2. Last, it runs the action
 * with its context.
 */
package app.plugin;

import app.util.EventBusHolder;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.ComboBox;

class PluginActionChoiceHandler implements EventHandler<ActionEvent> {
    final PluginAction action;
    private final ValueEntry entry;
    private final ComboBox box;

    PluginActionChoiceHandler(PluginAction action, ValueEntry entry, ComboBox box) {
        this.action = action;
        this.entry = entry;
        this.box = box;
    }

    public void onAction(ActionEvent actionEvent) {
        // The entry is updated before the event is posted and the action runs, so both see the new
        // selection.
        entry.setValue(box.getValue());

        ShortIdEvent listEvent = new ShortIdEvent( action.getPluginId(), "listChange");
        listEvent.putEntry("actionId", action.getActionId());
        listEvent.putEntry("instanceId", action.pluginTag);
        listEvent.putEntry("listId", entry.getId());
        // The selected value must be a String for this cast to succeed.
        listEvent.putEntry("value", (String)box.getValue() );
        listEvent.addValues(action.values2);
        EventBusHolder.getBus().post(listEvent);

        action.execute(action.context);
    }

    @Override
    public void handle(ActionEvent event) {
        this.onAction(event);
    }
}
