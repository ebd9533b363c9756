/*
 * Keeps the program's named states in one shared singleton: a concurrent map from state id to
 * StateHolder, plus a separate map of numeric slider values. updateState stores a value, drops
 * unchanged updates and the four count states, logs, posts a StateAwarenessEvent on the event bus
 * and, if a page has a matching VALUE_CONNECTOR_ feature, forwards the value as a clamped number
 * through setNumericAndConnect. That method starts one ValueBroadcaster per label and afterwards
 * only pushes new values into it. initDefaults registers the default states and then calls
 * refreshStateLists, which fills the cached per-category lists that the getters return; before
 * that call those getters return null.
 */
package app.core.state;

import app.core.actions.Action2;
import app.core.actions2.ValueBroadcaster;
import app.core.connection.ClientConnection;
import app.core.connection.ConnectionManager;
import app.core.log.Logger;
import app.core.pages.PageManager;
import app.core.state.event.StateDescriptor;
import app.folders.menu.ValueManager;
import app.state.StateDef;
import app.frames.Messages;
import app.media.actions.SetWindowsSourceVolumeAction;
import app.plugin.PluginAction;
import app.twitch.ObservableStates;
import app.util.DesktopUtils;
import app.util.EventBusHolder;
import app.util.ThreadUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

public class StateSystem
{
    private static StateSystem instance;

    /**
     * Keyed by state id exactly as given; lookups are case-sensitive even though several checks
     * below compare ids ignoring case.
     */
    private ConcurrentHashMap<String, StateHolder<?>> states = new ConcurrentHashMap<>();
    /**
     * Slider values by label; a missing label reads as -1.0 through getNumeric.
     */
    private HashMap<String, Double> numericValues = new HashMap<>();
    /**
     * Snapshots built by refreshStateLists; they do not follow later additions or removals until
     * it runs again.
     */
    private ArrayList<StateHolder<?>> visibleStates, generalStates, xsplitStates, pluginStates, obsStates, slobsStates;
    /**
     * One broadcaster per label, found by findSliderThread; entries are added and never removed
     * here.
     */
    private ArrayList<ValueBroadcaster> sliderThreads = new ArrayList<>();

    private StateSystem() {}

    /**
     * Creates the single instance on first use, checking again inside the lock so two threads
     * racing on first use still create it only once.
     */
    public static StateSystem getInstance()
    {
        if(instance == null)
        {
            synchronized(StateSystem.class)
            {
                if(instance == null)
                {
                    instance = new StateSystem();
                }
            }
        }
        return instance;
    }

    public boolean setState(String k, String v)
    {
        return updateState(k, v, false, false);
    }

    /**
     * Same as setState but passes dontConnect, which in updateState only changes whether the
     * change is logged.
     */
    public boolean setStateSilently(String k, String v)
    {
        return updateState(k, v, false, true);
    }

