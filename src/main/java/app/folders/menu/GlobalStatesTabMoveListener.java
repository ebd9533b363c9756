/*
 * Applies the folder chosen in a move dialog. It moves either the single node given at
 * construction or, when that node is null, every selected node, from the tab's current path to the
 * chosen path. Afterwards it reloads the tab.
 */
package app.folders.menu;

import app.state.StateNode;
import app.customstate.ui.MoveFolderListener;

import java.util.Iterator;

class GlobalStatesTabMoveListener
implements MoveFolderListener {
    final GlobalStatesTab owner;
    private final StateNode movedNode;

    GlobalStatesTabMoveListener(GlobalStatesTab globalStatesTab, StateNode stateNode) {
        this.owner = globalStatesTab;
        this.movedNode = stateNode;
    }

    @Override
    public void onMove(String path) {
        Iterator<StateNode> iterator;
        // Without a single node, move the whole selection
        if (this.movedNode == null) {
            iterator = this.owner.selectedItems.iterator();
            while (iterator.hasNext()) {
                StateNode node = iterator.next();
                // Each node is moved relative to the folder currently shown, so currentPath must
                // still be the folder the selection came from.
                ValueManager.getInstance().moveValue(node, this.owner.currentPath, path);
            }
            this.owner.clearSelection();
        } else {
            ValueManager.getInstance().moveValue(this.movedNode, this.owner.currentPath, path);
        }
        // The reload runs in both branches, so the moved items leave the current view.
        this.owner.reloadItems();
    }

    @Override
    public void onCancel() {
    }
}
