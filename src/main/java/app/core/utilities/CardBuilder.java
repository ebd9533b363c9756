/*
 * Builds a card image by stacking sections from top to bottom in the order they are added. Each
 * add method appends a Section, adds its height to a running total and may widen the card from its
 * 600 px minimum. render then draws every section onto one canvas sized from those totals,
 * advancing a y cursor by each height plus y offset. If the snapshot fails with an unrecognised
 * image loader, renderScaled draws the same sections four times larger and scales the result back
 * down. snapshotPane is a separate static helper that turns a UI pane into an image.
 */
package app.core.utilities;

import app.core.log.Logger;
import app.util.ThreadUtils;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Arrays;

import javafx.embed.swing.SwingFXUtils;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.SnapshotParameters;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.ComboBox;
import javafx.scene.image.Image;
import javafx.scene.image.PixelFormat;
import javafx.scene.image.PixelWriter;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.util.Pair;

@SuppressWarnings("Duplicates")
public class CardBuilder {
    /**
     * Kind codes stored in Section.kind; render and renderScaled compare against them with == to
     * choose how each section is drawn.
     */
    public static int TITLE = 1;
    public static int IMAGE = 2;
    public static int WRITABLE_IMAGE = 3;
    public static int BANNER = 4;
    public static int HEADER = 5;
    public static int SPACER = 6;
    public static int KEY_VALUE = 7;

    /**
     * Drawing order is insertion order, and renderScaled rewrites the heights of these sections in
     * place.
     */
    private ArrayList<Section> sections = new ArrayList<>();
    /**
     * Sum of all section heights plus any y offsets; both renderers add a further 50 px below it.
     */
    private int totalHeight = 0;
    /**
     * Starts at 600 px and only grows, through the Math.max calls in the add methods.
     */
    private int width = 600;

    public CardBuilder addImage(Image image) {
        if (image == null) {
            return this;
        }
        // The card is not widened for a plain image, so any part wider than the card falls outside
        // the canvas and is cut off.
        Section section = new Section(this, IMAGE, image, (int) image.getHeight(), false);
        sections.add(section);
        totalHeight += image.getHeight();
        return this;
    }

    public CardBuilder addWritableImage(WritableImage  image) {
        if (image == null) {
            return this;
        }
        Section section = new Section(this, WRITABLE_IMAGE, image, (int) image.getHeight(), true);
        sections.add(section);
        totalHeight += image.getHeight();
        // The extra 10 px leaves a margin beside the image: a 700 px wide image makes the card 710
        // px wide.
        width = (int) Math.max(width, image.getWidth()+10);
        return this;
    }

    public CardBuilder addWritableImageAt(WritableImage  image, int x, int y) {
        if (image == null) {
            return this;
        }
        Section section = new Section(this, WRITABLE_IMAGE, image, (int) image.getHeight(), true);
        section.setOffset(x, y);
        sections.add(section);
        totalHeight += image.getHeight() + y;
        // The x offset also widens the card, and the y offset is added to totalHeight because
        // render advances by it.
        width = (int) Math.max(width, image.getWidth()+10+x);
        return this;
    }

    /**
     * stretch decides whether the card widens to fit the image; without it the card keeps its
     * width and a wider image is cut off at the right.
     */
    public CardBuilder addImageResizing(Image image, boolean stretch) {
        if (image == null) {
            return this;
        }
        Section section = new Section(this, IMAGE, image, (int) image.getHeight(), true);
        sections.add(section);
        totalHeight += image.getHeight();
        if (stretch) {
            width = (int) Math.max(width, image.getWidth() + 10);
        }
        return this;
    }

    public CardBuilder addTitle(String title) {
        // Titles and headers take a fixed 50 px row whatever the text length; render draws the
        // text at x 22 on a baseline 10 px above the row's bottom.
        Section section = new Section(this, TITLE, title, 50, true);
        sections.add(section);
        totalHeight += 50;
        return this;
    }

    public CardBuilder addHeader(String header) {
        Section section = new Section(this, HEADER, header, 50, true);
        sections.add(section);
        totalHeight += 50;
        return this;
    }

