/*
 * Builds a themed JavaFX context menu through chained calls. The constructor styles an empty menu
 * with the current theme palette. addItem and addSeparator append to whichever item list
 * currentItems picks, and show opens the finished menu on a stage.
 */
package app.core.ui;

import app.core.theme.ThemeManager;
import app.util.MouseUtils;

import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.stage.Stage;

public class ContextMenuBuilder {

    private final ContextMenu menu;
    private Menu submenu;

    public ContextMenuBuilder() {
        this.menu = new ContextMenu();
        this.menu.getStyleClass().add("GenericContextMenu");
        this.menu.setStyle(ThemeManager.getInstance().getPaletteDescription());
        this.submenu = null;
    }

    public ContextMenuBuilder addItem(String text, EventHandler<ActionEvent> action) {
        MenuItem mi = new MenuItem(text);
        mi.setOnAction(action);
        currentItems().add(mi);
        return this; // fluent chaining
    }

    public ContextMenuBuilder addSeparator() {
        currentItems().add(new SeparatorMenuItem());
        return this; // fluent chaining
    }


    //Unified handler for adding items and separators to the correct menu level (main or submenu).
    private ObservableList<MenuItem> currentItems() {
        // Items go into submenu when it is non-null and into the top-level menu otherwise, so a
        // new submenu must be assigned before the entries meant for it are added.
        return submenu != null ? submenu.getItems() : menu.getItems();
    }


    public void show(Stage stage) {
        // The menu opens at the pointer position MouseUtils reports at the moment show is called,
        // anchored to the given stage.
        menu.show(stage, MouseUtils.getMouseX(), MouseUtils.getMouseY());
    }

}
