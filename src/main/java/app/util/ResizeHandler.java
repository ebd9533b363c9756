/*
 * Lets the user resize an undecorated stage by dragging its edges and corners. `handle` forwards
 * every mouse event to `onMouseEvent`. A mouse move picks a resize cursor from where the pointer
 * sits near the scene border, a press records the stage bounds, and each drag grows or shrinks
 * those recorded bounds by the pointer movement. While resizing, `applyWidth` and `applyHeight`
 * raise a flag on known stage types. A release then clears those flags on the FX thread and, for
 * `ButtonEditorFrame` and `MainStage`, triggers a single refresh.
 */
package app.util;

import app.frames.ButtonEditorFrame;
import app.frames.FlowEditorStage;
import app.main.MainStage;
import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.event.EventType;
import javafx.scene.Cursor;
import javafx.scene.Scene;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;

/**
 * Needs registering for moved, exited, pressed, dragged and released events to work, because the
 * cursor chosen on move decides what a later drag resizes.
 */
class ResizeHandler implements EventHandler<MouseEvent> {

	Stage stage;

	/**
	 * Last resize zone picked on a mouse move; a drag while this is `DEFAULT` resizes nothing.
	 */
	private Cursor cursor = Cursor.DEFAULT;
	/**
	 * Width in scene pixels of the border band that counts as a resize zone.
	 */
	private int edgeSize = 8;
	/**
	 * Running stage bounds, seeded on press and then adjusted by every drag step, so they can
	 * drift from the stage's real size once clamping kicks in.
	 */
	private double startWidth = 0;
	private double startHeight = 0;
	private double startX = 0;
	private double startY = 0;
	/**
	 * Screen position of the previous event of any type, so the first drag delta is measured from
	 * the press point.
	 */
	private double lastScreenX = 0;
	private double lastScreenY = 0;
	private double deltaX = 0;
	private double deltaY = 0;

	/**
	 * `applyWidth` and `applyHeight` clamp to these bounds; a bound never set stays 0.
	 */
	private double minWidth;
	private double maxWidth;
	private double minHeight;
	private double maxHeight;

	public ResizeHandler(Stage stage) {
		this.stage = stage;
	}

	public void setMinWidth(double value) {
		this.minWidth = value;
	}

	public void setMaxWidth(double value) {
		this.maxWidth = value;
	}

	public void setMinHeight(double value) {
		this.minHeight = value;
	}

	public void setMaxHeight(double value) {
		this.maxHeight = value;
	}

	/**
	 * Updates the drag deltas on every event before branching, so the deltas always cover only the
	 * last step.
	 */
	public void onMouseEvent(MouseEvent evt) {
		EventType eventType = evt.getEventType();
		Scene scene = stage.getScene();

		double mouseX = evt.getSceneX();
		double mouseY = evt.getSceneY();

		double sceneWidth = scene.getWidth();
		double sceneHeight = scene.getHeight();

		// movement since the previous mouse event
		deltaX = -(lastScreenX - evt.getScreenX());
		deltaY = -(lastScreenY - evt.getScreenY());

		lastScreenX = evt.getScreenX();
		lastScreenY = evt.getScreenY();

		// Corners are tested before edges so a point in both bands gets a diagonal cursor. With a
		// scene 300 wide, mouseX 295 and mouseY 3 give NE_RESIZE.
		if ( MouseEvent.MOUSE_MOVED.equals( eventType ) ) {
			if ( mouseX > sceneWidth - edgeSize &&
					mouseY > sceneHeight - edgeSize ) {
				cursor = Cursor.SE_RESIZE;
			} else if ( mouseX > sceneWidth - edgeSize &&
					mouseY < edgeSize ) {
				cursor = Cursor.NE_RESIZE;
			} else if ( mouseX < edgeSize && mouseY < edgeSize ) {
				cursor = Cursor.NW_RESIZE;
			} else if ( mouseX < edgeSize &&
					mouseY > sceneHeight - edgeSize ) {
				cursor = Cursor.SW_RESIZE;
			} else if ( mouseX > sceneWidth - edgeSize ) {
				cursor = Cursor.E_RESIZE;
			} else if ( mouseY > sceneHeight - edgeSize ) {
				cursor = Cursor.S_RESIZE;
			} else if ( mouseY < edgeSize ) {
				cursor = Cursor.N_RESIZE;
			} else if ( mouseX < edgeSize ) {
				cursor = Cursor.W_RESIZE;
			} else {
				cursor = Cursor.DEFAULT;
			}

			scene.setCursor( cursor );
		} else if ( MouseEvent.MOUSE_EXITED.equals( eventType ) ||
				MouseEvent.MOUSE_EXITED_TARGET.equals( eventType ) ) {
			scene.setCursor( Cursor.DEFAULT );
		} else if ( MouseEvent.MOUSE_PRESSED.equals( eventType ) ) {
			// Snapshot of the stage at press time, the base that the drag deltas accumulate onto.
			startWidth = stage.getWidth();
			startHeight = stage.getHeight();

			startX = stage.getX();
			startY = stage.getY();
		} else if ( MouseEvent.MOUSE_DRAGGED.equals( eventType ) ) {
			// Each diagonal cursor calls one vertical and one horizontal resize with the same
			// step's deltas.
			if ( !Cursor.DEFAULT.equals( cursor ) ) {
				if ( cursor.equals( Cursor.SE_RESIZE ) ) {
					resizeRight();
					resizeBottom();
				} else if ( cursor.equals( Cursor.NE_RESIZE ) ) {
					resizeTop();
					resizeRight();
				} else if ( cursor.equals( Cursor.NW_RESIZE ) ) {
					resizeTop();
					resizeLeft();
				} else if ( cursor.equals( Cursor.SW_RESIZE ) ) {
					resizeLeft();
					resizeBottom();
				} else if ( cursor.equals( Cursor.E_RESIZE ) ) {
					resizeRight();
				} else if ( cursor.equals( Cursor.S_RESIZE ) ) {
					resizeBottom();
				} else if ( cursor.equals( Cursor.N_RESIZE ) ) {
					resizeTop();
				} else if ( cursor.equals( Cursor.W_RESIZE ) ) {
					resizeLeft();
				}
			}
		} else if ( MouseEvent.MOUSE_RELEASED.equals( eventType ) ) {

			// Deferred to the FX thread. A `ButtonEditorFrame` whose busy flag was set during the
			// drag gets one `updateLeftPanel(true)`, and a `MainStage` gets one
			// `refreshCurrentTab(false)`. The `FlowEditorStage` saving flag is simply cleared.
			Platform.runLater(new Runnable() {

				@Override
				public void run() {
					if (stage instanceof ButtonEditorFrame) {
						if (((ButtonEditorFrame)stage).busy.get()) {
							((ButtonEditorFrame)stage).updateLeftPanel(true);
						}
						((ButtonEditorFrame)stage).busy.set(false);
					}
					if (stage instanceof FlowEditorStage) {
						((FlowEditorStage)stage).saving.set(false);
					}
					if (stage instanceof MainStage) {
						if (((MainStage)stage).stateFlag.get()) {
							((MainStage)stage).refreshCurrentTab(false);
							((MainStage)stage).stateFlag.set(false);
						}
					}
				}

			});
		}
	}

