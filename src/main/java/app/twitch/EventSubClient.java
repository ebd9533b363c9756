/*
 * Connects a WebSocket client to the Twitch EventSub endpoint as soon as an instance is built. The
 * server's session_welcome message supplies the session id, and the client then registers a fixed
 * list of subscriptions through TwitchApi. Every later text frame passes through onMessage.
 * Notifications are routed by subscription type to a handler that copies the event JSON into a
 * StringMap, posts it on the shared event bus and sometimes writes StateSystem values. A 403
 * subscription failure, or too many 401 failures on channel.follow, sets the stopped flag and
 * closes the socket, and that flag decides whether onClose posts EventSubDisconnectedEvent.
 */
package app.twitch;

import app.core.log.Logger;
import app.core.model4.DataStructure;
import app.core.model4.StringMap;
import app.core.state.AppStates;
import app.core.state.StateSystem;
import app.twitch.event.AdBreakEvent;
import app.twitch.event.CharityCampaignEvent;
import app.twitch.event.CharityDonationEvent;
import app.twitch.event.CustomRewardRedemptionEvent;
import app.twitch.event.StreamOnlineOfflineEvent;
import app.twitch.event.SubscriptionEndEvent;
import app.twitch.event.TwitchBanUnbanEvent;
import app.twitch.event.TwitchCreateShoutOutEvent;
import app.twitch.event.TwitchFollowingEvent;
import app.twitch.event.TwitchGoalEvent;
import app.twitch.event.TwitchHypeTrainEvent;
import app.twitch.event.TwitchPollEvent;
import app.twitch.event.TwitchPredictionEvent;
import app.twitch.event.TwitchShoutOutEvent;
import app.twitch.event2.EventSubDisconnectedEvent;
import app.twitch.event2.ClientEvent;
import app.twitch.event2.FollowEvent;
import app.twitch.event2.RaidEvent;
import app.twitch.event2.UniqueChatEvent;
import app.util.EventBusHolder;

import java.io.IOException;
import java.net.URI;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.StringJoiner;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.websocket.ClientEndpoint;
import javax.websocket.CloseReason;
import javax.websocket.ContainerProvider;
import javax.websocket.DeploymentException;
import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.WebSocketContainer;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Client endpoint for the Twitch EventSub WebSocket. The constructor opens the connection. All
 * subscriptions are created only after the server's welcome message supplies a session id.
 * Incoming notifications are turned into bus events or state updates. When the socket closes,
 * EventSubDisconnectedEvent is posted unless the client was stopped on purpose.
 */
@ClientEndpoint
public class EventSubClient {

    /**
     * Wall-clock milliseconds of the latest activity. It starts at construction time, and onOpen
     * and onMessage refresh it, so every frame received, keepalives included, moves it forward.
     */
    private long lastActivityMillis = System.currentTimeMillis();
    /**
     * Empty until handleWelcome copies the id out of the welcome payload. Every subscription is
     * created from handleWelcome after this assignment, and subscribe hands this id to TwitchApi
     * with each request.
     */
    private String sessionId = "";
    /**
     * Taken from keepalive_timeout_seconds in the welcome session object. It stays at 10 when the
     * field is missing.
     */
    private int keepaliveTimeoutSeconds = 10;
    /**
     * Copied from reconnect_url in the welcome session object, or left empty when that field is
     * missing.
     */
    private String reconnectUrl = "";
    /**
     * Set to true only after a 403 subscription failure, or after more than four 401 failures on
     * channel.follow. While true, onClose posts no EventSubDisconnectedEvent, so listeners get no signal
     * to rebuild the client.
     */
    private AtomicBoolean stopped = new AtomicBoolean( false );

    /**
     * The live session that the container passes to onOpen. closeSession closes it and resets it
     * to null, so a second closeSession call finds nothing to close.
     */
    private Session session;

    /**
     * Blocks while the container connects. Passing this instance registers it as the annotated
     * endpoint, so the container later calls onOpen, onMessage, onError and onClose on it. Only a
     * DeploymentException reaches the caller. Any other Exception or Error is logged and
     * swallowed, so the constructor returns normally and the done line is logged even when no
     * session was opened.
     */
    public EventSubClient() throws DeploymentException {
        Logger.getInstance().logInfo( "Twitch",  "Start Twitch EventSub websocket...");
        try{
            WebSocketContainer container = ContainerProvider.getWebSocketContainer();
            // Sessions from this container get a 300000 ms idle limit, which is five minutes. A
            // session idle longer than that may be closed by the container, and any such close
            // arrives through onClose like any other close.
            container.setDefaultMaxSessionIdleTimeout( 300000L );
            URI uri = new URI( "wss://eventsub.wss.twitch.tv/ws" );
            // The URI is fixed, so a new client always opens a fresh connection to the same
            // endpoint. It does not use the reconnectUrl value from an earlier welcome.
            container.connectToServer( this, uri);
        } catch ( DeploymentException e){
            // Logged and then rethrown, so the code that builds the client learns that the
            // endpoint could not be deployed or reached.
            Logger.getInstance().logError( "Twitch",  "Connecting Twitch EventSub WebSocket: " + e.getMessage() );
            throw e;
        } catch ( Exception e ){
            // Catches checked failures such as a URISyntaxException or an IOException from
            // connectToServer. They are logged only, and the half-built client is still returned
            // to the caller.
            Logger.getInstance().logError( "Twitch",  "Twitch PubSub WebSocket execption error: " + e.getMessage());
        } catch ( Error e ){
            // Errors are caught here as well, so even a linkage or similar Error during connect
            // does not leave the constructor.
            Logger.getInstance().logError( "Twitch",  "Twitch PubSub WebSocket error: " + e.getMessage());
        }
        // Reached on every path except the rethrown DeploymentException, so this line does not
        // prove that a connection exists.
        Logger.getInstance().logInfo( "Twitch",  "Start Twitch EventSub websocket... done!");
    }

    @OnOpen
    public void onOpen(Session session) {
        Logger.getInstance().logInfo( "Twitch",  "Twitch EventSub connection opened...");
        // Stored so that closeSession, called from subscribe on a stop condition, can close this
        // exact session later.
        this.session = session;
        // Resets the activity timestamp to the moment of opening, before any message has been
        // received.
        lastActivityMillis = System.currentTimeMillis();
    }

    @OnError
    public void onError( Session session, Throwable error ){
        // Only logs, at info level. It neither closes the session nor changes stopped, so the
        // error itself posts nothing on the bus.
        Logger.getInstance().logInfo( "Twitch",  "Twitch EventSub error: " + error.getMessage());
    }

    @OnClose
    public void onClose( Session session, CloseReason reason ) {
        // Codes 4000 through 4007 each log a fixed description together with the server's reason
        // phrase. Any other code, for example the normal closure that a plain session.close()
        // sends, falls to default and logs the raw close code and the phrase on two separate
        // lines.
        switch ( reason.getCloseCode().getCode() ){
            case 4000: Logger.getInstance().logInfo("Twitch", "EventSub Closed (4000) - Twitch Server issues (" + reason.getReasonPhrase() + ")");
            break;
            case 4001: Logger.getInstance().logInfo("Twitch", "EventSub Closed (4001) - Twitch received custom messages which is not allowed. (" + reason.getReasonPhrase() + ")");
            break;
            case 4002: Logger.getInstance().logInfo("Twitch", "EventSub Closed (4002) - Twitch did not receive ping pong commmunication. (" + reason.getReasonPhrase() + ")");
            break;
            case 4003: Logger.getInstance().logInfo("Twitch", "EventSub Closed (4003) - Twitch did not receive subscription within timeframe. (" + reason.getReasonPhrase() + ")");
            break;
            case 4004: Logger.getInstance().logInfo("Twitch", "EventSub Closed (4004) - This connection has been disconnected within the reconnect procedure. (" + reason.getReasonPhrase() + ")");
            break;
            case 4005: Logger.getInstance().logInfo("Twitch", "EventSub Closed (4005) - Transient network timeout. (" + reason.getReasonPhrase() + ")");
            break;
            case 4006: Logger.getInstance().logInfo("Twitch", "EventSub Closed (4006) - Transient network error. (" + reason.getReasonPhrase() + ")");
            break;
            case 4007: Logger.getInstance().logInfo("Twitch", "EventSub Closed (4007) - Reconnect URL is invalid. (" + reason.getReasonPhrase() + ")");
            break;
            default:
                // Logs the CloseCode object itself, so the text shows whatever its toString
                // returns, not only the number.
                Logger.getInstance().logInfo("Twitch", "Twitch EventSub closing: " + reason.getCloseCode());
                Logger.getInstance().logInfo("Twitch", "Twitch EventSub closing: " + reason.getReasonPhrase());
        }
        // Both stop paths set stopped before calling closeSession. The close that closeSession
        // triggers therefore posts nothing. Every other close, including server-side ones, posts
        // EventSubDisconnectedEvent.
        if ( !stopped.get() ) EventBusHolder.getBus().post( new EventSubDisconnectedEvent() );
    }

