/*
 * Lets the user build a list of pages in an undecorated window and writes them, with their flows,
 * values and referenced files, into one export archive. The left tree shows the page store,
 * filtered by the search field. Click handlers record the chosen node in selectedPageNode or
 * selectedExportNode, and the add and remove buttons then change pageList. After each such change,
 * refreshExportButton rebuilds the export tree, relabels the export button and recounts the
 * options. Counting and exporting both run the same collect methods on worker threads over
 * pageList, then return to the JavaFX thread through Platform.runLater. Option switches start
 * disabled and become usable once their count is above zero.
 */
package app.pageexport.ui;

import app.core.controls.AppPaths;
import app.core.dialogs.Dialogs;
import app.core.log.Logger;
import app.core.model4.LabelBinding;
import app.core.model4.Page;
import app.core.model4.PageExporter;
import app.core.pages.PageEditor;
import app.core.pages.PageManager;
import app.core.pages.PageRule;
import app.core.pages.PageTree;
import app.core.ui.ToggleSwitch;
import app.flow.browser.Flow;
import app.frames.Messages;
import app.frames.MovableStage;
import app.state.StateDef;
import app.util.FileCollector;
import app.util.StageControls;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.StageStyle;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Dialog for selecting pages to export.
 * Shows a searchable tree of the available pages, the list of pages chosen
 * for export and the export options. Escape closes the dialog.
 */
public class PageExportDialog extends MovableStage {

	/** Container of the export options */
	private VBox optionsBox = new VBox();
	/** Root of the pages selector tree */
	protected TreeItem<PageRule> pagesRoot;
	/** Pages selector tree */
	protected TreeView<PageRule> pagesTree;
	/** Root of the export selection tree */
	protected TreeItem<PageRule> exportRoot;
	/** Export selection tree */
	protected TreeView<PageRule> exportTree;
	/** Export button */
	private Button exportButton = null;
	/** Option: export values */
	private LabelBinding valuesOption = null;
	/** Option: export flows */
	private LabelBinding flowsOption = null;
	/** Option: export external images */
	private LabelBinding imagesOption = null;
	/** Option: export external audio */
	private LabelBinding audioOption = null;
	/** Option: export external texts */
	private LabelBinding textsOption = null;
	/** Option: export external scripts */
	private LabelBinding scriptsOption = null;
	/** Top margin of the dialog */
	private final int topMargin = 36;
	/** Background color for the trees */
	private String backgroundColor = "#1a1a1a";
	/** Dark color for the trees and the search field background */
	private String darkColor = "#000000";
	/** Current pages selection */
	private PageTree pageList = new PageTree();
	/** Node that was selected by the user in the pages tree */
	PageRule selectedPageNode = null;
	/** Node that was selected by the user in the export tree */
	PageRule selectedExportNode = null;
	/** Overlay shown while exporting */
	private StackPane busyOverlay = null;

	/**
	 * Constructs the export dialog with the given page already selected
	 */
	public PageExportDialog(String startPageFile) {
		pageList.setName("exportRoot");
		// buildLayout must run before refreshExportButton, because that method writes to
		// exportButton and to the option switches, which buildLayout creates.
		buildLayout();

		// Add initially selected page
		PageEditor pe = new PageEditor();
		// The start page is looked up twice: once for its title, used as the entry name, and once
		// as the page itself. The file name also serves as the lookup key.
		pe.setName(PageManager.getInstance().getPage(startPageFile).getTitle());
		pe.setFileName(startPageFile);
		pe.setPage(PageManager.getInstance().getPage(startPageFile));
		// Added straight to the list with no refresh of its own; refreshExportButton below
		// rebuilds the export tree from it, relabels the button and starts the first option count.
		pageList.getPages().add(pe);
		refreshExportButton();
	}

