package app.frames;

import static app.action.ButtonPress.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.action.ButtonPress;
import app.action.input.KeyPressAction;
import app.action.input.WriteTextAction;
import app.action.writetofile.WriteToFileAction;
import app.core.actions.Action;
import app.core.actions.ActionManager;
import app.core.actions.ActionRepository;
import app.core.controls.AppPaths;
import app.core.model4.ButtonConfig;
import app.core.model4.Page;
import app.core.pages.PageManager;
import app.core.ui.base.BaseComponent;
import app.core.ui.DropPane;
import app.core.utilities.Pref;
import app.integration.onboarding.OnboardingStage;
import app.keypress.frame.AddKeyPressActionFrame2;
import app.main.MainStage;
import app.obs.action.ObsTransitionDurationAction;
import app.options.ButtonGridPane;
import app.util.EventBusHolder;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Window;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Editing a button's actions as the button editor does: an action chosen from the catalogue goes
 * into the press list and is saved with the page; a key press dialog's Add writes its fields into
 * the new action; an added action is drawn as a row whose field is saved and stays in it when the
 * row is selected; an icon picked from an icon pack stays on the button after Apply; a button
 * dragged on the page grid to another cell is moved there; a selection pasted on the grid gets
 * ids of its own; on the on-hold tab Delete and Escape work and an action that waited for its
 * integration's onboarding is still added to its list.
 */
class ButtonEditorTest {

    @TempDir
    static Path dataDir;

    static MainStage main;

    /** Exceptions the FX thread reports instead of throwing, e.g. from selection listeners. */
    static final List<Throwable> fxErrors = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void startApp() throws Exception {
        ButtonPress.startApp(dataDir);
        Page page = new Page();
        page.setupPage("Work", new File(AppPaths.getPagesFolder() + File.separator + "Work.tml"), false);
        PageManager.getInstance().reload();
        main = onFx(() -> new MainStage(false));
        assertTrue(main.selectPage(page.getPath()));
        onFx(() -> {
            Thread.currentThread().setUncaughtExceptionHandler((t, e) -> fxErrors.add(e));
            return null;
        });
    }

    /** The first catalogue entry offered on the press list whose class is the given one. */
    static Action catalogueEntry(Class<?> actionClass) {
        ActionManager.getInstance().initialize();
        for (Action a : ActionRepository.forCategory(0, "").getActions()) {
            if (a.getActionClass() == actionClass) {
                return a;
            }
        }
        return null;
    }

    @Test
    void actionChosenFromTheCatalogueIsSavedWithThePage() throws Exception {
        Action entry = catalogueEntry(WriteTextAction.class);
        assertNotNull(entry);
        onFx(() -> {
            ButtonEditorFrame editor = new ButtonEditorFrame(main);
            editor.load(1, 0, new ButtonConfig(), 100, 100);
            editor.getControl().applyAction(entry);
            editor.save();
            return null;
        });

        Page saved = new Page();
        saved.loadFromFile(AppPaths.getPagesFolder() + File.separator + "Work.tml");
        assertEquals(1, saved.getButton(1, 0).getPressActions().size());
        assertTrue(saved.getButton(1, 0).getPressActions().get(0) instanceof WriteTextAction);
        assertEquals(List.of(), fxErrors);
    }

    @Test
    void keyPressDialogAddWritesKeysAndDurationIntoTheAction() throws Exception {
        // the key press offered here presses its keys with the robot; the low-level one is Windows' own
        Action entry = catalogueEntry(AddKeyPressActionFrame2.class);
        assertNotNull(entry);
        ButtonEditorFrame editor = onFx(() -> {
            ButtonEditorFrame e = new ButtonEditorFrame(main);
            e.load(2, 0, new ButtonConfig(), 100, 100);
            e.show();
            e.getControl().applyAction(entry);
            return e;
        });
        KeyPressAction action = onFx(() -> {
            AddKeyPressActionFrame2 dialog = null;
            for (Window w : Window.getWindows()) {
                if (w instanceof AddKeyPressActionFrame2) {
                    dialog = (AddKeyPressActionFrame2) w;
                }
            }
            assertNotNull(dialog);
            Node root = dialog.getScene().getRoot();
            ((javafx.scene.control.TextField) root.lookup(".StandardTextfield")).setText("250");
            Button key = (Button) root.lookup(".KeyPressButtonContainer .KeyboardButtonSelectable");
            key.fire();
            ((ButtonBase) root.lookup(".primaryButton")).fire();
            assertEquals(1, editor.getPrimaryList().getActions().size());
            return (KeyPressAction) editor.getPrimaryList().getActions().get(0);
        });
        assertEquals(250, action.getDuration());
        assertEquals(1, action.getKeyCodes().size());
    }

    /** The cell of the given table row, found in the table as it is drawn. */
    static TableCell<?, ?> cellOfRow(TableView<?> table, int row) {
        for (Node n : table.lookupAll(".table-cell")) {
            if (n instanceof TableCell && ((TableCell<?, ?>) n).getIndex() == row) {
                return (TableCell<?, ?>) n;
            }
        }
        return null;
    }

