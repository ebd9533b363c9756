/*
 * Runs an icon editor window that stacks image adjustment layers on an icon file, shows the
 * original next to a live preview, and saves the result as a new versioned PNG. The layers start
 * from the host button's inline actions. Menu items, move and delete buttons, and adjustment
 * listeners all change the shared layers list and then call rebuildLayerList and refreshPreview.
 * refreshPreview reloads the source file and applies every layer in list order. saveIcon hands the
 * layers and background color to the host, snapshots the preview image to disk, and notifies the
 * optional save listener.
 */
package app.iconedit;

import app.core.settings.config.Configuration;
import app.core.model4.ButtonConfig;
import app.core.theme.ThemeManager;
import app.core.log.Logger;
import app.frames.Messages;
import app.frames.MovableStage;
import app.image.adjustment.ColorOverlayAdjustment;
import app.image.adjustment.DropShadow2;
import app.image.adjustment.Glow;
import app.image.adjustment.GradientOverlay;
import app.image.adjustment.Greyscale;
import app.image.adjustment.HueShift;
import app.image.adjustment.ImageAdjustment;
import app.image.adjustment.OffsetAdjustment;
import app.image.adjustment.RectangleClipAdjustment;
import app.image.adjustment.ColorRectangleAdjustment;
import app.image.adjustment.ReplaceColorAdjustment;
import app.image.adjustment.ImageAdjustmentReplaceColor;
import app.image.adjustment.ImageAdjustmentScale;
import app.image.adjustment.StrokeAdjustment;
import app.image.adjustment.TextLayerAdjustment;
import app.image.adjustment.ImageBlurAdjustment;
import app.image.adjustment.ClipCircleAdjustment;
import app.image.adjustment.ColorCircleAdjustment;
import app.image.adjustment.ColorBlendAdjustment;
import app.image.adjustment.ImageLayer;
import app.image.adjustment.AdvancedImageLayerAdjustment;
import app.util.Colors;
import app.util.ImageCache;
import app.util.ImageUtils;
import app.util.StageControls;
import app.util.TextUtils;
import app.util.ThreadUtils;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import javafx.application.Platform;
import javafx.embed.swing.SwingFXUtils;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.SnapshotParameters;
import javafx.scene.control.Button;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import javax.imageio.ImageIO;

import net.coobird.thumbnailator.Thumbnails;

/**
 * Undecorated, draggable stage; one editor instance is published through the static instance field
 * while it is open.
 */
public class IconEditor extends MovableStage {

    /**
     * Path of the source icon; the preview is reloaded from this file on every refresh.
     */
    private String imagePath = "";
    private String outputPath = "";

    private Scene scene;
    private BorderPane root;

    private double sceneWidth = 1000;
    private double sceneHeight = 800;

    private ImageView previewView = null;

    /**
     * Ordered effect stack: index 0 is applied first and the last entry last, so order changes the
     * rendered result.
     */
    private ArrayList<ImageAdjustment> layers = new ArrayList<>();
    private VBox layerList = new VBox();
    private ScrollPane layerScroll = new ScrollPane();

    private StackPane previewPane;
    private StackPane originalPane;

    /**
     * Stays null until the user picks a color; saveIcon then falls back to the same #1e1e1e used
     * as the initial picker value.
     */
    private String backgroundColor = null;

    /**
     * Button whose inline actions seed the layers and which receives them on save; null is allowed
     * and skips both steps.
     */
    private ButtonConfig host = null;
    private Configuration resources = null;

    /**
     * Set by open and cleared by the cancel, close and save handlers, so other code can tell
     * whether an editor is open.
     */
    public static IconEditor instance = null;
    /**
     * Optional; null when the four-argument constructor is used, in which case saving notifies no
     * one.
     */
    private IconSavedListener saveListener = null;

    public IconEditor(String path, Stage parent, ButtonConfig cell, Configuration config, IconSavedListener listener) {
        saveListener = listener;
        open(path, parent, cell, config);
    }

    public IconEditor(String path, Stage parent, ButtonConfig cell, Configuration config) {
        open(path, parent, cell, config);
    }

