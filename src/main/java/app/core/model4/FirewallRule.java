/*
 * Reads a firewall rule from text whose lines end in CRLF, mapping its enabled, profiles, protocol
 * and action fields to a flag and two codes, and renders them back as a short description. Profile
 * codes are 0 unknown, 1 private and 2 public; protocol codes are 0 unknown, 1 TCP and 2 UDP.
 */
package app.core.model4;

public class FirewallRule {

	private boolean enabled = false;
	private int protocol = 0;
	private int profile = 0;
	
	public boolean isEnabled() {
		return enabled;
	}
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	public int getProtocol() {
		return protocol;
	}
	public void setProtocol(int protocol) {
		this.protocol = protocol;
	}
	public int getProfile() {
		return profile;
	}
	public void setProfile(int profile) {
		this.profile = profile;
	}
	
	public static FirewallRule parse(String ruleToParse) {
		FirewallRule returnRule = new FirewallRule();
		
		// Each value is taken from ten characters past the start of its field name up to the next
		// CRLF and then trimmed; if no CRLF follows, indexOf returns -1 and substring throws.
		int index = ruleToParse.indexOf("enabled");
		String substring = ruleToParse.substring(index+10, ruleToParse.indexOf("\r\n", index)).trim();
		if (substring.equalsIgnoreCase("yes")) {
			returnRule.setEnabled(true);
		}
		
		index = ruleToParse.indexOf("profiles");
		substring = ruleToParse.substring(index+10, ruleToParse.indexOf("\r\n", index));
		if (substring.trim().equalsIgnoreCase("public")) {
			returnRule.setProfile(2);
		} else if (substring.trim().equalsIgnoreCase("private")) {
			returnRule.setProfile(1);
		} else {
			returnRule.setProfile(0);
		}
		
		index = ruleToParse.indexOf("protocol");
		substring = ruleToParse.substring(index+10, ruleToParse.indexOf("\r\n", index));
		if (substring.trim().equalsIgnoreCase("udp")) {
			returnRule.setProtocol(2);
		} else if (substring.trim().equalsIgnoreCase("tcp")) {
			returnRule.setProtocol(1);
		} else {
			returnRule.setProtocol(0);
		}
		
		// A block action overrides the enabled flag, so a rule with enabled yes and action block
		// ends up disabled.
		index = ruleToParse.indexOf("action");
		substring = ruleToParse.substring(index+10, ruleToParse.indexOf("\r\n", index)).trim();
		if (substring.equalsIgnoreCase("block")) {
			returnRule.setEnabled(false);
		}
		
		return returnRule;
	}
	
	@Override
	public String toString() {
		String returnString = "";
		if (profile == 1) {
			returnString += "Private ";
		} 
		if (profile == 2) {
			returnString += "Public ";
		} 
		if (profile == 0) {
			returnString += "Unkown profile ";
		} 
		
		if (protocol == 1) {
			returnString += "TCP ";
		}
		
		if (protocol == 2) {
			returnString += "UDP ";
		}
		
		if (protocol == 0) {
			returnString += "Unkown protocol ";
		}
		
		if (enabled) {
			returnString += "is Enabled";
		} else {
			returnString += "is DISABLED ";
		}
		return returnString;
	}
}
