/*
 * Keeps one WebSocket connection to the Twitch PubSub service, subscribes to a fixed set of
 * channel topics once it opens, and turns the JSON messages it receives into app state updates and
 * events posted on the shared event bus. The constructor connects and starts a keep-alive ping
 * timer; onOpen builds the topic names, stores the session and sends the listen request; onMessage
 * hands each text frame to dispatch, which routes topic messages to a handler chosen by topic.
 * When the connection ends through an error, a close or a bad-auth response, shutdown stops the
 * timers, closes the session, marks the instance killed and, unless auth failed or a newer
 * instance took over, posts one ReconnectEvent so a fresh instance can be created elsewhere.
 * Instances coordinate over the bus: a newly opened one posts its own id, and every other
 * registered instance closes itself.
 */
package app.twitch;

import app.twitch.event2.BitsEvent;
import app.twitch.event2.ChannelPointRedeemEvent;
import app.twitch.event2.ChatCommandEvent;
import app.twitch.event2.EmoteOnlyEvent;
import app.twitch.event2.FollowersOnlyEvent;
import app.twitch.event2.JsonPayload;
import app.twitch.event2.MessageText;
import app.twitch.event2.ReasonText;
import app.twitch.event2.ReconnectEvent;
import app.twitch.event2.SlowModeEvent;
import app.twitch.event2.SubEvent;
import app.twitch.event2.SubscribersOnlyEvent;
import app.core.controls.AppPaths;
import app.core.log.Logger;
import app.core.model4.StringMap;
import app.core.state.AppStates;
import app.core.state.StateSystem;
import app.core.utilities.Pref;
import app.util.EventBusHolder;
import app.util.Settings;
import app.util.TextUtils;

import com.google.common.eventbus.Subscribe;

import java.io.IOException;
import java.net.URI;
import java.util.Timer;
import java.util.TimerTask;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The container delivers open, message, error and close callbacks to the very object passed to
 * connectToServer, so each instance serves one connection; its timers cannot be rescheduled once
 * cancelled, so reconnecting needs a new instance.
 */
@ClientEndpoint
public class TwitchPubSub {

	private final boolean verbose = false;
	
	/**
	 * Assigned only in onOpen and cleared by onClose, shutdown and the ghost-kill handler; while
	 * it is null, sendMessage drops outgoing text without an error.
	 */
	private Session session = null;
	/**
	 * Once true, incoming messages are logged but not dispatched and sendMessage refuses to send;
	 * onOpen resets it to false.
	 */
	private boolean killed = false;
	
	/**
	 * A java.util.Timer starts its background thread when created and throws IllegalStateException
	 * on schedule after cancel, which is why both timers are cancelled on every exit path and
	 * never reused.
	 */
	private Timer pingTimer = new Timer();
	private Timer reconnectTimer = new Timer();	