    public CardBuilder addKeyValue(String key, String value) {
        // Key-value rows are a fixed 30 px high, drawn as a grey band with the key and value in
        // two columns.
        Section section = new Section(this, KEY_VALUE, new Pair(key, value), 30, true);
        sections.add(section);
        totalHeight += 30;
        return this;
    }

    public CardBuilder addSpacer(int height) {
        // A spacer only pushes later sections down; no branch draws anything for it.
        Section section = new Section(this, SPACER, null, height, false);
        sections.add(section);
        totalHeight += height;
        return this;
    }

    public CardBuilder addBanner(Image banner, int width, int height) {
        int bannerHeight = (int) banner.getHeight();
        int bannerWidth = (int) banner.getWidth();
        // The card widens to the banner's own width with no margin, which keeps the centring
        // offset in render from going negative.
        Section section = new Section(this, BANNER, banner, bannerHeight, true, bannerWidth, bannerHeight);
        sections.add(section);
        totalHeight += bannerHeight;
        this.width = (int) Math.max(this.width, banner.getWidth());
        return this;
    }

    public WritableImage render() {
        SnapshotParameters snapshotParameters = new SnapshotParameters();
        snapshotParameters.setFill(Color.web("#2a2a2a"));
        int H = 0;
        // The extra 50 px of canvas below the sections leaves a bottom margin in the background
        // colour.
        Canvas canvas = new Canvas(width, totalHeight + 50);
        GraphicsContext gc = canvas.getGraphicsContext2D();
        gc.setFill(Color.web("#2a2a2a"));
        gc.fillRect(0, 0, width, totalHeight + 50);
        gc.setFill(Color.web("#ffffff"));
        gc.setFont(new Font("Roboto", 32));
        // H is the top edge of the current section, and each branch draws relative to it.
        for (Section section : sections) {
            if (section.kind == TITLE) {
                gc.setFont(new Font("Roboto", 32));
                gc.fillText((String) section.content, 22, H + 50 - 10);
            } else if (section.kind == IMAGE) {
                gc.drawImage((Image) section.content, 0, H);
            } else if (section.kind == WRITABLE_IMAGE) {
                System.out.println("Writable Image widht: " + ((WritableImage)(section.content)).getWidth());
                gc.drawImage((WritableImage) section.content, 0 + section.offsetX, H + section.offsetY);
            } else if (section.kind == HEADER) {
                gc.setFont(new Font("Roboto", 22));
                gc.fillText((String) section.content, 22, H + 50 - 10);
            } else if (section.kind == KEY_VALUE) {
                gc.setFill(Color.web("#4b4b4b"));
                gc.fillRect(0, H, width, 30);

                Pair<String, String> labels = (Pair<String, String>) section.content;
                gc.setFill(Color.web("#b4b4b4"));
                gc.setFont(new Font("Roboto", 16));
                // Keys start at x 24 and values at x 300, both on a baseline 5 px above the row's
                // bottom, so the value column stays at 300 px whatever the key length.
                gc.fillText(labels.getKey(), 24, H + 30 - 5);

                gc.setFill(Color.web("#ffffff"));
                gc.setFont(new Font("Roboto", 16));
                gc.fillText(labels.getValue(), 300, H + 30 - 5);
            } else if (section.kind == SPACER) {

            } else if (section.kind == BANNER) {
                gc.setFill(Color.web("#4b4b4b"));
                gc.fillRect(0, H, width, section.imageHeight);
                // the banner's x offset should be the image's width centered within the overall width
                int bannerXOffset = (int) (((float) width-section.imageWidth)*0.5f);
                // With a 600 px card and a 400 px banner the offset is (600 − 400) × 0.5 = 100.
                gc.drawImage((Image) section.content, bannerXOffset, H);
            }
            // Key-value and banner branches change the fill colour, so it is reset to white before
            // the next section.
            gc.setFill(Color.web("#ffffff"));
            System.out.println("H: " + H);
            // Only sections added with addWritableImageAt have a non-zero offsetY; adding it keeps
            // every later section below the offset image.
            H += section.height + section.offsetY;
        }
        try {
            // When the snapshot throws, only the unrecognised image loader message leads to the
            // fallback; any other failure is logged and null is returned.
            return canvas.snapshot(snapshotParameters, null);
        } catch (Exception e) {
            if (e.getMessage() != null && e.getMessage().contains("Unrecognized image loader")) {
                return renderScaled();
            } else {
                Logger.getInstance().logError("Image SnapShot", "Failed to create snapshot: " + e.getMessage());
            }
        }
        return null;
    }

