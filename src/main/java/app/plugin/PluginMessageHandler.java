/*
 * Parses one JSON text message from a plugin on its own thread and turns it into a single call on
 * a PluginCallbacks listener. run parses the text, reads the mandatory "type" field and hands the
 * object to one handler per type. State, setting, notification, event and callback types run only
 * when the handler was built with trusted set to true. Each handler checks its required fields,
 * logs an error and returns at the first one that is missing or malformed, and otherwise forwards
 * the extracted values. Instances share no state, so each message needs its own handler, which is
 * started once.
 */
package app.plugin;

import app.core.log.Logger;
import app.core.model4.DataStructure;
import app.core.model4.StringMap;
import app.core.notification.NotificationAction;
import app.core.notification.NotificationBuilder;
import app.util.ThreadUtils;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance carries exactly one message, and nothing is parsed until run executes on the
 * started thread.
 */
public class PluginMessageHandler extends Thread {
    /**
     * Called without a null check by every handler that accepts a message, so it must be non-null.
     */
    private PluginCallbacks listener;
    private String message;
    // Only trusted messages may change states, settings, notifications, events and callbacks
    private boolean trusted = false;

    /**
     * Only stores the arguments, so the trust level of this message is fixed here by whoever
     * creates the handler.
     */
    public PluginMessageHandler(String message, boolean trusted, PluginCallbacks listener) {
        this.message = message;
        this.listener = listener;
        this.trusted=trusted;
    }

    @Override
    public void run() {
        JSONObject json = null;
        // A parse failure is logged together with the full raw text, and nothing reaches the
        // listener.
        try {
            json = new JSONObject(message);
        } catch (JSONException e) {
            Logger.getInstance().logError("Plugin Instance","Received incorrect json message. Cannot process message: "+message);
            return;
        }
        if (json==null) return;

        if (!json.has("type")) {
            Logger.getInstance().logError("Plugin Instance","Invalid plugin message. Plugin messages should have a type. Message not processed.");
            return;
        }
        String type = json.getString("type");
        // Every case returns, so only a type that matches no case reaches the error log at the
        // end.
        switch(type) {
            case "createState":
                // When a guarded type arrives on an untrusted message, the case returns without
                // calling the handler and without logging anything, so the message is dropped
                // silently.
                if (trusted) handleCreateState(json);
                return;
            case "removeState":
                if (trusted) handleRemoveState(json);
                return;
            case "stateUpdate":
                if (trusted) handleStateUpdate(json);
                return;
            case "updateActionData":
                // updateActionData, choiceUpdate, stateListUpdate, connectorUpdate and pair are
                // handled whatever the trust flag is.
                handleUpdateActionData(json);
                return;
            case "choiceUpdate":
                handleChoiceUpdate(json);
                return;
            case "stateListUpdate":
                handleStateListUpdate(json);
                return;
            case "settingUpdate":
                if (trusted) handleSettingUpdate(json);
                return;
            case "connectorUpdate":
                handleConnectorUpdate(json);
                return;
            case "pair":
                handlePair(json);
                return;
            case "showNotification":
                if (trusted) handleShowNotification(json);
                return;
            case "triggerEvent":
                if (trusted) handleTriggerEvent(json);
                return;
            case "callbackValue":
                if (trusted) handleCallbackValue(json);
                return;
        }

        // Reached only for a type string that no case matches.
        Logger.getInstance().logError("Plugin Instance","Invalid plugin message. Plugin message has unknown type. Message not processed.");
    }

    private void handleCallbackValue(JSONObject json)
    {
        try {
            // optString returns an empty string for a missing key, so a missing value is forwarded
            // as "" and is not rejected.
            String value = json.optString("value");
            String callbackId = json.optString("id");
            // isBlank rejects both an empty id and an id made only of whitespace.
            if (callbackId.isBlank())
            {
                Logger.getInstance().logError("Plugin Instance","Invalid plugin message. Callback id is not present.");
                return;
            }

            listener.onCallbackValue(callbackId,value);
        } catch (Exception ex) {
            Logger.getInstance().logError("Plugin Instance","Invalid plugin message. Could not parse the message: "+ex.getLocalizedMessage());
        }
    }