    /**
     * Returns true only when listeners were told: false for the four count states, and for
     * unchanged values unless forceEvent is set. The value is stored in every case.
     */
    public boolean updateState(String k, String v, boolean forceEvent, boolean dontConnect)
    {
        String prevState = "";
        StateHolder<String> state = null;

        // Fet -> verify if exists, otherwise warn and generate one temporary
        if(states.containsKey(k))
        {
            // Assumes the holder under k carries a String value, as those stored by addState do.
            state = (StateHolder<String>) states.get(k);
            if(state.getValue() != null)
                prevState = state.getValue();
            state.setValue(v);
        }
        else
        {
            // Unknown ids get a default definition whose id and prefix become k; its name stays
            // "Unknown State", so isUnknown() is true for it. prevState stays "", so setting "" on
            // a new id is stored but reports no change.
            state = new StateHolder<>();

            Logger.getInstance().logInfo("State System", "Updating a non existing state with id " + k + ". Creating a new temporary dynamic " +
                                                                "state...");
            StateDefinition vs = new StateDefinition();
            vs.setId(k);
            state.setState(vs);
            state.setValue(v);
        }

        states.put(k, state);

        // Viewer, follower, chatter and subscriber counts are stored but never logged, posted or
        // forwarded to sliders, even with forceEvent.
        if(k.equalsIgnoreCase(AppStates.viewerCount.id)
                   || k.equalsIgnoreCase(AppStates.followerCount.id)
                   || k.equalsIgnoreCase(AppStates.chatterCount.id)
                   || k.equalsIgnoreCase(AppStates.subscriberCount.id))
        {
            return false;
        }

        // A holder whose previous value was null counts as "", so setting "" on it is treated as
        // unchanged.
        boolean unchanged = prevState.equals(v);

        //Fak -> If same -> avoid
        if(!forceEvent && unchanged)
            return false;

        // Active window states are only logged for silent updates
        if((dontConnect && Logger.getInstance().isPluginInstanceLogging())
                   || (!dontConnect && !k.equalsIgnoreCase("CurrentActiveWindowProcess") && !k.equalsIgnoreCase("CurrentActiveWindowTitle")))
        {
            // Values of 200 or more characters are logged with a placeholder instead of their
            // text.
            if(v.length() < 200) // Do not attempt to show messages that are too long
                Logger.getInstance().logInfo("State System", "Changed state " + k + " from " + prevState + " to value " + v);
            else
                Logger.getInstance().logInfo("State System", "Changed state " + k + " to *** value trimmed because it is too long. " + "***");
        }

        // Tell everyone how are doing...
        EventBusHolder.getBus().post(new StateAwarenessEvent(k, v));

        // The feature name is built by upper-casing the id, e.g. "volume" becomes
        // "VALUE_CONNECTOR_VOLUME", and force is true so the broadcaster gets the value even if
        // the stored number is unchanged.
        if(PageManager.getInstance().hasPageWithFeature("VALUE_CONNECTOR_" + k.toUpperCase()))
        {
            try
            {
                int vi = Integer.parseInt(v);
                // Clamps to 0..100: "150" becomes 100 and "-5" becomes 0; a non-integer such as
                // "12.5" or "On" throws and is only logged.
                vi = Math.min(100, Math.max(vi, 0));
                setNumericAndConnect("VALUE_CONNECTOR_" + k.toUpperCase(), vi, true);
            }
            catch(Exception e)
            {
                Logger.getInstance().logError("Values", "Cannot set slider information (id= " + k + ") because the Value does not follow the " +
                                                                "requirements: " + v);
            }
        }

        return true;
    }

    /**
     * Replaces any holder already under d.id without logging or posting an event, so initDefaults
     * can register states quietly.
     */
    public void addState(StateDefinition d, String defaultValue)
    {
        StateHolder<String> state = new StateHolder<>();
        state.setState(d);
        state.setValue(defaultValue);

        states.put(d.id, state);
    }

    /**
     * Unlike updateState, this posts the event without comparing to an old value and also forwards
     * the value to a matching VALUE_CONNECTOR_ page.
     */
    public void addStateAndNotify(StateDefinition d, String defaultValue, boolean notify)
    {
        addState(d, defaultValue);
        EventBusHolder.getBus().post(new StateAwarenessEvent(d.id, defaultValue));

        if(PageManager.getInstance().hasPageWithFeature("VALUE_CONNECTOR_" + d.id.toUpperCase()))
        {
            try
            {
                int vi = Integer.parseInt(defaultValue);
                vi = Math.min(100, Math.max(vi, 0));
                setNumericAndConnect("VALUE_CONNECTOR_" + d.id.toUpperCase(), vi, true);
            }
            catch(Exception e)
            {
                Logger.getInstance().logError("Values", "Cannot set slider information because the Value does not follow the " + "requirements: " +
                                                                defaultValue);
            }
        }
    }

    public StateHolder<?> getState(String k)
    {
        return states.get(k);
    }

