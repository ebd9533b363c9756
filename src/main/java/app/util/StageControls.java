package app.util;

import app.core.notification.NotificationCenter;
import app.core.theme.ThemeManager;
import app.frames.Messages;
import app.main.MainStage;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

public class StageControls {

    /*
        Create our default custom 'Cancel' and 'Add' bars to be placed at the bottom of each stage.
    */
    public static HBox createCancelAddBar(Stage frame, EventHandler<ActionEvent> onAdd) {

        // Button panel
        HBox buttonPanel = new HBox();
        buttonPanel.setAlignment(Pos.BOTTOM_RIGHT);

        // Cancel button
        Button btnCancel = new Button(Messages.getMessage("General_cancel"));
        // A large preferred width together with ALWAYS grow makes both buttons split the bar
        // evenly.
        btnCancel.setPrefWidth(2500);
        btnCancel.setOnAction(new HideStageHandler(frame));
        btnCancel.getStyleClass().add("tertiaryButton");

        // Button OK
        Button btnOkay = new Button(Messages.getMessage("General_add"));
        btnOkay.setPrefWidth(2500);
        btnOkay.getStyleClass().add("primaryButton");
        btnOkay.setOnAction(onAdd);

        // Add to panel
        buttonPanel.getChildren().add(btnCancel);
        buttonPanel.getChildren().add(btnOkay);

        // Equal widths
        HBox.setHgrow(btnCancel, Priority.ALWAYS);
        HBox.setHgrow(btnOkay, Priority.ALWAYS);
        // The inner margins are 4 and the outer margins 8, so the gap between the buttons is 8,
        // the same as at the edges.
        HBox.setMargin(btnCancel, new Insets(0, 4, 8, 8));
        HBox.setMargin(btnOkay, new Insets(0, 8, 8, 4));

        // This inline style is not a complete property, so it sets no visible style.
        btnOkay.setStyle("-fx-");
        return buttonPanel;
    }

    /*
        Create our default custom 'Cancel' and 'Save' bars to be placed at the bottom of each stage.
    */
    public static HBox createSaveCancelBar(EventHandler<ActionEvent> onAdd, EventHandler<ActionEvent> onCancel) {

        // Button panel
        HBox buttonPanel = new HBox();
        buttonPanel.setAlignment(Pos.BOTTOM_RIGHT);

        // Cancel button
        Button btnCancel = new Button(Messages.getMessage("General_cancel"));
        btnCancel.setPrefWidth(2500);
        // Unlike createCancelAddBar, Cancel here runs the caller's handler and does not hide any
        // stage.
        btnCancel.setOnAction(onCancel);
        btnCancel.getStyleClass().add("tertiaryButton");

        // Button OK
        Button btnOkay = new Button(Messages.getMessage("General_save"));
        btnOkay.setPrefWidth(2500);
        btnOkay.getStyleClass().add("primaryButton");
        btnOkay.setOnAction(onAdd);

        // Add to panel
        buttonPanel.getChildren().add(btnCancel);
        buttonPanel.getChildren().add(btnOkay);

        // Equal widths
        HBox.setHgrow(btnCancel, Priority.ALWAYS);
        HBox.setHgrow(btnOkay, Priority.ALWAYS);
        HBox.setMargin(btnCancel, new Insets(0, 4, 8, 8));
        HBox.setMargin(btnOkay, new Insets(0, 8, 8, 4));

        return buttonPanel;
    }

    /*
            Create a two-button bar with the given captions and handlers, to be placed at the bottom of a stage.
        */
    public static HBox createButtonBar(String sLeft, EventHandler<ActionEvent> onDoCancel, String sRight, EventHandler<ActionEvent> onDoRight) {

        // Button panel
        HBox buttonPanel = new HBox();
        buttonPanel.setAlignment(Pos.BOTTOM_RIGHT);
        // This margin only takes effect if the bar is placed directly in a BorderPane.
        BorderPane.setMargin(buttonPanel, new Insets(0,2,0,2));

        // Cancel button
        Button btnCancel = new Button(sLeft);
        btnCancel.setPrefWidth(2500);
        btnCancel.setOnAction(onDoCancel);
        btnCancel.getStyleClass().add("tertiaryButton");

        // Button OK
        Button btnOkay = new Button(sRight);
        btnOkay.setPrefWidth(2500);
        btnOkay.getStyleClass().add("primaryButton");
        btnOkay.setOnAction(onDoRight);

        // Add to panel
        buttonPanel.getChildren().add(btnCancel);
        buttonPanel.getChildren().add(btnOkay);

        // Equal widths
        HBox.setHgrow(btnCancel, Priority.ALWAYS);
        HBox.setHgrow(btnOkay, Priority.ALWAYS);
        HBox.setMargin(btnCancel, new Insets(0, 4, 8, 8));
        HBox.setMargin(btnOkay, new Insets(0, 8, 8, 4));

        return buttonPanel;
    }

