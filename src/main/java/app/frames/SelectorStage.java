/*
 * An undecorated popup that lists strings under a search field and hands the clicked one to a
 * SelectionListener3. The constructor copies the items into an observable list wrapped by a
 * FilteredList. The list view shows the filtered view, and the search field swaps the filter's
 * predicate as its text changes, so the visible rows follow the typing. A click passes the
 * selected item to the listener and hides the stage. Losing focus also hides it, deferred through
 * Platform.runLater.
 */
package app.frames;

import java.util.ArrayList;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Callback;

import app.util.StageControls;

public class SelectorStage extends Stage
{
    /**
     * Height of the search bar row; the list box gets the stage height minus this.
     */
    private final int headerHeight = 36;

    private int width = 300;
    private int height = 300;
    private SelectionListener3 listener = null;

    String lightColor = "#444444";
    private String darkColor = "#2a2a2a";

    private ObservableList<String> items = FXCollections.observableArrayList();
    /**
     * Starts out accepting every item; because the ListView shows this view, later predicate
     * changes update the rows at once.
     */
    FilteredList<String> filteredItems = new FilteredList<>(items, item -> true);

    public SelectorStage(int width, int height, String lightColor, String darkColor, ArrayList<String> items, SelectionListener3 listener)
    {
        this.width = width;
        this.height = height;

        this.listener = listener;
        this.lightColor = lightColor;
        this.darkColor = darkColor;

        this.items.addAll(items);

        initStyle(StageStyle.UNDECORATED);

        StackPane wrapperPane = new StackPane();
        StageControls.applyBaseStyle(wrapperPane, this);

        BorderPane bp = new BorderPane();
        bp.setTop(createSearchBar(width));
        bp.setCenter(createListBox());

        wrapperPane.getChildren().add(bp);

        Scene s = new Scene(wrapperPane, width, height);
        s.setFill(Color.valueOf("#2a2a2a"));

        setScene(s);

        // Clicking anywhere outside the popup takes its focus and so closes it.
        focusedProperty().addListener(new ChangeListener<Boolean>()
        {
            @Override
            public void changed(ObservableValue<? extends Boolean> oObservable, Boolean wasFocussed, Boolean isNowFocussed)
            {
                if (!isNowFocussed) hideSafely();
            }
        });
    }

    protected void hideSafely()
    {
        // The hide is queued on the FX thread instead of running inside the focus-change
        // notification.
        Platform.runLater(() -> hide());
    }

    private Node createListBox()
    {
        VBox box = new VBox();
        // Example: a height of 300 leaves 264 for the list.
        StageControls.setPaneSize(box, width, height - headerHeight);

        ListView list = new ListView(filteredItems);
        list.getStyleClass().add("ColorizedListview");
        // The two colours are passed as CSS looked-up colour variables for the ColorizedListview
        // style class.
        list.setStyle("lightColor: " + lightColor + "; darkColor: " + darkColor + ";");
        // A large preferred height makes the list ask for all the vertical space its box offers.
        list.setPrefHeight(5000);

        list.setOnMouseClicked(event ->
        {
            // Without a listener a click only selects. With one, the item can be null if nothing
            // is selected yet, and it is passed on as is.
            if (listener != null)
            {
                listener.onSelected((String) list.getSelectionModel().getSelectedItem());
                hide();
            }
        });

        list.setCellFactory(new Callback<ListView<String>, ListCell<String>>()
        {
            @Override
            public ListCell<String> call(ListView<String> param)
            {
                return new ListCell<String>()
                {
                    @Override
                    protected void updateItem(String item, boolean empty)
                    {
                        // Empty cells get a null item, so setText clears text left over from
                        // reused cells, and the style is applied to empty rows too.
                        super.updateItem(item, empty);
                        setText(item);
                        setStyle("-fx-background-color: " + lightColor + "; -fx-pref-height: 26px; -fx-font-size: 13px; -fx-text-fill: #ffffff; ");
                    }
                };
            }
        });

        box.getChildren().add(list);

        return box;
    }

    private Node createSearchBar(int width)
    {
        int SEARCHBOX_WIDTH = 24;

        HBox box = new HBox();
        StageControls.setPaneHeight(box, headerHeight);
        box.setStyle("-fx-background-color: -fx-outer-border, -fx-inner-border, -fx-body-color;-fx-background-insets: 0, 1, 2;-fx-background-color: " + lightColor + ";" +
                "-fx-border-color: " + darkColor + ";-fx-border-width: 0px 0px 1px 0px;-fx-border-style: hidden hidden solid hidden;");

        TextField txtSearch = new TextField();
        // Example: a width of 300 gives 300 - 24 - 24 - 40 = 212 for the field, placed inside
        // 20-pixel side margins.
        StageControls.setControlSize(txtSearch, width - SEARCHBOX_WIDTH - SEARCHBOX_WIDTH - 40, 26);
        // The placeholder shows the total item count, not the filtered count.
        txtSearch.setPromptText(Messages.getMessageWithArgs("StringSelector.search_placeholder_label", "" + items.size()));
        txtSearch.setStyle("-fx-text-fill: #ffffff;-fx-background-color: " + darkColor + ";-fx-background-image:url('resources/bckup_view.png');  -fx-background-repeat: no-repeat;" +
                "  -fx-background-position: 5 5;-fx-background-radius: 10;-fx-padding: 0 10 0 30;-fx-prompt-text-fill: #ffffffbb;");
        txtSearch.textProperty().addListener((obs, oldText, newText) ->
        {
            // Null or blank text restores the full list.
            if (newText == null || newText.isBlank())
            {
                filteredItems.setPredicate(item -> true);
            }
            else
            {
                // Case-insensitive substring match; the lambda parameter is the list item, so
                // typing "ab" keeps "Tab".
                filteredItems.setPredicate(text -> text.toLowerCase().contains(newText.toLowerCase()));
            }
        });

        HBox.setMargin(txtSearch, new Insets(5, 20, 0, 20));
        box.getChildren().add(txtSearch);

        return box;
    }
}
