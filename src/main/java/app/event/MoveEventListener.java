/*
 * Handles the target path chosen in a move dialog. With no node given it moves every selected item
 * and clears the selection; otherwise it moves just that node. In both cases it then refreshes the
 * table.
 */
package app.event;

import app.customstate.ui.MoveFolderListener;

class MoveEventListener implements MoveFolderListener {
    final GlobalEventView view; private final EventNode node;
    MoveEventListener(GlobalEventView view, EventNode node) { this.view = view; this.node = node; }
    public void onMove(String newPath) {
        if(node==null) {
            for(EventNode selected : view.selectedItems) {
                // The item's full path drops a leading slash: current path "" and name "A" give
                // "/A", then "A"; "X" and "A" give "X/A".
                String currentPath = view.currentPath+"/"+selected.getName();
                if(currentPath.startsWith("/")) currentPath = currentPath.substring(1);
                // Moving an item onto its own path or a folder into its own subfolder, compared
                // ignoring case, is skipped.
                if(!MoveFolderListener.isOwnPathOrInside(currentPath, newPath, selected.isFolder()))
                    EventManager.getInstance().moveEvent(selected, view.currentPath, newPath);
            }
            // The selection is cleared once every selected item has been handled, including
            // skipped ones.
            view.clearSelection();
        } else {
            String currentPath = view.currentPath+"/"+node.getName();
            if(currentPath.startsWith("/")) currentPath = currentPath.substring(1);
            if(!MoveFolderListener.isOwnPathOrInside(currentPath, newPath, node.isFolder()))
                EventManager.getInstance().moveEvent(node, view.currentPath, newPath);
        }
        view.refreshTable();                                
    }
    public void onCancel() { }
}