    /**
     * Closes the current session if one is held, ignores any IOException from the close, and
     * always drops the reference. Both callers in subscribe set stopped beforehand, so the onClose
     * caused by this close does not post EventSubDisconnectedEvent.
     */
    private void closeSession(){
        try {
            if ( session != null ) session.close();
        } catch (IOException e) {
        }
        // Cleared even when close threw, so later calls skip the close entirely rather than
        // retrying it on a broken session.
        session = null;
    }

    @OnMessage
    public void onMessage( String message ) {
        // The timestamp is updated before parsing, so even a frame that later turns out to be
        // malformed or of an unknown type counts as activity.
        lastActivityMillis = System.currentTimeMillis();
        // The message type read from this wrapper selects the branch below. Types not listed in
        // the switch fall through without any effect.
        PubSubMessage msg = new PubSubMessage( message );
        switch ( msg.getMessageType() ){
            case "session_welcome":
                handleWelcome( msg );
                break;
            // Keepalive frames need nothing beyond the timestamp update above.
            case "session_keepalive":
                break;
            // Reconnect frames are accepted but trigger nothing here. The current session and its
            // subscriptions stay as they are until the socket closes.
            case "session_reconnect":
                break;
            case "notification":
                // Notifications carry the actual channel events. handleNotification checks the
                // payload shape before dispatching on the subscription type.
                handleNotification(msg);
                break;
            case "revocation":
                handleRevocation(msg);
                break;
        }
    }

    /**
     * Returns true only when the payload holds a session object. It then stores the id, the
     * keepalive timeout and the reconnect URL, and creates each subscription in order on this
     * thread, one blocking TwitchApi call after another. A missing payload or session logs the
     * whole message and returns false. onMessage ignores the return value, so a malformed welcome
     * leaves the client connected but without subscriptions.
     */
    private boolean handleWelcome( PubSubMessage message ){
        JSONObject payload = message.getPayload();
        if ( payload != null ){
            JSONObject session = payload.optJSONObject( "session" );
            if ( session != null ) {
                // Must be assigned before the first subscribe call, because subscribe reads
                // sessionId for every request. Moving this line below the subscriptions would send
                // them with the previous value.
                sessionId = session.optString( "id" );
                // Uses 10 when the welcome omits keepalive_timeout_seconds, the same value the
                // field starts with.
                keepaliveTimeoutSeconds = session.optInt( "keepalive_timeout_seconds", 10 );
                reconnectUrl = session.optString( "reconnect_url", "" );
                // The two-argument form builds the condition {broadcaster_user_id: own id}. That
                // is enough for the types that need only the broadcaster.
                subscribe( "channel.update", "2" );
                // Version 2 of channel.follow gets both broadcaster_user_id and moderator_user_id.
                // Both are the broadcaster's own id, so the broadcaster acts as their own
                // moderator. A 401 on this type is counted in subscribe.
                subscribe( "channel.follow", "2", new JSONObject().put( "broadcaster_user_id", TwitchApi.getBroadcasterId() ).put( "moderator_user_id", TwitchApi.getBroadcasterId() ) );
                // If any subscribe call in this list hits a 403, it closes the socket. The calls
                // after it still run, one by one, with the same session id.
                subscribe( "channel.hype_train.begin", "1" );
                subscribe( "channel.hype_train.progress", "1" );
                subscribe( "channel.hype_train.end", "1" );
                subscribe( "channel.goal.begin", "1" );
                subscribe( "channel.goal.progress", "1" );
                subscribe( "channel.goal.end", "1" );
                subscribe( "channel.charity_campaign.start", "1" );
                subscribe( "channel.charity_campaign.progress", "1" );
                subscribe( "channel.charity_campaign.stop", "1" );
                subscribe( "channel.charity_campaign.donate", "1" );
                subscribe( "channel.prediction.begin", "1" );
                subscribe( "channel.prediction.progress", "1" );
                subscribe( "channel.prediction.lock", "1" );
                subscribe( "channel.prediction.end", "1" );
                subscribe( "channel.poll.begin", "1" );
                subscribe( "channel.poll.progress", "1" );
                subscribe( "channel.poll.end", "1" );
                subscribe( "channel.unban", "1" );
                // Ban and unban are separate subscriptions but end in handlers that share the Ban
                // keys in the posted map.
                subscribe( "channel.ban", "1");
                // Cheer notifications reach onCheer, which only writes a log line.
                subscribe( "channel.cheer", "1" );
                // RAID - to_broadcaster_user_id
                subscribe("channel.raid", "1", new JSONObject().put( "to_broadcaster_user_id", TwitchApi.getBroadcasterId() ) );
                // RAID - from_broadcaster_user_id
                subscribe("channel.raid", "1", new JSONObject().put( "from_broadcaster_user_id", TwitchApi.getBroadcasterId() ) );
                // From here on the two-argument form applies again unless a condition object is
                // passed explicitly.
                subscribe("channel.ad_break.begin", "1" );
                // The incoming shoutout needs a moderator id too, and again it is the
                // broadcaster's own id.
                subscribe("channel.shoutout.receive", "1", new JSONObject().put( "broadcaster_user_id", TwitchApi.getBroadcasterId() ).put( "moderator_user_id", TwitchApi.getBroadcasterId() ) );
                subscribe("channel.subscription.end", "1" );
                // Chat settings need user_id in the condition as well as the broadcaster id. Both
                // are the broadcaster's own id.
                subscribe("channel.chat_settings.update", "1", new JSONObject().put( "broadcaster_user_id", TwitchApi.getBroadcasterId()).put( "user_id", TwitchApi.getBroadcasterId() ));
                subscribe("channel.channel_points_custom_reward_redemption.add", "1" );
                // The outgoing shoutout uses the same two-id condition as the incoming one.
                subscribe("channel.shoutout.create", "1", new JSONObject().put( "broadcaster_user_id", TwitchApi.getBroadcasterId() ).put( "moderator_user_id", TwitchApi.getBroadcasterId() ) );
                // Online and offline notifications carry no data that the handlers read. Only the
                // live flag they send differs.
                subscribe("stream.online", "1" );
                subscribe("stream.offline", "1" );
                // The three reward-definition subscriptions below are handled in
                // handleNotification by refetching the whole reward list through refreshCustomRewards.
                subscribe("channel.channel_points_custom_reward.remove", "1" ); // check usage
                subscribe("channel.channel_points_custom_reward.update", "1" ); // check usage
                subscribe("channel.channel_points_custom_reward.add", "1" );    // check usage
                // Returns true even if individual subscriptions failed, because subscribe reports
                // its failures only through the log and the stopped flag.
                return true;
            }
            else{
                // The full message is logged so the unexpected shape can be inspected later. No
                // subscriptions are created on this path.
                Logger.getInstance().logError("Twitch", "Twitch EventSub welcome message does not have a session object. Received:\n" + message.toString());
                return false;
            }
        }
        else{
            // Same handling as a missing session object: log the message, subscribe to nothing and
            // return false.
            Logger.getInstance().logError("Twitch", "Twitch EventSub welcome message does not have a payload. Received:\n" + message.toString());
            return false;
        }
    }

    /**
     * Shorthand for the common condition {broadcaster_user_id: TwitchApi.getBroadcasterId()}. It
     * fetches the id anew on every call.
     */
    private void subscribe( String subscriptionType, String version ){
        subscribe( subscriptionType, version, new JSONObject().put( "broadcaster_user_id", TwitchApi.getBroadcasterId() ) );
    }

    /**
     * Sends one subscription request synchronously and reads the returned string as JSON. Only a
     * body that contains an error key counts as a failure, and a body without one is accepted
     * silently. A 403 stops and closes the client. A 401 is counted only for channel.follow. Every
     * other error status is logged with the error and message fields, printing '-' for any field
     * that is absent.
     */
    private void subscribe( String subscriptionType, String version, JSONObject condition ){
        String result = TwitchApi.subscribeEventSub( sessionId, subscriptionType, version, condition );
        try {
            JSONObject resultObject = new JSONObject(result);
            // A successful creation reply has no error key and passes straight through with
            // nothing logged.
            if ( resultObject.has( "error" ) ){
                // A missing status reads as 0, which matches neither 403 nor 401 and so ends in
                // the generic log branch.
                int status = resultObject.optInt( "status", 0 );
                // A 403 is treated as missing OAuth scopes. The user is notified, stopped is set
                // first, and then the socket closes. This order keeps onClose from posting
                // EventSubDisconnectedEvent.
                if ( status == 403 ){
                    TwitchApi.sendScopeMissingNotification();
                    Logger.getInstance().logError( "Twitch", "Could not subscribe to '" + subscriptionType + "'. The proper scopes are missing in the connection details. Please re-authenticate with Twitch in the settings.");
                    this.stopped.set( true );
                    closeSession();
                }
                else if ( status == 401 ){
                    // A 401 on any other subscription type is neither logged nor counted, and the
                    // client carries on.
                    if ( subscriptionType.equalsIgnoreCase( "channel.follow" ) ){
                        // The counter is accessed through TwitchApi, not through this instance,
                        // and nothing in this class resets it. A newly built client therefore
                        // continues the count of earlier ones.
                        int cnt = TwitchApi.counter.incrementAndGet();
                        Logger.getInstance().logInfo( "Twitch", "Subscription Failed, Unauthorized, try count: " + cnt);
                        // Example: the fifth 401 yields cnt 5, which is above 4, so the client
                        // stops. The first four failures only log their count.
                        if ( cnt > 4 ){
                            Logger.getInstance().logInfo( "Twitch", "Unauthorized check, stop trying");
                            // stopped is set before closeSession so that the onClose caused by the
                            // close sees it and posts no disconnect event.
                            this.stopped.set( true );
                            closeSession();
                        }
                    }
                }
                else{
                    // Covers every error status other than 403 and 401, for example 400 or 409.
                    // The client keeps running and only this subscription is missing.
                    Logger.getInstance().logError( "Twitch", "Could not subscribe to '" + subscriptionType + "': (" + resultObject.optString( "error", "-" ) + ") " + resultObject.optString( "message", "-" ) );
                }
            }
        }
        catch ( Exception e ){
            // Also catches a response string that is not valid JSON, so one bad reply does not
            // stop the remaining subscriptions in handleWelcome.
            Logger.getInstance().logError( "Twitch", "Could not subscribe to '" + subscriptionType + "': " + e.getMessage() );
        }
    }

