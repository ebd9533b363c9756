/*
 * Builds a settings screen with a scrollable menu on the left and a content area on the right,
 * where the chosen SettingsPage fills contentBox below an action bar. The constructor builds the
 * sidebar first, which calls rebuildMenu to list registry pages by order 0, 10 and 20 and then one
 * page per non-deleted plugin. It then builds the content area and selects the registry's active
 * page. Clicking a menu row goes through selectItem, which prompts when the unsaved flag is set,
 * and then showItem swaps the page, clears the flag, rebuilds the action bar and records the page
 * as active. markDirty sets the flag and turns the save button red, resetSaveState clears it and
 * greys the button, and refreshMenu and selectById queue a menu rebuild on the JavaFX thread.
 */
package app.settings;

import app.core.actions.ActionManager;
import app.core.dialogs.ConfirmAlert;
import app.core.dialogs.Dialogs;
import app.core.theme.ThemeManager;
import app.core.ui.ValueChangeListener2;
import app.core.utilities.Pref;
import app.frames.Messages;
import app.main.MainStage;
import app.main.UpgradePanel;
import app.plugin.Plugin;
import app.plugin.PluginManager;
import app.settings.pages.InfoSettingsPage;
import app.settings.pages.PluginSettingsPage;
import app.settings.pages.PhilipsHueSettings;
import app.settings.pages.SettingsPage;
import app.util.ImageCache;
import app.util.MouseUtils;
import app.util.StageControls;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

@SuppressWarnings("MagicNumber")
public class SettingsPane extends UpgradePanel
{
    /**
     * Sidebar width in pixels, shared by every instance; the fade overlay is 16 narrower and menu
     * labels 90 narrower, so 284 and 210 at the value of 300.
     */
    private static int menuWidth = 300;
    private BorderPane mainPane = new BorderPane();
    private VBox contentBox = new VBox();
    private VBox menuBox = new VBox();
    private Button saveButton = null;
    /**
     * Unsaved-changes flag: markDirty sets it and resetSaveState clears it, and selectItem reads
     * it to decide whether to ask before switching pages.
     */
    private AtomicBoolean unsaved = new AtomicBoolean(false);
    private SettingsPage currentItem = null;
    /**
     * Created in buildContentArea; buildActionBar clears and refills it, so that method cannot run
     * before the content area exists.
     */
    private BorderPane actionBar = null;
    /**
     * Maps plugin name to the page built for it; it is emptied and refilled on every rebuildMenu,
     * so a lookup sees only plugins listed in the latest rebuild.
     */
    private HashMap<String, SettingsPage> itemsByPluginId = new HashMap<>();

    /**
     * selectItem has to come last, because showItem fills contentBox and rebuilds actionBar, both
     * of which are set up in buildContentArea.
     */
    public SettingsPane()
    {
        //fill the available height
        prefHeight(Double.MAX_VALUE);

        //background
        getStyleClass().add("generalTabBackground");

        // Applies the theme's palette description as an inline style on this whole pane.
        setStyle(ThemeManager.getInstance().getPaletteDescription());

        mainPane.setStyle("-fx-background-color: transparent;");
        mainPane.prefHeight(Double.MAX_VALUE);
        getChildren().add(mainPane);
        VBox.setVgrow(mainPane, Priority.ALWAYS);

        //build the sidebar of the settings with the available options
        buildSidebar();

        //build the backend of the settings where to add the different options
        buildContentArea();

        //select the last active option
        selectItem(SettingsRegistry.getInstance().getActiveHandler());
    }

