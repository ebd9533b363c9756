/*
 * Draws one page of buttons as a scaled grid inside the main window and lets the user edit it with
 * the mouse: a primary drag swaps two buttons, a primary double-click opens the editor, a middle
 * click follows a page link, and a right click opens a copy, paste, import, export and delete
 * menu. refresh rebuilds the whole view. It sizes a PageLayout from the main stage minus reserved
 * space, draws the framed outer pane, recreates the content pane with the page background, then
 * populateCells lays out one node per grid position. The press, drag and release handlers share
 * pressPoint, lastPoint, pressedCell, pressedButton and the dragging flag, so onPress must run
 * before drag and release read them. Copied actions are kept as JSON strings, and copied styles
 * and buttons are kept in fields that outlive each menu; paste items rebuild fresh actions from
 * those strings.
 */
package app.options;

import app.core.ui.TileView;
import app.core.ui.DropPane;
import app.core.dialogs.Dialogs;
import app.core.dialogs.NotificationWindow;
import app.core.model4.ButtonConfig;
import app.core.model4.Coordinate;
import app.core.model4.NamedPoint;
import app.core.model4.Page;
import app.core.model4.Theme;
import app.core.controls.AppPaths;
import app.core.connection.ClientConnection;
import app.core.connection.ConnectionManager;
import app.core.actions.Action2;
import app.core.actions.ActionFactory;
import app.core.utilities.Pref;
import app.core.log.Logger;
import app.core.pages.PageManager;
import app.core.theme.ThemeManager;
import app.core.model2.RemoveTrackersEvent;
import app.border.upgrade.EdgeGraphicsUpgrade;
import app.border.upgrade.RgbGraphicsUpgrade;
import app.image.adjustment.ImageAdjustment;
import app.frames.ButtonEditorFrame;
import app.frames.Messages;
import app.util.ThreadUtils;
import app.util.Colors;
import app.util.StageControls;
import app.util.OsUtils;
import app.util.EventBusHolder;
import app.util.Settings;
import app.util.FileUtil;
import app.main.MainStage;
import app.action.GoToPageAction;
import app.action.GoToPageOnDeviceAction;
import app.ui.event.MessageEvent;

import java.awt.Desktop;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.image.Image;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundImage;
import javafx.scene.layout.BackgroundRepeat;
import javafx.scene.layout.Pane;
import javafx.stage.FileChooser;
import javafx.stage.Modality;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.json.JSONObject;

/**
 * Extends Pane and places each child itself with positionInArea, using pixel coordinates computed
 * from the layout, the offsets and the cell sizes.
 */
public class ButtonGridPane extends Pane {

    /**
     * Inner pane that holds every cell node, both bound buttons and bare placeholders. It is
     * replaced on each refresh, and findCellNode, findCell and cellAt all read the current
     * instance.
     */
    private Pane contentPane;
    /**
     * Rebuilt on every refresh from the window size. computeLayout and populateCells push the
     * centring offsets into it, so code that reads the layout afterwards sees the same offsets the
     * cells use.
     */
    PageLayout layout;

    private int cellSize; //Size of boxes (squares)
    /**
     * Per-axis cell sizes in pixels, each truncated to an int. cellSize is the smaller of the two,
     * so cells are square unless the page is maximized, in which case addCell uses these two
     * instead.
     */
    private int cellWidth;
    private int cellHeight;

    /**
     * Size of a one-cell control as set by the latest addCell call. Later rebinds and the paste
     * and reset handlers pass it back to bind as the base control size.
     */
    int controlWidth;
    int controlHeight;

    /**
     * Extra pixels spread between columns and rows. They are non-zero only when the page is
     * neither maximized nor has the game bar, and they are added to each cell stride in addCell.
     */
    int columnGap;
    int rowGap;


    /**
     * Pixel shift that centres the grid inside the content pane. addCell adds it to each cell's
     * position, and cellAt subtracts it before mapping a pointer position to a cell.
     */
    int offsetX = 0;
    int offsetY = 0;

    /**
     * Both grids are fixed at 15 by 15 and are indexed by column first, then row. populateCells
     * reads occupied[column][row] without a bound check, so a page must have at most 15 columns
     * and 15 rows. onPress ignores a press whose cell falls outside 0..14.
     */
    private boolean[][] occupied = new boolean[15][15];
    /**
     * For each covered position, this holds the column and row where the covering button starts,
     * or (-1,-1) when no button covers it. For example, a 2 by 2 button at (1,0) makes slots[2][1]
     * hold (1,0), and onPress uses that to drag the whole button.
     */
    private Coordinate[][] slots = new Coordinate[15][15];



    /**
     * Screen position of the latest press. The drag handler translates the pressed node by the
     * pointer's distance from this point.
     */
    private Point pressPoint = new Point();

    /**
     * Set to the press position in onPress and never moved after that, so isClick measures the
     * total distance the pointer travelled between press and release.
     */
    Point lastPoint = new Point();

    /**
     * Set by onPress for primary and middle presses inside the grid. The release handler clears it
     * with getAndSet, so the drop logic runs at most once per press.
     */
    AtomicBoolean dragging = new AtomicBoolean(false);

    /**
     * Positions and buttons taken from the page's selection by a copy. page.pasteButtons receives
     * this list unchanged, and copying a single button clears it.
     */
    private ArrayList<NamedPoint> copiedSelection = new ArrayList<NamedPoint>();


    // Drag / Drop related
    Coordinate pressedCell = new Coordinate(-1, -1);
    /**
     * Origin cell of the button being dragged. onPress copies it from pressedCell after shifting
     * pressedCell to the button's first cell.
     */
    Coordinate dragCell = new Coordinate(-1, -1);
    /**
     * Offset from the pressed cell to the first cell of the button that covers it. It is zero when
     * the press lands on a button's origin or on an empty position.
     */
    Coordinate dragDelta = new Coordinate(0, 0);


    /**
     * Row-major index of the pressed origin cell, computed as row times column count plus column.
     */
    int pressedIndex;
    int dragIndex;
    /**
     * Node of the pressed button. The drag handler moves it with translate offsets, and the
     * release handler sets those offsets back to zero.
     */
    DropPane pressedButtonCell;
    /**
     * Copy of the pressed button, taken at press time. On a drop it is written into the drop cell
     * after the drop cell's button has moved to the pressed cell.
     */
    ButtonConfig pressedButton;

    // Paste related
    private ArrayList<String> copiedActions = null;
    /**
     * Event actions held as JSON strings. They stay null until a copy item runs, and the paste
     * items that use them are disabled while the list is null or empty.
     */
    private ArrayList<String> copiedEvents = null;
    private ArrayList<String> copiedConnectors = null;

    /**
     * Style copied from one button. It persists across menus until another style copy replaces it.
     */
    private Theme copiedStyle = null;
    /**
     * Button copied by the single-button copy item. The paste control item copies it again before
     * each paste, so this copy can be pasted more than once.
     */
    private ButtonConfig copiedButton = null;

    /**
     * JSON of a copied hold action. Each hold copy overwrites it only when the source button has a
     * hold action, so otherwise the value from an earlier copy remains.
     */
    private String copiedOnHoldText = null;
    /**
     * JSON of a copied hold value action. It is overwritten under the same rule as the hold
     * action.
     */
    private String copiedOnReleaseText = null;

    Page page;

    /**
     * Gap between cells in pixels. It is the button margin scaled by the layout and truncated, but
     * never below 1 when the margin is positive. For example, a margin of 4 at scale 0.2 gives
     * 0.8, which truncates to 0 and is raised to 1.
     */
    int spacing;

    /**
     * Height-to-width ratio for the preview, read from preferences at construction. Negative means
     * not yet set; adjustZoom only fills it while it stays below -0.995.
     */
    private double zoom = -1.0;


    /**
     * No page is set yet, so refresh must not run until setPage has supplied one.
     */
    public ButtonGridPane() {
        zoom = Pref.getInstance().getPreviewRatio();
    }

    /**
     * Stores the zoom before refreshing, because refresh reads it to decide the preview's width
     * and height.
     */
    public void setPage(double tmpZoom, Page newPage) {

        this.zoom = tmpZoom;
        this.page = newPage;

        refresh();
    }