	/**
	 * Sample frames in the exact shape the server sends: an outer object whose data.message is
	 * itself a JSON string that the handlers parse a second time. The topic is built from the
	 * broadcaster id at class initialization, so it matches the live subTopic only if that id is
	 * unchanged by the time onOpen runs. Any of these can be fed to dispatch through a JsonPayload
	 * event when dev tools are enabled.
	 */
	public static final String SAMPLE_SUB_GIFT = "{\"type\":\"MESSAGE\",\"data\":{\"topic\":\"channel-subscribe-events-v1."+TwitchApi.getBroadcasterId()+"\",\"message\":\"{\\\"benefit_end_month\\\":0,\\\"user_name\\\":\\\"maplefox21\\\",\\\"display_name\\\":\\\"Maple\\\",\\\"channel_name\\\":\\\"quietbrook\\\",\\\"user_id\\\":\\\"41819692\\\",\\\"channel_id\\\":\\\"603504122\\\",\\\"recipient_id\\\":\\\"29160791\\\",\\\"recipient_user_name\\\":\\\"pixelotter\\\",\\\"recipient_display_name\\\":\\\"pixelotter\\\",\\\"time\\\":\\\"2021-01-27T06:39:27.001579043Z\\\",\\\"sub_message\\\":{\\\"message\\\":\\\"\\\",\\\"emotes\\\":null},\\\"sub_plan\\\":\\\"1000\\\",\\\"sub_plan_name\\\":\\\"Channel Subscription (quietbrook)\\\",\\\"months\\\":1,\\\"context\\\":\\\"subgift\\\",\\\"is_gift\\\":true,\\\"multi_month_duration\\\":1}\"}}";
	public static final String SAMPLE_SUB = "{\"type\":\"MESSAGE\",\"data\":{\"topic\":\"channel-subscribe-events-v1."+TwitchApi.getBroadcasterId()+"\",\"message\":\"{\\\"benefit_end_month\\\":3,\\\"user_name\\\":\\\"stonewave44\\\",\\\"display_name\\\":\\\"Kit\\\",\\\"channel_name\\\":\\\"quietbrook\\\",\\\"user_id\\\":\\\"157223031\\\",\\\"channel_id\\\":\\\"603504122\\\",\\\"time\\\":\\\"2021-01-27T08:27:25.176741378Z\\\",\\\"sub_message\\\":{\\\"message\\\":\\\"\\\",\\\"emotes\\\":null},\\\"sub_plan\\\":\\\"1000\\\",\\\"sub_plan_name\\\":\\\"Channel Subscription (quietbrook)\\\",\\\"months\\\":0,\\\"cumulative_months\\\":1,\\\"context\\\":\\\"sub\\\",\\\"is_gift\\\":false,\\\"multi_month_duration\\\":0}\"}}";
	public static final String SAMPLE_ANON_SUB_GIFT = "{\"type\":\"MESSAGE\",\"data\":{\"topic\":\"channel-subscribe-events-v1."+TwitchApi.getBroadcasterId()+"\",\"message\":\"{\\\"benefit_end_month\\\":0,\\\"user_name\\\":\\\"cedarlamp9\\\",\\\"display_name\\\":\\\"Cedar\\\",\\\"channel_name\\\":\\\"quietbrook\\\",\\\"user_id\\\":\\\"280468270\\\",\\\"channel_id\\\":\\\"603504122\\\",\\\"recipient_id\\\":\\\"535760157\\\",\\\"recipient_user_name\\\":\\\"drowsyfern\\\",\\\"recipient_display_name\\\":\\\"DrowsyFern\\\",\\\"time\\\":\\\"2021-01-27T08:44:02.898516576Z\\\",\\\"sub_message\\\":{\\\"message\\\":\\\"\\\",\\\"emotes\\\":null},\\\"sub_plan\\\":\\\"2000\\\",\\\"sub_plan_name\\\":\\\"Channel Subscription (quietbrook)\\\",\\\"months\\\":1,\\\"context\\\":\\\"anonsubgift\\\",\\\"is_gift\\\":true,\\\"multi_month_duration\\\":1}\"}}";
	public static final String SAMPLE_RESUB_GIFT = "{\"type\":\"MESSAGE\",\"data\":{\"topic\":\"channel-subscribe-events-v1."+TwitchApi.getBroadcasterId()+"\",\"message\":\"{\\\"benefit_end_month\\\":0,\\\"user_name\\\":\\\"cedarlamp9\\\",\\\"display_name\\\":\\\"Lampy\\\",\\\"channel_name\\\":\\\"quietbrook\\\",\\\"user_id\\\":\\\"280468270\\\",\\\"channel_id\\\":\\\"603504122\\\",\\\"recipient_id\\\":\\\"535760157\\\",\\\"recipient_user_name\\\":\\\"drowsyfern\\\",\\\"recipient_display_name\\\":\\\"DrowsyFern\\\",\\\"time\\\":\\\"2021-01-27T08:44:02.898516576Z\\\",\\\"sub_message\\\":{\\\"message\\\":\\\"\\\",\\\"emotes\\\":null},\\\"sub_plan\\\":\\\"3000\\\",\\\"sub_plan_name\\\":\\\"Channel Subscription (quietbrook)\\\",\\\"months\\\":1,\\\"context\\\":\\\"resub\\\",\\\"is_gift\\\":true,\\\"multi_month_duration\\\":1}\"}}";
	public static final String SAMPLE_SUB_GIFT_ALT = "{\"type\":\"MESSAGE\",\"data\":{\"topic\":\"channel-subscribe-events-v1."+TwitchApi.getBroadcasterId()+"\",\"message\":\"{\\\"benefit_end_month\\\":0,\\\"user_name\\\":\\\"bluekestrel7\\\",\\\"display_name\\\":\\\"bluekestrel7\\\",\\\"channel_name\\\":\\\"sunnymoth\\\",\\\"user_id\\\":\\\"508711451\\\",\\\"channel_id\\\":\\\"164328627\\\",\\\"recipient_id\\\":\\\"103367197\\\",\\\"recipient_user_name\\\":\\\"brightpebble\\\",\\\"recipient_display_name\\\":\\\"brightpebble\\\",\\\"time\\\":\\\"2021-04-22T03:09:44.485434982Z\\\",\\\"sub_message\\\":{\\\"message\\\":\\\"\\\",\\\"emotes\\\":null},\\\"sub_plan\\\":\\\"1000\\\",\\\"sub_plan_name\\\":\\\"Channel Subscription (sunnymoth)\\\",\\\"months\\\":1,\\\"context\\\":\\\"subgift\\\",\\\"is_gift\\\":true,\\\"multi_month_duration\\\":1}\"}}";
	/**
	 * Three levels of encoding: the outer message string holds an object whose data field is yet
	 * another JSON string, and the same content again as the parsed data_object, which is the form
	 * handleWhisper reads.
	 */
	public static final String SAMPLE_WHISPER = "{\"type\":\"MESSAGE\",\"data\":{\"topic\":\"whispers."+TwitchApi.getBroadcasterId()+"\",\"message\":\"{\\\"type\\\":\\\"whisper_received\\\",\\\"data\\\":\\\"{\\\\\\\"message_id\\\\\\\":\\\\\\\"8908bcbc-a833-42ff-b003-c98ea49b7f5e\\\\\\\",\\\\\\\"id\\\\\\\":10,\\\\\\\"thread_id\\\\\\\":\\\\\\\"108665100_426343701\\\\\\\",\\\\\\\"body\\\\\\\":\\\\\\\"hey\\\\\\\",\\\\\\\"sent_ts\\\\\\\":1628273296,\\\\\\\"from_id\\\\\\\":426343701,\\\\\\\"tags\\\\\\\":{\\\\\\\"login\\\\\\\":\\\\\\\"deck_helper\\\\\\\",\\\\\\\"display_name\\\\\\\":\\\\\\\"Deck_Helper\\\\\\\",\\\\\\\"color\\\\\\\":\\\\\\\"\\\\\\\",\\\\\\\"emotes\\\\\\\":[],\\\\\\\"badges\\\\\\\":[]},\\\\\\\"recipient\\\\\\\":{\\\\\\\"id\\\\\\\":108665100,\\\\\\\"username\\\\\\\":\\\\\\\"deckhelperdev\\\\\\\",\\\\\\\"display_name\\\\\\\":\\\\\\\"DeckHelperDev\\\\\\\",\\\\\\\"color\\\\\\\":\\\\\\\"\\\\\\\"},\\\\\\\"nonce\\\\\\\":\\\\\\\"6c3597652adc02a26779f84f9d72340e\\\\\\\"}\\\",\\\"data_object\\\":{\\\"message_id\\\":\\\"8908bcbc-a833-42ff-b003-c98ea49b7f5e\\\",\\\"id\\\":10,\\\"thread_id\\\":\\\"108665100_426343701\\\",\\\"body\\\":\\\"hey\\\",\\\"sent_ts\\\":1628273296,\\\"from_id\\\":426343701,\\\"tags\\\":{\\\"login\\\":\\\"deck_helper\\\",\\\"display_name\\\":\\\"Deck_Helper\\\",\\\"color\\\":\\\"\\\",\\\"emotes\\\":[],\\\"badges\\\":[]},\\\"recipient\\\":{\\\"id\\\":108665100,\\\"username\\\":\\\"deckhelperdev\\\",\\\"display_name\\\":\\\"DeckHelperDev\\\",\\\"color\\\":\\\"\\\"},\\\"nonce\\\":\\\"6c3597652adc02a26779f84f9d72340e\\\"}}\"}}";
	/**
	 * Has user_name null and is_anonymous true, so handleBits reports the name Anonymous, amount
	 * 5, total 214 and the anonymous flag 1.
	 */
	public static final String SAMPLE_BITS = "{\"type\":\"MESSAGE\",\"data\":{\"topic\":\"channel-bits-events-v2."+TwitchApi.getBroadcasterId()+"\",\"message\":\"{\\\"data\\\":{\\\"user_name\\\":null,\\\"channel_name\\\":\\\"sunnymoth\\\",\\\"user_id\\\":null,\\\"channel_id\\\":\\\"164328627\\\",\\\"time\\\":\\\"2021-10-28T13:43:10.804096212Z\\\",\\\"chat_message\\\":\\\"Anon5\\\",\\\"bits_used\\\":5,\\\"total_bits_used\\\":214,\\\"is_anonymous\\\":true,\\\"context\\\":\\\"cheer\\\",\\\"badge_entitlement\\\":null},\\\"version\\\":\\\"1.0\\\",\\\"message_type\\\":\\\"bits_event\\\",\\\"message_id\\\":\\\"f3d40d58-60ef-55c6-b217-0c0bd98b2cdc\\\"}\"}}";
	/**
	 * Has no user_input key, so handleChannelPoints stores an empty last message and an empty
	 * input variable, and reports a cost of 100.
	 */
	public static final String SAMPLE_REDEEM_HEADPATS = "{\"type\":\"MESSAGE\",\"data\":{\"topic\":\"channel-points-channel-v1."+TwitchApi.getBroadcasterId()+"\",\"message\":\"{\\\"type\\\":\\\"reward-redeemed\\\",\\\"data\\\":{\\\"timestamp\\\":\\\"2022-01-04T20:09:30.757386945Z\\\",\\\"redemption\\\":{\\\"id\\\":\\\"6c2f330d-42d4-4133-9976-3c928c5dee0a\\\",\\\"user\\\":{\\\"id\\\":\\\"29341446\\\",\\\"login\\\":\\\"grainowl\\\",\\\"display_name\\\":\\\"Grainowl\\\"},\\\"channel_id\\\":\\\"29341446\\\",\\\"redeemed_at\\\":\\\"2022-01-04T20:09:30.757386945Z\\\",\\\"reward\\\":{\\\"id\\\":\\\"fc3a7903-94c4-44c9-bbb7-c51e5b92080d\\\",\\\"channel_id\\\":\\\"29341446\\\",\\\"title\\\":\\\"Headpats\\\",\\\"prompt\\\":\\\"Gib me head pats plz!\\\",\\\"cost\\\":100,\\\"is_user_input_required\\\":false,\\\"is_sub_only\\\":false,\\\"image\\\":null,\\\"default_image\\\":{\\\"url_1x\\\":\\\"https://static-cdn.jtvnw.net/custom-reward-images/default-1.png\\\",\\\"url_2x\\\":\\\"https://static-cdn.jtvnw.net/custom-reward-images/default-2.png\\\",\\\"url_4x\\\":\\\"https://static-cdn.jtvnw.net/custom-reward-images/default-4.png\\\"},\\\"background_color\\\":\\\"#1F69FF\\\",\\\"is_enabled\\\":true,\\\"is_paused\\\":false,\\\"is_in_stock\\\":false,\\\"max_per_stream\\\":{\\\"is_enabled\\\":false,\\\"max_per_stream\\\":0},\\\"should_redemptions_skip_request_queue\\\":false,\\\"template_id\\\":null,\\\"updated_for_indicator_at\\\":\\\"2021-12-21T20:15:07.818481896Z\\\",\\\"max_per_user_per_stream\\\":{\\\"is_enabled\\\":false,\\\"max_per_user_per_stream\\\":0},\\\"global_cooldown\\\":{\\\"is_enabled\\\":true,\\\"global_cooldown_seconds\\\":60},\\\"redemptions_redeemed_current_stream\\\":null,\\\"cooldown_expires_at\\\":\\\"2022-01-04T20:10:30Z\\\"},\\\"status\\\":\\\"UNFULFILLED\\\"}}}\"}}";
	/**
	 * An instance field rather than a static one; its inner type is thread, not whisper_received,
	 * so handleWhisper only logs that it skipped it.
	 */
	private final String THREAD_SAMPLE = "{\"type\":\"MESSAGE\",\"data\":{\"topic\":\"whispers."+TwitchApi.getBroadcasterId()+"\",\"message\":\"{\\\"type\\\":\\\"thread\\\",\\\"data\\\":\\\"{\\\\\\\"id\\\\\\\":\\\\\\\"42559744_210604653\\\\\\\",\\\\\\\"last_read\\\\\\\":29600,\\\\\\\"archived\\\\\\\":false,\\\\\\\"muted\\\\\\\":false,\\\\\\\"spam_info\\\\\\\":{\\\\\\\"likelihood\\\\\\\":\\\\\\\"low\\\\\\\",\\\\\\\"last_marked_not_spam\\\\\\\":0},\\\\\\\"whitelisted_until\\\\\\\":\\\\\\\"2022-04-09T14:38:04Z\\\\\\\"}\\\",\\\"data_object\\\":{\\\"id\\\":\\\"42559744_210604653\\\",\\\"last_read\\\":29600,\\\"archived\\\":false,\\\"muted\\\":false,\\\"spam_info\\\":{\\\"likelihood\\\":\\\"low\\\",\\\"last_marked_not_spam\\\":0},\\\"whitelisted_until\\\":\\\"2022-04-09T14:38:04Z\\\"}}\"}}";
	/**
	 * Routed to handleFollow, which produces no state change and no event.
	 */
	private final String FOLLOW_SAMPLE = "{\"type\":\"MESSAGE\",\"data\":{\"topic\":\"following."+TwitchApi.getBroadcasterId()+"\",\"message\":\"{\\\"display_name\\\":\\\"RiverNook\\\",\\\"username\\\":\\\"rivernook\\\",\\\"user_id\\\":\\\"120472046\\\"}\"}}";
	public static final String SAMPLE_REDEEM_CHOCOBO = "{\"type\":\"MESSAGE\",\"data\":{\"topic\":\"channel-points-channel-v1."+TwitchApi.getBroadcasterId()+"\",\"message\":\"{\\\"type\\\":\\\"reward-redeemed\\\",\\\"data\\\":{\\\"timestamp\\\":\\\"2022-05-01T10:00:12.989196044Z\\\",\\\"redemption\\\":{\\\"id\\\":\\\"45c44387-e281-47c3-b334-15ebc7c1d619\\\",\\\"user\\\":{\\\"id\\\":\\\"93159740\\\",\\\"login\\\":\\\"quickrunlab\\\",\\\"display_name\\\":\\\"QuickRunLab\\\"},\\\"channel_id\\\":\\\"93159740\\\",\\\"redeemed_at\\\":\\\"2022-05-01T10:00:12.989196044Z\\\",\\\"reward\\\":{\\\"id\\\":\\\"ffb8001b-505f-4aec-ab62-08f1b7874717\\\",\\\"channel_id\\\":\\\"93159740\\\",\\\"title\\\":\\\"Chocobo Rush!\\\",\\\"prompt\\\":\\\"\\\",\\\"cost\\\":500,\\\"is_user_input_required\\\":false,\\\"is_sub_only\\\":false,\\\"image\\\":null,\\\"default_image\\\":{\\\"url_1x\\\":\\\"https://static-cdn.jtvnw.net/custom-reward-images/default-1.png\\\",\\\"url_2x\\\":\\\"https://static-cdn.jtvnw.net/custom-reward-images/default-2.png\\\",\\\"url_4x\\\":\\\"https://static-cdn.jtvnw.net/custom-reward-images/default-4.png\\\"},\\\"background_color\\\":\\\"#0013A3\\\",\\\"is_enabled\\\":true,\\\"is_paused\\\":false,\\\"is_in_stock\\\":false,\\\"max_per_stream\\\":{\\\"is_enabled\\\":false,\\\"max_per_stream\\\":0},\\\"should_redemptions_skip_request_queue\\\":false,\\\"template_id\\\":null,\\\"updated_for_indicator_at\\\":\\\"2021-08-10T15:39:07.882032249Z\\\",\\\"max_per_user_per_stream\\\":{\\\"is_enabled\\\":false,\\\"max_per_user_per_stream\\\":0},\\\"global_cooldown\\\":{\\\"is_enabled\\\":true,\\\"global_cooldown_seconds\\\":180},\\\"redemptions_redeemed_current_stream\\\":null,\\\"cooldown_expires_at\\\":\\\"2022-05-01T10:03:12Z\\\"},\\\"status\\\":\\\"UNFULFILLED\\\"}}}\"}}";
	/**
	 * Unlike the other redeem samples, the reward carries a custom image object; the handler reads
	 * only title, cost and user fields, so the extra data is ignored.
	 */
	public static final String SAMPLE_REDEEM_EVENTS = "{\"type\":\"MESSAGE\",\"data\":{\"topic\":\"channel-points-channel-v1."+TwitchApi.getBroadcasterId()+"\",\"message\":\"{\\\"type\\\":\\\"reward-redeemed\\\",\\\"data\\\":{\\\"timestamp\\\":\\\"2024-01-13T13:22:08.348798984Z\\\",\\\"redemption\\\":{\\\"id\\\":\\\"6d5a7c85-942c-4b7e-9229-2d6f3cec4e78\\\",\\\"user\\\":{\\\"id\\\":\\\"199936908\\\",\\\"login\\\":\\\"eventbeacon\\\",\\\"display_name\\\":\\\"EventBeacon\\\"},\\\"channel_id\\\":\\\"199936908\\\",\\\"redeemed_at\\\":\\\"2024-01-13T13:22:08.348798984Z\\\",\\\"reward\\\":{\\\"id\\\":\\\"98ce7ae2-e4c5-4fad-b667-17217964a78d\\\",\\\"channel_id\\\":\\\"199936908\\\",\\\"title\\\":\\\"Nextevents\\\",\\\"prompt\\\":\\\"Flyer for Upcoming Events\\\",\\\"cost\\\":10,\\\"is_user_input_required\\\":false,\\\"is_sub_only\\\":false,\\\"image\\\":{\\\"url_1x\\\":\\\"https://static-cdn.jtvnw.net/custom-reward-images/199936908/98ce7ae2-e4c5-4fad-b667-17217964a78d/c6de3611-ae97-4a53-adbb-bc64fcb4effc/custom-1.png\\\",\\\"url_2x\\\":\\\"https://static-cdn.jtvnw.net/custom-reward-images/199936908/98ce7ae2-e4c5-4fad-b667-17217964a78d/c6de3611-ae97-4a53-adbb-bc64fcb4effc/custom-2.png\\\",\\\"url_4x\\\":\\\"https://static-cdn.jtvnw.net/custom-reward-images/199936908/98ce7ae2-e4c5-4fad-b667-17217964a78d/c6de3611-ae97-4a53-adbb-bc64fcb4effc/custom-4.png\\\"},\\\"default_image\\\":{\\\"url_1x\\\":\\\"https://static-cdn.jtvnw.net/custom-reward-images/default-1.png\\\",\\\"url_2x\\\":\\\"https://static-cdn.jtvnw.net/custom-reward-images/default-2.png\\\",\\\"url_4x\\\":\\\"https://static-cdn.jtvnw.net/custom-reward-images/default-4.png\\\"},\\\"background_color\\\":\\\"#A314CA\\\",\\\"is_enabled\\\":true,\\\"is_paused\\\":false,\\\"is_in_stock\\\":false,\\\"max_per_stream\\\":{\\\"is_enabled\\\":false,\\\"max_per_stream\\\":0},\\\"should_redemptions_skip_request_queue\\\":false,\\\"template_id\\\":null,\\\"updated_for_indicator_at\\\":\\\"2024-01-13T11:08:04.821526395Z\\\",\\\"max_per_user_per_stream\\\":{\\\"is_enabled\\\":false,\\\"max_per_user_per_stream\\\":0},\\\"global_cooldown\\\":{\\\"is_enabled\\\":true,\\\"global_cooldown_seconds\\\":60},\\\"redemptions_redeemed_current_stream\\\":null,\\\"cooldown_expires_at\\\":\\\"2024-01-13T13:23:08Z\\\"},\\\"status\\\":\\\"UNFULFILLED\\\"}}}\"}}";
	
