/*
 * Information alert that lists icon-and-text rows under a message. The constructor places it
 * against a caller-supplied rectangle (x, y, width, height). addRow only records rows, and
 * showRows builds the content from the rows collected so far, so later rows appear only if
 * showRows runs again.
 */
package app.core.dialogs;

import app.util.ImageCache;
import app.util.ThreadUtils;

import java.awt.Point;
import java.util.ArrayList;

import javafx.geometry.Insets;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Pair;

public class ListAlert extends Alert {
	
	/**
	 * Pairs of an ImageCache image name and row text, kept in insertion order.
	 */
	private ArrayList<Pair<String, String>> rows = new ArrayList<Pair<String, String>>();
	private String message = "";
	
	public ListAlert(String title, String message, double x, double y, double width, double height) {
		super(AlertType.INFORMATION, message, new ButtonType[] { });
		this.message = message;
		
		getDialogPane().getStylesheets().add("dialogs.css");
		initStyle(StageStyle.UNDECORATED);
		
		setWidth(400);
		
		setHeaderText(title);
		setContentText(message);
		
		getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
		
		Stage stage = (Stage) getDialogPane().getScene().getWindow();
		stage.getIcons().add(ImageCache.getInstance().getImage("androidicon.png"));
		
		// Height is 200 while still unknown (NaN) and otherwise at least 200; the width of 400
		// matches setWidth.
		double dynheight = 200;
	    if (!Double.isNaN(getHeight())) dynheight = Math.max(getHeight(), 200); 
		
		Point posp = ThreadUtils.computePosition(400, dynheight, x, y, width, height);
	    setX(posp.x);
	    setY(posp.y);
	}
	
	public void addRow(String icon, String text) {
		rows.add(new Pair(icon, text));
	}
	
	public void showRows(boolean modal) {
		VBox vbox = new VBox(10);
		Label label = new Label(message);
		vbox.getChildren().add(label);
		VBox.setMargin(label, new Insets(10, 0, 20, 0));
		
		// Each icon is scaled to 32 by 32 and each label has a 32-pixel minimum height, so
		// one-line rows line up with their icons.
		for (Pair p: rows) {
			HBox hbox = new HBox(15);
			
			ImageView iconView = new ImageView(ImageCache.getInstance().getSizedImage((String)p.getKey(), 32, 32));
			hbox.getChildren().add(iconView);
			
			Label label1 = new Label((String) p.getValue());
			label1.setWrapText(true);
			label1.setMinHeight(32);
			label1.setPadding(new Insets(0, 30, 0, 0));
			hbox.getChildren().add(label1);
			vbox.getChildren().add(hbox);
		}

		getDialogPane().setContent(vbox);
		
		// modal blocks the JavaFX thread until the alert closes; otherwise show returns at once.
		if (modal) {
			showAndWait();
		} else show();
	}
	
}