    /*
        Create our default custom 'OK' button for each stage.
    */
    public static HBox createOkBar(Stage frame) {

        // Button panel
        HBox buttonPanel = new HBox();
        buttonPanel.setAlignment(Pos.BOTTOM_RIGHT);

        // Button OK
        Button btnOkay = new Button(Messages.getMessage("General_OK"));
        btnOkay.setPrefWidth(2500);
        btnOkay.setOnAction(new HideStageOkHandler(frame));
        btnOkay.getStyleClass().add("primaryButton");

        // Add to panel
        buttonPanel.getChildren().add(btnOkay);
        HBox.setHgrow(btnOkay, Priority.ALWAYS);

        return buttonPanel;
    }

    /*
        Create our default title bar to be place at the top of each stage.
    */
    public static BorderPane createTitleBar(Stage frame, String caption) {

        // Create and style the pane
        BorderPane controlStrip = new BorderPane();
        controlStrip.getStyleClass().add("generalTitleBar");
        controlStrip.setStyle(ThemeManager.getInstance().getPaletteDescription());
        BorderPane.setMargin(controlStrip, new Insets(0,2,0,2));

        // Add to label
        Label label = new Label(caption.toUpperCase());
        label.getStyleClass().add("generalTitleBarText");

        // Add buttons
        Button btnClose = new Button();
        btnClose.getStyleClass().add("exitButton");
        // On macOS the close button sits on the left before the title, matching that platform's
        // convention. Elsewhere it sits on the right.
        if(DesktopUtils.isMac()) {
            btnClose.getStyleClass().add("exitButtonMac");
        } else {
            btnClose.getStyleClass().add("exitButtonWin");
        }
        btnClose.setOnAction(new ExitStageHandler(frame));

        // Add to pane
        if(DesktopUtils.isMac()){
            HBox pnl = new HBox(10);
            pnl.getChildren().add(btnClose);
            pnl.getChildren().add(label);
            controlStrip.setLeft(pnl);
        } else {
            controlStrip.setLeft(label);
            controlStrip.setRight(btnClose);
        }

        return controlStrip;
    }

    /*
        Create a simpler title bar with a left aligned title and no buttons.
    */
    public static BorderPane createSimpleTitleBar(String caption) {
        // Create and style the pane
        BorderPane controlStrip = new BorderPane();
        controlStrip.getStyleClass().add("generalTitleBar");

        // Add to label
        Label label = new Label(caption.toUpperCase());
        label.getStyleClass().add("generalTitleBarText");

        // Add to pane
        controlStrip.setLeft(label);

        return controlStrip;
    }

    /*
        Create our default title bar to be place at the top of each stage.
    */
    public static BorderPane createTitleBarWithHandler(Stage frame, String caption, EventHandler onExit) {

        // Create and style the pane
        BorderPane controlStrip = new BorderPane();
        controlStrip.getStyleClass().add("generalTitleBar");

        // Add to label
        Label label = new Label(caption.toUpperCase());
        label.getStyleClass().add("generalTitleBarText");

        // Add buttons
        Button btnClose = new Button();
        btnClose.getStyleClass().add("exitButton");
        if(DesktopUtils.isMac()) {
            btnClose.getStyleClass().add("exitButtonMac");
        } else {
            btnClose.getStyleClass().add("exitButtonWin");
        }
        // onExit fully replaces the default hide behaviour, and frame is not used here.
        btnClose.setOnAction(onExit);

        // Add to pane
        if(DesktopUtils.isMac()){
            HBox pnl = new HBox(10);
            pnl.getChildren().add(btnClose);
            pnl.getChildren().add(label);
            controlStrip.setLeft(pnl);
        } else {
            controlStrip.setLeft(label);
            controlStrip.setRight(btnClose);
        }

        return controlStrip;
    }

