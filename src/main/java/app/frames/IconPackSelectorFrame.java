/*
 * Finds icon packs, which are folders under the icon packs folder that contain an info.txt. It
 * lists them in a sorted combo box and shows one pack's icons in a six-column grid, colored with
 * the pack's background. Each time the pack changes, showPack clears the view area, rebuilds it
 * through buildPackView and saves the pack as the last used one. In select mode, the window also
 * shows add and delete pack buttons and a cancel/add bar. Clicking an icon selects it, and a
 * double-click or the add button sends its path to the callback or to the parent
 * ButtonEditorFrame, then hides the window. Otherwise the window only views the pack it was opened
 * for.
 */
package app.frames;

import app.core.controls.AppPaths;
import app.core.dialogs.Dialogs;
import app.core.dialogs.NotificationWindow;
import app.core.model4.PluginInfo;
import app.core.utilities.Pref;
import app.main.MainStage;
import app.util.OsUtils;
import app.util.ResultListener;
import app.util.StageControls;
import app.util.ThreadUtils;
import app.core.log.Logger;
import app.core.theme.ThemeManager;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.VPos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.RowConstraints;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.apache.commons.io.FileUtils;

public class IconPackSelectorFrame extends MovableStage {
	IconPackSelectorFrame selfRef = this;
	Stage stage;
	private double dragAnchorX = 0, dragAnchorY = 0;
	/**
	 * selectedPane and selectedPath track the one highlighted icon. A null or empty path means no
	 * icon is chosen.
	 */
	StackPane selectedPane;
	String selectedPath;
	private BorderPane contentPane;
	ComboBox<String> packCombo;
	ArrayList<String> packNames = new ArrayList<String>();
	private ScrollPane packScroll;
	private VBox sidebar;
	String currentPack;
	private VBox iconGrid;

	/**
	 * Defaults to true; only the plugin constructor can switch to view-only mode.
	 */
	private boolean selectMode = true;
	ResultListener callback;
	private String initialPack = "";
	
	/**
	 * Opens the window on the given plugin's pack. When selectMode is false, the title uses the
	 * plugin name and no selection controls are built.
	 */
	public IconPackSelectorFrame(Stage stage, boolean selectMode, PluginInfo plugin) {
		this.selectMode = selectMode;
		initialPack = plugin.name;
		initUi(stage);
	}

	public IconPackSelectorFrame(Stage stage) {
		initUi(stage);
	}

	/**
	 * Opens the icon pack selector on the main stage and delivers the chosen icon path to the listener.
	 *
	 * @param callback receives the selected icon path
	 */
	public IconPackSelectorFrame(ResultListener callback) {
		this.callback = callback;
		initUi(MainStage.instance);
	}

	/**
	 * Opens the icon pack selector and delivers the chosen icon path to the listener.
	 *
	 * @param stage the parent stage
	 * @param callback receives the selected icon path
	 */
	public IconPackSelectorFrame(Stage stage, ResultListener callback) {
		this.callback = callback;
		initUi(stage);
	}
	
