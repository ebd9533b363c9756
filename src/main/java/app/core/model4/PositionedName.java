/*
 * Each instance owns its own Coordinate, created at (-1, -1) and overwritten by the constructor,
 * so getX and getY read the same values as getPosition.
 */
package app.core.model4;

/**
 * Name with a position.
 */
public class PositionedName {

	private String name = "";
	private Coordinate position = new Coordinate(-1, -1);

	public PositionedName(String itemName, int itemX, int itemY) {
		super();
		this.name = itemName;
		this.position.x = itemX;
		this.position.y = itemY;
	}

	public String getName() {
		return name;
	}

	public Coordinate getPosition() {
		return position;
	}

	public int getX() {
		return position.x;
	}

	public int getY() {
		return position.y;
	}

}
