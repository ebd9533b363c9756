package app.core.association;

/**
 * File types that can be handed to the app to import, by extension.
 */
public enum FileType {
	TPP("tpp", "Plug-in"),
	TPB("tpb", "Button"),
	TPE("tpe", "Events"),
	TPF("tpf", "Flow"),
	TPI("tpi", "Icon pack"),
	TPZ("tpz", "Page"),
	TPZ2("tpz2", "Page");

	private final String extension;
	private final String label;

	FileType(String extension, String label) {
		this.extension = extension;
		this.label = label;
	}

	/**
	 * True when the path ends with this type's extension, ignoring case.
	 */
	public boolean matches(String path) {
		return path.toLowerCase().endsWith("." + extension);
	}

	public String getKey() {
		return extension;
	}

	public String getLabel() {
		return label;
	}

	public String getExtension() {
		return extension;
	}
}