    /**
     * Order matters here: the fields and layers must be set before buildBody, because building the
     * controls already lists the layers and renders the preview from imagePath.
     */
    public void open(String path, Stage owner, ButtonConfig cell, Configuration config) {

        instance = this;
        resources = config;

        host = cell;
        imagePath = path;
        computeOutputPath();

        // Must run before the UI is built so the first rebuildLayerList and refreshPreview show
        // the host's existing layers.
        loadLayers();

        initStyle(StageStyle.UNDECORATED);
        StackPane wrapper = new StackPane();
        StageControls.applyBaseStyle(wrapper, this);
        wrapper.getStylesheets().add("frames.css");
        wrapper.getStyleClass().add("baseStageV2");
        wrapper.setStyle(ThemeManager.getInstance().getPaletteDescription());

        root = new BorderPane();
        root.setBottom(StageControls.createSaveCancelBar(new SaveAndCloseHandler(this, owner), new CancelHandler(this)));
        BorderPane titleBar = StageControls.createTitleBarWithHandler(this, "Edit Icon", new CloseHandler(this));
        makeDraggable(titleBar);
        root.setTop(titleBar);
        // Built after the top and bottom bars; buildBody itself depends on the preview panel being
        // created before the controls.
        root.setCenter(buildBody());

        wrapper.getChildren().add(root);
        scene = new Scene(wrapper, sceneWidth, sceneHeight);
        scene.setFill(Color.valueOf("#1e1e1e"));

        setScene(scene);

        // Centers the window on the owner using the fixed 1000 by 800 scene size.
        Point p = ThreadUtils.getCenteredPosition(owner, sceneWidth, sceneHeight);
        setX(p.x);
        setY(p.y);

    }

    /**
     * Clears the list first, so calling it again does not duplicate layers; a null host or null
     * action list leaves the editor empty.
     */
    private void loadLayers() {
        layers.clear();
        if (host == null) {
            return;
        }
        if (host.getInlineActions() == null) {
            return;
        }
        // The editor's list is separate, but it holds the same adjustment objects the host
        // returns, not copies.
        for (ImageAdjustment adj : host.getInlineActions()) {
            layers.add(adj);
        }
    }

    // ---------------------------------------------------------------------
    // UI BUILDERS
    // ---------------------------------------------------------------------
    private BorderPane buildBody() {
        BorderPane body = new BorderPane();

        // Preview panel (top)
        body.setTop(buildPreviewPanel());

        // Controls (center)
        body.setCenter(buildControls());

        return body;
    }

    /**
     * Lays out original icon, arrow and preview side by side in 150-pixel columns inside a
     * 450-pixel row.
     */
    private BorderPane buildPreviewPanel() {
        BorderPane previewPanel = new BorderPane();

        StackPane previewHolder = new StackPane();
        HBox previewBox = new HBox();
        previewHolder.getChildren().add(previewBox);
        StageControls.setNodeWidth(previewBox, 150 * 3);

        VBox originalIcon = new VBox();
        StageControls.setNodeWidth(originalIcon, 150);
        Label iconLabel = new Label(Messages.getMessage("IconEdit.title_original_icon"));
        iconLabel.getStyleClass().add("panelSubTitle");
        originalIcon.getChildren().add(iconLabel);
        originalPane = new StackPane();
        VBox.setMargin(originalPane, new Insets(10, 0, 30, 0));
        StageControls.setPaneSize(originalPane, 150, 150);
        originalIcon.getChildren().add(originalPane);

        // The original view is loaded once and never changes; only previewView is updated later.
        Image origImg = new Image(new File(imagePath).toURI().toString());
        ImageView origView = new ImageView(origImg);
        VBox.setMargin(origView, new Insets(10, 0, 30, 0));
        originalPane.getChildren().add(origView);

        previewBox.getChildren().add(originalIcon);

        Label spacedLabel = new Label("\u279c");
        spacedLabel.setStyle("-fx-font-size: 36px;-fx-text-fill: white;");
        spacedLabel.setAlignment(Pos.CENTER);
        StageControls.setNodeWidth(spacedLabel, 150);
        StageControls.setNodeHeight(spacedLabel, 200);
        previewBox.getChildren().add(spacedLabel);

        VBox previewIcon = new VBox();
        StageControls.setNodeWidth(previewIcon, 150);
        Label previewLabel = new Label(Messages.getMessage("IconEdit.title_preview_icon"));
        previewLabel.getStyleClass().add("panelSubTitle");
        previewIcon.getChildren().add(previewLabel);
        previewPane = new StackPane();
        VBox.setMargin(previewPane, new Insets(10, 0, 30, 0));
        StageControls.setPaneSize(previewPane, 150, 150);
        previewIcon.getChildren().add(previewPane);

        // Starts as the unmodified file; refreshPreview replaces it with the rendered result.
        Image img = new Image(new File(imagePath).toURI().toString());

        previewView = new ImageView(img);
        VBox.setMargin(previewView, new Insets(10, 0, 30, 0));
        previewPane.getChildren().add(previewView);

        previewBox.getChildren().add(previewIcon);

        previewPanel.setTop(previewHolder);
        return previewPanel;
    }

