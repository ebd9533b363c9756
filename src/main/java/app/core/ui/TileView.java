/*
 * Renders one grid tile as a StackPane of four layers, bottom to top: a background pane, an icon,
 * the title text and a badge box. The tile is sized and styled either from a ButtonTheme preview
 * through applyStyle, or from a ButtonConfig through bind. bind also counts actions for the
 * badges, picks the background from a graphics upgrade or a plain gradient, installs hover and
 * drag border handlers, and loads the icon later on the FX thread. The badge box spans the whole
 * tile, so it also carries the selection and hover borders. detach and refresh release the icon
 * and other per-bind state.
 */
package app.core.ui;

import app.core.animation.TimelineManager;
import app.core.fonts.FontInfo;
import app.core.fonts.FontRegistry;
import app.core.model4.ButtonConfig;
import app.core.utilities.Pref;
import app.settings.ButtonTheme;
import app.upgrades.GraphicsUpgradeModel;
import app.upgrades.UpgradePanels;
import app.border.upgrade.EdgeGraphicsUpgrade;
import app.border.upgrade.RetroLcGraphicsUpgrade;
import app.border.upgrade.RgbGraphicsUpgrade;
import app.util.Colors;
import app.util.StageControls;
import app.util.TextUtils;

import java.awt.Color;
import java.io.File;

import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.CacheHint;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.DragEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;
import javafx.scene.text.TextBoundsType;

public class TileView extends DropPane {

    private StackPane background;
    ImageView icon;
    private Text title;
    HBox badges;
    private Label itemsBadge;
    private Label linksBadge;
    private Label mediaBadge;
    private String style = "";

    /**
     * Read once when the tile is created, so later preference changes don't reach an existing
     * tile.
     */
    boolean showBadges = Pref.getInstance().getShowButtonCounters();

    /**
     * Counts shown by updateBadges. bind recomputes them from the config, and they stay zero until
     * then.
     */
    int itemCount = 0;
    int linkCount = 0;
    int mediaCount = 0;
    boolean selected = false;
    /**
     * Returned by isAvailable and set by bind from the config's selected flag.
     */
    boolean enabled = true;

    public TileView() {
        super();

        background = new StackPane();
        title = new Text();
        badges = new HBox();
        icon = new ImageView();

        getChildren().add(background);
        getChildren().add(icon);
        getChildren().add(title);
        getChildren().add(badges);

        // On a new tile this only clears the still-empty badge box. The top-right alignment places
        // later badges in the corner.
        if (showBadges) {
            updateBadges(false);
            badges.setAlignment(Pos.TOP_RIGHT);
        }
    }

    @Override
    public double getSize() {
        // applyStyle and bind pass the full tile width and height to StageControls.setPaneSize for
        // badges, so this and getOffset report the tile's dimensions as set there.
        return badges.getPrefWidth();
    }

    @Override
    public double getOffset() {
        return badges.getPrefHeight();
    }


