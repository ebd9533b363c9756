/*
 * Background thread that every five seconds asks TwitchApi for chatter, viewer, follower and
 * subscriber figures. It writes the resulting numbers into StateSystem as strings. Each update
 * parses its own JSON response and quietly skips that round when the text is not valid JSON, while
 * a missing field is logged as an error. The loop has no exit, so the thread runs until the
 * program ends.
 */
package app.twitch;

import app.core.log.Logger;
import app.core.state.StateSystem;
import app.core.state.values.FollowerCount;
import app.core.state.values.SubscriberCount;
import app.core.state.values.ViewerCount;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StatsPoller extends Thread {
	
	private ArrayList<String> pendingRequests = new ArrayList<String>();
	
	
	public void run() {
		while(true) {
			TwitchApi.updateChatterCount();
			updateViewerCount(TwitchApi.getStreams());
			updateFollowerCount(TwitchApi.getFollowerCount());
			updateSubscriberCount(TwitchApi.getSubscriptions());
			try {
				// The InterruptedException is swallowed, so an interrupt only cuts the current
				// pause short and the loop goes on.
				Thread.sleep(5000);
			}
			catch(InterruptedException x) {}
		}
	}
	
	private void updateViewerCount(final String json) {
		try {
			JSONObject response = new JSONObject(json);
			// A response without "data" leaves the viewer count unchanged and logs nothing.
			if(response.has("data")) {
				JSONArray jsonArray = response.getJSONArray("data");
				// An empty data array also keeps the previous viewer count and logs nothing. Only
				// the first entry is read.
				if(jsonArray.length() > 0) {
					JSONObject info = jsonArray.getJSONObject(0);
					if(info.has("viewer_count")) {
						int viewerCount = info.getInt("viewer_count");
						StateSystem.getInstance().setState(ViewerCount.INSTANCE, "" + viewerCount);
					}
					else {
						Logger.getInstance().logError("Twitch", "Cannot retrieve the viewer count. " +
								"Information is not provided by Twitch context.");
					}
				}
			}
		} catch (JSONException e) {
			// Unparsable JSON or a wrong-typed field ends this update; the state keeps its last
			// value until the next round.
			return;
		}
	}
	
	private void updateFollowerCount(final String json) {
		try {
			JSONObject response = new JSONObject(json);
			// Both the follower and the subscriber responses carry their number in a top-level
			// "total" field.
			if(response.has("total")) {
				int total = response.getInt("total");
				StateSystem.getInstance().setState(FollowerCount.INSTANCE, total + "");
			}
			else {
                Logger.getInstance().logError("Twitch", "Cannot retrieve the follower count. " +
                        "Information is not provided by Twitch context.");
			}
		} catch (JSONException e) {
			return;
		}				
	}

	private void updateSubscriberCount(final String json) {
		try {
			JSONObject response = new JSONObject(json);
			if(response.has("total")) {
				int total = response.getInt("total");
				StateSystem.getInstance().setState(SubscriberCount.INSTANCE, total + "");
			}
			else {
				Logger.getInstance().logError("Twitch", "Cannot retrieve the subscriber count. " +
						"Information is not provided by Twitch context.");
			}
		} catch (JSONException e) {
			return;
		}
	}
}
