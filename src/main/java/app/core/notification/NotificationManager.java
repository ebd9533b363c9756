package app.core.notification;

import app.core.controls.AppPaths;
import app.core.log.Logger;
import app.util.BlowfishCipher;
import app.util.ColorHolder;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.CornerRadii;
import javafx.util.Duration;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;

public class NotificationManager {

    private static NotificationManager instance;
    public static final Path STORAGE_FILE = Paths.get(AppPaths.getDataFolder() + File.separator + "notifications.dat");

    private ArrayList<Notification> notifications = new ArrayList<>();
    private Button button;
    private Timeline blinkTimeline;
    private AtomicBoolean paused = new AtomicBoolean(false);

    private NotificationManager() {
    }

    /**
     * The first call loads stored notifications. A later call can reload too if it starts before
     * the instance is assigned, because the load happens outside the synchronized block.
     */
    public static NotificationManager getInstance() {
        if (instance == null) {
            synchronized (NotificationManager.class) {
                if (instance == null) {
                    instance = new NotificationManager();
                }
            }
            if (instance != null) {
                instance.load();
            }
        }
        return instance;
    }

    /**
     * Always stops any running blink first. A level outside 0..2, such as -1 for "no unread",
     * leaves the button with no blink.
     */
    private void startBlink(int level) {
        if (blinkTimeline != null) {
            blinkTimeline.stop();
        }
        if (level < 0 || level > 2) {
            return;
        }
        blinkTimeline = new Timeline();
        ColorHolder colorOff = new ColorHolder("#00000000");
        Background bgOff = new Background(new BackgroundFill(colorOff.getPaint(), new CornerRadii(0), null));
        // Each cycle runs off, then the level color, then off, over 1000 ms. Level 2 blinks until
        // stopped, and the other levels blink 10 cycles, about 10 s.
        KeyFrame firstKeyFrame = new KeyFrame(Duration.millis(0.0),
                new KeyValue[]{
                        new KeyValue(button.backgroundProperty(),
                                bgOff,
                                Interpolator.LINEAR)
                }
        );
        blinkTimeline.getKeyFrames().add(firstKeyFrame);
        int blinkDuration = 500;
        ColorHolder holder = new ColorHolder(Notification.colorForLevel(level));
        Background bgHover = new Background(new BackgroundFill(holder.getPaint(), new CornerRadii(0), null));
        blinkTimeline.getKeyFrames().add(
                new KeyFrame(
                        Duration.millis(blinkDuration),
                        new KeyValue[]{
                                new KeyValue(button.backgroundProperty(),
                                        bgHover,
                                        Interpolator.LINEAR)
                        }
                )
        );
        blinkTimeline.getKeyFrames().add(
                new KeyFrame(
                        Duration.millis(blinkDuration * 2),
                        new KeyValue[]{
                                new KeyValue(button.backgroundProperty(),
                                        bgOff,
                                        Interpolator.LINEAR)
                        }
                )
        );
        if (level == 2) {
            blinkTimeline.setCycleCount(Timeline.INDEFINITE);
        } else {
            blinkTimeline.setCycleCount(10);
        }
        blinkTimeline.play();
    }