    /**
     * Copies the map values into a new list, retrying up to ten times 10 ms apart if the copy
     * throws ArrayIndexOutOfBoundsException; it returns null when every attempt failed.
     */
    public ArrayList<StateHolder<?>> getAllStates()
    {
        ArrayList<StateHolder<?>> tempList = null;
        int count = 0;
        while(count < 10)
        {
            try
            {
                tempList = new ArrayList<>(states.values());
                break;
            }
            catch(ArrayIndexOutOfBoundsException e)
            {
                ThreadUtils.sleep(10L); // wait before retrying
                count++;
            }
        }

        if(tempList == null)
            Logger.getInstance().logError("State System", "Non-breaking issue code 973341 - Could not handle state list properly. States may be " +
                                                                  "temporary not showing. ");

        return tempList;
    }

    /**
     * Mode 2 keeps states whose definition id is in filterList; any other mode keeps those whose
     * id is not. The result follows the snapshot order, not the order of filterList.
     */
    public ArrayList<StateHolder<?>> filterStates(int mode, ArrayList<String> filterList)
    {
        ArrayList<StateHolder<?>> final_states = getAllStates();
        ArrayList<StateHolder<?>> result = new ArrayList<>();

        for(StateHolder<?> s : final_states)
        {
            // Matches on the definition's id, which can differ from the map key, e.g. for holders
            // created by setChoiceList.
            boolean inID = filterList.contains(s.getState().id);

            if(inID == (mode == 2))
            {
                result.add(s);
            }
        }

        return result;
    }

    public ArrayList<StateHolder<?>> getGeneralStates() {
        return generalStates;
    }

    /**
     * Stores the list as the holder's value and posts a StateDescriptor carrying the prefix. It is
     * always logged and posted, even when the contents are the same.
     */
    public void setChoiceList(String k, ArrayList<String> v, String prefix)
    {
        StateHolder<ArrayList<String>> state = null;

        if(states.containsKey(k))
        {
            StateHolder<?> s = states.get(k);
            state = (StateHolder<ArrayList<String>>) s;
            state.setValue(v);
        }
        else
        {
            state = new StateHolder<>();
            // A new holder gets a default definition with id "0", so filterStates sees it under
            // "0" while the map keys it under k.
            state.setState(new StateDefinition());
            state.setValue(v);
        }

        states.put(k, state);

        Logger.getInstance().logInfo("State System", "Choice list with " + k + " has changed contents to " + v.toString());

        // Tell everyone how are doing...
        EventBusHolder.getBus().post(new StateDescriptor(k, v, prefix));
    }

    /**
     * Unlike setChoiceList, writes into the definition's options, not the value, and posts no
     * event. An existing options list is cleared and refilled in place, so its values alias sees
     * the new entries.
     */
    public void setStateList(String k, ArrayList<String> v)
    {
        StateHolder<ArrayList<String>> state = null;

        if(states.containsKey(k))
        {
            StateHolder<?> s = states.get(k);
            state = (StateHolder<ArrayList<String>>) s;
            state.getState().options.clear();
            state.getState().options.addAll(v);
        }
        else
        {
            state = new StateHolder<>();

            StateDefinition d = new StateDefinition();
            // id is assigned directly, so prefix keeps "0" and the name stays "Unknown State".
            d.id = k;
            d.options.addAll(v);

            state.setState(d);
        }

        states.put(k, state);
        Logger.getInstance().logInfo("State System", "State list with " + k + " has changed its list to " + v.toString());
    }

    public void removeState(String k)
    {
        states.remove(k);
    }

    /**
     * Returns the stored list object itself, or null if the id is absent or its value is not an
     * ArrayList. Lists written by setStateList live in options, so this returns null for them
     * unless a value was also set.
     */
    public ArrayList<String> getStateList(String k)
    {
        ArrayList<String> result = null;
        if(states.containsKey(k))
        {
            if(states.get(k).getValue() instanceof ArrayList)
                result = (ArrayList<String>) states.get(k).getValue();
        }

        return result;
    }