    private void handleTriggerEvent(JSONObject json)
    {
        // The eventId is not validated, so a missing one is forwarded as an empty string.
        String eventId = json.optString("eventId","");
        StringMap states = new StringMap();

        // When states is missing or JSON null, the event still fires with an empty map.
        if (json.has("states") && !json.isNull("states")) {
            JSONObject statesJson = json.getJSONObject("states");

            Iterator<String> keys = statesJson.keys();
            while( keys.hasNext() ) {
                String key = keys.next();
                // String values are copied unchanged, and objects are tried as array states;
                // numbers, booleans, arrays and other types are logged and skipped, while the
                // remaining keys are still processed.
                if (statesJson.get(key) instanceof String) {
                    states.put(key,statesJson.getString(key));
                }
                else if (statesJson.get(key) instanceof JSONObject)
                {
                    JSONObject arrayState=statesJson.getJSONObject(key);
                    try {
                        // An object needs both data and structure, and one that lacks either is
                        // logged and left out of the map.
                        if (arrayState.has("data") && arrayState.has("structure")) {
                            JSONArray rawArray = arrayState.getJSONArray("data");

                            JSONObject structure = arrayState.getJSONObject("structure");

                            // Array states are stored under a local array key
                            DataStructure data = new DataStructure(rawArray,structure);
                            // For example, an array state named rows is stored under the key
                            // "$local2{rows{}}", with the DataStructure's string form as its
                            // value.
                            states.put("$local2{"+key+"{}}",data.toString());
                        } else {
                            Logger.getInstance().logError("Plugin Instance","Local States object should only contain strings or valid json API array objects.");
                        }
                    } catch (Exception ex) {
                        Logger.getInstance().logError("Plugin Instance","Could not parse plugin array object. e: "+ex.getMessage());
                    }
                }
                else {
                    Logger.getInstance().logError("Plugin Instance", "Invalid Trigger Event State. Only Strings are allowed as states. This state is not added...");
                }
            }
        }

        // The event is triggered even when some states were rejected above.
        listener.triggerEvent(eventId,states);
    }

    private void handleShowNotification(JSONObject json)
    {
        // notificationId, title, msg and a non-empty options array are all mandatory, and each
        // text value is treated as missing when it is blank after trimming.
        String notificationId = json.optString("notificationId");
        if (notificationId==null || notificationId.trim().isEmpty())
        {
            // Every failure here uses code 1002, so the error logged points to the notification
            // documentation.
            sendError("Message is missing the notificationId. This attribute is mandatory.",1002);
            return;
        }

        String title = json.optString("title");
        if (title==null || title.trim().isEmpty())
        {
            sendError("Message is missing the title of the notification. This attribute is mandatory.",1002);
            return;
        }

        String body = json.optString("msg");
        if (body==null || body.trim().isEmpty())
        {
            sendError("Message is missing the body of the notification. This attribute is mandatory.",1002);
            return;
        }

        ArrayList<NotificationAction> items = new ArrayList<>();

        JSONArray rawItems = json.optJSONArray("options");
        if (rawItems==null || rawItems.length()==0)
        {
            sendError("Message is missing the options for the notification. This attribute is mandatory. At least one option needs to be specified.",1002);
            return;
        }
        // Each option must be a JSON object with a non-blank id and title.
        for (int loop=0;loop<rawItems.length();loop++) {
            JSONObject item = rawItems.optJSONObject(loop);
            // An entry that is not an object is logged and skipped, while the other options are
            // still used. For example, options [{"id":"a","title":"A"}, 5] yields one action, one
            // logged error and a notification with a single item.
            if (item==null)
            {
                sendError("Message contains an empty options. This is not allowed.",1002);
                continue;
            }

            String id = item.optString("id");
            // Unlike a non-object entry, an option without an id or title stops the whole
            // notification.
            if (id==null || id.trim().isEmpty()) {
                sendError("Message is missing the id of an option. This attribute is mandatory.",1002);
                return;
            }

            String itemTitle = item.optString("title");
            if (itemTitle==null || itemTitle.trim().isEmpty()) {
                sendError("Message is missing the title of an option. This attribute is mandatory.",1002);
                return;
            }

            NotificationAction action = new NotificationBuilder()
                    .withId(id)
                    .withName(itemTitle)
                    .withType(99)
                    .build();

            items.add(action);
        }
        // Reached with all mandatory fields present; if every option entry was skipped, items is
        // empty here.
        listener.showNotification(notificationId,title,body,items);

    }

