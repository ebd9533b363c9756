/*
 * Builds one horizontal row of white 13px texts and labels; each add method appends to the same
 * HBox and returns this so calls can be chained, and getNode returns the box for placing in a
 * layout.
 */
package app.core.controls;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.text.Text;

public class LabelRow {
	private HBox box = new HBox();
	
	String textStyle = "-fx-pref-height: 36px;"
			+ "-fx-fill: #ffffff;"
			+ "-fx-font-size: 13px;";
	
	String boldTextStyle = "-fx-font-weight: bold;"
			+ "-fx-fill: #ffffff;"
			+ "-fx-text-fill:#ffffff;"
			+ "-fx-font-size: 13px;";
	
	public LabelRow() {
		box.setPadding(new Insets(8,0,0,0));
	}
	
	public LabelRow addText(String s) {
		// The trimmed text gets one trailing space, which keeps consecutive pieces apart.
		Text t = new Text(s.trim() +" ");
		t.setStyle(textStyle);
		box.getChildren().add(t);
		return this;
	}
	
	public LabelRow addBoldText(String s) {
		Text t = new Text(s.trim() +" ");
		t.setStyle(boldTextStyle +"-fx-pref-height: 36px;");
		box.getChildren().add(t);
		return this;
	}
	public Node getNode() {
		return box;
	}

	public LabelRow addLabel(String name, int w) {
		Label label = new Label(name.trim() +" ");
		// w becomes the label's minimum width in pixels, so rows that use the same w line up.
		label.setStyle(boldTextStyle +"-fx-min-width: "+w+"px;");
		box.getChildren().add(label);
		return this;
	}
}