    /**
     * Styles the tile as a preview of a theme with a fixed placeholder title and no icon. A null
     * theme leaves the tile unchanged. The corner radius is 8% of the shorter side with a floor of
     * 1, e.g. 100x80 gives (int)(80*0.08) = 6px.
     */
    public void applyStyle(ButtonTheme style, int width, int height) {
        if (style == null) {
            return;
        }
        int buttonSize = width;
        int buttonHeight = height;
        int cornerR = buttonSize > buttonHeight ? buttonHeight : buttonSize;
        int corner = (int) (cornerR * 0.08f);
        if (corner < 1) {
            corner = 1;
        }
        // Text offsets are percentages of the tile size, e.g. an offset of 5 on an 80px-high tile
        // gives 0.8*5 = 4px.
        double verticalOffset = (0.01f * buttonHeight) * style.getTextVerticalOffset();
        double horizontalOffset = (0.01f * buttonSize) * style.getTextHorizontalOffset();
        String bgStart = Colors.toHexRgba(new Color(style.getBackgroundColor1()));
        String bgEnd = Colors.toHexRgba(new Color(style.getBackgroundColor2()));
        double textHeight;
        StageControls.setPaneSize(background, buttonSize, buttonHeight);
        StageControls.setPaneSize(badges, buttonSize, buttonHeight);
        if (style.isBackgroundRoundedCorners()) {
            this.style = "-fx-background-color: linear-gradient(from 0% 0% to 0% 100%, " + bgStart + ", " + bgEnd + ");-fx-background-radius: " + corner + "px;";
        } else {
            this.style = "-fx-background-color: linear-gradient(from 0% 0% to 0% 100%, " + bgStart + ", " + bgEnd + ");";
        }
        // A hidden background replaces the whole gradient string, radius included.
        if (!style.isBackgroundVisible()) {
            this.style = "-fx-background-color: transparent;";
        }
        background.setStyle(this.style);

        icon.setImage(null);


        // The text is a fixed literal, so the sizing block below always runs here.
        String titleText = "Title";
        String textStyle = "";
        if (titleText != null && !titleText.trim().isEmpty()) {
            title.setFill(Colors.toHexRgbaFx(new Color(style.getTextColor())));
            title.setWrappingWidth(buttonSize);
            // The base font size is 12% of the tile width, e.g. 100px gives 12. A theme text size
            // other than -1 scales this linearly against 12, so 18 gives 12*1.5 = 18.
            double fs = ((float) (buttonSize / 1)) * 0.12d;
            if (style.getTextSize() != -1) {
                fs *= style.getTextSize() / 12.0f;
            }
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(textStyle);
            stringBuilder.append("-fx-font-size:");
            stringBuilder.append(fs);
            stringBuilder.append(";");
            textStyle = stringBuilder.toString();
            double measuredHeight = 0;
            // Three font paths. A font FontRegistry knows uses its family and a negative line
            // spacing to tighten lines. An unknown name is mapped through fontFamilyFor. "default"
            // uses Roboto with Arial and sans-serif fallbacks. Each path measures the wrapped
            // height against a slightly different width.
            if (!style.getTextFontFamily().equalsIgnoreCase("default")) {
                FontInfo fontInfo = FontRegistry.findFont(style.getTextFontFamily());
                if (fontInfo != null) {
                    stringBuilder = new StringBuilder();
                    stringBuilder.append(textStyle);
                    stringBuilder.append("-fx-font-family: '");
                    stringBuilder.append(fontInfo.getFamily());
                    stringBuilder.append("';");
                    textStyle = stringBuilder.toString();
                    measuredHeight = Math.ceil(TextUtils.measureTextHeight(titleText, ((double) buttonSize) - horizontalOffset, fontInfo.getFamily(), fs));
                    double lineSpacing = fontInfo.measureLineSpacing(fs);
                    title.setLineSpacing(-lineSpacing);
                } else {
                    stringBuilder = new StringBuilder();
                    stringBuilder.append(textStyle);
                    stringBuilder.append("-fx-font-family: '");
                    stringBuilder.append(FontRegistry.fontFamilyFor(style.getTextFontFamily()));
                    stringBuilder.append("';");
                    textStyle = stringBuilder.toString();
                    measuredHeight = TextUtils.measureTextHeight(titleText, ((double) buttonSize) - 16, FontRegistry.fontFamilyFor(style.getTextFontFamily()), fs);
                }
            } else {
                stringBuilder = new StringBuilder();
                stringBuilder.append(textStyle);
                stringBuilder.append("-fx-font-family: '");
                stringBuilder.append("Roboto");
                stringBuilder.append("', Arial, sans-serif;");
                textStyle = stringBuilder.toString();
                measuredHeight = Math.ceil(TextUtils.measureTextHeight(titleText, ((double) buttonSize) - 8, "Roboto", fs));
            }
            // The vertical offset is counted on both sides. The title height is (textHeight + 4) *
            // 1.04, truncated and capped at the tile height. E.g. measured 30 with a 4px offset
            // gives 38, then (int)(42*1.04) = 43 on an 80px tile, while anything over 80 is
            // clamped to 80.
            textHeight = measuredHeight + (verticalOffset * 2.0d);
            StageControls.setNodeWidth(title, buttonSize);
            int overflow = (int) ((textHeight + 4.0d) * 1.04d) - buttonHeight;
            if (overflow > 0) {
                StageControls.setNodeHeight(title, Math.min((int) ((textHeight + 4.0d) * 1.04d), buttonHeight));
            } else {
                StageControls.setNodeHeight(title, (int) ((textHeight + 4.0d) * 1.04d));
            }
        }
        // VISUAL bounds make layout use the drawn glyph extents rather than full line metrics.
        title.setBoundsType(TextBoundsType.VISUAL);
        title.setText(titleText);
        title.setWrappingWidth(buttonSize);
        alignTitle(style.getTextAlignment(), style.getTextPosition(), verticalOffset, horizontalOffset, buttonSize);
        title.setStyle(textStyle);
        // For text position 3 (bottom) the icon is lifted by a bottom margin of 17% of the height,
        // for position 1 (top) it is pushed down by the same top margin, and otherwise it is
        // centred. E.g. an 80px tile gives 13.6px.
        if (style.getTextPosition() == 3) {
            StackPane.setMargin(icon, new Insets(0.0d, 0.0d, ((double) buttonHeight) * 0.17d, 0.0d));
        } else if (style.getTextPosition() == 1) {
            StackPane.setMargin(icon, new Insets(((double) buttonHeight) * 0.17d, 0.0d, 0.0d, 0.0d));
        } else {
            StackPane.setMargin(icon, new Insets(0.0d, 0.0d, 0.0d, 0.0d));
        }
    }

