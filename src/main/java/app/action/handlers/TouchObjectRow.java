/*
 * Builds one labelled editor row for a single property and keeps the edited result in the row's
 * value and secondaryValue fields, which callers read back through the getters. createRow picks
 * the editor from mode, which is set with setMode before the call: a text area, an image preview,
 * a toggle, a choice box, one or two color pickers, or a numeric spinner. Each control's listeners
 * write straight back into those fields. The image row offers menus that import a file or an
 * icon-pack entry into the icons folder, store the generated name in value, clear secondaryValue
 * and redraw through refreshImage. Options and the spinner range must be set before createRow so
 * the combo and spinner rows pick them up.
 */
package app.action.handlers;

import app.core.controls.AppPaths;
import app.core.model4.ChoiceItem;
import app.core.theme.ThemeManager;
import app.core.ui.InlineTextArea;
import app.core.ui.NumericSpinner;
import app.core.ui.ToggleSwitch;
import app.core.utilities.Pref;
import app.frames.ButtonEditorFrame;
import app.frames.IconPackSelectorFrame;
import app.frames.Messages;
import app.image.adjustment.ImageAdjustment;
import app.util.Colors;
import app.util.ImageUtils;
import app.util.MouseUtils;
import app.util.StageControls;
import app.util.ThreadUtils;

import com.google.common.io.Files;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.HBox;
import javafx.stage.FileChooser;
import javafx.stage.FileChooser.ExtensionFilter;
import javafx.stage.Stage;
import javafx.util.Callback;

import net.coobird.thumbnailator.Thumbnails;

/**
 * Holds one editable value plus a companion value. In the dual-color row secondaryValue is the
 * second color, and in the image row a non-blank string there takes precedence over value when
 * locating the icon.
 */
public class TouchObjectRow {
	
	/**
	 * Only returned by getType; which row gets built depends on mode, not on this.
	 */
	private int type = -1;
	
	/**
	 * Package-visible so BooleanListener and the listeners in this file can write to it. Its
	 * runtime type must match the row: Integer RGB for color rows, Boolean for toggles, String for
	 * text and image rows, and Double for spinners.
	 */
	Object value = null;
	Object secondaryValue = null;

	/**
	 * Defaults to 1, which, like any value outside 2 to 7, falls through to the text row.
	 */
	private int mode = 1;
	
	/**
	 * May stay null; getItems then hands out a fresh empty list.
	 */
	ArrayList<ImageAdjustment> items = null;
	/**
	 * Created by createImageRow and drawn into by refreshImage, so refreshImage must not run
	 * before an image row has been built.
	 */
	private ImageView preview = null;
	
	/**
	 * When stringOptions is set, the combo row lists those strings and ignores this list.
	 */
	private ArrayList<ChoiceItem> options = null;
	private ArrayList<String> stringOptions = null;
	
	/**
	 * Read only by the spinner row, which copies them when it is created.
	 */
	private int minimum = 0;
	private int maximum = 100;
	private int step = 1;

	public TouchObjectRow(int type, Object value) {
		this.type = type;
		this.value = value;
	}

	public TouchObjectRow(int type, Object value, Object secondaryValue, ArrayList<ImageAdjustment> items) {
		this.type = type;
		this.value = value;
		this.secondaryValue = secondaryValue;
		this.items = items;
	}

	/**
	 * Stores min and max as boxed Integers in value and secondaryValue; the spinner range fields
	 * keep their defaults of 0 to 100, step 1.
	 */
	public TouchObjectRow(int type, int min, int max) {
		this.type = type;
		this.value = min;
		this.secondaryValue = max;
	}

