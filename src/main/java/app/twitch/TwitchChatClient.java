/*
 * Keeps a WebSocket connection to the Twitch chat server and turns its IRC lines into application
 * states and event-bus events. The constructor registers on the event bus, connects, and starts a
 * periodic ping. onOpen logs in with PASS and NICK, arms a one-shot join retry, and posts its
 * instance id so that older instances close their sessions. Incoming lines are logged and handed
 * to handleLine on the JavaFX thread, where PING, 376 and JOIN replies drive the join sequence and
 * PRIVMSG and USERNOTICE lines become chat, host and gift-bomb events. shutdown stops the ping
 * timer, closes the session, posts at most one ChatDisconnectedEvent unless login failed, and
 * unregisters from the bus.
 */
package app.twitch;

import app.core.controls.AppPaths;
import app.core.log.Logger;
import app.core.model4.StringMap;
import app.core.state.AppStates;
import app.core.state.StateSystem;
import app.twitch.event2.GiftBombEvent;
import app.twitch.event2.ChatDisconnectedEvent;
import app.twitch.event2.ChatMessageEvent;
import app.twitch.event2.EventPayload;
import app.twitch.event2.HostEvent;
import app.twitch.event2.MessageText;
import app.util.EventBusHolder;
import app.util.Settings;
import app.util.TextUtils;
import app.util.ThreadUtils;

import com.google.common.eventbus.Subscribe;

import java.io.IOException;
import java.net.URI;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;

import javax.websocket.ClientEndpoint;
import javax.websocket.CloseReason;
import javax.websocket.ContainerProvider;
import javax.websocket.DeploymentException;
import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;

@ClientEndpoint
public class TwitchChatClient {

	/**
	 * When true, the constructor also schedules a DelayTask that first runs after 5 seconds and
	 * then every 3,000,000 ms, which is 50 minutes.
	 */
	private static boolean debugMode = false;

	private Session session = null;

	/**
	 * Set by onClose and shutdown and cleared by onOpen. While it is true, sendMessage refuses to
	 * send and onMessage stops queueing lines.
	 */
	private boolean killed = false;
	/**
	 * Names this client in log lines and in the MessageText that onOpen broadcasts;
	 * onTwitchKillGhostClients compares incoming ids against it ignoring case.
	 */
	private String instanceId = AppPaths.randomId();
	/**
	 * Set on an authentication-failure notice or by stop; while true, shutdown does not post
	 * ChatDisconnectedEvent.
	 */
	private boolean loginFailed = false;

	/**
	 * Static final, so the setting is read once when the class loads and every client in the same
	 * JVM shares that value.
	 */
	private static final int pingInterval = Settings.getInstance().getInt("twitch_ping_interval", 60000);// every 60 seconds ping by default
	/**
	 * Drives ChatPingTask. shutdown cancels it, and a cancelled Timer rejects any further schedule
	 * call.
	 */
	private Timer pingTimer = new Timer();

	/**
	 * Holds the one-shot JoinRetryTask. If that task fires after shutdown, sendMessage refuses its
	 * lines because killed is true.
	 */
	private Timer joinTimer = new Timer();

	/**
	 * Set on the JOIN echo from the JavaFX thread and read by JoinRetryTask on the timer thread,
	 * so the flag is shared across threads.
	 */
	AtomicBoolean joined = new AtomicBoolean(false);

	/**
	 * shutdown can be reached from onError, onClose, stop and the auth-failure branch;
	 * compareAndSet lets only the first call post the disconnect event.
	 */
	private final AtomicBoolean disconnectPosted = new AtomicBoolean(false);

	/**
	 * Registering before connecting means this instance also receives the MessageText that its own
	 * onOpen posts. onTwitchKillGhostClients recognises that id and ignores it.
	 */
	public TwitchChatClient() throws DeploymentException {
		EventBusHolder.getBus().register(this);

		// A DeploymentException is logged and rethrown. Any other failure is only logged, so
		// construction continues and the ping timer still starts; sendMessage then logs send
		// failures while session is null.
		try {
			ContainerProvider.getWebSocketContainer().connectToServer(this, new URI("wss://irc-ws.chat.twitch.tv:443"));

		} catch (DeploymentException e) {
			Logger.getInstance().logError("Twitch", "Connecting Twitch WebSocket: " + e.getMessage());
			throw e;
		} catch (Exception e) {
			Logger.getInstance().logError("Twitch", "Twitch WebSocket error: " + e.getMessage());
		}

		// First ping after 1 second, then every pingInterval milliseconds at a fixed delay.
		pingTimer.schedule(new ChatPingTask(this), 1000, pingInterval);

		if (debugMode) {
			new Timer().schedule(new DelayTask(this), 5000L, 3000000L);
		}
	}

