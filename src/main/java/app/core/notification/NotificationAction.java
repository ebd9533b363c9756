package app.core.notification;

import app.core.controls.AppPaths;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class NotificationAction {
    private String id;
    private String name;
    private String url;
    private int type = 0;
    private boolean shouldMarkAsRead = true;
    private boolean shouldCloseNotificationCenter = false;
    private ArrayList<String> data = new ArrayList<>();


    /**
     * Missing keys fall back to defaults. shouldMarkAsRead defaults to true, which matches the
     * field initializer, so an action built in code and one loaded from JSON behave the same.
     */
    public static NotificationAction fromJson(JSONObject obj) {
        NotificationAction action = new NotificationAction();
        action.setId(obj.optString("id", AppPaths.randomId()));
        action.setName(obj.optString("name", "Default"));
        action.setUrl(obj.optString("url", "-"));
        action.setType(obj.optInt("type", 0));
        action.setShouldMarkAsRead(obj.optBoolean("shouldMarkAsRead", true));
        action.setShouldCloseNotificationCenter(obj.optBoolean("shouldCloseNotificationCenter", false));
        if (obj.has("data")) {
            // The unchecked cast assumes every element of "data" is a string; any other element
            // type fails with ClassCastException only when the loop reads it.
            List<String> items = (List<String>) (List) obj.getJSONArray("data").toList();
            for (String item : items) {
                action.addData(item);
            }
        }
        return action;
    }

    public void setShouldCloseNotificationCenter(boolean shouldCloseNotificationCenter) {
        this.shouldCloseNotificationCenter = shouldCloseNotificationCenter;
    }

    public boolean isCloseNotificationCenter() {
        return shouldCloseNotificationCenter;
    }

    /**
     * Appends the items in order and keeps any data already present. A null array throws.
     */
    public void addAllData(String[] strings) {
        for (String string : strings) {
            data.add(string);
        }
    }

    public void addData(String item) {
        data.add(item);
    }

    /**
     * Returns the live list, not a copy.
     */
    public ArrayList<String> getData() {
        return data;
    }

    /**
     * "data" is always written, even when empty, unlike the actions array in Notification.toJson.
     */
    public JSONObject toJson() {
        JSONObject obj = new JSONObject();
        obj.put("id", id);
        obj.put("name", name);
        obj.put("url", url);
        obj.put("type", type);
        obj.put("shouldMarkAsRead", shouldMarkAsRead);
        obj.put("data", data);
        obj.put("shouldCloseNotificationCenter", shouldCloseNotificationCenter);
        return obj;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean isShouldMarkAsRead() {
        return shouldMarkAsRead;
    }

    public void setShouldMarkAsRead(boolean shouldMarkAsRead) {
        this.shouldMarkAsRead = shouldMarkAsRead;
    }
}
