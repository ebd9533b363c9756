/*
 * Undecorated window that shows a folder tree picked by viewType (1 archive folders, 2 local
 * folders, 3 remote folders) above Cancel and Move buttons. The tree's click handler writes the
 * chosen folder's path into selectedPath; Move passes that path to the listener's onMove and
 * Cancel calls onCancel, and both then close the window. A listener on the focused property hides
 * the window when it loses focus, so a click elsewhere acts as dismissal without calling the
 * listener.
 */
package app.customstate.ui;

import app.event.EventNode;
import app.event.EventManager;
import app.flow.browser.FlowManager;
import app.core.flow.FlowNode;
import app.folders.menu.ValueManager;
import app.frames.Messages;
import app.state.StateNode;
import app.util.StageControls;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class MoveFolderDialog extends Stage {
    /**
     * Gap in pixels used for the margins of the title, the tree and the buttons.
     */
    private final int padding = 10;
    /**
     * Width and height are read only while the constructor builds the scene; changing them later
     * has no effect on the window.
     */
    public int width = 400;
    public int height = 500;
    private int viewType = 1;
    private MoveFolderListener listener;
    /**
     * Shared with the package's click handlers, which overwrite it on each selection; "" means the
     * top level and is also what Move sends when nothing was chosen.
     */
    String selectedPath = "";

    public MoveFolderDialog(int viewType, MoveFolderListener listener) {
        this.listener = listener;
        // Must be set before createContentBox runs, because that method picks the tree from
        // viewType.
        this.viewType = viewType;
        initStyle(StageStyle.UNDECORATED);
        StackPane layout = new StackPane();
        StageControls.applyBaseStyle(layout, this);
        BorderPane borderPane = new BorderPane();
        borderPane.setTop(createContentBox());
        borderPane.setBottom(createButtonRow());
        layout.getChildren().add(borderPane);
        Scene scene = new Scene(layout, width, height);
        scene.setFill(Color.valueOf("#1e1e1e"));
        setScene(scene);
        // Registered last, once the scene is in place; focus changes from here on trigger
        // closeLater.
        focusedProperty().addListener(new FocusLossListener(this));
    }

    protected void closeLater() {
        // Hiding is deferred until the current event has finished being handled rather than done
        // inside the focus change notification.
        Platform.runLater(
                () -> {
                    hide();
                }
        );
    }

    private VBox createContentBox() {
        VBox contentBox = new VBox();
        // Leaves 50 pixels of the 500 for the button row; at the default size the content box is
        // 450 high.
        StageControls.setPaneHeight(contentBox, this.height-50);
        addTitleLabel(contentBox, Messages.getMessage("MoveToFolder.select_move_generic"));
        addTreeForViewType(contentBox);
        return contentBox;
    }

    private Label addTitleLabel(VBox contentBox, String text) {
        Label label = new Label(text);
        label.setStyle("-fx-text-fill: #ffffff;");
        // Label spans the window minus both side margins: 400 - 2 * 10 = 380.
        StageControls.setControlWidth(label, this.width - 2 * padding);
        VBox.setMargin(label, new Insets(padding, padding, 0, padding));
        contentBox.getChildren().add(label);
        return label;
    }

    private void addTreeForViewType(VBox contentBox) {
        // Any value other than 1, 2 or 3 adds no tree, so the window shows only the title and
        // buttons and Move sends "".
        switch (viewType) {
            case 1:
                contentBox.getChildren().add(createArchiveTree());
                break;
            case 2:
                contentBox.getChildren().add(createLocalTree());
                break;
            case 3:
                contentBox.getChildren().add(createRemoteTree());
                break;
        }
    }

    private Node createLocalTree() {
        // The root item is left without a value; the cells show it as "Root" and the click
        // handlers turn it into the empty path.
        TreeItem<EventNode> rootItem = new TreeItem<>();
        rootItem.setExpanded(true);
        TreeView treeView = new TreeView();
        treeView.getStyleClass().add("SelectableTreeView");
        EventNode rootFolder = EventManager.getInstance().getRootFolder();
        rootItem.getChildren().addAll(rootFolder.createTreeItems());
        treeView.setRoot(rootItem);
        treeView.setShowRoot(true);
        // Lets the tree take the rest of the content box's height below the title.
        VBox.setVgrow(treeView, Priority.ALWAYS);
        VBox.setMargin(treeView, new Insets(padding, padding, 0, padding));
        // Each tree kind gets a matching cell and click handler, since both cast the item values
        // to that node type.
        treeView.setCellFactory(p -> new EventNodeCell(this));
        treeView.setOnMouseClicked(new EventNodeClickHandler(this, treeView));
        return treeView;
    }

    private Node createRemoteTree() {
        TreeItem<FlowNode> rootItem = new TreeItem<>();
        rootItem.setExpanded(true);
        TreeView treeView = new TreeView();
        treeView.getStyleClass().add("SelectableTreeView");
        FlowNode rootFolder = FlowManager.getInstance().getRootFolder();
        // Children come from the remote root folder; the value-less item above them is what the
        // user picks to move to the top level.
        rootItem.getChildren().addAll(rootFolder.createTreeItems());
        treeView.setRoot(rootItem);
        treeView.setShowRoot(true);
        VBox.setVgrow(treeView, Priority.ALWAYS);
        VBox.setMargin(treeView, new Insets(padding, padding, 0, padding));
        treeView.setCellFactory(p -> new FlowNodeCell(this));
        treeView.setOnMouseClicked(new FlowNodeClickHandler(this, treeView));
        return treeView;
    }

    private Node createArchiveTree() {
        TreeItem<StateNode> rootItem = new TreeItem<>();
        rootItem.setExpanded(true);
        TreeView treeView = new TreeView();
        treeView.getStyleClass().add("SelectableTreeView");
        StateNode rootFolder = ValueManager.getInstance().getRootFolder();
        // Archive folders use toTreeItems where the other two trees use createTreeItems.
        rootItem.getChildren().addAll(rootFolder.toTreeItems());
        treeView.setRoot(rootItem);
        treeView.setShowRoot(true);
        VBox.setVgrow(treeView, Priority.ALWAYS);
        VBox.setMargin(treeView, new Insets(padding, padding, 0, padding));
        treeView.setCellFactory(p -> new StateNodeCell(this));
        treeView.setOnMouseClicked(new StateNodeClickHandler(this, treeView));
        return treeView;
    }

    private HBox createButtonRow() {
        // At the default width of 400 each button is 140 wide and the left margin is 0.3 * 400 -
        // 20 = 100, so 100 + 140 + 10 + 140 + 10 fills the row's 400 exactly.
        int buttonWidth = (int) (0.35 * this.width);
        int leftMargin = (int) (0.3 * this.width) - padding - padding;

        HBox buttonRow = new HBox();
        StageControls.setPaneWidth(buttonRow, this.width);

        Button cancelButton = new Button(Messages.getMessage("General_cancel"));
        cancelButton.setStyle("-fx-background-color: #333333;" +
                "-fx-text-fill: #ffffff;");
        // A null listener is allowed; the window still closes.
        cancelButton.setOnAction(e -> {
            if (listener != null) {
                listener.onCancel();
            }
            this.close();
        });
        buttonRow.getChildren().add(cancelButton);
        StageControls.setControlWidth(cancelButton, buttonWidth);
        HBox.setMargin(cancelButton, new Insets(0, padding, padding, leftMargin));

        Button moveButton = new Button(Messages.getMessage("General_move"));
        moveButton.setStyle("-fx-background-color: #708090;" +
                "-fx-text-fill: #ffffff;");
        // Sends whatever the last handled click left in selectedPath, so the tree's current
        // highlight is not consulted here.
        moveButton.setOnAction(e -> {
            System.out.println("***Moving***");
            System.out.println("Parent: " + selectedPath);
            if (listener != null) {
                // The listener receives the "/"-joined path of the target folder, or "" for the
                // top level.
                listener.onMove(selectedPath);
            }
            this.close();
        });
        buttonRow.getChildren().add(moveButton);
        StageControls.setControlWidth(moveButton, buttonWidth);
        HBox.setMargin(moveButton, new Insets(0, padding, padding, 0));
        return buttonRow;
    }
}
