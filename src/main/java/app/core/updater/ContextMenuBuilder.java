/*
 * Creates a FittedContextMenu and has the shared StateRegistry fill it from the given groups,
 * starting at menu level 1 and passing on the click listener and the forUiControl flag. The menu
 * comes back fully populated, and nothing is added to it here afterwards.
 */
package app.core.updater;

import app.core.variables.Group;
import app.core.variables.MenuLevel;
import app.core.variables.OptionClickListener;
import app.core.variables.StateRegistry;
import app.core.ui.FittedContextMenu;

import java.util.ArrayList;

import javafx.scene.control.ContextMenu;

public class ContextMenuBuilder {

    // build a context menu of the given groups, at most 500 px high

    public static ContextMenu buildContextMenu(ArrayList<Group> groups, OptionClickListener listener, boolean forUiControl) {
        FittedContextMenu menu = new FittedContextMenu();
        menu.setMaxHeight(500);
        StateRegistry reg = StateRegistry.getInstance();
        MenuLevel level = new MenuLevel(1);
        reg.populateMenu(level, menu, listener, forUiControl, groups);

        return menu;
    }

}
