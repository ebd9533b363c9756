/*
 * Mouse handler for the settings category tree that opens the category of the selected item. It
 * acts on single clicks that land on a label's text or on a cell that has text.
 */
package app.settings;

import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.MouseEvent;
import javafx.scene.text.Text;

class SettingsWindowCategoryClickHandler implements EventHandler<MouseEvent> {
   final SettingsWindow window;
   private final TreeView treeView;

   SettingsWindowCategoryClickHandler(SettingsWindow window, TreeView treeView) {
      this.window = window;
      this.treeView = treeView;
   }

   public void handle(MouseEvent event) {
      if (event.getClickCount() == 1) {
         Node intersectedNode = event.getPickResult().getIntersectedNode();
         // Clicks on empty cells, whose text is null, fall through and change nothing; double
         // clicks are already skipped by the click-count check.
         if (intersectedNode instanceof Text || intersectedNode instanceof TreeCell && ((TreeCell)intersectedNode).getText() != null) {
            TreeItem selectedItem = (TreeItem)this.treeView.getSelectionModel().getSelectedItem();
            if (selectedItem != null) {
               this.window.showCategory((String)selectedItem.getValue());
            }
         }
      }

   }
}
