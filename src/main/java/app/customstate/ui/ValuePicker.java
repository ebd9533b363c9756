/*
 * Builds an undecorated popup stage with a search bar above a tree of StateNode values listed by
 * ValueManager, for picking one value. Typing in the search field rebuilds the tree with the
 * lowercased text, and the two header buttons expand or collapse everything. ClickHandler passes a
 * clicked leaf to the listener and closes the stage, and FocusListener hides it once it loses
 * focus. The handler classes read treeView and listener and call setExpandedRecursive directly.
 */
package app.customstate.ui;

import app.frames.Messages;
import app.folders.menu.ValueManager;
import app.state.StateNode;
import app.util.StageControls;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Duration;

public class ValuePicker extends Stage {

    protected TreeItem<StateNode> rootItem;
    protected TreeView<StateNode> treeView;

    /**
     * Height of the search bar row; the tree box gets the rest, e.g. 300 - 36 = 264 px for a 300
     * px picker.
     */
    private final int HEADER_HEIGHT = 36;
    private int width = 300;
    private int height = 300;
    /**
     * May be null; ClickHandler checks it before calling.
     */
    ValuePickerListener listener;
    private String backgroundColor = "#444444";
    private String borderColor = "#2a2a2a";
    /**
     * Passed to ValueManager.listTreeItems on every rebuild.
     */
    private boolean showAll = false;

    public ValuePicker(int width, int height, String backgroundColor, String borderColor, boolean showAll, ValuePickerListener listener) {
        this.width = width;
        this.height = height;
        this.listener = listener;
        this.backgroundColor = backgroundColor;
        this.borderColor = borderColor;
        this.showAll = showAll;

        // The fields are assigned above because both builders read width, height, the colors and
        // showAll. The search bar is built first but only reaches the tree through its text
        // listener, and buildTree creates the tree through loadValues.
        this.initStyle(StageStyle.UNDECORATED);
        StackPane stackPane = new StackPane();
        StageControls.applyBaseStyle(stackPane, this);
        BorderPane mainPane = new BorderPane();
        mainPane.setTop(buildSearchBar(width));
        mainPane.setCenter(buildTree());

        stackPane.getChildren().add(mainPane);
        Scene scene = new Scene(stackPane, width, height);
        scene.setFill(Color.valueOf("#2a2a2a"));
        this.setScene(scene);
        focusedProperty().addListener(new FocusListener(this));
        onHiddenProperty().addListener((InvalidationListener) (l) -> {
            System.err.println("Stage hidden event: " + l.toString());
        });
    }

    protected void hideLater() {
        // Deferring the hide makes it run after the current focus-change notification returns
        // rather than inside it.
        Platform.runLater(() -> {
            hide();
        });
    }

    private Node buildTree() {
        VBox buttonBox = new VBox();
        StageControls.setPaneSize(buttonBox, width, height - HEADER_HEIGHT);

        // This first loadValues call creates treeView and its root, so the null check below finds
        // it already set.
        loadValues("");

        if (treeView == null) {
            treeView = new TreeView<>(rootItem);
        }
        treeView.setShowRoot(false);
        treeView.setPrefHeight(5000);
        treeView.setCellFactory((f) -> {
            return new ValueCell(this);
        });
        // One handler covers the whole tree; it works out from the hit node whether a row was
        // clicked.
        treeView.setOnMouseClicked(new ClickHandler(this));

        buttonBox.getChildren().add(treeView);
        return buttonBox;
    }

