/*
 * Builds the JavaFX panels that set the base version of individual features against the pro
 * version, and holds a static registry of graphics upgrade models keyed by integer id. Most create
 * methods return a new VBox that stacks an optional warning and base/pro header, then a poster
 * image loaded from classpath resources, then caption rows whose texts come from Messages. The
 * entries map is the state shared by getUpgrade, findUpgradeByName, register, populateComboBox and
 * registerDefaults. registerDefaults clears and refills it, so later lookups see only what has
 * been registered since that call. No nodes are cached, so each call builds new controls.
 */
package app.upgrades;

import app.frames.Messages;
import app.border.upgrade.RetroLcGraphicsUpgrade;
import app.util.StageControls;

import java.util.HashMap;

import javafx.geometry.Insets;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

/**
 * This class creates the upgrade promotion panels and keeps the registry of graphics upgrades.
 */
public class UpgradePanels {

    /**
     * Picks the icon resource by upgrade id: 501 gets the retro sci-fi icon, while 1 and any
     * unknown id fall back to the same pro icon. The image is scaled to fit within width by
     * height, with its aspect ratio kept and smoothing on. For example, a 2:1 source requested at
     * 64 by 64 comes out 64 by 32.
     */
    public static Image createIcon(int upgradeId, int width, int height) {
        switch (upgradeId) {
            case 1 : return new Image("/resources/upgrade_icon_pro.png", width, height, true, true);    
            case 501 : return new Image("/resources/upgrade_icon_gu_retro_scifi.png", width, height, true, true);    
            default: return new Image("/resources/upgrade_icon_pro.png", width, height, true, true);
        }        
    }

    /**
     * A VBox lays children out top to bottom in the order they are added. Here that is the
     * optional warning and header, the colors poster with its caption row, then the background
     * image poster with its caption row. Passing true leaves out the warning and header, so only
     * the posters and captions are shown.
     */
    public static VBox createBackgroundPanel(boolean visiblePoster) {
        VBox container = new VBox();

        if (!visiblePoster) {
            // The warning label wraps its text and is given a width of 400 through StageControls,
            // so a long message breaks into several lines within that width.
            Label warningLabel = new Label(Messages.getMessage("Upgrades.warning_pro_background_intro"));
            warningLabel.setWrapText(true);
            StageControls.setControlWidth(warningLabel, 400);
            warningLabel.getStyleClass().add("bodyText");
            container.getChildren().add(warningLabel);
            // Insets are given as top, right, bottom, left, so the warning sits 20 in from both
            // sides, with 20 above and 10 below.
            VBox.setMargin(warningLabel, new Insets(20, 20, 10, 20));

            // Header row that labels the left column as base and the right column as pro. The
            // caption rows below use the same 20-pixel side margins, so their texts line up under
            // these titles.
            container.getChildren().add(createBaseVsProRow());

        }

        Image posterImage = new Image("/resources/upgrade_promo_pro_background_colors5.png");
        ImageView posterPlaceHolder = new ImageView(posterImage);
        container.getChildren().add(posterPlaceHolder);
        VBox.setMargin(posterPlaceHolder, new Insets(20, 20, 10, 20));

        // Caption row under the poster. The BorderPane puts the base-version limitation at its
        // left edge and the pro-version benefit at its right edge. Each is moved 20 pixels in from
        // its edge to match the poster's side margins.
        BorderPane textRow = new BorderPane();
        Label smallPenaltyLabel = new Label(Messages.getMessage("Upgrades.background_default_color"));
        smallPenaltyLabel.getStyleClass().add("baseVsTextDetail");
        textRow.setLeft(smallPenaltyLabel);
        BorderPane.setMargin(smallPenaltyLabel, new Insets(0, 0, 0, 20));

        Label explanation = new Label(Messages.getMessage("Upgrades.background_pro_customizable"));
        explanation.getStyleClass().add("baseVsTextDetail");
        StageControls.setControlWidth(explanation, 200);
        textRow.setRight(explanation);
        BorderPane.setMargin(explanation, new Insets(0, 20, 0, 0));
        container.getChildren().add(textRow);
        // Only a bottom margin is set here. VBox margins add up, so the gap to the next poster is
        // this 10 plus that poster's own top margin of 20, making 30 in all.
        VBox.setMargin(textRow, new Insets(0, 0, 10, 0));

        Image bkImageImage = new Image("/resources/upgrade_promo_pro_background_images.png");
        ImageView bkImagePlaceHolder = new ImageView(bkImageImage);
        container.getChildren().add(bkImagePlaceHolder);
        VBox.setMargin(bkImagePlaceHolder, new Insets(20, 20, 10, 20));

        BorderPane textRow2 = new BorderPane();
        Label smallPenaltyLabel2 = new Label(Messages.getMessage("Upgrades.background_no_image"));
        smallPenaltyLabel2.getStyleClass().add("baseVsTextDetail");
        textRow2.setLeft(smallPenaltyLabel2);
        BorderPane.setMargin(smallPenaltyLabel2, new Insets(0, 0, 0, 20));

        Label explanation2 = new Label(Messages.getMessage("Upgrades.background_pro_images"));
        explanation2.getStyleClass().add("baseVsTextDetail");
        StageControls.setControlWidth(explanation2, 200);
        textRow2.setRight(explanation2);
        BorderPane.setMargin(explanation2, new Insets(0, 20, 0, 0));
        container.getChildren().add(textRow2);
        // The last caption row gets a 20-pixel bottom margin, which pads the end of the panel
        // instead of leading into another poster.
        VBox.setMargin(textRow2, new Insets(0, 0, 20, 0));

        return container;
    }