    /**
     * Nests contentShow around contentWithBar, which stacks the action bar above a scroll pane
     * whose content is contentBox, the box that showItem empties and refills for each page.
     */
    private void buildContentArea()
    {
        VBox contentShow = new VBox(0);
        contentShow.setStyle("-fx-background-color: transparent;");
        contentShow.setPadding(new Insets(16,40,16,0));
        contentShow.prefHeight(Double.MAX_VALUE);
        contentShow.prefWidth(Double.MAX_VALUE);

        VBox contentWithBar = new VBox();
        contentWithBar.setStyle("-fx-background-radius: 0 20 20 0;-fx-background-color: #323232;");
        contentWithBar.setPadding(new Insets(0,24,0,0));
        contentShow.getChildren().add(contentWithBar);
        VBox.setVgrow(contentWithBar, Priority.ALWAYS);

        actionBar = new BorderPane();
        actionBar.setMinHeight(60);
        VBox.setMargin(actionBar, new Insets(0, 0, 0, 0));
        contentWithBar.getChildren().add(actionBar);

        // First action bar, with a save button and no plugin buttons, shown until the
        // constructor's selectItem rebuilds it for the active page.
        buildActionBar(true, null,true, null);

        ScrollPane scrollPane = new ScrollPane();
        scrollPane.getStyleClass().add("SettingsContentScrollPane");
        contentWithBar.getChildren().add(scrollPane);

        //now this is the content that will hold each interactive items, such as booleans, text, numbers ect
        contentBox.getChildren().clear();
        contentBox.setStyle("-fx-background-color: #323232;");
        // The 100px bottom padding leaves room below the last setting so it can scroll clear of
        // the bottom edge.
        contentBox.setPadding(new Insets(0,0,100,0));
        scrollPane.setContent(contentBox);

        //the content goes to the center, next to the navigation with the items
        mainPane.setCenter(contentShow);
    }

    /**
     * reset the "save" state, we saved the content or we just bypassed all modifications
     */
    private void resetSaveState()
    {
        // saveButton is null only until an action bar with a save button has been built; after
        // that it keeps the last such button, even when a later page hides it.
        if (saveButton != null)
        {
            saveButton.setStyle("-fx-background-color: grey; \t-fx-text-fill: #cccccc;");
        }

        unsaved.set(false);
    }

    /**
     * Empties the map and the rows, then scans the registry once per order value, so a page whose
     * order is not 0, 10 or 20 gets no row, and pages sharing an order keep the registry's
     * iteration order.
     */
    private void rebuildMenu()
    {
        itemsByPluginId.clear();
        menuBox.getChildren().clear();

        addSectionHeader(Messages.getMessage("SettingsFrame.Screen_Title"));

        //add the information about the application
        for (SettingsPage item : SettingsRegistry.getInstance().getItems())
        {
            //general application settings
            if (item.getOrder() == 0)
            {
                // The second argument marks a row without the 1px bottom divider; here only
                // InfoSettingsPage rows omit it, every other general row gets it.
                addMenuItem(item, item instanceof InfoSettingsPage);
            }
        }

        addSectionHeader(Messages.getMessage("Settings.titles.services_and_application_settings"));

        for (SettingsPage item : SettingsRegistry.getInstance().getItems())
        {
            //services and application settings
            if (item.getOrder() == 10)
            {
                // Same divider rule for this section, where only PhilipsHueSettings rows omit the
                // bottom border.
                addMenuItem(item, item instanceof PhilipsHueSettings);
            }
        }

        addSectionHeader(Messages.getMessage("Settings.option.plugin"));

        //now build the plugin section
        for (SettingsPage item : SettingsRegistry.getInstance().getItems())
        {
            if (item.getOrder() == 20)
            {
                addMenuItem(item, false);
            }
        }

        //add a page for every plugin that is not deleted
        for (Plugin plugin : PluginManager.getInstance().getPlugins())
        {
            if (!plugin.isDeleted())
            {
                // A fresh PluginSettingsPage is made on each rebuild, and the row is built from
                // the page just stored, so each listed plugin gets its own row even if names
                // repeat.
                itemsByPluginId.put(plugin.getName(), new PluginSettingsPage(plugin));
                addMenuItem(itemsByPluginId.get(plugin.getName()), false);
            }
        }
    }

