/*
 * Keeps the process-wide list of bridges and talks to each bridge's REST API over plain HTTP.
 * reloadBridges rebuilds the list from two preference sources, then fetches lights, groups and
 * scenes for every bridge. saveBridges writes the list back as "|"-joined "ip*user" entries. All
 * state is static and shared, and the static initializer creates bridges and configuredFlag before
 * any method can use them. groupLightsState and restoreGroupState work as a pair: the first
 * snapshots per-light state as JSON, and the second replays it with PUT requests.
 */
package app.hue;

import app.core.log.Logger;
import app.core.model4.ChoiceItem;
import app.core.utilities.Pref;
import app.frames.Messages;
import app.util.HttpRequests;
import app.util.ImageCache;
import app.util.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.scene.image.Image;
import javafx.stage.Stage;

import org.json.JSONArray;
import org.json.JSONObject;

public class BridgeManager
{
    /**
     * reloadBridges clears and refills this same list rather than replacing it, so references held
     * elsewhere see the new contents.
     */
    public static ArrayList<Bridge> bridges;

    public static final String baseUrl(Bridge b)
    {
        return "http://" + b.getIp() + "/";
    }

    public static final String apiUrl(Bridge b)
    {
        return baseUrl(b) + "api";
    }

    public static final String userUrl(Bridge b)
    {
        return baseUrl(b) + "api/" + b.getUser() + "/";
    }


    /* Var ***************************************************************** */
    public static Image bridgeImage;

    /**
     * Pairs a numeric code with a localized label. The codes match HueResource.kind and
     * HueResource.typeLabel, and the list order is light, zone, room rather than by code.
     */
    public static final ArrayList<ChoiceItem> typeOptions = new ArrayList<ChoiceItem>();

    static
    {
        // 1) Light, 3) Zone or 2) Room
        typeOptions.add(new ChoiceItem(1, Messages.getMessage("Option.Hue_type_light")));
        typeOptions.add(new ChoiceItem(3, Messages.getMessage("Option.Hue_type_zone")));
        typeOptions.add(new ChoiceItem(2, Messages.getMessage("Option.Hue_type_room")));

        // Init configuredFlag to the value returned by isConfigured().
        bridges = new ArrayList<Bridge>();
        // Seeded from the stored preference so markConfigured can tell whether the preference
        // still needs writing.
        configuredFlag = new AtomicBoolean(isConfigured());
    }

    public static void init(Stage primaryStage)
    {
        // Runs the network loading for every bridge before the icon is cached.
        reloadBridges();
        // Cache the bridge base image.
        bridgeImage = ImageCache.getInstance().getSizedImage("cat_hue.png", 16, 16);
    }

    public static void reloadBridges()
    {
        bridges.clear();
        // Entries are "|"-separated "ip*user" pairs, and malformed entries come back null and are
        // skipped. An empty preference splits into one empty entry, which parseBridge rejects,
        // leaving the list empty.
        String[] bridgesArray = Pref.getInstance().getPhilipsHueConnectedBridges().split("\\|");
        for (String item : bridgesArray)
        {
            Bridge b = Bridge.parseBridge(item);
            if (b != null)
            {
                bridges.add(b);
            }
        }

        // Add the default bridge from the preferences.
        String newip = Pref.getInstance().getPhilipsHueBridgeIp();
        String newuser = Pref.getInstance().getPhilipsHueBridgeName();
        // The single-bridge preferences are added on top of the list unless that IP is already
        // present.
        if (!newip.trim().isEmpty() && !newuser.trim().isEmpty())
        {
            Bridge defaultBridge = new Bridge();
            defaultBridge.setIp(newip);
            defaultBridge.setUser(newuser);
            // addBridge ignores this bridge when a stored entry already has the same IP, so the
            // stored user wins. A default bridge that is added stays in memory only, because
            // reloadBridges never calls saveBridges.
            addBridge(defaultBridge);
        }
        // Load the bridge resources.
        for (Bridge b : bridges)
        {
            // These are three blocking GETs per bridge. An error reply from one loader is logged
            // and the next loader still runs.
            loadLights(b);
            loadGroups(b);
            loadScenes(b);
            String info = ("Loaded (" + b.getLights().size() + ") lights\n");
            info += ("Loaded (" + b.getRooms().size() + ") rooms\n");
            info += ("Loaded (" + b.getZones().size() + ") zones\n");
            info += ("Loaded (" + b.getScenes().size() + ") scenes");
            Logger.getInstance().logInfo("Philips Hue", TextUtils.indentLines(info, 0, 44));

            // Sorting uses HueResource.compareTo, a case-insensitive name order. Scenes keep the
            // order the bridge returned them in.
            Collections.sort(b.getLights());
            Collections.sort(b.getRooms());
            Collections.sort(b.getZones());
        }

        // A non-empty list marks the app configured, but an empty reload never clears the flag.
        if (bridges.size() > 0)
        {
            markConfigured();
        }
    }

