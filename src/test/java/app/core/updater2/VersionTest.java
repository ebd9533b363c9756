package app.core.updater2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The update check decides "newer" on these versions; tracks are release 0, beta 1, alpha 2, open 3.
 */
class VersionTest {

    @Test
    void updateCheckComparesWithinOneTrack() {
        Version current = Version.parse("4.3.2.0.0");

        assertTrue(Version.parse("4.3.3.0.0").isNewerThan(current));
        assertTrue(Version.parse("4.4.0.0.0").isNewerThan(current));
        assertFalse(Version.parse("4.3.2.0.0").isNewerThan(current));
        assertFalse(Version.parse("4.2.9.0.0").isNewerThan(current));
        // Another track is never newer, whatever its numbers.
        assertFalse(Version.parse("5.0.0.1.0").isNewerThan(current));

        assertEquals(VersionComparison.HIGHER, Version.parse("4.3.2.0.1").compare(current));
        assertEquals(VersionComparison.LOWER, Version.parse("4.3.1.0.9").compare(current));
        assertEquals(VersionComparison.SAME, Version.parse("4.3.2.0.0").compare(current));
        assertEquals(VersionComparison.DIFFERENT_TRACK, Version.parse("4.3.2.3.0").compare(current));
    }

    @Test
    void trackAndChangelogAreReadFromTheVersionString() {
        Version beta = Version.parse("4.4.0.1.2");
        assertEquals(1, beta.getBuildType());
        assertTrue(beta.isBeta());
        assertFalse(beta.isOpenBeta());
        assertTrue(Version.parse("4.4.0.3.1").isOpenBeta());
        assertEquals("4.4.0", beta.getVersionString());
        assertEquals("4-4", beta.getUrlVersion());

        assertFalse(beta.hasMessage());
        List<String> lines = List.of("Fixed paging", "New icons");
        beta.setChangelog(new ArrayList<>(lines));
        assertTrue(beta.hasMessage());
        assertEquals("Fixed paging\nNew icons\n", beta.getMessage());
    }
}
