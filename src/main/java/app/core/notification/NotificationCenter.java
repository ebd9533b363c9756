package app.core.notification;

import app.core.dialogs.ConfirmAlert;
import app.frames.Messages;
import app.main.MainStage;
import app.util.StageControls;

import java.util.ArrayList;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

/**
 * Full Page view of Notification Center
 */
public class NotificationCenter extends Stage {

    public static int WIDTH = 700;
    public static int HEIGHT = 400;

    private BorderPane layout;
    private ScrollPane scrollPane;

    /**
     * Creating the window pauses the badge blink. It resumes only when the window loses focus, so
     * every instance must get focus at least once, or the badge stays paused.
     */
    public NotificationCenter() {
        initStyle(StageStyle.UNDECORATED);
        StackPane contentRoot = new StackPane();
        StageControls.applyBaseStyle(contentRoot, this);

        layout = new BorderPane();
        layout.setCenter(buildContent());
        layout.setTop(buildTopBar());

        contentRoot.getChildren().add(layout);

        Scene scene = new Scene(contentRoot, WIDTH, HEIGHT);
        scene.setFill(Color.valueOf("#1e1e1e"));
        setScene(scene);

        focusedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observableValue, Boolean oldValue, Boolean newValue) {
                // Acts only on the change from focused to unfocused, so the first focus gain does
                // not close the window.
                if (oldValue) {
                    onFocusLost();
                }
            }
        });
        NotificationManager.getInstance().suspendBadge();
    }

    private Node buildTopBar() {
        BorderPane pane = new BorderPane();
        Hyperlink markAll = new Hyperlink(Messages.getMessage("NotificationCenter.actions.clear_all_notifications"));
        markAll.setStyle(
                "-fx-text-fill: #ffffff;\t" +
                        "-fx-font-size: 12;\t" +
                        "-fx-padding: 4 10 4 10;" +
                        ("-fx-border-color: #5f5f5f;") +
                        ("-fx-border-size: 1px;") +
                        ("-fx-border-radius: 6px;")
        );

        markAll.setOnAction(event -> {
            ConfirmAlert alert = new ConfirmAlert(Messages.getMessage("NotificationCenter.message.are_you_sure_to_clear_all_notification"));
            alert.initModality(Modality.APPLICATION_MODAL);
            // The confirm dialog is owned by the main stage. When it takes focus, this window
            // loses focus and closes itself.
            alert.initOwner(MainStage.instance);
            if (alert.ask()) {
                NotificationManager.getInstance().clearAll();
                refresh();
            }
        });
        BorderPane.setMargin(markAll, new Insets(36, 8, 0, 0));
        pane.setRight(
                markAll
        );
        return pane;
    }

    /**
     * The window focus was lost. Close it like a dialog
     */
    protected void onFocusLost() {
        // Closing is deferred to the FX thread queue, outside the focus-change callback that is
        // still running.
        Platform.runLater(() -> {
            close();
            NotificationManager.getInstance().resumeBadge();
        });
    }

    private Node buildContent() {
        StackPane sp = new StackPane();
        VBox mainPane = new VBox();
        // build and add all sections
        scrollPane = new ScrollPane();
        scrollPane.setStyle("-fx-background-color: transparent");
        // The second setStyle replaces the first, so only "-fx-background" takes effect. The same
        // happens on sectionsContainer below.
        scrollPane.setStyle("-fx-background: transparent");
        scrollPane.getStyleClass().add("OnPressActionScrollPane");
        VBox sectionsContainer = new VBox();
        sectionsContainer.setStyle("-fx-background-color: transparent");
        sectionsContainer.setStyle("-fx-background: transparent");
        addSection(sectionsContainer,
                Messages.getMessage("NotificationCenter.title_new"),
                false, NotificationManager.getInstance().listByRead(true).size() + NotificationManager.getInstance().listByRead(false).size() == 0);
        addSection(sectionsContainer, Messages.getMessage("NotificationCenter.title_old"), true, false);
        scrollPane.setContent(sectionsContainer);
        mainPane.getChildren().add(scrollPane);
        sp.getChildren().add(mainPane);
        // add gradient for shadow
        HBox gradient = new HBox();
        // The gradient spans the scene size minus 4 px and the 16 px right margin, which leaves
        // the scrollbar uncovered. It fades from the bottom edge up through 84 px (20 + 64).
        StageControls.setPaneSize(gradient, WIDTH - 4 - 16, HEIGHT - 4);
        StackPane.setMargin(gradient, new Insets(0, 16, 0, 0));
        gradient.setStyle("-fx-background-color: " +
                "linear-gradient(from 0px " + HEIGHT + "px to 0px " + (HEIGHT - 20 - 64) + "px, #1e1e1e, transparent);");
        gradient.setMouseTransparent(true);
        sp.getChildren().add(gradient);
        return sp;
    }

    /**
     * Renders a section only if it has items or isEmpty forces it. isFirst stays true only when
     * the loop never runs, and in that case the "no notifications" label is added.
     */
    private void addSection(VBox sectionsContainer, String title, boolean isRead, boolean isEmpty) {
        ArrayList<Notification> notifications = NotificationManager.getInstance().listByRead(isRead);
        if (notifications.size() > 0 || isEmpty) {
            Label label = new Label(title);
            label.getStyleClass().add("MainScreenTitleText");
            sectionsContainer.getChildren().add(label);
            boolean isFirst = true;
            for (Notification notification : notifications) {
                isFirst = false;
                NotificationView itemView = new NotificationView(notification, new NotificationListener() {
                    @Override
                    public void onMarkRead(Notification notification) {
                        NotificationManager.getInstance().markAsRead(notification.getId());
                        refresh();
                    }

                    @Override
                    public void onDismiss(Notification notification) {
                        NotificationManager.getInstance().removeById(notification.getId());
                        refresh();
                    }

                    @Override
                    public void onActionDone() {
                        // After an action the content is rebuilt and the window is hidden. hide()
                        // does not call resumeBadge; only the focus-loss path does.
                        refresh();
                        hide();
                    }


                });
                sectionsContainer.getChildren().add(itemView);
                VBox.setMargin(itemView, new Insets(10, 20, 10, 20));
            }
            if (isFirst) {
                Label lblNoNotifications = new Label(Messages.getMessage("NotificationCenter.message_no_notifications"));
                lblNoNotifications.setWrapText(true);
                lblNoNotifications.setStyle("-fx-font-size: 12px;-fx-text-fill: #bbbbbb;");
                sectionsContainer.getChildren().add(lblNoNotifications);
                VBox.setMargin(lblNoNotifications, new Insets(10, 20, 10, 20));
            }
            HBox spacer = new HBox();
            StageControls.setPaneHeight(spacer, 30);
            sectionsContainer.getChildren().add(spacer);
        }
    }

    /**
     * Rebuilds the whole center from the manager's current lists. That replaces scrollPane, so the
     * scroll position is set on the new pane.
     */
    final void refresh() {
        layout.setCenter(buildContent());
        scrollPane.setVvalue(0.0001);
    }
}
