package app.core.notification;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.core.controls.AppPaths;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Notifications as plugins and the app add them: kept once per id, sorted, stored and reloaded.
 */
class NotificationManagerTest {

    @TempDir
    static Path dataDir;

    @BeforeAll
    static void useTempDataFolder() {
        AppPaths.dataFolder = dataDir.toString();
    }

    private static Notification notification(String id, int level, long time) {
        Notification n = new Notification();
        n.setId(id);
        n.setTitle("Title " + id);
        n.setMessage("Message " + id);
        n.setDateCreated(new Date(time));
        n.setDateLastUpdated(new Date(time));
        n.setLevel(level);
        n.setRead(false);
        n.setSource("test");
        return n;
    }

    private static boolean listed(ArrayList<Notification> list, String id) {
        for (Notification n : list) {
            if (n.getId().equals(id)) {
                return true;
            }
        }
        return false;
    }

    @Test
    void readNotificationAddedAgainAtLevelTwoIsUnreadAgain() {
        NotificationManager manager = NotificationManager.getInstance();
        manager.addNotification(notification("again", 2, 1000));
        manager.markAsRead("again");
        assertTrue(listed(manager.listByRead(true), "again"));

        manager.addNotification(notification("AGAIN", 2, 2000));

        assertTrue(listed(manager.listByRead(false), "again"));
        assertEquals(false, listed(manager.listByRead(false), "AGAIN"));
    }

    @Test
    void unreadAreSortedByLevelThenNewestAndSurviveReload() {
        NotificationManager manager = NotificationManager.getInstance();
        manager.addNotification(notification("low-old", 0, 1000));
        manager.addNotification(notification("low-new", 0, 5000));
        manager.addNotification(notification("high", 1, 500));

        manager.load();

        ArrayList<String> order = new ArrayList<>();
        for (Notification n : manager.listByRead(false)) {
            if (n.getId().startsWith("low") || n.getId().equals("high")) {
                order.add(n.getId());
            }
        }
        assertEquals(java.util.List.of("high", "low-new", "low-old"), order);
    }
}
