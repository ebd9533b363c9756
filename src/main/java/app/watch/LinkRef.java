/*
 * Named value with an enabled flag that is true unless the three-argument constructor sets it, and
 * whose resolve fills placeholders in the value through StateManager.
 */
package app.watch;

import app.core.model4.StringMap;
import app.util.StateManager;

public class LinkRef {
	private String value;
	private boolean enabled=true;
	private String name;
	public LinkRef(String name,String value) {
		this.value = value;
		this.name =name;
	}
	public LinkRef(String name,String value, boolean enabled) {
		this.value = value;
		this.enabled=enabled;
		this.name =name;
	}
	public String resolve() {
		// No variable map is used here; the cast only picks the StringMap overload for the null
		// argument.
		return StateManager.resolvePlaceholders(value,(StringMap) null);
	}
	public boolean isEnabled() {
		return enabled;
	}
	public String getName() {
		return name;
	}
}