	/**
	 * Builds the complete dialog layout including title bar, body, buttons and
	 * the busy overlay. Sets up keyboard handling.
	 */
	private void buildLayout() {
		// Undecorated, so there is no system title bar; the custom title bar, made draggable
		// below, takes its place.
		initStyle(StageStyle.UNDECORATED);

		StackPane stack = new StackPane();
		StageControls.applyBaseStyle(stack, this);
		stack.getStylesheets().add("frames.css");
		stack.getStyleClass().add("baseStage");
		stack.setStyle("-fx-background-color: #2a2a2a;");

		BorderPane root = new BorderPane();

		root.setBottom(createButtonBar());

		BorderPane titleBar = StageControls.createTitleBar(this, Messages.getMessage("General.export"));
		makeDraggable(titleBar);
		root.setTop(titleBar);

		root.setCenter(createBody());

		stack.getChildren().add(root);

		Scene scene = new Scene(stack, 1000, 600);
		scene.setFill(Color.valueOf("#2a2a2a"));
		setScene(scene);

		// Key presses anywhere in the scene reach this handler, which hides the dialog on Escape.
		scene.setOnKeyPressed(new EscapeKeyHandler(this));

		// The overlay is added after root, so in the StackPane it lies above all dialog content;
		// its size follows the stack.
		busyOverlay = new StackPane();
		busyOverlay.setStyle("-fx-background-color: #00000099;"); // semi transparent
		busyOverlay.prefWidthProperty().bind(stack.widthProperty());
		busyOverlay.prefHeightProperty().bind(stack.heightProperty());
		stack.getChildren().add(busyOverlay);
		// The 36-pixel top margin leaves a strip at the top of the window that the overlay does
		// not cover.
		StackPane.setMargin(busyOverlay, new Insets(topMargin, 0, 0, 0));

		ProgressIndicator spinner = new ProgressIndicator();
		busyOverlay.getChildren().add(spinner);

		Label label = new Label("Exporting...");
		// Padding of 80 pushes the label below the spinner, since both are centred in the same
		// overlay.
		label.setPadding(new Insets(80, 0, 0, 0));
		label.setStyle("-fx-text-fill: white;");
		busyOverlay.getChildren().add(label);

		// Stays hidden until startExport shows it.
		busyOverlay.setVisible(false);

	}

	/**
	 * Lays out four columns from left to right: the page tree with its search field, the add and
	 * remove buttons, the export list, and the options.
	 */
	private HBox createBody() {
		HBox body = new HBox();

		body.getChildren().add(createPagesPanel());
		VBox actions = createActionColumn();
		// Binding the action column's height to the stage height lets its growing button box keep
		// the buttons in the vertical middle.
		actions.prefHeightProperty().bind(this.heightProperty());
		body.getChildren().add(actions);
		body.getChildren().add(createExportPanel());
		body.getChildren().add(createOptionsPanel());

		return body;
	}

	/**
	 * optionsBox is a field so that createOptionToggles fills this same container, which sits in a
	 * scroll pane under the title.
	 */
	private VBox createOptionsPanel() {
		optionsBox.setStyle("-fx-background-color: " + backgroundColor + ";");

		VBox rightsOptionsBox = new VBox();
		rightsOptionsBox.setStyle("-fx-background-color: transparent;");
		Label label = createSectionTitle(Messages.getMessage("General.options"));
		rightsOptionsBox.getChildren().add(label);

		ScrollPane scroll = new ScrollPane();
		scroll.setStyle("-fx-background-color: transparent;");
		scroll.setContent(optionsBox);

		rightsOptionsBox.getChildren().add(scroll);

		// Creates the six option switches; they must exist before the constructor's
		// refreshExportButton call reads them.
		createOptionToggles();

		HBox.setMargin(rightsOptionsBox, new Insets(20, 20, 20, 20));
		return rightsOptionsBox;
	}

	private Node createExportPanel() {
		VBox rightsPanelBox = new VBox();
		Label label = createSectionTitle(Messages.getMessage("General.export"));
		rightsPanelBox.getChildren().add(label);

		BorderPane addEntryBox = new BorderPane();
		rightsPanelBox.getChildren().add(addEntryBox);

		// The export tree is built from pageList here, before the constructor adds the start page,
		// so it starts empty.
		Node tree = createExportTreePanel();
		addEntryBox.setCenter(tree);

		HBox.setMargin(rightsPanelBox, new Insets(20, 20, 20, 20));
		return rightsPanelBox;
	}

