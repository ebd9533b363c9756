/*
 * Runs as its own thread watching one file. It registers the file's parent directory with a
 * WatchService and polls it every 25 ms until requestStop is called or the thread is interrupted.
 * Modify events for the file's name, and on Linux create events too, call notifyFileChanged, which
 * logs and posts a FileChangeEvent on the event bus. Notices within 100 ms of the previous one are
 * dropped. linkedPages records the page names that depend on the file, and removeUnlinkedPages
 * tells the caller when none remain.
 */
package app.core.watch;

import app.watch.FileChangeEvent;
import app.core.log.Logger;
import app.util.DevEnv;
import app.util.EventBusHolder;
import app.util.OsUtils;

import java.io.File;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class FileWatcher extends Thread {

	private final File file;
	
	/**
	 * Atomic because requestStop is called from another thread while run reads the flag on every
	 * loop.
	 */
	private AtomicBoolean stopRequested = new AtomicBoolean(false);
	/**
	 * Starting at 0 lets the first event through, since the current time is far more than 100 ms
	 * past it.
	 */
	private long lastChangeMillis = 0;
	private ArrayList<String> linkedPages = new ArrayList<>();

	public FileWatcher(File file) {
		this.file = file;
	}

	public boolean isStopRequested() {
		return stopRequested.get();
	}

	public void requestStop() {
		stopRequested.set(true);
	}

	public File getFile() {
		return file;
	}

	public void notifyFileChanged() {
		Logger.getInstance().logInfo("File Input/Output", "File change detected from " + file.getName());
		Logger.getInstance().logInfo("File Input/Output", " - Linked Pages: " + DevEnv.toArrayString(linkedPages));
		EventBusHolder.getBus().post(new FileChangeEvent(file));
	}

	@SuppressWarnings("resource")
	@Override
	public void run() {
		try {
			try (WatchService watcher = FileSystems.getDefault().newWatchService()) {
				
				// Only directories can be registered, so the parent is watched and events are
				// filtered by name below. A bare relative name has no parent, so getParent returns
				// null and registration throws into the outer catch.
				Path dir = file.toPath().getParent();
				
				if(OsUtils.isLinux()) {
					dir.register(watcher, 
						StandardWatchEventKinds.ENTRY_MODIFY,
						StandardWatchEventKinds.ENTRY_CREATE
					);
				} else {
					dir.register(watcher, 
						StandardWatchEventKinds.ENTRY_MODIFY
					);
				}
	
				while (!isStopRequested()) {
					WatchKey key;
					
					try {
						// poll for a short duration so stop requests are observed
						key = watcher.poll(25, TimeUnit.MILLISECONDS);
					} catch (InterruptedException e) {
						break;
					}
						
					if (key == null) {
						Thread.yield(); // nothing yet, let other threads run
						continue;
					}
	
					for (WatchEvent<?> event : key.pollEvents()) {
						WatchEvent.Kind<?> kind = event.kind();
	
						@SuppressWarnings("unchecked")
						WatchEvent<Path> ev = (WatchEvent<Path>) event;
						Path changed = ev.context();
	
						// OVERFLOW means events were lost; it carries no file name and is skipped.
						if (kind == StandardWatchEventKinds.OVERFLOW) {
							Thread.yield();
							continue;
						}
						
						if (kind == StandardWatchEventKinds.ENTRY_MODIFY &&
								changed.toString().equals(file.getName())) {
							// Example: notices at 1000 ms and 1060 ms drop the second, since 60 is
							// not above 100, while one at 1101 ms fires.
							long now = System.currentTimeMillis();
							// debounce to avoid double events
							if (now - lastChangeMillis > 100) {
								notifyFileChanged();
								lastChangeMillis = now;
							}
						} else if (kind == StandardWatchEventKinds.ENTRY_CREATE &&
								changed.toString().equals(file.getName())) {
							if(OsUtils.isLinux()) {
								long now = System.currentTimeMillis();
								if (now - lastChangeMillis > 100) {
									notifyFileChanged();
									lastChangeMillis = now;
								}
							}
						}
	
						// Reset the key and stop handling these events
						// if it is no longer valid.
						boolean valid = key.reset();
						if (!valid) break;
					}
					// give other threads a chance
					Thread.yield();
				}
			}
		} catch(Throwable e) {
			Logger.getInstance().logError("File Input/Output", "Could not keep track of file, error: " + e.getMessage());
		}
	}

	public ArrayList<String> getLinkedPages() {
		return linkedPages;
	}

	/**
	 * Names are kept unique, so adding the same page twice has no effect.
	 */
	public void addLinkedPage(String pageName) {
		if(!linkedPages.contains(pageName)) {
			linkedPages.add(pageName);
		}
	}

	/**
	 * Drops each linked page that is not in activePages and returns how many remain; 0 tells the
	 * caller that no page needs the file any more.
	 */
	public int removeUnlinkedPages(ArrayList<String> activePages) {
		
		// remove pages that are no longer active
		Iterator<String> it = linkedPages.iterator();
		while(it.hasNext()) {
			String name = it.next();
			if(!activePages.contains(name)) {
				it.remove();
			}
		}
		return linkedPages.size();
	}

	
}