    private void buildSidebar()
    {
        VBox contentSidebar = new VBox(0);
        contentSidebar.setStyle("-fx-background-color: transparent;");
        contentSidebar.setPadding(new Insets(16,0,16,20));
        contentSidebar.prefHeight(Double.MAX_VALUE);

        // The stack layers the scrolling menu underneath and the bottom fade overlay on top of it.
        StackPane sidebarBlendMask = new StackPane();
        sidebarBlendMask.setStyle("-fx-background-radius: 20px 0px 0px 20px; -fx-background-color: #2a2a2a;");
        VBox.setVgrow(sidebarBlendMask, Priority.ALWAYS);
        StageControls.setPaneWidth(sidebarBlendMask, menuWidth);

        ScrollPane menuScroll = new ScrollPane();
        menuScroll.getStyleClass().add("SettingsMenuScrollPane");
        menuScroll.setStyle("-fx-background-radius: 20px 0px 0px 20px; -fx-background: #2a2a2a;-fx-background-color: #2a2a2a;");
        // The menu starts 28px below the top of the rounded sidebar background.
        StackPane.setMargin(menuScroll, new Insets(28,0,0,0));
        sidebarBlendMask.getChildren().add(menuScroll);

        menuBox.setStyle("-fx-background-color: transparent; -fx-background-radius: 20 0 0 20;");
        menuBox.setPadding(new Insets(0,0,100,0));
        menuScroll.setContent(menuBox);

        rebuildMenu();

        int height = 70;
        HBox fadeOverlay = new HBox();
        // The overlay is 70px tall and 16px narrower than the sidebar, aligned to its bottom-left
        // corner.
        StageControls.setPaneSize(fadeOverlay, menuWidth -16, height);
        StackPane.setAlignment(fadeOverlay, Pos.BOTTOM_LEFT);
        // The gradient runs from y=70 up to y=5 inside the overlay, going from #313131 at the
        // bottom to transparent near its top.
        fadeOverlay.setStyle("-fx-background-color: linear-gradient(from 0px " + height + "px to 0px 5px, #313131, transparent);-fx-background-radius: 0 0 0 20;");
        // Mouse-transparent so clicks, hovers and scrolls reach the menu rows beneath the fade.
        fadeOverlay.setMouseTransparent(true);
        sidebarBlendMask.getChildren().add(fadeOverlay);
        contentSidebar.getChildren().add(sidebarBlendMask);

        //we have to overwrite the default scroll with this speed
        menuScroll.getContent().setOnScroll(e ->
        {
            // Scrolls by 1.5 times the wheel delta, converted from pixels into the 0..1 vvalue.
            // For example, with content 1000 and viewport 400 the scrollable height is 600; at
            // vvalue 0.5 (300px) a delta of 40 becomes 60, giving (300-60)/600 = 0.4, so a
            // positive delta moves toward the top.
            double deltaY = e.getDeltaY() * 1.5;

            double contentHeight = menuScroll.getContent().getBoundsInLocal().getHeight();
            double viewHeight = menuScroll.getViewportBounds().getHeight();
            double scrollableHeight = contentHeight - viewHeight;

            double currentVValue = menuScroll.getVvalue();
            double newVValue = (currentVValue * scrollableHeight - deltaY) / scrollableHeight;

            menuScroll.setVvalue(newVValue);
        });

        mainPane.setLeft(contentSidebar);
    }

    /**
     * Appends one clickable row with a coloured icon tile and a wrapping title; firstItem true
     * leaves out the bottom divider border.
     */
    private void addMenuItem(SettingsPage item, boolean firstItem)
    {
        HBox singleMenuItem = new HBox();
        singleMenuItem.setOnMouseClicked(changeHandler -> selectItem(item));

        String sufix = firstItem == true ? "" : "-fx-background-color: transparent;-fx-border-style: none, none, solid, none;-fx-border-width: 0px 0px 1px 0px;-fx-border-color: transparent transparent #404040 transparent;";

        // The background comes after the suffix so the hover handlers can swap it, since a later
        // declaration in an inline style overrides the suffix's own transparent background.
        singleMenuItem.setStyle(sufix + "-fx-background-color: transparent;");

        singleMenuItem.setOnMouseEntered(hover -> singleMenuItem.setStyle(sufix + "-fx-background-color: #404040;"));
        singleMenuItem.setOnMouseExited(hover -> singleMenuItem.setStyle(sufix + "-fx-background-color: transparent;"));

        StackPane textBox = new StackPane();
        Label menuLabel = new Label(item.getTitle());

        // The label's width is pinned to menuWidth minus 90 (210px at 300) and wrapping is on, so
        // long titles wrap onto more lines instead of widening the sidebar.
        menuLabel.setStyle("-fx-font-family: 'Poppins';-fx-font-size: 14px;-fx-text-fill: #969696;-fx-max-width: " + (menuWidth -90) + "px;-fx-min-width: " + (menuWidth -90) + "px;");

        StackPane.setMargin(menuLabel, new Insets(0,0,0,20));
        menuLabel.setWrapText(true);
        textBox.getChildren().add(menuLabel);

        StackPane iconBox = new StackPane();
        // A 24x24 tile in the page's colour with 8px corners, holding the page's 16px icon.
        iconBox.setStyle("-fx-background-color: " + item.getColor() + ";-fx-background-radius: 8px;");
        StageControls.setPaneSize(iconBox, 24.0,24.0);
        ImageView iconImageView = new ImageView(item.loadIcon(16));
        iconBox.getChildren().add(iconImageView);
        HBox.setMargin(iconBox, new Insets(6,0,6,20));

        singleMenuItem.getChildren().addAll(iconBox, textBox);
        menuBox.getChildren().add(singleMenuItem);
    }

