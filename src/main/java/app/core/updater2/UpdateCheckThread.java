/*
 * Checks for a newer version on its own thread: it reads a plain-text reply from the URL built for
 * the running build's channel, takes the first line as the remote version, the second as a
 * changelog link and any further lines as changelog entries, then reports to the listener.
 */
package app.core.updater2;

import app.core.MainJavaFXApp;
import app.core.log.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;

public class UpdateCheckThread extends Thread {
	private UpdateListener l;

	public UpdateCheckThread(UpdateListener l) {
		super();
		this.l = l;
	}

	@Override
	public void run() {
		Version current = Version.parse(MainJavaFXApp.version);
		Version testVersion = null;
		String strChangeLogLink = "";
		String strVersion = "1.0.0.0.0";

		try {
			URL url = UpdateManager.buildUpdateUrl(current.getBuildType());
			BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));

			strVersion = in.readLine();
			strChangeLogLink = in.readLine();
			testVersion = Version.parse(strVersion);

			ArrayList<String> items = new ArrayList<>();
			while (in.ready()) {
				items.add(in.readLine());
			}
			testVersion.setChangelog(items);
		} catch (IOException e) {
			Logger.getInstance().logError("Control Deck Updater", "Could not retrieve remote version. Could not check for new update of Control Deck...");
		}
		// The listener is told even after a failed fetch; without a parsed version, hasUpdate is
		// false.
		if (l != null)
			l.onResult(testVersion != null && testVersion.isNewerThan(current), testVersion, strChangeLogLink);
	}

}
