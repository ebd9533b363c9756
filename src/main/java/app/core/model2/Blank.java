package app.core.model2;

/**
 * Carries no state; the constructor only calls the superclass.
 */
public class Blank {

	public Blank() {
		super();
	}
}
