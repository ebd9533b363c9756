package app.action.handlers;

import app.plugin.PluginAction;
import app.util.ImageCallback;

/**
 * Callback handed to the image edit step: it hears of plugin pushes, clears and the end of the
 * work, which is when the image is ready.
 */
public interface PluginChannel extends ImageCallback {

	void pluginPush(PluginAction action);

	void pluginFinished();

	void pluginClear();

	@Override
	default void onImageReady() {
		pluginFinished();
	}
}
