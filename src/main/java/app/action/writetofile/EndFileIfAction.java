/*
 * Action with no effect when run: execute is empty, and the only state it saves or loads is the
 * enabled flag. Its row is a single label showing the title, built once and then cached. It has no
 * toolbar node, and its name part is empty.
 */
package app.action.writetofile;

import app.core.actions.Action2;
import app.core.model4.StringMap;
import app.core.theme.ThemeSchemes;
import app.util.Colors;

import java.awt.Color;
import java.util.HashSet;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

import org.json.JSONObject;

public class EndFileIfAction extends Action2 {

	/**
	 * The same four fixed integer codes as the other action classes in this package.
	 */
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);

	}

	public EndFileIfAction() {
		super();

	}

	@Override
	public boolean isEdit() {
		return false;
	}

	@Override
	public String getType() {
		return "IF_FILE_END_ACTION";
	}

	@Override
	public void execute(StringMap states) {

	}

	/**
	 * Returns the json representation of the action.
	 * 
	 * @return <code>String</code> The json representation of the action.
	 */
	@Override
	public String toJsonString() {
		return toJson().toString();
	}

	@Override
	public JSONObject toJson() {

		JSONObject obj = new JSONObject();
		// Only the type and the enabled flag are written; loadJson reads back only the enabled
		// flag.
		obj.put("KEY_TYPE", "IF_FILE_END_ACTION");
		obj.put("kIEn", isEnabled());

		return obj;
	}

	/**
	 * Loads an action from json string.
	 * 
	 * @param theJson <code>String</code> A json string representing the action.
	 */
	@Override
	public void loadJson(String theJson) {

		JSONObject obj = new JSONObject(theJson);

		// A missing kIEn leaves the enabled flag unchanged.
		if (obj.has("kIEn")) {
			setEnabled(obj.optBoolean("kIEn", true));
		}

	}

	@Override
	public String getLegacyName() {
		// Because getName2 is empty, this always returns "[END FILE IF] " with a trailing space.
		return "[" + getTitle() + "] " + getName2();
	}

	@Override
	public String getTitle() {
		return "END FILE IF";
	}

	@Override
	public String getName2() {
		return "";
	}

	@Override
	public Color getColor() {

		return ThemeSchemes.colorAt(6);
	}

	@Override
	public Color getAltColor() {

		return ThemeSchemes.altColorAt(6);
	}

	public HBox buildRow(int w, int marginTop, int marginBottom, int r, int extra) {

		String color = Colors.fromFxColor(getColor());

		// Later calls return the cached row, ignoring the new arguments.
		if (row != null)
			return row;

		row = new HBox();

		Label mainLabel = new Label(getTitle());
		// Only the top-left corner is square; the other three are rounded by 10 pixels, whatever r
		// and extra are.
		mainLabel.setStyle("-fx-background-color: " + color + ";"
				+ "-fx-background-radius: 0 10 10 10; -fx-pref-height: 36px;-fx-padding: 0 20 0 20;-fx-text-fill: #ffffff;");

		row.getChildren().add(mainLabel);

		HBox.setMargin(mainLabel, new Insets(marginTop, 0, marginBottom, 0));

		return row;
	}

	@Override
	public Node getToolbarNode() {
		// Null means this action provides no toolbar control.
		return null;
	}

	@Override
	public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {

		return buildRow(w, marginTop, marginBottom, r, extra);
	}

}
