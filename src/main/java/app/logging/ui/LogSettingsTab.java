/*
 * Builds a fixed-width side panel whose controls write logging settings straight into the shared
 * Logger and Pref instances as the user changes them. The level and size combo boxes set the value
 * and save Logger settings on every selection change. The plugin combo box lists one CheckBox per
 * plugin; each box stores its plugin id and name as JSON in its user data, which
 * updatePluginPromptText reads to summarise the choice in the prompt text. The section check boxes
 * enable or disable logger tags by their label text, and the "All" box drives every other box
 * through setAllSectionsSelected, which scans sectionsBox. attachPopupFilter installs a mouse
 * filter, at most once per popup window, that toggles a check box when a click lands anywhere
 * inside it.
 */
package app.logging.ui;

import app.core.log.LogLevel;
import app.core.log.Logger;
import app.core.model4.ChoiceItem;
import app.core.model4.DocWindow;
import app.core.theme.ThemeManager;
import app.core.ui.MessageDialog;
import app.core.utilities.Pref;
import app.frames.Messages;
import app.logging.ui.events.RefreshLogEvent;
import app.main.UpgradePanel;
import app.plugin.Plugin;
import app.plugin.PluginManager;
import app.util.OsUtils;
import app.util.EventBusHolder;
import app.util.MouseUtils;
import app.util.StageControls;

import java.util.ArrayList;
import java.util.List;

import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.PopupControl;
import javafx.scene.control.ScrollPane;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.json.JSONObject;

/**
	Left side panel for the log view to configure log settings.
**/
public class LogSettingsTab extends UpgradePanel
{
	//================================================================================================================
	// Variable Pointers.

	private ComboBox<LogLevel> logLevelBox;
	private ComboBox<ChoiceItem> logSizeBox;
	private ComboBox<CheckBox> pluginBox;
	/**
	 * Filled once in the constructor; setAllSectionsSelected relies on each row being an HBox
	 * whose first child is its Label or CheckBox.
	 */
	private VBox sectionsBox = null;

	//================================================================================================================
	// Constructor.