    /**
     * Registers every default through addState, so no events are posted and no sliders are fed;
     * defaults replace any values already stored under the same ids.
     */
    public void initDefaults()
    {
        //Streamlabs OBS
        addState(AppStates.slobsRecordingState, "");
        addState(AppStates.slobsStreamingState, "");

        //OBS
        addState(AppStates.obsStudioMode, "");
        addState(AppStates.obsVirtualCamState, "");
        addState(AppStates.obsConnectionState, "");
        addState(AppStates.obsReplayBufferState, "");

        // Generic OS
        addState(AppStates.osState, DesktopUtils.isWindows() ? "Windows" : "MacOS");

        // Twitch-based
        addState(AppStates.lastClipUrl, "");

        // Viewers
        addState(AppStates.viewerCount, "0");
        addState(AppStates.chatterCount, "0");
        addState(AppStates.followerCount, "0");
        addState(AppStates.subscriberCount, "0");

        // Subs
        addState(AppStates.lastNewSub, "");
        addState(AppStates.lastSubGifter, "");
        addState(AppStates.lastResub, "");

        // Channel Points
        addState(AppStates.lastChannelPointsPerson, "");
        addState(AppStates.lastChannelPointsMessage, "");

        // Bits
        addState(AppStates.lastBitsPerson, "");
        addState(AppStates.lastBitsAmount, "");
        addState(AppStates.lastBitsMessage, "");
        addState(AppStates.lastBitsContext, "");

        // Raid
        addState(AppStates.raidName, "");
        addState(AppStates.raidAmount, "");

        // Host
        addState(AppStates.hostName, "");

        // New Follower
        addState(AppStates.lastFollower, "");

        // VIP
        addState(AppStates.lastVipName, "");
        addState(AppStates.lastVipMessage, "");

        // SUBS
        addState(AppStates.lastSubName, "");
        addState(AppStates.lastSubMessage, "");

        // Mod
        addState(AppStates.lastModName, "");
        addState(AppStates.lastModMessage, "");

        // Staff
        addState(AppStates.lastStaffName, "");
        addState(AppStates.lastStaffMessage, "");

        // Broadcaster
        addState(AppStates.lastBroadcasterName, "");
        addState(AppStates.lastBroadcasterMessage, "");

        // Whispers
        addState(AppStates.lastWhisperName, "");
        addState(AppStates.lastWhisperMessage, "");

        // Gift SubBombs
        addState(AppStates.giftSubBombGifter, "-");
        addState(AppStates.giftSubBombAmount, "0");
        addState(AppStates.giftSubBombTier, "-1");
        addState(AppStates.giftSubBombAllTimeAmount, "0");

        addState(ObservableStates.firstToggleState, "Off");
        addState(ObservableStates.secondToggleState, "Off");
        addState(ObservableStates.thirdToggleState, "Off");
        addState(ObservableStates.fourthToggleState, "Off");
        addState(ObservableStates.fifthToggleState, "Off");

        addState(AppStates.xsplitRecordingState, "");
        addState(AppStates.xsplitTwitchStreamingState, "");
        addState(AppStates.xsplitFacebookStreamingState, "");
        addState(AppStates.xsplitYoutubeStreamingState, "");
        addState(AppStates.xsplitYouNowStreamingState, "");
        addState(AppStates.xsplitUstreamStreamingState, "");
        addState(AppStates.xsplitRestreamStreamingState, "");
        addState(AppStates.xsplitCustomRtmpStreamingState, "");
        addState(AppStates.xsplitPeriscopeStreamingState, "");

        // Adds ten dynamic states, message and sender for slots 0 to 4, e.g. id
        // twitch_chat_message_2 with code ${twitch-chat2}. Fields are set directly after
        // construction, so their alias fields keep the constructor's values, and since none of
        // these ids appear in the id lists they end up in the visible list.
        for(int i = 0; i < 5; i++)
        {
            StateDefinition data = new StateDefinition();
            data.id = "twitch_chat_message_" + i;
            data.code = "${twitch-chat" + i + "}";
            data.name = Messages.getMessage("DynamicText.twitch_chat_message_prefix") + i;
            addState(data, "");

            data = new StateDefinition();
            data.id = "twitch_chat_sender_" + i;
            data.code = "${twitch-sender" + i + "}";
            data.name = Messages.getMessage("DynamicText.twitch_chat_sender_prefix") + i;

            addState(data, "");
        }

        // Generate references as of now
        refreshStateLists();
    }

