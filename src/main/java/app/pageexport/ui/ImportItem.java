package app.pageexport.ui;

/**
 * One row in the import tree; type 99 marks a section header whose value holds the item count.
 */
public class ImportItem {

	private String name = "Import Object";
	private int type = 0;
	private int choice = 0;
	private Object value = null;
	private Object extra = null;
	private boolean enabled = true;
	
	
	public ImportItem() {
		
	}


	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}


	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}


	/**
	 * @return the type
	 */
	public int getType() {
		return type;
	}


	/**
	 * @param type the type to set
	 */
	public void setType(int type) {
		this.type = type;
	}


	/**
	 * @return the choice
	 */
	public int getChoice() {
		return choice;
	}


	/**
	 * @param choice the choice to set
	 */
	public void setChoice(int choice) {
		this.choice = choice;
	}


	/**
	 * @return the value
	 */
	public Object getValue() {
		return value;
	}


	/**
	 * @param value the value to set
	 */
	public void setValue(Object value) {
		this.value = value;
	}


	/**
	 * @return the extra
	 */
	public Object getExtra() {
		return extra;
	}


	/**
	 * @param extra the extra to set
	 */
	public void setExtra(Object extra) {
		this.extra = extra;
	}


	/**
	 * @return the enabled
	 */
	public boolean isEnabled() {
		return enabled;
	}


	/**
	 * @param enabled the enabled to set
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
	
	/**
	 * Drops the asset folder prefix from the name, for both backslash and slash separators, e.g.
	 * "externalImages/logo.png" becomes "logo.png".
	 */
	public void stripFolderPrefixes() {
		// Each prefix is removed wherever it occurs in the name, not just at the start.
		name = name
				.replace("externalImages\\", "")
				.replace("externalAudio\\", "")
				.replace("externalTexts\\", "")
				.replace("externalScripts\\", "")
				.replace("externalImages/", "")
				.replace("externalAudio/", "")
				.replace("externalTexts/", "")
				.replace("externalScripts/", "")
				.replace("misc/", "")
				.replace("misc\\", "")
				; 
	}

}
