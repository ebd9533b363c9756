package app.core.model2;

/**
 * The text shown on the button at x, y of a page, with that page's path; enabled is stored but
 * has no getter.
 */
public class PageHasUpdaterEvent {
	private int x;
	private int y;
	private String text;
	private String pagePath;
	private boolean enabled;

	public PageHasUpdaterEvent(int x, int y, String text, String pagePath, boolean enabled) {
		super();
		this.x = x;
		this.y = y;
		this.text = text;
		this.enabled = enabled;
		this.pagePath = pagePath;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public String getText() {
		return text;
	}

	public String getPagePath() {
		return pagePath;
	}

}