    /**
     * Rebuilds every child node, so per-cell state lives only in the new nodes. The steps run in
     * order: the layout, the outer frame, the content pane, the background, the grid metrics, the
     * linked-page styling, the placement, and finally the cells.
     */
    public void refresh() {

        getChildren().clear();


        // On Unix the scene size is used instead of the window size. The same choice is repeated
        // below for the zoom arithmetic.
        if (OsUtils.isUnix())
            this.layout = new PageLayout(MainStage.instance.getScene().getWidth() - getReservedWidth(), MainStage.instance.getScene().getHeight() - getReservedHeight(), page.getFontMode());
        else
            this.layout = new PageLayout(MainStage.instance.getWidth() - getReservedWidth(), MainStage.instance.getHeight() - getReservedHeight(), page.getFontMode());

        // The pane takes the layout's total size before any zoom adjustment.
        StageControls.setPaneSize(this, this.layout.getTotalWidth(), this.layout.getTotalHeight());

        double width = MainStage.instance.getWidth() - getReservedWidth();
        double height = MainStage.instance.getHeight() - getReservedHeight();


        if (OsUtils.isUnix()) {
            width = MainStage.instance.getScene().getWidth() - getReservedWidth();
            height = MainStage.instance.getScene().getHeight() - getReservedHeight();
        }


        // A positive zoom fits the preview to the space available. Above 1, height is kept and
        // width becomes height divided by zoom; otherwise width is kept and height becomes width
        // times zoom. For example, 600 of height at zoom 1.5 gives a width of 400, and 1000 of
        // width at zoom 0.5 gives a height of 500.
        if (this.zoom > 0) {

            double newWidth;
            double newHeight;

            if (this.zoom > 1.0) {

                newWidth = height / this.zoom;
                newHeight = height;

            } else {

                newWidth = width;
                newHeight = width * this.zoom;
            }

            // Redo the base layout with the adjusted size
            this.layout.resize((int) newWidth, (int) newHeight, page.getFontMode());
        }


        // The outer frame uses the layout's corner radius and border width for both the rounded
        // background and the border, so the two curves match.
        Pane outerPage = new Pane();
        StageControls.setPaneSize(outerPage, this.layout.getOuterWidth(), this.layout.getOuterHeight());

        outerPage.setStyle(
            "-fx-background-radius: " + this.layout.getCornerRadius() + "px;"
                + "-fx-background-color: linear-gradient(to bottom, #323232, #1a1a1a);"
                + "-fx-border-color: #cecbd2;"
                + "-fx-border-width: " + this.layout.getBorderWidth() + "px;"
                + "-fx-border-radius: " + this.layout.getCornerRadius() + "px;"
        );

        // The outer frame is offset by the layout's left, top and margin. The content pane below
        // adds the inner padding and border width on top of that, so it sits inside the frame.
        positionInArea(outerPage, this.layout.getLeft() + this.layout.getMargin(), this.layout.getTop() + this.layout.getMargin(), this.layout.getOuterWidth(), this.layout.getOuterHeight(), 0, null, HPos.LEFT, VPos.TOP, true);

        getChildren().add(outerPage);

        // Builds a new content pane sized to the layout's content area before the background is
        // applied to it.
        recreateContentPane();

        String backgroundStyle = "";
        String color = Colors.toWebColor(page.getBackground());

        // A page counts as having a background image only when its image name is non-blank. The
        // file is then loaded from the page's image path.
        boolean hasImage = page.getBackgroundImage() != null && !page.getBackgroundImage().trim().isEmpty();

        if (hasImage) {

            File file = new File(page.getBackgroundImagePath());

            // The image is requested at exactly the content size, without keeping its aspect ratio
            // and with smoothing on. Its repeat settings are NO_REPEAT.
            BackgroundImage backgroundImage = new BackgroundImage(new Image(file.toURI().toString(), this.layout.getContentWidth(), this.layout.getContentHeight(), false, true), BackgroundRepeat.NO_REPEAT, BackgroundRepeat.NO_REPEAT, null, null);

            contentPane.setBackground(new Background(backgroundImage));

        } else {

            // The plain background colour is added to the style only when there is no image.
            backgroundStyle = backgroundStyle + "-fx-background-color: " + color + ";";
        }


        // Now compute the grid size
        this.computeLayout();


        // This switch runs after computeLayout, so the layout passed to the style builders already
        // carries the grid offsets. Only the two listed ids add extra CSS; any other value leaves
        // the style unchanged. Blank linked data is skipped, and non-blank data must parse as JSON
        // or the JSONObject constructor throws.
        switch (page.getLinkedPageId()) {

            case 101:
                if (!page.getLinkedPageData().trim().isEmpty()) {

                    backgroundStyle = backgroundStyle + EdgeGraphicsUpgrade.createOptionCss(new JSONObject(page.getLinkedPageData()), this.page, this.layout);
                }

                break;

            case 201:

                if (!page.getLinkedPageData().trim().isEmpty()) {

                    JSONObject u = new JSONObject(page.getLinkedPageData());

                    // Receives the style built so far and the content pane. A non-blank result is
                    // appended to the style.
                    String temp = RgbGraphicsUpgrade.buildStyle(u, null, this.layout.getContentWidth(), this.layout.getContentHeight(), contentPane, backgroundStyle);

                    if (!temp.trim().isEmpty()) {

                        backgroundStyle = backgroundStyle + temp;
                    }
                }

                break;
        }

        // Replaces the whole inline style of the content pane, so nothing from an earlier style
        // carries over.
        contentPane.setStyle(backgroundStyle);

        StageControls.setPaneSize(contentPane, this.layout.getContentWidth(), this.layout.getContentHeight());

        // Left and top are the sum of the layout's left or top, margin, inner padding and border
        // width, which places the content area inside the frame drawn above.
        Pane.positionInArea(contentPane, this.layout.getLeft() + this.layout.getMargin() + this.layout.getInnerPadding() + this.layout.getBorderWidth(), this.layout.getTop() + this.layout.getMargin() + this.layout.getInnerPadding() + this.layout.getBorderWidth(), this.layout.getContentWidth(), this.layout.getContentHeight(), 0, null, HPos.LEFT, VPos.TOP, true);

        getChildren().add(contentPane);

        // Cells are added only after the content pane is a child of this pane, so every node is
        // created with its final parent.
        populateCells(false);
    }

    /**
     * Detaches each TileView of the old pane before clearing it, then drops that pane and creates
     * a fresh one of the current content size.
     */
    private void recreateContentPane() {
        if (this.contentPane != null) {
            for (Node child : contentPane.getChildren()) {
                if (child instanceof TileView) {
                    ((TileView)child).detach();
                }
            }
            contentPane.getChildren().clear();
            this.contentPane.setBackground(null);
            this.contentPane = null;
        }

        this.contentPane = new Pane();

        StageControls.setPaneSize(this.contentPane, this.layout.getContentWidth(), this.layout.getContentHeight());
    }

    /**
     * Worked example: content 800 by 480, no content border, 4 columns, 3 rows, spacing 10.
     * cellHeight = (480-20)/3 = 153, cellWidth = (800-30)/4 = 192, cellSize = 153. Without
     * maximize or game bar, widthDiff = 800-642 = 158, columnGap = 52, offsetX = 1; heightDiff =
     * 1, rowGap = 0, offsetY = 0.
     */
    private void computeLayout() {

        int columnCount = page.getColumns();
        int rowCount = page.getRows();

        if (page.getButtonMargin() > 0) {

            this.spacing = Math.max(1, (int)(page.getButtonMargin() * this.layout.getScale()));

        } else {

            this.spacing = 0;
        }

        this.offsetX = 0;
        this.offsetY = 0;

        // The content border is counted on both sides, so twice its width is removed before
        // dividing among the cells.
        double pageBorder = this.layout.getContentBorder() * 2;

        this.cellHeight = (int) (((double) this.layout.getContentHeight() - pageBorder - (this.spacing * (rowCount - 1))) / (double) rowCount);
        this.cellWidth = (int) (((double) this.layout.getContentWidth() - pageBorder - (this.spacing * (columnCount - 1))) / (double) columnCount);
        this.cellSize = (cellHeight < cellWidth ? cellHeight : cellWidth);

        this.columnGap = 0;
        this.rowGap = 0;

        // Three centring modes. Game bar without maximize centres square cells with no extra gaps.
        // Neither flag spreads the leftover space as gaps and centres the remainder. Maximize
        // without game bar centres the per-axis cells. With both flags the offsets stay zero.
        if (!page.isMaximized()) {

            if (page.isGameBarEnabled()) {

                int totalWidth = (int) (this.cellSize * columnCount + (this.spacing * (columnCount - 1)) + pageBorder);

                this.offsetX = (this.layout.getContentWidth() - totalWidth) / 2;

                int totalHeight = (int) (this.cellSize * rowCount + (this.spacing * (rowCount - 1)) + pageBorder);

                this.offsetY = (this.layout.getContentHeight() - totalHeight) / 2;


            } else {

                int width = (int) (this.cellSize * columnCount + (this.spacing * (columnCount - 1)) + pageBorder);

                int widthDiff = this.layout.getContentWidth() - width;

                if (columnCount > 1) {

                    this.columnGap = widthDiff / (columnCount - 1);
                }

                // Whatever integer division left over from the gaps is split between the two
                // sides. In the example, 158 - 52*3 = 2 gives an offset of 1.
                this.offsetX = (int) ((widthDiff - (columnGap * (columnCount - 1))) * 0.5);

                int height = (int) (this.cellSize * rowCount + (this.spacing * (rowCount - 1)) + pageBorder);

                int heightDiff = this.layout.getContentHeight() - height;

                if (rowCount > 1) {
                    this.rowGap = heightDiff / (rowCount - 1);
                }

                this.offsetY = (int) ((heightDiff - (rowGap * (rowCount - 1))) * 0.5);
            }

        } else {


            if (!page.isGameBarEnabled()) {

                // The content width is rounded up with Math.ceil before the cells are subtracted.
                // In the example, 800 - (192*4 + 30) = 2 gives offsetX = 1.
                double widthDiff = Math.ceil(this.layout.getContentWidth()) - (pageBorder + this.cellWidth * columnCount + (this.spacing * (columnCount - 1)));

                this.offsetX = this.offsetX + (int)(widthDiff * 0.5);

                double heightDiff = Math.ceil(this.layout.getContentHeight()) - (pageBorder + this.cellHeight * rowCount + (this.spacing * (rowCount - 1)));

                this.offsetY = this.offsetY + (int)(heightDiff * 0.5);
            }
        }

        this.layout.setOffsetX(this.offsetX);
        this.layout.setOffsetY(this.offsetY);
    }