    /**
     * Wraps one effect type in a menu item; option selects the adjustment class through the switch
     * below. Each new layer is built with a null argument and appended at the end, so it is
     * applied after every existing layer.
     */
    protected MenuItem createMenuItem(final int option, String label) {
        MenuItem menuItem = new MenuItem();
        menuItem.setText(label);
        // Every case does the same three steps: append, rebuild the rows so the new panel and its
        // listener appear, then redraw. An option with no case adds nothing.
        menuItem.setOnAction(e -> {
            switch (option) {
                case 1:
                    layers.add(new ColorOverlayAdjustment(null));
                    rebuildLayerList();
                    refreshPreview();
                    break;
                case 2:
                    layers.add(new ReplaceColorAdjustment(null));
                    rebuildLayerList();
                    refreshPreview();
                    break;
                case 3:
                    layers.add(new GradientOverlay(null));
                    rebuildLayerList();
                    refreshPreview();
                    break;
                case 4:
                    layers.add(new Greyscale(null));
                    rebuildLayerList();
                    refreshPreview();
                    break;
                case 5:
                    layers.add(new ImageAdjustmentReplaceColor(null));
                    rebuildLayerList();
                    refreshPreview();
                    break;
                case 6:
                    layers.add(new ColorBlendAdjustment(null));
                    rebuildLayerList();
                    refreshPreview();
                    break;
                case 7:
                    layers.add(new ImageBlurAdjustment(null));
                    rebuildLayerList();
                    refreshPreview();
                    break;
                case 8:
                    layers.add(new StrokeAdjustment(null));
                    rebuildLayerList();
                    refreshPreview();
                    break;
                case 9:
                    layers.add(new ImageAdjustmentScale(null));
                    rebuildLayerList();
                    refreshPreview();
                    break;
                case 10:
                    layers.add(new DropShadow2(null));
                    rebuildLayerList();
                    refreshPreview();
                    break;
                case 11:
                    layers.add(new Glow(null));
                    rebuildLayerList();
                    refreshPreview();
                    break;
                case 12:
                    layers.add(new ImageLayer(null));
                    rebuildLayerList();
                    refreshPreview();
                    break;
                case 13:
                    layers.add(new OffsetAdjustment(null));
                    rebuildLayerList();
                    refreshPreview();
                    break;
                case 14:
                    layers.add(new AdvancedImageLayerAdjustment(null));
                    rebuildLayerList();
                    refreshPreview();
                    break;
                case 15:
                    layers.add(new TextLayerAdjustment(null));
                    rebuildLayerList();
                    refreshPreview();
                    break;
                case 16:
                    layers.add(new RectangleClipAdjustment(null));
                    rebuildLayerList();
                    refreshPreview();
                    break;
                case 17:
                    layers.add(new ColorRectangleAdjustment(null));
                    rebuildLayerList();
                    refreshPreview();
                    break;

                case 18:
                    layers.add(new HueShift(null));
                    rebuildLayerList();
                    refreshPreview();
                    break;

                case 19:
                    layers.add(new ColorCircleAdjustment(null));
                    rebuildLayerList();
                    refreshPreview();
                    break;

                case 20:
                    layers.add(new ClipCircleAdjustment(null));
                    rebuildLayerList();
                    refreshPreview();
                    break;
            }

        });
        return menuItem;
    }

