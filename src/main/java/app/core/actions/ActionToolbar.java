/*
 * Builds a horizontal bar of controls for one Action2. The constructor places a toolbox icon and a
 * thin divider, and each add method appends its control to the same HBox and returns the toolbar,
 * so controls appear in call order and getContainer yields the result. The enable switch flips the
 * action's enabled flag and posts a Binding, then a RedrawEvent, on the shared event bus. The run
 * icon picks a handler by the action's concrete type, some of which read the device name and
 * position from an enclosing ButtonEditorFrame. The info icon opens the documentation section
 * named by the link_ref property.
 */
package app.core.actions;

import app.action.GoToPageAction;
import app.action.GoToPageOnDeviceAction;
import app.actions.state.calculus.SetButtonStateAction;
import app.actions.state.calculus.SetButtonStateAction2;
import app.actions.state.calculus.ToggleButtonStateAction;
import app.core.model.flags.Binding;
import app.core.actions.editor.events.RedrawEvent;
import app.core.actions2.ActionDispatcher;
import app.core.model4.Coordinate;
import app.core.pages.PageManager;
import app.core.ui.ToggleSwitch;
import app.core.ui.ValueChangeListener2;
import app.frames.ButtonEditorFrame;
import app.util.EventBusHolder;
import app.util.ImageCache;
import app.util.StageControls;
import app.util.StateManager;
import app.util.ThreadUtils;

import javafx.geometry.Insets;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.HBox;
import javafx.stage.Window;
import javafx.util.Duration;

/**
 * Toolbar UI controller for a single action row.
 *
 * Exposes interaction buttons such as:
 *  - enable/disable toggle
 *  - run (execute)
 *  - view documentation
 *
 * Binds to an Action2 instance and triggers appropriate bus events.
 */
public class ActionToolbar {

    private HBox container = new HBox();
    /**
     * Action that every control reads and acts on; set once by the constructor.
     */
    Action2 action = null;

    public ActionToolbar(Action2 action) {
        this.action = action;

        ImageView toolboxImg = new ImageView(
                ImageCache.getInstance().getImage("toolbox_icon_main.png"));

        container.getChildren().add(toolboxImg);
        HBox.setMargin(toolboxImg, new Insets(10, 0, 0, 0));

        HBox divider = new HBox();
        // One pixel wide, 24 pixels tall bar with a semi-transparent white fill, separating the
        // icon from the controls.
        StageControls.setPaneSize(divider, 1, 24);
        divider.setStyle("-fx-background-color: #ffffff55");
        container.getChildren().add(divider);
        HBox.setMargin(divider, new Insets(6, 10, 6, 10));
    }

    /**
     * The switch starts at the action's current state. Each change flips enabled rather than
     * reading value, then notifies listeners.
     */
    public ActionToolbar addEnableToggle() {
        ToggleSwitch tg = new ToggleSwitch(new ValueChangeListener2() {
            @Override
            public void onValueChanged(boolean value) {
                action.setEnabled(!action.isEnabled());

                // Binding carries the new state; RedrawEvent is posted after it so listeners
                // see the updated flag.
                EventBusHolder.getBus().post(new Binding(action, action.isEnabled()));
                EventBusHolder.getBus().post(new RedrawEvent());
            }
        });

        Tooltip tooltip = new Tooltip("Enable / Disable action");
        tooltip.setShowDelay(Duration.millis(1));
        Tooltip.install(tg, tooltip);

        tg.setOn(action.isEnabled());
        container.getChildren().add(tg);
        HBox.setMargin(tg, new Insets(8, 0, 0, 10));

        return this;
    }

