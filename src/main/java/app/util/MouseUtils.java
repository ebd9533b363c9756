package app.util;

import javafx.application.Platform;
import javafx.scene.Cursor;
import javafx.scene.input.MouseButton;
import javafx.scene.robot.Robot;
import javafx.stage.Stage;

/**
 * Utility class for moving mouse cursor and such
 *
 */
public class MouseUtils {
	/**
	 * The robot class implementation
	 */
	private static Robot robot = new Robot();

	/**
	 * Get current X position
	 *
	 * @return The X coordinate
	 */
	public static double getMouseX() {
		return robot.getMouseX();
	}

	/**
	 * Get current Y position
	 *
	 * @return The Y coordinate
	 */
	public static double getMouseY() {
		return robot.getMouseY();
	}

	/**
	 * Set cursor to default arrow
	 *
	 * @param s The stage to reset cursor in
	 */
	public static void resetCursor(Stage s) {
		// Cursor changes are posted to the FX thread, so these methods can be called from any
		// thread and take effect later.
		Platform.runLater(() -> {
			s.getScene().setCursor(Cursor.DEFAULT);
		});

	}

	/**
	 * Set cursor to wait/spin
	 *
	 * @param s The stage to change cursor of
	 */
	public static void showWaitCursor(Stage s) {
		Platform.runLater(() -> {
			s.getScene().setCursor(Cursor.WAIT);
		});

	}

	/**
	 * Move cursor to an absolute position on screen
	 *
	 * @param x The X coordinate
	 * @param y The Y coordinate
	 */
	public static void moveMouse(int x, int y) {
		robot.mouseMove(x, y);
	}

	/**
	 * Move cursor relative to current position
	 *
	 * @param x Relative movement along X axis
	 * @param y Relative movement along Y axis
	 */
	public static void moveMouseRelative(int x, int y) {
		// Adds to the current position, which can hold fractions; Robot then takes the sum as a
		// double.
		robot.mouseMove(x + getMouseX(), y + getMouseY());
	}

	/**
	 * Drags the mouse to the relative position in a smooth line
	 *
	 * @param x The relative X position to drag to
	 * @param y The relative Y position to drag to
	 * @param durationMs How many millis the drag should last
	 */
	public static void dragMouseSmoothly(int x, int y, int durationMs) {
		double startX = getMouseX();
		double startY = getMouseY();
		// The target is truncated to int once here so the final move lands on the same pixel that
		// the loop works toward.
		int endX = (int) (x + startX);
		int endY = (int) (y + startY);

		// one step every 10 ms:
		robot.mousePress(MouseButton.PRIMARY);
		// A duration under 10 ms but above 0 gives zero steps, so the loop is skipped and only the
		// final move below happens; a negative duration does the same.
		int steps = durationMs == 0 ? 1 : durationMs / 10;
		// Step per iteration along X; e.g. dx 100 over 500 ms gives 50 steps of 2 pixels each.
		double stepX = (endX - startX) / (double) steps;
		for (int i = 1; i <= steps; i++) {
			int nx = (int) (startX + stepX * i);
			int ny = (int) (startY + (endY - startY) * i / (double) steps);
			robot.mouseMove(nx, ny);
			System.err.println("Move to: " + nx + ", " + ny);
			ThreadUtils.sleep(10L);
		}
		// make sure it will end at the correct position:
		robot.mouseMove(endX, endY);
		robot.mouseRelease(MouseButton.PRIMARY);
	}
}
