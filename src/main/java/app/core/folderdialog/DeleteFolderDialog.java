/*
 * Shows an undecorated pop-up listing the page store's root items in a tree, lets the user pick an
 * entry and reports the choice to a DeleteListener. The constructor stacks a label and the tree
 * above a two-button bar. The tree's click handler writes the chosen target into selectedPath, and
 * the delete button later hands that value to onDelete. The window closes on either button or as
 * soon as it loses focus.
 */
package app.core.folderdialog;

import app.core.pages.PageManager;
import app.core.pages.PageRule;
import app.core.pages.PageTree;
import app.frames.Messages;
import app.util.ImageCache;
import app.util.StageControls;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class DeleteFolderDialog extends Stage {
	
	/**
	 * Root item with a null value; the cell factory draws that null as the text Root, and the
	 * click handler treats it as clearing the path.
	 */
	protected TreeItem<PageRule> root;
	protected TreeView<PageRule> treeView;
	
	/**
	 * Margin in pixels around the label, tree and buttons, also subtracted twice from widths so
	 * content sits inside equal side margins.
	 */
	private final int padding = 10;
	private int width = 300;
	private int height = 300;
	
	private DeleteListener listener;
	
	/**
	 * Target of the last clicked active entry, or empty; it starts empty and stays so if no active
	 * row is ever clicked, and the delete button reads it only when pressed.
	 */
	String selectedPath = "";
	
	public DeleteFolderDialog(int width, int height, DeleteListener listener) {
		this.width = width;
		this.height = height;
		this.listener = listener;
		
		initStyle(StageStyle.UNDECORATED);
        StackPane pane = new StackPane();
        
        StageControls.applyBaseStyle(pane, this);
        BorderPane mainPane = new BorderPane();
        
        mainPane.setTop(buildContent());
        mainPane.setBottom(buildButtonBar());
        
        pane.getChildren().add(mainPane);

        // Scene
        Scene scene = new Scene(pane, width, height);
        scene.setFill(Color.valueOf("#1e1e1e"));
        this.setScene(scene);

        // Handle loosing focus
        focusedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
            	// The old value is true only on a change from focused to unfocused, so clicking
            	// elsewhere closes the window; this path calls no listener method, unlike the
            	// buttons.
            	if(oldValue == true) {
            		close();
            	}
            }
        });
	}
	
	private VBox buildContent() {
		VBox mainBox = new VBox();
        // Leaves 50 pixels of the window height for the button bar, so a 300 pixel window gives
        // the content box 250.
        StageControls.setPaneHeight(mainBox, height - 50);
        
        addLabel(mainBox, Messages.getMessage("PageSelector.select_folder_to_delete"));
        addTreeView(mainBox);
        
        return mainBox;
	}
	
	private Label addLabel(VBox parent, String text) {
        Label label = new Label(text);
        label.setStyle("-fx-text-fill: #ffffff;");
        // With width 300 the label spans 300 - 10 - 10 = 280 pixels.
        StageControls.setNodeWidth(label, (width - padding - padding));
        VBox.setMargin(label, new Insets(padding, padding, 0, padding));
        parent.getChildren().add(label);
        
        return label;
    }
	
	private void addTreeView(VBox parent) {
		
        // A previous root is emptied before being replaced; the tree view itself is created only
        // once, keeping its style class.
        if(root != null) {
        	root.getChildren().clear();
        }
        
        root = new TreeItem<PageRule>();
        root.setExpanded(true);
        
        if(treeView == null) {
	        treeView = new TreeView<PageRule>(root);
	        treeView.getStyleClass().add("SelectableTreeView");
        }
        
        if(treeView != null) {
        	PageTree tree = PageManager.getInstance().getPageStore();
        	root.getChildren().addAll(tree.listRootItems());
        	
        	treeView.setRoot(root);
        }
        
        treeView.setShowRoot(true);
        VBox.setVgrow(treeView, Priority.ALWAYS);
        VBox.setMargin(treeView, new Insets(padding, padding, 0, padding));
        
        // Empty rows render blank, the root as Root, and other entries by name, with a 20x20
        // folder icon only when isActive is true.
        treeView.setCellFactory(tv -> new TreeCell<>() {
            @Override
            protected void updateItem(PageRule item, boolean empty) {
                super.updateItem(item, empty);
                if (empty) {
                    setText("");
                    setGraphic(null);
                } else {
                    if (item == null) {
                        setText("Root");
                        setGraphic(null);
                    } else {
                        // Add an icon if it's a folder
                        if (item.isActive()) {
                            ImageView folderIcon = new ImageView(ImageCache.getInstance().getSizedImage("ic_folder_closed_light.png", 20, 20));
                            setGraphic(folderIcon);
                        } else {
                            setGraphic(null);
                        }
                        setText(item.getName());
                    }
                }
            }
        });
        
        // Add the click handler
        treeView.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                // Acts only on clicks that hit row text or a cell with non-blank text, so clicks
                // on blank space leave selectedPath unchanged.
                if (event.getClickCount() == 1) { // single click
                    javafx.scene.Node clickedNode = event.getPickResult().getIntersectedNode();
                    if (clickedNode instanceof Text ||
                       (clickedNode instanceof TreeCell && ((TreeCell<?>) clickedNode).getText() != null && !((TreeCell<?>) clickedNode).getText().trim().isEmpty())) {
                        // Get the selected item
                        TreeItem<PageRule> selectedItem = treeView.getSelectionModel().getSelectedItem();
                        
                        if (selectedItem != null) {
                    		if(selectedItem != null && selectedItem.getValue() != null) {
                    			System.out.println("Clicked on: " + selectedItem.getValue().getName() + " | is folder? : " + selectedItem.getValue().isActive());
                    			// Entries whose isActive is false leave selectedPath as it was, so
                    			// an earlier choice survives clicking them.
                    			if(selectedItem.getValue().isActive()) {
                    				selectedPath = selectedItem.getValue().getTarget();
                    				treeView.getSelectionModel().select(selectedItem); // force selection
                    			}
                    		} else {
                    			// A null value means the root row, which resets the path to empty.
                    			System.out.println("Clicked on: ROOT");
                    			selectedPath = "";
                    		}
                        }
                    }
                }
            }
        });
        
        parent.getChildren().add(treeView);	
    }
	
	private HBox buildButtonBar() {
        // Each button takes 35% of the width and the left gap 30% minus both paddings, so for 300
        // pixels: 70 + 105 + 10 + 105 + 10 = 300.
        int buttonWidth = (int) (width * 0.35);
        int buttonSpacing = (int) (width * 0.3) - padding - padding;
        
        HBox buttonPane = new HBox();
        StageControls.setPaneWidth(buttonPane, width);
        
        Button cancelButton = new Button(Messages.getMessage("General_cancel"));
        cancelButton.setStyle(
            "-fx-background-color: #333333;" +
            "-fx-text-fill: #ffffff;"
        );
        cancelButton.setOnAction(e -> {
            // A null listener is allowed; the window still closes.
            if(listener != null) {
            	listener.onCancel();
            }
            close();
        });
        
        buttonPane.getChildren().add(cancelButton);
        StageControls.setControlWidth(cancelButton, buttonWidth);
        HBox.setMargin(cancelButton, new Insets(0, padding, padding, buttonSpacing));
        
        // Delete button on the right
        Button deleteButton = new Button(Messages.getMessage("ActionsMenu_delete_action"));
        deleteButton.setStyle(
            "-fx-background-color: #708090;" +
            "-fx-text-fill: #ffffff;"
        );
        deleteButton.setOnAction(e -> {
            if(listener != null) {
            	// onDelete receives an empty string when no active entry or the root was last
            	// clicked.
            	listener.onDelete(selectedPath);
            }
            close();
        });
        
        buttonPane.getChildren().add(deleteButton);
        StageControls.setControlWidth(deleteButton, buttonWidth);
        HBox.setMargin(deleteButton, new Insets(0, padding, padding, 0));
        
        return buttonPane;
    }
}
