package app.core.updater2;

import app.core.MainJavaFXApp;
import app.core.controls.AppPaths;
import app.core.dialogs.Dialogs;
import app.core.dialogs.NotificationWindow;
import app.core.log.Logger;
import app.core.model3.AppShutdownEvent;
import app.frames.Messages;
import app.frames.MovableStage;
import app.keymap.spare.ServicesQuitEvent;
import app.main.MainStage;
import app.plugin.PluginManager;
import app.util.EventBusHolder;
import app.util.OsUtils;
import app.util.ProcessOutputReader;
import app.util.RuntimeState;
import app.util.StageControls;
import app.util.ThreadUtils;

import java.awt.Point;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

public class MainUpdateWindow extends MovableStage {

	private double windowWidth = 500;
    private double windowHeight = 150;
    
    long expectedSize = 1024 * 1024 * 20;
    
    private Task updateTask;
    
    Label statusLabel;
    VBox contentBox;
    private String version = "3.0";
    String track = "";
	
	public MainUpdateWindow(int inTrack, String inVersion) {
		
		if (inTrack == 2) {
			track = "alpha";
		}
		else if (inTrack == 1) {
			track = "beta";
		}
		else if (inTrack==3) {
			track = "open";
		}
		else if (inTrack==0) {
			track = "release";
		}
		
		version = inVersion;
		
		initLayout();
	}
	
	private void initLayout() {
		
		Platform.setImplicitExit(false);
		
		initStyle(javafx.stage.StageStyle.UNDECORATED);
		
		StackPane rootWrapper = new StackPane();
		StageControls.applyBaseStyle(rootWrapper, this);
		
		BorderPane rootArea = new BorderPane();
		
		//TitleBar
		BorderPane topArea = StageControls.createTitleBar(this, "Updating Touch Portal to version " + version + "...");
		makeDraggable(topArea);
		rootArea.setTop(topArea);
		
		//Content area
		Node centerPart = createContent();
		rootArea.setCenter(centerPart);
		
		rootWrapper.getChildren().add(rootArea);
		
		Scene scene = new Scene(rootWrapper, windowWidth, windowHeight);
		scene.setFill(Color.valueOf("#1e1e1e"));
		
		this.setScene(scene);
		
		//set to center of current screen/win
		Point pos = ThreadUtils.getCenteredPosition(MainStage.instance, windowWidth, windowHeight);
		this.setX(pos.x);
		this.setY(pos.y);
	}
	
	
	private Node createContent() {
		
		contentBox = new VBox();
		
		updateTask = createDownloadTask();
		
		ProgressBar bar = new ProgressBar();
		bar.progressProperty().unbind();
		bar.progressProperty().bind(updateTask.progressProperty());
		bar.setPrefWidth(windowWidth-24);
		bar.setMinWidth(windowWidth-24);
		bar.setMaxWidth(windowWidth-24);
		bar.setPrefHeight(20);
		contentBox.getChildren().add(bar);
		
		VBox.setMargin(bar, new Insets(10,10,10,10));
		
		updateTask.messageProperty().addListener(new ChangeListener<String>(){
			@Override
			public void changed(ObservableValue<? extends String> observable,String oldValue, final String newValue) {
				System.out.println(newValue);
			}
		});
			
		Thread t = new Thread(updateTask);
		t.start();
		
		statusLabel = new Label("Downloading update...");
		statusLabel.setPrefWidth(windowWidth-20);
		statusLabel.setMinWidth(windowWidth-20);
		statusLabel.setMaxWidth(windowWidth-20);
		statusLabel.setStyle("-fx-text-fill: white");
		VBox.setMargin(statusLabel, new Insets(10,10,10,10));
		contentBox.getChildren().add( statusLabel);
		
		return contentBox;
		
	}
	
