/*
 * Loads an image file and places it on the system clipboard as image data through JavaFX, and
 * execute waits until the copy has happened before it returns. The path in "KEY_IP" has its
 * placeholders resolved. The label pane picks the path with a jpg, png or gif filter, and
 * getFilePath and setFilePath read and write it raw.
 */
package app.actions3;

import app.core.controls.FormRow;
import app.core.actions.Action2;
import app.core.log.Logger;
import app.core.model4.StringMap;
import app.frames.Messages;
import app.util.StateManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.scene.image.Image;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.Pane;

public class CopyImageToClipboardAction extends Action2 {
    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
    }

    public CopyImageToClipboardAction() {
        setProperty("kActionType", "COPY_IMAGE_CLIPBOARD");
        setProperty("kName", "Copy image to clipboard");
        setProperty("kMN", Messages.getMessage("TouchObjectFrame.MenuItem_image_to_clipboard"));
        setProperty("kCI", 5002);
        setProperty("kColorIndex", 2);
        setProperty("kIsEvent", false);
        setProperty("kIsEdit", false);
        setProperty("kIsOnHoldReady", false);
        setProperty("link_ref", "image_to_clipboard");
        setValue("KEY_IP", "");
    }

    @Override
    public String getNameText(int buttonWidth) {
        // Resolves placeholders without a data context. For example, a stored "C:\img\a.png" gives
        // "(Copy image to clipboard) C:\img\a.png".
        String path = StateManager.resolvePlaceholders((String) getValue2("KEY_IP"), (StringMap) null);
        return "(" + getProperty("kName") + ") " + path;
    }

    @Override
    public void execute(StringMap dataContext) {
        String filePath = (String) getValue2("KEY_IP");
        filePath = StateManager.resolvePlaceholders(filePath, dataContext);
        File file = new File(filePath);
        if (file.exists()) {
            // Cleared before posting the task, so the wait loop cannot see a true from an earlier
            // run.
            copyDone.set(false);
            // Needs to  be executed on the JavaFX thread
            Platform.runLater(() -> {
                // JavaFX Image loads from the file's URI string, built from the checked File.
                javafx.scene.image.Image image = new Image(file.toURI().toString());
                final Clipboard clipboard = Clipboard.getSystemClipboard();
                final ClipboardContent content = new ClipboardContent();
                content.putImage(image);
                clipboard.setContent(content);
                copyDone.set(true);
            });
            // Polls with ThreadUtils.sleep(10) until the JavaFX task sets copyDone, so execute
            // returns only after clipboard.setContent has run.
            while (this.copyDone.get() == false) {
                app.util.ThreadUtils.sleep(10);
            }
        } else {
            Logger.getInstance().logError("Actions", "File does not exist. Cannot copy image to the clipboard.");
        }
    }

    /**
     * Shared by execute and its runLater task. An AtomicBoolean makes the flag written on the
     * JavaFX thread visible to the waiting thread.
     */
    private AtomicBoolean copyDone = new AtomicBoolean(false);

    @Override
    public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {
        ArrayList<String> extensions = new ArrayList<>();
        extensions.add("*.jpg");
        extensions.add("*.png");
        extensions.add("*.gif");
        FormRow form = new FormRow(this);
        form.addLabel(1, Messages.getMessage("CopyImageToClipboardAction.prefix_copy_image"));
        form.addSelector(3, (String) getValue2("KEY_IP"), extensions, value -> { putValue("KEY_IP", (String) value); }, 1);
        return form;
    }

    public String getFilePath() {
        return (String) getValue2("KEY_IP");
    }

    public void setFilePath(String path) {
        putValue("KEY_IP", path);
    }

}