    /**
     * Built anew on each call because a JavaFX node can belong to only one parent at a time, so
     * each panel that shows the header needs its own instance. The pro label gets width 200, the
     * same as the right-hand captions, so the two columns stay aligned.
     */
    public static Pane createBaseVsProRow() {
        BorderPane pane = new BorderPane();
        Label base = new Label(Messages.getMessage("Upgrades.base_version_short"));
        base.getStyleClass().add("baseVsText");
        pane.setLeft(base);
        BorderPane.setMargin(base, new Insets(0, 0, 0, 20));

        Label pro = new Label(Messages.getMessage("Upgrades.pro_version_short"));
        pro.getStyleClass().add("baseVsText");
        StageControls.setControlWidth(pro, 200);
        pane.setRight(pro);
        BorderPane.setMargin(pro, new Insets(0, 20, 0, 0));
        return pane;
    }

    /**
     * Same construction as the background panel, but with a single poster and one caption row for
     * custom states. The row's bottom margin of 10 ends the panel.
     */
    public static VBox createCustomStatesPanel(boolean visiblePoster) {
        VBox container = new VBox();

        if (!visiblePoster) {
            Label warningLabel = new Label(Messages.getMessage("Upgrades.warning_need_pro_for_custom_states"));
            warningLabel.setWrapText(true);
            StageControls.setControlWidth(warningLabel, 400);
            warningLabel.getStyleClass().add("bodyText");
            container.getChildren().add(warningLabel);
            VBox.setMargin(warningLabel, new Insets(20, 20, 10, 20));

            container.getChildren().add(createBaseVsProRow());

        }

        Image posterImage = new Image("/resources/upgrade_promo_pro_custom_states.png");
        ImageView posterPlaceHolder = new ImageView(posterImage);
        container.getChildren().add(posterPlaceHolder);
        VBox.setMargin(posterPlaceHolder, new Insets(20, 20, 10, 20));

        BorderPane textRow = new BorderPane();
        Label smallPenaltyLabel = new Label(Messages.getMessage("Upgrades.label_no_custom_states"));
        smallPenaltyLabel.getStyleClass().add("baseVsTextDetail");
        textRow.setLeft(smallPenaltyLabel);
        BorderPane.setMargin(smallPenaltyLabel, new Insets(0, 0, 0, 20));

        Label explanation = new Label(Messages.getMessage("Upgrades.label_custom_states_enabled"));
        explanation.getStyleClass().add("baseVsTextDetail");
        StageControls.setControlWidth(explanation, 200);
        textRow.setRight(explanation);
        BorderPane.setMargin(explanation, new Insets(0, 20, 0, 0));
        container.getChildren().add(textRow);
        VBox.setMargin(textRow, new Insets(0, 0, 10, 0));

        return container;
    }


