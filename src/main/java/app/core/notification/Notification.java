package app.core.notification;

import app.core.controls.AppPaths;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class Notification {

    private String id;
    private String title;
    private String message;
    private Date dateCreated;
    private Date dateLastUpdated;
    private int level = 0;
    private boolean pinnedToTop = false;
    private ArrayList<NotificationAction> actions = new ArrayList<>();
    private String pluginId = "";
    private boolean isPlugin = false;
    private String source;
    private boolean read;

    /**
     * Builds a notification from stored JSON, filling every missing key with a default, so a
     * partial object still loads. A missing id gets a fresh random id, which means it will never
     * match an existing entry on dedupe.
     */
    public static Notification fromJson(JSONObject obj) {
        Notification notification = new Notification();
        notification.setId(obj.optString("id", AppPaths.randomId()));
        notification.setTitle(obj.optString("title", "Notification"));
        notification.setMessage(obj.optString("msg", "-"));
        // A missing timestamp reads as 0, so the date becomes the epoch and the entry sorts as the
        // oldest within its level.
        notification.setDateCreated(new Date(obj.optLong("dateCreated")));
        notification.setDateLastUpdated(new Date(obj.optLong("dateLastUpdated")));
        notification.setLevel(obj.optInt("level", 0));
        notification.setPinnedToTop(obj.optBoolean("isPinnedToTop", false));
        notification.setRead(obj.optBoolean("isRead", false));
        notification.setPlugin(obj.optBoolean("isPlugin", false));
        notification.setPluginId(obj.optString("pluginId", ""));
        // Each entry of "actions" must be a JSON object; any other element type throws, and the
        // caller aborts the whole load.
        if (obj.has("actions")) {
            JSONArray array = obj.getJSONArray("actions");
            for (int i = 0; i < array.length(); i++) {
                notification.addAction(NotificationAction.fromJson(array.getJSONObject(i)));
            }
        }
        return notification;
    }

    /**
     * Keys written here must stay in step with the keys fromJson reads, or saved notifications
     * lose fields on reload.
     */
    public JSONObject toJson() {
        JSONObject obj = new JSONObject();
        obj.put("id", id);
        obj.put("title", title);
        obj.put("msg", message);
        obj.put("dateCreated", dateCreated.getTime());
        // "dateLastUpdated" is written from dateCreated, so the update time set by addNotification
        // is not kept across a save and reload.
        obj.put("dateLastUpdated", dateCreated.getTime());
        obj.put("level", level);
        obj.put("isPinnedToTop", pinnedToTop);
        obj.put("isRead", read);
        obj.put("isPlugin", isPlugin);
        obj.put("pluginId", pluginId);
        JSONArray array = new JSONArray();
        for (NotificationAction action : actions) {
            array.put(action.toJson());
        }
        // The "actions" key is left out when the list is empty; fromJson checks has("actions") for
        // exactly this case.
        if (array.length() > 0) {
            obj.put("actions", array);
        }
        return obj;
    }

    /**
     * Sorts by level from high to low, then by creation date from newest to oldest. Example: level
     * 2 comes before level 1, and for two level 1 entries the later date comes first. Both dates
     * must be non-null.
     */
    public int compareByPriority(Notification otherNotification) {
        int diff = Integer.compare(otherNotification.getLevel(), level);
        if (diff == 0) {
            return otherNotification.getDateCreated().compareTo(dateCreated);
        }
        return diff;
    }

    public String getSummary() {
        return null;
    }

    public boolean hasActions() {
        if (actions.size() > 0) {
            return true;
        }
        return false;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Date getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }

    public void setDateLastUpdated(Date dateLastUpdated) {
        this.dateLastUpdated = dateLastUpdated;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setPinnedToTop(boolean pinnedToTop) {
        this.pinnedToTop = pinnedToTop;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public boolean isRead() {
        return read;
    }

    public boolean isUnread() {
        return !isRead();
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    /**
     * Level 1 maps to amber, level 2 to red, and any other value, including 0 and negatives, maps
     * to the default blue.
     */
    public String getColor() {
        return colorForLevel(level);
    }

    public static String colorForLevel(int level) {
        switch (level) {
            case 1:
                return "#f7b852";
            case 2:
                return "#FF0000";
        }
        return "#9ec0fe";
    }

    public void addAction(NotificationAction action) {
        actions.add(action);
    }

    /**
     * Returns the live list, so changes made by callers change this notification.
     */
    public ArrayList<NotificationAction> getActions() {
        return actions;
    }

    public String getPluginId() {
        return pluginId;
    }

    public void setPluginId(String pluginId) {
        this.pluginId = pluginId;
    }

    public void setPlugin(boolean plugin) {
        isPlugin = plugin;
    }
}