    /**
     * Only logs the revoked subscription's status and type. Nothing is resubscribed and the
     * session stays open, so events of that type simply stop arriving.
     */
    private void handleRevocation( PubSubMessage message ){
        JSONObject payload = message.getPayload();
        if ( payload != null ){
            JSONObject subscription = payload.optJSONObject( "subscription" );
            if ( subscription != null ) {
                // The fallbacks keep the warning readable when the subscription object lacks
                // status or type.
                String status = subscription.optString( "status", "Unknown Status" );
                String type = subscription.optString( "type", "Unknown Type" );
                Logger.getInstance().logWarn( "Twitch", "Twitch EventSub subscriptions have partly be revoked: " + status + " -> " + type );
            }
            else{
                Logger.getInstance().logError("Twitch", "Twitch EventSub revoke message does not have a subscription object. Received:\n" + message.toString());
            }
        }
        else{
            Logger.getInstance().logError("Twitch", "Twitch EventSub revoke message does not have a payload. Received:\n" + message.toString());
        }
    }

    /**
     * Validates the payload, then the event object, then the subscription object. Each missing
     * part logs the whole message and returns before any dispatch. The subscription type then
     * picks exactly one handler, which receives only the event object. Unrecognized types reach
     * the default branch and do nothing.
     */
    private void handleNotification( PubSubMessage message ){
        JSONObject payload = message.getPayload();
        if ( payload == null) {
            Logger.getInstance().logError("Twitch", "Twitch EventSub notification message does not have a payload. Received:\n" + message.toString());
            return;
        }
        JSONObject subscription = payload.optJSONObject( "subscription" );
        // Only this event object is passed on, so handlers never see the subscription metadata or
        // the message envelope.
        JSONObject event = payload.optJSONObject( "event" );
        if ( event == null ) {
            Logger.getInstance().logError("Twitch", "Twitch EventSub revoke message does not have an event object. Received:\n" + message.toString());
            return;
        }
        if ( subscription == null ) {
            Logger.getInstance().logError("Twitch", "Twitch EventSub revoke message does not have a subscription object. Received:\n" + message.toString());
            return;
        }
        // The fallback text matches no case, so a subscription without a type is ignored quietly.
        String type = subscription.optString( "type", "Unknown Type" );
        switch ( type ){
            case "channel.unban": onUnban( event ); break;
            case "channel.shoutout.create": onShoutoutCreated( event ); break;
            case "channel.charity_campaign.start": onCharityBegin( event ); break;
            case "channel.charity_campaign.progress": onCharityProgress( event ); break;
            case "channel.charity_campaign.stop": onCharityEnd( event ); break;
            case "channel.charity_campaign.donate": onCharityDonation( event ); break;
            case "channel.prediction.begin": onPredictionBegin( event ); break;
            case "channel.prediction.progress": onPredictionProgress( event ); break;
            case "channel.prediction.lock": onPredictionLock( event ); break;
            case "channel.prediction.end": onPredictionEnd( event ); break;
            case "channel.poll.begin": onPollBegin( event ); break;
            case "channel.poll.progress": onPollProgress( event ); break;
            case "channel.poll.end": onPollEnd( event ); break;
            case "channel.hype_train.begin": onHypeTrainBegin( event ); break;
            case "channel.hype_train.progress": onHypeTrainProgress( event ); break;
            case "channel.hype_train.end": onHypeTrainEnd( event ); break;
            case "channel.goal.begin": onGoalBegin( event ); break;
            case "channel.goal.progress": onGoalProgress( event ); break;
            case "channel.goal.end": onGoalEnd( event ); break;
            case "channel.cheer": onCheer( event ); break;
            case "channel.ad_break.begin": onAdBreakBegin(event); break;
            case "channel.shoutout.receive": onShoutOut( event ); break;
            case "channel.subscription.end": onSubscriptionEnd( event ); break;
            case "channel.channel_points_custom_reward_redemption.add": onCustomRewardRedeemed( event ); break;
            // Both raid subscriptions, incoming and outgoing, arrive under this one type and share
            // the same handler.
            case "channel.raid": onRaid( event ); break;
            case "stream.online": onStreamOnline( event ); break;
            case "stream.offline": onStreamOffline( event ); break;
            case "channel.update": onChannelUpdate( event ); break;
            case "channel.follow": onFollow( event ); break;
            case "channel.chat_settings.update": onChatSettingsUpdate( event ); break;
            // All three reward definition changes lead to the same full refetch, because the
            // handler ignores which reward changed.
            case "channel.channel_points_custom_reward.remove":
            case "channel.channel_points_custom_reward.add":
            case "channel.channel_points_custom_reward.update":
                refreshCustomRewards( event );
                break;
            case "channel.ban": onBan( event ); break;
            default:
                // ToDo: check Unknown Type
        }
    }

    /**
     * Starts an asynchronous refresh of the custom rewards on a thread of its own, not the
     * WebSocket thread. A failure is logged; the reward list is then left unchanged.
     */
    private void refreshCustomRewards( JSONObject eventObject ){
        // One new thread is started for each notification. Three quick reward edits therefore
        // start three independent fetches, and nothing here controls the order in which they
        // finish.
        new Thread( () -> TwitchApi.fetchCustomRewards( new CustomRewardRefreshSink( this ) ) ).start();
    }

    /**
     * Ignores the event body completely. Listeners tell offline from online only by isLive being
     * '0', because both handlers post the same label and event type.
     */
    private void onStreamOffline( JSONObject event ){
        StringMap data = new StringMap();
        data.put( "isLive", "0" );
        EventBusHolder.getBus().post( new ClientEvent( "StreamOnlineOfflineEvent", StreamOnlineOfflineEvent.eventType, data ) );
    }

    /**
     * Counterpart of onStreamOffline with isLive set to '1'.
     */
    private void onStreamOnline( JSONObject event ){
        StringMap data = new StringMap();
        data.put( "isLive", "1" );
        EventBusHolder.getBus().post( new ClientEvent( "StreamOnlineOfflineEvent", StreamOnlineOfflineEvent.eventType, data ) );
    }

    /**
     * Describes a shoutout the broadcaster gave. Only the target channel's id, login and name are
     * forwarded, each empty when missing.
     */
    private void onShoutoutCreated( JSONObject payload ){
        StringMap data = new StringMap();
        String shoutoutToUserId = payload.optString( "to_broadcaster_user_id", "" );
        String shoutoutToUserLogin = payload.optString( "to_broadcaster_user_login", "" );
        String shoutoutToUserName = payload.optString( "to_broadcaster_user_name", "" );
        data.put( ObservableStates.ShoutoutToUserId.key, shoutoutToUserId );
        data.put( ObservableStates.ShoutoutToUserLogin.key, shoutoutToUserLogin );
        data.put( ObservableStates.ShoutoutToUserName.key, shoutoutToUserName );
        EventBusHolder.getBus().post( new ClientEvent( "ShoutoutCreatedEvent", TwitchCreateShoutOutEvent.actionType, data ) );
    }

