/*
 * Drives the running application's UI with a screen robot to check two behaviors: a pasted
 * password reads back unchanged, and disabling or enabling press actions on a button shows up in
 * the page model. runTestSuite starts one background thread that positions the main window and
 * then runs both tests in order. Every step is a RobotHelper click at fixed coordinates, so the
 * window placement must come first. A failed check posts an error dialog and ends that test, but
 * the next test still runs.
 */
package app.automation;

import app.core.actions.Action2;
import app.core.dialogs.NotificationWindow;
import app.core.model4.ButtonConfig;
import app.core.pages.PageManager;
import app.main.MainStage;

import java.nio.charset.Charset;

import javafx.application.Platform;

public class AutomationTests
{
    public static void runTests()
    {
        runTestSuite();
    }

    public static void setupWindow()
    {
        RobotHelper.positionTestWindow();
    }

    private static void setupWindowAsync()
    {
        RobotHelper.positionTestWindow();
    }

    /**
     * The caller is the test thread, so the error dialog is posted to the JavaFX thread, which
     * must own any window it shows.
     */
    private static void reportFailure( String message )
    {
        Platform.runLater( () -> NotificationWindow.showError( MainStage.instance, message ) );
    }

    public static void runTestSuite()
    {
        System.out.println( "Default Charset: " + Charset.defaultCharset() );

        // Calling a static method makes the JVM initialize RobotHelper, and so create its Robot,
        // on this calling thread before the worker starts.
        RobotHelper.init();

        // The steps run on their own thread because they sleep between actions, and sleeping on
        // the JavaFX thread would stop the queued robot actions from running.
        new Thread( () ->
                    {
                        setupWindowAsync();

                        testPasswordPaste();

                        testDisableActions();
                    } ).start();
    }
    private static void testPasswordPaste()
    {
        // All coordinates are absolute screen positions that only match after positionTestWindow
        // has placed the main window at 100,100 with size 1900x1000.
        RobotHelper.clickTabTwo();

        RobotHelper.sleep( 500 );
        RobotHelper.clickRowOne();
        RobotHelper.sleep( 500 );
        RobotHelper.doubleClick( 645, 645 );
        RobotHelper.pasteText( "1234abcd!?&ll" );
        RobotHelper.leftClick( 1865, 221 );
        // Moving to row two and back to row one before copying checks the value kept for the row,
        // not just the text left in the field.
        RobotHelper.clickRowTwo();

        RobotHelper.sleep( 500 );
        RobotHelper.clickRowOne();
        RobotHelper.doubleClick( 645, 645 );
        String copiedValue = RobotHelper.copyClipboardText();

        if ( !copiedValue.equals( "1234abcd!?&ll" ) )
        {
            reportFailure( "Pasting OBS password failed: Password did not match - "
                           + "1234abcd!?&ll == " + copiedValue
                           + " |" );
            return;
        }
    }

    private static void testDisableActions()
    {
        RobotHelper.clickTabOne();

        // selectPage returns false when the page path is not found, and every later check reads
        // button 0,3 from this page.
        if( RobotHelper.openPage( "\\Tests\\UI Tests\\Tests - Version 4_3.tml" ) == false )
        {
            reportFailure( "The test page does not exist (Tests - Version 4_3.tml) . Cannot continue tests." );
            return;
        }

        RobotHelper.sleep( 1000 );
        RobotHelper.leftClick( 430, 884 );
        RobotHelper.sleep( 1000 );

        if( RobotHelper.positionFrameWindow() == false )
        {
            reportFailure( "TouchButtonStage could not be loaded or found. Cannot prepare the window for pixel perfect click actions." );
            return;
        }

        RobotHelper.sleep( 500 );

        RobotHelper.moveMouse( 961, 691 );

        RobotHelper.leftClick( 961, 691 );
        RobotHelper.leftClick( 961, 691 );

        RobotHelper.sleep( 1000 );

        RobotHelper.clickBottomButton();
        RobotHelper.sleep( 500 );

        // Reads the button config back from the PageManager after the bottom button click; exactly
        // one press action should now be disabled.
        final ButtonConfig updatedConfig = PageManager.getInstance().getPage( "\\Tests\\UI Tests\\Tests - Version 4_3.tml" ).getButton( 0, 3 );
        int disabledCount                = 0;

        for( Action2 action : updatedConfig.getPressActions() )
        {
            if( action.isDisabled() == true )
            {
                disabledCount++;
            }
        }

        if( disabledCount != 1 )
        {
            reportFailure( "Disabling one action failed." );
            return;
        }

        ButtonConfig allDisabledConfig = null;

        // Select all, then the context menu item at 1550,813; afterwards the disabled count must
        // equal the number of press actions.
        RobotHelper.selectAll();
        RobotHelper.sleep( 500 );
        RobotHelper.rightClick( 1450, 600 );
        RobotHelper.leftClick( 1550, 813 );

        RobotHelper.clickBottomButton();

        allDisabledConfig = PageManager.getInstance().getPage( "\\Tests\\UI Tests\\Tests - Version 4_3.tml" ).getButton( 0, 3 );
        disabledCount  = 0;

        for( Action2 action : allDisabledConfig.getPressActions() )
        {
            if( action.isDisabled() == true )
            {
                disabledCount++;
            }
        }

        if( disabledCount != allDisabledConfig.getPressActions().size() )
        {
            reportFailure( "Disabling all actions failed." );
            return;
        }


        ButtonConfig allEnabledConfig = null;


        // The same sequence with the item at 1550,781; afterwards no press action may remain
        // disabled.
        RobotHelper.selectAll();
        RobotHelper.sleep( 500 );
        RobotHelper.rightClick( 1450, 600 );
        RobotHelper.leftClick( 1550, 781 );

        RobotHelper.clickBottomButton();

        allEnabledConfig = PageManager.getInstance().getPage( "\\Tests\\UI Tests\\Tests - Version 4_3.tml" ).getButton( 0, 3 );
        disabledCount = 0;

        for( Action2 action : allEnabledConfig.getPressActions() )
        {
            if( action.isDisabled() == true )
            {
                disabledCount++;
            }
        }

        if( disabledCount != 0 )
        {
            reportFailure( "Disabling all actions failed." );
            return;
        }
    }

}