    /**
     * Builds the add button, help text, preview background picker and the scrollable layer list,
     * then draws the first list and preview.
     */
    private VBox buildControls() {
        VBox box = new VBox(20);
        BorderPane.setMargin(box, new Insets(0, 20, 20, 20));

        HBox baseLayer = new HBox(20);

        Button addButton = new Button("");
        HBox.setMargin(addButton, new Insets(18, 0, 0, 0));
        addButton.setGraphic(new ImageView(ImageCache.getInstance().getSizedImage("ic_plus.png", 32, 32)));
        addButton.getStyleClass().add("workspaceButton");
        StageControls.setNodeHeight(addButton, 42);

        // The handler builds its menu from this editor's createMenuItem, so every added layer goes
        // into this editor's list.
        addButton.setOnAction(new AddEffectMenuHandler(this, addButton));

        baseLayer.getChildren().add(addButton);

        BorderPane.setMargin(baseLayer, new Insets(10, 0, 20, 20));

        Label adviceLabel = new Label(Messages.getMessage("IconEdit.explanation"));
        adviceLabel.setWrapText(true);
        adviceLabel.getStyleClass().add("StandardLabel");
        baseLayer.getChildren().add(adviceLabel);
        HBox.setMargin(adviceLabel, new Insets(16, 0, 0, 0));

        VBox colorPickerContainer = new VBox();
        StageControls.setNodeWidth(colorPickerContainer, 250);
        Label colorPickerLabel = new Label(Messages.getMessage("IconEdit.label_preview_background_color"));
        colorPickerLabel.setStyle(""
                + "\t-fx-font-family: 'Oswald', Modern, sans-serif;"
                + "\t-fx-text-fill: white;"
                + "\t-fx-font-size: 12pt;"
                + "\t-fx-padding: 0 0 0 10;"
                + "\t-fx-text-alignment: left;"
                + "\t-fx-alignment: center-left;"
                + "");
        colorPickerContainer.getChildren().add(colorPickerLabel);
        ColorPicker colorPicker = new ColorPicker();
        colorPicker.setStyle("-fx-background-color: " + ThemeManager.getInstance().getPalette().getBackgroundColor() + ";"
                + "-fx-background-radius: 10 10 10 10;"
                + "-fx-border-width: 0;");

        // The chosen color is stored as a hex RGBA string and only restyles the two preview panes;
        // it is not drawn into the image, but saveIcon passes it to the host.
        colorPicker.setOnAction(e -> {
            Platform.runLater(() -> {
                backgroundColor = Colors.toHexRgbaFx(colorPicker.getValue());
                previewPane.setStyle("-fx-background-color: " + backgroundColor + ";"
                        + "-fx-background-radius: 10 10 10 10;");
                originalPane.setStyle("-fx-background-color: " + backgroundColor + ";"
                        + "-fx-background-radius: 10 10 10 10;");
            });
        });
        colorPickerContainer.getChildren().add(colorPicker);
        VBox.setMargin(colorPicker, new Insets(10, 10, 0, 10));

        baseLayer.getChildren().add(colorPickerContainer);

        // Sets the picker and both panes to the same dark default used by the scene fill and by
        // saveIcon's fallback.
        colorPicker.setValue(Color.web("#1e1e1e"));
        previewPane.setStyle("-fx-background-color: #1e1e1e;"
                + "-fx-background-radius: 10 10 10 10;");
        originalPane.setStyle("-fx-background-color: #1e1e1e;"
                + "-fx-background-radius: 10 10 10 10;");

        box.getChildren().add(baseLayer);

        // New instances replace the ones created in the field initializers; rebuildLayerList
        // always fills the layerList created here.
        layerScroll = new ScrollPane();
        layerScroll.setStyle("-fx-background-color: #1e1e1e;-fx-background: #1e1e1e;");
        layerList = new VBox(5);
        layerScroll.setContent(layerList);

        box.getChildren().add(layerScroll);
        VBox.setMargin(layerScroll, new Insets(30, 0, 0, 0));

        // The initial draw, made once all nodes that rebuildLayerList and refreshPreview use
        // exist.
        rebuildLayerList();
        refreshPreview();

        return box;
    }

