/*
 * Builds one card of the asset gallery as a 714-wide row. The row holds the preview image, a
 * column with name, author and description, and a column with the action buttons and the download
 * count. The preview prefers the promo image: it is read from the cache folder when a file of that
 * name exists. Otherwise it is fetched from the remote image service while a background thread
 * saves a copy into the cache for later cards. The install button hands the click to
 * InstallButtonHandler, which calls back into showDownloadDialog. Type 3 entries also get a
 * support button. dispose empties the card.
 */
package app.assets;

import app.core.controls.AppPaths;
import app.core.log.Logger;
import app.frames.Messages;
import app.util.ImageCache;
import app.util.ImageUtils;
import app.util.StageControls;

import java.io.File;
import java.net.URL;

import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import javax.imageio.ImageIO;

/**
 * An entry view for a single asset
 */
public class AssetItemView extends StackPane {
    /**
     * Fit width of the preview and also the width requested when decoding it. The height of 0 lets
     * the image keep its aspect ratio.
     */
    private final int imageWidth = 200;
    private final int wrapWidth = 300;
    private final int buttonWidth = 150;
    private final int padding = 16;
    private final int spacing = 10;
    private final int margin = 10;
    private ImageView imageView = null;

    public AssetItemView(AssetData data) {
        HBox container = new HBox();
        // Sets this card's margin as a VBox child, which takes effect only when the parent
        // container is a VBox.
        VBox.setMargin(this, new Insets(margin, margin, margin, margin));
        container.setStyle("-fx-background-color: #444444;" +
                "-fx-padding: " + padding + "px " + padding + "px " + padding + "px " + padding + "px;" +
                "-fx-background-radius: " + 10 + "px;");
        imageView = new ImageView();
        imageView.setFitWidth(imageWidth);
        imageView.setCache(false);
        imageView.setStyle("-fx-background-radius: " + 10 + "px;");
        boolean promoImageSet = false;
        if (data.getPromoImageUrl() != null && !data.getPromoImageUrl().isBlank()) {
            // The cache file name comes from getPromoFileName, so this disk lookup and the
            // background save below use the same path.
            File promoImage = new File(AppPaths.getCacheFolder() + File.separator + data.getPromoFileName());
            if (promoImage.exists()) {
                // The arguments are requested width 200, height 0, preserve ratio, smooth scaling
                // and background loading, so the constructor returns before the pixels arrive.
                Image img = new Image(promoImage.toURI().toString(), imageWidth, 0, true, true, true);
                imageView.setImage(img);
                promoImageSet = true;
            } else {
                String imageUrl = "https://www.vendor-site.example/showImage.php?path=" + data.getPromoFileName();
                Image img = new Image(imageUrl, imageWidth, 0, true, true, true);
                // Load failures are only printed to stderr. Because promoImageSet is already true,
                // the plain image URL below is not tried as a fallback.
                img.errorProperty().addListener(observable -> {
                    System.err.println("Error Loading Image " + img.getUrl());
                    img.getException().printStackTrace();
                });
                imageView.setImage(img);
                promoImageSet = true;
                // Cache the promo image locally in the background
                new Thread(() -> {
                    try {
                        // Runs off the FX thread and downloads the image a second time through
                        // ImageIO. The cache folder is created first so the write has a target.
                        // The format name is the extension without its dot, so ".png" gives "png".
                        // Any failure, including a read that returns null, is only logged, and the
                        // next card for this asset fetches remotely again.
                        new File(AppPaths.getCacheFolder()).mkdirs();
                        URL url = new URL(imageUrl);
                        ImageIO.write(ImageIO.read(url), ImageUtils.getImageExtension(data.getPromoFileName()).replace(".", ""), new File(AppPaths.getCacheFolder() + File.separator + data.getPromoFileName()));
                    } catch (Exception e) {
                        Logger.getInstance().logError("Asset Gallery", "Could not save asset image file: " + e.getMessage());
                    }
                }).start();
            }
        }
        // The plain image URL is used only when no promo URL was given at all, and it is loaded
        // without caching.
        if (!promoImageSet && data.getImageUrl() != null && !data.getImageUrl().isBlank()) {
            Image img = new Image(data.getImageUrl(), imageWidth, 0, true, true, true);
            imageView.setImage(img);
        }
        container.getChildren().add(imageView);

        // Now the middle label
        VBox labels = new VBox();
        Label title = new Label(data.getName());
        title.setStyle("-fx-text-fill: #82abff;-fx-font-size: 18px;-fx-font-family: 'Poppins';");
        VBox.setMargin(title, new Insets(0, 0, 0, spacing));
        // The author may contain the encoded "&amp;" form, which is shown here as a plain
        // ampersand.
        Label author = new Label("by " + data.getAuthor().replace("&amp;", "&"));
        author.setStyle("-fx-text-fill: white;-fx-font-size: 11px;-fx-font-family: 'Poppins';");
        VBox.setMargin(author, new Insets(0, 0, 0, spacing));
        Label description = new Label(data.getDescription());
        description.setStyle("-fx-text-fill: white;-fx-font-family: 'Poppins';");
        description.setWrapText(true);
        VBox.setMargin(description, new Insets(spacing, spacing, spacing, spacing));
        StageControls.setControlWidth(description, wrapWidth);
        labels.getChildren().addAll(title, author, description);
        container.getChildren().add(labels);

        VBox buttons = new VBox();
        String installText = Messages.getMessage("AssetItemView.label_install");
        // type 3 entries are plugins
        if (data.getType() == 3)
            installText = Messages.getMessage("General.more_info");
        Button install = new Button(installText);
        install.setStyle("-fx-pref-height: 36px;" +
                "-fx-background-color: #4682b4;" +
                "-fx-background-radius: 6;" +
                "-fx-text-fill: #ffffff;" +
                "-fx-font-family: 'Poppins';" +
                "-fx-font-size:14px;");
        // The handler keeps this view so it can call showDownloadDialog after the user confirms.
        install.setOnAction(new InstallButtonHandler(this, data));
        StageControls.setControlWidth(install, buttonWidth);
        buttons.getChildren().add(install);
        // Only type 3 entries get a support button, placed below the first with a top gap.
        if (data.getType() == 3) {
            Button support = new Button(Messages.getMessage("General.get_support"));
            support.setStyle("-fx-pref-height: 36px;" +
                    "-fx-background-color: #4682b4;" +
                    "-fx-background-radius: 6;" +
                    "-fx-text-fill: #ffffff;" +
                    "-fx-font-family: 'Poppins';" +
                    "-fx-font-size:14px;");
            support.setOnAction(new SupportButtonHandler(this, data));
            StageControls.setControlWidth(support, buttonWidth);
            buttons.getChildren().add(support);
            VBox.setMargin(support, new Insets(spacing, 0, 0, 0));
        }
        Label downloads = new Label("Downloads: " + data.getDownloads());
        downloads.setStyle("-fx-text-fill: white;-fx-font-size: 14px;-fx-font-family: 'Poppins';");
        VBox.setMargin(downloads, new Insets(spacing, 0, 0, spacing));
        buttons.getChildren().add(downloads);
        container.getChildren().add(buttons);
        StageControls.setPaneWidth(container, 714);
        getChildren().add(container);
    }

    /**
     * Opens the install dialog for a confirmed download. InstallButtonHandler passes the file URL,
     * the name, the size and the id already converted to a string.
     */
    protected void showDownloadDialog(String url, String name, long fileSize, String assetId) {
        AssetInstallDialog dlg = new AssetInstallDialog(url, name, fileSize, assetId);
        dlg.show();
    }

    public void dispose() {
        // The view ends with no image and the card with no children. Nothing in this class
        // rebuilds them, so a disposed card stays blank.
        imageView.setImage(ImageCache.getInstance().getWhitePixel());
        imageView.setImage(null);
        getChildren().clear();
    }
}
