/*
 * Shows, hides or toggles one named source inside one named OBS scene, using a stored action code
 * (1 show, 2 hide, 3 toggle). At run time every visibility call picks its lookup path from whether
 * ObsManager reports a connection. The scene name, source name, code and enabled flag are saved
 * with toJson and restored with loadJson. Two editor panes set these fields: one uses dropdown
 * buttons that open SelectorStage pickers, the other uses inline combo boxes. Both cache into the
 * same row field, so whichever is built first is returned by both afterwards.
 */
package app.obs.action;

import app.core.actions.Action2;
import app.core.dialogs.Dialogs;
import app.core.model4.StringMap;
import app.core.theme.ThemeColors;
import app.core.ui.DropdownField;
import app.core.ui.DropdownListener;
import app.frames.Messages;
import app.frames.SelectorStage;
import app.obs2.ObsManager;
import app.obs2.SceneBase;
import app.obs.items.Scene2;
import app.obs.items.SceneItem;
import app.main.MainStage;
import app.util.Colors;
import app.util.ThreadUtils;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashSet;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.util.Callback;

import org.json.JSONObject;

public class ObsSourceVisibilityAction extends Action2 {

	/**
	 * Integer codes kept in a public static set, filled once by the static block below when the
	 * class loads; insertion order carries no meaning in a HashSet.
	 */
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();

	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(2);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}

	/**
	 * Scene and source are matched by name; both start empty and are stored and reloaded as plain
	 * strings.
	 */
	private String sceneName = "";
	private String sourceName = "";
	ComboBox<String> sourceBox;
	/**
	 * Created here as well as in createExtraPane, so dispose has an instance to clear even if that
	 * pane was never built; sourceBox and actionBox stay null until a pane builds them.
	 */
	ComboBox<String> sceneBox = new ComboBox<String>();
	ComboBox<String> actionBox;
	private DropdownField sceneButton;
	private DropdownField sourceButton;
	// 1 = show, 2 = hide, 3 = toggle
	private int action = 3;
	/**
	 * Caches the first pane built by createPaneWithLink or createExtraPane; both return it on
	 * later calls, so whichever runs first decides the layout seen by both.
	 */
	private HBox row;

	public ObsSourceVisibilityAction() {
		setProperty("link_ref", "obs-set-source-visibility");
	}

	/**
	 * Each box is checked for null because a given pane may never have been built; cell factories
	 * and items are dropped and the fields nulled before Action2 finishes its own disposal.
	 */
	@Override
	public void dispose() {
		if(sceneBox != null) {
			sceneBox.setCellFactory(null);
			sceneBox.getItems().clear();
			sceneBox = null;
		}
		if(sourceBox != null) {
			sourceBox.setCellFactory(null);
			sourceBox.getItems().clear();
			sourceBox = null;
		}
		if(actionBox != null) {
			actionBox.getItems().clear();
			actionBox = null;
		}
		super.dispose();
	}
	
	@Override
	public void execute(StringMap variables) {
		// Codes outside 1 to 3 fall through the switch and do nothing. While connected, each case
		// finds the scene, then the item by source name; otherwise it finds the source by name and
		// passes the scene name in.
		switch (action) {
		case 1:
			if (ObsManager.getInstance().isConnected()) {
				ObsManager.getInstance().findScene(sceneName).findSceneItem(sourceName).enable();
			} else {
				ObsManager.getInstance().findSourceOrScene(sourceName).setVisibility(sceneName, true);
			}
			break;
		case 2:
			if (ObsManager.getInstance().isConnected()) {
				ObsManager.getInstance().findScene(sceneName).findSceneItem(sourceName).disable();
			} else {
				ObsManager.getInstance().findSourceOrScene(sourceName).setVisibility(sceneName, false);
			}
			break;
		case 3:
			if (ObsManager.getInstance().isConnected()) {
				ObsManager.getInstance().findScene(sceneName).findSceneItem(sourceName).toggleVisibility();
			} else {
				ObsManager.getInstance().findSourceOrScene(sourceName).toggleVisibility(sceneName);
			}
			break;
		}
	}

	/**
	 * Forces the source visible here and hidden in onHide, ignoring the stored action code; both
	 * use the same connected and disconnected split as execute.
	 */
	@Override
	public void onShow() {
		if (ObsManager.getInstance().isConnected()) {
			ObsManager.getInstance().findScene(sceneName).findSceneItem(sourceName).enable();
		} else {
			ObsManager.getInstance().findSourceOrScene(sourceName).setVisibility(sceneName, true);
		}
	}

	@Override
	public void onHide() {
		if (ObsManager.getInstance().isConnected()) {
			ObsManager.getInstance().findScene(sceneName).findSceneItem(sourceName).disable();
		} else {
			ObsManager.getInstance().findSourceOrScene(sourceName).setVisibility(sceneName, false);
		}
	}

	@Override
	public String toJsonString() {
		return toJson().toString();
	}

	/**
	 * For scene "Main", source "Cam" and code 2 this gives KEY_TYPE OBS_SOURCE_SELECTION_ACTION,
	 * kIEn as the enabled flag, KEY_SCENE_VALUE "Main", KEY_SOURCE_VALUE "Cam" and kV 2.
	 */
	@Override
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		json.put("KEY_TYPE", "OBS_SOURCE_SELECTION_ACTION");
		json.put("kIEn", isEnabled());
		json.put("KEY_SCENE_VALUE", sceneName);
		json.put("KEY_SOURCE_VALUE", sourceName);
		json.put("kV", action);
		return json;
	}

	/**
	 * Reads only the keys present, so a missing key keeps the field's current value, and KEY_TYPE
	 * is not read back. getString and getInt throw if a key holds the wrong type, while kIEn falls
	 * back to true through optBoolean.
	 */
	@Override
	public void loadJson(String jsonString) {
		JSONObject json = new JSONObject(jsonString);
		if (json.has("KEY_SCENE_VALUE"))
			sceneName = json.getString("KEY_SCENE_VALUE");
		if (json.has("KEY_SOURCE_VALUE"))
			sourceName = json.getString("KEY_SOURCE_VALUE");
		if (json.has("kV"))
			action = json.getInt("kV");
		if (json.has("kIEn"))
			setEnabled(json.optBoolean("kIEn", true));
	}

	/**
	 * For scene "Main" and source "Cam" this gives "[OBS Source Toggle] Scene: Main     Source:
	 * Cam".
	 */
	@Override
	public String getLegacyName() {
		return "[" + getTitle() + "] " + getName2();
	}

	public void setSceneName(String name) {
		this.sceneName = name;
	}

	public void setSourceName(String name) {
		this.sourceName = name;
	}

	public String getSceneName() {
		return sceneName;
	}

	public void setAction(int action) {
		this.action = action;
	}

	@Override
	public String getTitle() {
		return "OBS Source Toggle";
	}

	@Override
	public String getName2() {
		return "Scene: " + sceneName + "     Source: " + sourceName;
	}

	@Override
	public Color getColor() {
		return ThemeColors.getColor(9);
	}

	@Override
	public Color getAltColor() {
		return ThemeColors.getAltColor(9);
	}

	@Override
	public boolean isEdit() {
		return false;
	}

	/**
	 * setLevel and the colour strings run before the cache check, so the level updates even when
	 * the cached row is returned, but margins are applied only on the first build. The row is
	 * action combo, scene label, scene dropdown, source label and source dropdown, rounded only at
	 * its left and right ends.
	 */
	@Override
	public Pane createPaneWithLink(int linkX, int linkTopM, int linkBottomM, int linkW, int linkH, Hyperlink link,
			int alignment) {
		this.setLevel(alignment);
		String mainColor = Colors.fromFxColor(getColor());
		final String altColor = Colors.fromFxColor(getAltColor());
		if (row != null)
			return row;
		row = new HBox(0);
		StackPane boxTrigger = new StackPane();
		boxTrigger.setStyle("-fx-background-color: " + mainColor
				+ ";\t-fx-pref-height: 36px;-fx-padding: 0 10 0 10;-fx-background-radius: 10 0 0 10;-fx-text-fill: #ffffff;");
		actionBox = new ComboBox<String>();
		actionBox.setStyle("-fx-background-color: " + altColor + ";"
				+ "-fx-background-radius: 10 10 10 10;-fx-border-width: 0px;-fx-text-fill: #ffffff;-fx-font-size: 13px;");
		actionBox.setCellFactory(new Callback<ListView<String>, ListCell<String>>() {
			@Override
			public ListCell<String> call(ListView<String> param) {
				final ListCell<String> cell = new ListCell<String>() {
					@Override
					protected void updateItem(String item, boolean empty) {
						super.updateItem(item, empty);
						if (item != null && !empty) {
							setText(item);
							setStyle("-fx-background-color: " + altColor + ";");
						} else {
							setText(null);
							setStyle(null);
						}
					}
				};
				return cell;
			}
		});
		// Maps the chosen localized label back to a code; an unmatched label becomes 1 through
		// actionFromLabel.
		actionBox.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				setAction(actionFromLabel(actionBox.getValue()));
			}
		});
		actionBox.getItems().add(Messages.getMessage("General.show"));
		actionBox.getItems().add(Messages.getMessage("General.hide"));
		actionBox.getItems().add(Messages.getMessage("General_toggle"));
		// Selects the label for the stored code; for codes 1 to 3 the action handler above maps it
		// straight back to the same code.
		actionBox.setValue(labelForAction(action));
		boxTrigger.getChildren().add(actionBox);
		row.getChildren().add(boxTrigger);

		Label labelScene = new Label(Messages.getMessage("ObsSourceVisibilityAction.scene_prefix"));
		labelScene.setStyle("-fx-background-color: " + mainColor
				+ ";-fx-background-radius: 0 0 0 0; -fx-pref-height: 36px;-fx-padding: 0 0 0 0;-fx-text-fill: #ffffff;");
		row.getChildren().add(labelScene);

		StackPane boxScene = new StackPane();
		boxScene.setStyle("-fx-background-color: " + mainColor
				+ ";\t-fx-pref-height: 36px;-fx-padding: 0 10 0 10;-fx-background-radius: 0 0 0 0;-fx-text-fill: #ffffff;");

		// The dropdown buttons open SelectorStage pickers instead of listing items inline; their
		// text comes from the stored names here and later from the picker callbacks and
		// refreshSceneButton.
		sceneButton = new DropdownField(new DropdownListener() {
			@Override
			public void onClick(DropdownField sender) {
				openScenePicker();
			}
		});
		sceneButton.setColors(altColor, mainColor);
		sceneButton.setDisplayText(sceneName);
		boxScene.getChildren().add(sceneButton);
		row.getChildren().add(boxScene);

		Label labelSource = new Label(Messages.getMessage("ObsSourceToggleAction.label_source"));
		labelSource.setStyle("-fx-background-color: " + mainColor
				+ ";-fx-background-radius: 0 0 0 0; -fx-pref-height: 36px;-fx-padding: 0 0 0 0;-fx-text-fill: #ffffff;");
		row.getChildren().add(labelSource);

		StackPane boxSource = new StackPane();
		boxSource.setStyle("-fx-background-color: " + mainColor
				+ ";\t-fx-pref-height: 36px;-fx-padding: 0 10 0 10;-fx-background-radius: 0 10 10 0;-fx-text-fill: #ffffff;");

		sourceButton = new DropdownField(new DropdownListener() {
			@Override
			public void onClick(DropdownField sender) {
				openSourcePicker();
			}
		});
		sourceButton.setColors(altColor, mainColor);
		sourceButton.setDisplayText(sourceName);
		boxSource.getChildren().add(sourceButton);
		row.getChildren().add(boxSource);

		HBox.setMargin(boxTrigger, new Insets(linkTopM, 0, linkBottomM, 0));
		HBox.setMargin(labelScene, new Insets(linkTopM, 0, linkBottomM, 0));
		HBox.setMargin(labelSource, new Insets(linkTopM, 0, linkBottomM, 0));
		HBox.setMargin(boxScene, new Insets(linkTopM, 0, linkBottomM, 0));
		HBox.setMargin(boxSource, new Insets(linkTopM, 0, linkBottomM, 0));
		return row;
	}

	/**
	 * Builds the combo-box variant: the scene combo is filled from ObsManager's scene names, the
	 * source combo by refreshSources for the stored scene. It shares the row cache with
	 * createPaneWithLink, so it returns that pane unchanged if that one was built first.
	 */
	@Override
	public Pane createExtraPane() {
		String mainColor = Colors.fromFxColor(getColor());
		final String altColor = Colors.fromFxColor(getAltColor());
		if (row != null)
			return row;
		row = new HBox(0);
		Label labelScene = new Label(Messages.getMessage("ObsSourceVisibilityAction.hold_scene_prefix"));
		labelScene.setStyle("-fx-background-color: " + mainColor
				+ ";-fx-background-radius: 10 0 0 10; -fx-pref-height: 36px;-fx-padding: 0 0 0 20;-fx-text-fill: #ffffff;");
		row.getChildren().add(labelScene);

		StackPane boxScene = new StackPane();
		boxScene.setStyle("-fx-background-color: " + mainColor
				+ ";\t-fx-pref-height: 36px;-fx-padding: 0 10 0 10;-fx-background-radius: 0 0 0 0;-fx-text-fill: #ffffff;");
		sceneBox = new ComboBox<String>();
		sceneBox.setStyle("-fx-background-color: " + altColor + ";"
				+ "-fx-background-radius: 10 10 10 10;-fx-border-width: 0px;-fx-text-fill: #ffffff;-fx-font-size: 13px;");
		sceneBox.setCellFactory(new Callback<ListView<String>, ListCell<String>>() {
			@Override
			public ListCell<String> call(ListView<String> param) {
				final ListCell<String> cell = new ListCell<String>() {
					@Override
					protected void updateItem(String item, boolean empty) {
						super.updateItem(item, empty);
						if (item != null && !empty) {
							setText(item);
							setStyle("-fx-background-color: " + altColor + ";");
						} else {
							setText(null);
							setStyle(null);
						}
					}
				};
				return cell;
			}
		});
		// Skips the placeholder message entry. Otherwise a new scene clears the stored and shown
		// source, since the old source may not belong to it, then refills the sources from that
		// scene and calls updateLink.
		sceneBox.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				if (sceneBox.getValue()
						.equalsIgnoreCase(Messages.getMessage("LogicIfAction.error_no_list_obs"))) {
					return;
				}
				setSceneName(sceneBox.getValue());
				setSourceName("");
				sourceBox.setValue("");
				refreshSources();
				updateLink(link);
			}
 
		});
		// The stored name is shown as the value whether or not it appears among the scene names
		// added next.
		sceneBox.setValue(sceneName);
		sceneBox.getItems().addAll(ObsManager.getInstance().getSceneNames());
		boxScene.getChildren().add(sceneBox);
		row.getChildren().add(boxScene);

		Label labelSource = new Label(Messages.getMessage("ObsSourceToggleAction.label_source"));
		labelSource.setStyle("-fx-background-color: " + mainColor
				+ ";-fx-background-radius: 0 0 0 0; -fx-pref-height: 36px;-fx-padding: 0 0 0 0;-fx-text-fill: #ffffff;");
		row.getChildren().add(labelSource);

		StackPane boxSource = new StackPane();
		boxSource.setStyle("-fx-background-color: " + mainColor
				+ ";\t-fx-pref-height: 36px;-fx-padding: 0 10 0 10;-fx-background-radius: 0 10 10 0;-fx-text-fill: #ffffff;");
		sourceBox = new ComboBox<String>();
		sourceBox.setStyle("-fx-background-color: " + altColor + ";"
				+ "-fx-background-radius: 10 10 10 10;-fx-border-width: 0px;-fx-text-fill: #ffffff;-fx-font-size: 13px;");
		sourceBox.setCellFactory(new Callback<ListView<String>, ListCell<String>>() {
			@Override
			public ListCell<String> call(ListView<String> param) {
				final ListCell<String> cell = new ListCell<String>() {
					@Override
					protected void updateItem(String item, boolean empty) {
						super.updateItem(item, empty);
						if (item != null && !empty) {
							setText(item);
							setStyle("-fx-background-color: " + altColor + ";");
						} else {
							setText(null);
							setStyle(null);
						}
					}
				};
				return cell;
			}
		});
		sourceBox.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				setSourceName(sourceBox.getValue());
				updateLink(link);
			}

		});
		// refreshSources fills sourceBox, so it must run after the box is created above and before
		// the stored source is set as its value.
		refreshSources();
		sourceBox.setValue(sourceName);
		boxSource.getChildren().add(sourceBox);
		row.getChildren().add(boxSource);
		return row;
	}

	/**
	 * Needs sourceBox to exist, so it is only usable after createExtraPane has built it. Scenes
	 * match sceneName ignoring case; when connected only Scene2 instances contribute their scene
	 * items' source names, otherwise each match's own source names are used. Entries from every
	 * matching scene are appended, and an unmatched name leaves the list empty.
	 */
	protected void refreshSources() {
		sourceBox.getItems().clear();
		for (SceneBase scene : ObsManager.getInstance().getScenes()) {
			if (scene.getName().equalsIgnoreCase(sceneName)) {
				if (ObsManager.getInstance().isConnected()) {
					if (scene instanceof Scene2) {
						for (SceneItem item : ((Scene2) scene).getSceneItems()) {
							sourceBox.getItems().add(item.getSourceName());
						}
					}
				} else {
					for (String sourceName : scene.getSourceNames()) {
						sourceBox.getItems().add(sourceName);
					}
				}
			}
		}
	}

	/**
	 * Returns null for codes other than 1 to 3.
	 */
	private String labelForAction(int a) {
		switch (a) {
		case 1:
			return Messages.getMessage("General.show");
		case 2:
			return Messages.getMessage("General.hide");
		case 3:
			return Messages.getMessage("General_toggle");
		}
		return null;
	}

	/**
	 * Compares ignoring case against the localized labels, so the text shown for General.hide
	 * gives 2; a null or unknown label defaults to 1, which is show.
	 */
	public int actionFromLabel(String label) {
		if (Messages.getMessage("General.show").equalsIgnoreCase(label))
			return 1;
		if (Messages.getMessage("General.hide").equalsIgnoreCase(label))
			return 2;
		if (Messages.getMessage("General_toggle").equalsIgnoreCase(label))
			return 3;
		return 1;
	}

	/**
	 * With no scene names known it shows an info dialog and stops. The callback stores the scene,
	 * updates the button and clears the source everywhere it is shown; sourceBox exists only after
	 * createExtraPane and sourceButton only after createPaneWithLink, hence the null checks.
	 */
	final void openScenePicker() {
		if (ObsManager.getInstance().getSceneNames().size() < 1) {
			Dialogs.showInfo(Messages.getMessage("Obs.error_option_dropdown_listboxes_not_connected"));
			return;
		}

		String mainColor = Colors.fromFxColor(ThemeColors.getColor(9));
		String altColor = Colors.fromFxColor(ThemeColors.getAltColor(9));

		SelectorStage stage = new SelectorStage(400, 200, mainColor, altColor, ObsManager.getInstance().getSceneNames(),
				value -> {
					setSceneName(value);
					sceneButton.setDisplayText(value);

					setSourceName(""); // clear current selection
					if (sourceBox != null) {
						sourceBox.setValue("");
					}
					if (sourceButton != null) {
						sourceButton.setDisplayText("");
					}
				});
		ThreadUtils.positionRelativeTo(stage, 400, 400, sceneButton);
		// initOwner must come before show, since JavaFX rejects it on a stage that is already
		// showing.
		stage.initOwner(MainStage.instance);
		stage.show();
	}

	/**
	 * Checks only that some scene names exist, not that the chosen scene has items, so the picker
	 * can open with an empty list. The list is built the same way as in refreshSources but into a
	 * new list, so it works without sourceBox.
	 */
	protected void openSourcePicker() {
		if (ObsManager.getInstance().getSceneNames().size() < 1) {
			Dialogs.showInfo(Messages.getMessage("Obs.error_option_dropdown_listboxes_not_connected"));
			return;
		}

		// Build list of items in selected scene
		ArrayList<String> itemNames = new ArrayList<String>();
		for (SceneBase scene : ObsManager.getInstance().getScenes()) {
			if (scene.getName().equalsIgnoreCase(sceneName)) {
				if (ObsManager.getInstance().isConnected()) {
					if (scene instanceof Scene2) {
						for (SceneItem item : ((Scene2) scene).getSceneItems()) {
							itemNames.add(item.getSourceName());
						}
					}
				} else {
					for (String sourceName : scene.getSourceNames()) {
						itemNames.add(sourceName);
					}
				}
			}
		}

		String mainColor = Colors.fromFxColor(ThemeColors.getColor(9));
		String altColor = Colors.fromFxColor(ThemeColors.getAltColor(9));

		SelectorStage stage = new SelectorStage(400, 200, mainColor, altColor, itemNames, value -> {
			setSourceName(value);
			sourceButton.setDisplayText(value);
		});
		ThreadUtils.positionRelativeTo(stage, 400, 400, sourceButton);
		stage.initOwner(MainStage.instance);
		stage.show();
	}

	/**
	 * The null check covers the case where createExtraPane or no pane was built, since only
	 * createPaneWithLink creates sceneButton.
	 */
	public void refreshSceneButton() {
		if (sceneButton != null) {
			sceneButton.setDisplayText(getSceneName());
		}
	}

}