	/**
	 * Steps must run in this order. buildSidebar creates packCombo, iconGrid and packScroll, which
	 * reloadPacks and showPack then use.
	 */
	public void initUi(Stage stage) {
		this.stage = stage;
		setInitialSize(750, 500);
		initStyle(javafx.stage.StageStyle.UNDECORATED);

		StackPane root = new StackPane();
		StageControls.applyBaseStyle(root, this);
		root.getStylesheets().add("frames.css");
		root.getStyleClass().add("baseStage");

		// Layout
		contentPane = new BorderPane();
		if (selectMode) {
			// Only select mode gets the bottom bar whose add action sends the highlighted icon
			// back.
			contentPane.setBottom(StageControls.createCancelAddBar(this, new EventHandler<ActionEvent>() {
				@Override
				public void handle(ActionEvent e) {
					// Shows a notice instead of closing when no icon is highlighted, including
					// after a click has turned the highlight off.
					if (selectedPath == null || selectedPath.isEmpty()) {
						NotificationWindow.showInfo(IconPackSelectorFrame.this, Messages.getMessage("SelectIconFromIconPackFrame.Message_not_selected_icon_file"));
					} else {
						// A callback takes priority over the parent stage. Without a callback, the
						// parent stage must be a ButtonEditorFrame.
						if (callback != null) callback.onResult(selectedPath);
						else ((ButtonEditorFrame) selfRef.stage).loadImage(new File(selectedPath)); // Send back the selected icon to the button editor.
						selfRef.hide();
					}
				}
			}));
		}
		
		BorderPane titleBar = buildTitleBar(selectMode ? Messages.getMessage("SelectIconFromIconPackFrame.Title") :
				Messages.getMessageWithArgs("ShowIconPack.Title", this.initialPack));
		makeDraggable(titleBar);
		contentPane.setTop(titleBar);

		contentPane.setLeft(buildSidebar());
		root.getChildren().add(contentPane);

		Scene scene = new Scene(root, 754, 500);
		scene.setFill(Color.valueOf("#1e1e1e"));
		setScene(scene);

		reloadPacks();
		// An explicit pack, set by the plugin constructor, wins. Otherwise the saved last-used
		// pack is requested, with the first sorted name passed along. Nothing is shown when no
		// pack exists.
		if (!initialPack.isBlank()) {
			showPack(initialPack);
		} else if (packNames.size() > 0) {
			showPack(Pref.getInstance().getLastUsedIconPack(packNames.get(0)));
		}
	}
	
	private VBox buildSidebar() {
		sidebar = new VBox();
		packCombo = new ComboBox<String>();
		packCombo.getStyleClass().add("StandardComboBox");
		packCombo.getStyleClass().add("iconPackCombobox");
		// Reacts only when a pack is already shown and the new value differs from it. This ignores
		// the combo being cleared or refilled, and ignores showPack setting the value itself.
		packCombo.valueProperty().addListener(new ChangeListener<String>() {
			@Override
			public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
				if (currentPack != null && newValue != null && !currentPack.equals(newValue)) {
					showPack(newValue);
				}
			}
		});
		packScroll = new ScrollPane();
		// In select mode the combo box sits above the scroll area, so the scroll area is 34 pixels
		// shorter (426 instead of 460).
		if (selectMode) {
			sidebar.getChildren().add(packCombo);
			packScroll.setPrefHeight(426);
			packScroll.setMaxHeight(426);
		}
		else {
			packScroll.setPrefHeight(460);
			packScroll.setMaxHeight(460);
		}
		packScroll.setPrefWidth(750);
		packScroll.setMaxWidth(750);
		packScroll.setStyle("-fx-background-color: #000000;");
		packScroll.setStyle("-fx-background: #000000;");
		iconGrid = new VBox(10);
		iconGrid.setStyle("-fx-background-color: #000000;");
		packScroll.setContent(iconGrid);
		sidebar.getChildren().add(packScroll);
		
