/*
 * Configures an action that, when run, posts the stored source id wrapped in a TitleValue to the
 * shared event bus. Its settings are a scene name, a source name and a source id, saved to and
 * loaded from JSON and edited through a row with two combos. The scene combo lists the
 * controller's scenes; choosing one refills the source combo through populateItems, and choosing a
 * source copies its id and name back into this object. The combo fields are package-visible so the
 * handler classes can read them.
 */
package app.xsplit.action;

import app.core.actions.Action2;
import app.core.model4.StringMap;
import app.core.theme.ThemeSchemes.ThemeColors;
import app.util.Colors;
import app.util.EventBusHolder;
import app.value.holder.TitleValue;
import app.xsplit.XSplitScene;
import app.xsplit.SceneSource;
import app.xsplit.XSplitController;

import java.util.HashSet;

import javafx.geometry.Insets;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;

import org.json.JSONObject;

public class SourceVisibilityAction extends Action2 {
    /**
     * Holds the integer codes 0, 1, 4 and 5; the other XSplit actions in this package declare the
     * same set.
     */
    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
    }

    /**
     * Defaults shown until loadJson or the combo handlers replace them.
     */
    private String sceneName = "scene";
    private String sourceName = "source";
    private String sourceId = "id";

    /**
     * Built anew by each buildRow call; the handlers read these fields, so they refer to the most
     * recently built row.
     */
    ComboBox<XSplitScene> sourceCombo;
    ComboBox<SceneSource> sourceItemCombo;

    public SourceVisibilityAction() {
        setProperty("link_ref", "xsplit-set-source-visibility");
    }

    @Override
    public void execute(StringMap context) {
        // Only the source id is posted; sceneName and sourceName are not sent.
        TitleValue tv = new TitleValue(sourceId);
        EventBusHolder.getBus().post(tv);
    }

	@Override
	public String toJsonString() {
		return toJson().toString();
	}

	@Override
	public JSONObject toJson() {
		JSONObject jo = new JSONObject();
		jo.put("KEY_TYPE", "XSPLIT_SOURCE_SELECTION_ACTION");
		jo.put("kIEn", isEnabled());
		jo.put("KEY_SCENE_VALUE", this.sceneName);
		jo.put("KEY_SOURCE_VALUE", this.sourceName);
		jo.put("KEY_SOURCE_ID_VALUE", this.sourceId);
		return jo;
	}

	@Override
	public void loadJson(String data) {
		// Each key is read only if present, so a missing key keeps the current value; "kIEn" falls
		// back to true when its value is not a boolean.
		JSONObject jo = new JSONObject(data);
		if (jo.has("KEY_SCENE_VALUE"))
			this.sceneName = jo.getString("KEY_SCENE_VALUE");
		if (jo.has("KEY_SOURCE_VALUE"))
			this.sourceName = jo.getString("KEY_SOURCE_VALUE");
		if (jo.has("KEY_SOURCE_ID_VALUE"))
			this.sourceId = jo.getString("KEY_SOURCE_ID_VALUE");
		if (jo.has("kIEn")) {
			this.setEnabled(jo.optBoolean("kIEn", true));
		}
	}

	@Override
	public String getLegacyName() {
		// With scene Main and source Cam this yields "[XSplit Source Toggle] Scene: Main
		// Source: Cam".
		return "[" + getTitle() + "] " + getName2();
	}

	@Override
	public String toString() {
		return this.sourceName;
	}

	public void setSceneName(String sceneName) {
		this.sceneName = sceneName;
	}

	public String getSceneName() {
		return this.sceneName;
	}

	public void setSourceName(String sourceName) {
		this.sourceName = sourceName;
	}

	public String getSourceName() {
		return this.sourceName;
	}

	@Override
	public String getTitle() {
		return "XSplit Source Toggle";
	}

	@Override
	public String getName2() {
		return "Scene: " + this.sceneName + "     Source: " + this.sourceName;
	}

	@Override
	public java.awt.Color getColor() {
		return ThemeColors.getBaseColor(18);
	}

	@Override
	public java.awt.Color getAltColor() {
		return ThemeColors.getAltColor(18);
	}

	public void setSourceId(String id) {
		this.sourceId = id;
	}

	public String getSourceId() {
		return this.sourceId;
	}

	@Override
	public boolean isEdit() {
		return false;
	}
	
	
	/**
	 * Lays out the title label, the scene combo and the source combo side by side; the last pane
	 * rounds the right end of the row.
	 */
	public HBox buildRow(int w, int marginTop, int marginBottom, int r, int extra) {
		final String base = Colors.fromFxColor(getColor());
		final String alt = Colors.fromFxColor(getAltColor());
		HBox root = new HBox(0);
		
		Label l1 = new Label(this.getTitle());
		l1.setStyle("-fx-background-color: " + base + ";-fx-background-radius: " + r + " 0 0 " + extra + "; -fx-pref-height: 36px;-fx-padding: 0 0 0 20;-fx-text-fill: #ffffff;");
		root.getChildren().add(l1);
		
		StackPane pane = new StackPane();
		pane.setStyle("-fx-background-color: " + base + ";\t-fx-pref-height: 36px;-fx-padding: 0 10 0 10;-fx-background-radius: 0 0 0 0;-fx-text-fill: #ffffff;");
		
		sourceCombo = new ComboBox<>();
		sourceCombo.setStyle("-fx-background-color: " + alt + ";-fx-background-radius: 10 10 10 10;-fx-border-width: 0px;-fx-text-fill: #ffffff;-fx-font-size: 13px;");
		sourceCombo.setCellFactory(listView -> new SceneListCell(this, alt));
		sourceCombo.setOnAction(new SceneSelectionHandler(this));
		sourceCombo.getItems().addAll(XSplitController.getInstance().getScenes());
		// When the saved scene name is not found, a placeholder XSplitScene with id "emptyId"
		// carries the name, so the combo still shows the saved choice.
		XSplitScene scene = null;
		if(getSceneName()!=null) {
			scene = XSplitController.getInstance().findScene(getSceneName());
			if (null == scene) {
				scene = new XSplitScene("emptyId", getSceneName());
			}
			sourceCombo.setValue(scene);
		}
		pane.getChildren().add(sourceCombo);
		root.getChildren().add(pane);
		
		StackPane pane1 = new StackPane();
		pane1.setStyle("-fx-background-color: " + base + ";\t-fx-pref-height: 36px;-fx-padding: 0 10 0 10;-fx-background-radius: 0 10 10 0;-fx-text-fill: #ffffff;");
		sourceItemCombo = new ComboBox<>();
		sourceItemCombo.setStyle("-fx-background-color: " + alt + ";-fx-background-radius: 10 10 10 10;-fx-border-width: 0px;-fx-text-fill: #ffffff;-fx-font-size: 13px;");
		sourceItemCombo.setCellFactory(listView -> new SourceListCell(this, alt));
		sourceItemCombo.setOnAction(new SourceSelectionHandler(this));
		// The source is looked up by id, not by name; if there is no match, a placeholder
		// SceneSource built from the saved id and name keeps the saved selection visible.
		if(null!=scene) {
			populateItems(scene);

			SceneSource ss = scene.findSource(getSourceId());
			if (ss == null && getSourceId() != null && getSourceName() != null) {
			    ss = new SceneSource(getSourceId(), getSourceName());
			}
			if(ss!=null)
				sourceItemCombo.setValue(ss);
		}
		pane1.getChildren().add(sourceItemCombo);
		root.getChildren().add(pane1);
		// All three children get the same top and bottom margins so the parts of the row line up
		// vertically.
		HBox.setMargin(l1, new Insets(marginTop, 0, marginBottom, 0));
		HBox.setMargin(pane, new Insets(marginTop, 0, marginBottom, 0));
		HBox.setMargin(pane1, new Insets(marginTop, 0, marginBottom, 0));
		return root;
	};
	
	/**
	 * Clears first so the sources of a previously chosen scene never remain; with a null scene the
	 * list stays empty.
	 */
	protected void populateItems(XSplitScene scene) {
		sourceItemCombo.getItems().clear();
		if(null!=scene)	sourceItemCombo.getItems().addAll(scene.getSources());
	}

	@Override
	public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {
		return this.buildRow(w, marginTop, marginBottom, r, extra);
	}
}