	// Unique identification of THIS instance
	private String serverId = AppPaths.randomId();
	
	// Interval between pings in milliseconds
    private static final int PING_INTERVAL = Settings.getInstance().getInt("twitch_ping_interval", 60000);

	// Topics for bits, subs, channel points, moderator actions, follows, whispers and predictions
	private String moderatorTopic = "";
	/**
	 * Every topic string stays empty until onOpen fills it, and routeTopic compares against these
	 * fields, so topics are only recognised after the connection has opened.
	 */
	private String subTopic = "";
	private String pointsTopic = "";
	private String bitsTopic = "";
	private String followTopic = "";
	private String whisperTopic = "";
	/**
	 * Included in the listen request, but routeTopic has no branch for it, so prediction messages
	 * reach no handler and are dropped.
	 */
	private String predictionsTopic = "";

	/**
	 * Set by a bad-auth response or by a ghost kill; while true, shutdown does not post a
	 * ReconnectEvent, so a dead token or a superseded instance does not start a reconnect loop.
	 */
	private boolean authFailed = false;

	/**
	 * compareAndSet makes shutdown post at most one ReconnectEvent per instance, even though it
	 * can run several times, for example from onError and again from onClose after
	 * session.close().
	 */
	private final AtomicBoolean reconnectPosted = new AtomicBoolean(false);
	
