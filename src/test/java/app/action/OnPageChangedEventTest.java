package app.action;

import static org.junit.jupiter.api.Assertions.assertEquals;

import app.core.controls.AppPaths;
import app.events.page.PageChangedEvent;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * "When current page is changed", offered the event a device posts on a page switch, as the button
 * events and the global events offer it (1 = fires).
 */
class OnPageChangedEventTest {

    @TempDir
    static Path dataDir;

    @BeforeAll
    static void useTempDataFolder() {
        AppPaths.dataFolder = dataDir.toString();
    }

    private static int offer(String chosen, String switchedTo) {
        OnPageChangedEvent event = new OnPageChangedEvent();
        event.setPageName(chosen);
        return event.runAction(new PageChangedEvent(switchedTo), null, -1, -1, null, null);
    }

    @Test
    void firesOnlyForTheChosenPageOrAnyPage() {
        assertEquals(1, offer("/pages/Home.tml", "/pages/Home.tml"));
        assertEquals(2, offer("/pages/Home.tml", "/pages/Other.tml"));
        assertEquals(1, offer("*", "/pages/Other.tml"));
    }
}