    /**
     * Event actions get no run button. A primary click runs the first matching branch in the order
     * written. The two state actions update StateManager only inside a ButtonEditorFrame but post
     * RedrawEvent either way, and any other action has execute called with a null map.
     */
    public ActionToolbar addRunButton() {
        if (action.isEvent()) return this;

        ImageView runImg = new ImageView(
                ImageCache.getInstance().getImage("toolbox_icon_play.png"));
        runImg.setPickOnBounds(true);
        Tooltip tooltip = new Tooltip("Run Action");
        tooltip.setShowDelay(Duration.millis(1));
        Tooltip.install(runImg, tooltip);

        runImg.setOnMouseClicked((event) -> {
            if (event.getButton() == MouseButton.PRIMARY) {

                if(action instanceof SetButtonStateAction) {
                    Window window = container.getScene().getWindow();
                    if(window instanceof ButtonEditorFrame)  {
                        String deviceName = ((ButtonEditorFrame)window).getDeviceName();
                        Coordinate coordinate = ((ButtonEditorFrame)window).getPosition();

                        StateManager.getInstance().setCondition(deviceName, coordinate, 
                            ((SetButtonStateAction)action).getButtonState());
                    }

                    EventBusHolder.getBus().post(new RedrawEvent());

                } else if(action instanceof ToggleButtonStateAction) {

                    Window window = container.getScene().getWindow();
                    if(window instanceof ButtonEditorFrame)  {
                        String deviceName = ((ButtonEditorFrame)window).getDeviceName();
                        Coordinate coordinate = ((ButtonEditorFrame)window).getPosition();

                        StateManager.getInstance().toggleCondition(deviceName, coordinate);
                    }

                    EventBusHolder.getBus().post(new RedrawEvent());

                } else if(action instanceof SetButtonStateAction2) {
                    PageManager.getInstance().notifyPageItem("",
                        ((SetButtonStateAction2)action).getButtonId(),
                        ((SetButtonStateAction2)action).isOn());

                } else if(action instanceof GoToPageAction) {
                    ActionDispatcher.navigateToPage((GoToPageAction)action, null);

                } else if(action instanceof GoToPageOnDeviceAction) {
                    ActionDispatcher.navigateByDevice((GoToPageOnDeviceAction)action, null);
                    
                } else {
                    action.execute(null);
                }
            }
            // Every click is consumed, whatever the button, so it does not reach parent handlers.
            event.consume();
        });

        container.getChildren().add(runImg);
        HBox.setMargin(runImg, new Insets(10, 0, 0, 10));

        return this;
    }

    /**
     * Adds nothing without a non-blank link_ref, which must be a String because of the cast. The
     * ref is captured when the icon is built and appended as the fragment of the documentation
     * address.
     */
    public ActionToolbar addDocsButton() {
        if (action == null) return this;

        Object linkRef = action.getProperty("link_ref");
        if (linkRef == null) return this;

        String ref = (String) linkRef;
        if (ref == null || ref.isBlank()) return this;

        ImageView infoImg = new ImageView(
                ImageCache.getInstance().getImage("icon_info_button.png"));
        infoImg.setPickOnBounds(true);
        infoImg.setStyle("-fx-background-color: red;");
        Tooltip tooltip = new Tooltip("Open Documentation");
        tooltip.setShowDelay(Duration.millis(1));
        Tooltip.install(infoImg, tooltip);

        infoImg.setOnMouseClicked((event) -> {
            if (event.getButton() == MouseButton.PRIMARY) {
                ThreadUtils.openLink("https://www.product-site.example/docs/#" + ref);
            }
            event.consume();
        });

        container.getChildren().add(infoImg);
        HBox.setMargin(infoImg, new Insets(8, 0, 0, 10));

        return this;
    }

    /**
     * Generic icon button whose handler runs on primary click with the icon and the event. A null
     * handler leaves the click consumed with no effect.
     */
    public ActionToolbar addButton(String tooltipText, String imgPath, ClickHandler listener) {
        ImageView img = new ImageView(ImageCache.getInstance().getImage(imgPath));
        img.setPickOnBounds(true);
        Tooltip tooltip = new Tooltip(tooltipText);
        tooltip.setShowDelay(Duration.millis(1));
        Tooltip.install(img, tooltip);

        img.setOnMouseClicked((event) -> {
            if (event.getButton() == MouseButton.PRIMARY && listener != null) {
                listener.onClick(img, event);
            }
            event.consume();
        });

        container.getChildren().add(img);
        HBox.setMargin(img, new Insets(10, 0, 0, 10));

        return this;
    }

    public HBox getContainer() {
        return container;
    }
}