	/**
	 * Connects to the PubSub endpoint. A connect that fails with an Exception stops both timers
	 * and is passed on to the caller as a DeploymentException; an Error is logged and swallowed,
	 * so the object can be built with no session. Even then the ping timer is started and the
	 * instance is registered on the bus. Sends are skipped while session is null.
	 */
	public TwitchPubSub(String src) throws DeploymentException {

		Logger.getInstance().logInfo("Twitch", "Start Twitch PubSub with: "+src);
		try {
			
			// Obtains a container from whatever javax.websocket implementation is on the
			// classpath; connectToServer below uses it to open the session that later reaches
			// onOpen.
			WebSocketContainer container = ContainerProvider.getWebSocketContainer();
			
			// 5 minutes timeout...
			container.setDefaultMaxSessionIdleTimeout(300_000);
			
			// Try to connect
			container.connectToServer(this, new URI("wss://pubsub-edge.twitch.tv"));
			
		} catch (DeploymentException t) {

			// DeploymentException is caught first because it is a subclass of Exception; it is
			// rethrown unchanged after the timers are cancelled, so no ping thread outlives a
			// failed connect.
			Logger.getInstance().logError("Twitch", "Connecting Twitch PubSub WebSocket: "+t.getMessage());
			pingTimer.cancel();
			reconnectTimer.cancel();
			throw t;
			
		} catch (java.lang.Exception t) {

			// Any other Exception, such as an IOException from connectToServer, is wrapped so the
			// caller only has to handle DeploymentException.
			Logger.getInstance().logError("Twitch", "Twitch PubSub WebSocket execption error: "+t.getMessage());
			pingTimer.cancel();
			reconnectTimer.cancel();
			throw new DeploymentException(t.getMessage(), t);
			
		} catch (java.lang.Error t) {

			// The return below is skipped for an Error, so construction continues to the ping
			// scheduling and bus registration.
			Logger.getInstance().logError("Twitch", "Twitch PubSub WebSocket error: "+t.getMessage());
		}

		// Start a ping task to keep the connection alive
		pingTimer.schedule(new TimerTask() {
            public void run() {

        		// Goes through sendMessage, so pings stop being sent once the instance is killed
        		// even if the timer is still alive, and are dropped while session is null.
        		sendMessage("{ \"type\": \"PING\" }");
            }
        }, 1000, PING_INTERVAL);
		
		// Registration lets this instance receive ReasonText ghost-kill notices and JsonPayload
		// debug messages; shutdown removes it again.
		EventBusHolder.getBus().register(this);
	}