	/**
		Class Constructor.
	**/
	public LogSettingsTab()
	{
		//Call parent constructor.
		super();

		VBox mainContainer = new VBox();
		mainContainer.getStyleClass().add("panel");
		mainContainer.setStyle(ThemeManager.getInstance().getPaletteDescription());

		this.getStyleClass().add("generalTabBackground");
		this.setStyle(ThemeManager.getInstance().getPaletteDescription());
		// Setting pref, max and min to the same 270 pins the panel width so the layout cannot
		// stretch or squeeze it.
		this.setPrefWidth(270);
		this.setMaxWidth(270);
		this.setMinWidth(270);

		HBox titleBox = new HBox();
		VBox.setMargin(titleBox, new Insets(0, 0, 8, 5));

		Label titleLabel = new Label("Logging Settings");
		titleLabel.getStyleClass().add("panelSubTitle");
		titleLabel.setStyle(ThemeManager.getInstance().getPaletteDescription());
		titleBox.getChildren().add(titleLabel);

		Label docsLabel = new Label("?");
		DocWindow docWindow = new DocWindow();
		docWindow.setTitle("Logging Info");
		docWindow.setBody(Messages.getMessage("Logs.explain_text"));
		docWindow.setDocUrl("");

		StageControls.setNodeHeight(docsLabel, 24);
		StageControls.setNodeWidth(docsLabel, 24);
		HBox.setMargin(docsLabel, new Insets(16, 0, 0, 10));
		docsLabel.setStyle("-fx-background-color: #484848; -fx-text-fill: #ffffff; -fx-background-radius: 12px; ");
		docsLabel.setAlignment(Pos.CENTER);
		docsLabel.setOnMouseEntered(mouseEvent -> {
			// The dialog opens only while nothing holds the doc window, so repeated enter events
			// do not stack dialogs; retain is called after show so a later exit can balance it.
			if (docWindow.getRefCount() < 1)
			{
				MessageDialog messageDialog = new MessageDialog(docWindow, MouseUtils.getMouseX(), MouseUtils.getMouseY(), 150);
				docWindow.setStage(messageDialog);
				messageDialog.show();
				docWindow.retain();
			}
		});
		docsLabel.setOnMouseExited(mouseEvent -> {
			// Release comes before the count check, so the exit that balances the retain from the
			// enter handler is the one that closes the window.
			docWindow.release();
			if (docWindow.getRefCount() < 1)
			{
				docWindow.close();
			}
		});
		titleBox.getChildren().add(docsLabel);

		mainContainer.getChildren().add(titleBox);

		Label levelLabel = new Label(Messages.getMessage("LogInfoView.current_log_level"));
		levelLabel.setStyle("-fx-text-fill: white; -fx-font-family: 'Poppins'; -fx-font-size: 9pt;");
		levelLabel.setWrapText(true);
		VBox.setMargin(levelLabel, new Insets(20, 15, 10, 15));
		mainContainer.getChildren().add(levelLabel);

		this.logLevelBox = new ComboBox<>();
		this.logLevelBox.getStyleClass().add("StandardComboBox");
		this.logLevelBox.setPrefWidth(180);
		this.logLevelBox.setMaxWidth(180);
		this.logLevelBox.setMinWidth(180);
		this.logLevelBox.getItems().add(LogLevel.LOG_LEVEL_NONE);
		this.logLevelBox.getItems().add(LogLevel.LOG_LEVEL_ERRORS_ONLY);
		this.logLevelBox.getItems().add(LogLevel.LOG_LEVEL_ALL);

		// The debugger-only level is offered only when dev tools are enabled.
		if (Pref.getInstance().isDevToolsEnabled())
		{
			this.logLevelBox.getItems().add(LogLevel.LOG_LEVEL_DEBUGGER_ONLY);
		}
		// The listener is registered before setValue below, so setting the current level at
		// construction already runs setLevel and saveSettings once.
		this.logLevelBox.getSelectionModel().selectedItemProperty().addListener((observableValue, oldLevel, newLevel) -> {
			//Set the logger to our new level.
			Logger.getInstance().setLevel(newLevel);
			Logger.getInstance().saveSettings();
		});

		this.logLevelBox.setValue(Logger.getInstance().getLevel());
		VBox.setMargin(this.logLevelBox, new Insets(0, 15, 4, 15));
		mainContainer.getChildren().add(this.logLevelBox);

		// Each ChoiceItem id is the value handed to setMaxLogSize; the current size is matched
		// back to one of these three ids with findById.
		ArrayList<ChoiceItem> logSizes = new ArrayList<>();
		logSizes.add(new ChoiceItem(400000, Messages.getMessage("Logs.size_normal")));
		logSizes.add(new ChoiceItem(1000000, Messages.getMessage("Logs.size_big")));
		logSizes.add(new ChoiceItem(2000000, Messages.getMessage("Logs.size_huge")));

		Label sizeLabel = new Label(Messages.getMessage("LogInfoView.current_log_size"));
		sizeLabel.setStyle("-fx-text-fill: white; -fx-font-family: 'Poppins'; -fx-font-size: 9pt;");
		sizeLabel.setWrapText(true);
		StageControls.setNodeWidth(sizeLabel, 180);
		VBox.setMargin(sizeLabel, new Insets(20, 15, 10, 15));

		mainContainer.getChildren().add(sizeLabel);

		this.logSizeBox = new ComboBox<>();
		this.logSizeBox.getStyleClass().add("StandardComboBox");
		this.logSizeBox.setPrefWidth(180);
		this.logSizeBox.setMaxWidth(180);
		this.logSizeBox.setMinWidth(180);
		this.logSizeBox.getItems().addAll(logSizes);
		this.logSizeBox.getSelectionModel().selectedItemProperty().addListener((observableValue, oldSize, newSize) -> {
			Logger.getInstance().setMaxLogSize(newSize.getId());
			Logger.getInstance().saveSettings();
		});
		// As with the level box, the listener is already attached, so this initial selection
		// writes the size back and saves the settings.
		this.logSizeBox.setValue(ChoiceItem.findById(Logger.getInstance().getMaxLogSize(), logSizes));

		VBox.setMargin(this.logSizeBox, new Insets(0, 15, 4, 15));
		mainContainer.getChildren().add(this.logSizeBox);

		Label pluginLabel = new Label(Messages.getMessage("LogInfoView.current_log_plugins"));
		pluginLabel.setStyle("-fx-text-fill: white; -fx-font-family: 'Poppins'; -fx-font-size: 9pt;");
		pluginLabel.setWrapText(true);
		StageControls.setNodeWidth(pluginLabel, 180);
		VBox.setMargin(pluginLabel, new Insets(20, 15, 10, 15));

		mainContainer.getChildren().add(pluginLabel);

		this.pluginBox = new ComboBox<>();
		this.pluginBox.getStyleClass().add("StandardComboBox");
		this.pluginBox.setPrefWidth(180);
		this.pluginBox.setMaxWidth(180);
		this.pluginBox.setMinWidth(180);
		//Create the custom cell factory to handle these.
		this.pluginBox.setCellFactory(param -> {
			//Get rid of the selection model so it can't do anything on the list view.
			param.setSelectionModel(new NoSelectionModel<>());
			// Each cell gets this panel so it can call back into it.
			return new PluginCell(this);
		});

		for (Plugin plugin : PluginManager.getInstance().getPlugins())
		{
			CheckBox box = new CheckBox(plugin.getName());
			// The action writes Pref before refreshing the prompt, because updatePluginPromptText
			// reads the allowed state from Pref, not from the check boxes.
			box.setOnAction(actionEvent -> {
				Logger.getInstance().logInfo("System", "Changing plugin logging for " + plugin.getName() + " -> " + box.isSelected());

				Pref.getInstance().setPluginAllowLog(plugin.getSanitizedId(), box.isSelected());

				//Update the prompt text...
				updatePluginPromptText();

				//Have the logs reload their plugin log tags.
				Logger.getInstance().refreshPluginLogTags();

				actionEvent.consume();
			});

			// This JSON is the only place updatePluginPromptText finds a plugin's id and display
			// name.
			JSONObject data = new JSONObject();
			data.put("id", plugin.getSanitizedId());
			data.put("name", plugin.getName());

			box.setUserData(data.toString());

			// Set after the action handler is attached; setSelected does not fire the action, so
			// loading the stored state does not write Pref again or log a change.
			box.setSelected(Pref.getInstance().isPluginAllowLog(plugin.getSanitizedId()));

			this.pluginBox.getItems().add(box);
		}
		// Run once after the loop so the prompt reflects every plugin; the action handler keeps it
		// current afterwards.
		updatePluginPromptText();
		VBox.setMargin(this.pluginBox, new Insets(0, 15, 4, 15));
		mainContainer.getChildren().add(this.pluginBox);

		Label sectionLabel = new Label(Messages.getMessage("Logs.label_log_sections"));
		sectionLabel.setStyle("-fx-text-fill: white; -fx-font-family: 'Poppins'; -fx-font-size: 9pt;");
		sectionLabel.setWrapText(true);
		StageControls.setNodeWidth(sectionLabel, 180);
		VBox.setMargin(sectionLabel, new Insets(20, 15, 10, 15));

		mainContainer.getChildren().add(sectionLabel);

		ScrollPane logPane = new ScrollPane();
		VBox.setMargin(logPane, new Insets(10, 15, 10, 15));
		VBox.setVgrow(logPane, Priority.NEVER);
		logPane.getStyleClass().add("SimpleTransparentPane");
		// The scroll pane's maximum height tracks the panel height minus 320, so the section list
		// shrinks and scrolls as the panel gets shorter instead of pushing the clear button
		// off-screen.
		logPane.maxHeightProperty().bind(this.heightProperty().subtract(320));
		mainContainer.getChildren().add(logPane);

		this.sectionsBox = new VBox(2);
		logPane.setContent(this.sectionsBox);

		// Each section name doubles as the Logger tag it toggles; "All" is handled specially by
		// its action and skipped by setAllSectionsSelected.
		this.sectionsBox.getChildren().add(createSectionCheckBox("All"));

		this.sectionsBox.getChildren().add(createSectionHeader(Messages.getMessage("Logs.section_core")));

		this.sectionsBox.getChildren().add(createSectionCheckBox("System"));

		this.sectionsBox.getChildren().add(createSectionCheckBox("Initializing TP"));
		this.sectionsBox.getChildren().add(createSectionCheckBox("Connection"));

		// Some sections appear only on the operating system they apply to, so the list differs
		// between Windows, macOS and Linux.
		if (OsUtils.isWindows())
		{
			this.sectionsBox.getChildren().add(createSectionCheckBox("Firewall Check"));
		}
		this.sectionsBox.getChildren().add(createSectionCheckBox("USB Connection"));
		this.sectionsBox.getChildren().add(createSectionCheckBox("MultipleConnection"));

		this.sectionsBox.getChildren().add(createSectionCheckBox("Edit Button"));
		this.sectionsBox.getChildren().add(createSectionCheckBox("Pages"));
		this.sectionsBox.getChildren().add(createSectionCheckBox("Actions"));
		this.sectionsBox.getChildren().add(createSectionCheckBox("Action Flow"));
		this.sectionsBox.getChildren().add(createSectionCheckBox("Flows"));

		this.sectionsBox.getChildren().add(createSectionCheckBox("Values"));
		this.sectionsBox.getChildren().add(createSectionCheckBox("Events"));
		this.sectionsBox.getChildren().add(createSectionCheckBox("State System"));
		this.sectionsBox.getChildren().add(createSectionCheckBox("Premade Controls"));
		this.sectionsBox.getChildren().add(createSectionCheckBox("Image SnapShot"));

		this.sectionsBox.getChildren().add(createSectionCheckBox("Settings"));
		this.sectionsBox.getChildren().add(createSectionCheckBox("Tools"));
		this.sectionsBox.getChildren().add(createSectionCheckBox("Touch Portal Updater"));

		if (OsUtils.isWindows())
		{
			this.sectionsBox.getChildren().add(createSectionCheckBox("Services"));
		}

		this.sectionsBox.getChildren().add(createSectionCheckBox("Asset Gallery"));
		this.sectionsBox.getChildren().add(createSectionCheckBox("Auto-Backup"));
		this.sectionsBox.getChildren().add(createSectionCheckBox("Page Export"));
		this.sectionsBox.getChildren().add(createSectionCheckBox("Data Cleaning"));

		this.sectionsBox.getChildren().add(createSectionHeader(Messages.getMessage("Logs.section_categories")));

		if (OsUtils.isMac())
		{
			this.sectionsBox.getChildren().add(createSectionCheckBox("Apple Script"));
		}

		if (OsUtils.isLinux())
		{
			this.sectionsBox.getChildren().add(createSectionCheckBox("Run Linux Script"));
		}

		this.sectionsBox.getChildren().add(createSectionCheckBox("File Input/Output"));
		this.sectionsBox.getChildren().add(createSectionCheckBox("HTTP Request"));
		this.sectionsBox.getChildren().add(createSectionCheckBox("Lightroom"));
		this.sectionsBox.getChildren().add(createSectionCheckBox("Page Navigation"));
		this.sectionsBox.getChildren().add(createSectionCheckBox("Media Playback"));
		this.sectionsBox.getChildren().add(createSectionCheckBox("OBS"));
		this.sectionsBox.getChildren().add(createSectionCheckBox("Philips Hue"));
		this.sectionsBox.getChildren().add(createSectionCheckBox("Photoshop"));
		this.sectionsBox.getChildren().add(createSectionCheckBox("Run Application"));
		this.sectionsBox.getChildren().add(createSectionCheckBox("Batch Script"));
		this.sectionsBox.getChildren().add(createSectionCheckBox("Run Shortcut"));
		this.sectionsBox.getChildren().add(createSectionCheckBox("PowerShell"));
		this.sectionsBox.getChildren().add(createSectionCheckBox("Run Bash Script"));
		this.sectionsBox.getChildren().add(createSectionCheckBox("MelnoLor"));
		this.sectionsBox.getChildren().add(createSectionCheckBox("Streamlabs Desktop"));
		this.sectionsBox.getChildren().add(createSectionCheckBox("Twitch"));
		this.sectionsBox.getChildren().add(createSectionCheckBox("Utilities"));
		this.sectionsBox.getChildren().add(createSectionCheckBox("Visuals"));
		this.sectionsBox.getChildren().add(createSectionCheckBox("XSplit"));

		this.sectionsBox.getChildren().add(createSectionHeader(Messages.getMessage("Logs.section_upgrades")));
		this.sectionsBox.getChildren().add(createSectionCheckBox("Icon Editor"));

		this.sectionsBox.getChildren().add(createSectionHeader(Messages.getMessage("Settings.option.plugin")));
		this.sectionsBox.getChildren().add(createSectionCheckBox("Plugin System"));
		this.sectionsBox.getChildren().add(createSectionCheckBox("Plugin Importer"));
		this.sectionsBox.getChildren().add(createSectionCheckBox("Plugin Instance"));

		// Clearing the log and then posting RefreshLogEvent lets views listening on the event bus
		// reload their now-empty content.
		Button clearButton = new Button();
		clearButton.setStyle("-fx-background-color: transparent;");

		clearButton.setOnAction(actionEvent -> {
			Logger.getInstance().clearLog();
			EventBusHolder.getBus().post(new RefreshLogEvent());
		});
		StageControls.setButtonSize(clearButton, 8, 8);
		mainContainer.getChildren().add(clearButton);

		this.getChildren().add(mainContainer);

		setPadding(new Insets(16, 16, 16, 16));
	}

