package app.assets;

import org.json.JSONObject;

/**
 * Receives the result of an AssetsFetchThread: the parsed assets list, or an error status.
 */
public interface AssetsCallback {

	void onAssetsLoaded(JSONObject json);

	void onAssetsError(int status);

}
