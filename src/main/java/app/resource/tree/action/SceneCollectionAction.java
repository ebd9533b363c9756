/*
 * Defines an action that switches Streamlabs Desktop to a stored scene collection, and builds the
 * row the user picks it from. createPaneWithLink builds a title label and a combo box filled from
 * StreamlabsController's collections. Picking an entry runs SceneCollectionHandler, which writes
 * the choice back into sceneCollection. That one field is saved by toJson, restored by loadJson
 * and passed to loadCollection when execute runs, so the combo box, persistence and execution meet
 * only through it.
 */
package app.resource.tree.action;

import app.core.actions.Action2;
import app.core.model4.StringMap;
import app.core.theme.ThemeSchemes;
import app.resource.tree.StreamlabsController;
import app.resource.tree.ResourceRef;
import app.util.Colors;

import java.awt.Color;
import java.util.HashSet;

import javafx.geometry.Insets;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;

import org.json.JSONObject;

public class SceneCollectionAction extends Action2 {
	/**
	 * Filled once by the static block with four values and exposed publicly so callers can test
	 * membership; nothing in this class reads it.
	 */
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();

	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}

	/**
	 * Package-private so SceneCollectionHandler can read the current value; each call to
	 * buildSceneCollectionSelector replaces it, so it points at the most recently built box only.
	 */
	ComboBox<ResourceRef> sceneCollectionComboBox;

	/**
	 * Null until a collection is chosen or loaded; execute passes it to loadCollection unchecked,
	 * and getName2 shows an error text while it stays null.
	 */
	private ResourceRef sceneCollection = null;

	public SceneCollectionAction() {
		// Each new instance starts with the same link_ref string.
		setProperty("link_ref", "sldesktop-set-scene-collection");
	}

	@Override
	public void execute(StringMap parentGroup) {
		StreamlabsController.getInstance().loadCollection(sceneCollection);
	}

	@Override
	public String toJsonString() {
		return this.toJson().toString();
	}

	@Override
	public JSONObject toJson() {
		JSONObject action = new JSONObject();
		action.put("KEY_TYPE", "SLOBS_SCENE_COLLECTION_ACTION");
		action.put("kIEn", isEnabled());

		// kSC is left out when nothing is selected, so loading that JSON back leaves
		// sceneCollection as it already was.
		if (sceneCollection != null) {
			action.put("kSC", sceneCollection.toJson());
		}
		return action;
	}

	@Override
	public void loadJson(String json) {
		JSONObject object = new JSONObject(json);
		// Each key is read only when present, so missing keys keep the current state; kIEn falls
		// back to true when it is present but cannot be read as a boolean.
		if (object.has("kSC")) {
			sceneCollection = ResourceRef.fromJson(object.getJSONObject("kSC"));
		}
		if (object.has("kIEn")) {
			setEnabled(object.optBoolean("kIEn", true));
		}
	}

	@Override
	public String getLegacyName() {
		return "Change Streamlabs Desktop Scene Collection to " + getName2();
	}

	@Override
	public String getTitle() {
		return "Streamlabs Desktop Set Scene Collection";
	}

	@Override
	public String getName2() {
		// Returns a visible placeholder instead of failing when nothing is set; getLegacyName
		// embeds whatever this returns.
		if (sceneCollection == null) {
			return "<ERROR scene collection not set>";
		}
		return sceneCollection.getName();
	}

	@Override
	public Color getColor() {
		return ThemeSchemes.ThemeColors.getColor(19);
	}

	@Override
	public Color getAltColor() {
		return ThemeSchemes.ThemeColors.getAltColor(19);
	}

	public void setSceneCollection(ResourceRef s) {
		this.sceneCollection = s;
	}

	public ResourceRef getSceneCollection() {
		return this.sceneCollection;
	}

	@Override
	public boolean isEdit() {
		return false;
	}

	public HBox buildSceneCollectionSelector(int x, int y, int upper, int lower, int r1, Hyperlink titlePlainText, int level) {
		setLevel(level);
		String color = Colors.fromFxColor(getColor());
		String altcolor = Colors.fromFxColor(getAltColor());

		HBox paneTexts = new HBox(0);

		Label titlePlain = new Label(getTitle());
		// Radii run top-left, top-right, bottom-right, bottom-left, so lower=10 and r1=10 give 10
		// 0 0 10 and round only the left side; comboPane rounds only the right, so the two read as
		// one shape.
		titlePlain.setStyle("-fx-background-color: " + color
				+ ";-fx-background-radius: " + lower + " 0 0 " + r1
				+ "; -fx-pref-height: 36px;-fx-padding: 0 0 0 20;-fx-text-fill: #ffffff;");
		paneTexts.getChildren().add(titlePlain);

		StackPane comboPane = new StackPane();
		comboPane.setStyle("-fx-background-color: " + color
				+ ";\t-fx-pref-height: 36px;-fx-padding: 0 10 0 10;-fx-background-radius: 0 10 10 0;-fx-text-fill: #ffffff;");

		sceneCollectionComboBox = new ComboBox<>();
		sceneCollectionComboBox.setStyle("-fx-background-color: " + altcolor + ";"
				+ "-fx-background-radius: " + 10 + " " + 10 + " " + 10 + " " + 10 + ";"
				+ "-fx-border-width: 0px;"
				+ "-fx-text-fill: #ffffff;"
				+ "-fx-font-size: 13px;");

		// Cells use the alternate color so the dropdown entries match the box's own background.
		sceneCollectionComboBox.setCellFactory(listView -> new SceneCollectionCell(SceneCollectionAction.this, altcolor));

		// Attached before the previous value is set below, so that setValue also fires the
		// handler, which stores the same collection again and refreshes the link.
		sceneCollectionComboBox.setOnAction(new SceneCollectionHandler(this, titlePlainText));
		
		// A snapshot taken at build time; collections the controller gains later appear only after
		// the row is rebuilt.
		sceneCollectionComboBox.getItems().addAll(StreamlabsController.getInstance().getCollections());

		// Set previous value
		if(getSceneCollection() != null) {
			sceneCollectionComboBox.setValue(getSceneCollection());
		}

		comboPane.getChildren().add(sceneCollectionComboBox);
		paneTexts.getChildren().add(comboPane);

		// Both children get top margin y and bottom margin upper so they line up vertically in the
		// row.
		HBox.setMargin(titlePlain, new Insets(y, 0, upper, 0));
		HBox.setMargin(comboPane, new Insets(y, 0, upper, 0));

		return paneTexts;
	}

	@Override
	public Pane createPaneWithLink(int x, int y, int upper, int lower, int r1, Hyperlink titlePlainText, int level) {
		// Delegates so the inherited pane hook returns this selector row.
		return buildSceneCollectionSelector(x, y, upper, lower, r1, titlePlainText, level);
	}
}
