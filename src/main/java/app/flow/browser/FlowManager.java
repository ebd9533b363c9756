package app.flow.browser;

import app.core.controls.AppPaths;
import app.core.flow.FlowNode;
import app.core.log.Logger;
import app.core.model4.EventData;
import app.flow.browser.events.FlowTemplateRemovedEvent;
import app.state.StateDef;
import app.util.BlowfishCipher;
import app.util.EventBusHolder;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;

import javafx.scene.control.TreeItem;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lazy singleton that holds the flow folder tree and saves it, encrypted, to flows.dat.
 */
public class FlowManager {
	public static final Path templatesPath = Paths.get(AppPaths.getDataFolder()+File.separator+"templates.dat");//DATA Files
	public static final Path flowsPath = Paths.get(AppPaths.getDataFolder()+File.separator+"flows.dat");//DATA Files

	private FlowNode rootFolder = new FlowNode();

	private boolean loadFailed = false;

	private static FlowManager instance;

	/**
	 * Creating the instance registers it on the event bus and loads the tree from disk.
	 */
	private FlowManager() {
		registerForEvents();
		load();
	}

	private void registerForEvents() {
		EventBusHolder.getBus().register(this);
	}

	/**
	 * Double-checked lock. The field is not volatile, so only the synchronized block orders the
	 * creation.
	 */
	public static FlowManager getInstance() {
		if (instance == null) {
			synchronized (FlowManager.class) {
				if (instance == null) {
					instance = new FlowManager();
				}
			}
		}
		return instance;
	}

	public void addFlow(Flow flow, String destination) {
		insertFlow(flow, destination);
		save();
	}

	/**
	 * Inserts the flow into the destination folder without saving.
	 * @param flow - the flow to insert.
	 * @param destination - the destination path.
	 */
	public void insertFlow(Flow flow, String destination) {
		FlowNode folderDest;
		// An empty destination means the root folder. Any other path must resolve through
		// findFolder, because the result is used without a null check.
		if(destination.isEmpty()) {
			folderDest = this.rootFolder;
		} else {
			folderDest = this.rootFolder.findFolder(destination);
		}
		FlowNode node = new FlowNode();
		node.setFlowObject(flow);
		node.setName(flow.getName());
		folderDest.addChild(node);
	}

	public void load() {
		try {
			// flows.dat takes priority. Only when it is missing are the flows imported, flat into
			// the root, from the older templates.dat.
			if(!flowsPath.toFile().exists()) {
				if(templatesPath.toFile().exists()) {//Import flows from the templates file
					String templateStringJson="";
					templateStringJson = BlowfishCipher.decrypt(FileUtils.readFileToString(templatesPath.toFile(), "UTF-8"));
					JSONArray jsonArray = new JSONArray(templateStringJson);
					if(jsonArray!=null) {
						for(int k=0; k<jsonArray.length();k++) {
							Flow flow = Flow.fromJson(jsonArray.getJSONObject(k));
							FlowNode flowNode = new FlowNode();
							flowNode.setName(flow.getName());
							flowNode.setFlowObject(flow);
							this.rootFolder.addChild(flowNode);
						}
					}
				}
			} else {
				// A failure while reading or parsing flows.dat is logged here, the tree keeps
				// whatever it held before, and save first keeps the file aside.
				try {
					String flowsStringJson = BlowfishCipher.decrypt(FileUtils.readFileToString(flowsPath.toFile(), "UTF-8"));

			    	JSONObject jsonObj = new JSONObject(flowsStringJson);
					this.rootFolder.fromJson(jsonObj);
				} catch(Exception ex) {
					loadFailed = true;
					Logger.getInstance().logError("Flows", "Flows Loading error: "+ ex.getMessage());
				}
			}
		} catch (Exception e) {
			Logger.getInstance().logError("Flows", "Flows Loading error: "+ e.getMessage());
		}
	}

