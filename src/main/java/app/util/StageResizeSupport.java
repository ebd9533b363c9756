/*
 * Installs one resize handler for a JavaFX stage. It registers the handler for six mouse event
 * types on the scene and on every node below the scene root, then passes the size limits to it.
 */
package app.util;

import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;

public class StageResizeSupport {

	/**
	 * The stage must already have a scene, or getScene() returns null and the first registration
	 * throws. Nodes added after this call get no handler of their own and are reached only through
	 * the scene.
	 */
	public static void installResizeHandlers(Stage stage, double minWidth, double minHeight, double maxWidth, double maxHeight)
	{
		ResizeHandler handler = new ResizeHandler(stage);
		stage.getScene().addEventHandler(
				MouseEvent.MOUSE_MOVED, handler);
		stage.getScene().addEventHandler(
				MouseEvent.MOUSE_PRESSED, handler);
		stage.getScene().addEventHandler(
				MouseEvent.MOUSE_DRAGGED, handler);
		stage.getScene().addEventHandler(
				MouseEvent.MOUSE_EXITED, handler);
		stage.getScene().addEventHandler(
				MouseEvent.MOUSE_EXITED_TARGET, handler);
		stage.getScene().addEventHandler(
				MouseEvent.MOUSE_RELEASED, handler);
		
		handler.setMinWidth(minWidth);
		handler.setMinHeight(minHeight);
		handler.setMaxWidth(maxWidth);
		handler.setMaxHeight(maxHeight);
		// Only the root's children are walked, not the root itself; attachMouseHandlers then
		// recurses through each child's descendants.
		for (var child : stage.getScene().getRoot().getChildrenUnmodifiable()) {
			attachMouseHandlers(child, handler);
		}
	}
	
	// Registers the handler on the node and, recursively, on all of its children.
	private static void attachMouseHandlers(Node parent, EventHandler<MouseEvent> handler) {
		parent.addEventHandler(
				MouseEvent.MOUSE_MOVED, handler);
		parent.addEventHandler(
				MouseEvent.MOUSE_PRESSED, handler);
		parent.addEventHandler(
				MouseEvent.MOUSE_DRAGGED, handler);
		parent.addEventHandler(
				MouseEvent.MOUSE_EXITED, handler);
		parent.addEventHandler(
				MouseEvent.MOUSE_EXITED_TARGET, handler);
		parent.addEventHandler(
				MouseEvent.MOUSE_RELEASED, handler);
		if (parent instanceof Parent p) {
			for (var child : p.getChildrenUnmodifiable()) {
				attachMouseHandlers(child, handler);
			}
		}
	}

}
