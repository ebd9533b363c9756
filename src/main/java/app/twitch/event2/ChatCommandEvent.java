package app.twitch.event2;

import app.core.config.Config;
import app.twitch.event.TwitchWhisperEvent;

/**
 * Event object for a chat command; its label is taken from TwitchWhisperEvent.actionType.
 */
public class ChatCommandEvent extends Config
{
	private String command;
	private String args;
	
	public ChatCommandEvent(String command, String args)
	{
		this.command = command;
		this.args = args;
		
		setLabel(TwitchWhisperEvent.actionType);
	}

	public String getCommand()
	{
		return command;
	}
}
