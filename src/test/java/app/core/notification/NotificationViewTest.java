package app.core.notification;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.core.utilities.Pref;
import app.plugin.model.NotificationEvent;
import app.util.EventBusHolder;

import com.google.common.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Hyperlink;
import javafx.scene.layout.HBox;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The option of a plugin notification, clicked in the notification center, goes back to the
 * plugin that showed it; "Allow" on a refused device's notification lets its code in.
 */
class NotificationViewTest {

    @BeforeAll
    static void startToolkit() {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
        }
    }

    @Test
    void pluginOptionIsSentBackToThePlugin() throws Exception {
        Notification notification = new Notification();
        notification.setId("n1");
        notification.setTitle("Title");
        notification.setMessage("Message");
        notification.setDateCreated(new Date());
        notification.setPluginId("demo.plugin");
        notification.setPlugin(true);
        notification.addAction(new NotificationBuilder().withId("opt1").withName("Do it").withType(99).build());

        ArrayList<NotificationEvent> posted = new ArrayList<>();
        Object subscriber = new Object() {
            @Subscribe
            public void on(NotificationEvent event) {
                posted.add(event);
            }
        };
        EventBusHolder.getBus().register(subscriber);
        ArrayList<String> marked = new ArrayList<>();

        CompletableFuture<Void> done = new CompletableFuture<>();
        Platform.runLater(() -> {
            NotificationView view = new NotificationView(notification, new NotificationListener() {
                @Override
                public void onMarkRead(Notification n) {
                    marked.add(n.getId());
                }

                @Override
                public void onDismiss(Notification n) {
                }

                @Override
                public void onActionDone() {
                }
            });
            HBox links = (HBox) view.getChildren().get(view.getChildren().size() - 1);
            Node option = links.getChildren().get(0);
            ((Hyperlink) option).fire();
            done.complete(null);
        });
        done.get(10, TimeUnit.SECONDS);
        EventBusHolder.getBus().unregister(subscriber);

        assertEquals(1, posted.size());
        assertEquals("demo.plugin", posted.get(0).getPluginId());
        assertEquals("n1", posted.get(0).getNotificationId());
        assertEquals("opt1", posted.get(0).getOptionId());
        assertEquals(1, marked.size());
    }

    @Test
    void allowOnARefusedDeviceLetsItsSecurityCodeIn() throws Exception {
        String saved = Pref.getInstance().getSecureConnectionData();
        try {
            // As the main window raises it when a device is refused for its code: data is code, name.
            Notification notification = new Notification();
            notification.setId("SECURE_CODE_5678Phone N");
            notification.setTitle("Title");
            notification.setMessage("Message");
            notification.addAction(new NotificationBuilder().withId("1").withName("Allow").withType(60)
                    .withData("5678", "Phone N").withCloseNotificationCenter(true).build());
            assertFalse(Pref.getInstance().hasAllowedConnection("Phone N", "5678"));

            CompletableFuture<Void> done = new CompletableFuture<>();
            Platform.runLater(() -> {
                try {
                    NotificationView view = new NotificationView(notification, new NotificationListener() {
                        @Override
                        public void onMarkRead(Notification n) {
                        }

                        @Override
                        public void onDismiss(Notification n) {
                        }

                        @Override
                        public void onActionDone() {
                        }
                    });
                    HBox links = (HBox) view.getChildren().get(view.getChildren().size() - 1);
                    ((Hyperlink) links.getChildren().get(0)).fire();
                } finally {
                    done.complete(null);
                }
            });
            done.get(10, TimeUnit.SECONDS);

            assertTrue(Pref.getInstance().hasAllowedConnection("Phone N", "5678"));
        } finally {
            Pref.getInstance().setSecureConnectionData(saved);
        }
    }
}
