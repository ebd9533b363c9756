/*
 * Configures an action that posts a new TestEvent to the shared event bus each time it runs. It
 * has no settings: its JSON holds only the type key and loadJson reads nothing, so the enabled
 * state is not written out. Its row shows the title and a fixed description in the theme colors.
 */
package app.xsplit.action;

import app.core.actions.Action2;
import app.core.model4.StringMap;
import app.core.theme.ThemeSchemes.ThemeColors;
import app.util.Colors;
import app.util.EventBusHolder;
import app.value.holder.TestEvent;

import java.util.HashSet;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;

import org.json.JSONObject;

public class XSplitTestAction extends Action2 {
	/**
	 * Same code set as the other XSplit actions in this package.
	 */
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}
	
	@Override
	public void execute(StringMap context) {
		EventBusHolder.getBus().post(new TestEvent());
	}

	@Override
	public String toJsonString() {
		return toJson().toString();
	}
	
	@Override
	public JSONObject toJson() {
		JSONObject jo = new JSONObject();
		// Only the type key is written; unlike the other actions here, no "kIEn" enabled flag is
		// stored.
		jo.put("KEY_TYPE", "XSPLIT_TEST_ACTION");
		return jo;
	}

	@Override
	public void loadJson(String data) {
	}

	@Override
	public String getLegacyName() {
		// Yields "[XSPLIT Test] Testing Xsplit functionality".
		return "[" + getTitle() + "] " + getName2();
	}

	@Override
	public String getTitle() {
		return "XSPLIT Test";
	}

	@Override
	public String getName2() {
		return "Testing Xsplit functionality";
	}

	@Override
	public java.awt.Color getColor() {
		return ThemeColors.getBaseColor(18);
	}

	@Override
	public java.awt.Color getAltColor() {
		return ThemeColors.getAltColor(18);
	}

	@Override
	public boolean isEdit() {
		return false;
	}
	
	/**
	 * The row shows the title, then the fixed description in a rounded alt label. r and extra set
	 * the title's top-left and bottom-left corner radii.
	 */
	public HBox buildRow(int w, int marginTop, int marginBottom, int r, int extra) {
		final String base = Colors.fromFxColor(getColor());
		final String alt = Colors.fromFxColor(getAltColor());
		HBox root = new HBox(0);

		Label l1 = new Label(this.getTitle());
		l1.setStyle("-fx-background-color: " + base + ";-fx-background-radius: " + r + " 0 0 " + extra + "; -fx-pref-height: 36px;-fx-padding: 0 0 0 20;-fx-text-fill: #ffffff;");
		root.getChildren().add(l1);
		
		// The description sits in a pane rounded only on the right, inside its own label rounded
		// on all corners in the alt color.
		StackPane pane = new StackPane();
		pane.setStyle("-fx-background-color: " + base + ";\t-fx-pref-height: 36px;-fx-padding: 0 10 0 10;-fx-background-radius: 0 10 10 0;-fx-text-fill: #ffffff;");
		Label l2 = new Label(this.getName2());
		l2.setStyle("-fx-background-color: " + alt + ";-fx-background-radius: 10 10 10 10;-fx-padding: 4 20 4 20;-fx-text-fill: #ffffff;");
		// l2 is added to root and then to pane; JavaFX moves a node to its latest parent, so l2
		// ends up only inside pane.
		root.getChildren().add(l2);
		pane.getChildren().add(l2);
		root.getChildren().add(pane);
		// Margins are set on l1 and pane, the two nodes left in root.
		HBox.setMargin(l1, new Insets(marginTop, 0, marginBottom, 0));
		HBox.setMargin(pane, new Insets(marginTop, 0, marginBottom, 0));
		return root;
	};

	@Override
	public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {
		return this.buildRow(w, marginTop, marginBottom, r, extra);
	}
}