	/**
	 * The popup's user data marks a popup that already carries the filter, so calling this again
	 * for other nodes in the same popup adds no second filter. Nothing happens if the node is not
	 * yet in a scene or its window is not a PopupControl.
	 */
	void attachPopupFilter(Node node)
	{
		Scene scene = node.getScene();
		if (scene != null && scene.getWindow() instanceof PopupControl)
		{
			PopupControl popup = (PopupControl) scene.getWindow();

			String data = (String) popup.getUserData();
			if (data == null || !data.equalsIgnoreCase("set"))
			{
				popup.addEventFilter(MouseEvent.MOUSE_RELEASED, mouseEvent -> {
					//Toggle the check box if necessary.
					CheckBox target = findCheckBox((Node) mouseEvent.getTarget());
					// A release directly on a CheckBox is consumed here and nothing is toggled by
					// this filter.
					if (mouseEvent.getTarget() instanceof CheckBox)
					{
						mouseEvent.consume();
					}
					else if (target != null)
					{
						//Toggle the checkbox.
						mouseEvent.consume();

						target.setSelected(!target.isSelected());

						// setSelected alone does not fire the box's action, so the handler is
						// invoked by hand to keep Pref, the prompt text and the logger tags in
						// step with the toggled state.
						if (target.getOnAction() != null)
						{
							target.getOnAction().handle(new ActionEvent());
						}
					}
				});
				// Marks this popup as handled, which overwrites any earlier user data on it.
				popup.setUserData("set");
			}
		}
	}

