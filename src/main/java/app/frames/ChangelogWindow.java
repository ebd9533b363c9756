package app.frames;

import app.core.MainJavaFXApp;
import app.core.updater2.Version;
import app.util.StageControls;

import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

/**
 * App wrapper for the version Changelog display
 */
@SuppressWarnings("all")
public class ChangelogWindow extends Stage {
    /**
     * Self-reference so the handler classes can move or hide this window through a plain field
     * rather than a method.
     */
    ChangelogWindow stage = this;
    /**
     * Scene-relative point where the title bar was pressed; set by MousePressHandler and read by
     * MouseDragHandler so the window keeps that grab point under the cursor.
     */
    double dragOffsetX = 0, dragOffsetY = 0;
    private double windowWidth = 800;
    /**
     * Subtracted twice from windowWidth to size the current-version box, so 800 - 60 - 60 gives a
     * 680px box.
     */
    private double sidePadding = 60;

    /**
     * Constructor
     */
    @SuppressWarnings("Duplicates")
    public ChangelogWindow() {
        BorderPane content = new BorderPane();
        // Undecorated, so the window has no native title bar; dragging and closing come from the
        // custom bar, the OK bar and the Escape handler.
        initStyle(StageStyle.UNDECORATED);
        StackPane contentStack = new StackPane();
        StageControls.applyBaseStyle(contentStack, this);
        contentStack.getStylesheets().add("frames.css");
        contentStack.getStyleClass().add("helpStage");
        // Parsed only to put the display form of the running version in the title.
        Version version = Version.parse(MainJavaFXApp.version);
        content.setBottom(StageControls.createOkBar(stage));
        BorderPane bar = StageControls.createTitleBar(this, "New in version " + version.getDisplayName());
        enableDragging(bar);
        content.setTop(bar);
        content.setLeft(createLeftPanel());
        content.setCenter(createCenterPanel());
        content.setRight(createRightPanel());
        contentStack.getChildren().add(content);

        // Height is fixed at 670; the version list scrolls inside the center pane instead of
        // growing the window.
        Scene scene = new Scene(contentStack, windowWidth, 670);
        scene.setFill(Color.valueOf("#1e1e1e"));
        setScene(scene);
        // Escape hides the window; every other key is consumed here as well.
        scene.setOnKeyPressed(new EscapeKeyHandler(this));
    }

    /**
     * Allows the stage to be moved around the screen using the top bar
     *
     * @param title the top title bar
     */
    public void enableDragging(BorderPane title) {
        title.setOnMousePressed(new MousePressHandler(this));
        title.setOnMouseDragged(new MouseDragHandler(this));
    }

    /**
     * Creates the left tab pane
     *
     * @return the pane requested
     */
    private VBox createLeftPanel() {
        VBox panel = new VBox(20);
        return panel;
    }

