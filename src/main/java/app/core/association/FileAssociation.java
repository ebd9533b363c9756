/*
 * Holds a file path together with its FileType; both are set in the constructor and only read
 * afterwards.
 */
package app.core.association;

public class FileAssociation {

	private FileType type;
	private String path;
	
	public FileAssociation(String path, FileType type) {
		this.path = path;
		this.type = type;
	}

	public FileType getType() {
		return type;
	}

	public String getPath() {
		return path;
	}
	
}