    /**
     * Recomputes spacing, cell sizes, gaps and offsets with the same formulas as computeLayout,
     * then walks the grid row by row. The forcePress argument is not read.
     */
    private void populateCells(boolean forcePress) {

        int columnCount = page.getColumns();
        int rowCount = page.getRows();

        // Reset trackable cells
        for (int x = 0; x < 15; x++) {
            // Clears all 15 by 15 entries, not only the page's own area, so a page with fewer rows
            // or columns than before leaves no marks behind.
            for (int y = 0; y < 15; y++) {
                this.occupied[x][y] = false;
                this.slots[x][y] = null;
                this.slots[x][y] = new Coordinate(-1, -1);
            }
        }


        if (page.getButtonMargin() > 0) {

            this.spacing = Math.max(1, (int)(page.getButtonMargin() * this.layout.getScale()));

        } else {

            this.spacing = 0;
        }


        this.offsetX = 0;
        this.offsetY = 0;

        double pageBorder = this.layout.getContentBorder() * 2.0;

        cellHeight = (int) (((double) this.layout.getContentHeight() - pageBorder - (this.spacing * (rowCount - 1))) / (double) rowCount);
        cellWidth = (int) (((double) this.layout.getContentWidth() - pageBorder - (this.spacing * (columnCount - 1))) / (double) columnCount);
        cellSize = (cellHeight < cellWidth ? cellHeight : cellWidth);

        columnGap = 0;
        rowGap = 0;

        if (!page.isMaximized()) {

            if (page.isGameBarEnabled()) {

                int totalWidth = (int) (cellSize * columnCount + (spacing * (columnCount - 1)) + pageBorder);

                offsetX = (layout.getContentWidth() - totalWidth) / 2;

                int totalHeight = (int) (cellSize * rowCount + (spacing * (rowCount - 1)) + pageBorder);

                offsetY = (layout.getContentHeight() - totalHeight) / 2;


            } else {

                int width = (int) (cellSize * columnCount + (spacing * (columnCount - 1)) + pageBorder);

                int widthDiff = layout.getContentWidth() - width;

                if (columnCount > 1) {

                    this.columnGap = widthDiff / (columnCount - 1);
                }

                offsetX = (int) ((widthDiff - (columnGap * (columnCount - 1))) * 0.5);

                int height = (int) (cellSize * rowCount + (spacing * (rowCount - 1)) + pageBorder);

                int heightDiff = layout.getContentHeight() - height;

                if (rowCount > 1) {
                    this.rowGap = heightDiff / (rowCount - 1);
                }

                offsetY = (int) ((heightDiff - (rowGap * (rowCount - 1))) * 0.5);
            }

        } else {


            if (!page.isGameBarEnabled()) {

                double widthDiff = Math.ceil(layout.getContentWidth()) - (pageBorder + (this.cellWidth * columnCount) + (spacing * (columnCount - 1)));

                offsetX = offsetX + (int)(widthDiff * 0.5);

                double heightDiff = Math.ceil(layout.getContentHeight()) - (pageBorder + (this.cellHeight * rowCount) + (spacing * (rowCount - 1)));

                offsetY = offsetY + (int)(heightDiff * 0.5);
            }
        }

        this.layout.setOffsetX(offsetX);
        this.layout.setOffsetY(offsetY);



        // Row-major order matters because a spanning button is always met at its top-left cell
        // first, and that pass marks the rest of its area.
        for (int row = 0; row < rowCount; row++) {

            for (int column = 0; column < columnCount; column++) {

                // A position already covered by a spanning button, or one with no button, gets a
                // bare TileView placeholder. Only the start of each button gets a bound cell.
                if (!this.occupied[column][row] && page.getButton(column, row) != null) {

                    int slot = ThreadUtils.toIndex(new Coordinate(column, row), columnCount);

                    this.addCell(page.getButton(column, row), column, row, this.spacing, slot, page);

                    // Marks each cell in the button's span as occupied and points it back at the
                    // start cell. For example, a 2 by 2 button at (1,0) marks (1,0), (2,0), (1,1)
                    // and (2,1).
                    for (int x = 0; x < page.getButton(column, row).getColumns(); x++) {

                        for (int y = 0; y < page.getButton(column, row).getRows(); y++) {

                            // Marks are clipped to the 15 by 15 grid, so a span that reaches past
                            // index 14 does not write outside the arrays.
                            if (column + x <= 14 && row + y <= 14) {

                                this.occupied[column + x][row + y] = true;
                                this.slots[column + x][row + y].x = column;
                                this.slots[column + x][row + y].y = row;
                            }
                        }
                    }
                } else {

                    // Placeholders are positioned with the same row and column order as bound
                    // cells, so findCellNode can match them by position.
                    TileView placeholder = new TileView();

                    placeholder.setPosition(row, column);

                    contentPane.getChildren().add(placeholder);
                }
            }
        }
    }


    /**
     * Horizontal space kept free for the rest of the window. It is a constant sum and does not
     * depend on window state.
     */
    private int getReservedWidth() {

        return 36 + 250;
    }

    /**
     * Adds fixed header, menu and content heights to 192 pixels, and to 222 in compact mode. The
     * footer and padding terms are zero.
     */
    private int getReservedHeight() {

        int footerHeight = 0;
        int headerHeight = 36;
        int menuHeight = 36;

        int neededHeight = 28 + 28 + 64;

        int paddingVertical = 0;


        // Offsets
        int topMySections = 0;

        if (MainStage.instance.isCompact()) {

            topMySections = 30;
        }


        return footerHeight + headerHeight + menuHeight + paddingVertical + neededHeight + topMySections;
    }



    /**
     * Does nothing for a null button, so every node that gets the mouse handlers below holds a
     * real button. The index argument is not read.
     */
    private void addCell(ButtonConfig button, int column, int row, int gap, int index, Page cellPage) {

        if (button == null) {
            return;
        }



        // Type 2 gets the slider editor node and type 6 gets the tile node. Any other type uses
        // the core TileView.
        DropPane pane;


        // Slider control
        if (button.getType() == 2) {

            pane = new app.core.slider.editor.TileView();

        } else if (button.getType() == 6) {

            pane = new app.core.ui.tile.TileView();

        } else {

            pane = new TileView();
        }

        pane.setPosition(row, column);


        // A one-cell control is a square of cellSize, or cellWidth by cellHeight on a maximized
        // page.
        this.controlWidth = cellSize;
        this.controlHeight = cellSize;

        if (page.isMaximized()) {

            this.controlWidth = this.cellWidth;
            this.controlHeight = this.cellHeight;
        }


        int width = this.controlWidth;
        int height = this.controlHeight;

        // The span is clipped to the page edge. Example: controlWidth 100, gap 10, columnGap 5,
        // and a 3-column button at column 2 of a 4-column page. maxWidth is 4-3 = 1, span is
        // min(2,1) = 1, and width is 100 + 1*(110+5) = 215.
        if (button.getColumns() > 1) {

            int count = page.getColumns();
            int maxWidth = (count - (column + 1));

            int span = Math.min(button.getColumns() - 1, maxWidth);

            width = width + span * ((width + gap) + this.columnGap);
        }

        if (button.getRows() > 1) {

            int count = page.getRows();
            int maxHeight = (count - (row + 1));

            int span = Math.min(button.getRows() - 1, maxHeight);

            height = height + span * ((height + gap) + this.rowGap);
        }

        // bind receives both the full spanned size and the single-cell size with spacing, so the
        // node can draw at either scale.
        pane.bind(button, width, height, column, row, true, 1.0, this.controlWidth, this.spacing);

        // Pinning preferred, minimum and maximum to the same size keeps the parent Pane from
        // resizing the node away from the computed span.
        pane.setPrefSize(width, height);
        pane.setMinSize(width, height);
        pane.setMaxSize(width, height);

        // Releasing always ends the drag and undoes any scale effect from the press. A primary
        // drag released over another cell moves the pressed button there, and the button that
        // was there takes its place. A middle-button release only opens the linked page if the
        // pointer stayed within the click tolerance.
        pane.setOnMouseReleased((MouseEvent m) -> {

            // The flag is cleared before anything else, so a second release cannot repeat the
            // drop.
            boolean wasDragging = dragging.getAndSet(false);

            pane.setScaleX(1.0);
            pane.setScaleY(1.0);

            // Moves the dragged node back to its laid-out position whether or not a drop happens.
            if (this.pressedButtonCell != null) {
                this.pressedButtonCell.setTranslateX(0);
                this.pressedButtonCell.setTranslateY(0);
            }

            // The drop cell is derived from screen coordinates because the node under the pointer
            // is still the pressed one. The drop must be inside the page, differ from the origin,
            // and move past the click tolerance.
            Coordinate dropCell = this.cellAt((int) m.getScreenX(), (int) m.getScreenY());
            if (wasDragging && m.getButton() == MouseButton.PRIMARY && !this.isClick(m) && dropCell.x >= 0 && dropCell.y >= 0 && dropCell.x < page.getColumns() && dropCell.y < page.getRows()
                    && (dropCell.x != this.pressedCell.x || dropCell.y != this.pressedCell.y)) {
                // Swaps in two writes: the drop cell's current button goes to the origin, then the
                // copy taken at press goes to the drop cell. Both positions are then sent to
                // clients, the page is saved and the grid rebuilt.
                page.setButton(this.pressedCell.x, this.pressedCell.y, page.getButtonAt(dropCell));
                page.setButton(dropCell.x, dropCell.y, this.pressedButton);
                ConnectionManager.getInstance().sendPositionUpdate(page, this.pressedCell.x, this.pressedCell.y);
                ConnectionManager.getInstance().sendPositionUpdate(page, dropCell.x, dropCell.y);
                page.save();
                this.refresh();
            }

            // Middle presses also pass through onPress, which records lastPoint, so the click test
            // measures movement since that press.
            if (ButtonGridPane.this.isClick(m) && m.getButton() == MouseButton.MIDDLE) {

                this.openLinkedPage(column, row);
            }
        });


        pane.setOnMousePressed((MouseEvent m) -> {

            this.onPress(m);
        });


        // Follows the pointer only while a press started a drag on a found node. The offset is the
        // screen distance from the press point.
        pane.setOnMouseDragged((MouseEvent m) -> {

            if (this.dragging.get() && this.pressedButtonCell != null) {

                this.pressedButtonCell.setTranslateX(m.getScreenX() - this.pressPoint.x);
                this.pressedButtonCell.setTranslateY(m.getScreenY() - this.pressPoint.y);
            }
        });

        // Each cell gets its own drop listener that knows its column and row.
        pane.enableDrops();
        pane.setDropListener(new GridDropListener(this, column, row));

        pane.setOnMouseClicked(new EventHandler<>() {

            @Override
            public void handle(MouseEvent event) {

                // Show editor
                if (event.getButton() == MouseButton.PRIMARY && event.getClickCount() == 2) {

                    // A primary double click opens the editor for this cell's position.
                    ButtonGridPane.this.openEditorAt(column, row);

                    return;
                }


                // Secondary presses skip drag tracking in onPress, so a right click only opens the
                // menu.
                if (event.getButton() == MouseButton.SECONDARY) {

                    showContextMenu(column, row, event);
                }
            }
        });

        // Add cell to container
        contentPane.getChildren().add(pane);


        // Cell stride is the control size plus spacing plus the distributed gap. For example,
        // column 2 with a stride of 115 starts at 230 before padding and offset.
        int pageColumn = column * (this.controlWidth + (gap + this.columnGap));
        int pageRow = row * (this.controlHeight + (gap + this.rowGap));

        // Padding is the page's font mode scaled by the layout. cellAt subtracts the same value
        // when mapping a pointer back to a cell.
        int padding = (int)(page.getFontMode() * this.layout.getScale());

        positionInArea(pane, (pageColumn) + padding + this.offsetX, (pageRow) + padding + this.offsetY, width, height, 0, new Insets(0, 0, 0, 0), HPos.LEFT, VPos.TOP, true);
    }

