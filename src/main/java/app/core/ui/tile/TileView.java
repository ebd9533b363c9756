/*
 * Renders one button tile from a ButtonConfig as three stacked children: a background pane, a text
 * node and an overlay box. bind derives every size from the given tile width and height. It takes
 * the background style from a graphics upgrade when the config's guid is above 100, and from the
 * config's gradient settings otherwise. It also sets the border styles for highlight, hover and
 * drag. It then sizes and styles the title text, and layoutText with alignmentFor turns the
 * config's alignment and position codes into a node position and margins.
 */
package app.core.ui.tile;

import app.border.upgrade.EdgeGraphicsUpgrade;
import app.border.upgrade.RetroLcGraphicsUpgrade;
import app.border.upgrade.RgbGraphicsUpgrade;
import app.core.fonts.FontInfo;
import app.core.fonts.FontRegistry;
import app.core.model4.ButtonConfig;
import app.core.ui.DropPane;
import app.upgrades.GraphicsUpgradeModel;
import app.upgrades.UpgradePanels;
import app.util.Colors;
import app.util.StageControls;
import app.util.ThreadUtils;

import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;
import javafx.scene.text.TextBoundsType;

public class TileView extends DropPane {
    /**
     * The last background style string built by bind; paths that build no string leave the earlier
     * value in place.
     */
    private String style;
    private Text text;
    HBox tileBox;
    private StackPane background;
    /**
     * Copied from cfg.isSelected() on each bind; it decides whether the overlay keeps a permanent
     * border.
     */
    boolean highlighted;

    /**
     * Children are added in the order background, text, overlay, so the overlay box is drawn above
     * the text and the text above the background.
     */
    public TileView() {
        this.style = "";
        this.highlighted = false;
        this.background = new StackPane();
        this.text = new Text();
        this.tileBox = new HBox();
        this.getChildren().add(this.background);
        this.getChildren().add(this.text);
        this.getChildren().add(this.tileBox);
    }