	@OnOpen
	public void onOpen(Session userSession) {

		Logger.getInstance().logInfo("Twitch", "Twitch PubSub connection opened...");

		// The moderator topic is keyed by the channel id, while every other topic uses the
		// broadcaster id.
		moderatorTopic = "chat_moderator_actions."+TwitchApi.getChannelId();
		subTopic = "channel-subscribe-events-v1." + TwitchApi.getBroadcasterId();
		pointsTopic = "channel-points-channel-v1." + TwitchApi.getBroadcasterId();
		bitsTopic = "channel-bits-events-v2." + TwitchApi.getBroadcasterId();
		followTopic = "following." + TwitchApi.getBroadcasterId();
		whisperTopic = "whispers." + TwitchApi.getBroadcasterId();
		predictionsTopic = "predictions-channel-v1." + TwitchApi.getBroadcasterId();

		// Must be set before the listen request below, otherwise sendMessage would drop it because
		// session is null.
		session = userSession;
		// Cleared before sending, since sendMessage refuses to send anything while killed is true.
		killed = false;

		// Start listening to all needed topics
		sendMessage(TwitchApi.buildListenMessage(new String[]{moderatorTopic, pointsTopic, subTopic, bitsTopic, followTopic, whisperTopic, predictionsTopic}).toString());
		
		// Kill any other server instances (reconnections)
		EventBusHolder.getBus().post(new ReasonText(this.serverId));
		
		// Make sure we cache all the "chat" settings needed
		TwitchApi.fetchChatSettings();
	}

	@OnError
	public void onError(Session session, Throwable t) {
		
		// Any transport error ends this instance through shutdown, which posts a ReconnectEvent if
		// none was posted yet and auth has not failed.
		Logger.getInstance().logInfo("Twitch", "Twitch PubSub error: "+t.getMessage());
		shutdown();
	}
	
	@OnClose
	public void onClose(Session session, CloseReason closeReason) {
		
		Logger.getInstance().logInfo("Twitch", "Twitch PubSub closing (code)   : "+String.valueOf(closeReason.getCloseCode()));
		Logger.getInstance().logInfo("Twitch", "Twitch PubSub closing (reason) : "+closeReason.getReasonPhrase());

		// Each cancel is wrapped separately so a failure on the first timer does not prevent
		// cancelling the second; shutdown cancels them again, which has no further effect.
		try {
			pingTimer.cancel();
		} catch (Exception pt) {		
		}
		
		try {
			reconnectTimer.cancel();
		} catch (Exception pt) {		
		}
		
		// Cleared before shutdown so that shutdown does not try to close a session that is already
		// closing.
		this.session = null;
		killed = true;
		
		shutdown();
	}
	
	@OnMessage
	public void onMessage(String message) {

		// Log ping/pong separately
		if (message.contains("{ \"type\": \"PONG\" }")) {
			
			Logger.getInstance().logInfo("Twitch", "Twitch PubSub PING PONG");
			
		} else {
			
			Logger.getInstance().logInfo("Twitch", "Twitch PubSub return message: "+TextUtils.indentLines(message, 0, 72 + 2));
		}
		
		// No processing require of message because
		// this server is killed
		if (killed) {
			// Logging above still happens for a killed instance; only state updates and events are
			// suppressed.
			return;
		}

		dispatch(message);
	}
	
	/**
	 * Parses the raw frame and acts on its top-level type: MESSAGE and reward-redeemed go to
	 * routeTopic, RESPONSE reports listen errors, RECONNECT starts a reconnection, PONG and
	 * unknown types are ignored. A frame that is not a JSON object makes the JSONObject
	 * constructor throw out of this method, and a frame without a type is ignored.
	 */
	private void dispatch(String message) {

		JSONObject rootObject = new JSONObject(message);
		if (rootObject.has("type")) {
			
			String type = rootObject.getString("type");
			switch (type) {
				
				case "MESSAGE":
					// getJSONObject throws JSONException when data is missing, so this path never
					// passes null to routeTopic.
					routeTopic(rootObject.getJSONObject("data"));
					break;
					
				case "reward-redeemed":
					routeTopic(rootObject.getJSONObject("data"));
					break;
					
				// Only responses that carry an error key are examined; an empty error string
				// counts as success and marks the scope warning as shown.
				case "RESPONSE": {
					if (rootObject.has("error")) {
						
						String error = rootObject.getString("error");
						if (!error.isEmpty()) {
							if (error.equalsIgnoreCase("ERR_BADAUTH")) {
								
								TwitchApi.sendAuthFailedNotification();
								
								// Cannot function ... terminate...
								authFailed = true;
								// authFailed is set before shutdown so that shutdown skips the
								// ReconnectEvent; a bad token would only fail again on reconnect.
								shutdown();
								
							} else  {
								
								Logger.getInstance().logError("Twitch", "General Twitch error: "+error);
							}
							
						} else {
							
							// Response without error
							TwitchApi.markScopeWarningShown();
						}
					}
					break;
				}
					
				case "PONG":
					break;
					
				case "RECONNECT":
					Logger.getInstance().logError("Twitch", "Twitch API requested to break connection and reconnect. Starting reconnection protocols...");
					// No instance uses -999 as its server id in normal operation, so every
					// registered instance, this one included, handles this as a ghost kill and
					// closes without posting a reconnect; the explicit ReconnectEvent below is
					// then the only one posted.
					EventBusHolder.getBus().post(new ReasonText("-999"));
					EventBusHolder.getBus().post(new MessageText("-999"));
					EventBusHolder.getBus().post(new ReconnectEvent());
					break;
			}
		}
	}
	
	/**
	 * Matches the topic case-insensitively against the fields set in onOpen and calls the matching
	 * handler; the first match wins, and a topic that matches nothing, such as predictions, is
	 * silently dropped.
	 */
	private void routeTopic(JSONObject data) {
		
		if (data != null) {
		
			if (data.has("topic")) {
				
				String topic = data.getString("topic");
				// The branch order matters only if two topic fields were equal, which the distinct
				// prefixes rule out once onOpen has run.
				if (topic.equalsIgnoreCase(subTopic)) {
					
					handleSub(data);
					
				} else if (topic.equalsIgnoreCase(moderatorTopic)) {
					
					handleModeration(data);
					
				} else if (topic.equalsIgnoreCase(pointsTopic)) {
					
					handleChannelPoints(data);
					
				} else if (topic.equalsIgnoreCase(bitsTopic)) {
					
					handleBits(data);
					
				} else if (topic.equalsIgnoreCase(followTopic)) {

					handleFollow(data);
					
				} else if (topic.equalsIgnoreCase(whisperTopic)) {

					handleWhisper(data);
				}
				
			} else {

				// Data without a topic is handled as a channel point redemption
				handleChannelPoints(data);
			}
			
		} else {

			Logger.getInstance().logError("Twitch", "Twitch pubsub data corrupt...");		
		}
	}
	
