package app.frames;

import static org.junit.jupiter.api.Assertions.assertEquals;

import app.action.ButtonPress;
import app.action.writetofile.WriteToFileAction;
import app.core.actions.Action2;
import app.core.context.ActionContext;
import app.flow.browser.Flow;
import app.main.MainStage;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The flow editor as the flows view opens it for a saved flow.
 */
class FlowEditorStageTest {

    @TempDir
    static Path dataDir;

    @BeforeAll
    static void startApp() throws Exception {
        ButtonPress.startApp(dataDir);
        ButtonPress.onFx(() -> new MainStage(false)); // the editor places itself over the main window
    }

    @Test
    void reopenedFlowListsItsActions() throws Exception {
        Action2 write = new WriteToFileAction();
        Flow flow = new Flow(7002, "Reopened", new ArrayList<>(List.of(write)));
        FlowEditorStage editor = ButtonPress.onFx(() -> {
            FlowEditorStage e = new FlowEditorStage(flow, ActionContext.FOR_FLOWS, null);
            e.show();
            return e;
        });
        // The editor reloads its list in a later pass of the FX thread.
        List<Action2> listed = ButtonPress.onFx(() -> new ArrayList<>(editor.getMainList().getItems()));
        assertEquals(List.of(write), listed);
    }
}