    /**
     * A null cfg leaves the tile untouched. Every event handler set here replaces the one
     * installed for the same event by an earlier bind.
     */
    @Override
    public void bind(final ButtonConfig cfg, final int w, final int h, final int cols, final int rows, final boolean canDragTouchButtons, final double fontScale, final int controlWidth, final float spacing) {
        if (cfg != null) {
            GraphicsUpgradeModel upgrade = null;
            // A guid above 100 selects a graphics upgrade, whose state is loaded from the config
            // before use; a guid of 100 or below takes the plain gradient path.
            if (cfg.getGuid() > 100) {
                upgrade = UpgradePanels.getUpgrade(cfg.getGuid());
                upgrade.loadState(cfg.getGuData());
            }
            final int bw = w;
            final int bh = h;
            // Corner rounding and padding scale with the shorter side. A 100 x 60 tile gets a
            // radius of (int)(0.08 * 60) = 4; sides under 13 px would give 0, so the radius is
            // raised to 1.
            final int cornerDimension = (bw > bh) ? bh : bw;
            int roundedCorner = (int)(0.08f * cornerDimension);
            if (roundedCorner < 1) {
                roundedCorner = 1;
            }
            // Text offsets are percentages of the tile size: a text offset of 10 on a 60 px high
            // tile gives 6.0 px of top and bottom margin.
            final double vOffset = 0.01f * bh * cfg.getTextOffset();
            final double hOffset = 0.01f * bw * cfg.getTextHorizontalOffset();
            final String gradientStart = Colors.toHexRgba(cfg.getBackgroundStart());
            final String gradientEnd = Colors.toHexRgba(cfg.getBackgroundEnd());
            StageControls.setPaneSize(this.background, bw, bh);
            StageControls.setPaneSize(this.tileBox, bw, bh);
            this.highlighted = cfg.isSelected();
            // Only a selected tile gets a permanent 3 px border. The border switches to the
            // alternate colour when the background start colour is light.
            String baseBarStyle = "";
            String borderColor = "transparent";
            if (this.highlighted) {
                borderColor = "white";
                if (Colors.isLight(cfg.getBackgroundStart())) {
                    borderColor = "#A6ACAF";
                }
                baseBarStyle = "-fx-border-color: " + borderColor + ";-fx-border-width: 3px;";
            }
            // Hover and drag use the same light-background colour rule, whether or not the tile is
            // selected.
            String hoverBorderColor = "#FFFFFF";
            if (Colors.isLight(cfg.getBackgroundStart())) {
                hoverBorderColor = "#A6ACAF";
            }
            final String hoverBarStyle = "-fx-border-color: " + hoverBorderColor + ";-fx-border-width: 3px;";
            if (upgrade != null) {
                // Ids 101, 201 and 501 each go to their own style builder, and only when an option
                // is selected. Any other id, or a missing option, leaves the background style
                // unchanged in this bind.
                if (upgrade.getId() == 101 && upgrade.getSelectedOption() != null) {
                    this.style = EdgeGraphicsUpgrade.buildStyle(upgrade.getSelectedOption(), cfg, bw, bh, gradientStart, gradientEnd, cfg.getBackgroundDirection(), cfg.isTransparentBackground(), cornerDimension * 0.5);
                    this.background.setStyle(this.style);
                    // kM is a percentage of the shorter side, removed from each edge. With kM 10
                    // on a 100 x 60 tile the padding is 6, so the background becomes 88 x 48; a kM
                    // of 0 keeps full size.
                    final int kM = upgrade.getSelectedOption().getIntValue("kM", 0);
                    final int padding = (int)(Math.min(bh, bw) * 0.01f * kM);
                    if (padding > 0) {
                        StageControls.setPaneSize(this.background, bw - padding * 2, bh - padding * 2);
                    }
                } else if (upgrade.getId() == 201 && upgrade.getSelectedOption() != null) {
                    // This builder styles the background itself, so the style field keeps its
                    // earlier value.
                    RgbGraphicsUpgrade.applyStyle(upgrade.getSelectedOption(), this.background, bw, bh, this, cfg.isTransparentBackground(), gradientStart, gradientEnd, cfg.getBackgroundDirection());
                    final int kM = upgrade.getSelectedOption().getIntValue("kM", 0);
                    final int padding = (int)(Math.min(bh, bw) * 0.01f * kM);
                    if (padding > 0) {
                        StageControls.setPaneSize(this.background, bw - padding * 2, bh - padding * 2);
                    }
                } else if (upgrade.getId() == 501 && upgrade.getSelectedOption() != null) {
                    this.style = RetroLcGraphicsUpgrade.buildStyle(upgrade.getSelectedOption(), bw, bh, cfg.getColumns(), cfg.getRows(), spacing, this.background);
                    this.background.setStyle(this.style);
                }
            } else {
                // Direction 2 is horizontal, 3 is diagonal, and any other value is vertical. Only
                // a rounded background rounds the corners.
                if (cfg.isRoundedBackground()) {
                    if (cfg.getBackgroundDirection() == 2) {
                        this.style = "-fx-background-color: linear-gradient(from 0% 0% to 100% 0%, " + gradientStart + ", " + gradientEnd + ");-fx-background-radius: " + roundedCorner + "px;";
                    }
                    else if (cfg.getBackgroundDirection() == 3) {
                        this.style = "-fx-background-color: linear-gradient(from 0% 0% to 100% 100%, " + gradientStart + ", " + gradientEnd + ");-fx-background-radius: " + roundedCorner + "px;";
                    }
                    else {
                        this.style = "-fx-background-color: linear-gradient(from 0% 0% to 0% 100%, " + gradientStart + ", " + gradientEnd + ");-fx-background-radius: " + roundedCorner + "px;";
                    }
                }
                else if (cfg.getBackgroundDirection() == 2) {
                    this.style = "-fx-background-color: linear-gradient(from 0% 0% to 100% 0%, " + gradientStart + ", " + gradientEnd + ");";
                }
                else if (cfg.getBackgroundDirection() == 3) {
                    this.style = "-fx-background-color: linear-gradient(from 0% 0% to 100% 100%, " + gradientStart + ", " + gradientEnd + ");";
                }
                else {
                    this.style = "-fx-background-color: linear-gradient(from 0% 0% to 0% 100%, " + gradientStart + ", " + gradientEnd + ");";
                }
                // A transparent background replaces any gradient chosen above and reuses the
                // highlight border colour, which stays transparent on an unselected tile.
                if (cfg.isTransparentBackground()) {
                    this.style = "-fx-background-color: transparent;-fx-border-width: 3px;-fx-border-color: " + borderColor + ";";
                }
                this.background.setStyle(this.style);
            }
            this.tileBox.setStyle(baseBarStyle);
            // Copied to a final local for the handlers. Mouse hover handlers are installed only
            // when dragging is allowed, while the drag handlers are installed on every bind.
            final String finalBaseBarStyle = baseBarStyle;
            if (canDragTouchButtons) {
                this.setOnMouseEntered(new EventHandler<MouseEvent>() {
                    @Override
                    public void handle(final MouseEvent mouseEvent) {
                        TileView.this.tileBox.setStyle(hoverBarStyle);
                    }
                });
                this.setOnMouseExited(new EventHandler<MouseEvent>() {
                    @Override
                    public void handle(final MouseEvent mouseEvent) {
                        TileView.this.tileBox.setStyle(finalBaseBarStyle);
                    }
                });
            }
            this.setOnDragEntered(dragEvent -> this.tileBox.setStyle(hoverBarStyle));
            this.setOnDragExited(dragEvent -> this.tileBox.setStyle(finalBaseBarStyle));
            final String title = cfg.getTitle();
            String textStyle = "";
            // A null or blank title skips sizing and measuring. The text is still set below, and
            // its style stays empty unless the edge text background applies.
            if (title != null && !title.trim().isEmpty()) {
                this.text.setFill(Colors.toHexRgbaFx(cfg.getTextColor()));
                this.text.setWrappingWidth(bw);
                // Starts at 12% of one column's width. With text size -1 it is multiplied back by
                // the column count: a 200 px tile with 2 columns gives 200 / 2 * 0.12 = 12, then
                // 24. Any other size scales by size / 12, so 18 gives 1.5 times.
                double fontSize = bw / cfg.getColumns() * 0.12;
                if (cfg.getTextSize() == -1) {
                    if (cfg.getColumns() > 1) {
                        fontSize *= cfg.getColumns();
                    }
                }
                else {
                    fontSize *= cfg.getTextSize() / 12.0f;
                }
                textStyle += "-fx-font-size:" + fontSize + ";";
                double ht;
                // The measuring width depends on the font path. A registered font uses the tile
                // width less hOffset, an unregistered named family uses width less 16, and the
                // default stack uses width less 8. Only the registered and default paths round the
                // height up.
                if (!cfg.getFontFamily().equalsIgnoreCase("default")) {
                    final FontInfo fi = FontRegistry.findFont(cfg.getFontFamily());
                    if (fi != null) {
                        textStyle = textStyle + "-fx-font-family: '" + fi.getFamily() + "';";
                        ht = ThreadUtils.measureText(title, bw - hOffset * 1.0, fi.getFamily(), fontSize);
                        ht = Math.ceil(ht);
                        // The registered font's line spacing is applied negated.
                        final double lineSpacing = fi.measureLineSpacing(fontSize);
                        this.text.setLineSpacing(-lineSpacing);
                    }
                    else {
                        textStyle = textStyle + "-fx-font-family: '" + FontRegistry.fontFamilyFor(cfg.getFontFamily()) + "';";
                        ht = ThreadUtils.measureText(title, bw - 16, FontRegistry.fontFamilyFor(cfg.getFontFamily()), fontSize);
                    }
                }
                else {
                    textStyle += "-fx-font-family: 'Roboto', Arial, sans-serif;";
                    ht = ThreadUtils.measureText(title, bw - 8, "Roboto", fontSize);
                    ht = Math.ceil(ht);
                }
                final double totalHeight = ht + 2.0 * vOffset;
                StageControls.setNodeWidth(this.text, bw);
                // text height is capped at the tile height
                final int diff = (int)((totalHeight + 4.0) * 1.04) - bh;
                // Height is (total + 4) * 1.04, truncated. A total of 42 gives 47, which fits a 60
                // px tile; a total of 72 gives 79, which is cut to 60.
                if (diff > 0) {
                    StageControls.setNodeHeight(this.text, Math.min((int)((totalHeight + 4.0) * 1.04), bh));
                }
                else {
                    StageControls.setNodeHeight(this.text, (int)((totalHeight + 4.0) * 1.04));
                }
            }
            // Visual bounds make the node's size follow the drawn glyphs rather than the full line
            // box.
            this.text.setBoundsType(TextBoundsType.VISUAL);
            this.text.setText(title);
            this.text.setWrappingWidth(bw);
            this.layoutText(cfg.getTextAlignment(), cfg.getTextPosition(), vOffset, hOffset, bw);
            // Edge option 4 gives the text its own background colour from kC, with the literal
            // here as the default, except when the text position is 2.
            if (upgrade != null && upgrade.getId() == 101 && upgrade.getSelectedOption() != null && upgrade.getSelectedOption().getId() == 4 && cfg.getTextPosition() != 2) {
                final String tbgColor = upgrade.getSelectedOption().getStringValue("kC", "#ffffffff");
                textStyle = textStyle + "-fx-background-color: " + tbgColor + ";";
            }
            this.text.setStyle(textStyle);
        }
    }

