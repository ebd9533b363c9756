package app.event;

import app.core.config.Config;
import app.core.controls.ActionFlowRunner;
import app.core.controls.AppPaths;
import app.core.log.Logger;
import app.core.model4.Coordinate;
import app.core.model4.EventData;
import app.flow.browser.Flow;
import app.folders.menu.events.GlobalEventRemovedMsg;
import app.globalevents.values.GlobalEventCoolingDownMsg;
import app.globalevents.values.GlobalEventExecutedMsg;
import app.globalevents.values.GlobalEventToggledMsg;
import app.main.MainStage;
import app.state.StateDef;
import app.util.BlowfishCipher;
import app.util.EventBusHolder;

import com.google.common.eventbus.Subscribe;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;

import javafx.scene.control.TreeItem;
import javafx.stage.FileChooser;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

/**
 * Lazy singleton that holds the global event folder tree, saves it, encrypted, to events.dat, and
 * runs the enabled events: every Config event posted on the bus is offered to each event's
 * trigger action, and a match runs its flow, or its cooldown flow while the event cools down.
 */
public class EventManager {
	public static final Path eventsPath = Paths.get(AppPaths.getDataFolder() + File.separator + "events.dat");//DATA Files

	private EventNode rootFolder = new EventNode();

	private boolean loadFailed = false;

	private static EventManager instance;

	private EventManager() {
		rootFolder.setFolder(true);
		load();
		EventBusHolder.getBus().register(this);
	}

	public static EventManager getInstance() {
		if (instance == null) {
			synchronized (EventManager.class) {
				if (instance == null) {
					instance = new EventManager();
				}
			}
		}
		return instance;
	}

	/**
	 * A failure while reading or parsing events.dat is logged, and the tree stays empty.
	 */
	public void load() {
		if (!eventsPath.toFile().exists()) {
			return;
		}
		try {
			String json = BlowfishCipher.decrypt(FileUtils.readFileToString(eventsPath.toFile(), "UTF-8"));
			rootFolder.fromJson(new JSONObject(json));
			rootFolder.setFolder(true);
		} catch (Exception e) {
			loadFailed = true;
			Logger.getInstance().logError("Events", "Events Loading error: " + e.getMessage());
		}
	}

	public void saveEvents() {
		// After a failed load the unreadable file is first kept as events.dat.unreadable, so the
		// save does not overwrite it.
		if (loadFailed) {
			loadFailed = !eventsPath.toFile().renameTo(new File(eventsPath + ".unreadable"));
			if (loadFailed) {
				Logger.getInstance().logError("Events", "Events were not saved because the stored events could not be loaded.");
				return;
			}
		}
		try {
			String text = BlowfishCipher.encrypt(rootFolder.toJson().toString());
			FileUtils.writeStringToFile(eventsPath.toFile(), text, "UTF-8");
		} catch (Exception e) {
			Logger.getInstance().logError("Events", "Could not save the global events: " + e.getMessage());
		}
	}

	public EventNode getRootFolder() {
		return rootFolder;
	}

	/**
	 * A blank path is the root folder; null when the path does not resolve to a folder.
	 */
	private EventNode findFolder(String path) {
		if (path == null || path.isBlank()) {
			return rootFolder;
		}
		if (rootFolder.getChildren() == null) {
			return null;
		}
		return rootFolder.findByPath(path.startsWith("/") ? path : "/" + path);
	}

	public void addEvent(GlobalEvent event, String path) {
		insertEvent(event, path);
	}

	/**
	 * Adds the event to the folder at path and saves. An unknown folder is logged and nothing is
	 * added.
	 */
	public void insertEvent(GlobalEvent event, String path) {
		EventNode folder = findFolder(path);
		if (folder == null) {
			Logger.getInstance().logError("Events", "Could not add the event, the folder '" + path + "' does not exist.");
			return;
		}
		EventNode node = new EventNode();
		node.setName(event.getName());
		node.setEvent(event);
		folder.addChild(node);
		saveEvents();
	}

	public void removeEvent(GlobalEvent event) {
		if (rootFolder.removeEventById(event.getId())) {
			saveEvents();
			EventBusHolder.getBus().post(new GlobalEventRemovedMsg());
		}
	}

	/**
	 * Lists the folder's children, folders first; any folder but the root starts with a ".."
	 * entry.
	 */
	public ArrayList<EventNode> listFolder(String path) {
		ArrayList<EventNode> items = new ArrayList<>();
		EventNode folder = findFolder(path);
		if (folder == null) {
			return items;
		}
		if (folder != rootFolder) {
			EventNode parent = new EventNode();
			parent.setName("..");
			parent.setFolder(true);
			items.add(parent);
		}
		if (folder.getChildren() != null) {
			Collections.sort(folder.getChildren());
			items.addAll(folder.getChildren());
		}
		return items;
	}

	public boolean hasSubfolder(String path, String name) {
		EventNode folder = findFolder(path);
		if (folder != null && folder.getChildren() != null) {
			for (EventNode node : folder.getChildren()) {
				if (node.isFolder() && node.getName().equalsIgnoreCase(name)) {
					return true;
				}
			}
		}
		return false;
	}

	public void addFolder(String path, String name) {
		EventNode folder = findFolder(path);
		if (folder != null) {
			folder.addFolder(name);
		} else {
			Logger.getInstance().logError("Events", "Could not add folder, the folder '" + path + "' does not exist.");
		}
	}

	/**
	 * Removes the folder with all it holds and saves.
	 */
	public void deleteFolder(String path) {
		rootFolder.removeByPath(path.startsWith("/") ? path : "/" + path);
		saveEvents();
		EventBusHolder.getBus().post(new GlobalEventRemovedMsg());
	}