    /**
     * Builds a fresh menu on every right click. The selection count is captured when the menu
     * opens, and item handlers use that count, while the copied fields are read both to enable
     * items now and again when an item runs. Only addCell attaches this handler, and it skips null
     * buttons, so button is non-null.
     */
    protected void showContextMenu(int column, int row, MouseEvent e) {

        ButtonConfig button = page.getButton(column, row);
        // page.copySelectedButtons is called here and again inside most handlers, so a handler
        // acts on the selection as it is when the item runs.
        int selectionCount = page.copySelectedButtons().size();


        int copiedCount = copiedSelection.size();


        // Initialize context menu and apply styles
        ContextMenu contextMenu = new ContextMenu();

        // The style class and the theme palette apply to the whole menu and its submenus.
        contextMenu.getStyleClass().add("GenericContextMenuNonFixedWidth");
        contextMenu.setStyle(ThemeManager.getInstance().getPaletteDescription());


        // Copy menu item
        Menu copyMenu = new Menu(Messages.getMessage("General_copy"));
        contextMenu.getItems().add(copyMenu);

        // With a selection, copy takes the whole selection and clears the selection flags on the
        // page. Without one, it copies only the clicked button.
        if (selectionCount > 0) {

            MenuItem copySelection = new MenuItem();
            copySelection.setText("Copy " + selectionCount + " selected controls");
            copySelection.setOnAction((ActionEvent event) -> {

                copiedSelection = page.copySelectedButtons();

                page.disableAllButtons();

                this.refresh();
            });

            copyMenu.getItems().addAll(copySelection);

        } else {

            String buttonName = Messages.getMessage("General.button");

            if (button.getType() == 2) {
                buttonName = Messages.getMessage("controls.name_slider");
            }

            MenuItem copyButton = new MenuItem();
            copyButton.setText(buttonName);
            copyButton.setOnAction((ActionEvent event) -> {

                // The single copy goes into copiedButton, and clearing copiedSelection disables
                // the Paste selection item on the next menu.
                this.copiedButton = button.copy(false);

                // A single copied button replaces the copied selection
                copiedSelection.clear();
            });

            copyMenu.getItems().addAll(copyButton);
        }

        copyMenu.getItems().add(new SeparatorMenuItem());


        // Copy button style
        MenuItem copyThemeControl = new MenuItem();
        copyThemeControl.setText(Messages.getMessage("General.style"));

        // Style copy needs zero or one selected button. With one selected it takes that button's
        // style instead of the clicked one.
        if (selectionCount < 2) {

            copyThemeControl.setOnAction((ActionEvent event) -> {

                if (selectionCount == 1) {

                    NamedPoint p = page.copySelectedButtons().get(0);

                    if (p != null) {

                        copiedStyle = page.getButton(p.getPosition().x, p.getPosition().y).getStyle();

                    } else {

                        copiedStyle = button.getStyle();
                    }

                } else {

                    copiedStyle = button.getStyle();
                }
            });

        } else {

            copyThemeControl.setDisable(true);
        }

        copyMenu.getItems().addAll(copyThemeControl);


        MenuItem copyImageEdits = new MenuItem();
        copyImageEdits.setText(Messages.getMessage("Button.option_icon_edits"));


        // Image edits are copied only from a single button that has inline actions. They are
        // stored on the main stage, where the Paste image edits item reads them.
        if (selectionCount > 0) {

            copyImageEdits.setDisable(true);

        } else {

            if (page.getButton(column, row).getInlineActions().size() > 0) {

                copyImageEdits.setOnAction((ActionEvent event) -> {

                    MainStage.instance.setControls(button.getInlineActions());
                });

            } else {

                copyImageEdits.setDisable(true);
            }
        }

        copyMenu.getItems().addAll(copyImageEdits);

        copyMenu.getItems().add(new SeparatorMenuItem());


        // With a selection, the counts are totals over all selected buttons, which decides which
        // action copy items are enabled.
        int actionCount = button.getPressActions().size();
        int connectorCount = button.getEventActions().size();

        if (selectionCount > 0) {

            actionCount = 0;
            connectorCount = 0;

            for (NamedPoint p : page.copySelectedButtons()) {

                ButtonConfig b = page.getButton(p.getPosition().x, p.getPosition().y);

                actionCount = actionCount + b.getPressActions().size();
                connectorCount = connectorCount + b.getEventActions().size();
            }
        }

        // For sliders, change actions are copied as connectors. The item is enabled by the clicked
        // button's change actions even when a selection is copied.
        if (button.getType() == 2) {

            MenuItem copySliderConnectors = new MenuItem();
            copySliderConnectors.setText(Messages.getMessage("General.connectors"));

            if (button.getChangeActions().size() > 0) {

                copySliderConnectors.setOnAction((ActionEvent event) -> {

                    copiedConnectors = new ArrayList<>();

                    if (selectionCount > 0) {

                        for (NamedPoint p : page.copySelectedButtons()) {

                            ButtonConfig b = page.getButton(p.getPosition().x, p.getPosition().y);

                            if (b.getChangeActions().size() > 0) {

                                for (Action2 a : b.getChangeActions()) {

                                    copiedConnectors.add(a.toJson().toString());
                                }
                            }
                        }

                        return;
                    }

                    // Single
                    if (button.getChangeActions().size() > 0) {

                        for (Action2 a : button.getChangeActions()) {

                            copiedConnectors.add(a.toJson().toString());
                        }
                    }
                });

            } else {

                copySliderConnectors.setDisable(true);
            }

            copyMenu.getItems().addAll(copySliderConnectors);

        } else {

            MenuItem copyAllActions = new MenuItem();
            copyAllActions.setText(Messages.getMessage("Button.copy_actions_events"));

            // The combined item needs both press and event actions. Its handler replaces both
            // lists, then fills them either from the selection or from the clicked button.
            if (actionCount > 0 && connectorCount > 0) {

                copyAllActions.setOnAction((ActionEvent event) -> {

                    copiedActions = new ArrayList<>();
                    copiedEvents = new ArrayList<>();

                    if (selectionCount > 0) {

                        for (NamedPoint p : page.copySelectedButtons()) {

                            ButtonConfig b = page.getButton(p.getPosition().x, p.getPosition().y);

                            if (b.getPressActions().size() > 0) {

                                for (Action2 a : b.getPressActions()) {

                                    copiedActions.add(a.toJson().toString());
                                }
                            }

                            if (b.getEventActions().size() > 0) {

                                for (Action2 a : b.getEventActions()) {

                                    copiedEvents.add(a.toJson().toString());
                                }
                            }
                        }

                        return;
                    }

                    // Single
                    if (button.getPressActions().size() > 0) {

                        for (Action2 a : button.getPressActions()) {

                            copiedActions.add(a.toJson().toString());
                        }
                    }

                    if (button.getEventActions().size() > 0) {

                        for (Action2 a : button.getEventActions()) {

                            copiedEvents.add(a.toJson().toString());
                        }
                    }
                });

            } else {

                copyAllActions.setDisable(true);
            }

            copyMenu.getItems().addAll(copyAllActions);


            MenuItem CopyPressActions = new MenuItem();
            CopyPressActions.setText(Messages.getMessage("General.actions"));

            // Replaces only the press action list, so a list of event actions copied earlier stays
            // available for pasting.
            if (actionCount > 0) {

                CopyPressActions.setOnAction((ActionEvent event) -> {

                    copiedActions = new ArrayList<>();

                    if (selectionCount > 0) {

                        for (NamedPoint p : page.copySelectedButtons()) {

                            ButtonConfig buttonConfig = page.getButton(p.getPosition().x, p.getPosition().y);

                            if (buttonConfig.getPressActions().size() > 0) {

                                for (Action2 d : buttonConfig.getPressActions()) {

                                    copiedActions.add(d.toJson().toString());
                                }
                            }
                        }

                        return;
                    }

                    // Single
                    if (button.getPressActions().size() > 0) {

                        for (Action2 d : button.getPressActions()) {

                            copiedActions.add(d.toJson().toString());
                        }
                    }
                });

            } else {

                CopyPressActions.setDisable(true);
            }

            copyMenu.getItems().addAll(CopyPressActions);


            MenuItem CopyReleaseActions = new MenuItem();
            CopyReleaseActions.setText(Messages.getMessage("MainStage.title_global_events"));

            // Replaces only the event action list, shown under the global events label.
            if (connectorCount > 0) {

                CopyReleaseActions.setOnAction((ActionEvent event) -> {

                    copiedEvents = new ArrayList<>();


                    if (selectionCount > 0) {

                        for (NamedPoint p : page.copySelectedButtons()) {

                            ButtonConfig buttonConfig = page.getButton(p.getPosition().x, p.getPosition().y);


                            if (buttonConfig.getEventActions().size() > 0) {

                                for (Action2 d : buttonConfig.getEventActions()) {

                                    copiedEvents.add(d.toJson().toString());
                                }
                            }
                        }

                        return;
                    }

                    // Single
                    if (button.getEventActions().size() > 0) {

                        for (Action2 d : button.getEventActions()) {

                            copiedEvents.add(d.toJson().toString());
                        }
                    }
                });

            } else {

                CopyReleaseActions.setDisable(true);
            }

            copyMenu.getItems().addAll(CopyReleaseActions);


            MenuItem copyOnHoldAction = new MenuItem();
            copyOnHoldAction.setText(Messages.getMessage("TouchButtons.on_hold"));

            // Hold copy is offered only without a selection and when the button has either hold
            // action.
            boolean hasOnHold = button.getHoldAction() != null || button.getHoldValueAction() != null;

            if (selectionCount < 1 && hasOnHold) {

                copyOnHoldAction.setOnAction((ActionEvent event) -> {

                    if (selectionCount > 0 || button == null) {

                        return;
                    }


                    if (button.getHoldAction() != null) {

                        copiedOnHoldText = button.getHoldAction().toJson().toString();
                    }

                    if (button.getHoldValueAction() != null) {

                        copiedOnReleaseText = button.getHoldValueAction().toJson().toString();
                    }
                });

            } else {

                copyOnHoldAction.setDisable(true);
            }

            copyMenu.getItems().addAll(copyOnHoldAction);
        }

        copyMenu.getItems().add(new SeparatorMenuItem());

        // Copies the button id as plain text to the system clipboard through AWT.
        MenuItem copyId = new MenuItem();
        copyId.setText(Messages.getMessage("General.id"));

        if (selectionCount > 0) {

            copyId.setDisable(true);

        } else {

            copyId.setOnAction((ActionEvent event) -> {

                StringSelection stringSelection = new StringSelection(button.getButtonId());
                Toolkit.getDefaultToolkit().getSystemClipboard().setContents(stringSelection, stringSelection);
            });
        }

        copyMenu.getItems().addAll(copyId);


        // Expert mode adds a copy of the button's formatted JSON to the system clipboard, again
        // only without a selection.
        if (Pref.getInstance().isExpertMode()) {

            copyMenu.getItems().add(new SeparatorMenuItem());

            MenuItem copyJson = new MenuItem();
            copyJson.setText("Button JSON");

            if (selectionCount > 0) {

                copyJson.setDisable(true);

            } else {

                copyJson.setOnAction((ActionEvent event) -> {

                    StringSelection stringSelection = new StringSelection(button.toJsonString(true));
                    Toolkit.getDefaultToolkit().getSystemClipboard().setContents(stringSelection, stringSelection);
                });
            }

            copyMenu.getItems().addAll(copyJson);
        }


        // Paste menu item
        Menu pasteMenu = new Menu(Messages.getMessage("General.paste"));

        contextMenu.getItems().add(pasteMenu);


        // Paste button control
        MenuItem pasteControl = new MenuItem();
        pasteControl.setText(Messages.getMessage("Button.paste_control"));

        // Each paste makes a new copy of copiedButton, gives it a fresh id and clears its selected
        // flag. Every client is sent the change against the button being replaced before the page
        // is updated and saved.
        if (copiedButton != null) {

            pasteControl.setOnAction((ActionEvent event) -> {

                if (copiedButton != null) {

                    ButtonConfig copy = copiedButton.copy(true);

                    copy.resetId();

                    copy.recreateIcons();
                    copy.setSelected(false);

                    for (ClientConnection client : ConnectionManager.getInstance().getConnections()) {

                        copy.sendUpdates(column, row, button, page, client);
                    }


                    // Overwrite existing button
                    page.setButton(column, row, copy);

                    ConnectionManager.getInstance().sendPositionUpdate(page, column, row);

                    page.save();

                    // Get and update target
                    DropPane pane = this.findCellNode(new Coordinate(column, row));

                    // Rebinds the existing node at its current size first. The refresh that
                    // follows redraws the grid whenever the node has any size.
                    pane.bind(page.getButton(column, row), (int) pane.getPrefWidth(), (int) pane.getPrefHeight(), column, row, true, 1.0, this.controlWidth, this.spacing);

                    if (pane.getPrefWidth() > 1.0 || pane.getPrefHeight() > 1.0) {

                        this.refresh();
                    }
                }
            });

        } else {

            pasteControl.setDisable(true);
        }


        pasteMenu.getItems().addAll(pasteControl);



        MenuItem pasteSelection = new MenuItem();
        pasteSelection.setText("Paste " + copiedCount + " copied buttons");

        // Hands the copied list to the page, clears selection flags, redraws and saves.
        if (copiedCount > 0) {

            pasteSelection.setOnAction((ActionEvent event) -> {

                page.pasteButtons(copiedSelection);

                page.disableAllButtons();

                this.refresh();

                page.save();
            });

        } else {

            pasteSelection.setDisable(true);
        }

        pasteMenu.getItems().addAll(pasteSelection);


        pasteMenu.getItems().add(new SeparatorMenuItem());

        MenuItem pasteStyle = new MenuItem();
        pasteStyle.setText(Messages.getMessage("General.style"));

        // Style paste copies each target, applies the style and sends updates against the old
        // button, first with a null client and then per client. The grid is rebuilt only when a
        // target's span differs from the style's span.
        if (this.copiedStyle != null) {

            pasteStyle.setOnAction((ActionEvent event) -> {

                if (copiedStyle != null) {

                    boolean areaChanged = false;

                    if (selectionCount > 0) {

                        for (NamedPoint p : page.copySelectedButtons()) {

                            int newColumn = p.getPosition().x;
                            int newRow = p.getPosition().y;

                            ButtonConfig copy = page.getButton(newColumn, newRow).copy(false);

                            // Compares the target's current span with the style's span before
                            // applying it. Any difference sets areaChanged, which triggers the
                            // full refresh.
                            if (copy.getRows() != copiedStyle.getRowSpan() || copy.getColumns() != copiedStyle.getColumnSpan()) {

                                areaChanged = true;
                            }

                            copy.applyStyle(copiedStyle);

                            copy.sendUpdates(newColumn, newRow, page.getButton(newColumn, newRow), page, null);

                            for (ClientConnection client : ConnectionManager.getInstance().getConnections()) {

                                copy.sendUpdates(newColumn, newRow, page.getButton(newColumn, newRow), page, client);
                            }


                            // Overwrite existing button
                            page.setButton(newColumn, newRow, copy);

                            page.save();

                            // Get and update target
                            DropPane pane = this.findCellNode(new Coordinate(newColumn, newRow));

                            pane.bind(page.getButton(newColumn, newRow), (int) pane.getPrefWidth(), (int) pane.getPrefHeight(), newColumn, newRow, true, 1.0, this.controlWidth, this.spacing);
                        }

                    } else {

                        ButtonConfig copy = button.copy(false);

                        if (copy.getRows() != copiedStyle.getRowSpan() || copy.getColumns() != copiedStyle.getColumnSpan()) {

                            areaChanged = true;
                        }

                        copy.applyStyle(copiedStyle);

                        copy.sendUpdates(column, row, page.getButton(column, row), page, null);

                        for (ClientConnection client : ConnectionManager.getInstance().getConnections()) {

                            copy.sendUpdates(column, row, page.getButton(column, row), page, client);
                        }


                        // Overwrite existing button
                        page.setButton(column, row, copy);

                        page.save();

                        // Get and update target
                        DropPane pane = this.findCellNode(new Coordinate(column, row));

                        pane.bind(page.getButton(column, row), (int) pane.getPrefWidth(), (int) pane.getPrefHeight(), column, row, true, 1.0, this.controlWidth, this.spacing);
                    }


                    if (areaChanged) {

                        // Button span changed, so the whole grid is rebuilt
                        this.refresh();
                    }
                }
            });

        } else {

            pasteStyle.setDisable(true);
        }

        pasteMenu.getItems().addAll(pasteStyle);


        MenuItem pasteImageEdits = new MenuItem();
        pasteImageEdits.setText(Messages.getMessage("Button.option_icon_edits"));

        // Enabled only while the main stage holds copied image edits. The target's inline actions
        // are cleared first, so the pasted edits replace rather than add.
        if (MainStage.instance.getControls().size() > 0) {

            pasteImageEdits.setOnAction((ActionEvent event) -> {

                if (selectionCount > 0) {

                    for (NamedPoint p : page.copySelectedButtons()) {

                        ButtonConfig target = page.getButton(p.getPosition().x, p.getPosition().y);

                        target.getInlineActions().clear();

                        for (ImageAdjustment i : MainStage.instance.getControls()) {

                            // Each adjustment is round-tripped through JSON, so every target gets
                            // its own instance and no two targets share one.
                            target.addInlineAction(ImageAdjustment.fromJson(i.toJson()));
                        }

                        // Update the cell once the image edits are applied
                        target.saveImageEdits(() -> {

                            // The callback looks the node up by position when it runs. After the
                            // refresh below, that is the node then in the grid, and null leaves it
                            // untouched.
                            DropPane cell = this.findCellNode(p.getPosition());

                            if (cell != null) {

                                cell.bind(target, (int) cell.getPrefWidth(), (int) cell.getPrefHeight(), p.getPosition().x, p.getPosition().y, true, 1.0, this.controlWidth, this.spacing);
                            }
                        });
                    }

                } else {

                    page.getButton(column, row).getInlineActions().clear();

                    for (ImageAdjustment i : MainStage.instance.getControls()) {

                        page.getButton(column, row).addInlineAction(ImageAdjustment.fromJson(i.toJson()));
                    }

                    // Update the cell once the image edits are applied
                    page.getButton(column, row).saveImageEdits(() -> {

                        DropPane cell = this.findCellNode(new Coordinate(column, row));

                        if (cell != null) {

                            cell.bind(page.getButton(column, row), (int) cell.getPrefWidth(), (int) cell.getPrefHeight(), column, row, true, 1.0, this.controlWidth, this.spacing);
                        }
                    });
                }

                page.save();

                this.refresh();
            });

        } else {

            pasteImageEdits.setDisable(true);
        }

        pasteMenu.getItems().addAll(pasteImageEdits);


        pasteMenu.getItems().add(new SeparatorMenuItem());




        MenuItem pastePressSetItem = new MenuItem();
        pastePressSetItem.setText(Messages.getMessage("Button.paste_actions_events"));

        // Both copied lists must be non-empty. Pasting appends to the target's existing actions
        // rather than replacing them.
        if (this.copiedActions != null && this.copiedEvents != null) {

            if (this.copiedActions.size() > 0 && this.copiedEvents.size() > 0) {

                pastePressSetItem.setOnAction((ActionEvent event) -> {

                    if (selectionCount > 0) {

                        for (NamedPoint p : page.copySelectedButtons()) {

                            int newColumn = p.getPosition().x;
                            int newRow = p.getPosition().y;

                            ButtonConfig target = page.getButton(newColumn, newRow);

                            if (this.copiedActions != null) {

                                for (String d : this.copiedActions) {

                                    // Each string is parsed again for every target, so targets
                                    // never share action objects.
                                    target.addPressAction(ActionFactory.fromJson(d));
                                }
                            }


                            if (this.copiedEvents != null) {

                                for (String d : this.copiedEvents) {

                                    target.addEventAction(ActionFactory.fromJson(d));
                                }
                            }

                            // recreateIcons runs after all additions for a target.
                            target.recreateIcons();
                        }

                    } else {

                        ButtonConfig target = page.getButton(column, row);

                        if (this.copiedActions != null) {

                            for (String d : this.copiedActions) {

                                target.addPressAction(ActionFactory.fromJson(d));
                            }
                        }


                        if (this.copiedEvents != null) {

                            for (String d : this.copiedEvents) {

                                target.addEventAction(ActionFactory.fromJson(d));
                            }
                        }

                        // Icons are rebuilt once per target after all its actions are added.
                        target.recreateIcons();
                    }

                    page.save();

                    this.refresh();
                });

            } else {

                pastePressSetItem.setDisable(true);
            }

        } else {

            pastePressSetItem.setDisable(true);
        }

        pasteMenu.getItems().addAll(pastePressSetItem);


        // Paste actions
        MenuItem pastePressItem = new MenuItem();
        pastePressItem.setText(Messages.getMessage("General.actions"));

        // Press actions alone are appended to each target, then the page is saved and redrawn.
        if (this.copiedActions != null && this.copiedActions.size() > 0) {

            pastePressItem.setOnAction((ActionEvent event) -> {

                if (selectionCount > 0) {

                    for (NamedPoint p : page.copySelectedButtons()) {

                        int newColumn = p.getPosition().x;
                        int newRow = p.getPosition().y;

                        ButtonConfig target = page.getButton(newColumn, newRow);

                        if (this.copiedActions != null) {

                            for (String d : this.copiedActions) {

                                target.addPressAction(ActionFactory.fromJson(d));
                            }
                        }

                        target.recreateIcons();
                    }

                } else {

                    ButtonConfig target = page.getButton(column, row);

                    if (this.copiedActions != null) {

                        for (String d : this.copiedActions) {

                            target.addPressAction(ActionFactory.fromJson(d));
                        }
                    }

                    target.recreateIcons();
                }

                page.save();

                this.refresh();
            });

        } else {

            pastePressItem.setDisable(true);
        }

        pasteMenu.getItems().addAll(pastePressItem);



        // Paste global events
        MenuItem pasteReleaseItem = new MenuItem();
        pasteReleaseItem.setText(Messages.getMessage("MainStage.title_global_events"));

        // Event actions alone are appended in the same way as press actions.
        if (this.copiedEvents != null && this.copiedEvents.size() > 0) {

            pasteReleaseItem.setOnAction((ActionEvent event) -> {

                if (selectionCount > 0) {

                    for (NamedPoint p : page.copySelectedButtons()) {

                        int newColumn = p.getPosition().x;
                        int newRow = p.getPosition().y;

                        ButtonConfig target = page.getButton(newColumn, newRow);

                        if (this.copiedEvents != null) {

                            for (String d : this.copiedEvents) {

                                target.addEventAction(ActionFactory.fromJson(d));
                            }
                        }

                        target.recreateIcons();
                    }

                } else {

                    ButtonConfig target = page.getButton(column, row);

                    if (this.copiedEvents != null) {

                        for (String d : this.copiedEvents) {

                            target.addEventAction(ActionFactory.fromJson(d));
                        }
                    }

                    target.recreateIcons();
                }

                page.save();

                this.refresh();
            });

        } else {

            pasteReleaseItem.setDisable(true);
        }

        pasteMenu.getItems().addAll(pasteReleaseItem);


        // Connector paste is enabled when the clicked button or any selected button is type 2. It
        // then adds the connectors to each target.
        boolean isSliderPage = false;

        if (button.getType() == 2) {

            isSliderPage = true;
        }

        if (selectionCount > 0) {

            for (NamedPoint p : page.copySelectedButtons()) {

                if (page.getButton(p.getPosition().x, p.getPosition().y).getType() == 2) {

                    isSliderPage = true;
                }
            }
        }


        MenuItem pasteSliderConnectors = new MenuItem();
        pasteSliderConnectors.setText(Messages.getMessage("General.connectors"));

        if (this.copiedConnectors != null && this.copiedConnectors.size() > 0 && isSliderPage) {

            pasteSliderConnectors.setOnAction((ActionEvent event) -> {

                if (selectionCount > 0) {

                    for (NamedPoint p : page.copySelectedButtons()) {

                        int newColumn = p.getPosition().x;
                        int newRow = p.getPosition().y;

                        ButtonConfig target = page.getButton(newColumn, newRow);

                        if (this.copiedConnectors != null) {

                            for (String d : this.copiedConnectors) {

                                target.addChangeAction(ActionFactory.fromJson(d));
                            }
                        }

                        target.recreateIcons();
                    }

                } else {

                    ButtonConfig target = page.getButton(column, row);

                    if (this.copiedConnectors != null) {

                        for (String d : this.copiedConnectors) {

                            target.addChangeAction(ActionFactory.fromJson(d));
                        }
                    }

                    target.recreateIcons();
                }

                // Connector paste saves the page without redrawing the grid.
                page.save();
            });

        } else {

            pasteSliderConnectors.setDisable(true);
        }

        pasteMenu.getItems().addAll(pasteSliderConnectors);


        MenuItem pasteOnHold = new MenuItem();
        pasteOnHold.setText(Messages.getMessage("TouchButtons.on_hold"));


        // Enabled when either hold text is non-blank. Each target's hold action and hold value
        // action are set, which replaces any existing one, but only for the texts that are
        // present.
        if ((this.copiedOnHoldText != null && !this.copiedOnHoldText.isBlank()) || (this.copiedOnReleaseText != null && !this.copiedOnReleaseText.isBlank())) {

            pasteOnHold.setOnAction((ActionEvent event) -> {

                if (selectionCount > 0) {

                    for (NamedPoint p : page.copySelectedButtons()) {

                        int newColumn = p.getPosition().x;
                        int newRow = p.getPosition().y;

                        ButtonConfig target = page.getButton(newColumn, newRow);

                        if (this.copiedOnHoldText != null && !this.copiedOnHoldText.isBlank()) {

                            target.setHoldAction(ActionFactory.fromJson(this.copiedOnHoldText));
                        }

                        if (this.copiedOnReleaseText != null && !this.copiedOnReleaseText.isBlank()) {

                            target.setHoldValueAction(ActionFactory.fromJson(this.copiedOnReleaseText));
                        }

                        target.recreateIcons();
                    }

                } else {

                    ButtonConfig target = page.getButton(column, row);

                    if (this.copiedOnHoldText != null && !this.copiedOnHoldText.isBlank()) {

                        target.setHoldAction(ActionFactory.fromJson(this.copiedOnHoldText));
                    }

                    if (this.copiedOnReleaseText != null && !this.copiedOnReleaseText.isBlank()) {

                        target.setHoldValueAction(ActionFactory.fromJson(this.copiedOnReleaseText));
                    }

                    target.recreateIcons();
                }

                page.save();

                this.refresh();
            });

        } else {

            pasteOnHold.setDisable(true);
        }

        pasteMenu.getItems().addAll(pasteOnHold);




        contextMenu.getItems().add(new SeparatorMenuItem());

        MenuItem importButton = new MenuItem();
        importButton.setText(Messages.getMessage("Button.import_button"));
        // Import writes into the clicked position. It is disabled when several buttons are
        // selected, or when the one selected button is elsewhere.
        importButton.setOnAction((ActionEvent event) -> {

            this.showImportDialog(column, row);
        });

        contextMenu.getItems().addAll(importButton);


        if (page.copySelectedButtons().size() > 0) {

            if (page.copySelectedButtons().size() > 1) {

                importButton.setDisable(true);

            } else {

                NamedPoint p = page.copySelectedButtons().get(0);

                if (!p.getPosition().sameAs(new Coordinate(column, row))) {

                    importButton.setDisable(true);
                }
            }
        }


        // Export menu item
        MenuItem exportButton = new MenuItem();

        String exportButtonText = Messages.getMessage("Button.export_button");

        // Type 2 buttons use the slider label. The export itself is the same for both.
        if (button.getType() == 2) {

            exportButtonText = Messages.getMessage("Slider.export_slider");
        }


        exportButton.setText(exportButtonText);

        exportButton.setOnAction((ActionEvent event) -> {

            this.showExportDialog(column, row);
        });

        contextMenu.getItems().addAll(exportButton);


        if (page.copySelectedButtons().size() > 0) {

            if (page.copySelectedButtons().size() > 1) {

                exportButton.setDisable(true);

            } else {

                NamedPoint p = page.copySelectedButtons().get(0);

                if (!p.getPosition().sameAs(new Coordinate(column, row))) {

                    exportButton.setDisable(true);
                }
            }
        }


        // The settings flag adds a second export entry that opens the same save dialog.
        if (Settings.getInstance().getBoolean("enableAssetsTools", false)) {

            MenuItem exportPremadeButton = new MenuItem("Export Control for Premade object");
            exportPremadeButton.setOnAction((ActionEvent event) -> {

                this.showExportDialog(column, row);
            });

            contextMenu.getItems().addAll(exportPremadeButton);

            if (page.copySelectedButtons().size() > 0) {

                exportPremadeButton.setDisable(true);
            }
        }


        contextMenu.getItems().add(new SeparatorMenuItem());



        // Reset menu item
        MenuItem reset = new MenuItem();
        reset.setText(Messages.getMessage("ActionsMenu_delete_action"));
        reset.getStyleClass().add("menuItemRedHover");

        // Deletes only after confirmation. The span is read before resetToDefaults, because the
        // original span decides whether an in-place rebind is enough or the grid must be rebuilt.
        reset.setOnAction((ActionEvent event) -> {

            Coordinate coordResetButton = new Coordinate(column, row);

            if (Dialogs.confirm(Messages.getMessage("MainFrame.really_want_to_reset_button"))) {

                boolean multiCell = page.getButtonAt(coordResetButton).getColumns() > 1 || page.getButtonAt(coordResetButton).getRows() > 1;

                page.getButtonAt(coordResetButton).resetToDefaults(coordResetButton.x, coordResetButton.y, page);

                ConnectionManager.getInstance().sendPositionUpdate(page, coordResetButton.x, coordResetButton.y);

                DropPane target = this.findCellNode(coordResetButton);

                target.refresh();

                target.setScaleX(1.0);
                target.setScaleY(1.0);


                // Posts a tracker removal for this page path and position on the event bus.
                EventBusHolder.getBus().post(new RemoveTrackersEvent(coordResetButton.x, coordResetButton.y, page.getPath()));

                page.save();

                page.disableAllButtons();


                // Single-cell buttons are updated in place
                if (!multiCell) {

                    // A one-cell button is rebound in place. A spanning one changes the cells
                    // around it, so the grid is rebuilt and the button events are broadcast again.
                    target.bind(page.getButtonAt(coordResetButton), (int) target.getPrefWidth(), (int) target.getPrefHeight(), coordResetButton.x, coordResetButton.y, true, 1.0, this.controlWidth, this.spacing);

                } else {

                    // Button replaced
                    this.refresh();

                    page.broadcastButtonEvents();
                }
            }
        });

        contextMenu.getItems().addAll(reset);



        // Bulk delete resets each selected button, rebinding single cells as it goes. It then
        // saves, clears selection, rebuilds once and broadcasts.
        int resetSelectionCount = page.copySelectedButtons().size();

        if (resetSelectionCount > 0) {

            MenuItem resetSelection = new MenuItem();
            resetSelection.setText("Delete " + resetSelectionCount + " selected controls");
            resetSelection.getStyleClass().add("menuItemRedHover");

            resetSelection.setOnAction((ActionEvent event) -> {

                if (Dialogs.confirm(Messages.getMessage("MultiSelect.are_you_sure_to_delete_all_selected_buttons"))) {

                    for (NamedPoint p : page.copySelectedButtons()) {

                        Coordinate coordResetButton = p.getPosition();

                        boolean multiCell = page.getButtonAt(coordResetButton).getColumns() > 1 || page.getButtonAt(coordResetButton).getRows() > 1;

                        page.getButtonAt(coordResetButton).resetToDefaults(coordResetButton.x, coordResetButton.y, page);

                        ConnectionManager.getInstance().sendPositionUpdate(page, coordResetButton.x, coordResetButton.y);

                        DropPane target = this.findCellNode(coordResetButton);

                        target.refresh();


                        target.setScaleX(1.0);
                        target.setScaleY(1.0);


                        // Single-cell buttons are updated in place
                        if (!multiCell) {

                            target.bind(page.getButtonAt(coordResetButton), (int) target.getPrefWidth(), (int) target.getPrefHeight(), coordResetButton.x, coordResetButton.y, true, 1.0, this.controlWidth, this.spacing);
                        }

                        EventBusHolder.getBus().post(new RemoveTrackersEvent(coordResetButton.x, coordResetButton.y, page.getPath()));
                    }

                    page.save();

                    page.disableAllButtons();


                    // Button replaced
                    this.refresh();

                    page.broadcastButtonEvents();
                }
            });

            contextMenu.getItems().addAll(resetSelection);
        }



        // Shows the menu at the pointer's screen position, owned by the main stage.
        contextMenu.setX(e.getScreenX());
        contextMenu.setY(e.getScreenY());

        contextMenu.show(MainStage.instance);
    }

