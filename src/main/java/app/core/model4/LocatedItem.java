/*
 * Holds an id and label with a grid position; the two-argument constructor leaves the position at
 * (-1, -1), which Coordinate.isUnset recognises.
 */
package app.core.model4;

public class LocatedItem {

	private String label = "";
	private int id = 0;
	private Coordinate position = new Coordinate(-1, -1);

	public LocatedItem(int id, String label) {
		super();
		this.id = id;
		this.label = label;
	}

	public LocatedItem(int id, String label, Coordinate pos) {
		super();
		this.id = id;
		this.label = label;
		this.position = pos;
	}

	public String getLabel() {
		return label;
	}

	public int getId() {
		return id;
	}

	public Coordinate getPosition() {
		return position;
	}

}
