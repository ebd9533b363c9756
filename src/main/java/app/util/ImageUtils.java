package app.util;

import app.core.controls.AppPaths;
import app.core.log.Logger;
import app.core.theme.ThemeManager;
import app.core.utilities.Pref;
import app.frames.IconPackSelectorFrame;
import app.frames.Messages;
import app.image.adjustment.ImageAdjustment;
import app.main.MainStage;

import com.google.common.hash.HashCode;
import com.google.common.hash.Hashing;
import com.google.common.io.Files;

import java.awt.MouseInfo;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;

import javafx.application.Platform;
import javafx.embed.swing.SwingFXUtils;
import javafx.event.ActionEvent;
import javafx.scene.SnapshotParameters;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.paint.Color;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import javax.imageio.ImageIO;

import net.coobird.thumbnailator.Thumbnails;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class ImageUtils {

    /**
     * Maps a content hash to the file path it was computed from. One path maps to one key, because
     * registerFileHash returns the existing key before hashing again.
     */
    public static HashMap<String, String> pathsByHash = new HashMap<>();

    /*
        Get the extension of an image.
     */
    public static String getImageExtension(String path) {
        // This is a substring test on the whole path, so "a.jpg.png" yields ".jpg". Anything that
        // matches neither test, ".jpeg" included, falls back to ".png".
        if (path.toLowerCase().contains(".jpg")) {
            return ".jpg";
        }
        if (path.toLowerCase().contains(".gif")) {
            return ".gif";
        }
        return ".png";
    }

    /*
        Save image content to the icons folder under a new timestamped file name with the given extension,
        and return that file name.
     */
    public static String saveBase64Image(String content, String ext) {

        String fileName = ("");
        // The 10 ms pause keeps two back-to-back calls from getting the same millisecond
        // timestamp, which would give both the same file name.
        ThreadUtils.sleep(10L);
        // Save the icon as an image and update the image name
        // The file name is the current epoch milliseconds plus ext, for example 1700000000000 +
        // ".png" gives "1700000000000.png".
        fileName = new Date().getTime() + ext;
        File imageFile = new File(AppPaths.getIconsFolder() + File.separator + fileName);

        // Save file from bytes
        try {
            byte[] imageRawData = Base64.getDecoder().decode(content.getBytes());
            ByteArrayInputStream inputStream = new ByteArrayInputStream(imageRawData);

            // Only ".gif", ".png", ".jpg" and ".jpeg" write a file. Any other ext writes nothing
            // but still returns the generated name.
            if (ext.equalsIgnoreCase(".gif")) {
                IOUtils.copy(inputStream, new FileOutputStream(imageFile));
                System.out.println("Create image (gif) from base64 data: " + fileName);
            } else if (ext.equalsIgnoreCase(".png")) {
                // The PNG branch decodes content as Base64, so content must be valid Base64. Bad
                // input throws IllegalArgumentException, which the IOException handler does not
                // catch.
                byte[] imageByteArray = Base64.getDecoder().decode(content.getBytes());
                FileUtils.writeByteArrayToFile(imageFile, imageByteArray);
                System.out.println("Create image (png) from base64 data: " + fileName);
            } else if (ext.equalsIgnoreCase(".jpg") || ext.equalsIgnoreCase(".jpeg")) {
                FileUtils.writeByteArrayToFile(imageFile, imageRawData);
                System.out.println("Create image (jpg) from base64 data: " + fileName);
            }
        } catch (IOException e) {
            System.err.println("Could not create image...");
        }
        // The name is returned even when writing failed, so callers cannot tell from the result
        // whether the file exists.
        return fileName;
    }

    /*
        Create a deep clone of a WritableImage.
     */
    public static Image copyImage(WritableImage image) {
        // The size is truncated to int, and the output has the same dimensions as the input.
        WritableImage newImage = new WritableImage((int) image.getWidth(), (int) image.getHeight());
        for (int x = 0; x < newImage.getWidth(); x++) {
            for (int y = 0; y < newImage.getHeight(); y++) {
                newImage.getPixelWriter().setColor(x, y, image.getPixelReader().getColor(x, y));
            }
        }
        return newImage;
    }

    /*
        Convert a normal Image to a WritableImage.
     */
    public static WritableImage toWritableImage(Image image) {
        // This copies pixels one at a time through PixelReader, so the cost grows with width times
        // height. The source image must be fully loaded or it will have no readable pixels.
        WritableImage newImage = new WritableImage((int) image.getWidth(), (int) image.getHeight());
        for (int x = 0; x < newImage.getWidth(); x++) {
            for (int y = 0; y < newImage.getHeight(); y++) {
                newImage.getPixelWriter().setColor(x, y, image.getPixelReader().getColor(x, y));
            }
        }
        return newImage;
    }

    /*
        Given an image file name, resize the image (and its "ia_" version) into a new timestamped file and
        return the new file name, or an empty string on failure. GIF files are copied without resizing.
     */
    public static String createThumbnail(String fileName) {

        String thumbFileName = "ia_" + fileName;
        String inputFile = AppPaths.getIconsFolder() + File.separator + fileName;
        String thumbInputFile = AppPaths.getIconsFolder() + File.separator + thumbFileName;
        boolean isGIF = false;

        // Get the file extension (generating a new file extension if others than these are used.
        String ext = ".png";
        // The extension comes from a substring test on the full path, in the same way as
        // getImageExtension. A later ".gif" match overrides ".jpg".
        if (inputFile.toLowerCase().contains(".jpg")) {
            ext = ".jpg";
        }
        if (inputFile.toLowerCase().contains(".gif")) {
            ext = ".gif";
            isGIF = true;
        }

        // Both outputs share this one timestamped name, and the second is prefixed with "ia_".
        String imageFile = (new Date().getTime()) + ext;

        File inputImageFile = new File(inputFile);
        File thumbInputImageFile = new File(thumbInputFile);
        boolean success = false;

        if (inputImageFile.exists()) {

            // Set the input and output files
            String file = AppPaths.getIconsFolder() + File.separator + imageFile;

            // Generate the icon resized and thumbnail versions.
            try {

                // Generate the icon (resized version)
                if (!isGIF) {
                    // The image is fit inside 128x128 with its aspect ratio kept, and stored as
                    // ARGB so transparency survives.
                    Thumbnails.of(inputFile).size(128, 128).imageType(BufferedImage.TYPE_INT_ARGB).toFile(file);
                } else {
                    // GIFs are copied as they are, which keeps their animation.
                    Files.copy(inputImageFile, new File(file));
                }
                success = true;
            } catch (IOException e) {
                success = false;
            }
        }
        // The result of this second block overwrites success. If the "ia_" file exists, its
        // outcome alone decides the return value, so a failure in the first block can still return
        // a name.
        if (thumbInputImageFile.exists()) {

            // Set the input and output files
            String file = AppPaths.getIconsFolder() + File.separator + "ia_" + imageFile;

            // Generate the icon resized and thumbnail versions.
            try {

                // Generate the icon (resized version)
                if (!isGIF) {
                    Thumbnails.of(thumbInputFile).size(128, 128).imageType(BufferedImage.TYPE_INT_ARGB).toFile(file);

                } else {
                    Files.copy(thumbInputImageFile, new File(file));
                }
                success = true;
            } catch (IOException e) {
                success = false;
            }
        }
        // An empty string is returned when no source file existed or the deciding step failed.
        if (!success) {
            return "";
        }
        return imageFile;
    }

    /*
        Given a filename, search the icons folder for it, and return it's full path or an empty string.
     */
    public static String findIconFile(String imageName) {
        String fileName;

        // Get the icon file.
        fileName = AppPaths.getIconsFolder() + File.separator + "ia_" + imageName;
        // The "ia_" variant is checked first, so it wins when both files exist.
        if (new File(fileName).exists()) {
            return fileName;
        }
        fileName = AppPaths.getIconsFolder() + File.separator + imageName;
        if (new File(fileName).exists()) {
            return fileName;
        }
        return "";
    }

    public static void doNothing(int cur, int total, String taskName) {
    }

    /*
       Gets a file path from either:
           1) Let the user choose the image from file.
           2) Let the user choose one icon from the icon packs


           The provided ImageResultCallback will be called with the image path as soon as it is obtained.  An empty
           string signals the user aborted the process.
    */
    public static void showImageSourceMenu(ImageResultCallback callback, Stage parentStage) {
        ContextMenu contextMenu;

        // Instantiate the context menu
        contextMenu = new ContextMenu();
        contextMenu.getStyleClass().add("GenericContextMenu");
        contextMenu.setStyle(ThemeManager.getInstance().getPaletteDescription());

        // customize menu
        MenuItem menuItem = new MenuItem();
        menuItem.setText(Messages.getMessage("TouchObjectFrame.MenuItem_from_file"));
        // Choosing a file remembers its folder for next time and returns the absolute path.
        // Cancelling the dialog reports "" to the callback.
        menuItem.setOnAction((ActionEvent e) -> {

            // Get path to the default icon directory
            String lastPath = Pref.getInstance().getLastPathIcon();

            // Create file chooser to open files.
            FileChooser fileChooser = new FileChooser();
            fileChooser.setTitle(Messages.getMessage("TouchObjectFrame.open_file_image_title"));
            fileChooser.getExtensionFilters().addAll(
                    new FileChooser.ExtensionFilter(
                            Messages.getMessage("TouchObjectFrame.open_file_image_title"),
                            "*.jpg", "*.png"
                    )
            );

            // Set the current directory.
            File check = new File(lastPath);
            if (check.exists()) {
                fileChooser.setInitialDirectory(check);
            }

            //Show open file dialog
            File file = fileChooser.showOpenDialog(MainStage.instance);
            if (file != null) {

                // Read the path
                String path = file.getParent();
                Pref.getInstance().setLastPathIcon(path);

                // Set result.
                if (callback != null) {
                    callback.onResult(file.getAbsolutePath());
                }
            } else if (callback != null) {
                callback.onResult("");
            }
        });
        contextMenu.getItems().add(menuItem);

        // customize menu
        menuItem = new MenuItem();
        menuItem.setText(Messages.getMessage("TouchObjectFrame.MenuItem_from_icon_pack"));
        menuItem.setOnAction((ActionEvent e) -> {

            // Open icon pack dlg and get the result as call back
            (new IconPackSelectorFrame((String path) -> {
                // The icon pack selector's path goes to the callback unchanged.
                if (callback != null) {
                    callback.onResult(path);
                }
            })).show();
        });
        contextMenu.getItems().add(menuItem);

        // Show ContextMenu
        contextMenu.show(parentStage,
                MouseInfo.getPointerInfo().getLocation().x,
                MouseInfo.getPointerInfo().getLocation().y);

    }

    /*
        Applies edits to icon. The edits are provided in the edits List object.
     */
    public static void applyIconEdits(
            ImageCallback callback,
            String src,
            String target,
            ArrayList<ImageAdjustment> edits
    ) {

        // Load original image from src
        Image sourceImage = new Image((new File(src)).toURI().toString());

        // An icon that cannot be loaded has no size and nothing to edit.
        if (sourceImage.getWidth() < 1 || sourceImage.getHeight() < 1) {
            return;
        }

        // create a resulting image buffer
        WritableImage resultingImage = new WritableImage((int) sourceImage.getWidth(), (int) sourceImage.getHeight());
        WritableImage withEffects = ImageUtils.toWritableImage(sourceImage);

        // Iterate through all the applicable edits, in other that they appear in the list, from top to bottom
        for (ImageAdjustment edit : edits) {
            // Edits run in list order and modify withEffects in place. Each one also receives the
            // untouched source.
            edit.apply(withEffects, sourceImage);
        }

        // On the FX thread, take a snapshot of the edited image and write it to the target as PNG.
        Platform.runLater(() -> {
            // Create the ImageView node
            ImageView view = new ImageView();
            view.setImage(withEffects);

            // set parameters
            SnapshotParameters parameters = new SnapshotParameters();
            // A transparent fill keeps the icon's alpha in the snapshot.
            parameters.setFill(Color.web("transparent"));

            // take the snapshot
            WritableImage snapshot = view.snapshot(parameters, null);

            try {

                // Write the resulting image to the new file.
                ImageIO.write(SwingFXUtils.fromFXImage(snapshot, null), "png", new File(target));
            } catch (IOException e) {
                Logger.getInstance().logError("Icon Editor", "Could not save the edits on the image. Please restart Deck Studio fully and try again.");
            }

            // Done
            if (callback != null) {
                // onComplete fires even when writing failed. The failure only shows up in the log.
                callback.onImageReady();
            }
        });
    }

    /*
        Write an Image to file, using the provided format.
     */
    public static boolean writeImageToFile(Image img, File file, String format) {

        try {
            // Null, errored and unconvertible images all return false after logging, and nothing
            // is thrown to the caller.
            if (img == null) {
                Logger.getInstance().logError("System", "Writing image to file failed because input Image is null");

                return false;
            }

            if (img.isError()) {
                Logger.getInstance().logError("System", "Writing image to file failed because input Image is in error");

                return false;
            }

            // Convert JavaFX's Image to AWT BufferedImage via SwingFXUtils
            java.awt.image.BufferedImage bImg = SwingFXUtils.fromFXImage(img, null);

            if (bImg == null) {
                Logger.getInstance().logError("System", "Writing image to file failed because converted BufImage is null");

                return false;
            }

            // Write a Buffered/Java Image into File
            return ImageIO.write(bImg, format, file);

        } catch (java.io.IOException ex) {
            System.err.println("imageToFile failed (IO): " + ex.getMessage());
        } catch (Exception ex) {
            System.err.println("imageToFile failed (General): " + ex.getMessage());
        }

        return false;
    }

    /*
        Return the hash registered for the given path, or hash the file and register it. Returns an empty
        string if the file could not be read.
     */
    public static String registerFileHash(String path) {

        // First scan through existing hashed paths
        for (String key: pathsByHash.keySet()) {

            // Does the provided path match the existing file path?
            if(pathsByHash.get(key).equalsIgnoreCase(path)) {

                // Return the existing key
                return key;
            }
        }

        // Not registered yet, so hash the file's bytes and store the hash<->path mapping
        File f = new File(path);
        try {

            // Read the file bytes
            byte[] imageBytes = FileUtils.readFileToByteArray(f);
            // A 128-bit murmur3 hash, rendered as 32 hex characters.
            HashCode hash = Hashing.murmur3_128().newHasher().putBytes(imageBytes).hash();
            // Two files with identical bytes get the same key, and the later path replaces the
            // earlier one.
            pathsByHash.put(hash.toString(), path);

            // Return the newly created key
            return hash.toString();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Default return
        return "";
    }

    /*
        Given a hash, find the path to that file.  If the hash is not registered, return an empty File.
     */
    public static File getFileByHash(String hash) {
        String path = ImageUtils.pathsByHash.get(hash);
        if(path != null && !path.isBlank()) {
            return new File(path);
        }
        // An unknown or blank hash gives File(""), never null. Callers should check exists().
        return new File("");
    }

    /*
        Apply a color tint to an image.  The opacity is preserved.
     */
    public static WritableImage tintImage(Image source, Color tint) {
        WritableImage resultingImage = new WritableImage((int) source.getWidth(), (int) source.getHeight());
        for(int x = 0; x < resultingImage.getWidth(); x++) {
            for (int y = 0; y < resultingImage.getHeight(); y++) {
                // Only alpha is taken from the source. Every pixel gets the tint's RGB, so the
                // result is a solid silhouette of the tint color.
                double opacity = source.getPixelReader().getColor(x, y).getOpacity();
                // Channels are scaled from 0–1 to 0–255 and truncated, for example 0.5 becomes
                // 127.
                int r = (int) (tint.getRed() * 255);
                int g = (int) (tint.getGreen() * 255);
                int b = (int) (tint.getBlue() * 255);
                resultingImage.getPixelWriter().setColor(x, y, Color.rgb(r, g, b, opacity));
            }
        }
        return resultingImage;
    }

    /*
        Download an image and write the content to the provided target.
     */
    public static boolean downloadImage(String imageUrl, File target) {

            // Write to file
            try {
                URL url = new URL(imageUrl);

                 // The output format is chosen from the target's name, such as "png". ImageIO.read
                 // returns null for an unrecognised image, and write then throws, which the
                 // generic catch turns into false.
                 ImageIO.write(
                         ImageIO.read(url),
                         getImageExtension(target.getAbsolutePath()).replace(".", ""),
                         target
                 );
                // Success is judged only by the target existing afterwards, so a file left over
                // from before also counts.
                if (target.exists()) {
                    return true;
                }
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            return false;
        }
}