	/**
	 * Reads the already-parsed data_object copy instead of parsing the inner data string again.
	 * Display name, login and body are all read before any state is changed, so a message missing
	 * one of them throws JSONException, is logged below, and leaves the whisper states untouched.
	 */
	private void handleWhisper(JSONObject data) {

		try {

			String msg = data.getString("message");
			JSONObject root = new JSONObject(msg);
			// optString with a default returns an empty string when type is absent, so such a
			// message falls to the logging branch instead of throwing.
			String type = root.optString("type", "");
			
			if (type.equalsIgnoreCase("whisper_received")) {
				
				String name = root.getJSONObject("data_object").getJSONObject("tags").getString("display_name");
				String userName = root.getJSONObject("data_object").getJSONObject("tags").getString("login"); 
				
				String message = root.getJSONObject("data_object").getString("body");
				
				// Update states!
				StateSystem.getInstance().setState(AppStates.lastWhisperName.id, name);
				StateSystem.getInstance().setState(AppStates.lastWhisperMessage.id, message);
				
				StringMap vars = new StringMap();
				vars.put(ObservableStates.whisperUserName.key, userName);
				vars.put(ObservableStates.whisperDisplayName.key, name);
				vars.put(ObservableStates.whisperMessage.key, message);
	
				// Posted as a chat command with the display name as sender and the whisper body as
				// text, so whispers are handled by the same listeners as chat commands.
				ChatCommandEvent event = new ChatCommandEvent(name, message);
				event.setInfo(vars);
				EventBusHolder.getBus().post(event);
				
			} else {

				Logger.getInstance().logInfo("Twitch", "Whisper message received that does not follow documentation. Did not process the message.");
			}
			
		} catch (JSONException e) {
			
			Logger.getInstance().logError("Twitch", "Received whisper message but could not parse the message.");
			Logger.getInstance().logError("Twitch", "Issue: "+e.getMessage());
		}		
	}
	
	private void handleFollow(JSONObject data) {
		// Follow events are not processed
	}

	/**
	 * Parses the inner message string and reads data.redemption, then updates the last-redeemer
	 * states and posts a ChannelPointRedeemEvent. Missing keys throw JSONException and other
	 * failures are caught as Exception or Error, so nothing escapes into dispatch and no event is
	 * posted for a broken message.
	 */
	private void handleChannelPoints(JSONObject data) {

		try {
			
			String msg = data.getString("message");
			
			JSONObject root = new JSONObject(msg);
			// A top-level reward-redeemed frame without a topic also lands here, so it must carry
			// the same message string with data.redemption inside.
			JSONObject redemeption = root.getJSONObject("data").getJSONObject("redemption");
			String name = redemeption.getJSONObject("user").getString("display_name");
			
			// Trimmed before use, so a title with surrounding spaces still matches listeners keyed
			// on the clean name; the same trimmed value is the event's reward name and the
			// rewardName variable.
			String rewardName = redemeption.getJSONObject("reward").getString("title").trim();

			// Update state
			StateSystem.getInstance().setState(AppStates.lastChannelPointsPerson.id, name);
			
			// Store the user input, if any, in a state
			if (redemeption.has("user_input")) {
				
				String userInput = redemeption.getString("user_input");
				StateSystem.getInstance().setState(AppStates.lastChannelPointsMessage.id, userInput);
				
			} else {
				
				// Resetting to an empty string keeps the previous redeemer's input from appearing
				// alongside a reward that asks for none.
				StateSystem.getInstance().setState(AppStates.lastChannelPointsMessage.id, "");
			}

			StringMap vars = new StringMap();
			
			if (redemeption.has("user")) {
				JSONObject tagObject = redemeption.getJSONObject("user");
				vars.put(ObservableStates.redeemUserName.key, tagObject.optString("login"));
				vars.put(ObservableStates.redeemDisplayName.key, tagObject.optString("display_name"));
			}
			
			if (redemeption.has("reward")) {
				JSONObject rewardObject = redemeption.getJSONObject("reward");
				vars.put(ObservableStates.rewardTitle.key, rewardObject.optString("title"));
				// A reward without a cost reports -1, turned into the string -1 because every
				// value in the variable map is text.
				vars.put(ObservableStates.rewardCost.key, ""+rewardObject.optInt("cost", -1));
			}
			
			// optString returns an empty string when user_input is absent, matching the empty
			// state set above.
			vars.put(ObservableStates.redeemUserInput.key, redemeption.optString("user_input"));
			vars.put(ObservableStates.rewardName.key, rewardName);

			ChannelPointRedeemEvent event = new ChannelPointRedeemEvent(name, rewardName);
			// The label names the trigger that listeners use to tell this event apart from others
			// of the same class.
			event.setLabel("ON_TWITCH_CHANNEL_POINT_REDEEM_EVENT");
			event.setInfo(vars);
			
			EventBusHolder.getBus().post(event);
			
		} catch (JSONException e) {
			
			Logger.getInstance().logError("Twitch", "Received channel points redemption but could not parse the message.");
			Logger.getInstance().logError("Twitch", "Issue: "+e.getMessage());
			
		} catch (Exception e) {

			// Runtime failures such as a missing state entry are logged here instead of
			// propagating into dispatch and the WebSocket callback.
			Logger.getInstance().logError("Twitch", "Received channel points redemption crash (exception).");
			Logger.getInstance().logError("Twitch", "Issue: "+e.getMessage());
			
		} catch (Error e) {

			Logger.getInstance().logError("Twitch", "Received channel points redemption crash (error).");
			Logger.getInstance().logError("Twitch", "Issue: "+e.getMessage());
		}
	}
	
	/**
	 * Reads the inner data object, updates the bits states and posts a BitsEvent with the sender
	 * name and amount. A missing bits_used throws JSONException, caught below, so no state is
	 * changed and no event is posted.
	 */
	private void handleBits(JSONObject data) {

		try {
			
			String msg = data.getString("message");
			
			JSONObject root = new JSONObject(msg);
			JSONObject dataObject = root.getJSONObject("data");
			// org.json's optString also returns the default for an explicit JSON null, so an
			// anonymous cheer with user_name null is reported as Anonymous.
			String name = dataObject.optString("user_name", "Anonymous");

			int bits = dataObject.getInt("bits_used");

			// Store the chat message, if any, in a state
			if (!dataObject.isNull("chat_message")) {
				// The chat message state changes only for a non-null, non-blank value, so a cheer
				// without text keeps the previous message, unlike channel points, which clear
				// theirs.
				String chatMessage = dataObject.optString("chat_message", "");
				if (!chatMessage.isBlank()) {
					StateSystem.getInstance().setState(AppStates.lastBitsMessage.id, chatMessage);
				}
			}

			// Store the context, if any, in a state
			if (!dataObject.isNull("context")) {
				String context = dataObject.optString("context", "");
				if (!context.isBlank()) {
					StateSystem.getInstance().setState(AppStates.lastBitsContext.id, context);
				}
			}

			StringMap vars = new StringMap();
			vars.put(ObservableStates.bitsUserName.key, name);
			vars.put(ObservableStates.bitsAmount.key, ""+bits);
			// Falls back to the current amount when total_bits_used is absent; the bits sample
			// yields amount 5 and total 214.
			vars.put(ObservableStates.bitsTotal.key, ""+dataObject.optInt("total_bits_used", bits));
			vars.put(ObservableStates.bitsMessage.key, dataObject.optString("chat_message", ""));
			vars.put(ObservableStates.bitsContext.key, dataObject.optString("context", ""));
			// Booleans are stored as 1 or 0 because the variable map holds only strings.
			vars.put(ObservableStates.bitsAnonymous.key, dataObject.optBoolean("is_anonymous", false) ? "1" : "0");

			// Update states!
			StateSystem.getInstance().setState(AppStates.lastBitsPerson.id, name);
			StateSystem.getInstance().setState(AppStates.lastBitsAmount.id, ""+bits);

			BitsEvent event = new BitsEvent(name, bits);
			event.setInfo(vars);
			event.setLabel("ON_TWITCH_BITS_EVENT");

			EventBusHolder.getBus().post(event);
			
		} catch (JSONException e) {
			
			Logger.getInstance().logError("Twitch", "Received channel points redemption but could not parse the message.");
			Logger.getInstance().logError("Twitch", "Issue: "+e.getMessage());
		}
	}
	