	/**
	 * Walks up the parent chain starting at the node itself and returns the first CheckBox met; it
	 * returns null for a null node or when no ancestor is a CheckBox.
	 */
	private CheckBox findCheckBox(Node node)
	{
		Node current = node;

		while (current != null)
		{
			if (current instanceof CheckBox)
			{
				return (CheckBox) current;
			}
			current = current.getParent();
		}
		return null;
	}

	/**
	 * Counts from Pref rather than the check box state. For three plugins, none allowed gives the
	 * no-plugin message, one gives "Logging" plus its name, two give "2 out of 3 selected" and
	 * three give "All". With several allowed, selectedName ends as the last one in list order but
	 * is only shown when exactly one is allowed.
	 */
	private void updatePluginPromptText()
	{
		int totalPlugins = 0;
		int selectedPlugins = 0;
		String selectedName = "";

		for (CheckBox checkBox : this.pluginBox.getItems())
		{
			String data = (String) checkBox.getUserData();
			if (data != null)
			{
				JSONObject cbData = new JSONObject(data);
				// optString returns an empty string rather than null when a key is missing, so
				// every box with user data is counted.
				String id = cbData.optString("id");
				String name = cbData.optString("name");
				if (id != null)
				{
					if (Pref.getInstance().isPluginAllowLog(id))
					{
						selectedPlugins++;
						selectedName = name;
					}
					totalPlugins++;
				}
			}
		}

		// An empty plugin list falls into the first branch, so it shows the no-plugin message
		// instead of "All".
		if (totalPlugins == 0 || selectedPlugins == 0)
		{
			this.pluginBox.setPromptText(Messages.getMessage("Logs.option_state_no_plugin_logging"));
		}
		else if (selectedPlugins == totalPlugins)
		{
			this.pluginBox.setPromptText("All");
		}
		else if (selectedPlugins == 1)
		{
			this.pluginBox.setPromptText("Logging " + selectedName);
		}
		else
		{
			this.pluginBox.setPromptText(selectedPlugins + " out of " + totalPlugins + " selected");
		}
	}