	private void resizeBottom() {
		startHeight += deltaY;
		applyHeight( startHeight );
	}

	private void resizeRight() {
		startWidth += deltaX;
		applyWidth( startWidth );
	}

	/**
	 * Dragging the left edge left gives a negative deltaX, so width grows and X moves by the same
	 * amount. For example, width 400 with deltaX -5 becomes width 405 and X moves 5 left. The
	 * guard skips the step once the width would fall to `minWidth`, so the window does not slide
	 * while it can no longer shrink.
	 */
	private void resizeLeft() {
		if ( startWidth - deltaX > minWidth ) {
			startWidth -= deltaX;
			applyWidth( startWidth );

			startX += deltaX;
			applyX( startX );
		}
	}

	/**
	 * Mirrors `resizeLeft` vertically: height and Y change together, guarded by `minHeight`.
	 */
	private void resizeTop() {
		if ( startHeight - deltaY > minHeight ) {
			startHeight -= deltaY;
			applyHeight( startHeight );

			startY += deltaY;
			applyY( startY );
		}
	}

	/**
	 * Clamps into [`minWidth`, `maxWidth`], with `minWidth` applied last so it wins if the bounds
	 * cross. It then sets the per-stage flag that the release handler reads.
	 */
	private void applyWidth(double width) {
		double correctedWidth = Math.max(Math.min(width, maxWidth), minWidth);
		stage.setWidth( correctedWidth );
		if (stage instanceof ButtonEditorFrame) {
			((ButtonEditorFrame)stage).busy.set(true);
		}
		if (stage instanceof MainStage) {
			((MainStage)stage).stateFlag.set(true);
		}
		if (stage instanceof FlowEditorStage) {
			((FlowEditorStage)stage).saving.set(true);
		}
	}

	private void applyHeight(double height) {
		double correctedHeight = Math.max(Math.min(height, maxHeight), minHeight);
		stage.setHeight(correctedHeight);
		if (stage instanceof ButtonEditorFrame) {
			((ButtonEditorFrame)stage).busy.set(true);
		}
		if (stage instanceof MainStage) {
			((MainStage)stage).stateFlag.set(true);
		}
		if (stage instanceof FlowEditorStage) {
			((FlowEditorStage)stage).saving.set(true);
		}
	}

	private void applyX(double x) {
		stage.setX(x);
	}

	private void applyY(double y) {
		stage.setY(y);
	}

	@Override
	public void handle(MouseEvent evt) {
		onMouseEvent(evt);
	}

}