	/**
	 * Saves the data to file.
	 */
	public void save() {
		// After a failed load the unreadable file is first kept as flows.dat.unreadable, so the
		// save does not overwrite it.
		if (loadFailed) {
			loadFailed = !flowsPath.toFile().renameTo(new File(flowsPath + ".unreadable"));
			if (loadFailed) {
				Logger.getInstance().logError("Flows", "Flows were not saved because the stored flows could not be loaded.");
				return;
			}
		}
		try {
			String text = BlowfishCipher.encrypt(rootFolder.toJsonString());
			FileUtils.writeStringToFile(flowsPath.toFile(),text, "UTF-8");
		} catch(Exception e) {
			// One retry after 500 ms. If that attempt also fails, the stack trace is printed and
			// nothing more is done.
			try {
				Thread.sleep(500);
				String text = BlowfishCipher.encrypt(rootFolder.toJsonString());
				FileUtils.writeStringToFile(flowsPath.toFile(),text, "UTF-8");
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
	}

	public void deleteItem(FlowNode itemToDelete) {
		boolean toSave=false;
		// Folders are removed by name and flows by id. The file is saved only when something was
		// removed.
		if(itemToDelete.isFolder()) {
			toSave = rootFolder.removeByName(itemToDelete.getName());
		} else {
			toSave = rootFolder.removeById(itemToDelete.getFlowObject().getId());
		}
		if(toSave) {
			save();
			EventBusHolder.getBus().post(new FlowTemplateRemovedEvent());
		}
	}

	public Flow findFlowById(int id) {
		return this.rootFolder.findFlowObjectById(id);
	}

	public Flow findFlowByName(String name) {
		return this.rootFolder.findFlowObjectByName(name);
	}
	
	/**
	 * Returns true if a flow was found with the contained name.
	 * @param name - the name of the flow.
	 * @return - true if a flow with the name was found.
	 */
	public boolean hasFlowNamed(String name) {
		Flow flow = this.findFlowByName(name);
		if(flow!=null) {
			return true;
		}
		return false;
	}

	/**
	 * Finds all entries used inside the state definition, be it on event, condition, ...
	 * @param state - the state def.
	 * @return - a list of the entries.
	 */
	public ArrayList<EventData> getEntries(StateDef state) {
		ArrayList<EventData> entries = new ArrayList<EventData>();
		entries.addAll(getInstance().getRootFolder().collectMatches(state));
		return entries;
	}

	
	/**
	 * Finds all entries used inside the FlowNode item.
	 * @param flow - the flow.
	 * @return - a list of the entries.
	 */
	public ArrayList<EventData> getEntries(Flow flow) {
		ArrayList<EventData> entries = new ArrayList<EventData>();
		entries.addAll(getInstance().getRootFolder().collectMatchesFor(flow));
		return entries;
	}

	/**
	 * Returns true if a folder was found with the contained name.
	 * @param name - the name of the folder.
	 * @return - true if a folder with the name was found.
	 */
	public boolean containsFlowNamed(String name) {
		return this.rootFolder.containsFlowObjectName(name);
	}

	/**
	 * Verifies if the specified Flow name exists in the saved version of the items.
	 * It simply does a text verification inside the file. So, not perfect.
	 * @param flowName - the name to check for.
	 * @return - true if the name is used somewhere in the file.
	 */
	public boolean isSavedFlow(String flowName) {
		try {
			// This is a plain substring test on the decrypted file, so a name that appears inside
			// another value also counts.
			if(BlowfishCipher.decrypt(FileUtils.readFileToString(flowsPath.toFile(), "UTF-8")).contains(flowName)) {
				return true;
			}
			return false;
		} catch(Exception ex) {
			//On error the Flow is assumed to be saved.
			return true;
		}
	}
	
	public boolean hasEntries(StateDef item) {
		ArrayList<EventData> entries = this.getEntries(item);
		if(entries.size()>0)
			return true;
		return false;
	}

	/**
	 * Gets a folder list of items for the specified folder.
	 * @param folderName - the folder to list the items for.
	 * @return - a list of the folder items.
	 */
	public ArrayList<FlowNode> listFolderContents(String folderName) {
		FlowNode folder = this.rootFolder;
		// A blank name means the root, so no ".." entry is added to the listing. Any other folder
		// gets a synthetic ".." node first.
		if(!folderName.isBlank()) {
			folder = this.rootFolder.findFolder(folderName);
		}
		ArrayList<FlowNode> files = new ArrayList<FlowNode>();
		if(!folderName.isBlank()) {
			FlowNode parentFolder = new FlowNode();
			parentFolder.setName("..");
			parentFolder.setFolder(true);
			files.add(parentFolder);
		}
		if(folder.getChildren()!=null) {
			// The children are sorted in place, which also reorders them in the tree.
			Collections.sort(folder.getChildren());
			files.addAll(folder.getChildren());
		}
		return files;
	}

	/**
	 * Removes the folder from the folder list.
	 * @param folderName - the name of the folder.
	 */
	public void removeFolder(String folderName) {
		this.rootFolder.removeFolder(folderName);
	}

	/**
	 * Adds a new folder to the parent folder.
	 * @param parentFolder - the name of the parent folder.
	 * @param name - the name of the new folder.
	 */
	public void addFolder(String parentFolder, String name) {
		FlowNode folder = this.rootFolder;
		if(!parentFolder.isBlank()) {
			folder = this.rootFolder.findFolder(parentFolder);
		}
		if(folder!=null) {
			folder.addFolder(name);
		} else {
			Logger.getInstance().logError("Flows", "Could not add folder. Current folder does not exists. Fully restart ControlDeck and try again. If it persists, go to the ControlDeck discord and ask for assistance.");
		}
	}
	
	/**
	 * Checks if the parent folder has the subfolder.
	 * @param parentFolder - the parent folder.
	 * @param subfolderName - the name of the subfolder.
	 * @return - true if the subfolder exists.
	 */
	public boolean hasSubFolder(String parentFolder, String subfolderName) {
		FlowNode folder = this.rootFolder;
		if(!parentFolder.isBlank()) {
			folder = this.rootFolder.findFolder(parentFolder);
		}
		// Unlike addFolder, this does not check for null, so a parent path that does not resolve
		// fails here.
		if(folder.getChildren()!=null) {
			for(FlowNode node : folder.getChildren()) {
				if(node.isFolder() && node.getName().equalsIgnoreCase(subfolderName))
					return true;
			}
		}
		return false;
	}

	public void moveFlow(FlowNode item, String folderOrigin, String folderDestination) {
		FlowNode destination=null;
		if(folderDestination.isBlank()) {
			destination = rootFolder;
		} else {
			destination = this.rootFolder.findFolder(folderDestination);
		}
		FlowNode origin=null;
		if(folderOrigin.isBlank()) {
			origin = rootFolder;
		} else {
			origin = this.rootFolder.findFolder(folderOrigin);
		}
		if(destination!=null && origin!=null) {
			if(destination.isFolder() && origin.isFolder()) {
				// The item is added to the destination before it is removed from the origin, and
				// the tree is saved only when both folders exist and are folders.
				destination.addChild(item);
				origin.removeChild(item);
				save();
			} else {
				Logger.getInstance().logError("Values", "Could not move the Flow as it seems the origin or the destination is not a folder.");
			}
		} else {
			Logger.getInstance().logError("Values", "Could not move the Flow as it seems the origin or the destination folder is not existing.");
		}
	}

	public FlowNode getRootFolder() {
		return rootFolder;
	}

	public ArrayList<TreeItem<FlowNode>> getTreeItems(String filter) {
		ArrayList<TreeItem<FlowNode>> treeItems = new ArrayList<TreeItem<FlowNode>>();
		treeItems.addAll(rootFolder.filterTree(filter, false));
		return treeItems;
	}
	
	/**
	 * Gets the number of items (flows) in the Flows tree.
	 * @return the number of flows present.
	 */
	public int countItems() {
		return rootFolder.countFlowObjects();
	}
	
}