    public static void saveBridges()
    {
        String text = "";
        for (Bridge b : bridges)
        {
            // Each entry is prefixed with "|" and the leading one is cut off afterwards. Bridges
            // "a*b" and "c*d" give "|a*b|c*d", then "a*b|c*d". An empty list stores "".
            text += "|" + b.toString();
        }
        if (!text.trim().isEmpty())
        {
            text = text.substring(1);
        }
        Pref.getInstance().setPhilipsHueConnectedBridges(text);
    }

    public static boolean addBridge(Bridge newBridge)
    {
        boolean exists = false;
        for (Bridge b : bridges)
        {
            // IPs compare ignoring case and the user name is not compared, so a second user on the
            // same IP is rejected and false is returned.
            if (b.getIp().equalsIgnoreCase(newBridge.getIp()))
            {
                exists = true;
                break;
            }
        }
        if (!exists)
        {
            bridges.add(newBridge);
            return true;
        }
        return false;
    }

    public static Bridge findBridge(String bridgeIP)
    {
        for (Bridge b : bridges)
        {
            // Returns the first IP match ignoring case, or null when there is none.
            if (b.getIp().equalsIgnoreCase(bridgeIP))
            {
                return b;
            }
        }
        return null;
    }

    public static void removeBridge(String bridgeIP)
    {
        int i = -1;
        for (int n = 0; n < bridges.size(); n++)
        {
            if (bridges.get(n).getIp().equalsIgnoreCase(bridgeIP))
            {
                i = n;
                break;
            }
        }

        bridges.remove(i);
        // The shortened list is persisted at once.
        saveBridges();
    }


    // Philips Bridge API Endpoints

    public static final String lightsUrl(Bridge b)
    {
        return userUrl(b) + "lights";
    }

    public static final String lightStateUrl(Bridge b, String lightid)
    {
        // For light "3" this yields ".../api/<user>/lights/3/state", the same path
        // restoreGroupState writes to.
        return lightsUrl(b) + "/" + lightid + "/state";
    }

    public static final String groupActionUrl(Bridge b, String groupid)
    {
        // For group "5" this yields ".../groups/5/action".
        return groupsUrl(b) + "/" + groupid + "/action";
    }

    public static String groupsUrl(Bridge b)
    {
        return userUrl(b) + "groups";
    }

    public static String scenesUrl(Bridge b)
    {
        return userUrl(b) + "scenes";
    }

    /* Methods ************************************************************* */
    public static Bridge firstBridge()
    {
        // This is the first stored entry, or the preference default when no stored entry parsed.
        if (bridges.size() > 0)
        {
            return bridges.get(0);
        }
        return null;
    }


    /* API **************************************************************** */
    /**
     * The literal "error" is the request-failure marker; a JSON list is the bridge's error list
     * (e.g. for an unknown user) where a JSON object was asked for.
     */
    private static boolean isErrorReply(String response)
    {
        // The trim applies only to the list check; "error" must match the whole reply apart from
        // case.
        return response.equalsIgnoreCase("error") || response.trim().startsWith("[");
    }

    private static void loadLights(Bridge b)
    {
        if (b == null)
        {
            // A null bridge returns without logging, unlike in loadGroups and loadScenes.
            return;
        }

        String response = HttpRequests.httpGetSimple(lightsUrl(b));
        // An empty body is logged as "no lights" and adds nothing. An error reply is logged, and
        // anything else must parse as a JSON object keyed by light id.
        if (response.trim().isEmpty())
        {
            Logger.getInstance().logInfo("Philips Hue", "The Philips Hue bridge (" + b.getIp() + ") does not have any lights");
        }
        else if (isErrorReply(response))
        {
            Logger.getInstance().logError("Philips Hue", "The Philips Hue bridge (" + b.getIp() + ") cannot be parsed due to an error: " + response);
            return;
        }
        else
        {
            // Any reply that is neither empty nor an error reply must be a JSON object, otherwise
            // the JSONObject constructor throws out of reloadBridges.
            JSONObject o = new JSONObject(response);
            Iterator keys = o.keys();
            while (keys.hasNext())
            {
                String key = (String) keys.next();
                // Only object values become lights. The key is the light id, and a missing name or
                // type falls back to placeholder text. Lights are appended, so loading the same
                // bridge twice lists each light twice.
                if (o.get(key) instanceof JSONObject)
                {
                    String id = key;
                    String displayName = ((JSONObject) o.get(key)).optString("name", "Unknown name");
                    String type = ((JSONObject) o.get(key)).optString("type", "Unknown Type");
                    int kind = 1;//Light
                    b.addLight(new HueResource(id, displayName, type, kind));
                }
            }
        }
    }

