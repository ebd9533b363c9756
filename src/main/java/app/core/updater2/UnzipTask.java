/*
 * Extracts the downloaded temporary archive into the install location on a background thread and
 * then deletes it, returning 0 or 1 as the task result. Each entry's path is resolved against the
 * target folder and skipped when it would land outside it. When an entry's file cannot be opened
 * for writing, the owning window is asked to close the process holding it and the same entry is
 * retried. succeeded then reports the outcome, hides the window and, for a services app on Mac,
 * posts a start event matching the stop event posted by UpdateWindow's constructor.
 */
package app.core.updater2;

import app.core.controls.AppPaths;
import app.core.dialogs.NotificationWindow;
import app.core.log.Logger;
import app.keymap.spare.ServicesStartEvent;
import app.main.MainStage;
import app.util.OsUtils;
import app.util.EventBusHolder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javafx.application.Platform;
import javafx.concurrent.Task;

class UnzipTask extends Task<Integer>{


    private UpdateWindow owner;

    UnzipTask(UpdateWindow w){
        owner = w;
    }


    

    protected Integer unzipUpdate() {
        // call runs off the FX thread, so the label change is queued onto it with runLater.
        Platform.runLater(()->owner.statusLabel.setText("Updating "+owner.appName+"..."));
        
        Logger.getInstance().logInfo("Touch Portal Updater", "Updating files for "+owner.appName);
        
        File downloadedFile = new File(AppPaths.getBaseFolder()+File.separator+"updater_extra.tmp");
        // installPath may name a file, whose parent folder is used, or a folder, used as is:
        // "/opt/app/app.exe" gives "/opt/app/". The trailing separator matters because entry names
        // are joined by string concatenation.
        String unzipDir = new File(owner.installPath).getParent()+File.separator;
        if(new File(owner.installPath).isDirectory()) {
            unzipDir = owner.installPath + File.separator;
        }
        
        // With no temporary file nothing is extracted and the result is still 0.
        if(downloadedFile.exists()) {
            
            int length;
            byte[] buffer = new byte[1024]; // 1 KB
            
            try {
                FileInputStream fis = new FileInputStream(downloadedFile);
                ZipInputStream zis = new ZipInputStream(fis);
                
                ZipEntry nextEntry = zis.getNextEntry();
                
                // A skipped entry (locked file that was closed) is retried.
                while(nextEntry != null) {
                    
                    // Directory entries are only created, never written; like files, they are
                    // dropped if they resolve outside unzipDir.
                    if(nextEntry.isDirectory()) {
                        File newDir = new File(unzipDir + nextEntry.getName());
                        if(isInsideDir(unzipDir, newDir)) {
                            newDir.mkdirs();
                        }
                        else {
                            Logger.getInstance().logInfo("Touch Portal Updater", "Skipping entry outside update folder: " + nextEntry.getName());
                        }
                        zis.closeEntry();
                        nextEntry = zis.getNextEntry();
                        continue;
                    }
                    String nextEntryNameAsIs = nextEntry.getName();
                    
                    Logger.getInstance().logInfo("Touch Portal Updater", "Unzipping file: " + nextEntryNameAsIs);
                    String nextEntryName = nextEntryNameAsIs;
                    // On Mac, backslashes in entry names become the platform separator, so
                    // "bin\tool" is written as "bin/tool".
                    if(OsUtils.isMac()) {
                        nextEntryName = nextEntryNameAsIs.replace("\\", File.separator);
                    }
                    File newFile = new File(unzipDir + nextEntryName);
                    // The containment check runs on the converted name, so ".." segments or
                    // absolute-looking names cannot place files outside unzipDir.
                    if(!isInsideDir(unzipDir, newFile)) {
                        Logger.getInstance().logInfo("Touch Portal Updater", "Skipping entry outside update folder: " + nextEntryNameAsIs);
                        zis.closeEntry();
                        nextEntry = zis.getNextEntry();
                        continue;
                    }
                    // Parent folders are made first so createNewFile and the output stream can
                    // open the path.
                    new File(newFile.getParent()).mkdirs();
                    try {
                        // Permission setters report failure by returning false rather than
                        // throwing, so the catch below only sees exceptions from these calls
                        // themselves; every file is marked executable.
                        newFile.createNewFile();
                        newFile.setExecutable(true);
                        newFile.setWritable(true);
                        newFile.setReadable(true);
                    } catch(Exception e1) {
                        Logger.getInstance().logInfo("Touch Portal Updater", "Setting chmod FAILED on file: " + newFile.getAbsolutePath());
                    }
                    Logger.getInstance().logInfo("Touch Portal Updater", "Saving file to: " + newFile.getAbsolutePath());
                    
                    boolean skip = false;
                    
                    FileOutputStream fos = null;
                    
                    try {
                        fos = new FileOutputStream(newFile);
                        // read returns the current entry's bytes only and ends at the entry
                        // boundary, so this copies exactly one file.
                        while((length = zis.read(buffer)) > 0) {
                            fos.write(buffer, 0, length);
                        }
                        fos.close();
                    }
                    catch(FileNotFoundException e) {
                        // A FileNotFoundException here means the file could not be opened, such as
                        // when it is locked. If closeLockedFile succeeds, skip stays true and the
                        // loop repeats the same entry; no bytes were read from it yet, so the
                        // retry writes the full content.
                        skip = owner.closeLockedFile(newFile);
                        
                        if(skip) {
                            Logger.getInstance().logInfo("Touch Portal Updater", "File still running but closed file: " + newFile.getAbsolutePath());
                        }
                        else {
                            Logger.getInstance().logInfo("Touch Portal Updater", "File still running and could not close file: " + newFile.getAbsolutePath());
                            Logger.getInstance().logInfoOrError("Touch Portal Updater", "Extra: ("+ e.getCause() +")" +e.getMessage(), true);
                            return 1;
                        }
                    }
                    catch(Exception e1) {
                        Logger.getInstance().logInfo("Touch Portal Updater", "Writing new update file failed: " + e1.getMessage());	
                        return 1;
                    }
                    
                    // The next entry is fetched only after a successful write; a skipped entry
                    // stays current for the retry.
                    if(!skip) {
                        zis.closeEntry();
                        nextEntry = zis.getNextEntry();
                    }
                }
                
                zis.closeEntry();
                zis.close();
                fis.close();
            }
            catch(IOException e) {
                Logger.getInstance().logError("Touch Portal Updater", "Failed unzipping: " + e.getMessage());
                return 1;
            }
        }
        
        // Reached only when extraction did not return early, so any failure path keeps the
        // temporary file.
        if(downloadedFile.exists()) downloadedFile.delete();
        
        return 0;
    }

