package app.twitch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.core.model4.StringMap;
import app.twitch.event2.ChatDisconnectedEvent;
import app.twitch.event2.ChatMessageEvent;
import app.util.EventBusHolder;
import app.util.StateManager;

import com.google.common.eventbus.Subscribe;

import java.time.Duration;
import java.util.ArrayList;

import javafx.application.Platform;

import javax.websocket.CloseReason;

import org.junit.jupiter.api.Test;

/**
 * Chat lines as the Twitch IRC server sends them, read into the sender, text and roles that the
 * chat client turns into states and events.
 */
class ChatMessageTest {

    static class Posted {
        final ArrayList<Object> events = new ArrayList<>();
        @Subscribe public void on(ChatMessageEvent event) { events.add(event); }
        @Subscribe public void on(ChatDisconnectedEvent event) { events.add(event); }

        long count(Class<?> type) { return events.stream().filter(type::isInstance).count(); }
    }

    @Test
    void privmsgLineGivesSenderTextAndRoles() {
        ChatMessage chat = ChatMessage.parse("@badge-info=subscriber/14;badges=vip/1,subscriber/12;color=#FF0000;"
                + "display-name=Viewer;first-msg=0;mod=0;room-id=1 :viewer!viewer@viewer.tmi.twitch.tv PRIVMSG #channel :hello there\r\n");
        assertEquals("viewer", chat.getUser());
        assertEquals("hello there", chat.getMessage());
        assertTrue(chat.isVip());
        assertTrue(chat.isSubscriber());
        assertEquals(14, chat.getSubscriberMonths());
        assertFalse(chat.isModerator());
    }

    @Test
    void lineWithoutTagsIsRejected() {
        assertNull(ChatMessage.parse(":viewer!viewer@viewer.tmi.twitch.tv PRIVMSG #channel :hello"));
    }

    @Test
    void chatMessageHoldingItsOwnPlaceholderIsShownInText() {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyRunning) {
        }
        TwitchApi.addRecentChatMessage(ChatMessage.parse("@badges=;display-name=Viewer;mod=0 :viewer!viewer@viewer.tmi.twitch.tv PRIVMSG #channel :try ${twitch-chat0}\r\n"));
        String text = assertTimeoutPreemptively(Duration.ofSeconds(10),
                () -> StateManager.resolvePlaceholders("Chat: ${twitch-chat0}", new StringMap()));
        assertTrue(text.startsWith("Chat: try "));
    }

    @Test
    void viewerQuotingTheLoginFailureNoticeIsChatAndKeepsTheConnection() throws Exception {
        EventSubClientTest.OfflineContainers.active = true;
        TwitchChatClient client = new TwitchChatClient();
        Posted posted = new Posted();
        EventBusHolder.getBus().register(posted);
        try {
            client.handleLine("@badge-info=;badges=;color=#FF0000;display-name=Viewer;first-msg=0;mod=0;room-id=1 "
                    + ":viewer!viewer@viewer.tmi.twitch.tv PRIVMSG #channel :NOTICE * :Login authentication failed\r\n");
            client.shutdown();
        } finally {
            EventBusHolder.getBus().unregister(posted);
        }
        assertEquals(1, posted.count(ChatMessageEvent.class));
        assertEquals(1, posted.count(ChatDisconnectedEvent.class));
    }

    @Test
    void errorFollowedByCloseReportsOneDisconnect() throws Exception {
        EventSubClientTest.OfflineContainers.active = true;
        TwitchChatClient client = new TwitchChatClient();
        Posted posted = new Posted();
        EventBusHolder.getBus().register(posted);
        try {
            client.onError(null, new java.io.IOException("connection reset"));
            client.onClose(null, new CloseReason(CloseReason.CloseCodes.CLOSED_ABNORMALLY, "reset"));
        } finally {
            EventBusHolder.getBus().unregister(posted);
        }
        assertEquals(1, posted.count(ChatDisconnectedEvent.class));
    }
}
