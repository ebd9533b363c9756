/*
 * Fetches the asset list on its own thread and reports the result through the callback, so both
 * callback methods run on this thread rather than the FX thread. A reply with statusCode 0 is
 * passed on whole, and any other code is reported as it is.
 */
package app.assets;

import app.core.log.Logger;
import app.util.HttpRequests;

import org.json.JSONObject;

public class AssetsFetchThread extends Thread {
    private String assetsUrl;
    private AssetsCallback callback;

    public AssetsFetchThread(String assetsUrl, AssetsCallback callback) {
        this.assetsUrl = assetsUrl;
        this.callback = callback;
    }

    @Override
    public void run() {
        String result = HttpRequests.httpGetSimple(assetsUrl);
        try {
            System.err.println(result);
            JSONObject data = new JSONObject(result);
            // Codes made up here are 99 when the reply has no statusCode, and 98 when anything
            // inside the try throws, such as a body that is not a JSON object.
            if (data.has("statusCode")) {
                int statusCode = data.getInt("statusCode");
                if (statusCode == 0)
                    callback.onAssetsLoaded(data);
                else
                    callback.onAssetsError(statusCode);
            } else {
                if (callback != null)
                    callback.onAssetsError(99);
            }
        } catch (Exception e) {
            if (callback != null){
                Logger.getInstance().logInfo("Asset Gallery", "Failed to parse the assets value: " + e.getMessage());
                callback.onAssetsError(98);
            }
        }
    }
}
