package app.core.association;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Files handed to the app (start arguments, or a second start passing them on) are queued for
 * import by their extension.
 */
class FileImportManagerTest {

    @Test
    void filesAreQueuedByTypeAndOthersRejected() {
        FileImportManager manager = FileImportManager.getInstance();
        manager.getAssociations().clear();

        assertTrue(manager.registerFile("/home/me/Streaming.tpz2"));
        assertTrue(manager.registerFile("/home/me/Old.TPZ"));
        assertTrue(manager.registerFile("/home/me/Events.tpe"));
        assertFalse(manager.registerFile("/home/me/notes.txt"));

        assertEquals(List.of(FileType.TPZ2, FileType.TPZ, FileType.TPE),
                manager.getAssociations().stream().map(FileAssociation::getType).toList());
        assertEquals("/home/me/Streaming.tpz2", manager.toJson().getJSONObject(0).getString("file"));
    }
}
