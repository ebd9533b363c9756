package app.obs.events;

/**
 * Asks for the output of an OBS source to be sent as the icon of the button at (x, y) on a page.
 * ObsVideoUpdaterThread reads the OBS source as getSceneName, the page as getSourceName and the
 * position as getWidth/getHeight.
 */
public class ObsVideoListenerAddEvent {

	private int x;
	private int y;
	private String obsSource;
	private long intervalMs;
	private int quality;
	private String pagePath;

	public ObsVideoListenerAddEvent(int x, int y, String obsSource, long intervalMs, int quality, String pagePath) {
		this.x = x;
		this.y = y;
		this.obsSource = obsSource;
		this.intervalMs = intervalMs;
		this.quality = quality;
		this.pagePath = pagePath;
	}

	public int getWidth() {
		return x;
	}

	public int getHeight() {
		return y;
	}

	public String getSceneName() {
		return obsSource;
	}

	public String getSourceName() {
		return pagePath;
	}

	public long getIntervalMs() {
		return intervalMs;
	}

	public int getQuality() {
		return quality;
	}
}