	@OnOpen
	public void onOpen(Session session) {
		Logger.getInstance().logInfo("Twitch", "Twitch connected for chat listener");

		// Get session and WebSocket connection
		this.session = session;

		// Cleared so that sendMessage accepts the login lines that follow.
		killed = false;

		// Send credentials
		this.sendMessage("PASS oauth:" + TwitchApi.getChatToken());
		this.sendMessage("NICK " + TwitchApi.getUsername());

		// Send the credentials once more after 10 seconds if the channel has not been joined by then
		joinTimer.schedule(new JoinRetryTask(this), 10000);

		// Ok, now we are all connected, trigger all old ghosts to die
		EventBusHolder.getBus().post(new MessageText(this.instanceId));
	}

	/**
	 * Any socket error is treated as fatal. shutdown closes the session and, unless login failed,
	 * posts the disconnect event.
	 */
	@OnError
	public void onError(Session session, Throwable t) {
		Logger.getInstance().logInfo("Twitch", "Twitch chat error: " + t.getMessage());
		this.shutdown();
	}

	@OnClose
	public void onClose(Session session, CloseReason closeReason) {
		Logger.getInstance().logInfo("Twitch",
				"Twitch closing chat listener (" + this.instanceId + "): " + closeReason);
		// session is nulled before shutdown, so shutdown skips its own session.close call here.
		this.session = null;
		killed = true;

		this.shutdown(); // extra failsafe to ensure nothing hangs on
	}

	@OnMessage
	public void onMessage(String line) {

		// PING and PONG lines are not logged; every other line is logged with
		// TextUtils.indentLines.
		if (!line.contains("PONG tmi.twitch.tv") && !line.contains("PING :tmi.twitch.tv")) {
			Logger.getInstance().logInfo("Twitch",
					"Twitch Chat received message: " + TextUtils.indentLines(line, 0, 74));
		}

		// Lines that arrive after the client is killed are still logged above but are never
		// handled.
		if (killed == true) {
			return;
		}

		// We opt to put this inside the UI thread, so that there is thread-alignment between chat messages and other events that do actions
		Platform.runLater(new LineHandlerTask(this, line));
	}