    /**
     * Always centres the lines inside the node, places the node with alignmentFor, and sets
     * margins of vOffset top and bottom and hOffset left and right.
     */
    private void layoutText(final int textAlign, final int textPos, final double vOffset, final double hOffset, final int width) {
        this.text.setTextAlignment(TextAlignment.CENTER);
        final Pos pos = this.alignmentFor(textAlign, textPos);
        StackPane.setAlignment(this.text, pos);
        StackPane.setMargin(this.text, new Insets(vOffset, hOffset, vOffset, hOffset));
    }

    /**
     * textAlign 4 picks the left column, 6 the right and anything else the centre. textPos 1 picks
     * the top row, 3 the bottom and anything else the middle. For example (6, 3) gives
     * BOTTOM_RIGHT and (0, 2) gives CENTER.
     */
    private Pos alignmentFor(final int textAlign, final int textPos) {
        if (textAlign == 4) {
            if (textPos == 1) {
                return Pos.TOP_LEFT;
            }
            if (textPos == 3) {
                return Pos.BOTTOM_LEFT;
            }
            return Pos.CENTER_LEFT;
        }
        else if (textAlign == 6) {
            if (textPos == 1) {
                return Pos.TOP_RIGHT;
            }
            if (textPos == 3) {
                return Pos.BOTTOM_RIGHT;
            }
            return Pos.CENTER_RIGHT;
        }
        else {
            if (textPos == 1) {
                return Pos.TOP_CENTER;
            }
            if (textPos == 3) {
                return Pos.BOTTOM_CENTER;
            }
            return Pos.CENTER;
        }
    }
    /**
     * These overrides do nothing: refresh is empty, size and offset report 0, and availability
     * reports false.
     */
    @Override
    public void refresh(){}
    @Override
    public double getSize(){return 0;}
    @Override
    public double getOffset(){return 0;}
    @Override
    public boolean isAvailable(){return false;}
}