    @Override
    protected void succeeded() {
        super.succeeded();
        
        //Continue after update. 
        if( getValue() > 0 ){
            // Any value above 0 counts as failure; unzipUpdate only ever returns 0 or 1.
            Logger.getInstance().logInfo("Touch Portal Updater", "Update failed: "+ getValue() );
            NotificationWindow.showError(MainStage.instance, "Update failed. Code "+ getValue() );

            owner.hide();
        }
        else{
            Logger.getInstance().logInfo("Touch Portal Updater", "Update complete success! " );
            
            NotificationWindow.showInfo(MainStage.instance, owner.appName +" is updated to "+ owner.version.toString()+"!");

            // The window is hidden on both outcomes.
            owner.hide();

            //Signal Mac Services to start.
            if( owner.appName.toLowerCase().contains("services") && OsUtils.isMac()){
                //Start the services for Mac.
                EventBusHolder.getBus().post( new ServicesStartEvent() );
            }
        }
    }


    @Override
    protected Integer call() throws Exception {
    
        return unzipUpdate();
    }

    /**
     * Canonical paths resolve ".." and symbolic links before comparing. The separator added to the
     * base keeps a sibling like "/opt/app2" from matching base "/opt/app", while "/opt/app/lib"
     * matches.
     */
    private static boolean isInsideDir(String baseDir, File target) throws IOException {
        String base = new File(baseDir).getCanonicalPath();
        String path = target.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return path.equals(base) || path.startsWith(prefix);
    }
 }
