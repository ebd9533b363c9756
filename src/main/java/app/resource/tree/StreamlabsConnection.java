/*
 * Runs a background thread that keeps a line-based JSON connection to the desktop app on the local
 * machine, reconnecting four seconds after a failure or a closed stream. Each line read is parsed
 * into a StreamlabsResponse and dispatched by handleMessage, which writes streaming, recording,
 * scene and visibility values into the state stores and feeds request results back into
 * StreamlabsController. Outgoing traffic goes through the shared writer from sendRequest and the
 * bus handler, which run on the caller's thread and do nothing until the first connection has set
 * the writer. A connected message posted on the bus tells the controller to subscribe to events
 * and request its initial data.
 */
package app.resource.tree;

import app.core.log.Logger;
import app.core.state.AppStates;
import app.core.state.StateSystem;
import app.resource.tree.events.NewStreamlabsObsCommand;
import app.resource.tree.events.StreamlabsConnectionEstablishedMsg;
import app.util.EventBusHolder;
import app.util.StateManager;

import com.google.common.eventbus.Subscribe;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class StreamlabsConnection extends Thread {
    private BufferedReader reader;
    private BufferedWriter writer;
    private Socket socket;
    private OutputStream outputStream;
    private InputStream inputStream;
    /**
     * Guards the reconnect loop; each pass opens a new socket and replaces reader and writer.
     */
    private boolean running = true;
 
    public StreamlabsConnection() {
        Logger.getInstance().logInfo("Streamlabs Desktop", "Streamlabs communication thread has been created.");
    }
 
    public void run() {
    	while(running) {
	        try {
	            // Each attempt opens a fresh socket on the fixed local port; when the app is not
	            // listening this throws, so control goes to the catch and then to the four second
	            // pause.
	            socket = new Socket("127.0.0.1", 28194);
	            
	            outputStream = socket.getOutputStream();
	            inputStream = socket.getInputStream();
	            
	            reader = new BufferedReader(new InputStreamReader(this.inputStream));
	            writer = new BufferedWriter(new OutputStreamWriter(this.outputStream));
	            
	            Logger.getInstance().logInfo("Streamlabs Desktop", "Streamlabs communication thread is connected.");
	            
	            // Posted only after the writer exists, so subscription and data requests sent in
	            // response find a non-null writer.
	            EventBusHolder.getBus().post(new StreamlabsConnectionEstablishedMsg());	            
	            	            
	            boolean looping = true;
	            // Counts every null read on this socket, not only consecutive ones, since it is
	            // not reset after a non-null line.
	            int nullCounter = 0;
	            
	            // stop reading after the fourth empty read
	            while(looping) {
		            String input = reader.readLine();		     
		            	            
		            if(input != null) {
		            	// An exception thrown while parsing or handling a line leaves the read
		            	// loop through the outer catch, where it is logged as a failed connection
		            	// and a new socket is opened after the pause.
		            	handleMessage(input);
		            } else {
		            	if(nullCounter == 3) {
		            		looping = false;			
		            	}
		            	
		            	nullCounter++;
		            }		            
	            }
	        } catch (Exception e) {
	        	// Refused connections are expected while the desktop app is closed and are not
	        	// logged, including a German system message. getMessage may be null here, in which
	        	// case the error is logged.
	        	if(e.getMessage() == null || !(e.getMessage().contains("Connection refused: connect") || e.getMessage().contains("Connection refused") || e.getMessage().contains("Verbindungsaufbau abgelehnt"))) {
	        		Logger.getInstance().logError("Streamlabs Desktop", "Could not connect: " + e.getMessage());	
	        	}
	        }
	        
	        try {
				// Runs after both a failed attempt and a closed stream, so retries are spaced four
				// seconds apart; an interrupt is printed and the loop carries on.
				sleep(4000);
			} catch (InterruptedException e1) {				
				e1.printStackTrace();
			}
    	}
    }    

    /**
     * Tries the response in a fixed order: by its type, then the HELPER type, then by request id
     * matched against the controller's constants, and logs whatever is left. Branches that return
     * stop there; event cases that break instead fall through to the later checks and usually end
     * at the final log line.
     */
    private void handleMessage(String input) {    
       StreamlabsResponse response = new StreamlabsResponse(input);
              
       if(response.getType().equalsIgnoreCase("SUBSCRIPTION")) {
    	   Logger.getInstance().logInfo("Streamlabs Desktop", "Subscribed to event: " + response.getResourceId());	
    	   
    	   return;
       } else if(response.getType().equalsIgnoreCase("TYPE_RESULT_STREAMING_SERVICE_STATE")) {   
    	   String recording = response.getResultValue("recordingStatus");
    	   String streaming = response.getResultValue("streamingStatus");
    	   
    	   StateSystem.getInstance().setState(AppStates.slobsStreamingState.id, streaming);
    	   StateSystem.getInstance().setState(AppStates.slobsRecordingState.id, recording);
    	   
    	   return;
       } else if(response.getType().equalsIgnoreCase("RESULT")) {    	   
    	   // A null result counts as success in StreamlabsResponse, so only an explicit false is
    	   // logged.
    	   if(!response.getBooleanResult()) {
    		   Logger.getInstance().logError("Streamlabs Desktop", "Command with id (" + response.getId() + ") failed.");
    	   }
    	   
    	   return;
       } else if(response.getType().equalsIgnoreCase("EVENT")) {    	   
    	   switch (response.getResourceId()) {
    		   case "ScenesService.sceneSwitched":
    			   String sceneName = response.getDataValue("name");
    			   
    			   StateManager.getInstance().setState("STATE_ID_ON_SLOBS_SCENE_CHANGED", sceneName);
    			   return;
    		   case "ScenesService.itemUpdated":
				   String sceneItemId = response.getDataValue("id");
				   // Absent visible data reads as false, so the item is then reported Hidden.
				   boolean visible = response.getDataBoolean("visible");
				   String result = visible ? "Shown" : "Hidden";
				   
				   StreamlabsController.getInstance().setSceneItemVisibility(sceneItemId, visible);
				   
				   // The state key is the visibility state id followed by the item id from the
				   // event, giving one key per item.
				   StateSystem.getInstance().setState(AppStates.slobsSourceVisibility.id + sceneItemId, result);
				   return;
    		   case "SceneCollectionsService.collectionSwitched":
    			   String collectionName = response.getDataValue("name");
    			   
    			   StateManager.getInstance().setState("STATE_ID_ON_SLOBS_SCENE_COLLECTION_CHANGED", collectionName);
    			   
    			   // Switching collection replaces the scenes, sources and collections, so all
    			   // initial data is requested again.
    			   StreamlabsController.getInstance().requestInitialData();
    			   return;
    		   case "SceneCollectionsService.collectionUpdated":
    			   StreamlabsController.getInstance().requestCollections();
    			   break;
    		   case "SceneCollectionsService.collectionAdded":
    			   StreamlabsController.getInstance().requestCollections();
    			   break;
    		   case "SceneCollectionsService.collectionRemoved":
    			   StreamlabsController.getInstance().requestCollections();
    			   break;
    		   case "ScenesService.sceneAdded":
    			   StreamlabsController.getInstance().requestScenes();
    			   break;
    		   case "ScenesService.sceneRemoved":
    			   StreamlabsController.getInstance().requestScenes();
    			   break;
    		   case "ScenesService.itemAdded":
    			   StreamlabsController.getInstance().requestScenes();
    			   break;				
    		   case "ScenesService.itemRemoved":
    			   StreamlabsController.getInstance().requestScenes();
    			   break;
    		   case "StreamingService.streamingStatusChange":
    			   // These events carry the status as the data string itself, which getDataValue
    			   // returns before any key is used.
    			   String streaming = response.getDataValue(null);
    			   
    			   StateSystem.getInstance().setState(AppStates.slobsStreamingState.id, streaming);
    			   return;
    		   case "StreamingService.recordingStatusChange":
    			   String recording = response.getDataValue(null);
    			   
    			   StateSystem.getInstance().setState(AppStates.slobsRecordingState.id, recording);
    			   return;
    		   default:		        		
    			   break;		            		   
    	   }    	               
       } 
       
	   if(response.getType().equalsIgnoreCase("HELPER")) {
		   String value = response.getResultValue("name");
		   
		   StateManager.getInstance().setState("STATE_ID_ON_SLOBS_SCENE_CHANGED", value);
		   return;
	   } 
	   
       // Array results arrive with type ERROR and no object result, so only the id the request was
       // sent with tells them apart; with the current constants id 7 means collections, 2 scenes
       // and 5 audio sources.
       if(response.getId() == StreamlabsController.COLLECTIONS_REQUEST_ID) {
    	   JSONArray jsonResultArr = response.getJSONArray("result");
    	   ArrayList<ResourceRef> collectionResources = new ArrayList<ResourceRef>();
    	   
    	   for(int i = 0; i < jsonResultArr.length(); i++) {
    		   JSONObject jsonResObj = jsonResultArr.getJSONObject(i);
    		   ResourceRef refObj = ResourceRef.fromJson(jsonResObj);
    		   
    		   collectionResources.add(refObj);
    	   }
    	   
    	   StreamlabsController.getInstance().setCollections(collectionResources);    	   
    	   Logger.getInstance().logInfo("Streamlabs Desktop", "Succesfully retrieved Streamlabs Desktop Scene Collections");
    	   
    	   return;
       } else if(response.getId() == StreamlabsController.SCENES_REQUEST_ID) {
    	   JSONArray jsonResultArr = response.getJSONArray("result");
    	   ArrayList<ResourceNode> sceneResources = new ArrayList<ResourceNode>();
    	   
    	   for(int i = 0; i < jsonResultArr.length(); i++) {
    		   JSONObject jsonResObj = jsonResultArr.getJSONObject(i);
    		   ResourceNode nodObj = ResourceNode.fromJson(jsonResObj);
    		   
    		   sceneResources.add(nodObj);
    	   }
    	   
    	   StreamlabsController.getInstance().setScenes(sceneResources);
    	   Logger.getInstance().logInfo("Streamlabs Desktop", "Succesfully retrieved Streamlabs Desktop Scenes");
    	   
    	   // The scene list is the reply that marks setup complete and turns the setting on,
    	   // whatever order the other replies arrive in.
    	   StreamlabsController.getInstance().completeInitialSetup();
    	   return;
       } else if(response.getId() == StreamlabsController.AUDIO_SOURCES_REQUEST_ID) {
    	   JSONArray jsonResultArr = response.getJSONArray("result");
    	   ArrayList<AudioSource> sourceResources = new ArrayList<AudioSource>();
    	   
    	   for(int i = 0; i < jsonResultArr.length(); i++) {
    		   JSONObject jsonResObj = jsonResultArr.getJSONObject(i);
    		   AudioSource srcObj = AudioSource.fromJson(jsonResObj);
    		   
    		   sourceResources.add(srcObj);
    	   }
    	   
    	   StreamlabsController.getInstance().setAudioSources(sourceResources);    	   
    	   Logger.getInstance().logInfo("Streamlabs Desktop", "Succesfully retrieved Streamlabs Desktop Audio sources");
    	   return;
       }
              
       Logger.getInstance().logInfo("Streamlabs Desktop", "Incoming communication: " + response.toString());   
    }
    
    /**
     * Writes the command payload exactly as given, adding nothing; before the first connection the
     * writer is null and the command is dropped.
     */
    @Subscribe
	public void onNewStreamlabsObsCommand(NewStreamlabsObsCommand command) {						
		try {
			if(writer != null) {
				writer.write(command.payload);
			    writer.flush();
			}
		} catch (IOException e1) {				
			e1.printStackTrace();
		}
	}
    
    /**
     * Runs on the calling thread; a write error is printed and the request is lost, with no retry.
     */
    public void sendRequest(JsonRpcRequest request) {
    	try {    		
    		if(writer != null) {
    			writer.write(request.toString());
    			writer.flush();
    		}
		} catch (IOException e1) {				
			e1.printStackTrace();
		} 
    }
}