    /**
     * Does nothing at all when the event has no reward object. A missing user field becomes empty
     * text. A missing reward field becomes 'Unknown', and a missing cost becomes -1. The cost is
     * stored as text, so a reward costing 500 is sent as '500'.
     */
    private void onCustomRewardRedeemed( JSONObject event ){
        if ( event.has( "reward" ) ){
            String userId = event.optString( "user_id", "" );
            String userLogin = event.optString( "user_login", "" );
            String userName = event.optString( "user_name", "" );
            String userInput = event.optString( "user_input", "" );

            // getJSONObject is safe to call here because of the has check above. It would throw if
            // reward were present but not an object.
            JSONObject reward = event.getJSONObject( "reward" );
            String rewardId = reward.optString( "id", "Unknown" );
            String title = reward.optString( "title", "Unknown" );
            String prompt = reward.optString( "prompt", "Unknown" );
            int cost = reward.optInt( "cost", -1 );

            StringMap data = new StringMap();
            data.put( ObservableStates.RewardUserId.key, userId );
            data.put( ObservableStates.RewardUserLogin.key, userLogin );
            data.put( ObservableStates.RewardUserName.key, userName );
            data.put( ObservableStates.RewardUserInput.key, userInput );
            data.put( ObservableStates.RewardId.key, rewardId );
            data.put( ObservableStates.RewardTitle.key, title );
            data.put( ObservableStates.RewardPrompt.key, prompt );
            data.put( ObservableStates.RewardCost.key, "" + cost );
            EventBusHolder.getBus().post( new ClientEvent( "CustomRewardRedeemedEvent", CustomRewardRedemptionEvent.eventType, data ) );
            // The log reads its values back from the map, so it shows exactly what was posted.
            Logger.getInstance().logInfo( "Twitch", "Custom Reward Triggered (id = " + data.get( ObservableStates.RewardId.key ) + ")\n          Reward Title:          " + data.get( ObservableStates.RewardTitle.key ) + "\n          User Input:  " + data.get( ObservableStates.RewardUserInput.key )
                    + "\n          User Name:  " + data.get( ObservableStates.RewardUserName.key ) );

        }
    }

    /**
     * is_gift becomes '1' or '0', with '0' when the flag is missing. Tier is passed through as raw
     * text.
     */
    private void onSubscriptionEnd( JSONObject event ){
        String userId = event.optString( "user_id", "" );
        String userLogin = event.optString( "user_login", "" );
        String userName = event.optString( "user_name", "" );
        String tier = event.optString( "tier", "" );
        String isGift = event.optBoolean( "is_gift", false ) ? "1" : "0";
        StringMap data = new StringMap();
        data.put( ObservableStates.SubEndUserId.key, userId );
        data.put( ObservableStates.SubEndUserLogin.key, userLogin );
        data.put( ObservableStates.SubEndUserName.key, userName );
        data.put( ObservableStates.SubEndTier.key, tier );
        data.put( ObservableStates.SubEndIsGift.key, isGift );
        EventBusHolder.getBus().post( new ClientEvent( "SubscriptionEndEvent", SubscriptionEndEvent.eventType, data ) );
        Logger.getInstance().logInfo( "Twitch", userName + "'s subscription Ended " );
    }

    /**
     * Describes a shoutout the broadcaster received. A missing viewer_count becomes -1 and is
     * stored as text, so a shoutout from a channel with 42 viewers carries '42'.
     */
    private void onShoutOut( JSONObject event ){
        String fromUserId = event.optString( "from_broadcaster_user_id", "" );
        String fromUserLogin = event.optString( "from_broadcaster_user_login", "" );
        String fromUserName = event.optString( "from_broadcaster_user_name", "" );

        int viewerCount = event.optInt( "viewer_count", -1 );
        String startedAt = event.optString( "started_at", "");
        StringMap data = new StringMap();
        data.put( ObservableStates.ShoutOutFromUserId.key, fromUserId );
        data.put( ObservableStates.ShoutOutFromUserLogin.key, fromUserLogin );
        data.put( ObservableStates.ShoutOutFromUserName.key, fromUserName );
        data.put( ObservableStates.ShoutOutStartedAt.key, startedAt );
        data.put( ObservableStates.ShoutOutViewerCount.key, viewerCount + "" );
        EventBusHolder.getBus().post( new ClientEvent( "ShoutOutEvent", TwitchShoutOutEvent.actionType, data ) );
        Logger.getInstance().logInfo( "Twitch", "Shout Out from " + fromUserName + " with " + viewerCount + " viewers." );
    }

    /**
     * A missing duration becomes -1. is_automatic becomes '1' or '0'. Requester fields are empty
     * when missing, and in that case the log line ends with an empty name.
     */
    private void onAdBreakBegin( JSONObject event ){
        String requesterUserId = event.optString( "requester_user_id", "" );
        String requesterUserLogin = event.optString( "requester_user_login", "" );
        String requesterUserName = event.optString( "requester_user_name", "" );

        int durationSeconds = event.optInt( "duration_seconds", -1 );
        String timestamp = event.optString( "timestamp", "");

        String isAutomatic = event.optBoolean("is_automatic", false ) ? "1" : "0";
        StringMap data = new StringMap();
        data.put( ObservableStates.AdRequesterUserId.key, requesterUserId );
        data.put( ObservableStates.AdRequesterUserLogin.key, requesterUserLogin );
        data.put( ObservableStates.AdRequesterUserName.key, requesterUserName );

        //ToDo: String to DateTime
        data.put( ObservableStates.AdTimestamp.key, timestamp );
        data.put( ObservableStates.AdDurationSeconds.key, durationSeconds + "" );
        data.put( ObservableStates.AdIsAutomatic.key, isAutomatic );
        EventBusHolder.getBus().post( new ClientEvent( "AdBreakEvent", AdBreakEvent.eventType, data ) );
        Logger.getInstance().logInfo( "Twitch", "Ad Break started of " + durationSeconds + " seconds by " + requesterUserName );
    }

    /**
     * Writes raidName and raidAmount to the StateSystem before posting, so listeners that read
     * those states while handling the event see the new values. A missing viewers field gives '0'.
     * Because both raid directions arrive here, the states are written for raids in either
     * direction. The to_ fields in the map tell which direction it was.
     */
    private void onRaid( JSONObject event ){
        String fromUserId = event.optString( "from_broadcaster_user_id", "" );
        String fromUserLogin = event.optString( "from_broadcaster_user_login", "" );
        String fromUserName = event.optString( "from_broadcaster_user_name", "" );

        String toUserId = event.optString( "to_broadcaster_user_id", "" );
        String toUserLogin = event.optString( "to_broadcaster_user_login", "" );
        String toUserName = event.optString( "to_broadcaster_user_name", "" );

        String viewers = "" + event.optInt( "viewers", 0 );
        // raidName holds the display name, while the log below prints the login. The two can
        // differ in letter case or script.
        StateSystem.getInstance().setState( AppStates.raidName.id, fromUserName );
        StateSystem.getInstance().setState( AppStates.raidAmount.id, viewers );
        StringMap data = new StringMap();
        data.put( ObservableStates.RaidFromUserId.key, fromUserId );
        data.put( ObservableStates.RaidFromUserLogin.key, fromUserLogin );
        data.put( ObservableStates.RaidFromUserName.key, fromUserName );
        data.put( ObservableStates.RaidToUserId.key, toUserId );
        data.put( ObservableStates.RaidToUserLogin.key, toUserLogin );
        data.put( ObservableStates.RaidToUserName.key, toUserName );
        data.put( ObservableStates.RaidViewers.key, viewers );
        RaidEvent raidEvent = new RaidEvent( fromUserName, viewers );
        // This label, not a ClientEvent type, is what identifies a raid on the bus. The full
        // detail map is attached with setInfo.
        raidEvent.setLabel( "ON_TWITCH_NEW_RAID_EVENT" );
        raidEvent.setInfo( data );
        EventBusHolder.getBus().post( raidEvent );
        Logger.getInstance().logInfo( "Twitch", "Incoming Raid from " + fromUserLogin + " - Viewers count: " + viewers );
    }

    /**
     * Only logs the user name and bit count. No bus event and no state change come from a cheer.
     */
    private void onCheer( JSONObject event ){
        String userId = event.optString( "user_id", "" );
        String userLogin = event.optString( "user_login", "" );
        String userName = event.optString( "user_name", "" );
        String message = event.optString( "message", "" );
        int bits = event.optInt( "bits", 0 );
        String isAnonymous = event.optBoolean( "is_anonymous", false ) ? "1" : "0";
        Logger.getInstance().logInfo( "Twitch", userName + " cheered with " + bits + " bits" );
    }

