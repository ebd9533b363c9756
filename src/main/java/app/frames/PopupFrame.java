/*
 * Provides a transparent, application-modal popup with a rounded dark panel, a title bar that
 * drags the window, an empty content box and a right-aligned button box that callers fill through
 * the getters. Each constructor stores its fields before calling buildUi, which reads the title
 * and the always-on-top flag. refreshPosition resizes the window to its content and, when an owner
 * is set, centers it over the owner once shown.
 */
package app.frames;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class PopupFrame extends Stage {

    private Stage owner = null;
    private String title = "";
    /**
     * Pointer position inside the scene at press time; subtracting it from the screen position
     * while dragging keeps the grab point under the pointer.
     */
    private double dragOffsetX = 0;
    private double dragOffsetY = 0;
    private boolean alwaysOnTop = false;

    private BorderPane body;
    private VBox contentBox;
    private HBox buttonBox;

    public PopupFrame(Stage owner) {
        this.owner = owner;
        buildUi();
    }

    public PopupFrame(Stage owner, String title) {
        this.owner = owner;
        this.title = title;
        buildUi();
    }

    public PopupFrame(Stage owner, String title, boolean alwaysOnTop) {
        this.owner = owner;
        this.title = title;
        this.alwaysOnTop = alwaysOnTop;
        buildUi();
    }

    public HBox getButtonBox() {
        return buttonBox;
    }

    public VBox getContentBox() {
        return contentBox;
    }

    /**
     * initStyle and initModality only work before the stage is first shown, so they run while it
     * is built. A blank title gives a default window title while the title bar label stays empty.
     */
    private void buildUi() {
        setTitle(title.isBlank() ? "Touch Portal Popup" : title);
        initStyle(StageStyle.TRANSPARENT);
        initModality(Modality.APPLICATION_MODAL);
        setAlwaysOnTop(alwaysOnTop);

        StackPane baseStackPane = new StackPane();
        // The 20 px transparent padding leaves room for the 20 px drop shadow around the rounded
        // panel.
        baseStackPane.setPadding(new Insets(20,20,20,20));
        baseStackPane.setStyle("-fx-background-color: transparent;");

        StackPane backgroundPane = new StackPane();
        baseStackPane.getChildren().add(backgroundPane);

        backgroundPane.setStyle("-fx-background-radius: 20px;-fx-border-radius: 20;-fx-background-color: #313131;-fx-border-color: #444444;" +
                "-fx-effect: dropshadow(gaussian, rgba(20, 20, 20, 0.6), 20, 0, 0, 0); ");

        body = new BorderPane();

        backgroundPane.getChildren().add(body);
        body.setTop(createTitleBar());
        body.setCenter(getContent());
        body.setBottom(createButtonPane());

        Scene scene = new Scene(baseStackPane);
        scene.getStylesheets().add("object-editor.css");
        scene.setFill(Color.TRANSPARENT);
        setScene(scene);
        sizeToScene();
    }

    /**
     * Call after changing the content: the window is resized to fit and re-centered over the
     * owner; without an owner it stays put.
     */
    protected void refreshPosition() {
        sizeToScene();
        if( owner != null) {
            centerOver(owner);
        }
        contentBox.layout();
    }

    private Node createButtonPane() {
        BorderPane pane = new BorderPane();
        buttonBox = new HBox(10);
        BorderPane.setMargin(buttonBox, new Insets(20.0, 20.0, 20.0, 20.0));

        pane.setRight( buttonBox);
        return pane;
    }

    /**
     * Creates contentBox on the first call only, so later calls return the same box.
     */
    private Node getContent() {
        if( contentBox == null) {
            contentBox = new VBox();
            BorderPane.setMargin(contentBox, new Insets(20.0, 20.0, 20.0, 10.0));
        }
        return contentBox;
    }

    private BorderPane createTitleBar() {
        BorderPane bar = new BorderPane();
        BorderPane.setMargin( bar, new Insets(0.0, 1.0, 0.0, 1.0));
        bar.setStyle("-fx-background-color:#1a1a1a; -fx-background-radius: 20px 20px 0 0;");
        Label titleLabel = new Label(title.toUpperCase());
        titleLabel.setStyle("-fx-font-size: 16px;");
        BorderPane.setMargin( titleLabel, new Insets(10,0,10,0));
        BorderPane.setAlignment(titleLabel, Pos.CENTER);
        bar.setCenter(titleLabel);

        bar.setOnMousePressed(e -> {
            dragOffsetX = e.getSceneX();
            dragOffsetY = e.getSceneY();
        });

        bar.setOnMouseDragged(e -> {
            setX(e.getScreenX() - dragOffsetX);
            setY(e.getScreenY() - dragOffsetY);
        });

        return bar;
    }

    /**
     * The parent's center is taken now, but the popup is placed in an onShown handler using its
     * size at that moment. Example: a parent at 100,100 sized 800 by 600 has its center at
     * 500,400, so a 300 by 200 popup goes to 350,300. Each call replaces the previous handler.
     */
    private void centerOver(javafx.stage.Stage parent) {
        Rectangle2D parentBounds = new Rectangle2D(
                parent.getX(),
                parent.getY(),
                parent.getWidth(),
                parent.getHeight()
        );

        double centerX = parentBounds.getMinX() + (parentBounds.getWidth() / 2);
        double centerY = parentBounds.getMinY() + (parentBounds.getHeight() / 2);

        this.setOnShown(e -> {
            this.setX(centerX - (this.getWidth() / 2));
            this.setY(centerY - (this.getHeight() / 2));
        });
    }
}