	/**
	 * Parses the inner message and maps on/off moderation actions to a state set to On or Off plus
	 * an event carrying true or false. A JSONException from a malformed message is not caught here
	 * and leaves routeTopic.
	 */
	private void handleModeration(JSONObject data) {
		
		if (data.has("message")) {
			
			String msg = data.getString("message");
			
			JSONObject root = new JSONObject(msg);
			// optJSONObject returns null for a missing data object, which skips the action switch
			// but still reaches the print at the end.
			JSONObject dataObject = root.optJSONObject("data");
			
			if (dataObject != null) {
				
				// optString yields an empty string when no action is present, which matches no
				// case, so unknown or missing actions change nothing.
				String moderationAction = dataObject.optString("moderation_action");
	
				switch (moderationAction) {
					
					case "followersoff" :
						
						StateSystem.getInstance().setState(ObservableStates.followersOnlyMode.id, "Off");
						EventBusHolder.getBus().post(new SubscribersOnlyEvent(false));
						break;
						
					case "followers":
						
						// The follower duration defaults to a dash and takes the first args entry
						// when the array is present and non-empty.
						String followDuration = "-"; 
						if (dataObject.has("args")) {
							
							JSONArray followArray = dataObject.getJSONArray("args");
							if (followArray != null && followArray.length() > 0) {
								
								followDuration = followArray.getString(0);
							}
						}
						
						StateSystem.getInstance().setState(ObservableStates.followersOnlyMode.id, "On");
						EventBusHolder.getBus().post(new SubscribersOnlyEvent(true));
						break;
						
					case "emoteonlyoff":
						
						StateSystem.getInstance().setState(ObservableStates.emoteOnlyMode.id, "Off");
						EventBusHolder.getBus().post(new FollowersOnlyEvent(false));
						break;
						
					case "emoteonly":

						StateSystem.getInstance().setState(ObservableStates.emoteOnlyMode.id, "On");
						EventBusHolder.getBus().post(new FollowersOnlyEvent(true));
						break;
						
					case "r9kbetaoff":
						
						StateSystem.getInstance().setState(ObservableStates.uniqueChatMode.id, "Off");
						EventBusHolder.getBus().post(new EmoteOnlyEvent(false));
						break;
						
					case "r9kbeta":
	
						StateSystem.getInstance().setState(ObservableStates.uniqueChatMode.id, "On");
						EventBusHolder.getBus().post(new EmoteOnlyEvent(true));
						break;
						
					case "slowoff":
						
						StateSystem.getInstance().setState(ObservableStates.slowMode.id, "Off");
						EventBusHolder.getBus().post(new SlowModeEvent(false));
						break;
						
					case "slow":

						StateSystem.getInstance().setState(ObservableStates.slowMode.id, "On");
						EventBusHolder.getBus().post(new SlowModeEvent(true));
						break;
						
					// Clear is listed explicitly but produces no state change and no event.
					case "clear":
						break;
				}
			}
			
			// Every moderation message that carries a message string is printed to standard error,
			// whether or not its action was recognised.
			System.err.println("MESSAGE: "+root.toString());
		}
	}
	
	/**
	 * Reads the subscriber and recipient names, context and plan from the inner message, sets the
	 * subscriber states according to the context and posts one SubEvent. A message without a
	 * message key is ignored; a malformed one throws JSONException out of this method.
	 */
	private void handleSub(JSONObject data) {
		
		if (data.has("message")) {
			
			String msg = data.getString("message");
			
			JSONObject root = new JSONObject(msg);
			
			// optString returns an empty string for absent keys, so a plain sub without recipient
			// fields starts with an empty recipient until its case below fills it.
			String name = root.optString("display_name");
			String userName = root.optString("user_name");
			String recipient = root.optString("recipient_display_name");
			String recipientUserName = root.optString("recipient_user_name");
			String context = root.optString("context");
			String subPlan = root.optString("sub_plan");
			
			// Tier number derived from the sub plan
			int tier = 0;
			// optString never returns null here, so only an empty plan leaves the tier at 0;
			// otherwise the tier comes from TwitchApi.getSubscriptionTier.
			if (subPlan != null && !subPlan.isEmpty()) {
				tier = TwitchApi.getSubscriptionTier(subPlan);
			}
			
			// Type codes: 1 sub, 2 resub, 3 subgift, 4 anonsubgift, 5 resubgift, 6 anonresubgift;
			// any other context keeps -1 and leaves all subscriber states untouched while still
			// posting the event.
			int type = -1;
			
			switch (context) {
				
				case "sub":
					
					type = 1;
					// For a self-paid sub the subscriber is also the recipient, so listeners can
					// always read the recipient fields.
					recipient = name;
					recipientUserName = userName;
					
					// Update states!
					StateSystem.getInstance().setState(AppStates.lastNewSub.id, name);
					StateSystem.getInstance().setState(AppStates.lastSubGifter.id, name);
					break;
					
				case "resub":

					type = 2;
					recipient = name;
					recipientUserName = userName;
					
					// Update states!
					StateSystem.getInstance().setState(AppStates.lastNewSub.id, name);
					StateSystem.getInstance().setState(AppStates.lastSubGifter.id, name);
					StateSystem.getInstance().setState(AppStates.lastResub.id, name);
					break;
					
				case "subgift":
					
					type = 3;
					
					// Update states!
					StateSystem.getInstance().setState(AppStates.lastNewSub.id, recipient);
					StateSystem.getInstance().setState(AppStates.lastSubGifter.id, name);
					break;
					
				case "anonsubgift":
					
					type = 4;
					// Only the display name is replaced; the user name variable still holds the
					// user_name from the message. The anonymous gift sample gives type 4, name
					// Anonymous and its recipient as the last new sub.
					name = "Anonymous";

					// Update states!
					StateSystem.getInstance().setState(AppStates.lastNewSub.id, recipient);
					StateSystem.getInstance().setState(AppStates.lastSubGifter.id, name);
					break;

				case "resubgift":
					
					type = 5;
					
					// Update states!
					StateSystem.getInstance().setState(AppStates.lastNewSub.id, recipient);
					StateSystem.getInstance().setState(AppStates.lastSubGifter.id, name);
					StateSystem.getInstance().setState(AppStates.lastResub.id, recipient);
					break;
					
				case "anonresubgift":
					
					type = 6;
					name = "Anonymous";
					
					// Update states!
					StateSystem.getInstance().setState(AppStates.lastNewSub.id, recipient);
					StateSystem.getInstance().setState(AppStates.lastSubGifter.id, name);
					StateSystem.getInstance().setState(AppStates.lastResub.id, recipient);
					break;
			}
			
			String message = "";
			if (root.has("sub_message")) {
				// getJSONObject throws if sub_message is present but not an object; an object
				// without a message key gives an empty string.
				message = root.getJSONObject("sub_message").optString("message");
			}
			
			StringMap vars = new StringMap();
			vars.put(ObservableStates.subType.key, ""+type);
			vars.put(ObservableStates.subDisplayName.key, name);
			vars.put(ObservableStates.subUserName.key, userName);
			vars.put(ObservableStates.subRecipientDisplayName.key, recipient);
			vars.put(ObservableStates.subRecipientUserName.key, recipientUserName);
			vars.put(ObservableStates.subMonths.key, ""+root.optInt("months", -1));
			vars.put(ObservableStates.subMultiMonthDuration.key, ""+root.optInt("multi_month_duration", -1));
			vars.put(ObservableStates.subCumulativeMonths.key, ""+root.optInt("cumulative_months", -1));
			vars.put(ObservableStates.subMessage.key, message);
			// Derived from the context text rather than the is_gift field: subgift, anonsubgift,
			// resubgift and anonresubgift give 1. The resub gift sample has context resub, so it
			// yields type 2 and gift flag 0, with its recipient set to the sender's display name.
			vars.put(ObservableStates.subIsGift.key, context.contains("gift") ? "1" : "0");
			vars.put(ObservableStates.subPlanName.key, root.optString("sub_plan_name"));
			vars.put(ObservableStates.subPlan.key, subPlan);

			// Name, recipient, type code and tier travel on the event itself, and every other
			// detail goes in the string variable map.
			SubEvent event = new SubEvent(name, recipient, type, tier);
			event.setLabel("ON_TWITCH_NEW_SUB_EVENT");
			event.setInfo(vars);
			
			EventBusHolder.getBus().post(event);
		}		
	}
	
