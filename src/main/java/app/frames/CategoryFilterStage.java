/*
 * Shows an undecorated window that lists the given categories with check boxes. Each check box is
 * tied to the item's enabled property. When the title bar's handler fires, the names of the
 * unchecked items are joined into one string and passed to the listener, and the window then
 * closes. The title bar also moves the window when it is dragged.
 */
package app.frames;

import app.core.model4.ObservableItem;
import app.util.StageControls;

import java.util.ArrayList;

import javafx.beans.value.ObservableValue;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.cell.CheckBoxListCell;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Callback;

public class CategoryFilterStage extends Stage {
	/**
	 * The caller's list is stored without copying, so the check boxes change the caller's own
	 * items.
	 */
	ArrayList<ObservableItem> categories;
	double dragX = 0;
	double dragY = 0;
	
	public CategoryFilterStage(ArrayList<ObservableItem> categories, SelectionListener2 listener) {
		this.categories = categories;
		buildScene(listener);
	}
	
	private void buildScene(SelectionListener2 listener) {
		initStyle(StageStyle.UNDECORATED);
		StackPane root = new StackPane();
		StageControls.applyBaseStyle(root, this);
		BorderPane box = new BorderPane();

		BorderPane titleBar = StageControls.createTitleBarWithHandler(this, Messages.getMessage("CategorySelection.title"), new EventHandler<Event>() {
			@Override
			public void handle(Event event) {
				// Builds a comma-separated list of the names of disabled items, with no leading
				// comma. For example, if A and C are unchecked and B is checked, the result is
				// "A,C". If every item is enabled, the listener gets an empty string.
				String hiddenCategories = "";
				boolean firstEmpty = true;
				for (ObservableItem item : categories) {
					if (!item.isEnabled()) {
						if (firstEmpty) {
							hiddenCategories = hiddenCategories + item.getName();
							firstEmpty = false;
						} else {
							hiddenCategories = hiddenCategories + "," + item.getName();
						}
					}
				}
				// The listener is notified before the window closes, so it receives the final
				// check box states.
				listener.onSelectionChanged(hiddenCategories);
				close();
			}
		});

		makeDraggable(titleBar);
		
		// Build the layout
		box.setTop(titleBar);
		box.setCenter(buildList());

		root.getChildren().add(box);
		this.setTitle("Hide Categories");
		Scene scene = new Scene(root, 300, 400);
		scene.setFill(Color.valueOf("#1e1e1e"));
		this.setScene(scene);
	}
	
    private Node buildList() {
        VBox vb = new VBox();

    	ListView<ObservableItem> listView = new ListView<>();
        listView.getItems().addAll(categories);

        // The list cells read and show each item's enabledProperty. The handler above reads the
        // same state back through isEnabled.
        Callback<ObservableItem, ObservableValue<Boolean>> getSelectedProperty = new Callback<ObservableItem, ObservableValue<Boolean>>() {
            @Override
            public ObservableValue<Boolean> call(ObservableItem item) {
                return item.enabledProperty();
            }
        };
        
        Callback<ListView<ObservableItem>, ListCell<ObservableItem>> cellFactory =
                CheckBoxListCell.forListView(getSelectedProperty);
        
        listView.setCellFactory(listView2 -> {
            ListCell<ObservableItem> cell = cellFactory.call(listView2);
            // Each cell made by the check box factory is wrapped so it can be given the dark
            // background.
            cell.setStyle("-fx-background-color: #3e3e3e;");
            return cell ;
        });
        
        // The oversized preferred height makes the list stretch over all the space below the title
        // bar, instead of keeping the ListView default height.
        listView.setPrefHeight(5000);
        vb.getChildren().add(listView);
    	return vb;
    }
    
    public void makeDraggable(BorderPane titleBar) {
		titleBar.setOnMousePressed(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {
				// Stores where the press landed inside the scene, so later drags can keep that
				// point under the cursor.
				dragX = event.getSceneX();
				dragY = event.getSceneY();
			}
		});
		
		titleBar.setOnMouseDragged(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {
				// Moves the window to the screen cursor position minus the stored offset. For
				// example, a press at scene x 40 followed by a drag to screen x 540 puts the
				// window at x 500.
				setX(event.getScreenX() - dragX);
				setY(event.getScreenY() - dragY);
			}
		});
	}
}
