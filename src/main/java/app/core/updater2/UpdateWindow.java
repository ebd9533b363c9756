/*
 * A borderless, draggable window showing update progress for one application. The constructor
 * stores the URL, name, version and install path, stops early if URL or path is blank, null or
 * "-", posts a services stop event on Mac, then builds the layout, which immediately starts a
 * DownloadTask on a new thread and binds the progress bar to it. The package-private fields are
 * the state both tasks read. After a successful download, startInstall runs an UnzipTask, which
 * calls closeLockedFile when a file cannot be written.
 */
package app.core.updater2;

import app.core.log.Logger;
import app.frames.MovableStage;
import app.keymap.spare.ServicesStopEvent;
import app.main.MainStage;
import app.util.OsUtils;
import app.util.EventBusHolder;
import app.util.ProcessOutputReader;
import app.util.StageControls;
import app.util.ThreadUtils;

import java.awt.Point;
import java.io.File;
import java.io.IOException;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.StageStyle;

/**
 * Download update and unzip it.
*/
public class UpdateWindow extends MovableStage{

    /**
     * Used for both the scene size and the centring position over the main stage.
     */
    private double width = 500;
    private double height = 150;
    private double progressValue = 0;
    private double progressTotal = 0;

    //To show progress: should get from update previous file size, in bytes. Hardcoded.
    long expectedSize = 1024*1024*20;
    /**
     * Holds the download task; its progress property drives the bar.
     */
    private Task updateTask;

    //Components
    Label statusLabel;
    private VBox contentBox;
    String downloadUrl = "";
    String appName = "-";
    String installPath = "";
    Version version = null;

    /**
     * Fields are assigned before validation, so they hold the given values even when the checks
     * below stop construction.
     */
    public UpdateWindow(String url, String appName, Version version, String installPath){
        this.downloadUrl = url;
        this.appName = appName;
        this.version = version;
        this.installPath = installPath;

        //Some checks:
        if( url==null || url.isBlank() || url.equalsIgnoreCase("-")){
            // Returning before initLayout means no layout is built and no download thread is
            // started.
            Logger.getInstance().logInfo("Touch Portal Updater", "Update failed, incorrect url.");
            this.hide();
            return;
        }
        // Same early exit for a blank, null or "-" install path.
        if( installPath==null || installPath.isBlank() || installPath.equalsIgnoreCase("-")){
            Logger.getInstance().logInfo("Touch Portal Updater", "Update failed, incorrect location.");
            this.hide();
            return;
        }
        //Signal Mac Services to hibernate for install/update
        if( appName.toLowerCase().contains("services") && OsUtils.isMac()){
            //Stop the services for Mac.
            EventBusHolder.getBus().post( new ServicesStopEvent() );
        }
        
        // Building the layout also starts the download, so this must come after the checks above.
        initLayout();
    }

    private void initLayout() {
        
            // Keeps the JavaFX runtime alive when the last open window is closed.
            Platform.setImplicitExit(false);
            initStyle(StageStyle.UNDECORATED);

            StackPane stackPane = new StackPane();

            StageControls.applyBaseStyle(stackPane, this);

            BorderPane mainPane = new BorderPane();

            // version is dereferenced here, so it must be non-null once the checks pass.
            BorderPane title = StageControls.createTitleBar(this, "Updating " + appName +" to version "+ version.toString() +"...");
            this.makeDraggable(title);
            mainPane.setTop(title);

            //Content: progress bar and status label
            mainPane.setCenter(createContent());

            stackPane.getChildren().add(mainPane);

            Scene scene = new Scene(stackPane, width, height);
            scene.setFill(Color.valueOf( "#1e1e1e" ));
            setScene(scene);

            //Center
            Point p = ThreadUtils.getCenteredPosition(MainStage.instance, width, height);
            // Places the window so it is centred over the main stage for the given size.
            this.setX(p.x);
            this.setY(p.y);
    }