    private void handleConnectorUpdate(JSONObject json) {
        String connectorId = json.optString("connectorId");
        String shortId = json.optString("shortId");
        // When both ids are empty an error is logged, and the value check below then decides
        // whether the update is forwarded.
        if (ThreadUtils.isEmpty(shortId) && ThreadUtils.isEmpty(connectorId)) {
            sendError("Message is missing an connector id. This message requires at least a connectorId or a shortId", 1001);
        }

        // A missing or unreadable value becomes -1, so it fails the range check together with
        // out-of-range numbers.
        int value = json.optInt("value",-1);
        // The accepted range is 0 to 100 inclusive: 100 is forwarded and 101 is rejected, with the
        // same "missing" error.
        if (value<0 || value>100)
        {
            sendError("Value is missing in the message. This attribute is mandatory",1001);
            return;
        }

        listener.updateConnector(connectorId,shortId,value);
    }

    private void handleSettingUpdate(JSONObject json) {
        try {
            String name = "";
            String value = "";
            // Both name and value are required, and the message stops at the first one that is
            // missing.
            if (!json.has("name")) {
                Logger.getInstance().logError("Plugin Instance","Invalid plugin message. Updating settings, name not in messsage.");
                return;
            }
            name=json.getString("name");

            if (!json.has("value")) {
                Logger.getInstance().logError("Plugin Instance","Invalid plugin message. Updating settings, value not in messsage.");
                return;
            }
            value=json.getString("value");

            listener.updateSetting(name,value);

        } catch (Exception ex) {
            Logger.getInstance().logError("Plugin Instance","Invalid plugin message. Could not parse the message: "+ex.getLocalizedMessage());

        }
    }

    private void handleStateListUpdate(JSONObject json) {
        String id = "";
        ArrayList<String> values = new ArrayList<>();
        try {
            // id and value are both required, and value must be a JSON array.
            if (json.has("id")) id=json.getString("id");
            else {
                Logger.getInstance().logError("Plugin Instance","Invalid plugin message. Updating state list failed, no ID found.");
                return;
            }
            if (json.has("value")) {
                JSONArray array = json.getJSONArray("value");
                // Every element is read with getString, so one unreadable element aborts the whole
                // update through the catch, and no partial list is forwarded. An empty array
                // forwards an empty list.
                for (int loop = 0; loop<array.length(); loop++) {
                    values.add(array.getString(loop));
                }
            }
            else {
                Logger.getInstance().logError("Plugin Instance","Invalid plugin message. Updating state list failed, no VALUE found.");
                return;
            }

            listener.updateStateList(id,values);

        } catch (Exception ex) {
            Logger.getInstance().logError("Plugin Instance","Invalid plugin message. Could not parse the message: "+ex.getLocalizedMessage());

        }
    }

    private void handleChoiceUpdate(JSONObject json) {
        String id = "";
        String instanceId = "";
        ArrayList<String> values = new ArrayList<>();
        try {
            // Validation matches handleStateListUpdate, with one extra field.
            if (json.has("id")) id=json.getString("id");
            else {
                Logger.getInstance().logError("Plugin Instance","Invalid plugin message. Updating choice list failed, no ID found.");
                return;
            }
            if (json.has("value")) {
                JSONArray array = json.getJSONArray("value");
                for (int loop = 0; loop<array.length(); loop++) {
                    values.add(array.getString(loop));
                }
            }
            else {
                Logger.getInstance().logError("Plugin Instance","Invalid plugin message. Updating state failed, no VALUE found.");
                return;
            }
            // instanceId is optional and stays an empty string when absent.
            if (json.has("instanceId")) {
                instanceId=json.getString("instanceId");
            }

            listener.updateChoiceList(id,values,instanceId);

        } catch (Exception ex) {
            Logger.getInstance().logError("Plugin Instance","Invalid plugin message. Could not parse the message: "+ex.getLocalizedMessage());

        }
    }

    private void handleUpdateActionData(JSONObject json) {
        // A message without data is ignored and nothing is logged.
        if (!json.has("data")) return;

        // instanceId is read from the top level of the message, while every other field comes from
        // the data object.
        String instanceId = json.optString("instanceId","");

        String actionDataType = json.getJSONObject("data").optString("type","");
        // The comparison ignores case, so "Number" and "NUMBER" are accepted and "text" is
        // rejected.
        if (actionDataType==null || actionDataType.trim().isEmpty() || !actionDataType.equalsIgnoreCase("number"))
        {
            Logger.getInstance().logError("Plugin Instance","Invalid plugin message. Type 'updateActionData' can only be used for the type 'number' which is not or it the type attribute is missing. ");
            return;
        }

        // minValue, maxValue and id must all be present inside data, and each is checked in turn
        // before any value is read.
        if (!json.getJSONObject("data").has("minValue")) {
            Logger.getInstance().logError("Plugin Instance","Invalid plugin message. Type 'updateActionData' is missing the 'minValue' attribute. ");
            return;
        }
        if (!json.getJSONObject("data").has("maxValue")) {
            Logger.getInstance().logError("Plugin Instance","Invalid plugin message. Type 'updateActionData' is missing the 'maxValue' attribute. ");
            return;
        }
        if (!json.getJSONObject("data").has("id")) {
            Logger.getInstance().logError("Plugin Instance","Invalid plugin message. Type 'updateActionData' is missing the 'id' attribute. ");
            return;
        }


        // There is no try block here, so a non-numeric minValue or maxValue, or a data value that
        // is not an object, throws out of run without a log entry. min and max are forwarded
        // without being compared.
        double min = json.getJSONObject("data").getDouble("minValue");
        double max = json.getJSONObject("data").getDouble("maxValue");

        String id= json.getJSONObject("data").getString("id");

        listener.updateActionData(instanceId,id,min,max);

    }

