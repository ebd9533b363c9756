package app.core.notification;

import app.core.actions2.ActionDispatcher;
import app.core.premade.ui.PremadeUpdateStage;
import app.core.updater2.MainUpdateWindow;
import app.core.updater2.Version;
import app.frames.Messages;
import app.plugin.model.NotificationEvent;
import app.util.EventBusHolder;
import app.util.ThreadUtils;

import java.text.SimpleDateFormat;

import javafx.geometry.Insets;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/**
 * One notification in the notification center: title, date, message, its actions and the links to
 * mark it read or dismiss it.
 */
public class NotificationView extends VBox {

    public NotificationView(Notification notification, NotificationListener listener) {
        setStyle("-fx-background-color: #2b2b2b; -fx-background-radius: 6px; -fx-padding: 10 14 10 14;"
                + "-fx-border-color: transparent transparent transparent " + notification.getColor() + ";"
                + "-fx-border-width: 0 0 0 4px;");
        // Narrower than the notification center, so long messages wrap instead of scrolling.
        setMaxWidth(NotificationCenter.WIDTH - 60);

        Label title = new Label(notification.getTitle());
        title.setStyle("-fx-text-fill: #ffffff; -fx-font-size: 14px; -fx-font-weight: bold;");
        getChildren().add(title);

        if (notification.getDateCreated() != null) {
            Label date = new Label(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(notification.getDateCreated()));
            date.setStyle("-fx-text-fill: #888888; -fx-font-size: 11px;");
            getChildren().add(date);
        }

        Label message = new Label(notification.getMessage());
        message.setWrapText(true);
        message.setStyle("-fx-text-fill: #dddddd; -fx-font-size: 12px;");
        getChildren().add(message);
        VBox.setMargin(message, new Insets(6, 0, 6, 0));

        HBox links = new HBox(6);
        for (NotificationAction action : notification.getActions()) {
            Hyperlink link = new Hyperlink(action.getName());
            link.setOnAction(event -> runAction(notification, action, listener));
            links.getChildren().add(link);
        }
        if (notification.isUnread()) {
            Hyperlink markRead = new Hyperlink(Messages.getMessage("NotificationCenter.actions.mark_as_read"));
            markRead.setOnAction(event -> listener.onMarkRead(notification));
            links.getChildren().add(markRead);
        }
        Hyperlink dismiss = new Hyperlink(Messages.getMessage("NotificationCenter.actions.dismiss"));
        dismiss.setOnAction(event -> listener.onDismiss(notification));
        links.getChildren().add(dismiss);
        getChildren().add(links);
    }

    /**
     * Type 99 is an option of a plugin notification and goes back to that plugin; type 51 opens the
     * updater for the version in the action's data, type 70 the premade controls download, type 60
     * allows the refused device's security code (data: code, device name); any other type opens the
     * action's url.
     */
    private void runAction(Notification notification, NotificationAction action, NotificationListener listener) {
        if (action.getType() == 99) {
            EventBusHolder.getBus().post(new NotificationEvent(notification.getPluginId(), notification.getId(), action.getId()));
        } else if (action.getType() == 51) {
            Version version = Version.parse(action.getData().get(0));
            new MainUpdateWindow(version.getBuildType(), version.toString()).show();
        } else if (action.getType() == 70) {
            new PremadeUpdateStage(0).show();
        } else if (action.getType() == 60) {
            ActionDispatcher.setPref(action.getData().get(1), action.getData().get(0));
        } else {
            ThreadUtils.openUrl(action.getUrl());
        }
        if (action.isShouldMarkAsRead()) {
            listener.onMarkRead(notification);
        }
        if (action.isCloseNotificationCenter()) {
            listener.onActionDone();
        }
    }
}