	private Task<Integer> createDownloadTask(){
		
		return new Task <Integer>() {
				
			protected Integer download() {
		
				Integer result = 0;
				Logger.getInstance().logInfo("Touch Portal Updater", "Download update file started");
				
				 long total = 0;
				 boolean downloaded = false;
				 
				 File file = new File( AppPaths.getBaseFolder() + File.separator + "updater.tmp");
				 System.out.println("Updater file: " + file.getAbsolutePath());
				 Logger.getInstance().logInfo("Touch Portal Updater", "Temporary update file stored in : "+file.getAbsolutePath());
				 
				String url = "https://updates.example/updates/v2/data/" +track+"/main_" + OsUtils.getOsCode() + "_update.zip";
				 
				try (BufferedInputStream in = new BufferedInputStream(new URL(url).openStream()); FileOutputStream fileOutputStream = new FileOutputStream(file)) {
					
				 	byte dataBuffer[] = new byte[1024];
				    int bytesRead;
				    while ((bytesRead = in.read(dataBuffer, 0, 1024)) != -1) {
				        fileOutputStream.write(dataBuffer, 0, bytesRead);
				        downloaded = true;
				        total += bytesRead;
				        updateProgress( total, expectedSize );
				    }
				} catch (IOException e) {
					Logger.getInstance().logInfo("Touch Portal Updater", "Error downloading file: "+e.getMessage());
					return 1;
				}
				
				if (downloaded == false) {
					Logger.getInstance().logInfo("Touch Portal Updater", "Error downloading update file: Endpoint not available...");
					return 2;
				}
				
				return result;
			}
			
			@Override
			protected void succeeded() {
				super.succeeded();
	            
				if (getValue()>0) {
					Logger.getInstance().logInfo("Touch Portal Updater", "Download of update failed: "+getValue());
					NotificationWindow.showError(MainStage.instance, "Downloading the update failed. Code " + getValue() + ". Check the logs for more information.");
					hide();
				}
				else
				{
					Logger.getInstance().logInfo("Touch Portal Updater", "Download completed");
					startInstall();
				}
	        }
			
			@Override
			protected Integer call() {
				return download();
			}
			
		};
	}
	
