package app.core.model2;

/**
 * A button position x, y on the page with the given path; -1 x and y are only field defaults,
 * since the constructor always overwrites them.
 */
public class RemoveTrackersEvent {
	private int x = -1;
	private int y = -1;
	private String pagePath = "";

	public RemoveTrackersEvent(int x, int y, String pagePath) {
		super();
		this.x = x;
		this.y = y;
		this.pagePath = pagePath;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public String getPagePath() {
		return pagePath;
	}

}
