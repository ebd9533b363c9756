/*
 * Pairs a name with a Coordinate stored as given, so outside changes to that coordinate show here.
 */
package app.core.model4;

public class NamedPoint {
	
	private String name;
	private Coordinate position;

	public NamedPoint(String name, Coordinate position) {
		super();
		this.name = name;
		this.position = position;
	}

	public String getName() {
		return name;
	}

	public Coordinate getPosition() {
		return position;
	}

}