    /**
     * Builds the progress content and starts the download task.
     */
    private Node createContent() {
        //Vertical
        contentBox = new VBox();
        
        //Add progress bar bound to the download task
        updateTask = createDownloadTask();
        ProgressBar progress = new ProgressBar();
        progress.progressProperty().unbind();
        // Binding means the bar follows every updateProgress call from the task thread without
        // manual updates.
        progress.progressProperty().bind(updateTask.progressProperty());

        progress.setPrefWidth(476);
        progress.setMinWidth(476);
        progress.setMaxWidth(476);
        progress.setPrefHeight(20);
        contentBox.getChildren().add(progress);
        VBox.setMargin(progress, new Insets(10,10,10,10));

        
        // Prints any status message the task sets.
        updateTask.messageProperty().addListener( new MessageListener(this));
    
        //NOW we can start
        new Thread(updateTask).start();

        //Add label
        statusLabel = new Label("Downloading update...");
        // statusLabel is created after the download thread starts; it is only changed by
        // UnzipTask, which begins after the download finishes.
        statusLabel.setPrefWidth(480);
        statusLabel.setMinWidth(480);
        statusLabel.setMaxWidth(480);
        statusLabel.setStyle("-fx-text-fill: white");
        VBox.setMargin(statusLabel, new Insets(10,10,10,10));

        contentBox.getChildren().add(statusLabel);


        return contentBox;
    }

    private Task<Integer> createDownloadTask(){
        return new DownloadTask(this);
    }

    /**
     * Called after download job is done, when it succeeded
     */
    public void startInstall( ){
        // Each call starts a separate unzip thread; it is invoked from the download task's
        // succeeded handler on success.
        new Thread( createUpdateTask() ).start();
    }

    /**
     * Here we should update the new files and replace existing ones.
     * Then delete update file.
     */
    private Task<Integer> createUpdateTask(){
        return new UnzipTask(this); 
    }

    /***
     * If a file is locked we cannot write it, because it is being used.
     * In that case we have to kill it.
     */
    protected boolean closeLockedFile(File currentExeFile)
    {
        // Returning false makes UnzipTask give up on the file and return failure code 1.
        if(!currentExeFile.exists()) {

            Logger.getInstance().logInfoOrError("Touch Portal Updater", "Extra: the file does not seem to exist (or access is prohited).", true);

            return false;
        }
        // Matches ".exe" anywhere in the name, so "tool.exe.bak" also counts.
        boolean isExeFile = currentExeFile.getName().contains(".exe"); // The file is an executable file
        if(!isExeFile) {
            Logger.getInstance().logInfoOrError("Touch Portal Updater", "Extra: cannot close file as it is not an executable. File exists but seems to be locked.", true);

            return false;
        }

        Process proc = null;
        ProcessBuilder pb = null;

        // Windows taskkill with /F /IM forcibly ends every process whose image name equals the
        // file name, not just one instance.
        pb = new ProcessBuilder("taskkill", "/F", "/IM", currentExeFile.getName());

        try {
            proc = pb.start();
            // Both output streams are drained on their own threads so the child process cannot
            // stall on a full pipe.
            new ProcessOutputReader(proc.getInputStream(), "()", "Touch Portal Updater").start();
            new ProcessOutputReader(proc.getErrorStream(), "(Error)", "Touch Portal Updater").start();
            
            // Blocks until taskkill exits; only exit code 0 is treated as closed, which lets
            // UnzipTask retry the entry.
            return proc.waitFor() == 0;
        }
        catch(IOException e) {
            Logger.getInstance().logError("Error", "Could not force the file to stop: "+ e.getMessage());
            return false;
        }
        catch(InterruptedException e) {
            Logger.getInstance().logError("Error", "Could not wait for closing file: "+ e.getMessage());
            return false;
        } catch (Exception e) {
            Logger.getInstance().logError("Error", "Closing file failed: "+ e.getMessage());
            return false;
        }
    }

 }