	public void startInstall() {

		Thread t = new Thread(createUpdateTask());
		t.start(); 
	}
	
	
	private Task<Integer> createUpdateTask(){
		
		return new Task <Integer>() {
				
			protected Integer install() {
		
				UpdateManager.getInstance().setUpdateEnabled(true);
				Platform.runLater(() -> statusLabel.setText("Updating Touch Portal..."));
				Logger.getInstance().logInfo("Touch Portal Updater", "Updating files");
				
				File file = new File( AppPaths.getBaseFolder() + File.separator + "updater.tmp");
				 
				String path = MainJavaFXApp.basePath;
				if (OsUtils.isMac()) {
					path = "/Applications/TouchPortal.app/Contents/app/";
				}
				
				if (file.exists()) {
					
					int fileCount = 0;

			        byte[] buffer = new byte[1024];
			        
			        try {
			        	
			        	FileInputStream fis = new FileInputStream(file);
				    	
				        ZipInputStream zis = new ZipInputStream(fis);
				        ZipEntry zipEntry = zis.getNextEntry();
				        while (zipEntry != null) {
				        	
				        	fileCount++;
				        	
				        	if (zipEntry.isDirectory()) {
				        		//create directory
				        		File newDir = new File(path + zipEntry.getName());
				        		if (!isInsideFolder(new File(path), newDir)) {
				        			Logger.getInstance().logError("Touch Portal Updater", "Update entry outside of the install folder: " + zipEntry.getName());
				        			UpdateManager.getInstance().setUpdateEnabled(false);
				        			return 3;
				        		}
				        		newDir.mkdirs();
				        		zis.closeEntry();
				        		zipEntry = zis.getNextEntry();
				        		continue;
				        	}
				        			        	
				        	String fileName = zipEntry.getName();
				        	Logger.getInstance().logInfo("Touch Portal Updater", "Unzipping file: " + fileName);
				        	if (OsUtils.isMac()) {
				        		fileName = fileName.replace("\\", File.separator);
				        	}
				        	File newFile = new File( path + fileName);
				        	
				        	if (!isInsideFolder(new File(path), newFile)) {
				        		Logger.getInstance().logError("Touch Portal Updater", "Update entry outside of the install folder: " + fileName);
				        		UpdateManager.getInstance().setUpdateEnabled(false);
				        		return 3;
				        	}
				        	
				        	//create directories for sub directories 
				            new File(newFile.getParent()).mkdirs();
				        	
				            Logger.getInstance().logInfo("Touch Portal Updater", "Saving file to: " + newFile.getAbsolutePath());
				          
				            //true when a locked file was closed, so the same entry is written again
				            boolean stillRuning = false;
				            
				            FileOutputStream fos = null;
				            try {
				            	fos = new FileOutputStream(newFile);
				            	int len;
				            	while ((len = zis.read(buffer)) > 0) {
				            		fos.write(buffer, 0, len);
				            	}
				             	fos.close();
				            }
				            catch(FileNotFoundException e){
				            	//Perhaps TP is still running and this file is locked...
				            	stillRuning = closeLockedFile(newFile);
				            	
				            	if (stillRuning == false) {
				            		Logger.getInstance().logInfo("Touch Portal Updater", "File still running and could not close file: " + newFile.getAbsolutePath());
				            		Logger.getInstance().logInfoOrError("Touch Portal Updater", "Extra: (" + e.getCause() + ")" + e.getMessage(), true);
					            	UpdateManager.getInstance().setUpdateEnabled(false);
					            	return 4;
				            	}
				            	else {
				            		Logger.getInstance().logInfo("Touch Portal Updater", "File still running but closed file: " + newFile.getAbsolutePath());
				            	}
				            	
				            }
				            catch(Exception e){
				            	Logger.getInstance().logInfo("Touch Portal Updater", "Writing new update file failed: "+e.getMessage());
				            	UpdateManager.getInstance().setUpdateEnabled(false);
				            	return 3;
				            }
				            
				            if (stillRuning == false) {
				            	zis.closeEntry();
					            zipEntry = zis.getNextEntry();
				            }
				            				            
				        }
				        
				        zis.closeEntry();
				        zis.close();
			        
			       
				        fis.close();
			        
			        }
			        catch (IOException ex) {
			        	Logger.getInstance().logError("Touch Portal Updater", "Failed unzipping: " + ex.getMessage());
			        	UpdateManager.getInstance().setUpdateEnabled(false);
			        	return 2;
			        }
			        
			        //now delete the update file
			        if (file.exists()) {
			        	file.delete();
			        }
			        
			        UpdateManager.getInstance().setUpdateEnabled(false);
			        
			        if (fileCount< 1) {
			        	Logger.getInstance().logError("Touch Portal Updater", "Endpoint update file does not exist. No correct update file downloaded.");
			        	return 5;
			        }
			        
			        return 0;
				}
				else {
					Logger.getInstance().logError("Touch Portal Updater", "Update image not found.");
					UpdateManager.getInstance().setUpdateEnabled(false);
					return 1;
				}
	            
			}
			
			
			@Override
	        protected void succeeded() {
	            super.succeeded();
	            if (getValue()>0) {
	            	Logger.getInstance().logInfo("Touch Portal Updater", "Updating Touch Portal failed: "+getValue());
	            	if (getValue() == 5) {
	            		Dialogs.showNotification("Update failed", "Updating Touch Portal failed. Server is currently not available. Try again later.");
	            	}
	            	Dialogs.showNotification("Update failed", "Updating Touch Portal failed. Code " + getValue() + ". Check the logs for more information.");
	            	hide();
	            }
	            else
	            {
	            	Logger.getInstance().logInfo("Touch Portal Updater", "Update completed");
	            	
	            	//Alert the user to restart Touch Portal
	            	contentBox.getChildren().clear();
	            	
	            	Label labelMessage = new Label(Messages.getMessage("Updater.tp_needs_restart"));
					labelMessage.setStyle("-fx-text-fill: #ffffff;");
					labelMessage.setWrapText(true);
					VBox.setMargin(labelMessage, new Insets(10,10,10,10));
					contentBox.getChildren().add(labelMessage);
	            	
	    			Button btnRestart = new Button(Messages.getMessage("Updater.btn_restart"));
	    			btnRestart.setOnAction(e -> {
	    				
	    				if (OsUtils.isMac()) {
	    					EventBusHolder.getBus().post(new ServicesQuitEvent());
	    				}
	    				
    		    		Logger.getInstance().logInfo("Touch Portal Updater", "Requesting closure of Touch Portal...");
    		    		
    		    		//Send event to start the closure process
		    		    EventBusHolder.getBus().post(new AppShutdownEvent());
		    		    
		    		    Logger.getInstance().logInfo("Touch Portal Updater", "Stopping all plugins...");
		    		    PluginManager.getInstance().stopAllPlugins();
		    		    Logger.getInstance().logInfo("Touch Portal Updater", "Force stopping leftover plugins...");
		    		    PluginManager.getInstance().stopCommunicationServer();
		    		    
		    		    if (OsUtils.isMac()) {
			    		    
		    		    	ProcessBuilder pb = new ProcessBuilder("open", "/Applications/TouchPortal.app");

		    		    	try {
		    		    		pb.start();
		    		    	} catch (IOException ioe) {
		    		    		Logger.getInstance().logError("Touch Portal Updater", "Restarting Touch Portal failed (io): " + ioe.getMessage());
		    		    	} catch (Exception ex) {
		    		    		Logger.getInstance().logError("Touch Portal Updater", "Restarting Touch Portal failed (): " + ex.getMessage());
		    		    	}
		    		    	
	    		    	}
	    		    	else {
	    		    		
	    		    		String exeLocation = RuntimeState.getInstance().getExecutablePath();
	    		    		Logger.getInstance().logInfo("Touch Portal Updater", "Exe Location: " +exeLocation);
	    		    		
	    		    		if (RuntimeState.getInstance().getExecutablePath().isBlank()) {
	    		    			Dialogs.showInfo(Messages.getMessage("Updater.failed_auto_restart_need_manual_restart"));
	    		    		}
	    		    		else {
	    		    			try {
	    		    				Logger.getInstance().logInfo("Touch Portal Updater", "Restarting : " + exeLocation);
	    		    				@SuppressWarnings("unused")
	    		    				Process p = Runtime.getRuntime().exec(new String[] { exeLocation });
	    		    			}
	    		    			catch (IOException ioe) {
	    		    				Logger.getInstance().logInfo("Touch Portal Updater", "Restarting failed (IO): "+ioe.getMessage());
	    		    			}
	    		    			catch (Exception ex) {
	    		    				Logger.getInstance().logInfo("System", "Restarting failed (General): "+ex.getMessage());
	    		    			}
	    		    		}
	    		    	}
	    		    	
	    		    	Platform.exit();
	    		         
	    		        System.exit(0);
	    			});
	    			btnRestart.getStyleClass().add("SettingsButtonBlue");
	    	    	VBox.setMargin(btnRestart, new Insets(10,10,10,10));
	    			contentBox.getChildren().add(btnRestart);
	            }
	        }
			
			@Override
			protected Integer call() {
				return install();
			}
			
		};
	}
	
	
	