    private void addSectionHeader(String title)
    {
        // Section titles use the same font and grey as the rows, with 24px above them to split the
        // groups.
        Label sectionHeader = new Label(title);
        sectionHeader.setStyle("-fx-font-family: 'Poppins';-fx-font-size: 14px;-fx-text-fill: #969696;-fx-background-color: transparent;");
        sectionHeader.setPadding(new Insets(24, 0, 8, 20));
        menuBox.getChildren().add(sectionHeader);
    }

    /**
     * select a new content from the right side of this panel so we can modify the "real" content and use .i.e a cutsom page render for a plugin
     */
    protected void selectItem(SettingsPage item)
    {
        // When there are unsaved changes, the user is asked, and confirming on an available page
        // clears the flag. currentItem.save() then runs whatever the answer, and showItem clears
        // the flag in any case.
        if (unsaved.get())
        {
            ConfirmAlert alert = new ConfirmAlert(Messages.getMessage("Settings.body_unsaved_items"));

            if (alert.ask())
            {
                if (currentItem.isAvailable())
                {
                    resetSaveState();
                }
            }

            currentItem.save();

            //show new item now, can be previous or next
            showItem(item);
        }
        else
        {
            showItem(item);
        }
    }

    /**
     * update the current tab with the new page/tab/plugin that we select
     */
    private void showItem(SettingsPage item)
    {
        //first clear all that was added before and save a reference of the selected item
        contentBox.getChildren().clear();
        // The page adds its own controls to the emptied contentBox before it becomes currentItem.
        item.populate(contentBox);
        currentItem = item;
        resetSaveState();

        // A non-null plugin adds the plugin buttons, and hasSaveButton decides whether a new Save
        // button is built.
        buildActionBar(item.hasSaveButton(), item.getAction(), item.isVisible(), item.getPlugin());

        // Recording the page in the registry lets a later SettingsPane open on the same page,
        // since the constructor selects the active handler.
        SettingsRegistry.getInstance().setActiveHandler(currentItem);
    }

    /**
     * something changed in the settings we need to save it, update the status "save" and show at large the "Save" button in red
     */
    public void markDirty()
    {
        unsaved.set(true);

        if (saveButton != null)
        {
            saveButton.setStyle("-fx-background-color: #ff5555; -fx-text-fill: #ffffff;");
        }
    }

    public void reloadCurrent()
    {
        // Going through selectItem means pending changes still trigger the prompt before the page
        // is filled again.
        selectItem(currentItem);
    }

    public void refreshMenu()
    {
        // runLater queues both the rebuild and the selection on the JavaFX application thread, so
        // any thread may call this.
        Platform.runLater(() -> {
            rebuildMenu();
            selectItem(SettingsRegistry.getInstance().getDefaultHandler());
        });
    }

    /**
     * rebuild the menu and select the page of the plugin with the given id, or the default page if there is none
     */
    public void selectById(String id)
    {
        Platform.runLater(() ->
        {
            rebuildMenu();

            // Keys come from plugin names in rebuildMenu, so id must equal a plugin's name to find
            // its page.
            SettingsPage item = itemsByPluginId.get(id);

            if (item != null)
            {
                selectItem(item);
            }
            else
            {
                //fall back to the default page
                selectItem(SettingsRegistry.getInstance().getDefaultHandler());
            }
        });
    }

