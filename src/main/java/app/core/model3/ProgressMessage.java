/*
 * The constructor always overwrites the "Processing..." default, even with null.
 */
package app.core.model3;

public class ProgressMessage {
	
	private String message = "Processing...";

	public ProgressMessage(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}
	
}