	/**
	 * Moves a node (event or folder) from one folder to another and saves.
	 */
	public void moveEvent(EventNode node, String fromPath, String toPath) {
		EventNode origin = findFolder(fromPath);
		EventNode destination = findFolder(toPath);
		if (origin == null || destination == null) {
			Logger.getInstance().logError("Events", "Could not move the event as the origin or the destination folder does not exist.");
			return;
		}
		destination.addChild(node);
		origin.removeChild(node);
		saveEvents();
	}

	/**
	 * Moves the event from wherever it is to the folder at path, without saving.
	 */
	public void moveEventToFolder(GlobalEvent event, String path) {
		EventNode destination = findFolder(path);
		EventNode node = rootFolder.findEventById(event.getId());
		if (destination == null || node == null) {
			Logger.getInstance().logError("Events", "Could not move the event as the destination folder does not exist.");
			return;
		}
		rootFolder.removeEventById(event.getId());
		destination.addChild(node);
	}

	/**
	 * 1 disables, 2 enables and 3 toggles the event, then saves.
	 */
	public void setEventState(int eventId, int state) {
		EventNode node = rootFolder.findEventById(eventId);
		if (node == null || node.getEvent() == null) {
			Logger.getInstance().logError("Events", "Could not switch the event with id " + eventId + ", it does not exist.");
			return;
		}
		GlobalEvent event = node.getEvent();
		switch (state) {
		case 1:
			event.setEnabled(false);
			break;
		case 2:
			event.setEnabled(true);
			break;
		case 3:
			event.setEnabled(!event.isEnabled());
			break;
		}
		saveEvents();
		EventBusHolder.getBus().post(new GlobalEventToggledMsg(eventId, event.isEnabled()));
	}

	public ArrayList<TreeItem<EventNode>> getTreeItems(String filter) {
		return rootFolder.filterTree(filter, false);
	}

	public ArrayList<EventData> getEntries(StateDef state) {
		return rootFolder.collectActions(state);
	}

	public ArrayList<EventData> getEntries(Flow flow) {
		return rootFolder.collectActions(flow);
	}

	public boolean hasEntries(StateDef state) {
		return getEntries(state).size() > 0;
	}

	/**
	 * A plain text search in the saved file; on a read error the text counts as present.
	 */
	public boolean isPersisted(String text) {
		try {
			return BlowfishCipher.decrypt(FileUtils.readFileToString(eventsPath.toFile(), "UTF-8")).contains(text);
		} catch (Exception ex) {
			return true;
		}
	}

	/**
	 * Writes the given events and folders to a .tpe file the user picks.
	 */
	public void exportEvents(ArrayList<EventNode> nodes) {
		FileChooser chooser = new FileChooser();
		chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Control Deck Event files (*.tpe)", "*.tpe"));
		File folder = new File(AppPaths.getExportFolder());
		if (folder.exists()) {
			chooser.setInitialDirectory(folder);
		}
		File file = chooser.showSaveDialog(MainStage.instance);
		if (file == null) {
			return;
		}
		EventNode export = new EventNode();
		export.setFolder(true);
		for (EventNode node : nodes) {
			export.addChild(node);
		}
		try {
			FileUtils.writeStringToFile(file, export.toJson().toString(), "UTF-8");
		} catch (Exception e) {
			Logger.getInstance().logError("Events", "Could not export the events: " + e.getMessage());
		}
	}

	/**
	 * Adds the events and folders of a .tpe file to the folder at path; imported events get a
	 * free id and a unique name. Then saves.
	 */
	public void importEvents(File file, String path) {
		EventNode folder = findFolder(path);
		if (folder == null) {
			Logger.getInstance().logError("Events", "Could not import the events, the folder '" + path + "' does not exist.");
			return;
		}
		try {
			EventNode imported = new EventNode();
			imported.fromJson(new JSONObject(FileUtils.readFileToString(file, "UTF-8")));
			for (GlobalEvent event : imported.collectEvents()) {
				event.assignNewId();
				event.makeUniqueName();
			}
			if (imported.getChildren() != null) {
				for (EventNode node : imported.getChildren()) {
					folder.addChild(node);
				}
			}
			saveEvents();
		} catch (Exception e) {
			Logger.getInstance().logError("Events", "Could not import the events from " + file.getName() + ": " + e.getMessage());
		}
	}

	/**
	 * Offers the posted event to every enabled global event. On a match the event's flow runs;
	 * while it cools down its cooldown flow runs instead.
	 */
	@Subscribe
	public void onEvent(Config config) {
		for (GlobalEvent event : rootFolder.collectEvents()) {
			if (!event.isEnabled() || event.getEventAction() == null) {
				continue;
			}
			if (event.getEventAction().runAction(config, null, -1, -1, config.getInfo(), null) != 1) {
				continue;
			}
			if (event.isOnCooldown()) {
				event.setLastExecutionState(GlobalEvent.REJECTED_COOLDOWN);
				EventBusHolder.getBus().post(new GlobalEventCoolingDownMsg(event.getId()));
				new ActionFlowRunner(event.getCooldownActions(), event.getName(), new Coordinate(-1, -1), false, event.getName(), config.getInfo(), null, "").start();
			} else {
				event.setLastTriggered(System.currentTimeMillis());
				event.incrementTriggerCount();
				event.setLastExecutionState(GlobalEvent.EXECUTED);
				EventBusHolder.getBus().post(new GlobalEventExecutedMsg(event.getId()));
				Logger.getInstance().logInfo("Action Flow", "Global Event Executed: " + event.getName());
				new ActionFlowRunner(event.getActions(), event.getName(), new Coordinate(-1, -1), false, event.getName(), config.getInfo(), null, "").start();
			}
		}
	}
}
