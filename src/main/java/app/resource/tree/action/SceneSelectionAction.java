/*
 * Defines an action that makes a stored Streamlabs Desktop scene active, and builds the row the
 * user picks it from. createPaneWithLink fills a combo box from StreamlabsController's scenes.
 * Choosing one runs SceneSelectionHandler, which stores it in the scene field. toJson saves that
 * field, loadJson restores it, and execute hands it to makeSceneActive.
 */
package app.resource.tree.action;

import app.core.actions.Action2;
import app.core.model4.StringMap;
import app.core.theme.ThemeSchemes;
import app.resource.tree.StreamlabsController;
import app.resource.tree.ResourceNode;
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

public class SceneSelectionAction extends Action2 {
	/**
	 * Filled once by the static block with four values and exposed publicly for membership tests;
	 * this class does not read it.
	 */
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();

	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);

	}

	/**
	 * Package-private so SceneSelectionHandler can read it; rebuilt on each buildSceneSelector
	 * call, so it refers to the latest box only.
	 */
	ComboBox<ResourceNode> sceneComboBox;

	/**
	 * Null until chosen or loaded; execute passes it to makeSceneActive unchecked, and getName2
	 * substitutes an error text.
	 */
	private ResourceNode scene = null;

	public SceneSelectionAction() {
		setProperty("link_ref", "sldesktop-set-scene");
	}

	@Override
	public void execute(StringMap parentGroup) {
		StreamlabsController.getInstance().makeSceneActive(scene);
	}

	@Override
	public String toJsonString() {
		return this.toJson().toString();
	}

	@Override
	public JSONObject toJson() {
		JSONObject action = new JSONObject();
		action.put("KEY_TYPE", "SLOBS_SCENE_SELECTION_ACTION");
		action.put("kIEn", isEnabled());

		if (scene != null) {
			// Omitted when no scene is set, so a reload keeps the current scene.
			action.put("KEY_SCENE_VALUE", scene.toJson());
		}
		return action;
	}

	@Override
	public void loadJson(String json) {
		JSONObject object = new JSONObject(json);
		if (object.has("KEY_SCENE_VALUE")) {
			// KEY_SCENE_VALUE is accepted both as a JSON string and as a nested object, each
			// decoded by its own ResourceNode factory; toJson writes the nested form.
			if (object.get("KEY_SCENE_VALUE") instanceof String) {
				scene = ResourceNode.fromJsonString(object.getString("KEY_SCENE_VALUE"));
			} else {
				scene = ResourceNode.fromJson(object.getJSONObject("KEY_SCENE_VALUE"));
			}
		}
		if (object.has("kIEn")) {
			// Present but non-boolean kIEn becomes true; an absent key leaves the enabled state
			// untouched.
			setEnabled(object.optBoolean("kIEn", true));
		}
	}

	@Override
	public String getLegacyName() {
		return "Change Streamlabs Desktop scene to " + getName2();
	}

	@Override
	public String getTitle() {
		return "Streamlabs Desktop Scene Selection";
	}

	@Override
	public String getName2() {
		// A placeholder instead of a failure keeps getLegacyName printable before any scene is
		// chosen.
		if (scene == null) {
			return "<ERROR scene not set>";
		}

		return scene.getName();
	}

	@Override
	public Color getColor() {
		return ThemeSchemes.ThemeColors.getColor(19);
	}

	@Override
	public Color getAltColor() {
		return ThemeSchemes.ThemeColors.getAltColor(19);
	}

	public void setScene(ResourceNode s) {
		this.scene = s;
	}

	public ResourceNode getScene() {
		return this.scene;
	}

	@Override
	public boolean isEdit() {
		return false;
	}

	public HBox buildSceneSelector(int x, int y, int upper, int lower, int r1, Hyperlink titlePlainText, int level) {
		setLevel(level);
		String color = Colors.fromFxColor(getColor());
		String altcolor = Colors.fromFxColor(getAltColor());

		HBox paneTexts = new HBox(0);

		Label titlePlain = new Label(getTitle());
		// With lower=10 and r1=10 the radius string is 10 0 0 10, rounding only the left corners
		// to join comboPane's right-rounded 0 10 10 0.
		titlePlain.setStyle("-fx-background-color: " + color
				+ ";-fx-background-radius: " + lower + " 0 0 " + r1
				+ "; -fx-pref-height: 36px;-fx-padding: 0 0 0 20;-fx-text-fill: #ffffff;");
		paneTexts.getChildren().add(titlePlain);

		StackPane comboPane = new StackPane();
		comboPane.setStyle("-fx-background-color: " + color
				+ ";\t-fx-pref-height: 36px;-fx-padding: 0 10 0 10;-fx-background-radius: 0 10 10 0;-fx-text-fill: #ffffff;");

		sceneComboBox = new ComboBox<>();

		sceneComboBox.setStyle("-fx-background-color: " + altcolor + ";"
				+ "-fx-background-radius: " + 10 + " " + 10 + " " + 10 + " " + 10 + ";"
				+ "-fx-border-width: 0px;"
				+ "-fx-text-fill: #ffffff;"
				+ "-fx-font-size: 13px;");

		sceneComboBox.setCellFactory(listView -> new SceneSelectionCell(SceneSelectionAction.this, altcolor));

		// The handler is attached before setValue below, so restoring the saved scene fires it
		// once and refreshes the link.
		sceneComboBox.setOnAction(new SceneSelectionHandler(this, titlePlainText));
		
		
		// Scenes are copied from the controller at build time; later changes need a rebuild to
		// show.
		sceneComboBox.getItems().addAll(StreamlabsController.getInstance().getScenes());

		// Set previous value
		if(getScene() != null) {
			sceneComboBox.setValue(getScene());
		}

		comboPane.getChildren().add(sceneComboBox);
		paneTexts.getChildren().add(comboPane);

		// Shared top margin y and bottom margin upper keep both children aligned.
		HBox.setMargin(titlePlain, new Insets(y, 0, upper, 0));
		HBox.setMargin(comboPane, new Insets(y, 0, upper, 0));

		return paneTexts;
	}

	@Override
	public Pane createPaneWithLink(int x, int y, int upper, int lower, int r1, Hyperlink titlePlainText, int level) {
		// Hooks this row into the inherited pane builder.
		return buildSceneSelector(x, y, upper, lower, r1, titlePlainText, level);
	}
}
