package app.plugin;

import java.io.File;

import org.json.JSONObject;

import app.core.controls.AppPaths;

public class PageLink {

	private String id = "";
	private String name = "";
	private String imagePath = "";

	public PageLink(String id, String name, String iconPath) {
		this.id = id;
		this.name = name;
		imagePath = iconPath;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getImagePath() {
		return imagePath;
	}

	/**
	 * Missing fields default to "". "imagepath" is preferred over "iconRelativePath".
	 * %TP_PLUGIN_FOLDER% is replaced by the plugins folder plus a separator:
	 * "%TP_PLUGIN_FOLDER%p/i.png" becomes pluginsFolder + separator + "p/i.png".
	 */
	public static PageLink fromJson(JSONObject obj) {

		String id = obj.optString("id", "");
		String name = obj.optString("name", "");
		String rawPath = obj.optString("imagepath", "");

		if (rawPath == null || rawPath.isBlank()) {
			rawPath = obj.optString("iconRelativePath", "");
		}

		String path = rawPath.replace("%TP_PLUGIN_FOLDER%", AppPaths.getPluginsFolder() + File.separator);

		return new PageLink(id, name, path);
	}
}
