/*
 * Reacts to the folder chosen in the move dialog by moving the panel's current page into it. After
 * a real move it rewrites references from the old path to the new one, reloads the page list, then
 * shows and refreshes the moved page.
 */
package app.options.pages;

import app.core.log.Logger;
import app.core.pages.PageManager;
import app.core.folderdialog.MoveListener;
import app.util.ThreadUtils;

import java.io.File;

class MoveDestinationListener implements MoveListener {
    final OpenMoveDialogHandler owner;

    MoveDestinationListener(OpenMoveDialogHandler owner) {
        this.owner = owner;
    }

    @Override
    public void onCancel() {

    }

    @Override
    public void onMove(String path) {
       String oldPath = owner.panel.currentPage.getPath();
       // If the destination folder plus the current file's base name and ".tml" equals the current
       // path, ignoring case, the move is refused and only logged as an error.
       if(oldPath.equalsIgnoreCase(path + File.separator + ThreadUtils.baseName(oldPath) + ".tml")) {
           Logger.getInstance().logError("Pages","Moving a page to same location does not make sense. Action aborted.");
       } else {
           owner.panel.currentPage.moveToFolder(path);
           String newPath = owner.panel.currentPage.getPath();
           // References are rewritten only when moveToFolder actually changed the path; an
           // unchanged path skips the reload, the show and the refresh.
           if(!oldPath.equalsIgnoreCase(newPath)) {
               PageManager.getInstance().replacePageReferences(oldPath,newPath);
               PageManager.getInstance().reload();
               if(newPath != null && !newPath.isEmpty()) {
                   owner.panel.showPage(newPath);
               }
               owner.panel.refreshView(true);
           }
       }
    }
}