	private VBox createActionColumn() {
		VBox rightActionColumn = new VBox();
		// The blank heading takes the same height as the other columns' titles, so the buttons
		// line up with the trees.
		rightActionColumn.getChildren().add(createSectionTitle(" "));

		StackPane actionBox = new StackPane();
		Button add = new Button(Messages.getMessage("General_add") + " \u2192");
		add.getStyleClass().add("StandardInframeButton");
		// Adds the page last clicked in the pages tree. selectedPageNode is only set for items
		// whose isActive is false, and adding the same page again adds a second entry.
		add.setOnAction(e -> {
			if (selectedPageNode != null) {
				// The node's target is used both as the entry's file name and as the key passed to
				// the page manager.
				String pageId = selectedPageNode.getTarget();
				PageEditor pe = new PageEditor();
				pe.setName(selectedPageNode.getName());
				pe.setFileName(pageId);
				pe.setPage(PageManager.getInstance().getPage(pageId));
				pageList.getPages().add(pe);
				refreshExportButton();
			}
		});
		// Both buttons are centred in one StackPane; this 40-pixel bottom margin and the 40-pixel
		// top margin on remove pull them apart around the centre.
		StackPane.setMargin(add, new Insets(0, 0, 40, 0));
		actionBox.getChildren().add(add);

		Button remove = new Button("← " + Messages.getMessage("General.remove"));
		remove.getStyleClass().add("StandardInframeButton");
		remove.setOnAction(e -> {
			// selectedExportNode only gates the action; the entry removed is the one at the tree's
			// selected row index in the page list.
			if (selectedExportNode != null) {
				int selectedIndex = exportTree.getSelectionModel().getSelectedIndex();
				// Nothing selected any more, e.g. after a previous removal
				if (selectedIndex >= 0) {
					pageList.getPages().remove(selectedIndex);
					refreshExportButton();
				}
			}
		});
		StackPane.setMargin(remove, new Insets(40, 0, 0, 0));
		actionBox.getChildren().add(remove);
		VBox.setVgrow(actionBox, Priority.ALWAYS);

		rightActionColumn.getChildren().add(actionBox);
		// Both buttons are at least as wide as the column.
		remove.minWidthProperty().bind(rightActionColumn.widthProperty());
		add.minWidthProperty().bind(rightActionColumn.widthProperty());
		return rightActionColumn;
	}

	private Node createPagesPanel() {
		VBox leftPanelBox = new VBox();
		Label label = createSectionTitle(Messages.getMessage("MainStage.title_pages"));
		leftPanelBox.getChildren().add(label);

		BorderPane borderPane = new BorderPane();

		// The search field sits above the tree, and each change to its text rebuilds the tree with
		// the new filter.
		Node search = createSearchField();
		borderPane.setTop(search);

		borderPane.setCenter(createPagesTreePanel());
		leftPanelBox.getChildren().add(borderPane);

		HBox.setMargin(leftPanelBox, new Insets(20, 20, 20, 20));
		return leftPanelBox;
	}

	/**
	 * Shared heading style: 24-pixel white text with 30 pixels of space below it.
	 */
	private Label createSectionTitle(String string) {
		Label sectionTitle = new Label(string);
		sectionTitle.setStyle("-fx-font-size: 24px; -fx-text-fill: #ffffff; ");
		sectionTitle.setPadding(new Insets(10, 0, 30, 0));
		return sectionTitle;
	}

	/**
	 * Creates the tree panel listing the pages selected for export.
	 * Configures cell factory for custom rendering and click handler for
	 * selection. Sets initial dimensions to occupy most of the dialog space.
	 */
	private Node createExportTreePanel() {
		VBox treeBox = new VBox();
		// Fills the export tree from pageList and creates the TreeView if it does not exist yet,
		// before the cell factory and click handler are set.
		refreshExportTree();
		if (exportTree == null) {
			exportTree = new TreeView<>(exportRoot);
		}

		// With the root hidden, the page list's top items show as top-level rows; the large
		// preferred height lets the tree fill its column.
		exportTree.setShowRoot(false);
		exportTree.setPrefHeight(5000);
		// Each cell reads exportTree's selection to draw its highlight, and the click handler
		// writes selectedExportNode.
		exportTree.setCellFactory(tv -> new ExportTreeCell(this));
		exportTree.setOnMouseClicked(new ExportTreeClickHandler(this));

		treeBox.getChildren().add(exportTree);

		return treeBox;
	}

