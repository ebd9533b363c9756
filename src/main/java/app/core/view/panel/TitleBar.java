/*
 * Builds the draggable-free title strip of the button editor window, with a title, a
 * mouse-position label, close and maximize buttons and two combo boxes that switch layout style
 * and color scheme. The close handler saves the window size and stops if the window is busy;
 * otherwise it offers to save unsaved changes, then clears the search, releases models, hides and
 * cleans up, in that order. Each combo listener writes the choice to Pref and posts an event only
 * when a previous value existed, so the initial setValue makes no write. The platform check
 * decides which controls are placed at all.
 */
package app.core.view.panel;

import app.core.dialogs.Dialogs;
import app.core.model3.ColorSchemeChanged;
import app.core.model3.ValueHolder;
import app.core.model4.ChoiceItem;
import app.core.theme.ThemeSchemes;
import app.core.utilities.Pref;
import app.frames.ButtonEditorFrame;
import app.frames.Messages;
import app.util.DesktopUtils;
import app.util.EventBusHolder;
import app.util.MouseUtils;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.util.Callback;

public class TitleBar extends BorderPane {

	/**
	 * Assigned by the constructor and set to null by detachWindow; both button handlers read it
	 * when clicked.
	 */
	ButtonEditorFrame window;
	private Label title;
	private Label mousePosLabel;
	private String titleText = "";

	public TitleBar(ButtonEditorFrame w, String title) {

		titleText = title;
		window = w;
		// Runs last because buildUi reads titleText.
		buildUi();
	}

	public void detachWindow() {
		window = null;
	}

	/**
	 * Coordinates are cast to int, so 120.7, 45.2 shows as "120, 45"; the label is only placed on
	 * non-Mac layouts.
	 */
	public void updateMousePosition() {
		mousePosLabel.setText("( " + Messages.getMessage("General.current_mouse_position") + " " + (int) MouseUtils.getMouseX() + ", " + (int) MouseUtils.getMouseY() + " )");
	}

	private void buildUi() {

		this.getStyleClass().add("generalTitleBar");

		title = new Label(titleText);
		title.getStyleClass().add("generalTitleBarText");
		mousePosLabel = new Label("");
		mousePosLabel.setStyle("-fx-text-fill: #777777;");

		HBox.setMargin(mousePosLabel, new Insets(10, 0, 0, 30));

		HBox content = new HBox(10);

		Button btn = new Button();
		btn.getStyleClass().add("exitButton");
		if (DesktopUtils.isMac()) {
			btn.getStyleClass().add("exitButtonMac");
		} else {
			btn.getStyleClass().add("exitButtonWin");
		}
		btn.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				// The size is saved before the busy check, so a blocked close still records it.
				window.saveWindowSize();
				if (window.busy.get()) return;

				// If the user declines, the changes are dropped and closing continues.
				if (window.hasUnsavedChanges()) {
					boolean ok = Dialogs.confirm(Messages.getMessage("ButtonEditor.message.you_have_unsaved_changes_do_you_want_to_save"));
					if (ok) {
						window.save();
					}
				}
				window.getControl().getPane().setSearchText("");
				window.busy.set(false);
				window.releaseModels();
				window.hide();
				window.cleanup();
			}
		});

		Button maxbtn = new Button();
		maxbtn.getStyleClass().add("maxButton");

		maxbtn.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				// Toggles the maximized state on each click.
				if (window.isMaximized()) {
					window.setMaximized(false);
				} else {
					window.setMaximized(true);
				}
			}
		});

		ComboBox combo = new ComboBox();
		combo.getStyleClass().add("SettingsComboBox");
		combo.setCellFactory(new Callback<ListView<ChoiceItem>, ListCell<ChoiceItem>>() {
			@Override
			public ListCell<ChoiceItem> call(ListView<ChoiceItem> l) {
				return new ListCell<ChoiceItem>() {
					@Override
					protected void updateItem(ChoiceItem item, boolean empty) {
						super.updateItem(item, empty);
						// Cells are reused while scrolling, so empty cells must clear both text
						// and background style.
						if (empty || item == null) {
							setText(null);
							setStyle(null);
						} else {
							setText(item.getLabel());
							setStyle("-fx-background-color: #333333;");
						}
					}
				};
			}
		});

		VBox.setMargin(combo, new Insets(0, 10, 0, 10));
		combo.getItems().addAll(ThemeSchemes.getLayoutStyles());

		// The combo is a raw type, so both values are cast back to ChoiceItem.
		combo.getSelectionModel().selectedItemProperty().addListener((ov, oldValue, newValue) -> {
			ChoiceItem oldItem = (ChoiceItem) oldValue;
			ChoiceItem ni = (ChoiceItem) newValue;
			if (ni != null) {
				// A null old value means this is the first selection, made by setValue below,
				// which only mirrors the stored theme.
				if (oldItem != null) {
					Pref.getInstance().setActionTheme(ni.getId());
					EventBusHolder.getBus().post(new ValueHolder(ni.getId()));
				}
			}
		});

		// Triggers the listener with a null old value, so no preference write or event follows.
		combo.setValue(ThemeSchemes.getLayoutStyle(Pref.getInstance().getActionTheme()));

		HBox.setMargin(combo, new Insets(5, 0, 0, 0));

		ComboBox colorscheme = new ComboBox();
		colorscheme.getStyleClass().add("SettingsComboBox");
		colorscheme.setCellFactory(new Callback<ListView<String>, ListCell<String>>() {
			@Override
			public ListCell<String> call(ListView<String> l) {
				return new ListCell<String>() {
					@Override
					protected void updateItem(String item, boolean empty) {
						super.updateItem(item, empty);
						if (empty || item == null) {
							setText(null);
							setStyle(null);
						} else {
							setText(item);
							setStyle("-fx-background-color: #333333;");
						}
					}
				};
			}
		});

		VBox.setMargin(colorscheme, new Insets(0, 10, 0, 10));
		colorscheme.getItems().addAll(ThemeSchemes.getSchemeNames());

		colorscheme.getSelectionModel().selectedItemProperty().addListener((ov, oldValue, newValue) -> {
			String oldItem = (String) oldValue;
			String ni = (String) newValue;
			if (ni != null) {
				if (oldItem != null) {
					Pref.getInstance().setColorScheme(ThemeSchemes.schemeIdFromName(ni));
					// The scheme is applied only after the new id has been stored.
					ThemeSchemes.applyScheme();
					EventBusHolder.getBus().post(new ColorSchemeChanged());
				}
			}
		});

		colorscheme.setValue(ThemeSchemes.schemeNameFromId(Pref.getInstance().getColorScheme()));

		HBox.setMargin(colorscheme, new Insets(5, 0, 0, 0));

		// On Mac the close button sits left of the title and the right box stays empty; the
		// combos, maximize button and mouse label are never added.
		if (DesktopUtils.isMac()) {
			HBox hl = new HBox(10);
			hl.getChildren().add(btn);
			hl.getChildren().add(title);
			setLeft(hl);
			setRight(content);
		} else {
			// Combos only appear when developer tools are enabled, to the left of maximize and
			// close.
			if (Pref.getInstance().isDevToolsEnabled()) {
				// enable layout and scheme combos
				content.getChildren().add(combo);
				content.getChildren().add(colorscheme);
			}

			content.getChildren().add(maxbtn);
			content.getChildren().add(btn);
			setRight(content);
			HBox hl = new HBox(10);
			hl.getChildren().add(title);
			hl.getChildren().add(mousePosLabel);
			setLeft(hl);

		}

	}

}
