package app.twitch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Chat lines as the Twitch IRC server sends them, read into the sender, text and roles that the
 * chat client turns into states and events.
 */
class ChatMessageTest {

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
}
