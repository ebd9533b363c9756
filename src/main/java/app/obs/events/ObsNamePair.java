/*
 * Holds a label and an identifier, exposed through read-only getters.
 */
package app.obs.events;

public class ObsNamePair {
	private String label;
	private String identifier;
	public String getLabel() {
		return label;
	}
	public String getIdentifier() {
		return identifier;
	}
	
}
