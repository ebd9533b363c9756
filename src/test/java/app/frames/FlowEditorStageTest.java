package app.frames;

import static org.junit.jupiter.api.Assertions.assertEquals;

import app.action.ButtonPress;
import app.action.writetofile.WriteToFileAction;
import app.core.actions.Action2;
import app.core.context.ActionContext;
import app.flow.browser.Flow;
import app.main.MainStage;
import app.media.actions.PlayAudioAction;
import app.playaudio.ui.AddPlayAudioActionFrame;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.Button;
import javafx.scene.control.TextField;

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

    @Test
    void playAudioDialogAddsTheChosenFileAndVolume() throws Exception {
        Flow flow = new Flow(7003, "Audio", new ArrayList<>());
        FlowEditorStage editor = ButtonPress.onFx(() -> {
            FlowEditorStage e = new FlowEditorStage(flow, ActionContext.FOR_FLOWS, null);
            e.show();
            AddPlayAudioActionFrame dialog = new AddPlayAudioActionFrame(e, new Object[0]);
            List<TextField> fields = new ArrayList<>();
            dialog.getScene().getRoot().lookupAll(".StandardTextfield").forEach(n -> fields.add((TextField) n));
            fields.get(0).setText("/sounds/bell.wav");
            fields.get(1).setText("60");
            ((Button) dialog.getScene().getRoot().lookup(".primaryButton")).fire();
            return e;
        });
        PlayAudioAction added = (PlayAudioAction) ButtonPress.onFx(() -> editor.getMainList().getItems().get(0));
        assertEquals("/sounds/bell.wav", added.getAudioPath());
        assertEquals("60", added.toJson().get("KEY_VOLUME_PERCENTAGE"));
    }
}
