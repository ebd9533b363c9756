package app.flow.browser;

import app.core.flow.FlowNode;
import app.util.ImageCache;

import javafx.geometry.Pos;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.TableCell;
import javafx.scene.image.ImageView;

/**
 * Name column of the flows table: folders show a folder icon before their name, flows their name.
 */
class NameCell extends TableCell<FlowNode, String> {
    final FolderView view;

    NameCell(FolderView view) {
        this.view = view;
    }

    @Override
    protected void updateItem(String item, boolean empty) {
        super.updateItem(item, empty);
        setText(null);
        setGraphic(null);
        FlowNode node = (empty || getTableRow() == null) ? null : getTableRow().getItem();
        if (node == null) {
            return;
        }
        setAlignment(Pos.CENTER_LEFT);
        if (node.isFolder()) {
            ImageView imageView = new ImageView(ImageCache.getInstance().getImage("folder.png"));
            imageView.setFitHeight(16.0);
            imageView.setFitWidth(16.0);
            setGraphic(imageView);
            setContentDisplay(ContentDisplay.LEFT);
            setText("    " + node.getName());
        } else {
            setText(node.getFlowObject().getName());
        }
    }
}
