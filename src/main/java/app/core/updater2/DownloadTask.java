/*
 * Downloads the update archive from the owning window's URL into a fixed temporary file in the
 * app's base folder, running on a background thread and reporting byte progress against the
 * window's expected size. The task result is a code: 0 when the whole stream was copied, 1 when an
 * I/O error occurred. On completion, succeeded runs on the FX thread and either hands off to the
 * window's install step or shows an error and hides the window.
 */
package app.core.updater2;

import app.core.controls.AppPaths;
import app.core.dialogs.NotificationWindow;
import app.core.log.Logger;
import app.main.MainStage;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;

import javafx.concurrent.Task;

class DownloadTask extends Task<Integer>{

    private UpdateWindow owner;

    DownloadTask( UpdateWindow w){
        owner = w;
    }

    protected Integer downloadFile(){
    
        Logger.getInstance().logInfo("Touch Portal Updater", "Download update file started");
            
        long bytesDownloaded=0;
        // Location of downloaded temporary update file.
        File destFile = new File(AppPaths.getBaseFolder()+File.separator+"updater_extra.tmp"); 
        Logger.getInstance().logInfo("Touch Portal Updater", "Temporary update file stored in : "+destFile.getAbsolutePath());

        // Download the update file
        try (BufferedInputStream in = new BufferedInputStream(new URL(owner.downloadUrl).openStream());
             FileOutputStream fileOutputStream = new FileOutputStream(destFile);
        ) {
            // Copies in 1 KB chunks; read may return fewer bytes than asked, so only bytesRead
            // bytes are written each time.
            byte dataBuffer[] = new byte[1024];
            int bytesRead;
            while ((bytesRead = in.read(dataBuffer, 0, 1024)) != -1) {
                fileOutputStream.write(dataBuffer, 0, bytesRead);
                bytesDownloaded += bytesRead;
                // Progress is bytes so far over expectedSize, e.g. 10 MiB of a 20 MiB estimate
                // shows as 0.5 on the bound progress bar.
                this.updateProgress(bytesDownloaded, owner.expectedSize);
            }
        } catch (IOException e) {
            Logger.getInstance().logError("Touch Portal Updater", "Error downloading file: "+e.getMessage());
            
            // Code 1 makes succeeded take its error branch instead of starting the install.
            return 1;
        }

        return 0;
    }

    @Override
    protected void succeeded() {
        super.succeeded();
        
        //Continue after download. 
        if( getValue() > 0 ){
            // Any value above 0 counts as failure; downloadFile only ever returns 0 or 1.
            Logger.getInstance().logInfo("Touch Portal Updater", "Download failed: "+ getValue() );
            NotificationWindow.showError(MainStage.instance, "Downloading the update failed. Code "+ getValue() );

            owner.hide();
        }
        else{
            Logger.getInstance().logInfo("Touch Portal Updater", "Download completed" );

            owner.startInstall();
        }
    }


    @Override
    protected Integer call() throws Exception {
    
        return downloadFile();
    }
 }