    /**
     * Same steps as the menu's delete, but with no confirmation, save, selection clearing or
     * rebuild. For a spanning button nothing here redraws the grid, so the caller must refresh.
     */
    public void resetButton(Coordinate coord) {

        boolean multiCell = page.getButtonAt(coord).getColumns() > 1 || page.getButtonAt(coord).getRows() > 1;

        page.getButtonAt(coord).resetToDefaults(coord.x, coord.y, page);

        ConnectionManager.getInstance().sendPositionUpdate(page, coord.x, coord.y);

        DropPane target = this.findCellNode(coord);

        target.refresh();

        target.setScaleX(1.0);
        target.setScaleY(1.0);


        // Single-cell buttons are updated in place
        if (!multiCell) {

            target.bind(page.getButtonAt(coord), (int) target.getPrefWidth(), (int) target.getPrefHeight(), coord.x, coord.y, true, 1.0, this.controlWidth, this.spacing);
        }

        EventBusHolder.getBus().post(new RemoveTrackersEvent(coord.x, coord.y, page.getPath()));
    }

    // True when the mouse moved less than a few pixels since the press
    protected boolean isClick(MouseEvent e) {

        // Both axes must move strictly less than 4 pixels. For example, a press at (100,100) and a
        // release at (103,96) give distances of 3 and 4, so it is not a click.
        int accuracy = 4;

        if (Math.abs(this.lastPoint.x - e.getScreenX()) < accuracy && Math.abs(this.lastPoint.y - e.getScreenY()) < accuracy) {

            return true;
        }

        return false;
    }

