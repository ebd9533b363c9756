/*
 * Handles a type change in the row editor. It maps the shown label to a code with
 * HueResource.typeCode, clears the light id when that code differs from the stored type, stores
 * the new type, then reloads the light names.
 */
package app.hue.action;

import app.hue.HueResource;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

class RowTypeChangeHandler implements EventHandler<ActionEvent> {
    final HueSetBrightnessAction outer;

    RowTypeChangeHandler(HueSetBrightnessAction main) {
        this.outer = main;
    }

    public void onAction(ActionEvent event) {
        int type = HueResource.typeCode(outer.typeCombo.getValue());
        // Compared before setSourceType runs, otherwise the stored type would always match.
        if (type != ((Integer) outer.getValue2("KEY_LIGHT_SOURCE_TYPE_VALUE")).intValue()) outer.setLightId("");
        outer.setSourceType(type);
        outer.refreshLightItems();
    }

    @Override
    public void handle(ActionEvent ev) {
        onAction(ev);
    }
}