    @Override
    public void bind(final ButtonConfig config, final int width, final int height, int column, int row, boolean hoverable, double scale, int controlWidth, float spacing) {
        if (config == null) {
            return;
        }
        itemCount = config.getPressActions().size();
        this.linkCount = config.getEventActions().size();
        mediaCount = 0;
        if (config.getHoldAction() != null) {
            mediaCount++;
        }
        if (config.getHoldValueAction() != null) {
            mediaCount++;
        }
        GraphicsUpgradeModel upgrade = null;
        // A guid above 100 selects a graphics upgrade whose state is restored from the config's
        // stored data before it is used below.
        if (config.getGuid() > 100) {
            upgrade = UpgradePanels.getUpgrade(config.getGuid());
            upgrade.loadState(config.getGuData());
        }

        this.enabled = config.isSelected();
        int buttonSize = width;
        int buttonHeight = height;
        int cornerR = buttonSize > buttonHeight ? buttonHeight : buttonSize;
        int corner = (int) (cornerR * 0.08f);
        if (corner < 1) {
            corner = 1;
        }
        double verticalOffset = (0.01f * buttonHeight) * config.getTextOffset();
        double horizontalOffset = (0.01f * buttonSize) * config.getTextHorizontalOffset();
        String bgStart = Colors.toHexRgba(config.getBackgroundStart());
        String bgEnd = Colors.toHexRgba(config.getBackgroundEnd());
        double textHeight;
        StageControls.setPaneSize(background, buttonSize, buttonHeight);
        StageControls.setPaneSize(badges, buttonSize, buttonHeight);

        this.selected = config.isSelected();
        String borderStyle = "";
        String color = "transparent";
        // A selected tile gets a 3px border, white or grey when the background start colour is
        // light, so the border stays visible. The hover border is always 3px, using the same
        // light/dark choice.
        if (this.selected) {
            color = "white";
            if (Colors.isLight(config.getBackgroundStart())) {
                color = "#A6ACAF";
            }
            borderStyle = "-fx-border-color: " + color + ";-fx-border-width: 3px;";
        }
        String strHover = "#FFFFFF";
        if (Colors.isLight(config.getBackgroundStart())) {
            strHover = "#A6ACAF";
        }
        // Final copies let the anonymous handlers below capture the border strings for this bind.
        final String baseBorderStyle = borderStyle;
        final String hoverBorderStyle = "-fx-border-color: " + strHover + ";-fx-border-width: 3px;";


        // Upgrade ids 101, 201 and 501 each need a selected option. Any other upgrade id does not
        // restyle the background here.
        if (upgrade != null) {
            if (upgrade.getId() == 101 && upgrade.getSelectedOption() != null) {
                style = EdgeGraphicsUpgrade.buildStyle(upgrade.getSelectedOption(), config, buttonSize, buttonHeight, bgStart, bgEnd, config.getBackgroundDirection(), config.isTransparentBackground(), cornerR * 0.5);
                background.setStyle(style);

                // Option "kM" insets the background by a percentage of the shorter side on every
                // edge, e.g. a 100x80 tile with value 5 gives offset 4, so the background becomes
                // 92x72.
                int value = upgrade.getSelectedOption().getIntValue("kM", 0);
                int offset = (int) ((Math.min(buttonHeight, buttonSize) * 0.01f) * value);
                if (offset > 0) {
                    StageControls.setPaneSize(background, buttonSize - (offset * 2), buttonHeight - (offset * 2));
                }
            } else if (upgrade.getId() == 201 && upgrade.getSelectedOption() != null) {
                // Unlike the other two upgrades, this one styles the background pane itself, and
                // the style field is not updated.
                RgbGraphicsUpgrade.applyStyle(upgrade.getSelectedOption(), background, buttonSize, buttonHeight, this, config.isTransparentBackground(), bgStart, bgEnd, config.getBackgroundDirection());
                int value = upgrade.getSelectedOption().getIntValue("kM", 0);
                int offset = (int) ((Math.min(buttonHeight, buttonSize) * 0.01f) * value);
                if (offset > 0) {
                    StageControls.setPaneSize(background, buttonSize - (offset * 2), buttonHeight - (offset * 2));
                }
            } else if (upgrade.getId() == 501 && upgrade.getSelectedOption() != null) {
                style = RetroLcGraphicsUpgrade.buildStyle(upgrade.getSelectedOption(), buttonSize, buttonHeight, config.getColumns(), config.getRows(), spacing, background);
                background.setStyle(style);
            }
        } else {
            // The rounded radius is only applied when the rounded-background flag is set;
            // direction 2 is horizontal, 3 is diagonal, anything else is vertical.
            if (config.isRoundedBackground()) {
                if (config.getBackgroundDirection() == 2) {
                    style = "-fx-background-color: linear-gradient(from 0% 0% to 100% 0%, " + bgStart + ", " + bgEnd + ");-fx-background-radius: " + corner + "px;";
                } else if (config.getBackgroundDirection() == 3) {
                    style = "-fx-background-color: linear-gradient(from 0% 0% to 100% 100%, " + bgStart + ", " + bgEnd + ");-fx-background-radius: " + corner + "px;";
                } else {
                    style = "-fx-background-color: linear-gradient(from 0% 0% to 0% 100%, " + bgStart + ", " + bgEnd + ");-fx-background-radius: " + corner + "px;";
                }
            } else {
                if (config.getBackgroundDirection() == 2) {
                    style = "-fx-background-color: linear-gradient(from 0% 0% to 100% 0%, " + bgStart + ", " + bgEnd + ");";
                } else if (config.getBackgroundDirection() == 3) {
                    style = "-fx-background-color: linear-gradient(from 0% 0% to 100% 100%, " + bgStart + ", " + bgEnd + ");";
                } else {
                    style = "-fx-background-color: linear-gradient(from 0% 0% to 0% 100%, " + bgStart + ", " + bgEnd + ");";
                }
            }
            // A transparent background drops the gradient and draws a 3px border in the selection
            // colour, which is transparent for tiles that are not selected.
            if (config.isTransparentBackground()) {
                style = "-fx-background-color: transparent;" + "-fx-border-width: 3px;-fx-border-color: " + color + ";";
            }
            background.setStyle(style);
        }
        // The badge box lies above the other layers and spans the whole tile, so its border frames
        // the tile.
        badges.setStyle(baseBorderStyle);

        // Hover swaps the border and, when badges are enabled, shows the count badges on entry and
        // clears them on exit.
        if (hoverable) {
            setOnMouseEntered(new EventHandler<MouseEvent>() {
                @Override
                public void handle(MouseEvent mouseEvent) {
                    badges.setStyle(hoverBorderStyle);
                    if (showBadges) {
                        updateBadges(true);
                    }
                }
            });
            setOnMouseExited(new EventHandler<MouseEvent>() {
                @Override
                public void handle(MouseEvent mouseEvent) {
                    badges.setStyle(baseBorderStyle);
                    if (showBadges) {
                        updateBadges(false);
                    }
                }
            });
        }
        // Drag highlighting is installed whether or not the tile is hoverable, so a drop target is
        // always marked while something is dragged over it.
        this.setOnDragEntered(new EventHandler<DragEvent>() {
            @Override
            public void handle(DragEvent mouseEvent) {
                badges.setStyle(hoverBorderStyle);
            }
        });
        setOnDragExited(new EventHandler<DragEvent>() {
            @Override
            public void handle(DragEvent mouseEvent) {
                badges.setStyle(baseBorderStyle);
            }
        });

        if (!TextUtils.isBlank(config.getIconFile())) {
            // Deferred to the FX thread. The config's icon file object is used when it exists, and
            // the icon path otherwise. The image is decoded to fit 128x128, keeping the aspect
            // ratio, with smoothing and background loading.
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    File iconCandidate = new File(config.getIconPath());
                    File candidate2 = config.getIconFileObject();
                    if (candidate2.exists()) {
                        iconCandidate = candidate2;
                    }

                    Image img = new Image(iconCandidate.toURI().toString(), 128, 128, true, true, true);
                    icon.setImage(img);
                    icon.setCache(true);
                    icon.setCacheHint(CacheHint.SPEED);
                    // The icon fits a square of the tile's shorter side when stretched, or 67% of
                    // it otherwise, e.g. 80px gives 53.6px.
                    if (config.isIconStretched()) {
                        icon.setFitWidth(cornerR);
                        icon.setFitHeight(cornerR);
                    } else {
                        icon.setFitWidth(cornerR * 0.67);
                        icon.setFitHeight(cornerR * 0.67);
                    }
                }
            });
        } else {
            icon.setImage(null);
        }


        String titleText = config.getTitle();
        String textStyle = "";
        if (titleText != null && !titleText.trim().isEmpty()) {
            title.setFill(Colors.toHexRgbaFx(config.getTextColor()));
            title.setWrappingWidth((double) buttonSize);
            // Expects a positive column count. The width is divided by the column count with
            // integer division, then multiplied back when no explicit size is set. E.g. width 100
            // with 3 columns gives 33*0.12 = 3.96, then 11.88, while a text size of 24 gives
            // 3.96*2 = 7.92.
            double fs = ((float) (buttonSize / config.getColumns())) * 0.12d;
            if (config.getTextSize() == -1) {
                if (config.getColumns() > 1) {
                    fs *= (double) config.getColumns();
                }
            } else {
                fs *= config.getTextSize() / 12.0f;
            }
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(textStyle);
            stringBuilder.append("-fx-font-size:");
            stringBuilder.append(fs);
            stringBuilder.append(";");
            textStyle = stringBuilder.toString();
            double measuredHeight = 0;
            if (!config.getFontFamily().equalsIgnoreCase("default")) {
                FontInfo fontInfo = FontRegistry.findFont(config.getFontFamily());
                if (fontInfo != null) {
                    stringBuilder = new StringBuilder();
                    stringBuilder.append(textStyle);
                    stringBuilder.append("-fx-font-family: '");
                    stringBuilder.append(fontInfo.getFamily());
                    stringBuilder.append("';");
                    textStyle = stringBuilder.toString();
                    measuredHeight = Math.ceil(TextUtils.measureTextHeight(titleText, ((double) buttonSize) - horizontalOffset, fontInfo.getFamily(), fs));
                    double lineSpacing = fontInfo.measureLineSpacing(fs);
                    title.setLineSpacing(-lineSpacing);
                } else {
                    stringBuilder = new StringBuilder();
                    stringBuilder.append(textStyle);
                    stringBuilder.append("-fx-font-family: '");
                    stringBuilder.append(FontRegistry.fontFamilyFor(config.getFontFamily()));
                    stringBuilder.append("';");
                    textStyle = stringBuilder.toString();
                    // This path is not rounded up, unlike the other two measurements.
                    measuredHeight = TextUtils.measureTextHeight(titleText, ((double) buttonSize) - 16, FontRegistry.fontFamilyFor(config.getFontFamily()), fs);
                }
            } else {
                stringBuilder = new StringBuilder();
                stringBuilder.append(textStyle);
                stringBuilder.append("-fx-font-family: '");
                stringBuilder.append("Roboto");
                stringBuilder.append("', Arial, sans-serif;");
                textStyle = stringBuilder.toString();
                measuredHeight = Math.ceil(TextUtils.measureTextHeight(titleText, ((double) buttonSize) - 8, "Roboto", fs));
            }
            textHeight = measuredHeight + (verticalOffset * 2.0d);
            StageControls.setNodeWidth(title, buttonSize);
            int overflow = (int) ((textHeight + 4.0d) * 1.04d) - buttonHeight;
            if (overflow > 0) {
                StageControls.setNodeHeight(title, Math.min((int) ((textHeight + 4.0d) * 1.04d), buttonHeight));
            } else {
                StageControls.setNodeHeight(title, (int) ((textHeight + 4.0d) * 1.04d));
            }
        }
        title.setBoundsType(TextBoundsType.VISUAL);
        title.setText(titleText);
        title.setWrappingWidth(buttonSize);
        alignTitle(config.getTextAlignment(), config.getTextPosition(), verticalOffset, horizontalOffset, buttonSize);
        // Edge upgrade option 4 gives the title its own background colour from "kC", defaulting to
        // opaque white, except at text position 2.
        if (upgrade != null && upgrade.getId() == 101 && upgrade.getSelectedOption() != null && upgrade.getSelectedOption().getId() == 4 && config.getTextPosition() != 2) {
            textStyle = textStyle + "-fx-background-color: " + upgrade.getSelectedOption().getStringValue("kC", "#ffffffff") + ";";
        }

        title.setStyle(textStyle);
        // Stretched icons get no new margin at positions 1 and 3, so only non-stretched icons are
        // shifted away from the title.
        if (config.getTextPosition() == 3) {
            if (!config.isIconStretched()) {
                StackPane.setMargin(icon, new Insets(0.0d, 0.0d, ((double) buttonHeight) * 0.17d, 0.0d));
            }
        } else if (config.getTextPosition() == 1) {
            if (!config.isIconStretched()) {
                StackPane.setMargin(icon, new Insets(((double) buttonHeight) * 0.17d, 0.0d, 0.0d, 0.0d));
            }
        } else {
            StackPane.setMargin(icon, new Insets(0.0d, 0.0d, 0.0d, 0.0d));
        }
    }

    /**
     * Shows or hides the count badges. false clears the box. true appends a label for each
     * non-zero count, in the order items (blue), links (green) and media (yellow), each with a
     * small top and right margin.
     */
    protected void updateBadges(boolean hover) {
        if (!hover) {
            badges.getChildren().clear();
        } else {
            if (itemCount > 0) {
                itemsBadge = new Label("" + itemCount);
                itemsBadge.setStyle("-fx-text-fill: #ffffff;-fx-background-color: #2278d5;-fx-background-radius: 7;-fx-font-size: 10;-fx-alignment: center;-fx-padding: 0 5 0 5;");
                badges.getChildren().add(itemsBadge);
                HBox.setMargin(itemsBadge, new Insets(2, 2, 0, 0));
            }
            if (linkCount > 0) {
                linksBadge = new Label("" + linkCount);
                linksBadge.setStyle("-fx-text-fill: #ffffff;-fx-background-color: #7cab2e;-fx-background-radius: 7;-fx-font-size: 10;-fx-alignment: center;-fx-padding: 0 5 0 5;");
                badges.getChildren().add(linksBadge);
                HBox.setMargin(linksBadge, new Insets(2, 2, 0, 0));
            }
            if (mediaCount > 0) {
                mediaBadge = new Label("" + mediaCount);
                mediaBadge.setStyle("-fx-text-fill: #ffffff;-fx-background-color: #b59e01;-fx-background-radius: 7;-fx-font-size: 10;-fx-alignment: center;-fx-padding: 0 5 0 5;");
                badges.getChildren().add(mediaBadge);
                HBox.setMargin(mediaBadge, new Insets(2, 2, 0, 0));
            }
        }
    }

    private void alignTitle(int horizontalAlign, int verticalAlign, double paddingVertical, double paddingHorizontal, int w) {
        // Lines are always centred within the wrapping width, and the position inside the tile
        // comes from pickAlignment. The margins use the vertical offset for top and bottom and the
        // horizontal offset for both sides.
        title.setTextAlignment(TextAlignment.CENTER);
        Pos alignment = pickAlignment(horizontalAlign, verticalAlign);
        StackPane.setAlignment(title, alignment);
        StackPane.setMargin(title, new Insets(paddingVertical, paddingHorizontal, paddingVertical, paddingHorizontal));
    }

    // horizontal: 4 = left, 6 = right, else center; vertical: 1 = top, 3 = bottom, else center
    private Pos pickAlignment(int horizontalAlign, int verticalAlign) {
        if (horizontalAlign == 4) {
            if (verticalAlign == 1) {
                return Pos.TOP_LEFT;
            }
            if (verticalAlign == 3) {
                return Pos.BOTTOM_LEFT;
            }
            return Pos.CENTER_LEFT;
        }


        if (horizontalAlign == 6) {
            if (verticalAlign == 1) {
                return Pos.TOP_RIGHT;
            }
            if (verticalAlign == 3) {
                return Pos.BOTTOM_RIGHT;
            }
            return Pos.CENTER_RIGHT;
        }


        if (verticalAlign == 1) {
            return Pos.TOP_CENTER;
        }
        if (verticalAlign == 3) {
            return Pos.BOTTOM_CENTER;
        }
        return Pos.CENTER;
    }

    @Override
    public void detach() {
        super.detach();
        icon.setImage(null);
        setOnMouseDragged(null);
        setOnMousePressed(null);
        setOnMouseReleased(null);
        setOnMouseEntered(null);
        setOnMouseExited(null);
    }

    @Override
    public boolean isAvailable() {
        return enabled;
    }


    /**
     * Frees the current icon image without touching the title or handlers.
     */
    public void clearIcon() {
        icon.setImage(null);
    }


    /**
     * Blanks the icon and title and stops the TimelineManager entries matching this tile's row and
     * column, which come from DropPane.
     */
    public void refresh() {
        clearIcon();

        title.setText("");

        TimelineManager.getInstance().stopMatching(row, column);
    }
}
