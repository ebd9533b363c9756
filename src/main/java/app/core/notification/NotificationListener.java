package app.core.notification;

/**
 * Told by a NotificationView when its notification is marked read, dismissed, or one of its
 * actions has run.
 */
public interface NotificationListener {
    void onMarkRead(Notification notification);

    void onDismiss(Notification notification);

    void onActionDone();
}