    @Test
    void addedActionIsDrawnAsARowWhoseFieldIsSaved() throws Exception {
        Action entry = catalogueEntry(WriteToFileAction.class);
        assertNotNull(entry);
        ButtonEditorFrame editor = onFx(() -> {
            ButtonEditorFrame e = new ButtonEditorFrame(main);
            e.load(3, 0, new ButtonConfig(), 100, 100);
            e.show();
            e.getControl().applyAction(entry);
            return e;
        });
        Thread.sleep(300); // a layout pulse draws the rows
        onFx(() -> {
            TableCell<?, ?> cell = cellOfRow(editor.getPrimaryList(), 0);
            assertNotNull(cell);
            assertNotNull(cell.getGraphic());
            TextField path = (TextField) cell.getGraphic().lookup(".text-field");
            assertNotNull(path);
            path.setText("/tmp/drawn.txt");
            editor.save();
            editor.hide();
            return null;
        });

        Page saved = new Page();
        saved.loadFromFile(AppPaths.getPagesFolder() + File.separator + "Work.tml");
        assertEquals("/tmp/drawn.txt", new JSONObject(saved.getButton(3, 0).getPressActions().get(0).toJsonString()).getString("KEY_FP"));
    }

    @Test
    void selectingAnAddedActionKeepsItsFieldInTheDrawnRow() throws Exception {
        Action entry = catalogueEntry(WriteToFileAction.class);
        ButtonEditorFrame editor = onFx(() -> {
            ButtonEditorFrame e = new ButtonEditorFrame(main);
            e.load(3, 1, new ButtonConfig(), 100, 100);
            e.show();
            e.getControl().applyAction(entry);
            return e;
        });
        for (int i = 0; i < 50 && onFx(() -> cellOfRow(editor.getPrimaryList(), 0) == null); i++) {
            Thread.sleep(100); // a layout pulse draws the rows
        }
        Node path = onFx(() -> {
            Node field = cellOfRow(editor.getPrimaryList(), 0).getGraphic().lookup(".text-field");
            // a click or ctrl-click selects the row, and the row is laid out again
            editor.getPrimaryList().getSelectionModel().select(0);
            return field;
        });
        Thread.sleep(300);
        onFx(() -> {
            // the action's field is one node; it must stay in the cell the table draws
            TableCell<?, ?> cell = cellOfRow(editor.getPrimaryList(), 0);
            assertNotNull(cell);
            assertSame(path, cell.getGraphic().lookup(".text-field"));
            editor.hide();
            return null;
        });
    }