    private Node buildSearchBar(int width) {
        int iconWidth = 24;
        HBox hBox = new HBox();
        StageControls.setPaneHeight(hBox, 36);
        hBox.setStyle("-fx-background-color: -fx-outer-border, -fx-inner-border, -fx-body-color;" + "-fx-background-insets: 0, 1, 2;" + "-fx-background-color: " + this.backgroundColor + ";" + "-fx-border-color: " + this.borderColor + ";" + "-fx-border-width: 0px 0px 1px 0px;" + "-fx-border-style: hidden hidden solid hidden;");

        TextField searchBar = new TextField();
        // Leaves room for the two 24 px buttons and the field's 20 px side margins; for width 300
        // the field is 300 - 24 - 24 - 40 = 212 px.
        StageControls.setControlSize(searchBar, width - iconWidth - iconWidth - 40, 26);
        searchBar.setPromptText(Messages.getMessageWithArgs("ValueSelector.search_placeholder_label", ValueManager.getInstance().getValueCount() + ""));
        searchBar.setStyle("-fx-text-fill: #ffffff;" + "-fx-background-color: " + this.borderColor + ";" + "-fx-background-image:url('resources/bckup_view.png'); " + " -fx-background-repeat: no-repeat; " + " -fx-background-position: 5 5;" + "-fx-background-radius: 10;" + "-fx-padding: 0 10 0 30;" + "-fx-prompt-text-fill: derive(-fx-control-inner-background, -30%);");
        // Each edit rebuilds the tree from scratch with the new text lowercased; an empty field
        // gives the same filter as the first load.
        searchBar.textProperty().addListener((o, ol, nv) -> {
            loadValues(nv.toLowerCase());
        });
        
        HBox.setMargin(searchBar, new Insets(5, 20, 0, 20));
        hBox.getChildren().add(searchBar);

        // =========================================================================
        //        Expand Button
        // =========================================================================
        Button expandButton = new Button();
        expandButton.setStyle("-fx-pref-height: 30px; -fx-border: none;" + "-fx-border-width: 0;" + "-fx-pref-width: " + iconWidth + "px;" + "-fx-pref-height: 34px;" + "-fx-background-radius: 0;" + "-fx-background-color: " + backgroundColor + ";" + "-fx-background-size: 16px 16px;" + "-fx-background-repeat: no-repeat;" + "-fx-background-position: center;" + "-fx-background-image: url('resources/icon_expand.png');");
        Tooltip toolExpand = new Tooltip(Messages.getMessage("Tooltip.expand_categories"));
        toolExpand.setShowDelay(Duration.millis(1));
        toolExpand.setStyle("-fx-font-size: 12px;");
        expandButton.setTooltip(toolExpand);
        expandButton.setOnAction(new ExpandHandler(this));
        hBox.getChildren().add(expandButton);
        HBox.setMargin(expandButton, new Insets(0, 5, 0, 0));

        // =========================================================================
        //        collapse Button
        // =========================================================================
        Button collapseButton = new Button();
        collapseButton.setStyle("-fx-pref-height: 30px; -fx-border: none;" + "-fx-border-width: 0;" + "-fx-pref-width: " + iconWidth + "px;" + "-fx-pref-height: 34px;" + "-fx-background-radius: 0;" + "-fx-background-color: " + backgroundColor + ";" + "-fx-background-size: 16px 16px;" + "-fx-background-repeat: no-repeat;" + "-fx-background-position: center;" + "-fx-background-image: url('resources/icon_collapse.png');");
        Tooltip toolCollapse = new Tooltip(Messages.getMessage("Tooltip.collapse_categories"));
        toolCollapse.setShowDelay(Duration.millis(1));
        toolCollapse.setStyle("-fx-font-size: 12px;");
        collapseButton.setTooltip(toolCollapse);
        collapseButton.setOnAction(new CollapseHandler(this));

        HBox.setMargin(collapseButton, new Insets(0, 10, 0, 0));
        hBox.getChildren().add(collapseButton);
        return hBox;
    }

    final void setExpandedRecursive(TreeItem<?> item, boolean expand) {
        // Depth-first: a child's descendants are set before the child itself, and the item passed
        // in is left as it is; here that is the hidden root.
        for (TreeItem<?> child : item.getChildren()) {
            setExpandedRecursive(child, expand);
            child.setExpanded(expand);
        }
    }

    /**
     * Rebuilds the tree with the values that match the given search text.
     */
    private void loadValues(String search) {
        System.err.println("Show Values list: " + search);

        // Old children are cleared and a fresh root is made, so each search starts from an empty
        // tree and earlier expansion state is dropped.
        if (rootItem != null) {
            rootItem.getChildren().clear();
        }
        rootItem = new TreeItem<>();

        if (treeView == null) {
            treeView = new TreeView<>(rootItem);
        }

        treeView.getStyleClass().add("ColorizedTreeView");
        // Sets lightColor and darkColor as CSS variables for the ColorizedTreeView style class,
        // taken from this picker's colors.
        treeView.setStyle("lightColor: " + backgroundColor + "; " + "darkColor: " + borderColor + ";");

        if (treeView != null) {
            rootItem.getChildren().addAll(ValueManager.getInstance().listTreeItems(search, showAll));
            // Installing the new root makes the view show the filtered items.
            treeView.setRoot(rootItem);
        }
    }
}
