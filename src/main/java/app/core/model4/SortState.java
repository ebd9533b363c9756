package app.core.model4;

import java.util.ArrayList;

/**
 * Layout state of one action row: its nesting level, the theme ids of the enclosing blocks (one
 * per level) and the block marker of the row.
 */
public class SortState {

	private int sortColumn = 0;
	private ArrayList<Integer> columns = new ArrayList<Integer>();
	private boolean ascending = true;
	private int sortDirection = 0;

	public void setSortColumn(int sortColumn) {
		this.sortColumn = sortColumn;
	}

	/**
	 * Copies the list, so each row keeps the levels open at its own position.
	 */
	public void setColumns(ArrayList<Integer> columns) {
		this.columns = new ArrayList<Integer>(columns);
	}

	public ArrayList<Integer> getColumns() {
		return columns;
	}

	public ArrayList<Integer> getThemeIds() {
		return columns;
	}

	public void setAscending(boolean ascending) {
		this.ascending = ascending;
	}

	public void setSortDirection(int sortDirection) {
		this.sortDirection = sortDirection;
	}
}
