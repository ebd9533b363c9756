/*
 * Holds one chat message: its sender, its text, a subscriber month count and role flags. It is
 * built either through the five-argument constructor or by parse from a raw tagged IRC line. parse
 * reads the tag flags by matching substrings, fills the badge flags through parseBadges, then cuts
 * the text after the PRIVMSG command and the sender name between the prefix and "!". Any failure
 * while parsing yields null, never a partly filled object.
 */
package app.twitch;

public class ChatMessage {

	private boolean moderator = false;
	private boolean admin = false;
	private boolean staff = false;
	private boolean broadcaster = false;
	private boolean turbo = false;
	private boolean subscriber = false;
    private boolean vip = false;
    private boolean ambassador = false;
	private boolean firstMessage = false;
	private boolean highlighted = false;
    private int subscriberMonths = 0;

	private String message = "";
	private String user = "";
	private long time = 0;

	public ChatMessage() {
	}

	/**
	 * A message made by the app itself rather than read from the chat.
	 */
	public ChatMessage(String user, String message, long time, int subscriberMonths, boolean firstMessage) {
		this.user = user;
		this.message = message;
		this.time = time;
		this.subscriberMonths = subscriberMonths;
		this.firstMessage = firstMessage;
	}
	
	/**
	 * Returns null when any step throws. For example, a line without "PRIVMSG" gives start = -1,
	 * so substring fails. A line missing the " :" separator or the "!" after the sender fails the
	 * same way.
	 */
	public static ChatMessage parse(String line) {
		ChatMessage message = new ChatMessage(); 
		try {
			int start = line.indexOf("PRIVMSG"); // first part of string to strip
			message.setModerator(line.contains("mod=1;"));
			message.setFirstMessage(line.contains("first-msg=1;"));
			message.setHighlighted(line.contains("msg-id=highlighted-message;"));
			message.parseBadges(line);
			int months = 0;
			if(line.contains("badge-info=subscriber")) {
				int idx = line.indexOf("badge-info=subscriber");
				// Skips the key plus one separator character. For "badge-info=subscriber/14;", idx
				// lands on "1" and idxTo on ";", giving "14".
				idx += "badge-info=subscriber".length() + 1;
				int idxTo = line.indexOf(";", idx);
				
				String m = line.substring(idx, idxTo);
				try {
					months = Integer.parseInt(m);
				}
				catch(Exception x) {
					months = 0;
				}
			}
			message.setSubscriberMonths(months);
			
			String body = line.substring(start);
			// The text starts two characters after the first " :" that follows PRIVMSG, so a ":"
			// inside the chat text itself is kept.
			body = body.substring(body.indexOf(" :") + 2);
            //noinspection RegExpRedundantEscape
            body = body.replaceAll("(\\r|\\n)", "");
			// the sender name sits between the prefix " :" and "!" of the full line
			int user_start = line.indexOf(" :");
			String user = line.substring(user_start + 2, line.indexOf("!", user_start));
			
			message.setMessage(body);
			message.setUser(user);
			return message;
		}
		catch(Exception x) {
			return null;
		}
	}
	
	/**
	 * Reads the comma-separated list between ";badges=" and the next ";". The search starts at idx
	 * + 6, still inside ";badges=", so it finds the semicolon that ends the list. Each flag is set
	 * by contains, so "subscriber/12" sets subscriber, and "founder" also counts as a subscriber.
	 * Flags are only ever set to true here, never cleared. An exception here propagates to parse,
	 * which then returns null.
	 */
	private void parseBadges(String line) {
		int idx = line.indexOf(";badges=");
		int idxTo = line.indexOf(";", idx + 6);
		
		String subLine = line.substring(idx + 8, idxTo);
		String[] badges = subLine.split(",");
		for(String badge : badges) {
			if(badge.trim().contains("subscriber") || badge.trim().contains("founder")) {
				this.subscriber = true;
			}
			if(badge.trim().contains("staff")) {
				this.staff = true;
			}
			if(badge.trim().contains("turbo")) {
				this.turbo = true;
			}
			if(badge.trim().contains("broadcaster")) {
				this.broadcaster = true;
			}
			if(badge.trim().contains("admin")) {
				this.admin = true;
			}
			if(badge.trim().contains("vip")) {
				this.vip = true;
			}
            if(badge.trim().contains("ambassador")) {
                this.ambassador = true;
            }
		}
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}
	
	public boolean isModerator() {
		return this.moderator;
	}
	public void setModerator(boolean moderator) {
		this.moderator = moderator;
	}
	public boolean isSubscriber() {
		return this.subscriber;
	}
	public boolean isStaff() {
		return this.staff;
	}
	public boolean isTurbo() {
		return this.turbo;
	}
	public boolean isBroadcaster() {
		return this.broadcaster;
	}
	public boolean isAdmin() {
		return this.admin;
	}
	public boolean isVip() {
		return this.vip;
	}


	public boolean isFirstMessage() {
		return firstMessage;
	}

	public void setFirstMessage(boolean firstMessage) {
		this.firstMessage = firstMessage;
	}

	public int getSubscriberMonths() {
		return subscriberMonths;
	}

	public void setSubscriberMonths(int subscriberMonths) {
		this.subscriberMonths = subscriberMonths;
	}

    public boolean isAmbassador() {
        return ambassador;
    }

	public boolean isHighlighted() {
		return highlighted;
	}

	public void setHighlighted(boolean highlighted) {
		this.highlighted = highlighted;
	}
}
