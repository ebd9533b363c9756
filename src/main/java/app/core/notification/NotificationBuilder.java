package app.core.notification;

/**
 * Builds a NotificationAction despite the name. Each call changes the same instance, so build()
 * returns that instance and any later calls to the builder still change it.
 */
public class NotificationBuilder {
    private NotificationAction action = new NotificationAction();

    public NotificationBuilder withId(String id) {
        action.setId(id);
        return this;
    }

    public NotificationBuilder withName(String name) {
        action.setName(name);
        return this;
    }

    public NotificationBuilder withType(int type) {
        action.setType(type);
        return this;
    }

    public NotificationBuilder withUrl(String url) {
        action.setUrl(url);
        return this;
    }

    public NotificationBuilder withShouldMarkAsRead(boolean shouldMarkAsRead) {
        action.setShouldMarkAsRead(shouldMarkAsRead);
        return this;
    }

    /**
     * If true, notification center will be closed when this action is triggered
     *
     * @param close close or not
     * @return builder
     */
    public NotificationBuilder withCloseNotificationCenter(boolean close) {
        action.setShouldCloseNotificationCenter(close);
        return this;
    }

    public NotificationBuilder withData(String... data) {
        action.addAllData(data);
        return this;
    }

    public NotificationAction build() {
        return action;
    }
}