    /**
     * Copies the moderator, the banned user, the reason, both times and the permanent flag into
     * the map. is_permanent becomes '1' or '0'. Ban and unban share
     * TwitchBanUnbanEvent.actionType, so the label ChannelBanEvent is what tells them apart.
     */
    private void onBan( JSONObject event ){
        String moderatorUserId = event.optString( "moderator_user_id", "" );
        String moderatorUserLogin = event.optString( "moderator_user_login", "" );
        String moderatorUserName = event.optString( "moderator_user_name", "" );

        String userId = event.optString( "user_id", "" );
        String userLogin = event.optString( "user_login", "" );
        String userName = event.optString( "user_name", "" );
        String reason = event.optString( "reason", "" );
        // banned_at and ends_at are stored as raw text. A missing ends_at becomes an empty string.
        String bannedAt = event.optString( "banned_at", "" );
        String endsAt = event.optString( "ends_at", "" );
        String isPermanent = event.optBoolean( "is_permanent", false ) ? "1" : "0";
        StringMap data = new StringMap();
        data.put( ObservableStates.BanModeratorUserId.key, moderatorUserId );
        data.put( ObservableStates.BanModeratorUserLogin.key, moderatorUserLogin );
        data.put( ObservableStates.BanModeratorUserName.key, moderatorUserName );
        data.put( ObservableStates.BanUserId.key, userId );
        data.put( ObservableStates.BanUserLogin.key, userLogin );
        data.put( ObservableStates.BanUserName.key, userName );
        data.put( ObservableStates.BanReason.key, reason );
        data.put( ObservableStates.BanBannedAt.key, bannedAt );
        data.put( ObservableStates.BanEndsAt.key, endsAt );
        data.put( ObservableStates.BanIsPermanent.key, isPermanent );
        EventBusHolder.getBus().post( new ClientEvent( "ChannelBanEvent", TwitchBanUnbanEvent.actionType, data ) );
        Logger.getInstance().logInfo( "Twitch", moderatorUserName + " banned " + userName + " because of reason: " + reason );
    }

    /**
     * Fills only the six moderator and user keys that it shares with onBan. Reason, times and the
     * permanent flag are absent from this map, and the label is ChannelUnbanEvent.
     */
    private void onUnban( JSONObject event ){
        String moderatorUserId = event.optString( "moderator_user_id", "" );
        String moderatorUserLogin = event.optString( "moderator_user_login", "" );
        String moderatorUserName = event.optString( "moderator_user_name", "" );

        String userId = event.optString( "user_id", "" );
        String userLogin = event.optString( "user_login", "" );
        String userName = event.optString( "user_name", "" );

        StringMap data = new StringMap();
        data.put( ObservableStates.BanModeratorUserId.key, moderatorUserId );
        data.put( ObservableStates.BanModeratorUserLogin.key, moderatorUserLogin );
        data.put( ObservableStates.BanModeratorUserName.key, moderatorUserName );
        data.put( ObservableStates.BanUserId.key, userId );
        data.put( ObservableStates.BanUserLogin.key, userLogin );
        data.put( ObservableStates.BanUserName.key, userName );
        EventBusHolder.getBus().post( new ClientEvent( "ChannelUnbanEvent", TwitchBanUnbanEvent.actionType, data ) );
        Logger.getInstance().logInfo( "Twitch", moderatorUserName + " unbanned " + userName );
    }

    /**
     * Builds the map used by all three poll messages. Each voting object starts as disabled with 1
     * per vote and is read only when it has is_enabled. Example: channel_points_voting
     * {is_enabled: true, amount_per_vote: 10} gives '1' and '10', while bits_voting {} keeps '0'
     * and '1'. Choices pass through DataStructure with TwitchApi.pollChoicesStructure and are
     * stored as its string form.
     */
    private StringMap parsePoll( JSONObject event ){
        String id = event.optString( "id", "" );
        String title = event.optString( "title", "" );
        String startedAt = event.optString( "started_at", "" );
        String endsAt = event.optString( "ends_at", "" );
        JSONObject bitsVoting = event.optJSONObject( "bits_voting" );
        String isBitsVoteEnabled = "0";
        String bitsAmountPerVote = "1";
        // A voting object without is_enabled keeps both defaults, even if amount_per_vote is
        // present.
        if ( bitsVoting.has( "is_enabled" ) ){
            isBitsVoteEnabled = bitsVoting.optBoolean( "is_enabled", false ) ? "1" : "0";
            bitsAmountPerVote = "" + bitsVoting.optInt( "amount_per_vote", 1 );
        }
        JSONObject channelPointsVoting = event.optJSONObject( "channel_points_voting" );
        String isChannelPointVoteEnabled = "0";
        String channelPointsAmountPerVote = "1";
        if ( channelPointsVoting.has( "is_enabled" ) ){
            isChannelPointVoteEnabled = channelPointsVoting.optBoolean( "is_enabled", false ) ? "1" : "0";
            channelPointsAmountPerVote = "" + channelPointsVoting.optInt( "amount_per_vote", 1 );
        }
        JSONArray choices = event.optJSONArray( "choices" );
        // The count is stored separately from the choice data so listeners can read it without
        // parsing the choices string. Example: three choices give '3'.
        int choiceCount = choices.length();
            StringMap data = new StringMap();
            data.put( ObservableStates.PollId.key, id );
            data.put( ObservableStates.PollTitle.key, title );
            data.put( ObservableStates.PollStartedAt.key, startedAt);
            data.put( ObservableStates.PollEndsAt.key, endsAt );
            data.put( ObservableStates.PollChoiceCount.key, "" + choiceCount );
            // The raw choices array is shaped by the structure defined in TwitchApi before it is
            // turned into a string.
            DataStructure choicesData = new DataStructure( choices, TwitchApi.pollChoicesStructure );
            data.put( ObservableStates.PollChoices.key, choicesData.toString() );

        data.put( ObservableStates.PollBitsEnabled.key, isBitsVoteEnabled );
        data.put( ObservableStates.PollBitsAmountPerVote.key, bitsAmountPerVote);

        data.put( ObservableStates.PollChannelPointsEnabled.key, isChannelPointVoteEnabled );
        data.put( ObservableStates.PollChannelPointsAmountPerVote.key, channelPointsAmountPerVote );

        return data;
    }

    /**
     * All three poll handlers post the same parsePoll map under TwitchPollEvent.actionType. Only
     * the label, PollBeginEvent, PollProgressEvent or PollEndEvent, differs.
     */
    private void onPollBegin( JSONObject event ){
        StringMap data = parsePoll( event );
        EventBusHolder.getBus().post( new ClientEvent( "PollBeginEvent", TwitchPollEvent.actionType, data ) );
        Logger.getInstance().logInfo( "Twitch", "Poll Begin (id = " + data.get( ObservableStates.PollId.key ) + ")\n          Title:          " + data.get( ObservableStates.PollTitle.key )
                + "\n          Choice count:  " + data.get( ObservableStates.PollChoiceCount.key ) );
    }

    /**
     * Posted for every progress notification, so several of these with the same poll id can arrive
     * between begin and end.
     */
    private void onPollProgress( JSONObject event ){
        StringMap data = parsePoll( event );
        EventBusHolder.getBus().post( new ClientEvent( "PollProgressEvent", TwitchPollEvent.actionType, data ) );
        Logger.getInstance().logInfo( "Twitch", "Poll Progress (id = " + data.get( ObservableStates.PollId.key ) + ")\n          Title:          " + data.get( ObservableStates.PollTitle.key )
                + "\n          Choice count:  " + data.get( ObservableStates.PollChoiceCount.key ) );
    }

    /**
     * Final poll message, with the same keys as begin and progress.
     */
    private void onPollEnd( JSONObject event ){
        StringMap data = parsePoll( event );
        EventBusHolder.getBus().post( new ClientEvent( "PollEndEvent", TwitchPollEvent.actionType, data ) );
        Logger.getInstance().logInfo( "Twitch", "Poll End (id = " + data.get( ObservableStates.PollId.key ) + ")\n          Title:          " + data.get( ObservableStates.PollTitle.key )
                + "\n          Choice count:  " + data.get( ObservableStates.PollChoiceCount.key ) );
    }

    /**
     * Builds the map used by all four prediction messages. A missing title becomes 'Unknown
     * Prediction Title'. locks_at and locked_at are kept as raw text, so a prediction that is not
     * yet locked carries an empty locked_at when that field is absent. Outcomes pass through
     * DataStructure with TwitchApi.predictionOutcomesStructure, and their count is stored as text.
     */
    private StringMap parsePrediction( JSONObject event ){
            String id = event.optString( "id", "" );
            String title = event.optString( "title", "Unknown Prediction Title" );
            String startedAt = event.optString( "started_at", "" );
            String locksAt = event.optString( "locks_at", "" );
            String lockedAt = event.optString( "locked_at", "" );
            String winningId = event.optString( "winning_outcome_id", "-1" );
            JSONArray outcomes = event.optJSONArray( "outcomes" );
            // Example: a two-outcome prediction stores '2' under the outcome count key.
            int outcomeCount = outcomes.length();

            StringMap data = new StringMap();
            data.put( ObservableStates.PredictionId.key, id );
            data.put( ObservableStates.PredictionTitle.key, title );
            data.put( ObservableStates.PredictionStartedAt.key, startedAt );
            data.put( ObservableStates.PredictionLocksAt.key, locksAt );
            data.put( ObservableStates.PredictionLockedAt.key, lockedAt );
            data.put( ObservableStates.PredictionOutcomeCount.key, outcomeCount + "" );
        DataStructure outcomesData = new DataStructure( outcomes, TwitchApi.predictionOutcomesStructure );
        data.put( ObservableStates.PredictionOutcomes.key, outcomesData.toString() );
        return data;
    }

