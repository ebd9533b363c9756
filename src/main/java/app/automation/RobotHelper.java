/*
 * Wraps one JavaFX Robot with fixed-coordinate clicks, key chords and clipboard access for the
 * automation thread. Each Robot call is posted with Platform.runLater because Robot may only be
 * used on the JavaFX thread, while the caller stays on its own thread. The sleep after a click is
 * what lets the queued action run before the next step. The window placement methods move the main
 * stage and the button editor so the hard-coded coordinates land on the intended controls.
 * copyClipboardText is the one method that waits until its queued work has run.
 */
package app.automation;

import app.frames.ButtonEditorFrame;
import app.main.MainStage;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import javafx.application.Platform;
import javafx.geometry.Point2D;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseButton;
import javafx.scene.robot.Robot;
import javafx.stage.Window;

public class RobotHelper
{
    /**
     * Milliseconds the caller waits after a paste (shortDelay) and after each click (clickDelay).
     */
    private static long shortDelay = 200;
    private static long clickDelay = 500;
    /**
     * Created when the class is first initialized, which happens on whatever thread first calls a
     * RobotHelper method.
     */
    private static Robot robot     = new Robot();

    public static void init()
    {
    }

    public static void positionTestWindow()
    {
        // Runnables posted by runLater run in posting order, so position and size are set before
        // the tab refresh and the focus request.
        Platform.runLater( () -> MainStage.instance.setX( 100 ) );
        Platform.runLater( () -> MainStage.instance.setY( 100 ) );
        Platform.runLater( () -> MainStage.instance.setWidth( 1900 ) );
        Platform.runLater( () -> MainStage.instance.setHeight( 1000 ) );
        Platform.runLater( () -> MainStage.instance.refreshCurrentTab( false ) );

        sleep( 500 );

        Platform.runLater( () -> MainStage.instance.requestFocus() );

        sleep( 500 );
    }

    public static void sleep( long ms )
    {
        try
        {
            // An interrupt ends the wait early; the exception is only printed and the interrupt
            // status is not restored.
            Thread.sleep( ms );
        }
        catch( InterruptedException e )
        {
            e.printStackTrace();
        }
    }

    public static void moveMouse( int x, int y )
    {
        // Unlike the clicks, no sleep follows, so the move may still be queued when this returns.
        Platform.runLater( () -> robot.mouseMove( new Point2D( x, y ) ) );
    }

    public static void leftClick( int x, int y )
    {
        Platform.runLater( () ->
                           {
                               robot.mouseMove( new Point2D( x, y ) );
                               robot.mouseClick( MouseButton.PRIMARY );
                           } );
        sleep( clickDelay );
    }

    public static void rightClick( int x, int y )
    {
        Platform.runLater( () ->
                           {
                               robot.mouseMove( new Point2D( x, y ) );
                               robot.mouseClick( MouseButton.SECONDARY );
                           } );
        sleep( clickDelay );
    }

    public static void doubleClick( int x, int y )
    {
        Platform.runLater( () ->
                           {
                               robot.mouseMove( new Point2D( x, y ) );
                               robot.mouseClick( MouseButton.PRIMARY );
                               robot.mouseClick( MouseButton.PRIMARY );
                           } );
        sleep( clickDelay );
    }

    public static void selectAll()
    {
        // Keys are released in reverse order so Ctrl is still held when A goes up. No sleep
        // follows, so callers wait themselves.
        Platform.runLater( () ->
                           {
                               robot.keyPress( KeyCode.CONTROL ); // Press Ctrl
                               robot.keyPress( KeyCode.A );       // Press A
                               robot.keyRelease( KeyCode.A );     // Release A
                               robot.keyRelease( KeyCode.CONTROL ); // Release Ctrl
                           } );
    }

    public static void pasteText( String text )
    {
        Platform.runLater( () ->
                           {
                               // The text is put on the system clipboard in the same FX task, just
                               // before Ctrl+V, so the paste inserts this text and not earlier
                               // clipboard content.
                               Clipboard clipboard = Clipboard.getSystemClipboard();
                               ClipboardContent content = new ClipboardContent();
                               content.putString( text );
                               clipboard.setContent( content );

                               // Perform Ctrl+V (Paste) using Robot
                               robot.keyPress( KeyCode.CONTROL );  // Press Ctrl
                               robot.keyPress( KeyCode.V );        // Press V
                               robot.keyRelease( KeyCode.V );      // Release V
                               robot.keyRelease( KeyCode.CONTROL ); // Release Ctrl
                           } );
        sleep( shortDelay );
    }

    public static String copyClipboardText()
    {
        AtomicReference<String> copiedText = new AtomicReference<>();
        CountDownLatch latch = new CountDownLatch( 1 ); // Latch to wait for the operation to complete

        Platform.runLater( () ->
                           {
                               robot.keyPress( KeyCode.CONTROL );
                               robot.keyPress( KeyCode.C );
                               robot.keyRelease( KeyCode.C );
                               robot.keyRelease( KeyCode.CONTROL );
                           } );

        // Sleeps on the calling thread so the FX thread can process the copy.
        sleep( 500 );

        // The clipboard is read in a second task posted after the sleep, so it sees the result of
        // the copy; getString returns null when the clipboard holds no text.
        Platform.runLater( () ->
                           {
                               String text = Clipboard.getSystemClipboard().getString();
                               copiedText.set( text );
                               latch.countDown(); // Signal completion of the operation
                           } );

        try
        {
            // Blocks until the read task has run; if interrupted, the method returns whatever was
            // set so far, possibly null.
            latch.await(); // Wait for the clipboard operation to complete
        }
        catch( InterruptedException e )
        {
            e.printStackTrace();
        }

        return copiedText.get();
    }

    public static boolean openPage( String pagename )
    {
        return MainStage.instance.selectPage( pagename );
    }

    public static void clickTabOne()
    {
        leftClick( 200, 155 );
    }

    public static void clickTabTwo()
    {
        leftClick( 897, 155 );
    }

    public static void clickRowOne()
    {
        leftClick( 200, 519 );
    }

    public static void clickRowTwo()
    {
        leftClick( 200, 555 );
    }

    public static ButtonEditorFrame findFrameWindow()
    {
        // Window.getWindows lists the currently showing windows; the exact class check skips
        // subclasses, and the first match is returned, or null when no editor is open.
        for( Window window : Window.getWindows() )
        {
            if( window.getClass().equals( ButtonEditorFrame.class ) )
            {
                return (ButtonEditorFrame) window;
            }
        }

        return null;
    }

    public static boolean positionFrameWindow()
    {
        final ButtonEditorFrame frame = findFrameWindow();

        // Returns true as soon as the frame is found; the moves are only queued, so callers sleep
        // before clicking.
        if( frame != null )
        {
            Platform.runLater( () -> frame.setX( 200 ) );
            Platform.runLater( () -> frame.setY( 200 ) );
            Platform.runLater( () -> frame.setWidth( 1900 ) );
            Platform.runLater( () -> frame.setHeight( 1000 ) );

            return true;
        }

        return false;
    }

    public static void clickBottomButton()
    {
        leftClick( 1170, 1170 );
    }
}
