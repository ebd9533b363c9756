package app.core.model4;

import javafx.geometry.Rectangle2D;
import javafx.stage.Screen;
import org.json.JSONObject;

/**
 * Saved bounds of a window, read from and written to a JSON string. Missing values fall back to
 * the given size, centred on the primary screen.
 */
public class WindowState {

	private double width;
	private double height;
	private int left;
	private int top;
	private boolean maximized;

	public WindowState(String json, double defaultWidth, double defaultHeight) {
		JSONObject state = new JSONObject(json);
		width = state.optDouble("width", defaultWidth);
		height = state.optDouble("height", defaultHeight);
		Rectangle2D screen = Screen.getPrimary().getVisualBounds();
		left = state.optInt("left", (int) (screen.getMinX() + (screen.getWidth() - width) / 2));
		top = state.optInt("top", (int) (screen.getMinY() + (screen.getHeight() - height) / 2));
		maximized = state.optBoolean("maximized", false);
	}

	public double getWidth() {
		return width;
	}

	public void setWidth(double width) {
		this.width = width;
	}

	public double getHeight() {
		return height;
	}

	public void setHeight(double height) {
		this.height = height;
	}

	public int getLeft() {
		return left;
	}

	public void setLeft(int left) {
		this.left = left;
	}

	public int getTop() {
		return top;
	}

	public void setTop(int top) {
		this.top = top;
	}

	public void setMaximized(boolean maximized) {
		this.maximized = maximized;
	}

	@Override
	public String toString() {
		JSONObject state = new JSONObject();
		state.put("width", width);
		state.put("height", height);
		state.put("left", left);
		state.put("top", top);
		state.put("maximized", maximized);
		return state.toString();
	}
}