    /**
     * Prediction begin, progress, lock and end share TwitchPredictionEvent.actionType. Only the
     * label differs.
     */
    private void onPredictionBegin( JSONObject event ){
        StringMap data = parsePrediction( event );
        EventBusHolder.getBus().post( new ClientEvent( "PredictionBeginEvent", TwitchPredictionEvent.actionType, data ) );
        Logger.getInstance().logInfo( "Twitch", "Prediction Begin (id = " + data.get( ObservableStates.PredictionId.key ) + ")\n          Title:          " + data.get( ObservableStates.PredictionTitle.key )
                + "\n          Outcome count:  " + data.get( ObservableStates.PredictionOutcomeCount.key ) );
    }

    /**
     * Can arrive many times for one prediction id while users keep placing points.
     */
    private void onPredictionProgress( JSONObject event ){
        StringMap data = parsePrediction( event );
        EventBusHolder.getBus().post( new ClientEvent( "PredictionProgressEvent", TwitchPredictionEvent.actionType, data ) );
        Logger.getInstance().logInfo( "Twitch", "Prediction Progress (id = " + data.get( ObservableStates.PredictionId.key ) + ")\n          Title:          " + data.get( ObservableStates.PredictionTitle.key )
                + "\n          Outcome count:  " + data.get( ObservableStates.PredictionOutcomeCount.key ) );
    }

    /**
     * Posted when betting closes. locked_at in the map is then the field to read.
     */
    private void onPredictionLock( JSONObject event ){
        StringMap data = parsePrediction( event );
        EventBusHolder.getBus().post( new ClientEvent( "PredictionLockEvent", TwitchPredictionEvent.actionType, data ) );
        Logger.getInstance().logInfo( "Twitch", "Prediction Lock (id = " + data.get( ObservableStates.PredictionId.key ) + ")\n          Title:          " + data.get( ObservableStates.PredictionTitle.key )
                + "\n          Outcome count:  " + data.get( ObservableStates.PredictionOutcomeCount.key ) );
    }

    /**
     * Last message for a prediction. Its map has the same keys as the earlier ones.
     */
    private void onPredictionEnd( JSONObject event ){
        StringMap data = parsePrediction( event );
        EventBusHolder.getBus().post( new ClientEvent( "PredictionEndEvent", TwitchPredictionEvent.actionType, data ) );
        Logger.getInstance().logInfo( "Twitch", "Prediction End (id = " + data.get( ObservableStates.PredictionId.key ) + ")\n          Title:          " + data.get( ObservableStates.PredictionTitle.key )
                + "\n          Outcome count:  " + data.get( ObservableStates.PredictionOutcomeCount.key ) );
    }

    /**
     * Converts the integer amount to a decimal by dividing value by 10 to the power of
     * decimal_places. Example: value 1250 with decimal_places 2 gives 12.5, formatted with pattern
     * '#0.00' as '12.50 USD'. Without an amount object the value stays 0.0 and the formatted text
     * stays empty. Inside the object, a missing value becomes 1 and missing decimals become 2, so
     * {currency: EUR} alone gives '0.01 EUR'.
     */
    private void onCharityDonation( JSONObject payload ){
        String charityName = payload.optString( "charity_name" );
        String charityDescription = payload.optString( "charity_description" );
        String charityLogo = payload.optString( "charity_logo" );
        String charityWebsite = payload.optString( "charity_website" );
        String userId = payload.optString( "user_id" );
        String userLogin = payload.optString( "user_login" );
        String userName = payload.optString( "user_name" );
        String formattedAmount = "";
        double currentAmountValue = 0.00;
        JSONObject amountObject = payload.optJSONObject( "amount" );
        if ( amountObject != null ) {
            String currency = amountObject.optString("currency", "?");
            int value = amountObject.optInt("value", 1);
            int decimals = amountObject.optInt("decimal_places", 2);
            try {
                // Example with decimal_places 0: value 7 stays 7.0 and is formatted with pattern
                // '#0' as '7'.
                currentAmountValue = (double) value / Math.pow(10, decimals);
                // Formatter with '.' as decimal separator and no grouping
                DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance();
                symbols.setDecimalSeparator('.');
                // The number of forced fraction digits equals decimal_places. Example: 3 gives
                // '#0.000', so 1.5 prints as '1.500'.
                String pattern = decimals > 0 ? "#0." + "0".repeat(decimals) : "#0";
                DecimalFormat df = new DecimalFormat(pattern, symbols);
                // With grouping off, 123456.78 prints as '123456.78' with no thousands separator.
                df.setGroupingUsed(false);
                formattedAmount = df.format( currentAmountValue ) + " " + currency;
            }
            catch (Exception e ){
                // The value computed before the failure is kept, and only the formatted text stays
                // empty.
                Logger.getInstance().logError( "Twitch", "|EventSub| Could not parse charity campaign current amount. " + e.getMessage() );
            }
        }
        StringMap data = new StringMap();
        data.put( ObservableStates.CharityDonationCharityName.key, charityName );
        data.put( ObservableStates.CharityDonationDescription.key, charityDescription );
        data.put( ObservableStates.CharityDonationLogo.key, charityLogo );
        data.put( ObservableStates.CharityDonationWebsite.key, charityWebsite );
        data.put( ObservableStates.CharityDonationUserLogin.key, userLogin );
        data.put( ObservableStates.CharityDonationUserName.key, userName );
        data.put( ObservableStates.CharityDonationUserId.key, userId );
        // The raw double goes out as Java text, for example '12.5'. The padded display form goes
        // under the separate amount key.
        data.put( ObservableStates.CharityDonationValue.key, "" + currentAmountValue );
        data.put( ObservableStates.CharityDonationAmount.key, formattedAmount );
        EventBusHolder.getBus().post( new ClientEvent( "CharityCampaignDonationEvent", CharityDonationEvent.eventType, data ) );
        Logger.getInstance().logInfo( "Twitch", "Charity Donation!\n          User:           " + userName 
                + "\n          Amount:         " + formattedAmount );
    }

    /**
     * Applies the same conversion as onCharityDonation to both current_amount and target_amount.
     * Example: current value 5000 and target value 150000, both with two decimals, give 50.0 and
     * 1500.0 and display as '50.00 USD' and '1500.00 USD'. Each missing amount object leaves its
     * value 0.0 and its text empty. Times are kept as raw strings.
     */
    private StringMap parseCharity( JSONObject payload ){
        String charityName = payload.optString( "charity_name" );
        String charityDescription = payload.optString( "charity_description" );
        String charityLogo = payload.optString( "charity_logo" );
        String charityWebsite = payload.optString( "charity_website" );
        String startedAt = payload.optString( "started_at" );
        String stoppedAt = payload.optString( "stopped_at" );
        String formattedAmount = "";
        double currentAmountValue = 0.00;
        JSONObject currentAmountObject = payload.optJSONObject( "current_amount" );
        if ( currentAmountObject != null ) {
            String currency = currentAmountObject.optString("currency", "?");
            int value = currentAmountObject.optInt("value", 1);
            int decimals = currentAmountObject.optInt("decimal_places", 2);
            try {
                // Each amount object is parsed on its own, so a failure in the current amount does
                // not affect the target amount below.
                currentAmountValue = (double) value / Math.pow(10, decimals);
                // Formatter with '.' as decimal separator and no grouping
                DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance();
                symbols.setDecimalSeparator('.');
                String pattern = decimals > 0 ? "#0." + "0".repeat(decimals) : "#0";
                DecimalFormat df = new DecimalFormat(pattern, symbols);
                df.setGroupingUsed(false);
                formattedAmount = df.format( currentAmountValue ) + " " + currency;
            }
            catch (Exception e ){
                Logger.getInstance().logError( "Twitch", "|EventSub| Could not parse charity campaign current amount. " + e.getMessage() );
            }

        }
        String targetAmount = "";
        double targetAmountValue = 0.00;
        JSONObject targetAmountObject = payload.optJSONObject( "target_amount" );
        if ( targetAmountObject != null ) {
            String currency = targetAmountObject.optString("currency", "?");
            int value = targetAmountObject.optInt("value", 1);
            int decimals = targetAmountObject.optInt("decimal_places", 2);
            try {
                // The target uses its own decimal_places and currency, which are read
                // independently of the current amount.
                targetAmountValue = (double) value / Math.pow(10, decimals);
                // Formatter with '.' as decimal separator and no grouping
                DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance();
                symbols.setDecimalSeparator('.');
                String pattern = decimals > 0 ? "#0." + "0".repeat(decimals) : "#0";
                DecimalFormat df = new DecimalFormat(pattern, symbols);
                df.setGroupingUsed(false);
                targetAmount = df.format( targetAmountValue) + " " + currency;
            }
            catch (Exception e ){
                Logger.getInstance().logError( "Twitch", "|EventSub| Could not parse charity campaign target amount. " + e.getMessage() );
            }
        }
        StringMap data = new StringMap();
        data.put( ObservableStates.CharityCampaignName.key, charityName );
        data.put( ObservableStates.CharityCampaignDescription.key, charityDescription );
        data.put( ObservableStates.CharityCampaignLogo.key, charityLogo );
        data.put( ObservableStates.CharityCampaignWebsite.key, charityWebsite );
        data.put( ObservableStates.CharityCampaignStartedAt.key, startedAt );
        data.put( ObservableStates.CharityCampaignStoppedAt.key, stoppedAt );
        // The raw doubles go out next to the formatted strings, so listeners can compute progress
        // without parsing text. Example: 50.0 of 1500.0.
        data.put( ObservableStates.CharityCampaignAmountValue.key, "" + currentAmountValue );
        data.put( ObservableStates.CharityCampaignCurrentAmount.key, formattedAmount );
        data.put( ObservableStates.CharityCampaignTargetAmountValue.key, "" + targetAmountValue );
        data.put( ObservableStates.CharityCampaignTargetAmount.key, targetAmount );
        return data;
    }