    /**
     * Replaces the in-memory list with the decrypted file contents. Any read, decrypt or parse
     * error is logged, and only the entries added before the failure are kept.
     */
    public void load() {
        if (notifications == null) {
            notifications = new ArrayList<>();
        }
        notifications.clear();
        try {
            if (STORAGE_FILE.toFile().exists()) {
                String content = BlowfishCipher.decrypt(FileUtils.readFileToString(STORAGE_FILE.toFile(), "UTF-8"));
                JSONArray json = new JSONArray(content);
                if (json != null) {
                    for (int i = 0; i < json.length(); i++) {
                        Notification notification = Notification.fromJson(json.getJSONObject(i));
                        if (notification != null) {
                            notifications.add(notification);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.getInstance().logError("System", "Notification Loading error: " + e.getMessage());
        }
        sortNotifications();
        updateBadge();
    }

    /**
     * If the write fails, it waits 500 ms and tries once more. If the second try also fails, the
     * first exception is printed.
     */
    public void save() {
        JSONArray json = new JSONArray();
        for (Notification n : notifications) {
            json.put(n.toJson());
        }
        try {
            String txtData = BlowfishCipher.encrypt(json.toString());
            FileUtils.writeStringToFile(STORAGE_FILE.toFile(), txtData, "UTF-8");
        } catch (Exception e) {
            try {
                // failed write attempt. force it
                Thread.sleep(500);
                String txtData = BlowfishCipher.encrypt(json.toString());
                FileUtils.writeStringToFile(STORAGE_FILE.toFile(), txtData, "UTF-8");
            } catch (Exception ee) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Add new notification
     *
     * @param item a notification object
     */
    public void addNotification(Notification item) {
        for (Notification entry : notifications) {
            if (item.getId().equalsIgnoreCase(entry.getId())) {
                // exists. Do update. If read and the new one is level 2, set it again unread
                entry.setDateLastUpdated(new Date());
                if (entry.isRead() && item.getLevel() == 2) {
                    entry.setRead(false);
                    updateBadge();
                }
                return;
            }
        }
        // the item is unique. Let's add it
        notifications.add(item);
        sortNotifications();
        save();
        updateBadge();
    }

    public void removeById(String id) {
        Iterator<Notification> it = notifications.iterator();
        while (it.hasNext()) {
            Notification entry = it.next();
            if (id.equalsIgnoreCase(entry.getId())) {
                // remove it
                it.remove();
            }
        }
        save();
        updateBadge();
    }

    /**
     * Matches the pattern case-insensitively as a substring of the id, not of the title or
     * message.
     */
    public void removeByText(String pattern) {
        Iterator<Notification> it = notifications.iterator();
        while (it.hasNext()) {
            Notification entry = it.next();
            if (entry.getId().toUpperCase().contains(pattern.toUpperCase())) {
                // remove it
                it.remove();
            }
        }
        save();
        updateBadge();
    }

    public void setBadgeButton(Button button) {
        this.button = button;
        updateBadge();
    }

    /**
     * Runs on the FX thread, and does nothing until a button is set. The count is always
     * refreshed, but the blink stays off while the badge is suspended.
     */
    private void updateBadge() {
        if (button != null) {
            Platform.runLater(() -> {
                button.setText("" + countUnread());
                if (!paused.get()) {
                    startBlink(highestUnreadLevel());
                }
            });
        }
    }

    /**
     * Returns -1 when nothing is unread, which startBlink treats as "no blink".
     */
    private int highestUnreadLevel() {
        int level = -1;
        for (Notification item : notifications) {
            if (item.isUnread()) {
                level = Math.max(level, item.getLevel());
            }
        }
        return level;
    }

    public void suspendBadge() {
        paused.set(true);
        startBlink(-1);
    }

    public void resumeBadge() {
        paused.set(false);
        updateBadge();
    }

    public void markAsRead(String id) {
        for (Notification entry : notifications) {
            if (entry.getId().equalsIgnoreCase(id)) {
                entry.setRead(true);
            }
        }
        save();
        updateBadge();
    }

    /**
     * Sort Based on
     * - level
     * - date
     */
    private void sortNotifications() {
        notifications.sort(new Comparator<Notification>() {
            @Override
            public int compare(Notification notification, Notification otherNotification) {
                return notification.compareByPriority(otherNotification);
            }
        });
    }

    /**
     * Filter by read//(not read).
     */
    public ArrayList<Notification> listByRead(boolean read) {
        ArrayList<Notification> found = new ArrayList<>();
        for (Notification item : notifications) {
            if (item.isRead() == read) {
                found.add(item);
            }
        }
        return found;
    }

    public int countUnread() {
        return listByRead(false).size();
    }

    public void addPowerShellWarning() {
        Date now = new Date();
        Notification notification = new Notification();
        // Date.getDay() gives the weekday from 0 to 6. The id therefore repeats weekly, and a
        // repeat only touches the existing entry.
        notification.setId("POWERSHELL_UNAUTHORIZED_" + now.getDay());
        notification.setTitle("PowerShell not Authorized");
        notification.setMessage("Deckhand is not authorized to start PowerShell scripts. " +
                "Please enable this to be able to use the Run Powershell script action. Click on the link below.");
        notification.setDateCreated(now);
        notification.setDateLastUpdated(now);
        notification.setLevel(2);
        notification.setRead(false);
        notification.setPinnedToTop(false);
        notification.setSource("TP");
        notification.addAction(
                new NotificationBuilder()
                        .withId("1")
                        .withName("Solution")
                        .withType(0)
                        .withUrl("https://support.example/faq.php?faqId=powershell_script_not_working")
                        .build());
        NotificationManager.getInstance().addNotification(notification);
    }

    /**
     * Clear all notifications
     */
    public void clearAll() {
        notifications.clear();
        save();
    }
}