	final void handleLine(String line) {
		// Answers the server's keep-alive PING with a PONG.
		if (line.contains("PING :tmi.twitch.tv")) {
			this.sendMessage("PONG :tmi.twitch.tv");
		} else if (line.contains("PONG tmi.twitch.tv")) {
			// Reply to ChatPingTask's own PING; it is only logged.
			Logger.getInstance().logInfo("Twitch", "Twitch Chat PING PONG (pro-active)");
		} else if (line.contains("tmi.twitch.tv 376")) {
			// 376 ends the server's welcome; the client then joins the channel named after its own
			// account.
			this.sendMessage("JOIN #" + TwitchApi.getUsername());
		} else if (line.contains("tmi.twitch.tv JOIN")) {
			// Once joined is true, JoinRetryTask no longer resends the credentials.
			this.sendMessage("CAP REQ :twitch.tv/tags twitch.tv/commands");
			joined.set(true);
		} else if (line.contains("NOTICE * :Login authentication failed") && !line.contains("PRIVMSG")) {
			TwitchApi.sendAuthFailedNotification();
			// Set before shutdown so that no ChatDisconnectedEvent is posted for a rejected login.
			loginFailed = true;
			this.shutdown(); // this connection is dead in the water

		} else if (line.contains("PRIVMSG") && !line.contains("is now hosting you")) {
			// If parse returns null, the line produces no state changes and no event.
			ChatMessage chat = ChatMessage.parse(line);

			if (chat != null) {

				// Remember the message, then trigger the message received event
				TwitchApi.addRecentChatMessage(chat);

				// Stays empty when the user or the message is null, yet the event below is still
				// posted with it.
				StringMap stateMap = new StringMap();

				String user = chat.getUser();
				String msg = chat.getMessage();

				// Roles are checked independently. For example, a moderator who is also a
				// subscriber updates both the sub and the mod name and message states.
				if (user != null && msg != null) {

					// Set the user and message states for each role the sender has

					if (chat.isVip()) {
						StateSystem.getInstance().setState(AppStates.lastVipName.id, user);
						StateSystem.getInstance().setState(AppStates.lastVipMessage.id, msg);
					}

					if (chat.isSubscriber()) {
						StateSystem.getInstance().setState(AppStates.lastSubName.id, user);
						StateSystem.getInstance().setState(AppStates.lastSubMessage.id, msg);
					}

					if (chat.isStaff()) {
						StateSystem.getInstance().setState(AppStates.lastStaffName.id, user);
						StateSystem.getInstance().setState(AppStates.lastStaffMessage.id, msg);
					}

					if (chat.isModerator()) {
						StateSystem.getInstance().setState(AppStates.lastModName.id, user);
						StateSystem.getInstance().setState(AppStates.lastModMessage.id, msg);
					}

					if (chat.isBroadcaster()) {
						StateSystem.getInstance().setState(AppStates.lastBroadcasterName.id, user);
						StateSystem.getInstance().setState(AppStates.lastBroadcasterMessage.id, msg);
					}

					// Set other data from Chat Message...
					stateMap.put(ObservableStates.MESSAGE.key, msg);
					stateMap.put(ObservableStates.USER.key, user);

					// Stored as text, so 12 months becomes "12".
					stateMap.put(ObservableStates.SUBSCRIBER_MONTHS.key, "" + chat.getSubscriberMonths());

					// Each boolean flag is stored as the text "1" or "0".
					stateMap.put(ObservableStates.IS_ADMIN.key, "" + (chat.isAdmin() ? "1" : "0"));
					stateMap.put(ObservableStates.IS_BROADCASTER.key, "" + (chat.isBroadcaster() ? "1" : "0"));
					stateMap.put(ObservableStates.IS_MODERATOR.key, "" + (chat.isModerator() ? "1" : "0"));
					stateMap.put(ObservableStates.IS_SUBSCRIBER.key, "" + (chat.isSubscriber() ? "1" : "0"));
					stateMap.put(ObservableStates.IS_TURBO.key, "" + (chat.isTurbo() ? "1" : "0"));
					stateMap.put(ObservableStates.IS_VIP.key, "" + (chat.isVip() ? "1" : "0"));
					stateMap.put(ObservableStates.IS_STAFF.key, "" + (chat.isStaff() ? "1" : "0"));
					stateMap.put(ObservableStates.IS_AMBASSADOR.key, "" + (chat.isAmbassador() ? "1" : "0"));

					stateMap.put(ObservableStates.IS_FIRST_MESSAGE.key, "" + (chat.isFirstMessage() ? "1" : "0"));
					stateMap.put(ObservableStates.IS_HIGHLIGHTED.key, "" + (chat.isHighlighted() ? "1" : "0"));

				}

				Logger.getInstance().logInfo("Twitch", "Incoming processed chat message from " + chat.getUser() + ": "
						+ chat.getMessage());

				ChatMessageEvent event = new ChatMessageEvent(chat, stateMap);
				EventBusHolder.getBus().post(event);

			}

		} else if (line.contains("PRIVMSG") && line.contains("is now hosting you") && !line.contains("@badge-info")) {

			// Host notices carrying "@badge-info" match no branch and are ignored.
			handleHost(line);

		} else if (line.contains("USERNOTICE") && line.contains("msg-id=raid;")) {

			handleRaid(line);

		} else if (line.contains("USERNOTICE") && line.contains("msg-id=submysterygift;")) {
			handleSubGiftBomb(line);
		}
	}

	/* ------------------------- UTILITY FUNCTIONS --------------------------- */

	public void sendMessage(String message) {
		// Refused lines are logged with the instance id instead of being sent.
		if (killed) {
			Logger.getInstance().logError("Twitch",
					"Cannot send message on this connection because it is killed (" + this.instanceId + "): "
							+ message);
		} else {
			// The PASS line is logged with its token replaced, PONG replies get a short note, and
			// outgoing PINGs are not logged at all.
			if (message.contains("PASS oauth")) {
				Logger.getInstance().logInfo("Twitch", "Twitch sendMessage: PASS oauth: --REMOVED_IN_LOGGING--");
			} else if (message.contains("PONG :")) {
				Logger.getInstance().logInfo("Twitch", "Twitch Chat PING PONG (react)");
			} else if (!message.contains("PING :")) {
				Logger.getInstance().logInfo("Twitch", "Twitch Chat sendMessage: " + message);
			}

			// The send is asynchronous, so this method returns before the frame is written and
			// reports no delivery failure.
			if (session != null && message != null) {
				session.getAsyncRemote().sendText(message);
			} else {
				Logger.getInstance().logError("Twitch",
						"Sending message failed (" + this.instanceId + "): " + message
								+ " - Restart Touch Portal fully if this keeps happening.");
			}
		}

	}

	/**
	 * Unlike calling shutdown directly, stop never posts ChatDisconnectedEvent.
	 */
	public void stop() {
		this.loginFailed = true; // make sure no retries happen
		this.shutdown();
	}

