/*
 * Writes files into a ZIP archive: open creates the output streams, addFile, addFiles and addJson
 * append entries, and close finishes the archive. The opened flag gates every add, so calls made
 * before a successful open only print a message. Failures are logged rather than thrown, so
 * callers get no error signal.
 */
package app.core.model4;

import app.core.controls.AppPaths;
import app.core.log.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

public class PageExporter {

	private boolean opened = false;
	private File outputFile = null;

	private FileOutputStream fileStream;
	private ZipOutputStream zipStream;


	public PageExporter (File exportFile) {
		outputFile = exportFile;
		opened = false;
	}

	/**
	 * If the file cannot be created, opened stays false and every later add is refused.
	 */
	public void open() {
		try {
			fileStream = new FileOutputStream(outputFile);
			zipStream = new ZipOutputStream(fileStream);
			opened = true;
		} catch (Exception e) {
			Logger.getInstance().logError("Page Export", "");
		}
	}

	public void addFile(File fileToAdd, String pathInCompression) {
		if (!opened) {
			System.err.println("Compression file is not opened yet.");
			return;
		}
		try {
			if (fileToAdd!=null && fileToAdd.exists()) {
				FileInputStream inputStream = new FileInputStream(fileToAdd);
				String pathInZip = fileToAdd.getName();
				// With a non-blank folder such as images, a file a.png is stored as images joined
				// to a.png by File.separator; a blank folder keeps the bare name.
				if (!pathInCompression.isBlank()) {
					pathInZip = pathInCompression + File.separator + fileToAdd.getName();
				}
				ZipEntry entry = new ZipEntry(pathInZip);
				zipStream.putNextEntry(entry);
				byte[] data = new byte[1024];
				int bytesread = 0;
				// read returns -1 at end of file, ending the loop; each chunk of up to 1024 bytes
				// is written as read.
				while ((bytesread = inputStream.read(data)) >= 0) {
					zipStream.write(data, 0, bytesread);
				}
				zipStream.closeEntry();
				inputStream.close();
				Thread.sleep(10);
			}
		} catch (IOException e) {
			if (e instanceof FileNotFoundException) {
				Logger.getInstance().logError("Page Export", "Adding file to page export failed because the file does not exist or cannot access the file..." + fileToAdd.getAbsolutePath());
			} else if (e instanceof ZipException) {
				// Adding two files with the same entry path raises a ZipException whose message
				// contains duplicate; this is logged as info and that entry is skipped.
				if (e.getMessage().contains("duplicate")) {
					Logger.getInstance().logInfo("Page Export", "Duplicate reference of file, will not be added a second time..." + fileToAdd.getAbsolutePath());
				} else {
					Logger.getInstance().logError("Page Export", "Packing error for " + fileToAdd.getAbsolutePath() + " - " + e.getMessage());
				}
			} else {
				Logger.getInstance().logError("Page Export", "Adding file to page export failed: " + e.getMessage());
			}
		} catch (InterruptedException e) {
			// an interrupted pause is ignored
		}
	}

	public void addJson(String addToCacheFolderAndAddFileName, JSONObject dataToWriteIntoFile) {
		if (!opened) {
			System.err.println("Compression file is not opened yet.");
			return;
		}

		try {
			// The JSON is first written to the cache folder, and the entry keeps this file name at
			// the archive root.
			File tempFile = new File(AppPaths.getCacheFolder() + File.separator + addToCacheFolderAndAddFileName);
			FileUtils.writeStringToFile(tempFile, dataToWriteIntoFile.toString(), "UTF-8");
			addFile(tempFile, "");
		} catch (IOException e) {
			e.printStackTrace();
			Logger.getInstance().logError("System", "Failed adding json to compression file. Exception: " + e.getMessage());
		}
	}

	public void addFiles(ArrayList<File> filesToAdd, String pathInCompression) {
		if (!opened) {
			System.err.println("Compression file is not opened yet.");
			return;
		}

		for (File file : filesToAdd) {
			addFile(file, pathInCompression);
		}
	}

	public void close() {
		try{
			// Closing the ZipOutputStream writes the archive directory and also closes the file
			// stream; without a successful open this fails and is logged.
			zipStream.close();
		} catch (Exception e) {
			Logger.getInstance().logError("Page Export", "Could not close the export file: " + e.getMessage());
		}
	}

}