    /**
     * Begin, progress and stop share CharityCampaignEvent.eventType and the parseCharity map. Only
     * the label differs.
     */
    private void onCharityBegin( JSONObject payload ){
        StringMap data = parseCharity( payload );
        EventBusHolder.getBus().post( new ClientEvent( "CharityCampaignBeginEvent", CharityCampaignEvent.eventType, data ) );
        Logger.getInstance().logInfo( "Twitch", "Charity Campaign Start\n          Name:         " + data.get( ObservableStates.CharityCampaignName.key ) + "\n          Logo:         " 
                + data.get( ObservableStates.CharityCampaignLogo.key ) + "\n          Website:      " + data.get( ObservableStates.CharityCampaignWebsite.key ) + "\n          Progress      " 
                + data.get( ObservableStates.CharityCampaignCurrentAmount.key ) + "/" + data.get( ObservableStates.CharityCampaignTargetAmount.key ) );
    }

    /**
     * The progress log shows only the name and the amounts, not the logo and website.
     */
    private void onCharityProgress( JSONObject payload ){
        StringMap data = parseCharity( payload );
        EventBusHolder.getBus().post( new ClientEvent( "CharityCampaignProgressEvent", CharityCampaignEvent.eventType, data ) );
        Logger.getInstance().logInfo( "Twitch", "Charity Campaign Progress\n          Name:         " + data.get( ObservableStates.CharityCampaignName.key ) 
                + "\n          Progress      " + data.get( ObservableStates.CharityCampaignCurrentAmount.key ) + "/" + data.get( ObservableStates.CharityCampaignTargetAmount.key ) );
    }

    /**
     * Posted when the campaign stops. stopped_at in the map is then filled from the payload.
     */
    private void onCharityEnd( JSONObject payload ){
        StringMap data = parseCharity( payload );
        EventBusHolder.getBus().post( new ClientEvent( "CharityCampaignEndEvent", CharityCampaignEvent.eventType, data ) );
        Logger.getInstance().logInfo( "Twitch", "Charity Campaign Stop\n          Name:         " + data.get( ObservableStates.CharityCampaignName.key ) + "\n          Logo:         " 
                + data.get( ObservableStates.CharityCampaignLogo.key ) + "\n          Website:      " + data.get( ObservableStates.CharityCampaignWebsite.key ) + "\n          Progress      " 
                + data.get( ObservableStates.CharityCampaignCurrentAmount.key ) + "/" + data.get( ObservableStates.CharityCampaignTargetAmount.key ) );
    }

    /**
     * Missing current_amount becomes 0 and missing target_amount becomes 1, so an empty payload
     * sends '0' and '1'. A missing is_achieved reads as false and is sent as '0'. Times and type
     * are forwarded as raw text.
     */
    private void onGoalBegin( JSONObject payload ){
        String type = payload.optString( "type" );
        String description = payload.optString( "description" );
        boolean isAchieved = payload.optBoolean("is_achieved");
        int currentAmount = payload.optInt( "current_amount", 0 );
        int targetAmount = payload.optInt( "target_amount", 1 );
        String startedAt = payload.optString( "started_at" );
        String endedAt = payload.optString( "ended_at" );
        StringMap data = new StringMap(  );
        data.put( ObservableStates.GoalType.key, type );
        data.put( ObservableStates.GoalDescription.key, description );
        data.put( ObservableStates.GoalAchieved.key, isAchieved ? "1" : "0" );
        data.put( ObservableStates.GoalCurrentAmount.key, "" + currentAmount );
        data.put( ObservableStates.GoalTargetAmount.key, "" + targetAmount ); 
        data.put( ObservableStates.GoalStartedAt.key, startedAt );
        data.put( ObservableStates.GoalEndedAt.key, endedAt );
        EventBusHolder.getBus().post( new ClientEvent( "GoalBeginEvent", TwitchGoalEvent.actionType, data ) );
        // The log labels ended_at as the expiry time.
        Logger.getInstance().logInfo( "Twitch", "Goal Start\n          Type:           " + type + "\n          Progress         " + currentAmount + "/" + targetAmount + "\n          Expires at:      " + endedAt );           
    }

    /**
     * Same keys and defaults as onGoalBegin. Only the label GoalProgressEvent differs.
     */
    private void onGoalProgress( JSONObject payload ){
        String type = payload.optString( "type" );
        String description = payload.optString( "description" );
        boolean isAchieved = payload.optBoolean("is_achieved");
        int currentAmount = payload.optInt( "current_amount", 0 );
        int targetAmount = payload.optInt( "target_amount", 1 );
        String startedAt = payload.optString( "started_at" );
        String endedAt = payload.optString( "ended_at" );
        StringMap data = new StringMap(  );
        data.put( ObservableStates.GoalType.key, type );
        data.put( ObservableStates.GoalDescription.key, description );
        data.put( ObservableStates.GoalAchieved.key, isAchieved ? "1" : "0" );
        data.put( ObservableStates.GoalCurrentAmount.key, "" + currentAmount );
        data.put( ObservableStates.GoalTargetAmount.key, "" + targetAmount );
        data.put( ObservableStates.GoalStartedAt.key, startedAt );
        data.put( ObservableStates.GoalEndedAt.key, endedAt );
        EventBusHolder.getBus().post( new ClientEvent( "GoalProgressEvent", TwitchGoalEvent.actionType, data ) );
        Logger.getInstance().logInfo( "Twitch", "Goal Progress\n          Type:           " + type + "\n          Progress         " + currentAmount + "/" + targetAmount + "\n          Expires at:      " + endedAt );
    }

    /**
     * Same keys and defaults again under the label GoalEndEvent. is_achieved is the key that tells
     * whether the goal was reached.
     */
    private void onGoalEnd( JSONObject payload ){
        String type = payload.optString( "type" );
        String description = payload.optString( "description" );
        boolean isAchieved = payload.optBoolean("is_achieved");
        int currentAmount = payload.optInt( "current_amount", 0 );
        int targetAmount = payload.optInt( "target_amount", 1 );
        String startedAt = payload.optString( "started_at" );
        String endedAt = payload.optString( "ended_at" );
        StringMap data = new StringMap(  );
        data.put( ObservableStates.GoalType.key, type );
        data.put( ObservableStates.GoalDescription.key, description );
        data.put( ObservableStates.GoalAchieved.key, isAchieved ? "1" : "0" );
        data.put( ObservableStates.GoalCurrentAmount.key, "" + currentAmount );
        data.put( ObservableStates.GoalTargetAmount.key, "" + targetAmount );
        data.put( ObservableStates.GoalStartedAt.key, startedAt );
        data.put( ObservableStates.GoalEndedAt.key, endedAt );
        EventBusHolder.getBus().post( new ClientEvent( "GoalEndEvent", TwitchGoalEvent.actionType, data ) );
        Logger.getInstance().logInfo( "Twitch", "Goal End\n          Type:           " + type + "\n          Progress         " + currentAmount + "/" + targetAmount + "\n          Expires at:      " + endedAt );
    }