    // ---------------------------------------------------------------------
    // Layer Builders
    // -------------------------------------------------

    final void refreshPreview() {
        // Returns early until buildPreviewPanel has created the view.
        if (previewView == null) {
            return;
        }

        Image original = new Image(new File(imagePath).toURI().toString());
        int w = (int) original.getWidth();
        int h = (int) original.getHeight();
        // A width or height below 1, for example when the file could not be decoded, shows the
        // loaded image unchanged and skips the layers.
        if (w < 1 || h < 1) {
            Platform.runLater(() -> previewView.setImage(original));
            return;
        }
        WritableImage temp = ImageUtils.toWritableImage(original);

        // Each adjustment gets the working image and the untouched original; with layers [blur,
        // stroke], blur is applied to temp first and stroke sees the blurred pixels.
        for (ImageAdjustment adj : layers) {
            adj.apply(temp, original);
        }

        // The image is set on the FX thread, so the view shows the new preview once the posted
        // call runs.
        Platform.runLater(() -> previewView.setImage(temp));
    }

    /**
     * Recreates every row on the FX thread. Positions are captured in the buttons and listeners,
     * so the rows must be rebuilt after any add, move or removal, which every caller does.
     */
    private void rebuildLayerList() {
        Platform.runLater(() -> {
            layerList.getChildren().clear();
            int pos = 0;
            for (ImageAdjustment adj : layers) {
                final int finalPos = pos;
                // A fresh listener replaces any earlier one, so panel edits on this layer rerender
                // the preview.
                adj.setListener(new PreviewRefreshListener(this, finalPos));

                HBox box = new HBox();
                box.getChildren().add(buildLayerButtons(finalPos));
                box.getChildren().add(adj.createPanel());
                layerList.getChildren().add(box);
                pos++;
            }
        });
    }

    /**
     * The three buttons act on the fixed index pos, which is valid only until the list is
     * reordered and rebuilt.
     */
    private HBox buildLayerButtons(final int pos) {
        HBox wrapper = new HBox();

        Button downButton = new Button();
        downButton.setStyle("-fx-background-color: transparent;"
                + "-fx-background-radius: 0 0 0 10; ");
        downButton.setGraphic(new ImageView(ImageCache.getInstance().getSizedImage("arrow_down.png", 16, 16)));
        // Down moves the layer toward the end of the list, so it is applied later.
        downButton.setOnAction(e -> moveLayerDown(pos));
        wrapper.getChildren().add(downButton);
        downButton.setPadding(new Insets(8, 12, 8, 12));

        Button upButton = new Button();
        upButton.setStyle("-fx-background-color: transparent;"
                + "-fx-background-radius: 0 0 0 0; ");
        upButton.setGraphic(new ImageView(ImageCache.getInstance().getSizedImage("arrow_up.png", 16, 16)));
        upButton.setOnAction(e -> moveLayerUp(pos));
        wrapper.getChildren().add(upButton);
        upButton.setPadding(new Insets(8, 12, 8, 12));

        Button deleteButton = new Button();
        deleteButton.setStyle("-fx-background-color: transparent;"
                + "-fx-background-radius: 0 0 10 0; ");
        deleteButton.setGraphic(new ImageView(ImageCache.getInstance().getSizedImage("bckup_delete.png", 16, 16)));
        deleteButton.setOnAction(e -> removeLayer(pos));
        wrapper.getChildren().add(deleteButton);
        deleteButton.setPadding(new Insets(8, 12, 8, 12));

        return wrapper;
    }

    /**
     * Swaps with the previous entry; [A, B, C] with pos 2 becomes [A, C, B]. At pos 0 the list is
     * unchanged, but the rows and preview are still rebuilt.
     */
    private void moveLayerUp(int pos) {

        if (pos - 1 >= 0) {
            Collections.swap(layers, pos, pos - 1);
        }

        rebuildLayerList();
        refreshPreview();

    }

