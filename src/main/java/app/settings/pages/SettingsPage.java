/*
 * Base class for settings pages that holds a page's level, order, title, icon file and accent
 * color, with defaults that subclasses override. Subclasses such as BackupPage call init from
 * their own constructors to build their fields, then lay them out in populate with the protected
 * helpers here. By default a page passes isAvailable, saves nothing, shows a Save button, is
 * visible, and has no action and no plugin.
 */
package app.settings.pages;

import app.core.ui.ToggleSwitch;
import app.core.ui.ValueChangeListener2;
import app.frames.Messages;
import app.plugin.Plugin;
import app.settings.PromptField;
import app.settings.SettingsNodeFactory;
import app.util.ImageCache;
import app.util.ThreadUtils;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

public class SettingsPage {

	/**
	 * A shared placeholder page with an empty title and an empty icon file name.
	 */
	public static final SettingsPage EMPTY = new SettingsPage(0, 0, "", "");

	private int level = 0;
	private int order = 0;
	/**
	 * These defaults apply to the no-argument constructor. The four-argument constructor never
	 * sets color, so it keeps its default until setColor is called.
	 */
	private String title = "root";
	private String iconFile = "root.png";
	private String color = "#4682d4";

	public SettingsPage() {

	}

	/**
	 * This constructor does not call init; subclasses call it after super returns.
	 */
	public SettingsPage(int level, int order, String title, String iconFile) {
		this.level = level;
		this.title = title;
		this.iconFile = iconFile;
		this.order = order;
	}

	@Override
	public String toString() {
		return this.title;
	}

	public void populate(VBox vb) {

	}

	public String getTitle() {
		return this.title;
	}

	public Image loadIcon(int size) {
		// The same size is passed for width and height, so icons come out square.
		return ImageCache.getInstance().getIconSnapshot(this.iconFile, size, size);
	}

	public int getOrder() {
		return this.order;
	}

	public String getColor() {
		return this.color;
	}

	public void setColor(String color) {
		this.color = color;
	}

	protected void addToggleRow(VBox box, ValueChangeListener2 listener, boolean b, Integer version) {
		this.addTitledToggleRow(box, this.title, listener, b, version);
	}

	/**
	 * The switch appears only when a listener is given, and it starts in state b. A non-null
	 * version wraps the row in a VBox with an indented label beneath it, so a version of 3 shows
	 * "version 3".
	 */
	protected void addTitledToggleRow(VBox box, String title, ValueChangeListener2 listener, boolean b, Integer version) {
		HBox row = new HBox();
		Label ltitle = new Label(title);
		ltitle.getStyleClass().add("SettingV2CategoryTitle");
		row.getChildren().add(ltitle);
		if (listener != null) {
			ToggleSwitch sw = new ToggleSwitch(listener, "#666666", "#2a2a2a", "#68c151", 44, 22);
			sw.setOn(b);
			Tooltip tooltip = new Tooltip(Messages.getMessage("Plugin.msg_turn_off_on_system"));
			tooltip.setShowDelay(Duration.millis(1));
			tooltip.setStyle("-fx-font-size: 12px;");
			sw.setKnobTooltip(tooltip);
			row.getChildren().add(sw);
			HBox.setMargin(sw, new Insets(6, 12, 0, 12));
		}
		if (version != null) {
			VBox cont = new VBox();
			cont.getChildren().add(row);
			Label vtitle = new Label("version " + version);
			vtitle.setStyle("-fx-font-size: 11px; -fx-font-family: 'Poppins'; -fx-text-fill: #aaaaaa;");
			cont.getChildren().add(vtitle);
			VBox.setMargin(vtitle, new Insets(0, 0, 0, 30));
			box.getChildren().add(cont);
		} else {
			box.getChildren().add(row);
		}
	}

	protected void addTitle(Pane box, String title) {
		Label lTitle = new Label(title);
		lTitle.getStyleClass().add("SettingV2CustomTitle");
		box.getChildren().add(lTitle);
	}

	protected void addSubTitle(Pane box, String title) {
		Label lTitle = new Label(title);
		lTitle.getStyleClass().add("SettingPluginSubTitle");
		box.getChildren().add(lTitle);
	}

	protected void addSpacer(Pane box, int height) {
		HBox hb = new HBox();
		hb.setMinHeight(height);
		box.getChildren().add(hb);
	}

	protected void addLink(Pane box, String text, String version) {
		Hyperlink hl = new Hyperlink();
		// Hovering swaps the text color from grey to white and back, keeping the same font
		// settings.
		hl.setStyle("\t-fx-text-fill: #aaaaaa;\t-fx-font-size: 14px; -fx-font-family: 'Poppins';");
		hl.setText(text);
		hl.setOnMouseEntered(event -> {
			hl.setStyle("\t-fx-text-fill: #ffffff;\t-fx-font-size: 14px; -fx-font-family: 'Poppins';");
		});
		hl.setOnMouseExited(event -> {
			hl.setStyle("\t-fx-text-fill: #aaaaaa;\t-fx-font-size: 14px; -fx-font-family: 'Poppins';");
		});
		hl.setOnAction(event -> {
			// The change-log address ends with the version string passed in.
			ThreadUtils.openUrl("https://www.app-vendor.example/blog/post/version-change-log/change-log-version-" + version + ".php");
		});
		box.getChildren().add(hl);
		VBox.setMargin(hl, new Insets(4, 0, 0, 32));
	}

	protected void init() {

	}

	protected void addField(Pane vbRight, PromptField field) {
		Node node = SettingsNodeFactory.build(field);
		// If the factory returns a null node, nothing is added.
		if (node != null) {
			vbRight.getChildren().add(node);
		}
	}

	public boolean isAvailable() {
		return true;
	}

	public void save() {

	}

	/**
	 * Pages show a Save button unless they override this.
	 */
	public boolean hasSaveButton() {
		return true;
	}

	public ValueChangeListener2 getAction() {
		return null;
	}

	public boolean isVisible() {
		return true;
	}

	public Plugin getPlugin() {
		return null;
	}


}