    private static void loadGroups(Bridge b)
    {
        if (b == null)
        {
            Logger.getInstance().logError("Philips Hue", "The selected bridge does not appear to exist anymore. Cannot load groups (Zones and Rooms).");
        }
        else
        {
            String response = HttpRequests.httpGetSimple(groupsUrl(b));

            if (response.trim().isEmpty())
            {
                Logger.getInstance().logInfo("Philips Hue", "The Philips Hue bridge (" + b.getIp() + ") does not have any groups");
            }
            else if (isErrorReply(response))
            {
                Logger.getInstance().logError("Philips Hue", "The Philips Hue bridge (" + b.getIp() + ") cannot be parsed due to an error: " + response);
                return;
            }
            else
            {
                JSONObject o = new JSONObject(response);

                // Loop over the groups found.
                Iterator keys = o.keys();
                while (keys.hasNext())
                {
                    String key = (String) keys.next();
                    // Group types other than Room and Zone, compared ignoring case, are dropped,
                    // so only those two kinds reach the bridge.
                    if (o.get(key) instanceof JSONObject)
                    {
                        String id = key;
                        String displayName = ((JSONObject) o.get(key)).optString("name", "Unknown name");
                        String type = ((JSONObject) o.get(key)).optString("type", "Unknown Type");
                        // Separate into Rooms and Zones.
                        if (type.equalsIgnoreCase("Room"))
                        {
                            int kind = 2;//Rooms have code = 2
                            // Kind 2 here and kind 3 below must stay in step with typeOptions and
                            // HueResource.typeLabel for the UI labels to match.
                            b.addRoom(new HueResource(id, displayName, type, kind));
                        }
                        if (type.equalsIgnoreCase("Zone"))
                        {
                            int kind = 3;//Zones have code = 3
                            b.addZone(new HueResource(id, displayName, type, kind));
                        }
                    }
                }
            }
        }
    }

    private static void loadScenes(Bridge b)
    {
        if (b == null)
        {
            Logger.getInstance().logError("Philips Hue", "The selected bridge does not appear to exist anymore. Cannot load groups (Zones and Rooms).");
        }
        else
        {
            String response = HttpRequests.httpGetSimple(scenesUrl(b));

            if (response.trim().isEmpty())
            {
                Logger.getInstance().logInfo("Philips Hue", "The Philips Hue bridge (" + b.getIp() + ") does not have any scenes");
            }
            else if (isErrorReply(response))
            {
                Logger.getInstance().logError("Philips Hue", "The Philips Hue bridge (" + b.getIp() + ") cannot be parsed due to an error: " + response);
                return;
            }
            else
            {
                JSONObject o = new JSONObject(response);
                System.out.println(o.toString());

                // Loop over the scenes found.
                Iterator keys = o.keys();
                while (keys.hasNext())
                {
                    String key = (String) keys.next();
                    if (o.get(key) instanceof JSONObject)
                    {
                        // Each scene keeps the bridge's key as its id. Its group id comes from the
                        // scene's "group" field, which getScenesInGroup later matches against a
                        // group id.
                        Scene2 scene = Scene2.parseScene((JSONObject) o.get(key), key);
                        b.addScene(scene);
                    }
                }
            }
        }
    }

    /*
     * Check if the Philips Hue has a bridge defined.
     */
    public static AtomicBoolean configuredFlag;

    public static boolean isConfigured()
    {
        // Reads the stored preference on each call; configuredFlag is the cached copy.
        return Pref.getInstance().isPhilipsHueConfigured();
    }

    public static void markConfigured()
    {
        // The preference is written only on the first change from false to true, so repeated
        // reloads do not rewrite it. Nothing here sets the flag back to false.
        if (!configuredFlag.get())
        {
            configuredFlag.set(true);
            Pref.getInstance().setPhilipsHueConfigured(true);
        }
    }

    public static boolean hasBridges()
    {
        // Returns true from the stored flag alone, even while the list is empty, for example
        // before init has run.
        if (isConfigured())
        {
            return true;
        }
        if (bridges.size() > 0)
        {
            return true;
        }

        return false;
    }