    /*
        Create our default title bar to be place at the top of each stage.
    */
    public static BorderPane createTitleBarWithButton(Stage frame, String caption, String btn) {

        // Create and style the pane
        BorderPane controlStrip = new BorderPane();
        controlStrip.getStyleClass().add("generalTitleBar");

        // Add to label
        Label label = new Label(caption.toUpperCase());
        label.getStyleClass().add("generalTitleBarText");

        // Add buttons
        Button btnClose = new Button();
        btnClose.getStyleClass().add("exitButton");
        if(DesktopUtils.isMac()) {
            btnClose.getStyleClass().add("exitButtonMac");
        } else {
            btnClose.getStyleClass().add("exitButtonWin");
        }
        btnClose.setOnAction(new HideStageCloseHandler(frame));

        // Add to pane
        if(DesktopUtils.isMac()){
            HBox pnl = new HBox();
            pnl.getChildren().add(btnClose);
            pnl.getChildren().add(label);
            controlStrip.setLeft(pnl);
        } else {
            HBox pnl = new HBox();
            pnl.getChildren().add(btnClose);
            controlStrip.setRight(pnl);
            controlStrip.setLeft(label);
        }

        return controlStrip;
    }

    /*
        Show the notification center popup at the top right of the main window, just below its title bar.
    */
    public static void showPopupBelowMainWindow() {
        double w = NotificationCenter.WIDTH;
        // The popup's right edge is placed 150 px inside the main window's right edge. The 36 + 2
        // offset below puts it just under the title bar.
        double x = MainStage.instance.getWidth() + MainStage.instance.getX() - w - 150;
        double y = MainStage.instance.getY() + 36 + 2;

        // Create popup window
        NotificationCenter view = new NotificationCenter();
        view.setX(x);
        view.setY(y);
        // The popup is owned by the main window, so it stays above it and closes with it.
        view.initOwner(MainStage.instance);
        view.show();
    }

    /*
       Apply the base stylesheets and the app icon.
     */
    public static void applyBaseStyle(StackPane pane, Stage frame) {
        pane.getStylesheets().add("frames.css");
        pane.getStyleClass().add("baseStage");
        pane.getStylesheets().add("/resources/colorpicker.css");
        // The icon is loaded through the shared ImageCache.
        frame.getIcons().add(ImageCache.getInstance().getImage("androidicon.png"));
    }

    /*
    Make it easier to change the size of various controls.
*/

    public static void setButtonSize(Button btn, int w, int h) {
        btn.setPrefWidth(w);
        btn.setMaxWidth(w);
        btn.setMinWidth(w);

        btn.setPrefHeight(h);
        btn.setMaxHeight(h);
        btn.setMinHeight(h);
    }

    public static void setPaneWidth(Pane btn, int w) {
        btn.setPrefWidth(w);
        btn.setMaxWidth(w);
        btn.setMinWidth(w);
    }

    public static void setControlWidth(Region btn, double w) {
        btn.setPrefWidth(w);
        btn.setMaxWidth(w);
        btn.setMinWidth(w);
    }

    /**
     * Node has no size setters. prefWidth, maxWidth and minWidth only query sizes, so this method
     * changes nothing.
     */
    public static void setNodeWidth(Node btn, int w) {
        btn.prefWidth(w);
        btn.maxWidth(w);
        btn.minWidth(w);
    }

    public static void setPaneHeight(Pane btn, int h) {
        btn.setPrefHeight(h);
        btn.setMaxHeight(h);
        btn.setMinHeight(h);
    }

    public static void setControlHeight(Region btn, double h) {
        btn.setPrefHeight(h);
        btn.setMaxHeight(h);
        btn.setMinHeight(h);
    }

    /**
     * Like setNodeWidth, these calls only query sizes and change nothing.
     */
    public static void setNodeHeight(Node btn, int h) {
        btn.prefHeight(h);
        btn.maxHeight(h);
        btn.minHeight(h);
    }

    public static void setControlSize(Region btn, double w, double h) {
        btn.setPrefHeight(h);
        btn.setMaxHeight(h);
        btn.setMinHeight(h);

        btn.setPrefWidth(w);
        btn.setMaxWidth(w);
        btn.setMinWidth(w);
    }

    public static void setPaneSize(Pane btn, double w, double h) {
        btn.setPrefWidth(w);
        btn.setMaxWidth(w);
        btn.setMinWidth(w);

        btn.setPrefHeight(h);
        btn.setMaxHeight(h);
        btn.setMinHeight(h);
    }
}