	/**
	 * Builds a fresh hidden root, fills it with pageList's tree items for an empty filter, and
	 * installs it as the tree root.
	 */
	private void refreshExportTree() {
		if (exportRoot != null) {
			exportRoot.getChildren().clear();
		} // Clear existing children
		exportRoot = new TreeItem<PageRule>();
		if (exportTree == null) {
			exportTree = new TreeView<PageRule>(exportRoot);
		}

		exportTree.getStyleClass().add("ColorizedTreeView");
		// Passes the two colours as CSS variables for the ColorizedTreeView style class.
		exportTree.setStyle("lightColor: " + backgroundColor + "; darkColor: " + darkColor + ";");

		if (exportTree != null) {
			exportRoot.getChildren().addAll(pageList.listTreeItems(""));
			exportTree.setRoot(exportRoot);
		}
	}

	/**
	 * Called after every change to pageList. It refills the existing export root in place,
	 * relabels the export button with the page count and starts a recount of the options.
	 * exportButton and the option switches must already exist.
	 */
	private void refreshExportButton() {
		if (exportRoot != null) {
			exportRoot.getChildren().clear();
			exportRoot.getChildren().addAll(pageList.listTreeItems(""));
		}
		// countPages fills the label's argument; for example, three chosen pages put 3 into the
		// export label.
		exportButton.setText(Messages.getMessageWithArgs("Export.Pages.btn_label_export_pages", "" + pageList.countPages()));
		refreshOptionCounts();
	}

	/**
	 * Creates the hierarchical pages tree panel.
	 * Displays folders and pages with appropriate icons, filtered by search text.
	 * Configures cell factory for custom rendering and click handler for
	 * selection. Sets initial dimensions to occupy most of the dialog space.
	 */
	private Node createPagesTreePanel() {
		VBox treeBox = new VBox();
		// Starts with the unfiltered page store, then installs the cell renderer and the click
		// handler that sets selectedPageNode.
		refreshPagesTree("");
		if (pagesTree == null) {
			pagesTree = new TreeView<PageRule>(pagesRoot);
		}

		pagesTree.setShowRoot(false);
		pagesTree.setPrefHeight(5000);
		pagesTree.setCellFactory(tv -> new PageSelectorCell(this));
		pagesTree.setOnMouseClicked(new PagesTreeClickHandler(this));

		treeBox.getChildren().add(pagesTree);

		return treeBox;
	}

	/**
	 * Creates the search field for filtering page names. Includes a background
	 * icon and filters the pages tree as the user types, using the lower-cased
	 * input.
	 */
	private Node createSearchField() {
		TextField searchField = new TextField();

		StageControls.setControlHeight(searchField, 36);
		// The placeholder shows the total number of pages known to the page manager.
		searchField.setPromptText(
				Messages.getMessageWithArgs("PageSelector.search_placeholder_label", "" + PageManager.getInstance().getPageCount()));
		// The 30-pixel left padding keeps typed text clear of the icon drawn at position 10,10.
		searchField.setStyle("-fx-text-fill: #c1c1c1;" +
				"-fx-background-color: " + darkColor + ";" +
				"-fx-background-image:url('resources/bckup_view.png');" +
				"  -fx-background-repeat: no-repeat;" +
				"  -fx-background-position: 10 10;" +
				"-fx-background-radius: 10;" +
				"-fx-padding: 0 10 0 30;" +
				"-fx-prompt-text-fill: derive(-fx-control-inner-background, -30%);");

		// Add search functionality
		searchField.textProperty().addListener((observable, oldValue, newValue) -> {
			// Every keystroke rebuilds the whole pages tree with the lower-cased text; clearing
			// the field passes an empty filter, which restores the full tree.
			refreshPagesTree(newValue.toLowerCase());
		});

		HBox.setMargin(searchField, new Insets(5, 20, 0, 20));

		return searchField;
	}