	/**
	 * Same single-poster construction. The poster is a GIF, which a JavaFX Image loads as an
	 * animation, so the ImageView plays it without extra code.
	 */
	public static VBox createGifsPanel(boolean visiblePoster) {
        VBox container = new VBox();

        if (!visiblePoster) {
            Label warningLabel = new Label(Messages.getMessage("Upgrades.warning_need_pro_for_gifs"));
            warningLabel.setWrapText(true);
            StageControls.setControlWidth(warningLabel, 400);
            warningLabel.getStyleClass().add("bodyText");
            container.getChildren().add(warningLabel);
            VBox.setMargin(warningLabel, new Insets(20, 20, 10, 20));

            container.getChildren().add(createBaseVsProRow());

        }

        Image posterImage = new Image("/resources/upgrade_promo_pro_animated_gifs.gif");
        ImageView posterPlaceHolder = new ImageView(posterImage);
        container.getChildren().add(posterPlaceHolder);
        VBox.setMargin(posterPlaceHolder, new Insets(20, 20, 10, 20));

        BorderPane textRow = new BorderPane();
        Label smallPenaltyLabel = new Label(Messages.getMessage("Upgrades.label_no_gifs"));
        smallPenaltyLabel.getStyleClass().add("baseVsTextDetail");
        textRow.setLeft(smallPenaltyLabel);
        BorderPane.setMargin(smallPenaltyLabel, new Insets(0, 0, 0, 20));

        Label explanation = new Label(Messages.getMessage("Upgrades.label_animated_gifs_enabled"));
        explanation.getStyleClass().add("baseVsTextDetail");
        StageControls.setControlWidth(explanation, 200);
        textRow.setRight(explanation);
        BorderPane.setMargin(explanation, new Insets(0, 20, 0, 0));
        container.getChildren().add(textRow);
        VBox.setMargin(textRow, new Insets(0, 0, 10, 0));

        return container;
    }

    /**
     * Unlike the other feature panels, passing false here adds only the warning label and no
     * base/pro header row. The caption row under the poster therefore appears without column
     * titles.
     */
    public static VBox createPluginsPanel(boolean visiblePoster) {
        VBox container = new VBox();

        if (!visiblePoster) {
            Label warningLabel = new Label(Messages.getMessage("Upgrades.warning_need_pro_for_plugins"));
            warningLabel.setWrapText(true);
            StageControls.setControlWidth(warningLabel, 400);
            warningLabel.getStyleClass().add("bodyText");
            container.getChildren().add(warningLabel);
            VBox.setMargin(warningLabel, new Insets(20, 20, 10, 20));
        }

        Image posterImage = new Image("/resources/upgrade_promo_pro_plugins.png");
        ImageView posterPlaceHolder = new ImageView(posterImage);
        container.getChildren().add(posterPlaceHolder);
        VBox.setMargin(posterPlaceHolder, new Insets(20, 20, 10, 20));

        BorderPane textRow = new BorderPane();
        Label smallPenaltyLabel = new Label(Messages.getMessage("Upgrades.label_no_plugins"));
        smallPenaltyLabel.getStyleClass().add("baseVsTextDetail");
        textRow.setLeft(smallPenaltyLabel);
        BorderPane.setMargin(smallPenaltyLabel, new Insets(0, 0, 0, 20));

        Label explanation = new Label(Messages.getMessage("Upgrades.label_access_to_plugins"));
        explanation.getStyleClass().add("baseVsTextDetail");
        StageControls.setControlWidth(explanation, 200);
        textRow.setRight(explanation);
        BorderPane.setMargin(explanation, new Insets(0, 20, 0, 0));
        container.getChildren().add(textRow);
        VBox.setMargin(textRow, new Insets(0, 0, 10, 0));

        return container;
    }

	/**
	 * Same single-poster construction, used for the grid size comparison. The left caption gives
	 * the base limit and the right caption the pro range, both taken from message keys.
	 */
	public static VBox createGridSizePanel(boolean visiblePoster) {
        VBox container = new VBox();

        if (!visiblePoster) {
            Label warningLabel = new Label(Messages.getMessage("Upgrades.warning_pro_grid_size"));
            warningLabel.setWrapText(true);
            StageControls.setControlWidth(warningLabel, 400);
            warningLabel.getStyleClass().add("bodyText");
            container.getChildren().add(warningLabel);
            VBox.setMargin(warningLabel, new Insets(20, 20, 10, 20));

            container.getChildren().add(createBaseVsProRow());

        }

        Image posterImage = new Image("/resources/upgrade_promo_pro_background_gridsize.png");
        ImageView posterPlaceHolder = new ImageView(posterImage);
        container.getChildren().add(posterPlaceHolder);
        VBox.setMargin(posterPlaceHolder, new Insets(20, 20, 10, 20));

        BorderPane textRow = new BorderPane();
        Label smallPenaltyLabel = new Label(Messages.getMessage("Upgrades.grid_4_2"));
        smallPenaltyLabel.getStyleClass().add("baseVsTextDetail");
        textRow.setLeft(smallPenaltyLabel);
        BorderPane.setMargin(smallPenaltyLabel, new Insets(0, 0, 0, 20));

        Label explanation = new Label(Messages.getMessage("Upgrades.grid_up_to_110"));
        explanation.getStyleClass().add("baseVsTextDetail");
        StageControls.setControlWidth(explanation, 200);
        textRow.setRight(explanation);
        BorderPane.setMargin(explanation, new Insets(0, 20, 0, 0));
        container.getChildren().add(textRow);
        VBox.setMargin(textRow, new Insets(0, 0, 10, 0));

        return container;
    }    

