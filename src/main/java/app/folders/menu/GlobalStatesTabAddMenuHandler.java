/*
 * Builds the "add" context menu for the global states tab, with one item for adding a value and
 * one for adding a folder. It keeps at most one menu open by hiding any menu the tab still records
 * in openMenu before storing the new one there. Each item's handler receives this object, so it
 * can reach the tab through owner.
 */
package app.folders.menu;

import app.core.theme.ThemeManager;
import app.frames.Messages;
import app.util.MouseUtils;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;

class GlobalStatesTabAddMenuHandler
implements EventHandler<ActionEvent> {
    final GlobalStatesTab owner;
    private final Button button;

    GlobalStatesTabAddMenuHandler(GlobalStatesTab globalStatesTab, Button button) {
        this.owner = globalStatesTab;
        this.button = button;
    }

    @Override
    public void handle(ActionEvent actionEvent) {
        // Any menu left open by an earlier click is hidden and forgotten first, so repeated clicks
        // never stack menus.
        if (this.owner.openMenu != null) {
            this.owner.openMenu.hide();
            this.owner.openMenu = null;
        }
        ContextMenu menu = new ContextMenu();
        menu.getStyleClass().add("GenericContextMenu");
        menu.setStyle(ThemeManager.getInstance().getPaletteDescription());
        MenuItem item = new MenuItem();
        item.setText(Messages.getMessage("Values.label_add_value"));
        // Passing this lets the handler reach the tab's currentPath through owner.owner.
        item.setOnAction(new GlobalStatesTabAddValueHandler(this));
        menu.getItems().add(item);
        MenuItem miCreate = new MenuItem();
        miCreate.setText(Messages.getMessage("Generic.label_add_folder"));
        miCreate.setOnAction(new GlobalStatesTabAddFolderHandler(this));
        menu.getItems().add(miCreate);
        // The menu is anchored to the button but appears at the current mouse position.
        menu.show(this.button, MouseUtils.getMouseX(), MouseUtils.getMouseY());
        this.owner.openMenu = menu;
    }
}