    @Test
    void iconChosenFromAnIconPackStaysOnTheButtonAfterApply() throws Exception {
        ButtonEditorFrame editor = onFx(() -> {
            ButtonEditorFrame e = new ButtonEditorFrame(main);
            e.load(0, 1, new ButtonConfig(), 100, 100);
            e.show();
            for (Node n : e.getScene().getRoot().lookupAll(".MultiButtonBoxButton")) {
                if (Messages.getMessage("TouchObjectFrame.MenuItem_from_icon_pack").equals(((Button) n).getText())) {
                    ((Button) n).fire();
                }
            }
            return e;
        });
        onFx(() -> {
            IconPackSelectorFrame selector = null;
            for (Window w : Window.getWindows()) {
                if (w instanceof IconPackSelectorFrame && w.isShowing()) {
                    selector = (IconPackSelectorFrame) w;
                }
            }
            assertNotNull(selector);
            // A click on the first icon of the pack shown selects it; Add hands it to the editor.
            for (Node n : selector.getScene().getRoot().lookupAll("ImageView")) {
                Image image = ((ImageView) n).getImage();
                if (image != null && image.getUrl() != null && image.getUrl().contains("iconpacks")) {
                    n.getParent().fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                            false, false, false, false, true, false, false, false, false, false, null));
                    break;
                }
            }
            ((ButtonBase) selector.getScene().getRoot().lookup(".primaryButton")).fire();
            editor.save();
            editor.hide();
            return null;
        });

        Page saved = new Page();
        saved.loadFromFile(AppPaths.getPagesFolder() + File.separator + "Work.tml");
        String icon = saved.getButton(0, 1).getIconFile();
        assertTrue(new File(AppPaths.getIconsFolder(), icon).isFile(), "icon \"" + icon + "\"");
    }

    @Test
    void onTheOnHoldTabKeysWorkAndAnActionWaitingForItsIntegrationIsAdded() throws Exception {
        ButtonEditorFrame plain = onFx(() -> {
            ButtonEditorFrame e = new ButtonEditorFrame(main);
            e.load(1, 1, new ButtonConfig(), 100, 100);
            e.show();
            ((TabPane) e.getScene().getRoot().lookup(".ButtonEditTabPane")).getSelectionModel().select(2);
            return e;
        });
        Platform.runLater(() -> Event.fireEvent(plain.getScene(), keyPressed(KeyCode.DELETE)));
        ButtonPress.answerDialog(ButtonType.YES, null);
        onFx(() -> {
            Event.fireEvent(plain.getScene(), keyPressed(KeyCode.ESCAPE));
            assertFalse(plain.isShowing());
            return null;
        });

        // OBS is not connected, so the action waits in the press list while its onboarding shows
        Action entry = catalogueEntry(ObsTransitionDurationAction.class);
        assertNotNull(entry);
        ButtonEditorFrame editor = onFx(() -> {
            ButtonEditorFrame e = new ButtonEditorFrame(main);
            e.load(2, 1, new ButtonConfig(), 100, 100);
            e.show();
            e.getControl().applyAction(entry);
            for (Window w : new ArrayList<>(Window.getWindows())) {
                if (w instanceof OnboardingStage) {
                    ((OnboardingStage) w).close();
                }
            }
            ((TabPane) e.getScene().getRoot().lookup(".ButtonEditTabPane")).getSelectionModel().select(2);
            return e;
        });
        boolean obsWasOn = Pref.getInstance().isObsEnabled();
        try {
            Pref.getInstance().setObsEnabled(true); // as the onboarding's connect leaves it
            onFx(() -> {
                EventBusHolder.getBus().post(new BaseComponent()); // the onboarding's Close
                return null;
            });
        } finally {
            Pref.getInstance().setObsEnabled(obsWasOn);
        }
        assertEquals(1, onFx(() -> editor.getPrimaryList().getActions().size()));
        onFx(() -> {
            editor.hide();
            return null;
        });
        assertEquals(List.of(), fxErrors);
    }

    static KeyEvent keyPressed(KeyCode code) {
        return new KeyEvent(KeyEvent.KEY_PRESSED, "", "", code, false, false, false, false);
    }

    /** The nodes of the given class under a parent, as drawn. */
    static <T> List<T> nodesOf(Node node, Class<T> type, List<T> found) {
        if (type.isInstance(node)) {
            found.add(type.cast(node));
        }
        if (node instanceof Parent) {
            for (Node child : ((Parent) node).getChildrenUnmodifiable()) {
                nodesOf(child, type, found);
            }
        }
        return found;
    }

    static MouseEvent mouseAt(javafx.event.EventType<MouseEvent> type, Point2D screen) {
        return new MouseEvent(type, 0, 0, screen.getX(), screen.getY(), MouseButton.PRIMARY, 1,
                false, false, false, false, true, false, false, false, false, false, null);
    }

    @Test
    void buttonDraggedToAnotherCellOfTheGridIsMovedThereAndSaved() throws Exception {
        ButtonGridPane grid = onFx(() -> {
            main.show();
            ButtonGridPane g = nodesOf(main.getScene().getRoot(), ButtonGridPane.class, new ArrayList<>()).get(0);
            ButtonConfig button = new ButtonConfig();
            button.setTitle("Dragged");
            g.setButton(0, 0, button);
            return g;
        });
        Thread.sleep(300); // a layout pulse places the cells
        onFx(() -> {
            DropPane from = null;
            DropPane to = null;
            for (DropPane p : nodesOf(grid, DropPane.class, new ArrayList<>())) {
                if (p.getColumn() == 0 && p.getRow() == 0) {
                    from = p;
                } else if (p.getColumn() == 2 && p.getRow() == 1) {
                    to = p;
                }
            }
            // pressed on the button, released over the other cell
            from.fireEvent(mouseAt(MouseEvent.MOUSE_PRESSED, from.localToScreen(from.getWidth() / 2, from.getHeight() / 2)));
            from.fireEvent(mouseAt(MouseEvent.MOUSE_RELEASED, to.localToScreen(to.getWidth() / 2, to.getHeight() / 2)));
            return null;
        });

        Page saved = new Page();
        saved.loadFromFile(AppPaths.getPagesFolder() + File.separator + "Work.tml");
        assertEquals("Dragged", saved.getButton(2, 1).getTitle());
    }

    @Test
    void buttonsPastedFromASelectionGetIdsOfTheirOwn() throws Exception {
        onFx(() -> {
            main.show();
            ButtonGridPane grid = nodesOf(main.getScene().getRoot(), ButtonGridPane.class, new ArrayList<>()).get(0);
            ButtonConfig button = new ButtonConfig();
            button.setTitle("Copied");
            button.setSelected(true);
            grid.setButton(2, 0, button);
            grid.copySelection();
            grid.pasteSelection();
            return null;
        });

        Page saved = new Page();
        saved.loadFromFile(AppPaths.getPagesFolder() + File.separator + "Work.tml");
        List<String> ids = new ArrayList<>();
        for (int x = 0; x < saved.getColumns(); x++) {
            for (int y = 0; y < saved.getRows(); y++) {
                if ("Copied".equals(saved.getButton(x, y).getTitle())) {
                    ids.add(saved.getButton(x, y).getButtonId());
                }
            }
        }
        assertEquals(2, ids.size());
        assertNotEquals(ids.get(0), ids.get(1));
    }
}
