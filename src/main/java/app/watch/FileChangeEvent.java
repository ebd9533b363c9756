/*
 * Config that keeps the File it was built with and labels itself ON_FILE_CHANGE in its
 * constructor.
 */
package app.watch;

import app.core.config.Config;

import java.io.File;

public class FileChangeEvent extends Config {
	private File file;
	public FileChangeEvent(File file) {
		
		this.file=file;
		setLabel("ON_FILE_CHANGE");
	}
	public File getFile() {
		return file;
	}
}