    /**
     * Walks the press actions in order and stops at the first page jump whose name is not the
     * previous-page marker, posting that name as a MessageEvent. Names from GoToPageAction are
     * formatted before the check.
     */
    protected void openLinkedPage(int column, int row) {

        for (Action2 a : page.getButton(column, row).getPressActions()) {

            if (a instanceof GoToPageAction) {

                String pageName = (ThreadUtils.formatPageName(((GoToPageAction) a).getPageName()));

                if (!pageName.equals("(Previous Page)")) {

                    EventBusHolder.getBus().post(new MessageEvent(pageName));
                    break;
                }

            } else if (a instanceof GoToPageOnDeviceAction) {

                if (!((GoToPageOnDeviceAction) a).getPageName().equals("(Previous Page)")) {

                    EventBusHolder.getBus().post(new MessageEvent(((GoToPageOnDeviceAction) a).getPageName()));
                    break;
                }
            }
        }
    }

    protected void openEditor(DropPane pane, int column, int row) {

        ButtonEditorFrame buttonEditorFrame = new ButtonEditorFrame(MainStage.instance);

        // The editor gets the cell node's actual width and height as well as the button.
        buttonEditorFrame.load(column, row, page.getButton(column, row), pane.getWidth(), pane.getHeight());

        // Application-modal, so other windows of the app take no input while the editor is open.
        buttonEditorFrame.initOwner(MainStage.instance);
        buttonEditorFrame.initModality(Modality.APPLICATION_MODAL);
        buttonEditorFrame.show();

        PageManager.getInstance().autoSwitchEditing();
    }