    /**
     * Builds a new list on each call, so callers may change the result without affecting later
     * calls.
     */
    public static ArrayList<String> getGeneralIds()
    {
        ArrayList<String> generalIds = new ArrayList<>();
        generalIds.add(AppStates.lastClipUrl.id);
        generalIds.add(AppStates.viewerCount.id);
        generalIds.add(AppStates.chatterCount.id);
        generalIds.add(AppStates.followerCount.id);
        generalIds.add(AppStates.subscriberCount.id);
        generalIds.add(AppStates.lastNewSub.id);
        generalIds.add(AppStates.lastSubGifter.id);
        generalIds.add(AppStates.lastResub.id);
        generalIds.add(AppStates.lastChannelPointsPerson.id);
        generalIds.add(AppStates.lastChannelPointsMessage.id);
        generalIds.add(AppStates.lastBitsPerson.id);
        generalIds.add(AppStates.lastBitsAmount.id);
        generalIds.add(AppStates.lastBitsMessage.id);
        generalIds.add(AppStates.lastBitsContext.id);

        generalIds.add(AppStates.raidName.id);
        generalIds.add(AppStates.raidAmount.id);
        generalIds.add(AppStates.hostName.id);
        generalIds.add(AppStates.lastFollower.id);
        generalIds.add(AppStates.lastVipName.id);
        generalIds.add(AppStates.lastVipMessage.id);
        generalIds.add(AppStates.lastSubName.id);
        generalIds.add(AppStates.lastSubMessage.id);
        generalIds.add(AppStates.lastStaffName.id);
        generalIds.add(AppStates.lastStaffMessage.id);
        generalIds.add(AppStates.lastModName.id);
        generalIds.add(AppStates.lastModMessage.id);
        generalIds.add(AppStates.lastBroadcasterName.id);
        generalIds.add(AppStates.lastBroadcasterMessage.id);
        generalIds.add(AppStates.lastWhisperName.id);
        generalIds.add(AppStates.lastWhisperMessage.id);
        generalIds.add(AppStates.giftSubBombGifter.id);
        generalIds.add(AppStates.giftSubBombAmount.id);
        generalIds.add(AppStates.giftSubBombTier.id);
        generalIds.add(AppStates.giftSubBombAllTimeAmount.id);

        generalIds.add(ObservableStates.firstToggleState.id);
        generalIds.add(ObservableStates.secondToggleState.id);
        generalIds.add(ObservableStates.thirdToggleState.id);
        generalIds.add(ObservableStates.fourthToggleState.id);
        generalIds.add(ObservableStates.fifthToggleState.id);

        return generalIds;
    }

    public static ArrayList<String> getXsplitIds()
    {
        ArrayList<String> xsplitIds = new ArrayList<>();
        xsplitIds.add(AppStates.xsplitRecordingState.id);
        xsplitIds.add(AppStates.xsplitTwitchStreamingState.id);
        xsplitIds.add(AppStates.xsplitFacebookStreamingState.id);
        xsplitIds.add(AppStates.xsplitYoutubeStreamingState.id);
        xsplitIds.add(AppStates.xsplitYouNowStreamingState.id);
        xsplitIds.add(AppStates.xsplitUstreamStreamingState.id);
        xsplitIds.add(AppStates.xsplitRestreamStreamingState.id);
        xsplitIds.add(AppStates.xsplitCustomRtmpStreamingState.id);
        xsplitIds.add(AppStates.xsplitPeriscopeStreamingState.id);

        return xsplitIds;
    }

