/*
 * A TextField styled once at construction with white text, a gray one-pixel border and a dark
 * background.
 */
package app.core.ui;

import javafx.scene.control.TextField;

public class StyledTextField extends TextField{

	public StyledTextField( ) {
		super();
		applyStyle();
	}
	
	
	private void applyStyle() {
		setStyle("-fx-text-fill: #ffffff;"
				+"-fx-border-width: 1px;"
				+"-fx-border-color: #666666;"
				+"-fx-background-color: #2a2a2a;");
				
				
	}
	
}
