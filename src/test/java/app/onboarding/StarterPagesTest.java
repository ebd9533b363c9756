package app.onboarding;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.action.ButtonPress;
import app.action.GoToPageAction;
import app.core.controls.AppPaths;
import app.core.model4.ButtonConfig;
import app.core.model4.Page;
import app.media.actions.WindowsMediaPlayPauseAction;
import app.obs.action.ObsSetSceneAction;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The wizard's page presets become saved pages built from the bundled page files and icon packs.
 */
class StarterPagesTest {

    @TempDir
    static Path dataDir;

    @BeforeAll
    static void startApp() {
        ButtonPress.startApp(dataDir);
    }

    @Test
    void presetsBecomeLinkedPagesWithTheirButtonsAndIcons() {
        OnboardingSettings settings = new OnboardingSettings();
        settings.addSelectedPage(1); // OBS
        settings.addSelectedPage(4); // Windows Tools
        settings.createStarterPages();

        Page main = new Page();
        assertEquals(1, main.loadFromFile(AppPaths.getPagesFolder() + AppPaths.mainFileName));
        ButtonConfig scene = main.getButton(0, 0);
        assertEquals("Scene", scene.getTitle());
        assertInstanceOf(ObsSetSceneAction.class, scene.getPressActions().get(0));
        assertTrue(new File(AppPaths.getIconsFolder(), scene.getIconFile()).exists());
        GoToPageAction next = (GoToPageAction) main.getButton(3, 1).getPressActions().get(0);
        assertEquals(File.separator + "TP Generate Page 2.tml", next.getPageName());

        Page second = new Page();
        assertEquals(1, second.loadFromFile(AppPaths.getPagesFolder() + File.separator + "TP Generate Page 2.tml"));
        assertEquals("Play/Pause", second.getButton(1, 0).getTitle());
        assertInstanceOf(WindowsMediaPlayPauseAction.class, second.getButton(1, 0).getPressActions().get(0));
        GoToPageAction back = (GoToPageAction) second.getButton(3, 1).getPressActions().get(0);
        assertEquals(AppPaths.mainFileName, back.getPageName());
    }
}
