/*
 * Builds an undecorated dialog that asks whether to add a page or a folder, which folder to put it
 * in and what to name it, then passes the answer to a SelectorListener. Three pieces of state are
 * shared between the callbacks: the button box callback sets selectedIndex, the tree's click
 * handler sets selectedFolder, and the add button reads both together with the name field. Add
 * calls onAdd or onAddFolder, and cancel calls onCancel; both buttons then close the stage. Losing
 * focus also closes the stage, but makes no listener call.
 */
package app.core.folderdialog;

import app.core.dialogs.InfoAlert;
import app.core.model4.ButtonSelectListener;
import app.core.model4.MultiButtonBox;
import app.core.pages.PageManager;
import app.core.pages.PageRule;
import app.core.pages.PageTree;
import app.frames.Messages;
import app.util.ImageCache;
import app.util.StageControls;
import app.util.ThreadUtils;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

/**
 * Undecorated dialog that lets the user first select if a page or folder should be
 * created, pick the parent folder and then enter a name for it.
 * The dialog closes when it loses focus.
 */
public class PageSelector extends Stage {

    /**
     * Tree root that addTreeView rebuilds; its children are the page store's top-level folder
     * items. The constructor's local StackPane called root is a different variable.
     */
    protected TreeItem<PageRule> root;
    protected TreeView<PageRule> treeView;

    /**
     * Margin on the left, right and top of every row, and the gap used when sizing the buttons.
     */
    private final int padding = 10;
    private int width = 300;
    private int height = 300;
    private SelectorListener listener;

    private TextField nameField;

    /**
     * Set to 0 for page and 1 for folder, in the same order as the labels given to the create box.
     */
    int selectedIndex = 0;

    /**
     * Folder path that is passed to the listener as targetFolder. The empty string stands for the
     * root, which is also the value when no folder has been clicked.
     */
    String selectedFolder = "";

