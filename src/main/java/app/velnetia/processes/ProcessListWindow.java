/*
 * Shows an undecorated, draggable window that lists running processes with their titles. The
 * constructor sets the shared open flag, registers on the event bus, builds the title bar and
 * list, then posts a ProcessListRequest. The ProcessListMsg reply is handled by
 * onListOfProcInfoAvailableMsg, which filters entries through ProcessInfo.isListed and hands them
 * to the FX thread. Closing through the title bar clears the flag and unregisters.
 */
package app.velnetia.processes;

import app.frames.Messages;
import app.frames.MovableStage;
import app.util.EventBusHolder;
import app.velnetia.processes.events.messages.ProcessListRequest;
import app.util.OsUtils;
import app.util.StageControls;
import app.util.ThreadUtils;

import com.google.common.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.StageStyle;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProcessListWindow extends MovableStage {
    /**
     * Static and atomic, so it is one flag for all instances; set true in the constructor and
     * false only in closeWindow.
     */
    public static AtomicBoolean open = new AtomicBoolean(false);

    private ListView<ProcessInfo> listView;

    public ProcessListWindow() {
        super();
        open.set(true);
        // Registration comes before the request posted at the end, so a reply delivered during
        // that post still reaches onListOfProcInfoAvailableMsg.
        EventBusHolder.getBus().register(this);
        initStyle(StageStyle.UNDECORATED);
        StackPane rootPane = new StackPane();
        StageControls.applyBaseStyle(rootPane, this);
        BorderPane mainLayout = new BorderPane();
        BorderPane titleBar = StageControls.createTitleBarWithHandler(this, Messages.getMessage("AutoNavigation.window_title_list_of_current_processes_and_titles"),
                new EventHandler<Event>() {
                    @Override
                    public void handle(Event event) {
                        closeWindow();
                    }});
        makeDraggable(titleBar);
        mainLayout.setTop(titleBar);
        mainLayout.setCenter(buildListView());
        rootPane.getChildren().add(mainLayout);
        setTitle(Messages.getMessage("AutoNavigation.window_title_list_of_current_processes_and_titles"));
        Scene scene = new Scene(rootPane, 700, 400);
        scene.setFill(Color.valueOf("#1e1e1e"));
        setScene(scene);
        // ask for the current process list; the answer arrives as ProcessListMsg
        EventBusHolder.getBus().post(new ProcessListRequest());
    }

    /**
     * Clearing the flag and unregistering before close stops later ProcessListMsg posts from
     * updating a closed window; closing the stage any other way skips both.
     */
    final void closeWindow() {
        open.set(false);
        EventBusHolder.getBus().unregister(this);
        close();
    }

    private Node buildListView() {
        VBox rootVBox = new VBox();
        listView = new ListView<>();
        // Each non-empty update builds a fresh two-column graphic, with labels on the left and
        // read-only text fields on the right in matching order.
        listView.setCellFactory(v -> {
            return new ListCell<ProcessInfo>() {
                @Override
                protected void updateItem(ProcessInfo item, boolean empty) {
                    super.updateItem(item, empty);
                    if (!empty && item != null) {
                        setStyle("-fx-background-color: #3e3e3e;");
                        HBox container = new HBox();
                        container.setStyle("-fx-background-color: #3e3e3e;");
                        VBox leftVBox = new VBox();
                        leftVBox.setPadding(new Insets(5, 20, 5, 10));
                        Label processLabel = new Label("Process:");
                        processLabel.setStyle("-fx-text-fill: #dddddd;");
                        // On macOS the title slot holds the JSON "name" value, so the label reads
                        // "Name" there.
                        Label titleLabel = new Label((OsUtils.isMac()) ? "Name" : "Title:");
                        titleLabel.setStyle("-fx-text-fill: #dddddd;");
                        // Windows lists the process first and every other platform puts the title
                        // first; the right column follows the same rule so each label lines up
                        // with its field.
                        if (OsUtils.isWindows()) {
                            leftVBox.getChildren().addAll(processLabel, titleLabel);
                        } else {
                            leftVBox.getChildren().addAll(titleLabel, processLabel);
                        }
                        VBox rightVBox = new VBox();
                        rightVBox.setPadding(new Insets(5, 0, 5, 0));
                        TextField processTextField = new TextField(item.getProcess());
                        ThreadUtils.apply(processTextField);
                        processTextField.setPadding(new Insets(0, 0, 0, 0));
                        processTextField.setStyle("-fx-background-color: transparent; -fx-text-fill: #ffffff;");
                        // An empty context menu replaces the default text-field menu, and
                        // setEditable(false) still lets the user select the text.
                        processTextField.setContextMenu(new ContextMenu());
                        processTextField.setEditable(false);
                        TextField titleTextField = new TextField(item.getTitle());
                        ThreadUtils.apply(titleTextField);
                        titleTextField.setPadding(new Insets(0, 0, 0, 0));
                        titleTextField.setStyle("-fx-background-color: transparent; -fx-text-fill: #ffffff;");
                        titleTextField.setContextMenu(new ContextMenu());
                        titleTextField.setEditable(false);
                        if (OsUtils.isWindows()) {
                            rightVBox.getChildren().addAll(processTextField, titleTextField);
                        } else {
                            rightVBox.getChildren().addAll(titleTextField, processTextField);
                        }
                        container.getChildren().addAll(leftVBox, rightVBox);
                        setGraphic(container);
                    } else {
                        setText(null);
                        setGraphic(null);
                        setStyle(null);
                    }
                }
            };
        });
        // A large preferred height lets the list grow to whatever height the window gives it.
        listView.setPrefHeight(5000);
        rootVBox.getChildren().add(listView);
        return rootVBox;
    }

    @Subscribe
    public void onListOfProcInfoAvailableMsg(ProcessListMsg msg) {
        List<ProcessInfo> list = new ArrayList<>();
        JSONArray processes = msg.getProcesses();
        if(processes != null) {
            for (int i = 0; i < processes.length(); i++) {
                JSONObject obj = processes.getJSONObject(i);
                if (obj != null) {
                    ProcessInfo pi = null;
                    // optString gives an empty string for a missing key instead of throwing;
                    // Windows reads "title", and macOS reads "name" into the same title slot.
                    if (OsUtils.isWindows()) {
                        pi = new ProcessInfo(obj.optString("process"), obj.optString("title"));
                    } else if (OsUtils.isMac()) {
                        pi = new ProcessInfo(obj.optString("process"), obj.optString("name"));
                    }
                    if (pi.isListed()) {
                        list.add(pi);
                    }
                }
            }
        }
        // JavaFX nodes may only be changed on the application thread; clearing then adding
        // replaces the whole list with this snapshot.
        Platform.runLater(()-> {
            if(listView != null) {
                listView.getItems().clear();
                listView.getItems().addAll(list);
            }
        });
    }
}
