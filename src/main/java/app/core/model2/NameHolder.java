/*
 * Holds a single name string set by the constructor; there is no setter.
 */
package app.core.model2;

public class NameHolder {
	private String name = "";

	public NameHolder(String name) {
		super();
		this.name = name;
	}

	public String getName() {
		return name;
	}

}