	public int getType() {
		return type;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public void setSecondaryValue(Object value) {
		this.secondaryValue = value;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	/**
	 * colorLight is used only by the text and spinner rows, while colorDark styles every control;
	 * frame is the owner the color rows' context menus are shown on.
	 */
	public HBox createRow(String text, String colorLight, String colorDark, ButtonEditorFrame frame) {
		switch (mode) {
		case 2:
			return createImageRow(text, colorLight, colorDark, frame);
		case 3:
			return createToggleRow(text, colorLight, colorDark);
		case 4:
			return createComboRow(text, colorLight, colorDark);
		case 5:
			return createColorRow(text, colorLight, colorDark, frame);
		case 6:
			return createDualColorRow(text, colorLight, colorDark, frame);
		case 7:
			return createSpinnerRow(text, colorLight, colorDark);
		default:
			return createTextRow(text, colorLight, colorDark);
		}
	}

	/**
	 * Two pickers side by side, the first bound to value and the second to secondaryValue; both
	 * must hold a non-null Integer packed RGB, or the unboxing cast fails.
	 */
	private HBox createDualColorRow(String text, String colorLight, String colorDark, ButtonEditorFrame frame) {
		HBox main = new HBox();
		main.setPadding(new Insets(4, 0, 4, 0));

		Label lblText = new Label(text);
		lblText.setStyle("-fx-background-color: transparent;" + "-fx-padding: 4 0 0 0; " + "-fx-text-fill: #ffffff; "
				+ "-fx-min-width: 200px; " + "-fx-font-weight: bold;" + "-fx-font-size: 13px;");

		main.getChildren().add(lblText);

		ColorPicker picker = new ColorPicker();
		// new Color(int) ignores the top byte, so the stored color is treated as opaque. After an
		// edit, getRGB writes it back with alpha 0xFF, so 0x336699 becomes 0xFF336699, which is
		// -13408615.
		java.awt.Color color1 = new Color((Integer) value);
		picker.setValue(Colors.toFxColor(color1));
		picker.setOnAction(event -> value = Colors.fromFxColor(picker.getValue()).getRGB());
		picker.setStyle("-fx-background-color: " + colorDark
				+ ";-fx-background-radius: 6 6 6 6;-fx-border-width: 0;-fx-pref-height: 26px; -fx-font-size: 13px;");

		// Consuming presses and releases stops them from bubbling up to the row and its parents.
		picker.setOnMousePressed(evt -> evt.consume());
		picker.setOnMouseReleased(evt -> evt.consume());

		// The menu is rebuilt on each right-click so it reflects the current shared recent-color
		// list.
		picker.setOnMouseClicked(evt -> {
			if (evt.getButton() == MouseButton.SECONDARY) {
				final ContextMenu contextMenu = new ContextMenu();
				contextMenu.getStyleClass().add("GenericContextMenu");
				contextMenu.setStyle(ThemeManager.getInstance().getPaletteDescription());

				// Copy only records the picked color among the shared recent colors; value is not
				// changed.
				MenuItem copyItem = new MenuItem();
				copyItem.setText("Copy");
				copyItem.setOnAction((event) -> {
					Colors.addRecentColor(picker.getValue());
				});
				contextMenu.getItems().add(copyItem);

				if (Colors.getRecentColors().size() > 0) {
					contextMenu.getItems().add(new SeparatorMenuItem());

					for (javafx.scene.paint.Color recentColor : Colors.getRecentColors()) {
						String c = Colors.toHexRgbaFx(recentColor);

						MenuItem pasteItem = new MenuItem();
						pasteItem.setText(Messages.getMessage("General.paste") + " " + c);

						HBox rect = new HBox();
						StageControls.setPaneSize(rect, 16, 16);
						rect.setStyle("-fx-background-color: " + c);
						pasteItem.setGraphic(rect);
						pasteItem.setOnAction(evt1 -> {
							picker.setValue(recentColor);
							value = Colors.fromFxColor(recentColor).getRGB();
						});
						// Each paste item is inserted at index 1, between Copy and the separator,
						// so the order is reversed: recent colors A, B show as Copy, B, A,
						// separator.
						contextMenu.getItems().add(1, pasteItem);
					}
				}

				contextMenu.show(frame, MouseUtils.getMouseX(), MouseUtils.getMouseY());
				evt.consume();
			}
		});

		main.getChildren().add(picker);

		ColorPicker picker2 = new ColorPicker();
		java.awt.Color color2 = new Color((Integer) secondaryValue);
		picker2.setValue(Colors.toFxColor(color2));
		// Writes only secondaryValue, leaving the first color untouched.
		picker2.setOnAction(event -> secondaryValue = Colors.fromFxColor(picker2.getValue()).getRGB());
		picker2.setStyle("-fx-background-color: " + colorDark
				+ ";-fx-background-radius: 6 6 6 6;-fx-border-width: 0;-fx-pref-height: 26px; -fx-font-size: 13px;");

		picker2.setOnMousePressed(evt -> evt.consume());
		picker2.setOnMouseReleased(evt -> evt.consume());

		picker2.setOnMouseClicked(evt -> {
			if (evt.getButton() == MouseButton.SECONDARY) {
				final ContextMenu contextMenu = new ContextMenu();
				contextMenu.getStyleClass().add("GenericContextMenu");
				contextMenu.setStyle(ThemeManager.getInstance().getPaletteDescription());

				MenuItem copyItem = new MenuItem();
				copyItem.setText("Copy");
				copyItem.setOnAction((event) -> {
					Colors.addRecentColor(picker2.getValue());
				});
				contextMenu.getItems().add(copyItem);

				if (Colors.getRecentColors().size() > 0) {
					contextMenu.getItems().add(new SeparatorMenuItem());

					for (javafx.scene.paint.Color recentColor : Colors.getRecentColors()) {
						String c = Colors.toHexRgbaFx(recentColor);

						MenuItem pasteItem = new MenuItem();
						pasteItem.setText(Messages.getMessage("General.paste") + " " + c);
						HBox rect = new HBox();
						StageControls.setPaneSize(rect, 16, 16);
						rect.setStyle("-fx-background-color: " + c);
						pasteItem.setGraphic(rect);
						pasteItem.setOnAction(evt1 -> {
							picker2.setValue(recentColor);
							secondaryValue = Colors.fromFxColor(recentColor).getRGB();
						});
						contextMenu.getItems().add(1, pasteItem);
					}
				}

				contextMenu.show(frame, MouseUtils.getMouseX(), MouseUtils.getMouseY());
				evt.consume();
			}
		});

		main.getChildren().add(picker2);
		HBox.setMargin(picker2, new Insets(0, 0, 0, 20));

		return main;
	}

	/**
	 * Same picker and right-click menu as the dual row, but with a single picker bound to value,
	 * which must be an Integer RGB.
	 */
	private HBox createColorRow(String text, String colorLight, String colorDark, ButtonEditorFrame frame) {
		HBox main = new HBox();
		main.setPadding(new Insets(4, 0, 4, 0));

		Label lblText = new Label(text);
		lblText.setStyle("-fx-background-color: transparent;" + "-fx-padding: 4 0 0 0; " + "-fx-text-fill: #ffffff; "
				+ "-fx-min-width: 200px; " + "-fx-font-weight: bold;" + "-fx-font-size: 13px;");

		main.getChildren().add(lblText);

		ColorPicker picker = new ColorPicker();
		java.awt.Color color1 = new Color((Integer) value);
		picker.setValue(Colors.toFxColor(color1));
		picker.setOnAction(event -> value = Colors.fromFxColor(picker.getValue()).getRGB());
		picker.setStyle("-fx-background-color: " + colorDark
				+ ";-fx-background-radius: 6 6 6 6;-fx-border-width: 0;-fx-pref-height: 26px; -fx-font-size: 13px;");

		picker.setOnMousePressed(evt -> evt.consume());
		picker.setOnMouseReleased(evt -> evt.consume());

		picker.setOnMouseClicked(evt -> {
			if (evt.getButton() == MouseButton.SECONDARY) {
				final ContextMenu contextMenu = new ContextMenu();
				contextMenu.getStyleClass().add("GenericContextMenu");
				contextMenu.setStyle(ThemeManager.getInstance().getPaletteDescription());

				MenuItem copyItem = new MenuItem();
				copyItem.setText("Copy");
				copyItem.setOnAction((event) -> {
					Colors.addRecentColor(picker.getValue());
				});
				contextMenu.getItems().add(copyItem);

				if (Colors.getRecentColors().size() > 0) {
					contextMenu.getItems().add(new SeparatorMenuItem());

					for (javafx.scene.paint.Color recentColor : Colors.getRecentColors()) {
						String c = Colors.toHexRgbaFx(recentColor);

						MenuItem pasteItem = new MenuItem();
						pasteItem.setText(Messages.getMessage("General.paste") + " " + c);
						HBox rect = new HBox();
						StageControls.setPaneSize(rect, 16, 16);
						rect.setStyle("-fx-background-color: " + c);
						pasteItem.setGraphic(rect);
						pasteItem.setOnAction(evt1 -> {
							picker.setValue(recentColor);
							value = Colors.fromFxColor(recentColor).getRGB();
						});
						contextMenu.getItems().add(1, pasteItem);
					}
				}

				contextMenu.show(frame, MouseUtils.getMouseX(), MouseUtils.getMouseY());
				evt.consume();
			}
		});

		main.getChildren().add(picker);

		return main;
	}

	private HBox createComboRow(String text, String colorLight, String colorDark) {
		HBox main = new HBox();
		main.setPadding(new Insets(4, 0, 4, 0));

		Label lblText = new Label(text);
		lblText.setStyle("-fx-background-color: transparent;" + "-fx-padding: 4 0 0 0; " + "-fx-text-fill: #ffffff; "
				+ "-fx-min-width: 200px; " + "-fx-font-weight: bold;" + "-fx-font-size: 13px;");

		main.getChildren().add(lblText);

		// A null stringOptions selects the ChoiceItem branch; options must then be non-null,
		// because addAll rejects a null collection.
		if (stringOptions == null) {
			ComboBox box = new ComboBox<>();
			box.setStyle("-fx-background-color: " + colorDark
					+ ";-fx-background-radius: 6 6 6 6;-fx-border-width: 0px;-fx-text-fill: #ffffff; "
					+ "-fx-font-size: 13px;");
			// The raw Callback cast lets the untyped ComboBox take this typed cell factory; each
			// filled cell is painted with colorDark.
			box.setCellFactory((Callback) new Callback<ListView<ChoiceItem>, ListCell<ChoiceItem>>() {

				@Override
				public ListCell<ChoiceItem> call(ListView<ChoiceItem> param) {

					return new ItemCell(TouchObjectRow.this, colorDark);

				}
			});
			// Stores the chosen item's id rather than the item, so in this branch value holds an
			// int.
			box.setOnAction(event -> value = ((ChoiceItem) box.getValue()).getId());
			// value must be an Integer id here. The action handler is already attached, so
			// selecting the matching option also fires it and writes the same id back.
			box.setValue(ThreadUtils.findById((int) value, options));
			box.getItems().addAll(options);
			main.getChildren().add(box);
			HBox.setMargin(box, new Insets(0, 0, 0, 0));
		} else {
			ComboBox box = new ComboBox<>();
			box.setStyle("-fx-background-color: " + colorDark
					+ ";-fx-background-radius: 6 6 6 6;-fx-border-width: 0px;-fx-text-fill: #ffffff; "
					+ "-fx-font-size: 13px;");
			box.setCellFactory((Callback) new Callback<ListView<String>, ListCell<String>>() {

				@Override
				public ListCell<String> call(ListView<String> param) {

					return new StringCell(TouchObjectRow.this, colorDark);

				}
			});
			// In the string branch value keeps the chosen string itself.
			box.setOnAction(event -> value = box.getValue());
			box.setValue((String) value);
			box.getItems().addAll(stringOptions);
			main.getChildren().add(box);
			HBox.setMargin(box, new Insets(0, 0, 0, 0));
		}

		return main;
	}

	private HBox createToggleRow(String text, String colorLight, String colorDark) {
		HBox main = new HBox();
		main.setPadding(new Insets(4, 0, 4, 0));

		Label lblText = new Label(text);
		lblText.setStyle("-fx-background-color: transparent;" + "\t-fx-pref-height: 36px; " + "-fx-padding: 0 0 0 0; "
				+ "-fx-text-fill: #ffffff; " + "-fx-min-width: 200px; " + "-fx-font-weight: bold;"
				+ "-fx-font-size: 13px;");

		main.getChildren().add(lblText);

		ToggleSwitch check = new ToggleSwitch(new BooleanListener(TouchObjectRow.this));
		// value must be a non-null Boolean, or the unboxing cast throws.
		check.setOn((boolean) value);
		main.getChildren().add(check);
		HBox.setMargin(check, new Insets(6, 0, 0, 0));

		return main;
	}

	private HBox createImageRow(String text, String colorLight, String colorDark, ButtonEditorFrame frame) {
		File iconFile = null;
		String v = (String) value;

		// A non-blank string in secondaryValue wins. Any directory part is dropped, so
		// /x/y/star.png is looked up as star.png inside the icons folder.
		if (secondaryValue != null && secondaryValue instanceof String && !((String) secondaryValue).isBlank()) {
			String path = (String) secondaryValue;
			if (path.contains("\\") || path.contains("/"))
				path = new File(path).getName();
			String filename = AppPaths.getIconsFolder() + File.separator + path;
			iconFile = new File(filename);
		} else {
			// Otherwise value is used, and the icon is resolved through findIconFile only when
			// that name exists in the icons folder; if not, iconFile stays null and the preview
			// starts empty.
			String filename = AppPaths.getIconsFolder() + File.separator + (String) value;

			File f = new File(filename);
			if (f.exists())
				iconFile = new File(ImageUtils.findIconFile((String) value));
		}

		HBox main = new HBox();
		main.setPadding(new Insets(4, 0, 4, 0));

		Label lblText = new Label(text);
		lblText.setStyle("-fx-background-color: transparent;" + "\t-fx-pref-height: 64px; " + "-fx-padding: 0 0 0 0; "
				+ "-fx-text-fill: #ffffff; " + "-fx-min-width: 200px; " + "-fx-font-weight: bold;"
				+ "-fx-font-size: 13px;");

		main.getChildren().add(lblText);

		// A new ImageView is created each time the row is built, so refreshImage updates the most
		// recently built image row.
		this.preview = new ImageView();
		if (iconFile != null) {
			// Loaded scaled to fit 64x64, keeping the aspect ratio, with smooth filtering.
			Image img = new Image(iconFile.toURI().toString(), 64, 64, true, true);
			preview.setImage(img);
		}

		preview.setPreserveRatio(true);
		main.getChildren().add(preview);

		Button changeImage = new Button(Messages.getMessage("Button.Change_Image"));
		changeImage.getStyleClass().add("InlineActionButton");
		changeImage.setStyle("colorDark: " + colorDark + ";");

		changeImage.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent e) {

				// Built on each click, with the button's window passed on as the owner for the
				// dialogs the menu opens.
				ContextMenu contextMenu = createAddMenu((Stage) changeImage.getScene().getWindow());
				contextMenu.show(changeImage, MouseUtils.getMouseX(), MouseUtils.getMouseY());
			}
		});
		HBox.setMargin(changeImage, new Insets(20, 0, 0, 20));
		main.getChildren().add(changeImage);

