/*
 * Routes keyboard shortcuts to the current tab's content through the UpgradePanel hooks and then
 * consumes every key event, matched or not, so it travels no further.
 */
package app.main;

import app.util.OsUtils;
import app.util.ThreadUtils;

import javafx.event.EventHandler;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

class StageKeyHandler implements EventHandler<KeyEvent> {

    final MainStage stage;

    StageKeyHandler(MainStage mf) {
        stage = mf;
    }

    @Override
    public void handle(KeyEvent t) {
        UpgradePanel c = stage.currentTabContent();
        boolean ctrl = t.isControlDown();

        // On macOS, Cmd replaces Ctrl entirely, so Ctrl+C there does not copy.
        if (OsUtils.isMac()) {
            ctrl = t.isMetaDown();
        }
        if (t.getCode() == KeyCode.A && ctrl && c != null) {
            // Select all:
            c.selectAll();
        }
        // Ctrl+B needs no tab content, so it works even when currentTabContent returns null.
        if (t.getCode() == KeyCode.B && ctrl) {
            ThreadUtils.runQuickAction(MainStage.instance);
        }
        if (t.getCode() == KeyCode.C && ctrl && c != null) {
            c.copy();
        }
        if (t.getCode() == KeyCode.V && ctrl && c != null) {
            c.paste();
        }
        // Escape, Delete and Backspace act without any modifier key.
        if (t.getCode() == KeyCode.ESCAPE && c != null) {
            c.cancel();
        }
        if ((t.getCode() == KeyCode.DELETE || t.getCode() == KeyCode.BACK_SPACE) && c != null) {
            c.delete();
        }
        t.consume();
    }
}