    /**
     * Creates the center tab pane
     *
     * @return the pane requested
     */
    private ScrollPane createCenterPanel() {
        ScrollPane scrollPane = new ScrollPane();
        scrollPane.setStyle("-fx-background-color:transparent; -fx-background:transparent;");
        VBox panel = new VBox(10);

        // Add the current version section at the top
        VBox currentVersionPanel = new VBox(10);
        currentVersionPanel.setPadding(new Insets(0, 0, 20, 40));
        panel.getChildren().add(currentVersionPanel);
        // The preferred width is computed in Java and written into the inline style, so changing
        // windowWidth or sidePadding resizes this box too.
        currentVersionPanel.setStyle("-fx-background-color: #6378f1;-fx-background-radius: 20px;-fx-pref-width: " + (windowWidth - sidePadding - sidePadding) + "px;");
        addTitleLabel(currentVersionPanel, "Current Version");
        // The second argument is the folder fragment for the changelog URL, not the text shown to
        // the user.
        addVersionLink(currentVersionPanel, "changelog v4.2 build 1", "4-2");
        // Index 1 is the link added just above; index 0 is the title label, so this depends on
        // adding the title first.
        VBox.setMargin(currentVersionPanel.getChildren().get(1), new Insets(0, 0, 0, 32));
        VBox.setMargin(currentVersionPanel, new Insets(20, 0, 30, 24));

        addTitleLabel(panel, "Changelogs Previous Versions");

        // Links sit under their section label in the order they are added, so newer builds must be
        // added first to stay at the top.
        addSectionLabel(panel, "Version 4.1");
        // Fragments count from the first build: build 1 has no suffix and build n uses suffix n-1,
        // so "v4.1 build 3" maps to "4-1-2".
        addVersionLink(panel, "v4.1 build 3", "4-1-2");
        addVersionLink(panel, "v4.1 build 2", "4-1-1");
        addVersionLink(panel, "v4.1 build 1", "4-1");

        addSectionLabel(panel, "Version 4.0");
        addVersionLink(panel, "v4.0 build 4", "4-0-3");
        addVersionLink(panel, "v4.0 build 3", "4-0-2");
        addVersionLink(panel, "v4.0 build 2", "4-0-1");
        addVersionLink(panel, "v4.0 build 1", "4-0");

        addSectionLabel(panel, "Version 3.1");
        addVersionLink(panel, "v3.1 build 12", "3-1-11");
        addVersionLink(panel, "v3.1 build 11", "3-1-10");
        addVersionLink(panel, "v3.1 build 10", "3-1-9");
        addVersionLink(panel, "v3.1 build 9", "3-1-8");
        addVersionLink(panel, "v3.1 build 8", "3-1-7");
        addVersionLink(panel, "v3.1 build 7", "3-1-6");
        addVersionLink(panel, "v3.1 build 6", "3-1-5");
        addVersionLink(panel, "v3.1 build 5", "3-1-4");
        addVersionLink(panel, "v3.1 build 4", "3-1-3");
        addVersionLink(panel, "v3.1 build 3", "3-1-2");
        addVersionLink(panel, "v3.1 build 2", "3-1-1");
        addVersionLink(panel, "v3.1 build 1", "3-1");

        addSectionLabel(panel, "Version 3.0");
        addVersionLink(panel, "v3.0 build 12", "3-0-11");
        addVersionLink(panel, "v3.0 build 11", "3-0-10");
        addVersionLink(panel, "v3.0 build 10", "3-0-9");
        addVersionLink(panel, "v3.0 build 9", "3-0-8");
        addVersionLink(panel, "v3.0 build 8", "3-0-7");
        addVersionLink(panel, "v3.0 build 7", "3-0-6");
        addVersionLink(panel, "v3.0 build 6", "3-0-5");
        addVersionLink(panel, "v3.0 build 5", "3-0-4");
        addVersionLink(panel, "v3.0 build 4", "3-0-3");
        addVersionLink(panel, "v3.0 build 3", "3-0-2");
        addVersionLink(panel, "v3.0 build 2", "3-0-1");
        addVersionLink(panel, "v3.0 build 1", "3-0");

        scrollPane.setContent(panel);
        return scrollPane;
    }

    /**
     * Add a new version link to the panel
     *
     * @param panel   the panel to add if to
     * @param title   the version title / link label
     * @param version the actual version number folder for the URL
     */
    private void addVersionLink(VBox panel, String title, String version) {
        Hyperlink link = new Hyperlink();
        link.setStyle("\t-fx-text-fill: #ffffff;" +
                "\t-fx-font-size: 14px; -fx-font-family: 'Poppins';");
        link.setText(title);
        link.setOnAction(new VersionLinkHandler(this, version));
        panel.getChildren().add(link);
        // The 60px left inset sets links deeper than section labels (48px) and titles (24px),
        // which shows the hierarchy.
        VBox.setMargin(link, new Insets(0, 0, 0, 60));
    }

    /**
     * Adds a section heading to the version list
     * @param panel the panel to add it to
     * @param title the title text
     */
    private void addSectionLabel(VBox panel, String title) {
        Label label = new Label(title);
        label.setStyle("\t-fx-text-fill: #ffffff;" +
                "-fx-underline: true; -fx-font-size: 16;" +
                "-fx-padding: 4 10 4 10;");
        panel.getChildren().add(label);
        VBox.setMargin(label, new Insets(20, 0, 0, 48));
    }

    /**
     * Adds the title to the version list
     * @param panel the panel to add it to
     * @param title the title
     */
    private void addTitleLabel(VBox panel, String title) {
        Label label = new Label(title);
        label.setStyle("\t-fx-text-fill: #ffffff;" +
                "\t-fx-font-size: 24;" +
                "\t-fx-padding: 4 10 4 10;");
        panel.getChildren().add(label);
        VBox.setMargin(label, new Insets(20, 0, 0, 24));
    }

    /**
     * Creates the right tab pane
     *
     * @return the pane requested
     */
    private VBox createRightPanel() {
        VBox panel = new VBox(10);
        return panel;
    }
}