    private void handleStateUpdate(JSONObject json) {
        String id = "";
        String value = "";
        try {
            // Both id and value must be present and readable as strings.
            if (json.has("id")) id=json.getString("id");
            else {
                Logger.getInstance().logError("Plugin Instance","Invalid plugin message. Updating state failed, no ID found.");
                return;
            }
            if (json.has("value")) value=json.getString("value");
            else {
                Logger.getInstance().logError("Plugin Instance","Invalid plugin message. Updating state failed, no VALUE found.");
                return;
            }

        } catch (JSONException ex) {
            Logger.getInstance().logError("Plugin Instance","Invalid State update plugin message. Please read documentation for proper message structure and types. Plugin msg: "+json.toString());
            return;
        }

        // The listener is called outside the try block, so exceptions it throws are not caught
        // here.
        listener.updateState(id,value);
    }

    private void handleCreateState(JSONObject json) {
        String id = "";
        String desc = "";
        String defaultValue = "";

        // parentGroup is optional and is an empty string when absent.
        String parentGroup = json.optString("parentGroup");

        boolean forceUpdate = false;

        // id, desc and defaultValue are required, and their reads have no try block, so a
        // getString failure propagates out of run.
        if (json.has("id")) id=json.getString("id");
        else {
            Logger.getInstance().logError("Plugin Instance","Invalid plugin message. create state failed, no ID found.");
            return;
        }
        if (json.has("desc")) desc=json.getString("desc");
        else {
            Logger.getInstance().logError("Plugin Instance","Invalid plugin message. create state failed, no DESC found.");
            return;
        }
        if (json.has("defaultValue")) defaultValue=json.getString("defaultValue");
        else {
            Logger.getInstance().logError("Plugin Instance","Invalid plugin message. create state failed, no DEFAULTVALUE found.");
            return;
        }
        // forceUpdate defaults to false, and any value that optBoolean cannot read as a boolean
        // also gives false.
        if (json.has("forceUpdate")) {
            forceUpdate=json.optBoolean("forceUpdate");
        }

        listener.createState(id,desc,defaultValue,parentGroup,forceUpdate);
    }

    private void handleRemoveState(JSONObject json) {
        String id = "";
        // Requires only an id, which is forwarded as is.
        if (json.has("id")) id=json.getString("id");
        else {
            Logger.getInstance().logError("Plugin Instance","Invalid plugin message. Updating state failed, no ID found.");
            return;
        }
        listener.removeState(id);
    }

    private void handlePair(JSONObject json) {
        String id = "";
        // When id is absent, cancelPairing is called in place of pair, so the listener learns that
        // the pairing attempt ended.
        if (json.has("id")) id=json.getString("id");
        else {
            Logger.getInstance().logError("Plugin Instance","Invalid plugin message. Pairing failed, no ID found.");
            listener.cancelPairing();
            return;
        }
        listener.pair(id);

    }

    // 1001: connector errors, 1002: notification errors
    private void sendError(String error, int errorNo) {
        // Builds the text from a fixed prefix and the caller's description, then adds a
        // documentation reference chosen by errorNo. Every caller passes 1001 or 1002, so the
        // default branch is not used by the handlers in this class.
        String msg = "Invalid plugin message. "+error;
        switch(errorNo) {
            case 1001:
                msg+=" More info: https://api-docs.example/api/index.php?section=connectors";
                break;
            case 1002:
                msg+=" More info: https://api-docs.example/api/index.php?section=notifications";
                break;
            default:
                msg+=" Online API documentation: https://api-docs.example/api/";
        }

        // The error is only logged, and nothing is sent back to the plugin here.
        Logger.getInstance().logError("Plugin Instance",msg);
    }
}