    public static ArrayList<String> getSlobsIds()
    {
        ArrayList<String> ids = new ArrayList<>();
        ids.add(AppStates.slobsRecordingState.id);
        ids.add(AppStates.slobsStreamingState.id);

        return ids;
    }

    private static ArrayList<String> getObsIds()
    {
        ArrayList<String> ids = new ArrayList<>();
        ids.add(AppStates.obsStudioMode.id);
        ids.add(AppStates.obsVirtualCamState.id);
        ids.add(AppStates.obsConnectionState.id);
        ids.add(AppStates.obsReplayBufferState.id);

        return ids;
    }

    /**
     * Reads the current values from ValueManager on each call, so plugin states added later are
     * picked up on the next refresh.
     */
    public static ArrayList<String> getPluginIds()
    {
        ArrayList<String> ids = new ArrayList<>();

        for(StateDef v : ValueManager.getInstance().getAllValues())
        {
            ids.add(v.getStateId());
        }

        return ids;
    }

    /**
     * Every category list keeps only its own ids (mode 2). The visible list is the complement:
     * states whose id is in none of the five id lists, e.g. the twitch_chat_* states and temporary
     * ones made by updateState.
     */
    public void refreshStateLists()
    {
        ArrayList<String> visibleIds = new ArrayList<>();
        visibleIds.addAll(getXsplitIds());
        visibleIds.addAll(getGeneralIds());
        visibleIds.addAll(getPluginIds());
        visibleIds.addAll(getSlobsIds());
        visibleIds.addAll(getObsIds());
        visibleStates = getInstance().filterStates(1, visibleIds);

        generalStates = getInstance().filterStates(2, getGeneralIds());
        xsplitStates = getInstance().filterStates(2, getXsplitIds());
        pluginStates = getInstance().filterStates(2, getPluginIds());
        obsStates = getInstance().filterStates(2, getObsIds());
        slobsStates = getInstance().filterStates(2, getSlobsIds());
    }

    public ArrayList<StateHolder<?>> getXsplitStates()
    {
        return xsplitStates;
    }

    public ArrayList<StateHolder<?>> getPluginStates()
    {
        return pluginStates;
    }

    public ArrayList<StateHolder<?>> getObsStates()
    {
        return obsStates;
    }

    public ArrayList<StateHolder<?>> getSlobsStates()
    {
        return slobsStates;
    }

    public ArrayList<StateHolder<?>> getVisibleStates()
    {
        return visibleStates;
    }

    /**
     * Recomputes only the visible list; the category lists keep their last snapshot until
     * refreshStateLists runs.
     */
    public void refreshVisibleStates()
    {
        ArrayList<String> visibleIds = new ArrayList<>();
        visibleIds.addAll(getXsplitIds());
        visibleIds.addAll(getGeneralIds());
        visibleIds.addAll(getPluginIds());
        visibleIds.addAll(getSlobsIds());
        visibleIds.addAll(getObsIds());
        visibleStates = getInstance().filterStates(1, visibleIds);
    }

    /**
     * Uses -999999.0 as the "no value" default, so storing exactly that number for a new label
     * does nothing and getNumeric then returns -1.0. No broadcaster is started or updated.
     */
    public void setNumeric(String label, double value)
    {
        double oldValue = numericValues.getOrDefault(label, -999999.0);
        if(oldValue != value)
            numericValues.put(label, value);
    }

