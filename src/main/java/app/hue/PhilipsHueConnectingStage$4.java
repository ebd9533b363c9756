package app.hue;

class PhilipsHueConnectingStage$4 implements Runnable {
	final PhilipsHueConnectingStage owner;
	private final String text;

	/**
	 * Runs on the FX thread, queued by setStatus; the last queued text wins.
	 */
	@Override
	public void run() {
		if (owner.statusLabel != null) {
			
			owner.statusLabel.setText(text);
		}
	}

	PhilipsHueConnectingStage$4(PhilipsHueConnectingStage philipshueconnectingstage, String s) {
		owner = philipshueconnectingstage;
		text = s;
	}
}
