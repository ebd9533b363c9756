package app.core.model4;

import java.util.ArrayList;

/**
 * Layout state of one action row: its nesting level, the theme ids of the enclosing blocks (one
 * per level) and the block marker of the row.
 */
public class SortState {

	private int level = 0;
	private ArrayList<Integer> themeIds = new ArrayList<Integer>();
	private boolean plainRow = true;
	private int blockMarker = 0;

	public void setLevel(int level) {
		this.level = level;
	}

	/**
	 * Copies the list, so each row keeps the levels open at its own position.
	 */
	public void setThemeIds(ArrayList<Integer> themeIds) {
		this.themeIds = new ArrayList<Integer>(themeIds);
	}

	public ArrayList<Integer> getColumns() {
		return themeIds;
	}

	public ArrayList<Integer> getThemeIds() {
		return themeIds;
	}

	public void setPlainRow(boolean plainRow) {
		this.plainRow = plainRow;
	}

	public void setBlockMarker(int blockMarker) {
		this.blockMarker = blockMarker;
	}
}