    /**
     * Stores the value like setNumeric; force makes the steps below run even when the value is
     * unchanged.
     */
    public void setNumericAndNotify(String label, double value, boolean force)
    {
        double oldValue = numericValues.getOrDefault(label, -999999.0);
        if(oldValue != value)
            numericValues.put(label, value);

        if((force) || (oldValue != value))
        {
            ArrayList<Action2> sliderActions = PageManager.getInstance().getPageActions(label);
            for(Action2 sa : sliderActions)
            {
            }
        }

        // Create service if needed
        if((force) || (oldValue != value))
        {
            // Only labels that some page lists as a feature get a broadcaster; others are stored
            // and go no further.
            if(PageManager.getInstance().hasPageWithFeature(label))
            {
                ValueBroadcaster vb = findSliderThread(label);

                if(vb == null)
                {
                    vb = new ValueBroadcaster(label, value);
                    vb.start();

                    sliderThreads.add(vb);
                }
                else
                {
                    vb.setValue(value);
                }
            }
        }
    }

    /**
     * Stores the value if it changed, then, when forced or changed and a page has this label as a
     * feature, starts a new ValueBroadcaster the first time and afterwards passes the value to the
     * existing one.
     */
    public void setNumericAndConnect(String label, double value, boolean force)
    {
        double oldValue = numericValues.getOrDefault(label, -999999.0);
        if(oldValue != value)
            numericValues.put(label, value);

        // Create service if needed
        if((force) || (oldValue != value))
        {
            if(PageManager.getInstance().hasPageWithFeature(label))
            {
                ValueBroadcaster vb = findSliderThread(label);

                if(vb == null)
                {
                    vb = new ValueBroadcaster(label, value);
                    vb.start();

                    sliderThreads.add(vb);
                }
                else
                {
                    vb.setValue(value);
                }
            }
        }
    }

    /**
     * Linear search, case-insensitive, first match wins; returns null when no broadcaster has this
     * label.
     */
    private ValueBroadcaster findSliderThread(String label)
    {
        ValueBroadcaster vb = null;
        for(ValueBroadcaster v : sliderThreads)
        {
            if(v.getLabel().equalsIgnoreCase(label))
            {
                vb = v;
                break;
            }
        }
        return vb;
    }

    /**
     * Returns -1.0 for labels never stored, which sendSliderValue treats as "nothing to send".
     */
    public double getNumeric(String label)
    {
        double val = -1.0;

        if(numericValues.containsKey(label))
            val = numericValues.get(label);

        return val;
    }

    /**
     * Only volume actions and plugin actions are handled; for other actions nothing is sent. Both
     * branches read the number stored under the action's hint.
     */
    public void sendSliderValue(Action2 instance, ClientConnection conn)
    {
        if(instance instanceof SetWindowsSourceVolumeAction)
        {
            SetWindowsSourceVolumeAction sv = (SetWindowsSourceVolumeAction) instance;
            String hint = sv.getHint();

            // Truncates toward zero, e.g. 42.7 is sent as 42; any negative result, including the
            // -1 for a missing value, means nothing is sent.
            int value = (int) getNumeric(hint);

            if(value >= 0)
            {
                // Without a given connection it falls back to the active one from
                // ConnectionManager and logs an error if there is none.
                if(conn == null)
                {
                    conn = ConnectionManager.getInstance().findActiveConnection();
                    if(conn != null)
                        conn.sendValue(hint, value);
                    else
                        Logger.getInstance().logError("MultipleConnection", "No Main connection found, cannot send slider information...");
                }
                else
                {
                    conn.sendValue(hint, value);
                }
            }
        }
        else if(instance instanceof PluginAction)
        {
            PluginAction pa = (PluginAction) instance;
            String hint = pa.getHint();

            int value = (int) getNumeric(hint);

            if(value >= 0)
            {
                if(conn == null)
                {
                    conn = ConnectionManager.getInstance().findActiveConnection();
                    if(conn != null)
                        conn.sendValue(hint, value);
                    else
                        Logger.getInstance().logError("MultipleConnection", "No Main connection found, cannot send slider information...");
                }
                else
                {
                    conn.sendValue(hint, value);
                }
            }
        }
    }
}