	/**
	 * Refreshes the pages tree display with the pages of the page store that
	 * match the given filter.
	 */
	private void refreshPagesTree(String filter) {
		if (pagesRoot != null) {
			pagesRoot.getChildren().clear();
		} // Clear existing children
		// A new root is created and set on each call, so the tree shows only the latest filter
		// result.
		pagesRoot = new TreeItem<PageRule>();
		if (pagesTree == null) {
			pagesTree = new TreeView<PageRule>(pagesRoot);
		}

		pagesTree.getStyleClass().add("ColorizedTreeView");
		pagesTree.setStyle("lightColor: " + backgroundColor + "; darkColor: " + darkColor + ";");

		if (pagesTree != null) {
			// Items come from the manager's page store, not from pageList.
			PageTree pageStore = PageManager.getInstance().getPageStore();
			pagesRoot.getChildren().addAll(pageStore.listTreeItems(filter));
			pagesTree.setRoot(pagesRoot);
		}

	}

	/**
	 * Creates the bar with the cancel and export buttons
	 */
	public HBox createButtonBar() {
		HBox buttonBar = new HBox();
		buttonBar.setAlignment(Pos.BOTTOM_RIGHT);

		Button cancelButton = new Button(Messages.getMessage("General_cancel"));
		// Both buttons get a preferred width of 2500 and always grow, so together they split the
		// bar's width.
		cancelButton.setPrefWidth(2500);
		cancelButton.setOnAction(e -> hide());
		cancelButton.getStyleClass().add("secundaryButton");

		// Created during buildLayout, before the start page is added, so the first label shows a
		// count of zero until refreshExportButton relabels it.
		exportButton = new Button(Messages.getMessageWithArgs("Export.Pages.btn_label_export_pages", "" + pageList.countPages()));
		exportButton.setPrefWidth(2500);

		exportButton.getStyleClass().add("primaryButton");
		exportButton.setOnAction(e -> startExport());

		buttonBar.getChildren().add(cancelButton);
		buttonBar.getChildren().add(exportButton);

		HBox.setHgrow(cancelButton, Priority.ALWAYS);
		HBox.setHgrow(exportButton, Priority.ALWAYS);

		HBox.setMargin(cancelButton, new Insets(0, 4, 8, 8));
		HBox.setMargin(exportButton, new Insets(0, 8, 8, 4));
		exportButton.setStyle("-fx-");

		return buttonBar;
	}

	/**
	 * Writes the selected pages and the enabled extras to an export file in the
	 * export folder, then offers to open that folder.
	 */
	private void startExport() {
		// The overlay is shown through runLater, and the work runs on a new thread so the window
		// stays responsive.
		Platform.runLater(() -> busyOverlay.setVisible(true));

		// Run background task
		new Thread(() -> {
			// Collect data
			JSONObject data = new JSONObject();
			// Flows are collected first, because collectValues and every file collection also scan
			// the flows' items.
			ArrayList<Flow> flows = collectFlows(data);
			collectValues(data, flows);
			// Files from pages and flows always go into the archive under img; only the four
			// external categories depend on their switches.
			ArrayList<File> imgFiles = collectFiles(flows);
			// Each external category is gathered even when its switch is off; the switch only
			// decides below whether those files are written.
			ArrayList<File> externalImageFiles = collectFilesByType(1, flows);
			ArrayList<File> externalAudioFiles = collectFilesByType(2, flows);
			ArrayList<File> externalTextFiles = collectFilesByType(3, flows);
			ArrayList<File> externalScriptFiles = collectFilesByType(4, flows);
			// Pages go into data last; the collect calls above added values and flows only when
			// their switches are on.
			putPageData(data);
			// Build Path
			String filePart = "PageExport_" + ZonedDateTime.now().format(DateTimeFormatter.ofPattern("yyyy_MM_dd_HH_mm_ss"));
			String extension = ".tpz2";
			String filePath = filePart + extension;
			File fileOut = new File(AppPaths.getExportFolder() + File.separator + filePath);
			// Creates the export folder and any missing parents before the exporter opens the
			// file.
			fileOut.getParentFile().mkdirs();
			// Start export
			PageExporter exp = new PageExporter(fileOut);
			// The exporter is opened before any entry is added and closed after the two JSON
			// entries are written.
			exp.open();
			exp.addFiles(imgFiles, "img");
			// Only the switch's on state is read here; setOptionEnabled changes whether a switch
			// can be used, not whether it is on.
			if (imagesOption.getDevice().isOn()) {
				exp.addFiles(externalImageFiles, "externalImages");
			}
			if (audioOption.getDevice().isOn()) {
				exp.addFiles(externalAudioFiles, "externalAudio");
			}
			if (textsOption.getDevice().isOn()) {
				exp.addFiles(externalTextFiles, "externalTexts");
			}
			if (scriptsOption.getDevice().isOn()) {
				exp.addFiles(externalScriptFiles, "externalScripts");
			}

			exp.addJson("data.json", data);
			JSONObject version = new JSONObject();
			// version.json marks the archive layout as version 2.
			version.put("version", 2);
			exp.addJson("version.json", version);

			exp.close();

			// Back on the JavaFX thread, this hides the overlay and the dialog, then offers to
			// open the export folder with the desktop.
			Platform.runLater(() -> {
				// Return to ui
				if (fileOut != null) {
					busyOverlay.setVisible(false); // Hide "busy"
					hide();
					if (Dialogs.confirm(Messages.getMessage("MainFrame.Message_export_done_want_to_open_directory"))) {
						try {
							Desktop.getDesktop().open(new File(AppPaths.getExportFolder()));
						} catch (IOException e) {
							// A failure to open the folder is only logged; the export file has
							// already been written.
							Logger.getInstance().logError("Page Export", "Could not open export directory. Exception: " + e.getMessage());
						}
					}
				}
			});

		}).start();
	}