    /**
     * Clears and refills the bar. An alignment preference of 1 puts the buttons on the left and
     * any other value on the right. Plugin buttons appear only when plugin is non-null, and the
     * developer-options button only when either dev-tools preference is on.
     */
    private void buildActionBar(boolean isShowSave, ValueChangeListener2 action, boolean isHasPlugin, Plugin plugin)
    {
        actionBar.getChildren().clear();

        HBox iconWithLabel = new HBox(24);
        if (Pref.getInstance().getActionBarAlignment() == 1)
        {
            actionBar.setLeft(iconWithLabel);
        }
        else
            actionBar.setRight(iconWithLabel);

        Button addButton = new Button(Messages.getMessage("Settings.plugin_devs.options"));
        Button deleteButton = new Button("");

        int buttonCount = 0;

        if (plugin != null) //means we selected a plugin and we need to offer an option to remove it
        {
            //"dev time options"
            if (Pref.getInstance().isPluginDevToolsEnabled() || Pref.getInstance().isDevToolsEnabled())
            {
                addButton.setGraphic(new ImageView(ImageCache.getInstance().getTintedIconSnapshot("quick_menu.png", 24, 24, Color.WHITE)));
                addButton.getStyleClass().add("SettingsDefaultActionBarButton");

                addButton.setOnAction(e ->
                {
                    // A new context menu is built on each click and shown at the current mouse
                    // position, owned by the main stage.
                    ContextMenu menu = new ContextMenu();

                    MenuItem clear = new MenuItem();
                    clear.setText("Remove All Plugin Settings");
                    clear.setOnAction(c ->
                    {
                        plugin.getSettings().clear();
                        Pref.getInstance().clearPluginSettings(plugin.getName());
                        // The reload is queued so it runs after this menu handler returns, filling
                        // the page again from the cleared settings.
                        Platform.runLater(() -> SettingsPane.this.reloadCurrent());
                    });
                    menu.getItems().addAll(clear);

                    MenuItem reset = new MenuItem();
                    reset.setText("Reset All Plugin Settings to default");
                    reset.setOnAction(c ->
                    {
                        // Saving here, followed by a reload, shows the page again from what the
                        // plugin now stores.
                        plugin.saveSettings();
                        Platform.runLater(() -> SettingsPane.this.reloadCurrent());
                    });
                    menu.getItems().addAll(reset);

                    MenuItem killSwitch = new MenuItem();
                    killSwitch.setText("Detach & Kill Process");
                    killSwitch.setOnAction(c ->
                    {
                        plugin.forceCloseForDeveloper();
                    });
                    menu.getItems().addAll(killSwitch);

                    MenuItem reloadEntry = new MenuItem();
                    reloadEntry.setText("Reload Entry.tp");
                    reloadEntry.setOnAction(c ->
                    {
                        plugin.reload();
                        Platform.runLater(() -> SettingsPane.this.reloadCurrent());
                    });
                    menu.getItems().addAll(reloadEntry);

                    menu.setX(MouseUtils.getMouseX());
                    menu.setY(MouseUtils.getMouseY());

                    menu.show(MainStage.instance);
                });

                iconWithLabel.getChildren().add(addButton);
                buttonCount++;
            }

            deleteButton.setGraphic(new ImageView(ImageCache.getInstance().getTintedIconSnapshot("trash.png", 24, 24, Color.WHITE)));
            deleteButton.getStyleClass().add("SettingsRemovePluginButton");

            deleteButton.setOnAction(e ->
            {
                if (Dialogs.confirm(Messages.getMessage("SettingsFrame.msg_sure_to_remove_plugin")))
                {
                    // Removal runs in order: deactivate, disable, drop from the stopped-plugins
                    // preference, then uninstall, before the menu refresh is queued.
                    plugin.setActive(false);
                    plugin.disable();

                    Pref.getInstance().removeStoppedPlugin(plugin.getPluginId());
                    plugin.uninstall();

                    // refreshMenu queues its own runLater too, so the rebuild lands two
                    // event-queue passes later, after ActionManager has reinitialised.
                    Platform.runLater(() ->
                    {
                        //rebuild the menu
                        this.refreshMenu();
                    });

                    //reload
                    ActionManager.getInstance().initialize();
                }
            });

            iconWithLabel.getChildren().add(deleteButton);
            buttonCount++;
        }

        if (isShowSave)
        {
            // Each build makes a new Save button and stores it in saveButton; it starts grey,
            // matching resetSaveState.
            saveButton = new Button("Save");
            saveButton.getStyleClass().add("SettingsSaveButton");
            saveButton.setStyle("-fx-background-color: grey; \t-fx-text-fill: #cccccc;");

            saveButton.setOnAction(e ->
            {
                //only if we have modified the content
                if (unsaved.get() && currentItem != null && currentItem.isAvailable())
                {
                    resetSaveState();

                    //reset the action bar again
                    buildActionBar(currentItem.hasSaveButton(), currentItem.getAction(), currentItem.isVisible(), currentItem.getPlugin());
                }
            });

            iconWithLabel.getChildren().add(saveButton);
            buttonCount++;
        }

        // Gives the button group 32px side margins and 12px above, 8px below inside the 60px-high
        // bar.
        BorderPane.setMargin(iconWithLabel, new Insets(12, 32, 8, 32));
    }
}