    /**
     * Converts screen coordinates to a grid cell. X subtracts the window position, the content
     * pane's layout X, the padding and offsetX. Y subtracts the window position, fixed amounts,
     * the layout top, the inner padding, the margin, the padding and offsetY. The strides include
     * spacing but not the distributed gaps.
     */
    protected Coordinate cellAt(int x, int y) {

        int padding = (int)(page.getFontMode() * this.layout.getScale());

        int localX = (int) (x - MainStage.instance.getX() - this.contentPane.getLayoutX() - padding - this.offsetX);

        double screenY = (y - MainStage.instance.getY() - 39 - 100);
        int localY = (int) (screenY - this.layout.getTop() - this.layout.getInnerPadding() - this.layout.getMargin() - padding - this.offsetY);

        Coordinate clickCell = new Coordinate(-1, -1);

        // With the game bar the cells are square, so both axes divide by cellSize plus spacing.
        // For example, a local x of 250 with cellSize 110 and spacing 10 gives column 2.
        if (this.page.isGameBarEnabled()) {

            clickCell.x = localX / (this.cellSize + this.spacing);
            clickCell.y = localY / (this.cellSize + this.spacing);

        } else {

            clickCell.x = localX / (this.cellWidth + this.spacing);
            clickCell.y = localY / (this.cellHeight + this.spacing);
        }

        // Only values above 15 are logged, and the result is still returned. onPress rejects
        // anything above 14 itself.
        if (clickCell.x > 15 || clickCell.y > 15) {
            Logger.getInstance().logWarn("Pages", "Cell out of range: " + clickCell + " at " + x + ", " + y + " (local " + localX + ", " + localY + ", " + screenY + ")");
        }

        return clickCell;
    }