	/**
	 * Each entry with a non-null Page is turned into a JSON string and stored as a string element
	 * of the pages array, in pageList order.
	 */
	private void putPageData(JSONObject data) {
		JSONArray pageArr = new JSONArray();
		for (PageEditor pe : pageList.getPages()) {
			Page page = pe.getPage();
			if (page != null) {
				String json = page.toJsonString();
				pageArr.put(json);
			}
		}
		data.put("pages", pageArr);
	}

	/**
	 * Merges the files of every chosen page and every flow, keeping only the first occurrence by
	 * equals; page files come first, then flow files.
	 */
	private ArrayList<File> collectFiles(ArrayList<Flow> flows) {
		ArrayList<File> colectedFiles = new ArrayList<>();
		for (PageEditor pe : pageList.getPages()) {
			Page page = pe.getPage();
			ArrayList<File> pagesFiles = page.collectAllFiles();
			if (pagesFiles != null) {
				for (File file : pagesFiles) {
					if (!colectedFiles.contains(file)) {
						colectedFiles.add(file);
					}
				}
			}
		}
		for (Flow flow : flows) {
			ArrayList<File> pagesFiles = flow.getFiles();
			if (pagesFiles != null) {
				for (File file : pagesFiles) {
					if (!colectedFiles.contains(file)) {
						colectedFiles.add(file);
					}
				}
			}
		}

		return colectedFiles;
	}

	/**
	 * Gathers one category of external files, chosen by idx from 1 to 4, first from the pages and
	 * then from the flows' items. Page files are deduplicated here, while flow files are appended
	 * by FileCollector into the same list. Any other idx returns an empty list.
	 */
	private ArrayList<File> collectFilesByType(int idx, ArrayList<Flow> flows) {
		ArrayList<File> colectedFiles = new ArrayList<>();
		for (PageEditor pe : pageList.getPages()) {
			Page page = pe.getPage();
			ArrayList<File> pagesFiles = null;
			switch (idx) {
				case 1: // External images
					pagesFiles = page.collectImageFiles();
					break;
				case 2: // External audio
					pagesFiles = page.collectIconFiles();
					break;
				case 3: // External texts
					pagesFiles = page.collectFontFiles();
					break;
				case 4: // External scripts
					pagesFiles = page.collectSoundFiles();
					break;
			}
			if (pagesFiles != null) {
				for (File file : pagesFiles) {
					if (!colectedFiles.contains(file)) {
						colectedFiles.add(file);
					}
				}
			}
		}
		for (Flow flow : flows) {
			switch (idx) {
				case 1: // External images
					FileCollector.collectImageFiles(colectedFiles, flow.getFlowItems());
					break;
				case 2: // External audio
					FileCollector.collectAudioFiles(colectedFiles, flow.getFlowItems());
					break;
				case 3: // External texts
					FileCollector.collectTextFiles(colectedFiles, flow.getFlowItems());
					break;
				case 4: // External scripts
					FileCollector.collectScriptFiles(colectedFiles, flow.getFlowItems());
					break;
			}
		}

		return colectedFiles;
	}

