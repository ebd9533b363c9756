/*
 * Runs a loop that periodically ticks every SourceOutputIcon, one per source name, and reacts to
 * event bus messages that add, feed, notify and prune those updaters. The loop and the handlers
 * share the updaters map, and this object's monitor guards it: the handlers that touch it are
 * synchronized and the loop ticks inside a synchronized block. Handlers are registered only once
 * run starts, so events posted before the thread starts are not delivered here.
 */
package app.obs;

import app.core.connection.ConnectionManager;
import app.core.state.event.StateChangeEvent;
import app.obs2.SourceOutputIcon;
import app.obs.events.ObsSourceOutputImageEvent;
import app.obs.events.ObsUpdateVideoUpdatersEvent;
import app.obs.events.ObsVideoListenerAddEvent;
import app.util.EventBusHolder;
import app.util.ThreadUtils;

import com.google.common.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ObsVideoUpdaterThread extends Thread {
	
	/**
	 * Loop period; it starts at 1000 and addVideoListener can only lower it.
	 */
	private long intervalMs = 1000;
	
	private boolean running = false;
	
	private HashMap<String, SourceOutputIcon> updaters = new HashMap<String, SourceOutputIcon>();	
	
		
	
	@Override
	public void run() {
		
		EventBusHolder.getBus().register(this);
		
		long lastUpdateTime = 0;
		running = true;
		
		while(running) {
			
			long currentMs = System.currentTimeMillis();
			
			synchronized (this) {
			for(Map.Entry<String, SourceOutputIcon> entry : updaters.entrySet() ) {
				
				
				entry.getValue().tick();
			}
			}
			
			// Subtracts the time spent ticking: for example, a 1000 ms interval with 150 ms of
			// ticks sleeps 850 ms.
			long sleepMs = intervalMs - (System.currentTimeMillis() - currentMs);
			ThreadUtils.sleep(sleepMs);			
		}		
	}	
	
	
	@Subscribe
	public synchronized void onObsSourceOutputImageAvailable(ObsSourceOutputImageEvent event) {
		
		for(Map.Entry<String, SourceOutputIcon> entry : updaters.entrySet() ) {
			
			if(entry.getValue().getSceneName().equalsIgnoreCase(event.getSourceName())) {
				entry.getValue().sendIcon(event.getImage());
			}
			
		}
		
	}		
	
	
	@Subscribe
	public synchronized void onStateChangeEvent(StateChangeEvent event) {
		
		if(updaters.size() < 1) return;
		
		if(
			event.getCombined().equalsIgnoreCase("STATE_ID_ON_OBS_SCENE_CHANGED")
			||
			event.getCombined().equalsIgnoreCase("STATE_ID_ON_OBS_PREVIOUS_SCENE_CHANGED")
			||
			event.getCombined().equalsIgnoreCase("STATE_ID_ON_OBS_PREVIEW_SCENE_CHANGED")
		) {		
			
			for(Map.Entry<String, SourceOutputIcon> entry : updaters.entrySet() ) {
				
				entry.getValue().onStateChanged(event.getCombined(), event.getExtra());
				
			}		
		}			
	}
	
	
	@Subscribe
	public synchronized void onUpdateObsVideoUpdaters(ObsUpdateVideoUpdatersEvent event) {
		
		ArrayList<String> updatersToKeep = ConnectionManager.getInstance().getDeviceNames();
		
		Iterator<Map.Entry<String, SourceOutputIcon>> iterator = updaters.entrySet().iterator();
		
		while(iterator.hasNext()) {
			
			SourceOutputIcon updater = iterator.next().getValue();
			
			// retainItems reports whether the updater still has items after keeping only current
			// device names; removing through the iterator drops the entry without a
			// ConcurrentModificationException.
			boolean stillInUse = updater.retainItems(updatersToKeep);
			
			if(!stillInUse) {
				// remove updater
				iterator.remove();
			}
		}
	}
	
	
	@Subscribe
	public void onAddNewObsVideoListener(ObsVideoListenerAddEvent event) {
		// The arguments shift roles: the event's scene name becomes sourceName, the map key, and
		// its source name becomes buttonName.
		this.addVideoListener(event.getIntervalMs(), event.getSceneName(), event.getWidth(), event.getHeight(), event.getSourceName(), event.getQuality());
		
	}
	

	
	public synchronized void addVideoListener(long intervalMs, String sourceName, int width, int height, String buttonName, int quality) {
		
		// Null or blank keys are ignored, so no updater is created and the interval stays
		// unchanged.
		if(sourceName == null || sourceName.isBlank()) {			
			return;
		}
		
		// first try to find exact match of source name
		SourceOutputIcon updater = updaters.get(sourceName);
		
		if(updater != null) {
			
			updater.addItem(buttonName, width, height, intervalMs, quality);
		}
		else {
			// if not found add new updater
			
			SourceOutputIcon newUpdader = new SourceOutputIcon(intervalMs, sourceName, width, height, buttonName, quality);
			
			updaters.put(sourceName, newUpdader);
		}
		
		// adjust the lowest update speed for the thread
		if(this.intervalMs > intervalMs) {
			// we are higher, adjust accordingly
			this.intervalMs = intervalMs;
		}
	}
	
	
	
	public boolean isRunning() {
		return this.running;
	}
	
	
}
