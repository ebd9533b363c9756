/*
 * A JavaFX stage that the user moves by dragging a supplied border pane, and that can be shown
 * centred on whichever screen holds the mouse pointer. A press records where the pointer landed
 * inside the scene, and each drag event places the window so that point stays under the pointer.
 * showCenteredOnScreen reads the width and height fields, set through setInitialSize or setSize
 * and 500 by 300 by default, to work out the top-left corner.
 */
package app.frames;

import java.awt.MouseInfo;

import javafx.event.EventHandler;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.stage.Screen;
import javafx.stage.Stage;

import app.util.OsUtils;

public class MovableStage extends Stage
{
    /**
     * Pointer position inside the scene at the last press; the drag handler reads it.
     */
    double dragOffsetX = 0;
    double dragOffsetY = 0;

    private double initialWidth = 500;
    private double initialHeight = 300;

    private double width = initialWidth;
    private double height = initialHeight;

    public MovableStage()
    {
        super();
    }

    public void makeDraggable(BorderPane bp)
    {
        bp.setOnMousePressed(new EventHandler<MouseEvent>()
        {
            @Override
            public void handle(MouseEvent event)
            {
                dragOffsetX = event.getSceneX();
                dragOffsetY = event.getSceneY();
            }
        });
        bp.setOnMouseDragged(new EventHandler<MouseEvent>()
        {
            @Override
            public void handle(MouseEvent event)
            {
                // On Windows, dragging a maximized window first restores it so it can follow the
                // pointer.
                if (OsUtils.isWindows() && isMaximized()) setMaximized(false);
                // Example: pressed at scene (40, 10), pointer now at screen (600, 300), so the
                // stage moves to (560, 290).
                setX(event.getScreenX() - dragOffsetX);
                setY(event.getScreenY() - dragOffsetY);
            }
        });
    }

    public void setInitialSize(double w, double h)
    {
        this.initialWidth = w;
        this.initialHeight = h;

        this.width = w;
        this.height = h;
    }

    public void setSize(double w, double h)
    {
        this.width = w;
        this.height = h;
    }

    public void showCenteredOnScreen()
    {
        double pointerX = MouseInfo.getPointerInfo().getLocation().x;
        double pointerY = MouseInfo.getPointerInfo().getLocation().y;

        Screen currentScreen;
        double posX = 0;
        double posY = 0;

        try
        {
            // screens with this pointer location
            currentScreen = Screen.getScreensForRectangle(pointerX, pointerY, 100, 100).get(0);

            double w = width * 0.5;
            double h = height * 0.5;
            // Example: a screen at minX 1920 with width 1920 and a 500-wide window gives 1920 +
            // 960 - 250 = 2630.
            posX = currentScreen.getBounds().getMinX() + currentScreen.getBounds().getWidth() * 0.5 - w;
            posY = currentScreen.getBounds().getMinY() + currentScreen.getBounds().getHeight() * 0.5 - h;

            setX(posX);
            setY(posY);
        }
        catch (Exception ex)
        {
            System.out.println("Error TPAlert screen aware: " + ex.getMessage());
        }

        show();
    }
}
