/*
 * Undecorated popup window that lets the user pick an event from a searchable tree and reports the
 * pick to a ValueListener. The constructor builds a toolbar, holding a search field and expand and
 * collapse buttons, above the tree panel; both read and replace the shared tree and rootItem
 * fields. Each change of search text rebuilds the tree's root from EventManager's items for the
 * lowercased filter. A single click on a non-folder entry notifies the listener and closes the
 * window, and losing focus closes it too.
 */
package app.globalevents.picker;

import app.event.EventManager;
import app.event.EventNode;
import app.folders.menu.ValueManager;
import app.frames.Messages;
import app.util.ImageCache;
import app.util.StageControls;

import java.util.ArrayList;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class ValueSelector extends Stage {
    /**
     * Hidden root whose children are the top-level items; every refresh replaces it with a new
     * item.
     */
    protected TreeItem<EventNode> rootItem;
    protected TreeView<EventNode> tree;
    
    /**
     * Toolbar height in pixels; the tree panel gets the rest of the window height.
     */
    private final int headerHeight = 36;
    private int width = 300;
    private int height = 300;
    /**
     * Receives the chosen node; when it is null, a pick only closes the window.
     */
    ValueListener listener;
    private String lightColor = "#444444";
    private String darkColor = "#2a2a2a";
    private boolean compact = false;
    public ValueSelector(int w, int h, String lightColor, String darkColor, boolean compact, ValueListener listener) { 
    	super();
        width = w; height = h; this.listener = listener; this.lightColor = lightColor; this.darkColor = darkColor; this.compact = compact;
        initStyle(StageStyle.UNDECORATED);
        StackPane base = new StackPane();
        StageControls.applyBaseStyle(base, ValueSelector.this);            
        BorderPane dock = new BorderPane();
        Node top = buildToolbar(w);
        dock.setTop(top);
        Node center = buildTreePanel();
        dock.setCenter(center);

        base.getChildren().add(dock);
        Scene scene = new Scene(base, w, h);
        scene.setFill(Color.valueOf("#2a2a2a"));
        this.setScene(scene);
        
        focusedProperty().addListener(new ChangeListener<Boolean>() {
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                if(oldValue) close(); // Close this window when we lose focus!
            }
        });
    }
    private Node buildTreePanel() {
        // For a 300 by 300 window the panel is 300 wide and 300 - 36 = 264 high.
        VBox dock = new VBox(); StageControls.setPaneSize(dock, width, (height-headerHeight));
        // The first refresh also creates the tree, so the null check below finds it already set.
        refreshValues("");
        if(tree==null) tree = new TreeView<EventNode>(rootItem);
        tree.setShowRoot(false);
        tree.setPrefHeight(5000);
        tree.setCellFactory(p -> new TreeCell<EventNode>() {
            @Override
            public void updateItem(EventNode item, boolean empty) {
                super.updateItem(item, empty);
                // Tree cells are reused, so empty cells must clear both text and icon.
                if (empty) {
                    setText("");setGraphic(null);
                } else {
                    if(item.isFolder()) {
                        setGraphic(new ImageView(ImageCache.getInstance().getSizedImage("ic_folder_closed_light.png", 20, 20)));
                        setText(item.getName());
                    } else {
                        setGraphic(null);
                        if(item.getEvent()!=null) setText(item.getEvent().getName());
                        else setText(item.getName());
                    }
                }
            }
        });
        tree.setOnMouseClicked(new EventHandler<MouseEvent>() {
            public void handle(MouseEvent event) {
                if(event.getClickCount()==1) {
                    Node clickedNode = event.getPickResult().getIntersectedNode();                                
                    // Only clicks on a text label or on a cell with non-blank text count, so
                    // clicks on empty cells or on the disclosure arrow are ignored.
                    if(clickedNode instanceof Text || (clickedNode instanceof TreeCell && (((TreeCell)clickedNode).getText()!=null && !((TreeCell)clickedNode).getText().trim().isEmpty()))){
                        TreeItem<EventNode> selectedItem = tree.getSelectionModel().getSelectedItem();
                        if(selectedItem!=null) {
                        	if(!selectedItem.getValue().isFolder()) {
	                        	if(listener!=null)
	                        		listener.onSelected(selectedItem.getValue());
	                        	close();
                        	}
                        	
                        	// The selection is cleared after each handled click, whether the item
                        	// was a folder or not.
                        	tree.getSelectionModel().clearSelection();
                        }
                    }
                }
            }
        });
        dock.getChildren().add(tree);
        return dock;
    }
    private Node buildToolbar(int w) {
        int imageButtonWidth = 24;
        HBox pane = new HBox(); StageControls.setPaneHeight(pane, headerHeight);
        pane.setStyle("-fx-background-color: -fx-outer-border, -fx-inner-border, -fx-body-color;-fx-background-insets: 0, 1, 2;-fx-background-color: "+lightColor+";-fx-border-color: "+darkColor+";-fx-border-width: 0px 0px 1px 0px;-fx-border-style: hidden hidden solid hidden;");                        
        // The width leaves room for the two 24-pixel buttons and 40 pixels of margin: a 300-pixel
        // window gives 300 - 24 - 24 - 40 = 212.
        TextField searchField = new TextField(); StageControls.setControlSize(searchField, (w-imageButtonWidth-imageButtonWidth-40), 26);
        // The placeholder shows the number of values held by ValueManager.
        searchField.setPromptText(Messages.getMessageWithArgs("ValueSelector.search_placeholder_label", ""+ValueManager.getInstance().getValueCount()));
        searchField.setStyle("-fx-text-fill: #ffffff;-fx-background-color: "+darkColor+";-fx-background-image:url('resources/bckup_view.png');  -fx-background-repeat: no-repeat;  -fx-background-position: 5 5;-fx-background-radius: 10;-fx-padding: 0 10 0 30;-fx-prompt-text-fill: derive(-fx-control-inner-background, -30%);");
        // Every text change rebuilds the tree, using the lowercased text as the filter.
        searchField.textProperty().addListener((observable, oldValue, newValue) -> { refreshValues(newValue.toLowerCase()); });
        HBox.setMargin(searchField, new Insets(5, 20, 0, 20));
        pane.getChildren().add(searchField);
        Button btnExpand = new Button();
        btnExpand.setStyle("-fx-pref-height: 30px; -fx-border: none;-fx-border-width: 0;-fx-pref-width: "+imageButtonWidth+"px;-fx-pref-height: 34px;-fx-background-radius: 0;-fx-background-color: "+lightColor+";-fx-background-size: 16px 16px;-fx-background-repeat: no-repeat;-fx-background-position: center;-fx-background-image: url('resources/icon_expand.png');");
        // A one-millisecond show delay makes the tooltip appear almost at once.
        Tooltip ttExpand = new Tooltip(Messages.getMessage("Tooltip.expand_categories")); ttExpand.setShowDelay(javafx.util.Duration.millis(1));
        ttExpand.setStyle("-fx-font-size: 12px;"); btnExpand.setTooltip(ttExpand);
        btnExpand.setOnAction(new EventHandler<ActionEvent>() {
            public void handle(ActionEvent e) { setExpandedRecursive(tree.getRoot(), true); }
        });
        pane.getChildren().add(btnExpand); HBox.setMargin(btnExpand, new Insets(0, 5, 0, 0));
        Button btnCollapse = new Button();
        btnCollapse.setStyle("-fx-pref-height: 30px; -fx-border: none;-fx-border-width: 0;-fx-pref-width: "+imageButtonWidth+"px;-fx-pref-height: 34px;-fx-background-radius: 0;-fx-background-color: "+lightColor+";-fx-background-size: 16px 16px;-fx-background-repeat: no-repeat;-fx-background-position: center;-fx-background-image: url('resources/icon_collapse.png');");
        Tooltip ttCollapse = new Tooltip(Messages.getMessage("Tooltip.collapse_categories")); ttCollapse.setShowDelay(javafx.util.Duration.millis(1));
        ttCollapse.setStyle("-fx-font-size: 12px;"); btnCollapse.setTooltip(ttCollapse);
        btnCollapse.setOnAction(new EventHandler<ActionEvent>() {
            public void handle(ActionEvent e) { setExpandedRecursive(tree.getRoot(), false); }
        });
        HBox.setMargin(btnCollapse, new Insets(0, 10, 0, 0));
        pane.getChildren().add(btnCollapse);
        return pane;
    }
    /**
     * Children are handled depth first, with deeper levels set before their parents. The item
     * passed in is left as is, which suits the hidden root.
     */
    final void setExpandedRecursive(TreeItem<?> item, boolean expanded) {
        for(TreeItem<?> tix : item.getChildren()) {
            setExpandedRecursive(tix, expanded);
            tix.setExpanded(expanded);
        }
    }
    private void refreshValues(String filter) {
        // Prints the filter to standard error on each refresh.
        System.err.println("Show Values list: "+filter);
        // The old root's children are detached before a new root replaces it.
        if(rootItem!=null) rootItem.getChildren().clear();
        rootItem = new TreeItem<EventNode>();
        // On the first call, from buildTreePanel, this creates the tree around the new root.
        if(tree==null) tree = new TreeView<EventNode>(rootItem);
        tree.getStyleClass().add("ColorizedTreeView");
        // The colors reach the stylesheet as looked-up CSS values named lightColor and darkColor.
        tree.setStyle("lightColor: "+lightColor+"; darkColor: "+darkColor+";");
        if(tree!=null) {
            // EventManager builds the item list for the given filter; the first build passes an
            // empty filter.
            ArrayList<TreeItem<EventNode>> nodeChildren = EventManager.getInstance().getTreeItems(filter);                    
            rootItem.getChildren().addAll(nodeChildren);
            // setRoot swaps the new root into the tree, so the view redraws with the new items.
            tree.setRoot(rootItem);
        }
    }
}