	/**
	 * Same single-poster construction, used for the page count comparison. The warning, header,
	 * poster and caption row are added in that order.
	 */
	public static VBox createMultiplePagesPanel(boolean visiblePoster) {
        VBox container = new VBox();

        if (!visiblePoster) {
            Label warningLabel = new Label(Messages.getMessage("Upgrades.warning_need_pro_for_more_than_two_page"));
            warningLabel.setWrapText(true);
            StageControls.setControlWidth(warningLabel, 400);
            warningLabel.getStyleClass().add("bodyText");
            container.getChildren().add(warningLabel);
            VBox.setMargin(warningLabel, new Insets(20, 20, 10, 20));

            container.getChildren().add(createBaseVsProRow());

        }

        Image posterImage = new Image("/resources/upgrade_promo_pro_multiple_pages.png");
        ImageView posterPlaceHolder = new ImageView(posterImage);
        container.getChildren().add(posterPlaceHolder);
        VBox.setMargin(posterPlaceHolder, new Insets(20, 20, 10, 20));

        BorderPane textRow = new BorderPane();
        Label smallPenaltyLabel = new Label(Messages.getMessage("Upgrades.label_only_two_pages"));
        smallPenaltyLabel.getStyleClass().add("baseVsTextDetail");
        textRow.setLeft(smallPenaltyLabel);
        BorderPane.setMargin(smallPenaltyLabel, new Insets(0, 0, 0, 20));

        Label explanation = new Label(Messages.getMessage("Upgrades.label_unlimited_pages"));
        explanation.getStyleClass().add("baseVsTextDetail");
        StageControls.setControlWidth(explanation, 200);
        textRow.setRight(explanation);
        BorderPane.setMargin(explanation, new Insets(0, 20, 0, 0));
        container.getChildren().add(textRow);
        VBox.setMargin(textRow, new Insets(0, 0, 10, 0));

        return container;
    }    

	/**
	 * The warning text comes from a key in the OBS message group, while the captions use Upgrades
	 * keys. All of them are resolved through the same Messages lookup.
	 */
	public static VBox createRemoteControlPanel(boolean visiblePoster) {
        VBox container = new VBox();

        if (!visiblePoster) {
            Label warningLabel = new Label(Messages.getMessage("OBS.need_pro_upgrade_for_remote_control"));
            warningLabel.setWrapText(true);
            StageControls.setControlWidth(warningLabel, 400);
            warningLabel.getStyleClass().add("bodyText");
            container.getChildren().add(warningLabel);
            VBox.setMargin(warningLabel, new Insets(20, 20, 10, 20));

            container.getChildren().add(createBaseVsProRow());

        }

        Image posterImage = new Image("/resources/upgrade_promo_pro_remote_obs.png");
        ImageView posterPlaceHolder = new ImageView(posterImage);
        container.getChildren().add(posterPlaceHolder);
        VBox.setMargin(posterPlaceHolder, new Insets(20, 20, 10, 20));

        BorderPane textRow = new BorderPane();
        Label smallPenaltyLabel = new Label(Messages.getMessage("Upgrades.label_obs_only_on_same_machine"));
        smallPenaltyLabel.getStyleClass().add("baseVsTextDetail");
        textRow.setLeft(smallPenaltyLabel);
        BorderPane.setMargin(smallPenaltyLabel, new Insets(0, 0, 0, 20));

        Label explanation = new Label(Messages.getMessage("Upgrades.label_obs_remote_access"));
        explanation.getStyleClass().add("baseVsTextDetail");
        StageControls.setControlWidth(explanation, 200);
        textRow.setRight(explanation);
        BorderPane.setMargin(explanation, new Insets(0, 20, 0, 0));
        container.getChildren().add(textRow);
        VBox.setMargin(textRow, new Insets(0, 0, 10, 0));

        return container;
    }
    