	/**
	 * The single path for outgoing frames, used for pings and the listen request; the send is
	 * asynchronous and its result is not checked.
	 */
	public void sendMessage(String message) {

		// A killed instance logs and refuses instead of sending, which stops a still-running ping
		// timer from writing to a closed connection.
		if (killed) {
			
			Logger.getInstance().logError("Twitch", "Cannot send PubSub message on this connection because it is killed ("+serverId+"): "+message);
			return;
		}

		// Any message containing PING is left out of the log so the periodic keep-alive does not
		// flood it.
		if (!message.contains("PING")) {
			Logger.getInstance().logInfo("Twitch", "Twitch PubSub sendMessage: "+message);
		}

		if (session != null) {
			session.getAsyncRemote().sendText(message);
		}
	}

	/**
	 * Can run more than once per instance, from onError, onClose, a bad-auth response or a caller.
	 * Each step is guarded so a repeated call only repeats the harmless cancels and closes, while
	 * the reconnect post and the bus removal take effect once.
	 */
	public void shutdown() {

		Logger.getInstance().logInfo("Twitch", "Panelkit is shutting down PubSub listener...");
		
		try {
			// Purge then cancel for each timer; every call is wrapped separately so one failing
			// does not skip the rest.
			pingTimer.purge();
		} catch (Exception pt) {
		}

		try {
			pingTimer.cancel();
		} catch (Exception pt) {		
		}
		
		try {
			reconnectTimer.purge();
		} catch (Exception pt) {
		}

		try {
			reconnectTimer.cancel();
		} catch (Exception pt) {		
		}
		
		try {
			
			// Closing here can lead to onClose, which calls shutdown again; the reconnect guard
			// below keeps that second pass from posting another event.
			if (session != null) {
				
				session.close();
			}
			
			session = null;
			
		} catch (IOException e) {
			Logger.getInstance().logError("Twitch", "Cannot close user session... - " + e.getMessage());
		}

		// Marked killed before the reconnect event is posted, so nothing arriving on this
		// connection is processed while the replacement is set up.
		killed = true;
		
		// Nothing forcing us to kill this one...
		if (!authFailed && reconnectPosted.compareAndSet(false, true)) {
	
			// Allow for reconnection handling to take place elsewhere...
			EventBusHolder.getBus().post(new ReconnectEvent());
		}
		
		try {
			// Guava's EventBus throws IllegalArgumentException when unregistering an object that
			// is not registered, which happens on a second shutdown; the catch ignores it.
			EventBusHolder.getBus().unregister(this);
		} catch (Exception f) {
		}
	}
	
	/**
	 * Posted by onOpen with the new instance's id and by a RECONNECT request with -999. Every
	 * registered instance whose id differs, compared case-insensitively, closes its session and
	 * timers; the sender itself keeps running.
	 */
	@Subscribe
	public void onTwitchKillGhostClients(ReasonText event) {
		
		if (!event.getText().equalsIgnoreCase(serverId)) {

			// Other instance triggered kill
			Logger.getInstance().logInfo("Twitch", "Kill PubSub Ghost with id: "+serverId+", triggered from id: "+event.getText());

			// Setting authFailed makes any later shutdown on this instance, for example from the
			// onClose triggered by the close below, skip the ReconnectEvent, so a replaced
			// instance does not cause another reconnect.
			authFailed = true;

			pingTimer.cancel();
			reconnectTimer.cancel();
	
			try {
				
				// The ghost stays registered on the bus until a later shutdown unregisters it, so
				// it may still receive further notices and debug payloads.
				if (session != null) {
					
					session.close();
				}
				
			} catch (IOException e) {
			}
			
			// Cleared and marked killed directly, so pings and incoming messages stop even if no
			// close callback follows.
			this.session = null;
			killed = true;
			
		} else {

			Logger.getInstance().logInfo("Twitch", "Not a PubSub Ghost with id: "+serverId+", triggered from id: "+event.getText());
		}
	}
	
	@Subscribe
	public void onTwitchDebugSimulateEvent(JsonPayload event) {
		
		// Simulated frames are processed only when dev tools are enabled; otherwise the payload is
		// ignored without logging.
		if (Pref.getInstance().isDevToolsEnabled()) {
		
			Logger.getInstance().logInfo("Twitch", "DEBUG Simulate incoming message: "+event.getJson());
			
			// Calls dispatch directly, bypassing onMessage's killed check, so a registered
			// instance processes simulated frames even after its connection was killed.
			dispatch(event.getJson());
		}
	}	
}
