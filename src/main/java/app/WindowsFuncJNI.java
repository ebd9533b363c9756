/*
 * Loads a native library once, when this class is first initialised, and exposes its media-key and
 * raw-key functions as native instance methods. The static block first copies the library from the
 * application base path into the cache folder and loads that copy. If the source file is missing,
 * or copying or loading throws, it falls back to loading by library name. If both attempts fail,
 * only log entries are written and the class still initialises, so calls to the native methods
 * will then throw UnsatisfiedLinkError.
 */
package app;

import app.core.MainJavaFXApp;
import app.core.controls.AppPaths;
import app.core.log.Logger;

import java.io.File;
import java.nio.file.Files;

public class WindowsFuncJNI {
	

    static {
    	 
    	 // Cleared on every failure path so that the fallback load below runs.
    	 boolean executed = true;
        
    	 try {
        	
            File dll = new File(MainJavaFXApp.basePath + "TouchPortalLib2.dll");
            File tmpDll = new File(AppPaths.getCacheFolder() + File.separator + "tmp_TouchPortalLib2.dll");

            // the library is loaded from a temporary copy
            if (dll.exists()) {
                
            	// Files.copy without REPLACE_EXISTING throws if the target exists, so a leftover
            	// copy is removed first; if that delete fails, the copy throws and the fallback
            	// path is taken.
            	if(tmpDll.exists())
            		tmpDll.delete();
                
            	Files.copy(dll.toPath(), tmpDll.toPath());
                System.load(tmpDll.getAbsolutePath());

            } else {
                // Nothing to copy, so the load by library name is tried instead.
                executed = false;
            }

                
        } catch (Error e) {
        	
        	// System.load reports a missing or incompatible library as UnsatisfiedLinkError, an
        	// Error rather than an Exception, which is why both kinds are caught.
        	Logger.getInstance().logError("System", "DLL Load Error: " + e.getMessage());
        	Logger.getInstance().logError("System", "DLL Load Error: " + e.toString());
        	executed = false;
        	
        	
        } catch (Exception e) {
        	Logger.getInstance().logError("System", "DLL Load Ex: " + e.getMessage());
        	Logger.getInstance().logError("System", "DLL Load Ex: " + e.toString());
        	executed = false;
        } 
    	 
    	 // The fallback runs after any failure of the copy-and-load path, including a missing
    	 // source file.
    	 if(!executed) {
    		 System.err.println("Force loading dll");
    		 Logger.getInstance().logError("System", "Forcing DLL load...");
    		 try {
    			 
           	  // Resolves the platform file name from the bare library name and searches
           	  // java.library.path for it.
           	  System.loadLibrary("TouchPortalLib2");
           	  
           	  
           } catch(Error e) {
           	Logger.getInstance().logError("System", "DLL Force Load Error: " + e.getMessage());
           	Logger.getInstance().logError("System", "DLL Force Load Error: " + e.toString());
           	
           } catch(Exception e ) {
           	
           	Logger.getInstance().logError("System", "DLL Force Load Ex: " + e.getMessage());
           	Logger.getInstance().logError("System", "DLL Force Load Ex: " + e.toString());
           } 
    		 
    	 }

    }
   
    /**
     * Each call goes straight to the loaded native code.
     */
    public native void doMediaVolumeUp();
    public native void doMediaVolumeDown();
    public native void doMediaVolumeMute();
    public native void doMediaNextTrack();
    public native void doMediaPreviousTrack();
    public native void doMediaStop();
    public native void doMediaPlayPause();
    /**
     * Takes a platform key code plus an int flag for extended keys; the up and down variants are
     * separate, so a full press needs both calls.
     */
    public native void doRawKeyPressUpV2(int nativeKeycode, int isExtendedCode);
    public native void doRawKeyPressDownV2(int nativeKeycode, int isExtendedCode);
    
}