    /**
     * Takes no visiblePoster argument and returns the same content every time: a header title
     * followed by two wrapped body paragraphs. The title has a larger top margin of 25 to set the
     * block apart from whatever sits above it.
     */
    public static VBox createDescriptionPanel() {
        VBox container = new VBox();

        Label titleLabel = new Label(Messages.getMessage("Upgrades.pro_description_and_more_title"));
        titleLabel.setWrapText(true);
        StageControls.setControlWidth(titleLabel, 400);
        titleLabel.getStyleClass().add("headerTitle");
        container.getChildren().add(titleLabel);
        VBox.setMargin(titleLabel, new Insets(25, 20, 5, 20));

        Label descriptionLabel = new Label(Messages.getMessage("Upgrades.pro_description_test_buttons"));
        descriptionLabel.setWrapText(true);
        StageControls.setControlWidth(descriptionLabel, 400);
        descriptionLabel.getStyleClass().add("bodyText");
        container.getChildren().add(descriptionLabel);
        VBox.setMargin(descriptionLabel, new Insets(5, 20, 5, 20));

        Label descriptionLabel2 = new Label(Messages.getMessage("Upgrades.pro_description_global_events"));
        descriptionLabel2.setWrapText(true);
        StageControls.setControlWidth(descriptionLabel2, 400);
        descriptionLabel2.getStyleClass().add("bodyText");
        container.getChildren().add(descriptionLabel2);
        VBox.setMargin(descriptionLabel2, new Insets(5, 20, 5, 20));

       // All three labels share the 400 width and 20-pixel side margins, so they wrap to the same
       // column.
       return container;
    }

    /** Used to register upgrades. */
    public static final HashMap<Integer, GraphicsUpgradeModel> entries = new HashMap<Integer, GraphicsUpgradeModel>();

    /**
     * Use to get the upgrade given its id. Null is returned if the id does not
     * exist.
     *
     * @param id The id of the upgrade
     * @return The upgrade with the id, or null if it is not found
     */
    public static GraphicsUpgradeModel getUpgrade(int id) {
        // containsKey is checked first, so an unknown id returns null. A known id returns the
        // result of getParent on the stored entry rather than the stored entry itself.
        if (entries.containsKey(id)) {
            return entries.get(id).getParent();
        } else {
            return null;
        }
    }

    /**
     * Used to find an upgrade using the name property.
     *
     * @param name The name of the upgrade, compared ignoring case
     * @return The upgrade found or null.
     */
    public static GraphicsUpgradeModel findUpgradeByName(String name) {
        // Walks the keys in the map's iteration order, which HashMap leaves unspecified, so if two
        // entries share a name ignoring case, which one is returned is not fixed. A null name
        // never matches, because equalsIgnoreCase returns false for null, and the method then
        // returns null.
        for (Integer i : entries.keySet()) {
            if (entries.get(i).getName().equalsIgnoreCase(name)) {
                // As in getUpgrade, the matching entry's getParent result is returned, so both
                // lookups hand back the same kind of object for the same entry.
                return entries.get(i).getParent();
            }
        }
        return null;
    }

    /**
     * Register a new upgrade. No change is made if the id already exists.
     *
     * @param id The id of the upgrade
     * @param entry The upgrade to be registered.
     */
    public static void register(int id, GraphicsUpgradeModel entry) {
        // Only the first registration for an id is kept. register(101, a) followed by
        // register(101, b) leaves a in place, so replacing an entry requires clearing the map
        // first, as registerDefaults does.
        GraphicsUpgradeModel tmp = entries.get(id);
        if (tmp == null) {
            entries.put(id, entry);
        }
    }

    /**
     * This routine is used to populate a combo box with a list of graphics
     * upgrades that should be associated with the graphics base identifier.
     *
     * @param box The combo to populate
     * @param graphicsId The id of the graphics base that will be used.
     */
    public static void populateComboBox(ComboBox<String> box, int graphicsId) {
        // The placeholder is added first, so it sits ahead of all upgrade names. Items are
        // appended to whatever the box already holds, so a second call on the same box adds the
        // placeholder and the names again.
        box.getItems().add("No Upgrade");
        for (Integer i : entries.keySet()) {
            GraphicsUpgradeModel entry = entries.get(i);
            // Only entries whose hasOption accepts the graphics id are listed, in the map's
            // unspecified iteration order. The name shown is the one findUpgradeByName compares
            // against, so a selected item can be turned back into its upgrade.
            if (entry.hasOption(graphicsId)) {
                box.getItems().add(entry.getName());
            }
        }
    }

    /**
     * Registers the defaults upgrades available in the program.
     */
    public static void registerDefaults() {
        // Clearing first matters because register ignores ids that are already present. Without
        // it, entries left from an earlier call would stay under 101, 201 and 501, and the new
        // instances would be dropped.
        entries.clear();
        register(101, new app.border.upgrade.EdgeGraphicsUpgrade());
        register(201, new app.border.upgrade.RgbGraphicsUpgrade());
        // Id 501 is also the id for which createIcon returns the retro sci-fi icon. The other two
        // ids fall to createIcon's default pro icon.
        register(501, new RetroLcGraphicsUpgrade());
    }

}
