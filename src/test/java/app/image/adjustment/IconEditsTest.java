package app.image.adjustment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.action.ButtonPress;
import app.core.actions.Action2;
import app.core.actions.ActionFactory;
import app.upgrade.ChangeGraphicsUpgradeAction;
import app.upgrade.ChangePageGraphicsUpgradeAction;
import app.util.ImageUtils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javafx.scene.image.WritableImage;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Icon edits as the icon editor and the visuals actions apply them: the layers run over the icon
 * file and the result is written to the target file.
 */
class IconEditsTest {

    @TempDir
    static Path dataDir;

    @BeforeAll
    static void startFx() {
        ButtonPress.startApp(dataDir);
    }

    @Test
    void greyscaleLayerWritesAGreyIcon(@TempDir Path dir) throws Exception {
        File src = dir.resolve("red.png").toFile();
        BufferedImage red = new BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB);
        for (int x = 0; x < 4; x++)
            for (int y = 0; y < 4; y++)
                red.setRGB(x, y, 0xFFFF0000);
        ImageIO.write(red, "png", src);
        File target = dir.resolve("edited.png").toFile();
        CountDownLatch done = new CountDownLatch(1);

        ImageUtils.applyIconEdits(done::countDown, src.getAbsolutePath(), target.getAbsolutePath(),
                new ArrayList<ImageAdjustment>(List.of(new Greyscale(null))));

        assertTrue(done.await(10, TimeUnit.SECONDS));
        int argb = ImageIO.read(target).getRGB(1, 1);
        int r = (argb >> 16) & 0xFF, g = (argb >> 8) & 0xFF, b = argb & 0xFF;
        assertEquals(0xFF, (argb >>> 24) & 0xFF);
        assertEquals(r, g);
        assertEquals(g, b);
        assertTrue(r > 0 && r < 0xFF);
    }

    @Test
    void strokeAndScaleWorkOnIconsSmallerThan128Pixels(@TempDir Path dir) throws Exception {
        File src = dir.resolve("dot.png").toFile();
        BufferedImage dot = new BufferedImage(20, 20, BufferedImage.TYPE_INT_ARGB);
        dot.setRGB(10, 10, 0xFFFF0000);
        ImageIO.write(dot, "png", src);
        File stroked = dir.resolve("stroked.png").toFile();
        File scaled = dir.resolve("scaled.png").toFile();
        ImageAdjustmentScale onePercent = new ImageAdjustmentScale(null);
        onePercent.setValue("kP", 1);
        CountDownLatch done = new CountDownLatch(2);

        ImageUtils.applyIconEdits(done::countDown, src.getAbsolutePath(), stroked.getAbsolutePath(),
                new ArrayList<ImageAdjustment>(List.of(new StrokeAdjustment(null))));
        ImageUtils.applyIconEdits(done::countDown, src.getAbsolutePath(), scaled.getAbsolutePath(),
                new ArrayList<ImageAdjustment>(List.of(onePercent)));

        assertTrue(done.await(10, TimeUnit.SECONDS));
        BufferedImage strokeResult = ImageIO.read(stroked);
        assertEquals(0xFF, strokeResult.getRGB(11, 10) >>> 24, "the pixel next to the dot is stroked");
        assertEquals(0, strokeResult.getRGB(0, 0) >>> 24, "a far corner stays transparent");
        assertEquals(20, ImageIO.read(scaled).getWidth());
        assertEquals(0, ImageIO.read(scaled).getRGB(0, 0) >>> 24);
    }

    @Test
    void writingAnIconNoWriterTakesReportsFailure(@TempDir Path dir) throws Exception {
        File target = dir.resolve("icon.jpg").toFile();

        // the jpg writer takes no image with alpha, so nothing is written
        assertFalse(ImageUtils.writeImageToFile(new WritableImage(4, 4), target, "jpg"));
        assertFalse(target.exists());
    }

    @Test
    void storedActionWithoutUpgradeShowsItsRow() throws Exception {
        for (String type : new String[] {ChangeGraphicsUpgradeAction.ACTION_TYPE, ChangePageGraphicsUpgradeAction.ACTION_TYPE}) {
            Action2 action = ActionFactory.createAction(new JSONObject().put("KEY_TYPE", type).toString());

            assertNotNull(ButtonPress.onFx(() -> action.createLabelPane(0, 0, 0, 0, 0)));
        }
    }
}