    /**
     * Numeric fields missing from the payload become -1. Times stay raw text. The last
     * contribution is joined into a comma string in the order user_id, user_login, user_name,
     * type, total, and top contributions are stored as their JSON text. Begin, progress and end
     * share TwitchHypeTrainEvent.actionType and are told apart by their labels.
     */
    private void onHypeTrainBegin( JSONObject payload ){
        int total = payload.optInt( "total", -1 );
        int progress = payload.optInt( "progress", -1 );
        int goal = payload.optInt( "goal", -1 );
        // Goal amount of next level.

        int level = payload.optInt( "level", -1 );
        String startedAt = payload.optString( "started_at");
        String expiresAt = payload.optString( "expires_at" );
        JSONArray topContributions = payload.optJSONArray( "top_contributions" );
        JSONObject lastContributionObject = payload.optJSONObject( "last_contribution" );
        // An empty last_contribution object gives '-,-,-,-,-', because every optString falls back
        // to '-'. Example: user_id 1, login u, name U, type bits, total 500 gives
        // '1,u,U,bits,500'.
        String lastContributionData = lastContributionObject.optString( "user_id", "-" ) + "," + lastContributionObject.optString( "user_login", "-" ) + ","
                + lastContributionObject.optString( "user_name", "-" ) + "," + lastContributionObject.optString( "type", "-" ) + "," + lastContributionObject.optString( "total", "-" );
        //ToDo VERY weird stuff with last_contribution. Sometimes it is there, sometimes it is just {}
        StringMap data = new StringMap(  );
        data.put( ObservableStates.HypeTotal.key, "" + total );
        data.put( ObservableStates.HypeProgress.key, "" + progress );
        data.put( ObservableStates.HypeGoal.key, "" + goal );
        data.put( ObservableStates.HypeLevel.key, "" + level );
        data.put( ObservableStates.HypeStartedAt.key, startedAt );
        data.put( ObservableStates.HypeExpiresAt.key, expiresAt );
        data.put( ObservableStates.HypeLastContribution.key, lastContributionData );
        // Sent as JSON text so listeners can parse the array back into objects themselves.
        data.put( ObservableStates.HypeTopContributions.key, topContributions.toString() );
        EventBusHolder.getBus().post( new ClientEvent( "HypeTrainBeginEvent", TwitchHypeTrainEvent.actionType, data ) );
        Logger.getInstance().logInfo( "Twitch", "Hypetrain Start\n          Progress         " + progress + "/" + goal + " at level " + level + "\n          Total:           " + total + "\n          Expires at:      " + expiresAt );
    }

    /**
     * Same parsing and keys as onHypeTrainBegin, posted under the label HypeTrainProgressEvent.
     */
    private void onHypeTrainProgress( JSONObject payload ){
        int total = payload.optInt( "total", -1 );
        int progress = payload.optInt( "progress", -1 );
        int goal = payload.optInt( "goal", -1 );
        // Goal amount of next level.
        int level = payload.optInt( "level", -1 );
        String startedAt = payload.optString( "started_at");
        String expiresAt = payload.optString( "expires_at" );
        JSONArray topContributions = payload.optJSONArray( "top_contributions" );
        JSONObject lastContributionObject = payload.optJSONObject( "last_contribution" );
        String lastContributionData = lastContributionObject.optString( "user_id", "-" ) + "," + lastContributionObject.optString( "user_login", "-" ) + ","
                + lastContributionObject.optString( "user_name", "-" ) + "," + lastContributionObject.optString( "type", "-" ) + "," + lastContributionObject.optString( "total", "-" );
        StringMap data = new StringMap(  );
        data.put( ObservableStates.HypeTotal.key, "" + total );
        data.put( ObservableStates.HypeProgress.key, "" + progress );
        data.put( ObservableStates.HypeGoal.key, "" + goal );
        data.put( ObservableStates.HypeLevel.key, "" + level );
        data.put( ObservableStates.HypeStartedAt.key, startedAt );
        data.put( ObservableStates.HypeExpiresAt.key, expiresAt );
        data.put( ObservableStates.HypeLastContribution.key, lastContributionData );
        data.put( ObservableStates.HypeTopContributions.key, topContributions.toString() );
        EventBusHolder.getBus().post( new ClientEvent( "HypeTrainProgressEvent", TwitchHypeTrainEvent.actionType, data ) );
        Logger.getInstance().logInfo( "Twitch", "Hypetrain Progress\n          Progress         " + progress + "/" + goal + " at level " + level + "\n          Total:           " + total + "\n          Expires at:      " + expiresAt );
    }

    /**
     * Same keys as begin and progress. Here last_contribution may be absent, and that case yields
     * the all-dash string.
     */
    private void onHypeTrainEnd( JSONObject payload ){
        int total = payload.optInt( "total", -1 );
        int progress = payload.optInt( "progress", -1 );
        int goal = payload.optInt( "goal", -1 );
        // Goal amount of next level.
        int level = payload.optInt( "level", -1 );
        String startedAt = payload.optString( "started_at");
        String expiresAt = payload.optString( "expires_at" );
        JSONArray topContributions = payload.optJSONArray( "top_contributions" );
        JSONObject lastContributionObject = payload.optJSONObject( "last_contribution" );
        // Matches what an empty object produces, so listeners see one format whether the field is
        // missing or empty.
        String lastContributionData = "-,-,-,-,-";
        if ( lastContributionObject != null ) lastContributionData = lastContributionObject.optString( "user_id", "-" ) + "," + lastContributionObject.optString( "user_login", "-" ) + ","
                + lastContributionObject.optString( "user_name", "-" ) + "," + lastContributionObject.optString( "type", "-" ) + "," + lastContributionObject.optString( "total", "-" );
        StringMap data = new StringMap(  );
        data.put( ObservableStates.HypeTotal.key, "" + total );
        data.put( ObservableStates.HypeProgress.key, "" + progress );
        data.put( ObservableStates.HypeGoal.key, "" + goal );
        data.put( ObservableStates.HypeLevel.key, "" + level );
        data.put( ObservableStates.HypeStartedAt.key, startedAt );
        data.put( ObservableStates.HypeExpiresAt.key, expiresAt );
        data.put( ObservableStates.HypeLastContribution.key, lastContributionData );
        data.put( ObservableStates.HypeTopContributions.key, topContributions.toString() );
        EventBusHolder.getBus().post( new ClientEvent( "HypeTrainEndEvent", TwitchHypeTrainEvent.actionType, data ) );
        // The end log reports only the final level and the total.
        Logger.getInstance().logInfo( "Twitch", "Hypetrain End\n          End Level         " + level + "\n          Total:           " + total );
    }

    /**
     * The content classification labels are joined with commas. Example: ['Gambling',
     * 'ProfanityVulgarity'] becomes 'Gambling,ProfanityVulgarity', and an empty array becomes ''.
     * This ClientEvent is built with only a label and data, with no event or action type, unlike
     * the other notifications.
     */
    private void onChannelUpdate( JSONObject payload ){
        String title = payload.optString( "title" );
        String language = payload.optString( "language" );
        String categoryId = payload.optString( "category_id" );
        String categoryName = payload.optString( "category_name" );
        JSONArray labels = payload.optJSONArray( "content_classification_labels" );
        StringJoiner joiner = new StringJoiner( "," );
        // getString requires every array element to be a string and throws for any other element
        // type.
        for (int i = 0; i < labels.length(); i++) {
            joiner.add(labels.getString( i ));
        }
        String classifications = joiner.toString();
        StringMap data = new StringMap();
        data.put( ObservableStates.ChannelTitle.key, title );
        data.put( ObservableStates.ChannelLanguage.key, language );
        data.put( ObservableStates.ChannelCategoryId.key, categoryId );
        data.put( ObservableStates.ChannelCategoryName.key, categoryName );
        data.put( ObservableStates.ChannelClassifications.key, classifications );
        EventBusHolder.getBus().post( new ClientEvent( "ChannelUpdateEvent", data ) );
        Logger.getInstance().logInfo( "Twitch", "Channel Info Updated\n          Title:           " + title + "\n          Language:        " + language + "\n          Category Id:     " + categoryId
                + "\n          Category Name:   " + categoryName + "\n          Classifications: " + classifications );
    }

    /**
     * Only subscriber_mode is read, and a missing flag reads as false. The state receives 'On' or
     * 'Off' before the UniqueChatEvent with the raw boolean is posted.
     */
    private void onChatSettingsUpdate( JSONObject payload ){
        boolean isSubscriberMode = payload.optBoolean( "subscriber_mode", false );
        StateSystem.getInstance().setState( ObservableStates.SubscriberModeSetting.id, isSubscriberMode ? "On" : "Off" );
        EventBusHolder.getBus().post( new UniqueChatEvent( isSubscriberMode ) );
        Logger.getInstance().logInfo( "Twitch", "Channel Setting Updated - Subscriber Mode: " + isSubscriberMode );
    }

    /**
     * Sets lastFollower before posting. The follow goes out as a FollowEvent tagged with the
     * following action type, and the full payload is logged.
     */
    private void onFollow( JSONObject payload ){
        // Missing user fields become empty strings. The lastFollower state then holds an empty
        // name as well.
        String userId = payload.optString( "user_id" );
        String userLogin = payload.optString( "user_login" );
        String userName = payload.optString( "user_name" );
        StateSystem.getInstance().setState( AppStates.lastFollower.id, userName );
        StringMap data = new StringMap();
        data.put( ObservableStates.FollowUserLogin.key, userLogin );
        data.put( ObservableStates.FollowUserName.key, userName );
        data.put( ObservableStates.FollowUserId.key, userId );
        // The log line contains the raw payload, including the user id, not only the name.
        Logger.getInstance().logInfo( "Twitch", "Sending Twitch Follow event: " + payload.toString() );
        // The name is passed to the constructor, and the detail map with login and id is attached
        // separately with setInfo.
        FollowEvent event = new FollowEvent( userName );
        event.setInfo( data );
        event.setLabel( TwitchFollowingEvent.actionType );
        EventBusHolder.getBus().post( event );
    }
}
