/*
 * Labels itself as a chat message event, keeps the chat message, and stores the given StringMap in
 * the inherited info field.
 */
package app.twitch.event2;

import app.core.config.Config;
import app.core.model4.StringMap;
import app.twitch.ChatMessage;

public class ChatMessageEvent extends Config
{
	private ChatMessage message;
	
	public ChatMessageEvent(ChatMessage message, StringMap info)
	{
		super.setLabel("ON_TWITCH_CHAT_MESSAGE_EVENT");
		this.message = message;
		this.info = info;
	}

	public ChatMessage getMessage()
	{
		return message;
	}
}
