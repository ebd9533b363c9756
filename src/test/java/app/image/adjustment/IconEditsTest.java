package app.image.adjustment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.action.ButtonPress;
import app.util.ImageUtils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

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
}