    /**
     * Casts every child to DropPane and returns the first whose column and row match. It returns
     * null when none does.
     */
    private DropPane findCellNode(Coordinate coord) {

        for (int i = 0; i < this.contentPane.getChildren().size(); i++) {

            DropPane p = (DropPane) this.contentPane.getChildren().get(i);

            if (p.getColumn() == coord.x && p.getRow() == coord.y) {
                return p;
            }
        }

        return null;
    }

    /**
     * Inverse of the row-major index. For example, with 5 columns, slot 12 gives row 2 and column
     * 2.
     */
    protected Coordinate coordinateOf(int slot) {

        int row = slot / page.getColumns();
        int column = slot - (row * page.getColumns());

        return new Coordinate(column, row);
    }


    /**
     * Records the press point, finds the cell under the pointer and, for primary and middle
     * presses inside the 15 by 15 grid, starts a drag of the button covering that cell.
     */
    protected void onPress(MouseEvent e) {

        this.pressPoint.x = (int) e.getScreenX();
        this.pressPoint.y = (int) e.getScreenY();

        this.lastPoint.x = this.pressPoint.x;
        this.lastPoint.y = this.pressPoint.y;

        this.pressedCell = this.cellAt((int) e.getScreenX(), (int) e.getScreenY());

        // No drag tracking for the secondary button, nor for a press outside the 15 by 15 grid
        if (e.getButton() == MouseButton.SECONDARY || this.pressedCell.x < 0 || this.pressedCell.y < 0
                || this.pressedCell.x > 14 || this.pressedCell.y > 14) {

            return;
        }


        this.dragging.set(true);


        // Offset from the clicked cell to the cell where its button starts
        if (this.slots[this.pressedCell.x][this.pressedCell.y].x > -1 && this.slots[this.pressedCell.x][this.pressedCell.y].y > -1) {

            // For example, pressing (2,1) inside a 2 by 2 button at (1,0) gives a delta of
            // (-1,-1). pressedCell then moves to (1,0), so the whole button is dragged from its
            // origin.
            dragDelta.x = this.slots[this.pressedCell.x][this.pressedCell.y].x - this.pressedCell.x;
            dragDelta.y = this.slots[this.pressedCell.x][this.pressedCell.y].y - this.pressedCell.y;

        } else {

            dragDelta.x = 0;
            dragDelta.y = 0;
        }


        this.pressedCell.translate(dragDelta);

        this.dragCell.copyFrom(this.pressedCell);


        // Find cell
        int pressedIdx = pressedCell.y * page.getColumns() + pressedCell.x;
        // Copies the button at press time, so the drop writes this snapshot even if the page
        // changes during the drag.
        this.pressedButton = page.getButtonAt(pressedCell).copy(false);

        this.pressedButtonCell = this.findCell(pressedCell);


        // Get button Z-order to the top for dragged buttons
        if (pressedButtonCell != null) {

            // Moves the node last among its siblings, so it is drawn over the others while
            // dragged.
            pressedButtonCell.toFront();
        }


        this.pressedIndex = pressedIdx;
        this.dragIndex = pressedIdx;
    }

    /**
     * Like findCellNode, but skips children that are not DropPane instead of casting them.
     */
    private DropPane findCell(Coordinate coord) {

        DropPane b = null;

        for (Node j : contentPane.getChildren()) {

            if (j instanceof DropPane) {

                b = (DropPane) j;

                if (b.getColumn() == coord.x && b.getRow() == coord.y) {

                    return b;
                }
            }
        }

        return null;
    }


    /**
     * Clients whose current page matches this page's path get updates computed against the button
     * being replaced, before page.setButton swaps it in. The grid is then saved and redrawn.
     */
    public void setButton(int column, int row, ButtonConfig control) {

        // Computed before the change. It is true when the active device name matches this page's
        // path, ignoring case.
        boolean currentPage = ConnectionManager.getInstance().getActiveDeviceName().equalsIgnoreCase(page.getPath());

        for (ClientConnection c : ConnectionManager.getInstance().getConnections()) {

            if (c.getCurrentPage().equalsIgnoreCase(page.getPath())) {

                control.sendUpdates(column, row, page.getButton(column, row), page, c);
            }
        }


        page.setButton(column, row, control);

        page.save();

        this.refresh();

        // Button events are broadcast again only for that active page, and only when the new
        // control has a picture action.
        if (currentPage) {

            if (control.hasPictureAction()) {

                page.broadcastButtonEvents();
            }
        }
    }


    private void showExportDialog(int column, int row) {

        FileChooser chooser = new FileChooser();

        chooser.setTitle(Messages.getMessage("TouchObjectFrame.open_file_touch_portal_button_file"));

        // Only .tpb files are offered. The initial folder is the export folder when it exists.
        chooser.getExtensionFilters().addAll(new FileChooser.ExtensionFilter(Messages.getMessage("TouchObjectFrame.open_file_touch_portal_button_file"), "*.tpb"));

        File directory = new File(AppPaths.getExportFolder());

        if (directory.exists()) {
            chooser.setInitialDirectory(directory);
        }

        // Prompt for a save location
        File location = chooser.showSaveDialog(MainStage.instance);

        // A cancelled dialog returns null and nothing is written.
        if (location != null) {

            this.exportToFile(location, column, row);
        }
    }

    private void showImportDialog(int column, int row) {

        FileChooser chooser = new FileChooser();

        chooser.setTitle(Messages.getMessage("TouchObjectFrame.open_file_touch_portal_button"));

        chooser.getExtensionFilters().addAll(new FileChooser.ExtensionFilter(Messages.getMessage("TouchObjectFrame.open_file_touch_portal_button"), "*.tpb"));

        File directory = new File(AppPaths.getExportFolder());

        if (directory.exists()) {
            chooser.setInitialDirectory(directory);
        }

        // Prompt for the file to import
        File location = chooser.showOpenDialog(MainStage.instance);

        if (location != null) {

            this.importFromFile(location, column, row);
        }
    }


    private void exportToFile(File file, int column, int row) {

        // Any other extension is replaced with .tpb. For example, "my.json" becomes "my.tpb" and
        // "btn" becomes "btn.tpb".
        if (!FilenameUtils.getExtension(file.getName()).equals("tpb")) {

            file = new File(file.getParentFile(), FilenameUtils.getBaseName(file.getName()) + ".tpb");
        }

        String data = page.getButton(column, row).toJsonString(true);

        boolean overwrite = false;

        // An existing file is written only after confirmation. A missing file is written without
        // asking.
        if (file.exists()) {

            if (Dialogs.confirm(Messages.getMessage("TouchObjectFrame.Message_file_already_exists_overwrite"))) {

                overwrite = true;
            }
        } else {

            overwrite = true;
        }


        if (overwrite) {


            try {

                FileUtils.writeStringToFile(file, data, "UTF-8");

            } catch (IOException e1) {

                // A write failure shows an error and skips the offer to open the folder.
                NotificationWindow.showError(MainStage.instance, Messages.getMessage("TouchObjectFrame.Message_export_failed"));
                return;
            }

            if (Dialogs.confirm(Messages.getMessage("MainFrame.Message_export_done_want_to_open_directory"))) {

                // A failure to open the folder is ignored.
                try {
                    Desktop.getDesktop().open(file.getParentFile());
                } catch (IOException ignored) {
                }
            }
        }
    }

    private void importFromFile(File file, int column, int row) {

        try {

            // Reads the file as UTF-8 text and parses it as a button. A null result shows an error
            // and leaves the page unchanged.
            String buttonString = FileUtil.readFileText(file.getAbsolutePath(), Charset.forName("UTF-8"));

            ButtonConfig b = ButtonConfig.fromJsonString(buttonString);

            if (b != null) {

                page.setButton(column, row, b);

                // The imported button gets a new id after placement, so it does not share the id
                // stored in the file.
                page.getButton(column, row).resetId();


                page.save();

                this.refresh();
            } else {

                NotificationWindow.showError(MainStage.instance, Messages.getMessage("TouchObjectFrame.Message_selected_file_can_not_be_imported_use_tpb_file"));
            }

        } catch (IOException e1) {

            // A read failure only prints the stack trace, and the user sees no message.
            e1.printStackTrace();
        }
    }


    /**
     * Same as the menu's copy selection: stores the page's selected buttons, clears the selection
     * flags and redraws.
     */
    public void copySelection() {

        this.copiedSelection = page.copySelectedButtons();

        page.disableAllButtons();

        this.refresh();
    }

    /**
     * Pastes the stored selection, clears the selection flags, then saves before redrawing.
     */
    public void pasteSelection() {

        page.pasteButtons(this.copiedSelection);

        page.disableAllButtons();

        page.save();

        this.refresh();
    }

    /**
     * Selection state lives on the page, so the grid is redrawn to show it.
     */
    public void selectAll() {

        page.enableAllButtons();

        this.refresh();
    }

    public void clearSelection() {

        page.disableAllButtons();

        this.refresh();
    }


    /**
     * Looks the node up by position so the editor can size itself from it.
     */
    public void openEditorAt(int column, int row) {

        this.openEditor(this.findCellNode(new Coordinate(column, row)), column, row);
    }


    public boolean applyJson(JSONObject object, Coordinate buttonCoord) {

        // Saves only when the page accepts the placement. The grid is not redrawn here.
        if (this.page.placeButton(object, buttonCoord)) {

            this.page.save();

            return true;
        }


        return false;
    }


    public void adjustZoom(int width, int height) {

        // Acts only while the zoom is still unset, so later calls do nothing. For example, 1920 by
        // 1080 sets zoom to 0.5625, which refresh then treats as a width-bound preview.
        if (this.zoom < -0.995) {

            Platform.runLater(() -> {

                this.zoom = (double) height / (double) width;

                this.refresh();
            });
        }
    }
}