    public static HueResource findResource(String resourceId)
    {
        // Searches bridges in list order and, within each bridge, lights, then rooms, then zones,
        // returning the first id match ignoring case. Light and group ids can coincide: with a
        // light "1" and a room "1" on one bridge, the light is returned.
        for (Bridge b : bridges)
        {
            //Light
            for (HueResource resource : b.getLights())
            {
                if (resource.id.equalsIgnoreCase(resourceId))
                {
                    return resource;
                }
            }
            //Rooms
            for (HueResource resource : b.getRooms())
            {
                if (resource.id.equalsIgnoreCase(resourceId))
                {
                    return resource;
                }
            }
            //Zone
            for (HueResource resource : b.getZones())
            {
                if (resource.id.equalsIgnoreCase(resourceId))
                {
                    return resource;
                }
            }
        }
        return null;
    }

    /**
     * Snapshots the state of each light in the group as {lightId: {on, bri?, hue?, sat?,
     * transitiontime}}; restoreGroupState consumes this format. This costs one request for the
     * group plus one per light.
     */
    public static String groupLightsState(Bridge b, String id)
    {
        Logger.getInstance().logInfo("Philips Hue", "The Philips Hue bridge (" + b.getIp() + ") cannot find lights for group id: " + id);

        // Get Group
        String rawGroupJsonString = HttpRequests.httpGetSimple(groupsUrl(b) + "/" + id);
        // A group that cannot be fetched yields "{}", the same result as a group with no lights,
        // so restoreGroupState then sends nothing.
        if (isErrorReply(rawGroupJsonString))
        {
            Logger.getInstance().logError("Philips Hue", "The Philips Hue bridge (" + b.getIp() + ") cannot be parsed due to an error: " + rawGroupJsonString);
            return "{}";
        }
        JSONObject o = new JSONObject(rawGroupJsonString);

        // Get lights
        if (o.has("lights"))
        {
            // Light ids are read as strings. A group listing "1" and "4" costs three GETs in all:
            // one for the group and one per light.
            JSONArray lights = o.getJSONArray("lights");
            JSONObject state = new JSONObject();

            // Loop
            for (int k = 0; k < lights.length(); k++)
            {
                String lightId = lights.getString(k);

                String rawLightJsonString = HttpRequests.httpGetSimple(lightsUrl(b) + "/" + lightId);
                if (isErrorReply(rawLightJsonString))
                {
                    Logger.getInstance().logError("Philips Hue", "The Philips Hue bridge (" + b.getIp() + ") cannot be parsed due to an error: " + rawLightJsonString);
                    // A light whose fetch fails is left out of the snapshot, so it is not restored
                    // later.
                    continue;
                }
                JSONObject lightAttributes = new JSONObject(rawLightJsonString.toString());

                if (lightAttributes.has("state"))
                {
                    JSONObject lightState = lightAttributes.getJSONObject("state");

                    JSONObject toSave = new JSONObject();
                    // on is read with get, which throws if the light reports no such key;
                    // bri, hue and sat are optional.
                    toSave.put("on", lightState.get("on"));
                    if (lightState.has("bri"))
                    {
                        toSave.put("bri", lightState.get("bri"));
                    }

                    // hue/sat are only copied when the light reports them.
                    if (lightState.has("hue"))
                    {
                        toSave.put("hue", lightState.get("hue"));
                    }

                    if (lightState.has("sat"))
                    {
                        toSave.put("sat", lightState.get("sat"));
                    }

                    // restoreGroupState overwrites this 0 with its own transitionTime argument, so
                    // the saved value never reaches the bridge.
                    toSave.put("transitiontime", 0);

                    // The snapshot is keyed by light id so that restoreGroupState can address each
                    // light directly.
                    state.put(lightId, toSave);
                }
                else
                {
                    Logger.getInstance().logError("Philips Hue", "Light in group does not have a state (lightid=" + lightId + ")");
                }
            }

            // If we have nothing at all, an empty object is still returned.
            return state.toString();
        }

        Logger.getInstance().logError("Philips Hue", "The Philips Hue bridge (" + b.getIp() + ") cannot find lights for group id: " + id);

        return "{}";
    }

    public static void restoreGroupState(Bridge b, String groupId, String groupState, int transitionTime)
    {
        // Expects the object produced by groupLightsState, and getJSONObject throws if a value is
        // not an object. An input of "{}" sends no requests.
        JSONObject o = new JSONObject(groupState);
        for (String lightId : o.keySet())
        {
            JSONObject state = o.getJSONObject(lightId);
            // Overwrites the saved value, so every light uses the caller's transition time.
            state.put("transitiontime", transitionTime);

            Logger.getInstance().logInfo("Philips Hue", "Restoring from group (" + groupId + ") light: " + lightId + " with state: " + state.toString());
            // Lights are set one PUT at a time rather than through the group action path. groupId
            // appears only in the log, and replies are not checked.
            HttpRequests.httpPutSimple(lightsUrl(b) + "/" + lightId + "/state", state.toString());
        }
    }
}