	/**
	 * Runs safely more than once. A cancelled Timer ignores a second cancel, the session is
	 * nulled, the event post is guarded, and a repeated unregister throws
	 * IllegalArgumentException, which is caught.
	 */
	public void shutdown() {
		Logger.getInstance().logInfo("Twitch", "Killing twitch chat listener (" + instanceId + ")");

		try {
			this.pingTimer.purge(); // remove cancelled tasks from the queue
		} catch (Exception t) {
			
		}
		
		try {
			this.pingTimer.cancel();// this will cancel the task if it is there
		} catch (Exception t) {
			
		}


		// Check if the session still exists. If it exists, close it (seems needed)
		try {
			if (session != null) {
				session.close();
			}
		} catch (IOException e) {
		}
		session = null;
		killed = true; // Stop listening

		// Trigger an event that we have now disconnected a Twitch chat session, unless the login failed
		if (!loginFailed && disconnectPosted.compareAndSet(false, true)) {
			EventBusHolder.getBus().post(new ChatDisconnectedEvent());
		}

		// Make sure we unregister from the bus
		try {
			EventBusHolder.getBus().unregister(this);
		} catch (IllegalArgumentException a) {
			// Already unregistered before (to be sure)
		}

	}

	/* ---------------------- BUSINESS LOGIC ---------------------------- */

	private void handleSubGiftBomb(String line) {
		// Each field is read by ThreadUtils.extractBetween from its tag key up to the following
		// ';'. For example, "msg-param-mass-gift-count=5;" gives "5".
		String display = ThreadUtils.extractBetween(line, "display-name=", ";");
		String count = ThreadUtils.extractBetween(line, "msg-param-mass-gift-count=", ";");
		String plan = ThreadUtils.extractBetween(line, "msg-param-sub-plan=", ";");
		String grandTotal = ThreadUtils.extractBetween(line, "msg-param-sender-count=", ";");

		// Only the gifter name and count are required. The plan and sender count may be null and
		// are then passed into the map and event as null.
		if (display != null && count != null) {
			StateSystem.getInstance().setState(AppStates.giftSubBombGifter.id, display);
			StateSystem.getInstance().setState(AppStates.giftSubBombAmount.id, count);

			if (plan != null) {
				StateSystem.getInstance().setState(AppStates.giftSubBombTier.id, plan);
			}

			if (grandTotal != null) {
				StateSystem.getInstance().setState(AppStates.giftSubBombAllTimeAmount.id, grandTotal);
			}

			// Do basic handling needed to make this event work completely:

			StringMap stateMap = new StringMap();
			stateMap.put(ObservableStates.GIFT_BOMB_USER.key, display);
			stateMap.put(ObservableStates.GIFT_BOMB_COUNT.key, count);
			stateMap.put(ObservableStates.GIFT_BOMB_SENDER_COUNT.key, grandTotal);
			stateMap.put(ObservableStates.GIFT_BOMB_PLAN.key, plan);

			GiftBombEvent giftBomb = new GiftBombEvent();
			giftBomb.setGifterName(display);
			giftBomb.setGiftCount(count);
			giftBomb.setTier(plan);
			giftBomb.setSenderCount(grandTotal);

			// Trigger event with details to the extent they are useful
			giftBomb.setInfo(stateMap);

			EventBusHolder.getBus().post(giftBomb);
		} else {
			Logger.getInstance().logError("Twitch",
					"Detected a 'Gift Sub Bomb' but message was not complete. Cannot process the event.");

		}
	}

	private void handleRaid(String line) {
		// Raid notices are not processed
	}

	private void handleHost(String line) {
		// The host name is whatever lies between " :" and " is now hosting you". It is stored and
		// posted without a null check.
		String host = ThreadUtils.extractBetween(line, " :", " is now hosting you");

		StateSystem.getInstance().setState(AppStates.hostName.id, host);

		// Do basic handling needed to make this event work completely:

		StringMap stateMap = new StringMap();
		stateMap.put(ObservableStates.HOST_USER.key, host);

		HostEvent hostEvent = new HostEvent(host);
		hostEvent.setLabel("ON_TWITCH_NEW_HOST_EVENT");
		hostEvent.setInfo(stateMap);

		EventBusHolder.getBus().post(hostEvent);

	}

	/* -------------------------- EVENT BUS LOGIC ----------------------------- */

	@Subscribe
	public void onTwitchKillGhostClients(MessageText text) {

		// A new client posts its id from onOpen, so every older client still registered on the bus
		// closes its session here. Only the session is closed; killed and the timers change only
		// if onClose or onError then runs.
		if (!text.getText().equalsIgnoreCase(this.instanceId)) {

			Logger.getInstance().logInfo("Twitch",
					"Kill Ghost with id: " + this.instanceId + ", triggered from id: " + text.getText());

			try {
				if (session != null) {
					session.close();
				}
			} catch (IOException e) {
			}
			session = null;
		} else {
			Logger.getInstance().logInfo("Twitch",
					"I am not a Ghost with id: " + this.instanceId + ", triggered from id: " + text.getText());
		}

	}

	@Subscribe
	public void onTwitchCommand(EventPayload command) {
		// Any EventPayload on the bus is sent as a raw IRC line, so its text must already be a
		// complete command.
		this.sendMessage(command.getText());
	}

}
