/*
 * Keeps the running FileWatcher threads in step with LinkRef events from the event bus. An enabled
 * LinkRef is a page watch: one watcher is shared per file, matched case-insensitively by absolute
 * path, and it collects the names of the pages using it. A disabled LinkRef is a global watch kept
 * in permanentWatchers, which this class never stops. A LinkRefsReset event removes page names
 * that are not among the connection manager's device names and stops page watchers left with none.
 */
package app.core.watch;

import app.actions.files.watch.LinkRefsReset;
import app.watch.LinkRef;
import app.core.connection.ConnectionManager;
import app.core.log.Logger;
import app.util.EventBusHolder;

import com.google.common.eventbus.Subscribe;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;

public class WatchManager {
	
	private ArrayList<FileWatcher> permanentWatchers = new ArrayList<>(); // global watchers are never stopped here
	private ArrayList<FileWatcher> watchers = new ArrayList<>();
	private AtomicBoolean initialized = new AtomicBoolean(false); // thread-safe
	private static WatchManager instance;
	
	private WatchManager() {
		EventBusHolder.getBus().register(this);
	}
    
    public static WatchManager getInstance() {
        if (instance == null) {
            synchronized (WatchManager.class) {
                if (instance == null) {
                    instance = new WatchManager();
                }
            }
            
            if(instance != null) {
                instance.markInitialized();
            }
        }
        return instance;
    }
    
    public void markInitialized() {
        initialized.compareAndSet(false, true);
    }
	
	@Subscribe
	public void onAddFileWatcher(LinkRef linkRef) {
		if(linkRef.isEnabled()) {
			// pages need filewatch
			boolean permission = true;
			// A file already watched globally gets no page watcher, since the global watcher
			// already posts its change events.
			for (FileWatcher fw : permanentWatchers) {
				if(fw.getFile().getAbsolutePath().equalsIgnoreCase(linkRef.resolve())) {
					permission = false;
					break;
				}
			}
			
			if(permission) {
				// When a page watcher for the same file exists, the page name is attached to it
				// instead of starting a second thread.
				for (FileWatcher fw : watchers) {					
					if(fw.getFile().getAbsolutePath().equalsIgnoreCase(linkRef.resolve())) {
						if(fw.getLinkedPages().contains(linkRef.getName())) {
							Logger.getInstance().logInfo("File Input/Output", "Already watching file: " + linkRef.resolve());
							return;
						} else {
							fw.addLinkedPage(linkRef.getName());
							return;
						}
					}
				}
				
				// not yet watching this file
				FileWatcher watcher = new FileWatcher(new File(linkRef.resolve().trim()));
				watcher.addLinkedPage(linkRef.getName());
				// Daemon watchers do not keep the JVM running at exit.
				watcher.setDaemon(true);
				watcher.start();
				Logger.getInstance().logInfo("File Input/Output", "Watching file: " + linkRef.resolve());
				watchers.add(watcher);
			} else {
				Logger.getInstance().logInfo("File Input/Output", "Already permanently watching file: " + linkRef.resolve());
				return;
			}
		} else {
			// global events need watch
			boolean permission = true;
			// Only global watchers are checked here, so one file may have both a page watcher and
			// a global one.
			for (FileWatcher fw : permanentWatchers) {
				if(fw.getFile().getAbsolutePath().equalsIgnoreCase(linkRef.resolve())) {
					permission = false;
					break;
				}
			}
			
			if(permission) {
				FileWatcher watcher = new FileWatcher(new File(linkRef.resolve()));
				watcher.setDaemon(true);
				watcher.start();
				permanentWatchers .add(watcher);
			} else {
				Logger.getInstance().logInfo("File Input/Output", "Already watching file for Global Events: " + linkRef.resolve());
				return;
			}
			
		}
		Logger.getInstance().logInfo("File Input/Output", "Added file watch: (global=" + !linkRef.isEnabled() + ")" + linkRef.resolve());
	}
	
	@Subscribe
	public void onRemoveAllFileWatchers(LinkRefsReset event) {
		// stop all non-used filewatchers
		ArrayList<String> activePages = ConnectionManager.getInstance().getDeviceNames();
		Iterator<FileWatcher> it = watchers.iterator();
		while(it.hasNext()) {
			FileWatcher fw = it.next();
			int size = fw.removeUnlinkedPages(activePages);
			if(size < 1) {
				fw.requestStop();
				it.remove();
			}
		}
	}
}
