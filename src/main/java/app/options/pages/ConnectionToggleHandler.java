/*
 * Mirrors a check menu item onto a connection's default page setting: when the item is selected
 * the panel's current page path is stored, otherwise an empty string clears it. The handle method
 * only forwards to onAction, and each toggle, whether it sets or clears the value, ends by saving
 * all connections through the ConnectionManager singleton.
 */
package app.options.pages;

import app.options.PageEditorPanel;
import app.core.connection.ConnectionDefaultPage;
import app.core.connection.ConnectionManager;

import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.control.CheckMenuItem;

public class ConnectionToggleHandler implements EventHandler<ActionEvent> {
    final PageEditorPanel panel;
    private final CheckMenuItem item;
    private final ConnectionDefaultPage setting;

    public ConnectionToggleHandler(PageEditorPanel panel, CheckMenuItem item, ConnectionDefaultPage setting) {
        this.panel = panel;
        this.item = item;
        this.setting = setting;
    }

    public void onAction(ActionEvent event) {
        if(item.isSelected()){
            setting.setPage(panel.currentPage.getPath());
        } else {
            setting.setPage("");
        }
        ConnectionManager.getInstance().saveConnections();
    }

    @Override
    public void handle(ActionEvent event) {
        onAction(event);
    }
}