		Button editImage = new Button(Messages.getMessage("TouchObjectFrame.MenuItem_edit_icon") + "...");
		editImage.getStyleClass().add("InlineActionButton");
		editImage.setStyle("colorDark: " + colorDark + ";");

		editImage.setOnAction(new EditImageHandler(this, editImage));
		HBox.setMargin(editImage, new Insets(20, 0, 0, 20));
		main.getChildren().add(editImage);

		return main;
	}

	private HBox createTextRow(String text, String colorLight, String colorDark) {
		HBox main = new HBox();
		main.setPadding(new Insets(4, 0, 4, 0));

		Label lblText = new Label(text);
		lblText.setStyle("-fx-background-color: transparent;" + "-fx-padding: 4 0 0 0; " + "-fx-text-fill: #ffffff; "
				+ "-fx-min-width: 200px; " + "-fx-font-weight: bold;" + "-fx-font-size: 13px;");

		main.getChildren().add(lblText);

		InlineTextArea content = new InlineTextArea();
		content.setColors(colorDark, colorLight);
		// Every edit writes the full text into value.
		content.getTextArea().textProperty().addListener((observable, oldValue, newValue) -> {
			// Case-only edits do not resize the area.
			value = newValue;
			if (!oldValue.equalsIgnoreCase(newValue)) {
				content.updateSize();
			}
		});
		// A null value shows as empty text; any other non-String value would fail the cast.
		content.setContent((String) (value == null ? "" : value));

		// Deferred with runLater so hiding the scroll bars and sizing happen after this method has
		// returned and the caller has added the row.
		Platform.runLater(() -> {
			content.hideScrollBars();
			content.updateSize();
		});

		main.getChildren().add(content);

		return main;
	}

	private HBox createSpinnerRow(String text, String colorLight, String colorDark) {
		HBox main = new HBox();
		main.setPadding(new Insets(4, 0, 4, 0));

		Label lblText = new Label(text);
		lblText.setStyle("-fx-background-color: transparent;" + "-fx-padding: 4 0 0 0; " + "-fx-text-fill: #ffffff; "
				+ "-fx-min-width: 200px; " + "-fx-font-weight: bold;" + "-fx-font-size: 13px;");

		main.getChildren().add(lblText);

		NumericSpinner content = new NumericSpinner(minimum, maximum, step, 0);
		content.setColors(colorDark, colorLight);
		// The listener gets the new number first and stores it in value as a Double.
		content.setValueListener((double newValue, double oldValue) -> value = newValue);
		// value must be a Double or null; an Integer, such as the min stored by the three-int
		// constructor, fails this cast.
		content.setValue((double) (value == null ? 0.0 : value));

		main.getChildren().add(content);

		return main;
	}

	/**
	 * Offers two sources for a new icon, a file or an icon pack; both store an imported copy's
	 * name in value.
	 */
	private ContextMenu createAddMenu(Stage stage) {
		ContextMenu addMenu = new ContextMenu();

		MenuItem open_file = new MenuItem();
		open_file.setText(Messages.getMessage("TouchObjectFrame.MenuItem_from_file"));
		open_file.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent e) {

				pickImage(stage);

			}
		});
		addMenu.getItems().add(open_file);

		MenuItem open_folder = new MenuItem();
		open_folder.setText(Messages.getMessage("TouchObjectFrame.MenuItem_from_icon_pack"));
		open_folder.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent e) {

				openIconPack(e, stage);

			}
		});
		addMenu.getItems().add(open_folder);

		return addMenu;
	}

	/**
	 * Starts in the last icon directory if it still exists, and remembers the chosen file's parent
	 * directory for next time.
	 */
	protected void pickImage(Stage stage) {
		String home = Pref.getInstance().getLastPathIcon();

		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle(Messages.getMessage("TouchObjectFrame.open_file_image_title"));
		fileChooser.getExtensionFilters().addAll(
				new ExtensionFilter(Messages.getMessage("TouchObjectFrame.open_file_image_title"), "*.jpg", "*.png",
						"*.gif"));

		File h = new File(home);
		if (h.exists())
			fileChooser.setInitialDirectory(h);

		File selectedFile = fileChooser.showOpenDialog(stage);
		if (selectedFile != null) {
			Pref.getInstance().setLastPathIcon(selectedFile.getParent());

			value = importImage(selectedFile.getAbsolutePath());
			// Clearing secondaryValue makes refreshImage and later image rows resolve the icon
			// from value, the new file name.
			secondaryValue = "";

			refreshImage();
		}
	}

	/**
	 * Same lookup as createImageRow, except that a non-blank secondaryValue is appended as it is,
	 * without stripping directories.
	 */
	final void refreshImage() {
		File iconFile = null;

		if (secondaryValue != null && secondaryValue instanceof String && !((String) secondaryValue).isBlank()) {
			String filename = AppPaths.getIconsFolder() + File.separator + (String) secondaryValue;
			iconFile = new File(filename);
		} else {
			String filename = AppPaths.getIconsFolder() + File.separator + (String) value;

			File f = new File(filename);
			if (f.exists())
				iconFile = new File(ImageUtils.findIconFile((String) value));
		}

		// iconFile is null when value names no existing icon; the preview is then left as it is.
		if (iconFile != null) {
			Image img = new Image(iconFile.toURI().toString(), 64, 64, true, true);
			preview.setImage(img);
		}
	}

	protected void openIconPack(ActionEvent e, Stage stage) {
		// The string the selector hands back is imported, stored and previewed the same way as a
		// picked file.
		IconPackSelectorFrame iconPack = new IconPackSelectorFrame(stage, v -> {
			value = importImage(v);
			secondaryValue = "";

			refreshImage();
		});

		iconPack.show();
	}

	/**
	 * Returns a new millisecond-timestamp name such as 1700000000000.png, or the current value when
	 * the import fails; two imports in the same
	 * millisecond with the same extension overwrite each other.
	 */
	private String importImage(String selectedFile) {
		String temp = selectedFile;
		// GIFs are copied as they are, everything else is stored as a 128x128 thumbnail
		boolean isPNG = true;

		String ext = ".png";
		// The extension is chosen by substring, not suffix, so photo.gif.png contains .gif and is
		// copied as a GIF. Names containing .jpg keep a .jpg extension but still go through the
		// thumbnailer.
		if (temp.toLowerCase().contains(".jpg")) {
			ext = ".jpg";
		}
		if (temp.toLowerCase().contains(".gif")) {
			ext = ".gif";
			isPNG = false;
		}

		String filename = new Date().getTime() + ext;
		String fileCopy = AppPaths.getIconsFolder() + File.separator + filename;

		try {
			if (isPNG) {
				// size(128, 128) fits the image within that box keeping its aspect ratio, so a
				// 256x128 source becomes 128x64.
				Thumbnails.of(temp).size(128, 128).imageType(BufferedImage.TYPE_INT_ARGB).toFile(fileCopy);
			} else {
				Files.copy(new File(temp), new File(fileCopy));
			}

		} catch (IOException ex) {
			// A failed copy keeps the current value instead of the new name.
			return (String) value;
		}

		return filename;
	}

	public void setOptions(ArrayList<ChoiceItem> options) {
		this.options = options;
	}

	public Object getSecondaryValue() {
		return secondaryValue;
	}

	/**
	 * A null list is not replaced, so anything added to the returned empty list is lost.
	 */
	public ArrayList<ImageAdjustment> getItems() {
		if(items==null)
			return new ArrayList<>();
		return items;
	}

	public void setStringOptions(ArrayList<String> options) {
		this.stringOptions = options;
	}

	/**
	 * Not validated, and takes effect only for spinner rows created afterwards.
	 */
	public void setRange(int minimum, int maximum, int step) {
		this.minimum = minimum;
		this.maximum = maximum;
		this.step = step;
	}

}