	/**
	 * Merges the state definitions used by the pages and by the flows' items, with no duplicates.
	 * They go into data under values only when the values switch is on; the full list is returned
	 * either way, for counting.
	 */
	private ArrayList<StateDef> collectValues(JSONObject data, ArrayList<Flow> flows) {
		ArrayList<StateDef> collectedValues = new ArrayList<>();

		for (PageEditor pe : pageList.getPages()) {
			Page page = pe.getPage();
			ArrayList<StateDef> values = page.collectResources();
			for (StateDef val : values) {
				if (!collectedValues.contains(val)) {
					collectedValues.add(val);
				}
			}
		}
		if (flows != null) {
			for (Flow flow : flows) {
				ArrayList<StateDef> flowItemValues = new ArrayList<>();
				// Each flow's states go into a fresh list first, so they can be merged into the
				// shared list without duplicates.
				FileCollector.collectStates(flowItemValues, flow.getFlowItems(), false);
				for (StateDef fiVal : flowItemValues) {
					if (!collectedValues.contains(fiVal)) {
						collectedValues.add(fiVal);
					}
				}
			}
		}

		if (valuesOption.getDevice().isOn()) {
			JSONArray arr = new JSONArray();
			for (StateDef def : collectedValues) {
				System.err.println("Value Entry: " + def.getPrettyName() + " | " + def.getStateId());
				arr.put(def.toJson());
			}
			data.put("values", arr);
		}
		return collectedValues;
	}

	/**
	 * Collects the flows each page depends on, keeping one entry per flow, and adds them to data
	 * only when the flows switch is on. The returned list is used whatever the switch says, since
	 * the value and file collectors scan it.
	 */
	private ArrayList<Flow> collectFlows(JSONObject data) {
		ArrayList<Flow> collectedFlows = new ArrayList<Flow>();

		for (PageEditor pe : pageList.getPages()) {
			Page page = pe.getPage();
			ArrayList<Flow> flows = page.collectTransitiveDependencies();
			for (Flow flow : flows) {
				if (!collectedFlows.contains(flow)) {
					collectedFlows.add(flow);
				}
			}
		}
		if (flowsOption.getDevice().isOn()) {
			JSONArray arr = new JSONArray();
			for (Flow flow : collectedFlows) {
				System.err.println("Flow Entry: " + flow.getName() + " | " + flow.getId());
				// Each flow is stored as the string form of its JSON, as pages are and unlike
				// values.
				arr.put(flow.toJson().toString());
			}
			data.put("flows", arr);
		}
		return collectedFlows;
	}

	private void createOptionToggles() {
		// The order of creation is the order of the rows in the options box.
		valuesOption = createOptionToggle(optionsBox, Messages.getMessage("PageSelector.export_values_label"));
		flowsOption = createOptionToggle(optionsBox, Messages.getMessage("PageSelector.export_flows_label"));
		imagesOption = createOptionToggle(optionsBox, Messages.getMessage("PageSelector.export_external_images_label"));
		audioOption = createOptionToggle(optionsBox, Messages.getMessage("PageSelector.export_external_audio_label"));
		textsOption = createOptionToggle(optionsBox, Messages.getMessage("PageSelector.export_external_texts_label"));
		scriptsOption = createOptionToggle(optionsBox, Messages.getMessage("PageSelector.export_external_scripts_label"));
	}

	/**
	 * Enables or disables the switch and makes its label white or grey; the switch's on state is
	 * left as it is.
	 */
	private void setOptionEnabled(boolean enable, LabelBinding bond) {
		bond.getDevice().setDisable(!enable);
		if (enable) {
			bond.getLabel().setStyle("-fx-text-fill: #ffffff;");
		} else {
			bond.getLabel().setStyle("-fx-text-fill: #888888;");
		}

	}