    /**
     * The width and height fields must be set before createContentBox and createButtonBar run,
     * because both size their controls from these fields.
     */
    public PageSelector(int width, int height, SelectorListener listener) {

        this.width = width;
        this.height = height;
        this.listener = listener;

        initStyle(StageStyle.UNDECORATED);

        StackPane root = new StackPane();
        StageControls.applyBaseStyle(root, this);

        BorderPane pane = new BorderPane();

        VBox content = createContentBox();
        pane.setTop(content);

        HBox bottomBar = createButtonBar();
        pane.setBottom(bottomBar);

        root.getChildren().add(pane);

        Scene scene = new Scene(root, width, height);
        scene.setFill(Color.valueOf("#1e1e1e"));

        setScene(scene);

        // The old value is true only when focus goes from true to false, so the stage closes on
        // its first loss of focus and never when it gains focus.
        focusedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                // If focus disappears
                if (oldValue) {
                    close();
                }
            }
        });

    }

    //--------------------------------------------------------------------------
    //
    // Layouting
    //
    //--------------------------------------------------------------------------

    private VBox createContentBox() {

        VBox box = new VBox();
        // Leaves 50 px of the scene height for the button bar at the bottom.
        StageControls.setPaneHeight(box, height - 50);

        addLabel(box, Messages.getMessage("PageSelector.create"));

        // The callback records the chosen index and marks the pressed button selected on its
        // parent box. The width passed in is the dialog width minus padding on both sides.
        MultiButtonBox createBox = new MultiButtonBox(1, 0, ThreadUtils.toList(new String[]{Messages.getMessage("General.page"), Messages.getMessage("General.folder")}), width - 10 - 10, new ButtonSelectListener() {
            @Override
            public void onNewInt(int inx, Button newButton) {

                selectedIndex = inx;
                Parent parent = newButton.getParent();
                if (parent instanceof MultiButtonBox) {
                    ((MultiButtonBox) parent).setSelected(inx);
                }

            }
        });

        // Starts with page selected, which matches the initial selectedIndex of 0.
        createBox.setSelected(0);
        box.getChildren().add(createBox);
        VBox.setMargin(createBox, new Insets(padding, padding, 0, padding));

        addLabel(box, Messages.getMessage("PageSelector.select_root_location"));

        addTreeView(box);

        addLabel(box, Messages.getMessage("PageSelector.lbl_name"));

        // Name of the file or folder to create
        nameField = new TextField();
        nameField.getStyleClass().add("StandardTextfield");
        // Each pass replaces only the first kind of forbidden character it finds, checked in the
        // order \ / < > . , ; ' ` |. Calling setText fires this listener again, so any remaining
        // kinds are handled on the next passes. For example, "a/b.c" becomes "a_b.c" and then
        // "a_b_c".
        nameField.textProperty().addListener((observableValue, oldValue, newValue) -> {

            // When a change would make the text longer than 100 characters, the old text is
            // restored; for example, typing a 101st character undoes that keystroke.
            if (newValue.length() > 100) {

                nameField.setText(oldValue);

            } else {

                // Replace characters that are not allowed in names
                if (newValue.contains("\\")) {

                    nameField.setText(newValue.replace("\\", "_"));

                } else {

                    if (newValue.contains("/")) {

                        nameField.setText(newValue.replace("/", "_"));

                    } else {

                        if (newValue.contains("<")) {

                            nameField.setText(newValue.replace("<", "_"));

                        } else {

                            if (newValue.contains(">")) {

                                nameField.setText(newValue.replace(">", "_"));

                            } else {

                                if (newValue.contains(".")) {

                                    nameField.setText(newValue.replace(".", "_"));

                                } else {

                                    if (newValue.contains(",")) {

                                        nameField.setText(newValue.replace(",", "_"));

                                    } else {

                                        if (newValue.contains(";")) {

                                            nameField.setText(newValue.replace(";", "_"));

                                        } else {

                                            if (newValue.contains("'")) {

                                                nameField.setText(newValue.replace("'", "_"));

                                            } else {

                                                if (newValue.contains("`")) {

                                                    nameField.setText(newValue.replace("`", "_"));

                                                } else {

                                                    if (newValue.contains("|")) {

                                                        nameField.setText(newValue.replace("|", "_"));

                                                    }

                                                }

                                            }

                                        }

                                    }

                                }

                            }

                        }

                    }

                }

            }

        });
        // The 10 used here equals padding, so the field lines up with the labels.
        StageControls.setControlWidth(nameField, width - 10 - 10);
        box.getChildren().add(nameField);
        VBox.setMargin(nameField, new Insets(padding, padding, 0, padding));

        return box;

    }

    /**
     * The second argument is shown as the label text exactly as given; callers pass in text that
     * has already been resolved through Messages.
     */
    private Label addLabel(VBox box, String key) {

        Label label = new Label(key);
        label.setStyle("-fx-text-fill: #ffffff;");
        StageControls.setControlWidth(label, width - padding - padding);
        VBox.setMargin(label, new Insets(padding, padding, 0, padding));
        box.getChildren().add(label);

        return label;

    }

    /**
     * Whenever this runs, the root item is replaced. The tree view is created only once and then
     * reused.
     */
    private void addTreeView(VBox box) {

        if (root != null) {

            root.getChildren().clear();

        }

        // The root item holds no value, and the cell factory shows any null value as "Root".
        root = new TreeItem<>();
        root.setExpanded(true);

        if (treeView == null) {

            treeView = new TreeView<>(root);
            treeView.getStyleClass().add("SelectableTreeView");

        }

        if (treeView != null) {

            PageTree pageStore = PageManager.getInstance().getPageStore();
            // listRootItems returns only folder items, so the tree never shows pages.
            root.getChildren().addAll(pageStore.listRootItems());
            treeView.setRoot(root);

        }

        treeView.setShowRoot(true);
        // Index 0 is the root row, which matches the empty-string default of selectedFolder.
        treeView.getSelectionModel().clearAndSelect(0);

        VBox.setVgrow(treeView, Priority.ALWAYS);

        VBox.setMargin(treeView, new Insets(padding, padding, 0, padding));
        // A non-empty cell with a null value is the root. Rules marked active are folders, which
        // PageTree.buildTree sets up, so they get a folder icon.
        treeView.setCellFactory(tv -> new TreeCell<>() {
            @Override
            public void updateItem(PageRule rule, boolean empty) {
                super.updateItem(rule, empty);
                if (empty) {
                    setText("");
                    setGraphic(null);
                } else {
                    if (rule == null) {
                        setText("Root");
                    } else {
                        //--------------------------------
                        // Add an icon if this is a folder
                        //--------------------------------

                        if (rule.isActive()) {
                            // ImageView icon
                            ImageView icon = new ImageView(ImageCache.getInstance().getSizedImage("ic_folder_closed_light.png", 20, 20));
                            setGraphic(icon);
                        }

                        setText(rule.getName());
                    }
                }
            }
        });

        //---------------------------------------------------------------------------------
        // Note, that TreeCells do only become selectable if you either select the whole or
        // part of the cell or click on the graphic icon or text. If you click on empty
        // space in a cell then nothing is selected.
        // To work around this I have made this event listener.
        //---------------------------------------------------------------------------------

        treeView.setOnMouseClicked(new EventHandler<MouseEvent>() {
            // The handler reads whatever item the selection model holds after the click. It reacts
            // only when the click landed on text, or on a cell whose text is not blank.
            @Override
            public void handle(MouseEvent event) {
                if (event.getClickCount() == 1) { // Only handle single clicks
                    Node target = event.getPickResult().getIntersectedNode();

                    // Check if the target is a Text node
                    // or if the user clicked on the TreeCell itself
                    if (target instanceof Text ||
                            (target instanceof TreeCell && ((TreeCell<PageRule>) target).getText() != null &&
                                    !((TreeCell<PageRule>) target).getText().trim().isEmpty())) {
                        TreeItem<PageRule> selectedItem = treeView.getSelectionModel().getSelectedItem();
                        if (selectedItem != null) {
                            if (selectedItem != null && selectedItem.getValue() != null) {
                                System.out.println("Clicked on: " + selectedItem.getValue().getName() +
                                        " | is folder? : " + selectedItem.getValue().isActive());
                                // Pages are not active. Clicking a page leaves selectedFolder as
                                // it was.
                                if (selectedItem.getValue().isActive()) {
                                    // active values are folders. If you select a folder
                                    // then you get the folder ID path or "" if root.
                                    selectedFolder = selectedItem.getValue().getTarget();
                                    treeView.getSelectionModel().select(selectedItem);
                                }
                            } else {
                                // The only item with a null value is the root, so the empty string
                                // stands for the root here.
                                System.out.println("Clicked on: ROOT");
                                selectedFolder = "";
                            }
                        }
                    }
                }
            }
        });

        box.getChildren().add(treeView);

    }

    /**
     * Builds the button bar at the bottom of the dialog with the cancel and add buttons.
     */
    private HBox createButtonBar() {

        // With width 300, each button is 105 px wide and the cancel button's left margin is 90 -
        // 20 = 70. Adding up 70 + 105 + 10 + 105 + 10 gives the full 300.
        int buttonWidth = (int) (width * 0.35);
        int buttonMargin = (int) (width * 0.30) - padding - padding;

        HBox buttonBar = new HBox();
        StageControls.setPaneWidth(buttonBar, width);

        Button cancelButton = new Button(Messages.getMessage("General_cancel"));
        cancelButton.setStyle("-fx-background-color: #333333;-fx-text-fill: #ffffff;");
        cancelButton.setOnAction(e -> {
            if (listener != null) {
                listener.onCancel();
            }
            close();
        });
        buttonBar.getChildren().add(cancelButton);
        StageControls.setControlWidth(cancelButton, buttonWidth);
        HBox.setMargin(cancelButton, new Insets(0, padding, padding, buttonMargin));

        Button addButton = new Button(Messages.getMessage("General_add"));
        addButton.setStyle("-fx-background-color: #708090;-fx-text-fill: #ffffff;");  // Slate Grey
        addButton.setOnAction(e -> {

            // Only return selection if we have a name

            String name = nameField.getText();

            // If the name is empty, an alert is shown and the handler returns before close(), so
            // the listener is not called.
            if (ThreadUtils.isNullOrEmpty(name)) {

                InfoAlert alert = new InfoAlert(Messages.getMessage("Pages.msg_cannot_add_page_title"),
                        Messages.getMessage("Pages.msg_cannot_add_page_because_no_name_given_message"));
                alert.showCentered();

                return;

            }

            if (selectedIndex < 0) {

                return;

            }

            if (listener != null) {

                // Index 0 means page, and any other value means folder.
                if (selectedIndex == 0) {

                    listener.onAdd(name, selectedFolder);

                } else {

                    listener.onAddFolder(name, selectedFolder);

                }

            }

            // The stage closes after the listener has been notified, and it closes even when there
            // is no listener.
            close();

        });
        buttonBar.getChildren().add(addButton);
        StageControls.setControlWidth(addButton, buttonWidth);
        HBox.setMargin(addButton, new Insets(0, padding, padding, 0));

        return buttonBar;

    }

}