		return sidebar;
	}
	
	/**
	 * Scans each subfolder, reads its info.txt and returns the first folder whose pack name
	 * exactly matches, case included. It returns null for a null name or when no folder matches.
	 */
	protected File findPackDir(String name) {
		if (name == null) {return null;}

		for (File file : (new File(AppPaths.getIconPacksFolder())).listFiles()) {
			if (file.isDirectory()) {
				PluginInfo info = PluginInfo.load(new File(file.getAbsolutePath()+"/info.txt"));
				if (info != null && info.name != null) {
					if (name.contentEquals(info.name)) {
						return file;
					}
				}
			}
		}
		return null;
	}
	
	private VBox buildPackView(String name) {
		File packFile = findPackDir(name);
		VBox container = new VBox(10);

		// An unknown pack name logs an error and gives back an empty container rather than
		// failing.
		if (packFile ==null) {
			Logger.getInstance().logError("Edit Button", "Could not load selected Icon Pack as it does not seem to exist.");
			return container;
		}
		PluginInfo info = PluginInfo.load(new File(packFile.getAbsolutePath() + "/info.txt"));
		packCombo.setValue(info.name);
		container.setStyle("-fx-background-color: -fx-outer-border, -fx-inner-border, -fx-body-color;" + 
				"	-fx-background-insets: 0, 1, 2;"+
				"-fx-background-color: transparent;"+
				"-fx-border-width: 0px;"+
				"	-fx-focus-color: transparent;"+
				"	-fx-faint-focus-color: transparent; ");
		
		iconGrid.setStyle("-fx-background-color: -fx-outer-border, -fx-inner-border, -fx-body-color;" + 
				"	-fx-background-insets: 0, 1, 2;"+
				"-fx-background-color: transparent;"+
				"-fx-border-width: 0px;"+
				"	-fx-focus-color: transparent;"+
				"	-fx-faint-focus-color: transparent; ");
		packScroll.setStyle("-fx-background-color: -fx-outer-border, -fx-inner-border, -fx-body-color;" + 
				"	-fx-background-insets: 0, 1, 2;"+
				"-fx-background-color: "+info.backgroundColor+";"+
				"-fx-background: "+info.backgroundColor+";"+
				"-fx-border-width: 0px;"+
				"	-fx-focus-color: transparent;"+
				"	-fx-faint-focus-color: transparent; ");
		// The pack's own background color is spread over the scroll area, the sidebar and the
		// whole content pane, so the window takes the pack's look.
		sidebar.setStyle("-fx-background-color: "+info.backgroundColor+";");
		contentPane.setStyle("-fx-background-color: "+info.backgroundColor+";");

		container.setMinHeight(400);

		VBox labelContainer = new VBox(1);
		Label packLabel = new Label(info.name.toUpperCase());
		packLabel.getStyleClass().add("IconPackTitleLabel");
		labelContainer.getChildren().add(packLabel);
		Label authorLabel = new Label(info.author);
		authorLabel.getStyleClass().add("IconPackAuthorLabel");
		labelContainer.getChildren().add(authorLabel);
		Hyperlink linkLabel = new Hyperlink();
		linkLabel.getStyleClass().add("IconPackLinkLabel");
		linkLabel.setText(info.link);
		linkLabel.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				Desktop desktop = Desktop.getDesktop();
				try {
					desktop.browse(new URI(info.link));
				} catch (IOException | URISyntaxException e) {
				}
			}
		});
		labelContainer.getChildren().add(linkLabel);
		
		GridPane icons = new GridPane();
		icons.setPrefWidth(706+24);
		icons.setMaxWidth(706+24);
		icons.setPadding(new Insets(10));
		icons.getRowConstraints().clear();
		icons.getColumnConstraints().clear();
		icons.setStyle("-fx-background-color: "+info.backgroundColor+";");
		icons.setVgap(10);
		icons.setHgap(10);

		for (int column = 0; column < 6; column++) {
			ColumnConstraints cc = new ColumnConstraints();
			// 100/6 is integer division, so each of the six centered columns gets 16 percent of
			// the width.
			cc.setPercentWidth(100/6);
			cc.setHalignment(HPos.CENTER);
			icons.getColumnConstraints().add(cc);
		}

		container.getChildren().add(labelContainer);
		container.getChildren().add(icons);

		try {
			File[] files = packFile.listFiles();
			Arrays.sort(files);
			if (files != null && files.length > 0) {
				int rows = files.length / 7;
				for (int row = 0; row < rows; row++ ) {
					RowConstraints rc = new RowConstraints();
					rc.setValignment(VPos.CENTER);
					icons.getRowConstraints().add(rc);
				}

				int i = 0;
				for (final File file : files ) {
					// Skips the pack's metadata file, so it is not drawn as an icon and does not
					// take a grid slot.
					if (file.getAbsolutePath().contains("info.txt")) {
						continue;
					}
					final StackPane iconPane = new StackPane();
					// Loads each file scaled to 48x48 with its aspect ratio kept, smoothing on,
					// and loading in the background.
					Image im = new Image(file.toURI().toString(), 48,48, true,true,true);
					ImageView iv = new ImageView();
					iv.setImage(im);
					iv.setFitWidth(48);
					iv.setFitHeight(48);
					iconPane.getChildren().add(iv);
					if (selectMode) {
						iconPane.setOnMouseClicked(new EventHandler<MouseEvent>() {
							@Override
							public void handle(MouseEvent event) {
								// A JavaFX double-click first arrives as a single click, which
								// highlights the icon. The second click then sends that icon's
								// path and hides the window.
								if (event.getClickCount() == 2) {
									if (callback != null) callback.onResult(file.getAbsolutePath());
									else ((ButtonEditorFrame) selfRef.stage).loadImage(new File(file.getAbsolutePath())); // Send back the selected icon to the button editor.
									selfRef.hide();
								} else {
									// Clicking the highlighted icon again clears the highlight and
									// the path. Clicking another icon moves the highlight to it.
									if (iconPane.equals(selectedPane)) {
										selectedPane.setStyle("");
										selectedPane = null;
										selectedPath = "";
									} else {
										iconPane.setStyle("-fx-background-color: #708090;"); // SlateGray
										selectedPath = file.getAbsolutePath();
										if (selectedPane != null) {
											selectedPane.setStyle("");
										}
										selectedPane = iconPane;
									}
								}
							}
						});
					}
					// Fills the grid row by row, six icons to a row. The column is i mod 6 and the
					// row is i / 6, so icon 13 lands in column 1, row 2.
					icons.add(iconPane, i - (i / 6) * 6, i / 6, 1, 1 );
					i++;
				}
			} else {
				Label label = new Label("Could not load the icon pack...");
				container.getChildren().add(label);
			}
		}
		catch (Exception e) {
			Label label = new Label("Loadin icon pack error...");
			container.getChildren().add(label);
		}
		return container;
	}

	@SuppressWarnings("Duplicates")
	public BorderPane buildTitleBar(String title) {
		BorderPane titleBar = new BorderPane();
		titleBar.getStyleClass().add("generalTitleBar");
		titleBar.setStyle(ThemeManager.getInstance().getPaletteDescription());

		Label titleLabel = new Label(title.toUpperCase());
		titleLabel.getStyleClass().add("generalTitleBarText");

		ImageView deleteIv = new ImageView(new Image(getClass().getResourceAsStream("/resources/icon_close.png")));
		deleteIv.setFitWidth(24);
		deleteIv.setFitHeight(24);
		Button deletePackBtn = new Button("Delete Pack");
		deletePackBtn.setGraphic(deleteIv);
		deletePackBtn.setGraphicTextGap(10);
		deletePackBtn.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				// Refuses to delete when fewer than two packs exist, so at least one pack always
				// remains to show.
				if(packNames.size() < 2){
					NotificationWindow.showInfo(selfRef, Messages.getMessage("SelectIconFromIconPackStage.cannot_remove_last_iconpack"));
				}
				else {
					File packFolder = findPackDir(currentPack);
					if (Dialogs.confirm(Messages.getMessage("SelectIconFromIconPackStage.are_you_sure_to_delete_icon_pack"))){
						try {
							FileUtils.deleteDirectory(packFolder);

							// After the folder is removed, the list is rebuilt and the first pack
							// in sorted order is shown in place of the deleted one.
							reloadPacks();
							showPack(packNames.get(0));
						} catch (IOException e) {
							Logger.getInstance().logError("Icon Pack", "Cannot remove the icon pack from " + packFolder.getAbsolutePath());
						}
					}
				}
			}
		});
		deletePackBtn.getStyleClass().add("defaultTitleButton");

		ImageView addIv = new ImageView(new Image(getClass().getResourceAsStream("/resources/ic_import.png")));
		addIv.setFitWidth(24);
		addIv.setFitHeight(24);
		Button addPackBtn = new Button("Add Pack");
		addPackBtn.setGraphic(addIv);
		addPackBtn.setGraphicTextGap(10);
		addPackBtn.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				// Imports a pack, rescans the folder, then shows the new pack by the name read
				// from its info.txt.
				File newPack = ThreadUtils.importIconPack(selfRef);
				reloadPacks();
				PluginInfo info = PluginInfo.load(new File(newPack.getAbsolutePath() + "/info.txt"));
				String packName = info.name;
				packCombo.setValue(packName);
				showPack(packName);
			}
		});
		addPackBtn.getStyleClass().add("defaultTitleButton");

		Button btn = new Button();
		btn.getStyleClass().add("exitButton");
		if (OsUtils.isMac()) {
			btn.getStyleClass().add("exitButtonMac");
		} else {
			btn.getStyleClass().add("exitButtonWin");
		}
		btn.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				selfRef.hide();
			}
		});

		if(OsUtils.isMac()){
			HBox rightHBox = new HBox();
			if (selectMode) {
				rightHBox.getChildren().add(deletePackBtn);
				rightHBox.getChildren().add(addPackBtn);
			}
			titleBar.setRight(rightHBox);

			HBox leftHBox = new HBox();
			leftHBox.getChildren().add(btn);
			leftHBox.getChildren().add(titleLabel);
			titleBar.setLeft(leftHBox);

		} else {
			HBox rightHBox = new HBox();
			if (selectMode) {
				rightHBox.getChildren().add(deletePackBtn);
				rightHBox.getChildren().add(addPackBtn);
			}
			rightHBox.getChildren().add(btn);
			titleBar.setRight(rightHBox);

			titleBar.setLeft(titleLabel);
		}

		return titleBar;
	}
	
	/**
	 * Rebuilds packNames and the combo items from the pack folders on disk. It takes each name
	 * from the folder's info.txt and sorts the names ignoring case.
	 */
	final void reloadPacks() {
		packNames.clear();
		packCombo.getItems().clear();
		ArrayList<String> packs = new ArrayList<String>();
		
		for (File file : (new File(AppPaths.getIconPacksFolder())).listFiles()) {
			if (file.isDirectory()) {
				PluginInfo info = PluginInfo.load(new File(file.getAbsolutePath()+"/info.txt"));
				packs.add(info.name);
			}
		}

		String[] items = packs.toArray(new String[packs.size()]);
		Arrays.sort(items, new Comparator<String>() {
			@Override
			public int compare(final String o1, final String o2) {
				// Case-insensitive ordering places "alpha" before "Beta", where plain string order
				// would put "Beta" first.
				return o1.compareToIgnoreCase(o2);
			}
		});
		// The drop-down shows at most 25 rows at once and scrolls beyond that.
		if (items.length > 25) {
			packCombo.setVisibleRowCount(25);
		} else {
			packCombo.setVisibleRowCount(items.length);
		}

		if (items != null) {
			for (final String item: items) {
				packNames.add(item);
			}
		}
		packCombo.getItems().addAll(packNames);
	}
	
	final void showPack(String iconPack) {
		iconGrid.getChildren().clear();
		// currentPack is set before the view is built. When buildPackView sets the combo value,
		// the listener then sees no change and does not call showPack again.
		currentPack = iconPack;
		iconGrid.getChildren().add(buildPackView(iconPack));
		
		// Saves the requested name even when no folder matched it.
		Pref.getInstance().setLastUsedIconPack(currentPack);
	}
}