	private static boolean isInsideFolder(File baseFolder, File target) throws IOException {
		return target.getCanonicalFile().toPath().startsWith(baseFolder.getCanonicalFile().toPath());
	}
	
	protected boolean closeLockedFile(File newFile) {
		//Only works on Windows
		if ( (OsUtils.isMac()) || (OsUtils.isLinux()) ) {
			Logger.getInstance().logInfo("Touch Portal Updater", "Extra: Closing files is not possible on MacOS or Linux. Please close all files manually and restart the update process.");
			return false;
		}
		
		if (newFile.exists() == false ) {
			Logger.getInstance().logInfoOrError("Touch Portal Updater", "Extra: the file does not seem to exist (or access is prohibited).", true);
			return false;
		}
		
		if (!newFile.getName().contains(".exe")) {
			Logger.getInstance().logInfoOrError("Touch Portal Updater", "Extra: cannot close file as it is not an executable. File exists but seems to be locked.", true);
			 return false;
		}
		
		String taskName = newFile.getName();
		Process p = null;
		
		ProcessBuilder pb = new ProcessBuilder("taskkill", "/F", "/IM", taskName);
		try {
			p = pb.start(); 
	    	
	    	 //show output if any
			ProcessOutputReader pos = new ProcessOutputReader(p.getInputStream(), "()", "Touch Portal Updater");
	    	pos.start();
	    	ProcessOutputReader pose = new ProcessOutputReader(p.getErrorStream(), "(Error)", "Touch Portal Updater");
	    	pose.start();
	      
	    	int exitCode = p.waitFor();
	    	
	        return exitCode == 0;
	    
	      } catch (IOException e) {
	    	Logger.getInstance().logError("Error", "Could not force the file to stop: " + e.getMessage());
	        return false;       
	      } catch (InterruptedException e) {
	    	Logger.getInstance().logError("Error", "Could not wait for closing file: " + e.getMessage());
	        return false;
	      } catch (Exception e) {
	    	Logger.getInstance().logError("Error", "Closing file failed: " + e.getMessage());
	        return false;
	      }
	  
	}
	
	
}
