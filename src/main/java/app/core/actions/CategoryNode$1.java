package app.core.actions;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;

/**
 * Keeps the row that was on top of the tree in view when a category is opened or closed.
 */
class CategoryNode$1 implements ChangeListener<Boolean> {

	final CategoryNode node;
	final TreeItem<Action> item;
	final TreeView<Action> view;

	CategoryNode$1(CategoryNode node, TreeItem<Action> item, TreeView<Action> view) {
		this.node = node;
		this.item = item;
		this.view = view;
	}

	@Override
	public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
		TreeItem<Action> first = node.getFirstVisibleItem(view);
		if (first != null) {
			Platform.runLater(() -> view.scrollTo(view.getRow(first)));
		}
	}
}
