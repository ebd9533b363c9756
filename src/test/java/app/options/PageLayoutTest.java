package app.options;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * The box sizes the page editor draws the preview from.
 */
class PageLayoutTest {

    @Test
    void screenSizeGivesTheDocumentedBoxes() {
        PageLayout layout = new PageLayout(1000, 600, 10);

        assertEquals(20, layout.getMargin());
        assertEquals(30, layout.getInnerPadding());
        assertEquals(960, layout.getOuterWidth());
        assertEquals(560, layout.getOuterHeight());
        assertEquals(896, layout.getContentWidth());
        assertEquals(496, layout.getContentHeight());
        assertEquals(49.0, layout.getContentBorder());
    }

    @Test
    void zoomedLayoutIsCentredInTheTotalArea() {
        PageLayout layout = new PageLayout(1000, 600, 10);

        layout.resize(500, 600, 10);

        assertEquals(1000, layout.getTotalWidth());
        assertEquals(250, layout.getLeft());
        assertEquals(0, layout.getTop());
        assertEquals(446, layout.getContentWidth());
        assertEquals(546, layout.getContentHeight());
    }

    @Test
    void wideImageIsFittedToTheInnerWidth() {
        PageLayout layout = new PageLayout(1000, 600, 10);

        layout.fitToImage(1600, 900, 10);

        assertEquals(881, layout.getContentWidth());
        assertEquals(496, layout.getContentHeight());
        assertEquals(7, layout.getOffsetY());
        assertEquals(0, layout.getOffsetX());
    }
}
