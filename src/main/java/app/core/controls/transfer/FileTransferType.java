package app.core.controls.transfer;

/**
 * Destinations of a file sent to the devices.
 */
public class FileTransferType {

	public static final int BUTTON_IMAGE = 1;
}
