/*
 * Runnable that requests a remote counter endpoint with the stage's source id as the id query
 * parameter, then logs the response's first line, or the I/O error's message, to standard error.
 */
package app.pageexport.ui;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

class DownloadCounterTask implements Runnable {

	final PageImportStage stage;

	DownloadCounterTask(PageImportStage stage) {
		this.stage = stage;
	}

	@Override
	public void run() {
		String url = "https://www.panelworks.example/assetsdb/api/update_download_counter.php?id=" + stage.sourceId;
		try {
			BufferedReader data = new BufferedReader(new InputStreamReader(new URL(url).openStream()));
			System.err.println("Downloads counter result: " + data.readLine());
		} catch (IOException e) {
			System.err.println("Downloads counter error: " + e.getMessage());
		}
	}
	
}
