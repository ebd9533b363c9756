package app.core.model2;

/**
 * A titled position; -1 line and column are only field defaults, since the constructor always
 * overwrites them.
 */
public class Marker {
	private int line = -1;
	private int column = -1;
	private String title = "";

	public Marker(int line, int column, String title) {
		super();
		this.line = line;
		this.column = column;
		this.title = title;
	}

	public int getLine() {
		return line;
	}

	public int getColumn() {
		return column;
	}

	public String getTitle() {
		return title;
	}

}