    /**
     * Swaps with the next entry; [A, B, C] with pos 0 becomes [B, A, C], while the last index
     * stays where it is.
     */
    private void moveLayerDown(int pos) {

        if (layers.size() > pos + 1) {
            Collections.swap(layers, pos, pos + 1);
        }

        rebuildLayerList();
        refreshPreview();

    }

    /**
     * ArrayList.remove shifts later layers down by one, which is why the rows and their captured
     * positions are rebuilt right after.
     */
    private void removeLayer(int pos) {
        layers.remove(pos);

        rebuildLayerList();
        refreshPreview();
    }

    // ---------------------------------------------------------------------
    // Utility
    // ---------------------------------------------------------------------
    private void computeOutputPath() {
        // Inserts "_v2" before the extension; for example, icon.png gives icon_v2.png, and paths
        // without .png or .jpg are returned unchanged.
        outputPath = imagePath
                .replace(".png", "_v2" + ".png")
                .replace(".jpg", "_v2" + ".jpg");
    }

    /**
     * Saves in this order: push the layers and background to the host, write the preview snapshot
     * as a new file, shrink it to 128 pixels if needed, notify the listener, then delete the older
     * version.
     */
    protected void saveIcon(Stage owner) {
        if (backgroundColor == null) {
            backgroundColor = "#1e1e1e";
        }
        if (host != null) {
            // The background string must be a color that Color.web accepts; the hex RGBA form from
            // the picker and the default are used here.
            host.applyImageAdjustments(Color.web(backgroundColor), layers);
        }
        File f = new File(imagePath);
        String filename = f.getName();
        String oldFileName = ThreadUtils.getOldFileName(filename);
        int version = ThreadUtils.getVersion(filename);
        // A version below 1 starts at 1; otherwise the next number is used, so a file at version 2
        // is saved as version 3.
        if (version < 1) {
            version = 1;
        } else {
            version += 1;
        }
        // The name is "ia_", the base name without .png, "_v", then the version padded by
        // TextUtils.padLeft with "0" and 3, plus ".png"; the file goes in the source folder.
        String newFileName = "ia_" + filename.replace(".png", "") + "_v" + TextUtils.padLeft("0", 3, version + "") + ".png";
        File newFile = new File(f.getParentFile() + File.separator + newFileName);
        SnapshotParameters params = new SnapshotParameters();
        params.setFill(Color.web("transparent"));
        // Only the preview ImageView is captured, with a transparent fill, so the picked
        // background color is not in the saved pixels.
        Image img = previewView.snapshot(params, null);
        try {
            BufferedImage image = SwingFXUtils.fromFXImage(img, null);
            ImageIO.write(image, "png", newFile);
        } catch (IOException ex) {
            Logger.getInstance().error("Icon Editor", "Could not save the edits on the image. Please restart Deck Studio fully and try again.");
        }
        // Images larger than 128 in either dimension are rewritten in place by Thumbnailator to
        // fit within 128 by 128 as ARGB.
        if (img.getHeight() > 128 || img.getWidth() > 128) {
            try {
                Thumbnails.of(newFile).size(128, 128).imageType(BufferedImage.TYPE_INT_ARGB).toFile(newFile);
            } catch (IOException ex) {
                Logger.getInstance().log("TP_TEST", "Failed at resizing: " + ex.getMessage());
            }
        }
        // Called even if the write failed, with the new path and the live layers list.
        if (saveListener != null) {
            saveListener.onSaved(newFile.getAbsolutePath(), layers);
        }
        // The older file is removed only when the new file exists, so a failed write keeps the
        // previous version.
        if (newFile.exists()) {
            new File(f.getParentFile() + File.separator + oldFileName).delete();
        }
    }

    /**
     * Copies the given layers into the existing list and redraws the preview; the layer rows are
     * not rebuilt here.
     */
    public void setLayers(ArrayList<ImageAdjustment> layers) {
        this.layers.clear();
        this.layers.addAll(layers);
        refreshPreview();
    }

}
