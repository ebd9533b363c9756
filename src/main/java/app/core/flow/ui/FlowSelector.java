package app.core.flow.ui;

import app.core.flow.FlowNode;
import app.flow.browser.Flow;
import app.flow.browser.FlowManager;
import app.util.ImageCache;
import app.util.StageControls;

import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Pair;

/**
 * Undecorated popup with a search field and the flows tree; choosing a flow hands its node and
 * flow to the listener and closes the window, as does losing focus.
 */
public class FlowSelector extends Stage {

    public interface FlowSelectionListener {
        void onSelected(Pair<FlowNode, Flow> selection);
    }

    private final TreeView<FlowNode> tree = new TreeView<>();
    private final FlowSelectionListener listener;

    public FlowSelector(int w, int h, String lightColor, String darkColor, boolean compact, FlowSelectionListener listener) {
        this.listener = listener;
        initStyle(StageStyle.UNDECORATED);
        StackPane base = new StackPane();
        StageControls.applyBaseStyle(base, this);
        BorderPane dock = new BorderPane();

        TextField search = new TextField();
        search.setStyle("-fx-text-fill: #ffffff;-fx-background-color: " + darkColor + ";-fx-background-radius: 10;");
        search.textProperty().addListener((observable, oldValue, newValue) -> refresh(newValue.toLowerCase()));
        BorderPane.setMargin(search, new Insets(5, 20, 5, 20));
        dock.setTop(search);

        tree.setShowRoot(false);
        tree.getStyleClass().add("ColorizedTreeView");
        tree.setStyle("lightColor: " + lightColor + "; darkColor: " + darkColor + ";");
        tree.setCellFactory(p -> new TreeCell<FlowNode>() {
            @Override
            public void updateItem(FlowNode item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText("");
                    setGraphic(null);
                } else {
                    setGraphic(item.isFolder() ? new ImageView(ImageCache.getInstance().getSizedImage("ic_folder_closed_light.png", 20, 20)) : null);
                    setText(item.getName());
                }
            }
        });
        tree.setOnMouseClicked(event -> {
            TreeItem<FlowNode> selected = tree.getSelectionModel().getSelectedItem();
            if (event.getClickCount() == 1 && selected != null && selected.getValue() != null && !selected.getValue().isFolder()) {
                if (this.listener != null) {
                    this.listener.onSelected(new Pair<>(selected.getValue(), selected.getValue().getFlowObject()));
                }
                close();
            }
        });
        refresh("");
        dock.setCenter(tree);

        base.getChildren().add(dock);
        Scene scene = new Scene(base, w, h);
        scene.setFill(Color.valueOf(darkColor));
        setScene(scene);

        focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (oldValue) close();
        });
    }

    private void refresh(String filter) {
        TreeItem<FlowNode> root = new TreeItem<>();
        root.getChildren().addAll(FlowManager.getInstance().getTreeItems(filter));
        tree.setRoot(root);
    }
}
