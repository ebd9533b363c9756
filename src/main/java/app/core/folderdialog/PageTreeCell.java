/*
 * Draws each row of the selector's tree. A rule marked active gets a folder icon and a selectable
 * rule gets a page icon. Either way the text is the rule's name. Empty cells have their text and
 * graphic cleared, so a reused cell shows nothing left over.
 */
package app.core.folderdialog;

import app.core.pages.PageRule;
import app.util.ImageCache;

import javafx.scene.control.TreeCell;
import javafx.scene.image.ImageView;

class PageTreeCell extends TreeCell<PageRule> {

    final PageSelector2 selector;

    PageTreeCell(PageSelector2 selector) {
        this.selector = selector;
    }

    @Override
    public void updateItem(PageRule item, boolean empty) {
        super.updateItem(item, empty);
        if (empty) {
            setText("");
            setGraphic(null);
        } else {

            if (item.isActive()) {
                setGraphic(new ImageView(ImageCache.getInstance().getSizedImage("ic_folder_closed_light.png", 20, 20)));
            } else if (item.isSelectable()) {
                setGraphic(new ImageView(ImageCache.getInstance().getSizedImage("ic_page_light.png", 20, 20)));
            }

            setText(item.getName());
        }
    }
}