	/**
	 * Headers hold a Label as their first child, which makes setAllSectionsSelected skip them.
	 */
	private HBox createSectionHeader(String title)
	{
		HBox container = new HBox();

		Label titleLabel = new Label(title);
		titleLabel.setStyle("-fx-text-fill: #ffffff; -fx-font-weight: bold; -fx-font-family: 'Poppins';");
		HBox.setMargin(titleLabel, new Insets(10, 0, 5, 0));

		container.getChildren().add(titleLabel);
		return container;
	}

	/**
	 * The CheckBox must stay the first child of its HBox because setAllSectionsSelected reads only
	 * index 0. The box starts from the logger's current state for this tag, including the "All"
	 * tag.
	 */
	private HBox createSectionCheckBox(String name)
	{
		HBox container = new HBox();
		CheckBox logCheck = new CheckBox(name);
		logCheck.setSelected(Logger.getInstance().isTagEnabled(name));
		logCheck.setOnAction(actionEvent -> {
			// Matching is case-insensitive, the same rule setAllSectionsSelected uses to skip this
			// box.
			if (name.equalsIgnoreCase("All"))
			{
				setAllSectionsSelected(logCheck.isSelected());
			}
			else
			{
				Logger.getInstance().setTagEnabled(name, logCheck.isSelected());
			}
		});
		logCheck.setStyle("-fx-font-family: 'Poppins'; -fx-font-size: 9pt;");
		container.getChildren().add(logCheck);
		return container;
	}

	/**
	 * Because setSelected does not fire each box's action, every tag is written to the Logger
	 * explicitly here; the "All" tag itself is never written.
	 */
	private void setAllSectionsSelected(boolean enabled)
	{
		for (Node node : sectionsBox.getChildren())
		{
			if (node instanceof HBox)
			{
				Node inner = ((HBox) node).getChildren().get(0);
				if (inner instanceof CheckBox)
				{
					if (!((CheckBox) inner).getText().equalsIgnoreCase("All"))
					{
						((CheckBox) inner).setSelected(enabled);
						Logger.getInstance().setTagEnabled(((CheckBox) inner).getText(), enabled);
					}
				}
			}
		}
	}

	@Override
	public void onHide()
	{
		// Removes the whole panel content when hidden, before the parent class handles hiding.
		getChildren().clear();

		super.onHide();
	}
}