    /**
     * Scales through AWT: the image becomes a BufferedImage, is resized with SCALE_SMOOTH, drawn
     * onto a transparent ARGB buffer and converted back. Sizes are truncated, so a 601 × 400 image
     * at 0.25 becomes 150 × 100.
     */
    private WritableImage scaleImage(Image image, double factor) {
        int sourceWidth = (int) image.getWidth();
        int sourceHeight = (int) image.getHeight();
        int newWidth = (int) (sourceWidth * factor);
        int newHeight = (int) (sourceHeight * factor);

        java.awt.Image img = SwingFXUtils.fromFXImage(image, null);
        img = img.getScaledInstance(newWidth, newHeight, java.awt.Image.SCALE_SMOOTH);
        BufferedImage scaled = new BufferedImage(newWidth, newHeight, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = scaled.createGraphics();
        g2d.setComposite(AlphaComposite.SrcOver);
        // Clear the buffer with a transparent background
        g2d.setColor(new java.awt.Color(0, 0, 0, 0));
        g2d.fillRect(0, 0, newWidth, newHeight);
        g2d.drawImage(img, 0, 0, null);
        g2d.dispose();
        WritableImage wImg = new WritableImage(newWidth, newHeight);
        SwingFXUtils.toFXImage(scaled, wImg);
        return wImg;
    }

    public WritableImage renderScaled() {
        double bgColor = 42;
        // Packs full alpha with 42 in each colour channel into one ARGB int, the same #2a2a2a used
        // for the other backgrounds.
        int bgColorDec255 = (255 << 24) | ((int) bgColor << 16) | ((int) bgColor << 8) | (int) bgColor;

        int w = this.width * 4;
        // The final height works out to 4 × totalHeight + 50. For a title (50) and a key-value row
        // (30), totalHeight is 80 and h becomes 80 + 50 + 150 + 90 = 370, which scales back down
        // to 92 px.
        int h = this.totalHeight;
        h += 50;
        // Each section's height is multiplied by 4 (itself plus 3× itself), for example a 50 px
        // title becomes 200. This changes the Section objects, so running it twice grows them
        // again. Width is scaled by 4 as well.
        for (Section section : sections) {
            if (section.kind == TITLE) {
                int scaleUp = 3;
                // WRITABLE_IMAGE sections are scaled by 4 as well, their y offset included.
                int addedHeight = section.height * scaleUp;
                section.height += addedHeight;
                h += addedHeight;
            } else if (section.kind == HEADER) {
                int scaleUp = 3;
                int addedHeight = section.height * scaleUp;
                section.height += addedHeight;
                h += addedHeight;
            } else if (section.kind == KEY_VALUE) {
                int scaleUp = 3;
                int addedHeight = section.height * scaleUp;
                section.height += addedHeight;
                h += addedHeight;
            } else if (section.kind == SPACER) {
                int scaleUp = 3;
                int addedHeight = section.height * scaleUp;
                section.height += addedHeight;
                h += addedHeight;
            } else if (section.kind == IMAGE) {
                int scaleUp = 3;
                int imgHeight = (int) ((Image) section.content).getHeight();
                int addedHeight = imgHeight * scaleUp;
                // The height is read from the image itself, which for IMAGE sections equals the
                // height stored when the section was added.
                section.height += addedHeight;
                h += addedHeight;
            } else if (section.kind == BANNER) {
                int scaleUp = 3;
                int bgImageHeight = (int) ((Image) section.content).getHeight();
                int addedHeight = bgImageHeight * scaleUp;
                section.height += addedHeight;
                h += addedHeight;
            } else if (section.kind == WRITABLE_IMAGE) {
                int scaleUp = 3;
                int addedHeight = section.height * scaleUp;
                section.height += addedHeight;
                // The three extra offsets plus the one already counted in totalHeight give 4 ×
                // offsetY in all.
                h += addedHeight + section.offsetY * scaleUp;
            }
        }

        // Drawing starts only after the loop above, because the positions below rely on the
        // already multiplied section heights.
        WritableImage base = new WritableImage(w, h);
        PixelWriter pw = base.getPixelWriter();
        // NOTE: type flags ARGB = ALPHA | RED | GREEN | BLUE
        int[] baseLayer = new int[w * h];
        // Filling the whole base with the background first means spacers and any gaps between
        // sections show that colour.
        Arrays.fill(baseLayer, bgColorDec255);

        PixelFormat<IntBuffer> pixelFormat = PixelFormat.getIntArgbInstance();
        pw.setPixels(0, 0, w, h, pixelFormat, baseLayer, 0, w);
        // offset is the scaled y cursor, the counterpart of H in render.
        int offset = 0;
        // add sections
        for (Section section : sections) {
            if (section.kind == TITLE) {
                // Each text section is drawn on its own full-width canvas, snapshotted, and its
                // pixels copied into the base at the current offset.
                Canvas sectionCanvas = new Canvas(w, section.height);
                GraphicsContext gc = sectionCanvas.getGraphicsContext2D();
                gc.setFill(Color.web("#2a2a2a"));
                // This rectangle covers only the unscaled width, but the snapshot fill paints the
                // rest of the canvas in the same colour.
                gc.fillRect(0, 0, width, totalHeight + 50);
                gc.setFill(Color.web("#ffffff"));
                gc.setFont(new Font("Roboto", 32 * 4));
                // At four times the size, the baseline of 160 scales back to 40, matching render's
                // 50 − 10, while x 53 becomes about 13.
                gc.fillText((String) section.content, 53, 40 * 4);

                SnapshotParameters snapshotParameters = new SnapshotParameters();
                snapshotParameters.setFill(Color.web("#2a2a2a"));
                WritableImage sectionBlockSnapshot = sectionCanvas.snapshot(snapshotParameters, null);

                pw.setPixels(0, offset, (int) sectionBlockSnapshot.getWidth(), (int) sectionBlockSnapshot.getHeight(), sectionBlockSnapshot.getPixelReader(), 0, 0);
            } else if (section.kind == HEADER) {
                Canvas sectionCanvas = new Canvas(w, section.height);
                GraphicsContext gc = sectionCanvas.getGraphicsContext2D();
                gc.setFill(Color.web("#2a2a2a"));
                gc.fillRect(0, 0, width, totalHeight + 50);
                gc.setFill(Color.web("#ffffff"));
                gc.setFont(new Font("Roboto", 22 * 4));
                gc.fillText((String) section.content, 53, 40 * 4);

                SnapshotParameters snapshotParameters = new SnapshotParameters();
                snapshotParameters.setFill(Color.web("#2a2a2a"));
                WritableImage sectionBlockSnapshot = sectionCanvas.snapshot(snapshotParameters, null);

                pw.setPixels(0, offset, (int) sectionBlockSnapshot.getWidth(), (int) sectionBlockSnapshot.getHeight(), sectionBlockSnapshot.getPixelReader(), 0, 0);
            } else if (section.kind == SPACER) {
            } else if (section.kind == KEY_VALUE) {
                Canvas sectionCanvas = new Canvas(w, section.height);
                GraphicsContext gc = sectionCanvas.getGraphicsContext2D();
                gc.setFill(Color.web("#4b4b4b"));
                gc.fillRect(0, 0, width, 120);

                Pair<String, String> labels = (Pair<String, String>) section.content;
                gc.setFill(Color.web("#b4b4b4"));
                gc.setFont(new Font("Roboto", 16 * 4));
                // The key at x 96 and the value at x 1200 on a baseline of 100 scale back to 24,
                // 300 and 25, the positions render uses.
                gc.fillText(labels.getKey(), 6 * 16, 40 * 2.5);

                gc.setFill(Color.web("#ffffff"));
                gc.setFont(new Font("Roboto", 16 * 4));
                gc.fillText(labels.getValue(), 75 * 16, 40 * 2.5);

                SnapshotParameters snapshotParameters = new SnapshotParameters();
                // The grey snapshot fill paints the whole row canvas, not just the rectangle drawn
                // above.
                snapshotParameters.setFill(Color.web("#4b4b4b"));
                WritableImage sectionBlockSnapshot = sectionCanvas.snapshot(snapshotParameters, null);

                pw.setPixels(0, offset, (int) sectionBlockSnapshot.getWidth(), (int) sectionBlockSnapshot.getHeight(), sectionBlockSnapshot.getPixelReader(), 0, 0);
            } else if (section.kind == WRITABLE_IMAGE) {
                // Both the image and its offsets are multiplied by 4 so they land where render
                // puts them once the base is scaled down.
                WritableImage wImg = scaleImage((WritableImage) section.content, 4.0);
                pw.setPixels(0 + section.offsetX * 4, offset + section.offsetY * 4, (int) wImg.getWidth(), (int) wImg.getHeight(), wImg.getPixelReader(), 0, 0);
            } else if (section.kind == IMAGE) {
                WritableImage wwwImg = scaleImage((Image) section.content, 4.0);
                pw.setPixels(0, offset, (int) wwwImg.getWidth(), (int) wwwImg.getHeight(), wwwImg.getPixelReader(), 0, 0);
            } else if (section.kind == BANNER) {
                // draw the base color over where this should go
                int sectionScaledBannerWidth = ((int) ((Image) section.content).getWidth()) * 4;
                int sectionScaledBannerHeight = section.height;
                // Centres the four-times banner within the four-times width, clamped at 0.
                int bannerXOffsetHalf = Math.max((int) (((float) w - sectionScaledBannerWidth) * 0.5f), 0);
                // The grey band starts 84 px (21 × 4) above the banner, but never above the top
                // edge of the image.
                for (int y = Math.max(offset-(21*4), 0); y < offset+sectionScaledBannerHeight; y++) {
                    for (int x = 0; x < w; x++) {
                        pw.setColor(x, y, Color.web("#4b4b4b"));
                    }
                }
                WritableImage bannerImage = scaleImage((Image) section.content, 4.0);
                pw.setPixels(bannerXOffsetHalf, offset, (int) bannerImage.getWidth(), (int) bannerImage.getHeight(), bannerImage.getPixelReader(), 0, 0);
            }
            // section.height was already multiplied in the first loop, so only the offset needs
            // scaling here.
            offset += section.height + section.offsetY * 4;
        }
        // Scaling the 4× base down by a quarter with SCALE_SMOOTH averages the extra pixels into a
        // card at the normal size.
        return scaleImage(base, 1.0/4.0);
    }

    /**
     * Wraps the pane in an HBox inside a VBox and gives them a 2000 × 500 scene so CSS and layout
     * can be applied before the snapshot. ComboBox editors are restyled both before and after the
     * scene exists. The snapshot fill has zero alpha, so areas the pane doesn't paint stay
     * transparent. Clearing the VBox afterwards detaches the pane from the temporary wrapper.
     */
    public static WritableImage snapshotPane(Pane pane) {
        SnapshotParameters snapshotParameters = new SnapshotParameters();
        snapshotParameters.setFill(Color.web("#2a2a2a00"));
        HBox hbox = new HBox();
        hbox.getChildren().add(pane);
        VBox vbox = new VBox();

        vbox.getChildren().add(hbox);
        styleComboBoxes(vbox);

        ThreadUtils.sleep(10L);
        Scene scene = new Scene(vbox, 2000, 500);
        ThreadUtils.sleep(10L);
        styleComboBoxes(vbox);

        ThreadUtils.sleep(10L);
        WritableImage img = pane.snapshot(snapshotParameters, null);
        vbox.getChildren().clear();
        return img;
    }

    /**
     * Walks nested Pane children depth first and gives every ComboBox editor white text, applying
     * CSS and layout at once; a ComboBox inside a parent that is not a Pane is never reached.
     */
    private static void styleComboBoxes(Pane pane) {
        if (pane.getChildren().size() > 0) {
            for (Node node : pane.getChildren()) {
                if (node instanceof Pane) {
                    styleComboBoxes((Pane) node);
                }
                if (node instanceof ComboBox) {
                    ComboBox box = (ComboBox) node;
                    box.getEditor().setStyle("-fx-text-fill: #ffffff;");
                    box.applyCss();
                    box.layout();
                }
            }
        } else {
            return;
        }
    }
}