	/**
	 * Recounts the exportable items in the background and updates the option
	 * labels and their enabled state.
	 */
	private void refreshOptionCounts() {
		// Labels show (...) at once while the counts are computed on a new thread.
		valuesOption.getLabel().setText(Messages.getMessage("PageSelector.export_values_label") + " (...)");
		flowsOption.getLabel().setText(Messages.getMessage("PageSelector.export_flows_label") + " (...)");
		imagesOption.getLabel().setText(Messages.getMessage("PageSelector.export_external_images_label") + " (...)");
		audioOption.getLabel().setText(Messages.getMessage("PageSelector.export_external_audio_label") + " (...)");
		textsOption.getLabel().setText(Messages.getMessage("PageSelector.export_external_texts_label") + " (...)");
		scriptsOption.getLabel().setText(Messages.getMessage("PageSelector.export_external_scripts_label") + " (...)");

		new Thread(() -> {
			// Collect data
			JSONObject data = new JSONObject();
			ArrayList<Flow> flows = collectFlows(data);
			ArrayList<StateDef> values = collectValues(data, flows);
			// Each count here is shown on the option of its category, e.g. category 1 counts go to
			// the images option.
			ArrayList<File> externalImageFiles = collectFilesByType(1, flows);
			ArrayList<File> externalAudioFiles = collectFilesByType(2, flows);
			ArrayList<File> externalTextFiles = collectFilesByType(3, flows);
			ArrayList<File> externalScriptFiles = collectFilesByType(4, flows);
			int valueCount = values.size();
			int flowCount = flows.size();
			int imagesCount = externalImageFiles.size();
			int audioCount = externalAudioFiles.size();
			int textsCount = externalTextFiles.size();
			int scriptsCount = externalScriptFiles.size();

			// Label and enabled-state updates are posted to the JavaFX thread. For example, 3
			// flows give the flows label (3) and an enabled switch, while a count of 0 leaves its
			// switch disabled with a grey label.
			Platform.runLater(() -> {
				// Show counts
				valuesOption.getLabel().setText(Messages.getMessage("PageSelector.export_values_label") + " (" + valueCount + ")");
				flowsOption.getLabel().setText(Messages.getMessage("PageSelector.export_flows_label") + " (" + flowCount + ")");
				imagesOption.getLabel()
						.setText(Messages.getMessage("PageSelector.export_external_images_label") + " (" + imagesCount + ")");
				audioOption.getLabel().setText(Messages.getMessage("PageSelector.export_external_audio_label") + " (" + audioCount
						+ ")");
				textsOption.getLabel().setText(Messages.getMessage("PageSelector.export_external_texts_label") + " (" + textsCount
						+ ")");
				scriptsOption.getLabel().setText(Messages.getMessage("PageSelector.export_external_scripts_label") + " (" + scriptsCount
						+ ")");
				setOptionEnabled(valueCount > 0, valuesOption);
				setOptionEnabled(flowCount > 0, flowsOption);
				setOptionEnabled(imagesCount > 0, imagesOption);
				setOptionEnabled(audioCount > 0, audioOption);
				setOptionEnabled(textsCount > 0, textsOption);
				setOptionEnabled(scriptsCount > 0, scriptsOption);
			});
		}).start();
	}

	/**
	 * Adds a labelled, initially disabled switch to the given box
	 */
	private LabelBinding createOptionToggle(VBox container, String labelText) {
		// Each option is one row: label on the left, switch on the right.
		BorderPane box = new BorderPane();
		Label label = new Label(labelText);
		label.setStyle("-fx-text-fill: #888888;");
		BorderPane.setMargin(label, new Insets(0, 30, 0, 0));
		box.setLeft(label);
		// The switch callback does nothing; the state is read only when the export runs.
		ToggleSwitch toggle = new ToggleSwitch(s -> {

		});
		// Starts on and disabled; refreshOptionCounts enables it once its count is above zero.
		toggle.setOn(true);
		toggle.setDisable(true);
		box.setRight(toggle);
		container.getChildren().add(box);
		VBox.setMargin(box, new Insets(10, 10, 10, 10));
		return new LabelBinding(label, toggle);
	}

}
