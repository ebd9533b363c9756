package app.core.model4;

import java.io.File;

/**
 * Raw Comparable; compareTo throws ClassCastException for anything not a PluginInfo.
 */
public class PluginInfo implements Comparable {

	public String name = "";
	public String author = "";
	public String link = "";
	public String backgroundColor = "";
	
	public File file = null;
	public String notes = "";
	public int index = -1;

	public PluginInfo(String nameOfPlugin, String authorName, String linkInfoInPlugin, String colorOfListEntry) {
		name = nameOfPlugin;
		author = authorName;
		link = linkInfoInPlugin;
		backgroundColor = colorOfListEntry;
	}
	
	/**
	 * Missing properties fall back to defaults; name falls back to the folder holding the info
	 * file.
	 */
	public static PluginInfo load(File infoFile) {
		PropertyFile pluginInfo = new PropertyFile(infoFile);
		String pluginListName = pluginInfo.readProperty("name", infoFile.getParentFile().getName());
		String pluginAuthor = pluginInfo.readProperty("author", "Provided by epic unknown person");
		String pluginLink = pluginInfo.readProperty("link", "https://www.deckpanel.example");
		// A doubled "##" is collapsed to "#"; a blank value falls back to black.
		String pluginColor = pluginInfo.readProperty("bgcolor", "#000000").replace("##", "#");
		if (pluginColor.isBlank()) { pluginColor = "#000000"; }
		
		PluginInfo newPluginInfo = new PluginInfo(pluginListName, pluginAuthor, pluginLink, pluginColor);
		newPluginInfo.setFile(infoFile);
		return newPluginInfo;
	}

	/**
	 * Compares to another plug on based on the name, it ignores
	 * lower and upper values and compares them equals.
	 * <br><br>
	 * Returns a standard compared indicator. If returned value is negative,
	 * then this plugin should be first in a sorted list. If positiv, then
	 * this plugin is comes after the compared plugin in a sorted list. If 0
	 * the plugin names are euqal.
	 * @param infoToCompareWith - Plugin to compare with
	 */
	public int compareByName(PluginInfo infoToCompareWith) {
		String nameA = this.name.toLowerCase();
		String nameB = infoToCompareWith.name.toLowerCase();
	    return nameA.compareTo(nameB);
	}

	/**
	 * Computed once from the parent folder's entry count minus one, then cached; a null listFiles
	 * result throws.
	 */
	public int getIndex() {
		if (index < 0 && file != null) {
			// calculate index from file list
			index = file.getParentFile().listFiles().length - 1;
		}
		return index;
	}

	public File getFile() {
		return file;
	}

	public void setFile(File file) {
		this.file = file;
	}

	@Override
	public int compareTo(Object comparedPluginInfo) {
	    return compareByName((PluginInfo)comparedPluginInfo);
	}

}
