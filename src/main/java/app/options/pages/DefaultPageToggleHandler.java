/*
 * Keeps the app-wide default page preference in step with a check menu item: selecting the item
 * makes the panel's current page the default, and handle simply forwards to onAction.
 */
package app.options.pages;

import app.options.PageEditorPanel;
import app.core.controls.AppPaths;
import app.core.utilities.Pref;

import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.control.CheckMenuItem;

public class DefaultPageToggleHandler implements EventHandler<ActionEvent> {
    final PageEditorPanel panel;
    private final CheckMenuItem item;

    public DefaultPageToggleHandler(PageEditorPanel panel, CheckMenuItem item) {
        this.panel = panel;
        this.item = item;
    }

    public void onAction(ActionEvent event) {
        if(item.isSelected()){
            Pref.getInstance().setDefaultPage(panel.currentPage.getPath());
        } else {
            // Unchecking never leaves the preference empty; it falls back to the main file name
            // from AppPaths.
            Pref.getInstance().setDefaultPage(AppPaths.mainFileName);
        }
    }

    @Override
    public void handle(ActionEvent event) {
        onAction(event);
    }
}
