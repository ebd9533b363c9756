package app.core.model4;

/**
 * Coordinate class for storing x and y position of something on a 2d grid.
 *
 */
public class Coordinate {

	public int x;
	public int y;

	/**
	 * Shared instance; copyFrom or translate on it would change it for every user.
	 */
	public static final Coordinate UNSET = new Coordinate(-1, -1);

	public Coordinate(int pX, int pY) {
		this.x = pX;
		this.y = pY;
	}

	/**
	 * Compares values, not identity; a null argument throws.
	 */
	public boolean sameAs(Coordinate coord) {
		if (this.x  == coord.x && this.y == coord.y) {
			return true;
		}
		return false;
	}

	@Override
	public String toString() {
		return "(" + x + ", " + y + ")";
	}

	/**
	 * Copies values, so later changes to coord do not affect this one.
	 */
	public void copyFrom(Coordinate coord) {
		this.x = coord.x;
		this.y = coord.y;
	}

	public boolean isUnset() {
		if (this.x == -1 && this.y == -1) {
			return true;
		}
		return false;
	}

	/**
	 * Parses a string in the form (x, y) into a coordinate.
	 * @param location - String to be parsed.
	 * @return Parsed coordinate
	 */
	public static Coordinate parse(String location) {
		String[] valuesOrMore = location.replace("(", "").replace(")", "").split(",");
		int pX = Integer.parseInt(valuesOrMore[0]);
		int pY = Integer.parseInt(valuesOrMore[1].trim());
		return new Coordinate(pX, pY);
	}

	public Coordinate copy() {
		return new Coordinate(x, y);
	}

	/**
	 * X position of the coordiante will at a minimum be the parameter and at a max given by
	 * calculation by max and row/column width with the current x position.
	 * @param min - Minimum value allowed for the coordinate.
	 * @param max - Maximum value allowed for the coordinate.
	 * @param rowOrColumnWidth - Current row or column width setting.
	 */
	public void clampX(int min, int max, int rowOrColumnWidth) {
		if (x < min) {
			x = min;
		}
		if (x > max - (rowOrColumnWidth - 1)) {
			x = max - (rowOrColumnWidth - 1);
		}
	}

	/**
	 * Y position of the coordiante will at a minimum be the parameter and at a max given by
	 * calculation by max and row/column height with the current y position.
	 * @param min - Minimum value allowed for the coordinate.
	 * @param max - Maximum value allowed for the coordinate.
	 * @param rowOrColumnHeight - Current row or column height setting.
	 */
	public void clampY(int min, int max, int rowOrColumnHeight) {
		if (y < min) {
			y = min;
		}
		if (y > max - (rowOrColumnHeight - 1)) {
			y = max - (rowOrColumnHeight - 1);
		}
	}

	/**
	 * Adds the given position's x,y values to the current values of the
	 * coordinate.
	 * @param position - Offset to add
	 */
	public void translate(Coordinate position) {
		this.x += position.x;
		this.y += position.y;
	}

}
