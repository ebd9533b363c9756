/*
 * Keeps two TCP sockets open to a local peer and runs its own loop thread over them: port 14157 is
 * used only for writing and port 14158 only for reading. run() keeps calling connectIfNeeded until
 * both sockets have raised connectStage to 2. After that, every pass of about 100 ms it drains all
 * ready incoming lines into handleMessage, sends at most one queued line, and checks a 10-second
 * inactivity timeout. handleMessage turns the line protocol into StateSystem values and event-bus
 * posts. Other threads feed the connection through queueMessage and stop it through shutdown, and
 * a Timer started in the constructor runs PingTask against this instance.
 */
package app.lightroom;

import app.core.log.Logger;
import app.core.model4.StringMap;
import app.core.state.StateSystem;
import app.frames.Messages;
import app.services.lightroom.events.LightroomConnectedMsg;
import app.plugins.lightroom.data.LightroomImageChangedData;
import app.plugins.lightroom.data.LightroomModuleData;
import app.util.EventBusHolder;
import app.util.ThreadUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Timer;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class LightroomConnection extends Thread {

	/**
	 * Loop flag for run(); only shutdown() clears it.
	 */
	private boolean running = true;

	private Socket writerSocket= null;
	private PrintWriter writer= null;
	/**
	 * Set only after the write stream exists and onConnected has counted the socket; send()
	 * refuses every message while this is false.
	 */
	private boolean writerConnected=false;

	private Socket readerSocket= null;
	private BufferedReader reader= null;
	private boolean readerConnected=false;

	/**
	 * Filled by queueMessage from any thread and drained by sendQueued on the loop thread, one
	 * message per pass; it is created with default capacity, so offer does not block.
	 */
	private LinkedBlockingQueue<String> outgoing=new LinkedBlockingQueue<>();

	/**
	 * Number of sockets set up since the last reset: 0, 1 or 2. run() treats only 2 as connected,
	 * and disconnect() and shutdown() put it back to 0.
	 */
	private int connectStage=0;

	private Timer timer=new Timer();

	/**
	 * Time in milliseconds of the last received line or completed socket setup. It starts at -1,
	 * so the first timeout check made before any connection already counts as expired.
	 */
	private long lastActivity=-1;

	/**
	 * Each flag is taken with compareAndSet so two attempts on the same socket cannot overlap; it
	 * is cleared after every attempt and by disconnect() and shutdown().
	 */
	private AtomicBoolean writerConnecting = new AtomicBoolean(false);
	private AtomicBoolean readerConnecting = new AtomicBoolean(false);
	
	public LightroomConnection() {

		// PingTask first runs 1000 ms after construction and then every 2000 ms, whether or not
		// the sockets are connected.
		this.timer.schedule(new PingTask(this),1000,2000);
	}
	
	@Override
	public void run() {

		connectIfNeeded();

		while (this.running) {
			
			// With fewer than two sockets up, nothing is read or sent. Queued messages wait, and
			// only the missing socket is retried, because connectIfNeeded skips a side that is
			// already connected.
			if (this.connectStage!=2) {
				
				connectIfNeeded();
				
				ThreadUtils.sleep(4000);
				// lastActivity does not advance while unconnected, so this check keeps firing.
				// Each firing drops the half-open socket and tries both sides again.
				checkTimeout();
				continue;
			}
			
			// Reading comes before the timeout check, so lines that arrived during the sleep
			// refresh lastActivity before it is compared.
			readIncoming();
			sendQueued();
			
			
			checkTimeout();
			
			// At most one queued message goes out per pass, so the queue drains at no more than
			// about ten messages per second.
			ThreadUtils.sleep(100);
		}
		
	}
	
	private void checkTimeout() {
		// Example: with lastActivity at 50000, disconnect happens on the first check after the
		// clock passes 60000. Any received line, pongs included, pushes that limit forward.
		if (System.currentTimeMillis()>this.lastActivity+(1000*10)) {
			disconnect();
		}
	}
	
	private void readIncoming() {
		String s;

		try {

			// Read every line that is already available
			while (reader.ready() && (s=reader.readLine())!=null)
			{
				// startsWith also matches "TPPONG2", so both pong forms are kept off stderr.
				if (!s.startsWith("TPPONG")) {
					System.err.println("Incoming message: "+s);
				}
				// Every line counts as activity, including pong replies, which is what keeps an
				// idle but answering peer from timing out.
				this.lastActivity=System.currentTimeMillis();
				handleMessage(s);
			}
			
		} catch (IOException e) {
			
			// The error is only logged and the sockets stay as they are; a dead peer is dropped
			// later by checkTimeout.
			Logger.getInstance().logError("Lightroom", "Failed reading the data from the incoming socket: "+e.getMessage());
			
		}

	}
	/**
	 * Dispatches one line by its prefix. Pong names are compared without regard to case and the
	 * other prefixes with case, and a line matching no branch is ignored.
	 */
	private void handleMessage(String s) {

		// The reply goes through send() directly, not through the outgoing queue, so it leaves at
		// once on the loop thread.
		if (s.equalsIgnoreCase("TPPONG")) {
			// answer a pong with a ping
			send("TPPING2");
		} else if (s.equalsIgnoreCase("TPPONG2")) {
			// Nothing to do
		} else if (s.startsWith("IAc|")) {
			
			// Format is "IAc|label|value". For example, "IAc|Exposure|0.5" sets the numeric state
			// "LR_DEVELOP_STANDARD_Exposure_" to 0.5. A line with a missing or non-numeric value
			// is logged and skipped.
			String[] parts = s.replace("IAc|","").split("\\|");
			String label=parts[0];
			double value;
			try {
				value=Double.parseDouble(parts[1]);
			} catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
				Logger.getInstance().logError("Lightroom","Invalid develop value message: "+s);
				return;
			}
			
			String statePart="LR_DEVELOP_STANDARD_"+label+"_";
			
			StateSystem.getInstance().setNumericAndNotify(statePart, value,true);
			
			
		} else if (s.startsWith("MOD|")) {
			// Handle module change
			s=s.replace("MOD|", "");
			// The text after the prefix becomes the global module state and is also posted in a
			// LightroomModuleData whose info map is keyed by the local module code.
			StateSystem.getInstance().setState(LightroomState.currentModule.id, s);
			StringMap info=new StringMap();
			info.put(LightroomState.localCurrentModule.code, s);
			LightroomModuleData mod=new LightroomModuleData(s);
			mod.setInfo(info);
			EventBusHolder.getBus().post(mod);
		} else if (s.startsWith("E_CAT|")) {
			// Handle catalog change
			s=s.replace("E_CAT|", "");
			// A catalog change only updates state; no event is posted for it.
			StateSystem.getInstance().setState(LightroomState.currentCatalog.id, s);
		} else if (s.startsWith("E_PI|")) {
			// Handle photo-info change
			s=s.replace("E_PI|", "");
			
			// Every field below is written twice, to the global state and to the event's info map,
			// as text built with ""+val. Absent fields get a placeholder: "-" for path, aspect
			// ratio, ISO, GPS, date and virtual copy; "0" for width and height; "-1" for rating;
			// "" for keywords; and the localized General.unknown text for shutter speed, aperture,
			// focal length and file format. Example: {"width":6000} gives width "6000", height "0"
			// and rating "-1".
			StringMap info=new StringMap();
			try {
				JSONObject json=new JSONObject(s);

				if (json.has("path")) {
					String val=json.getString("path");
					StateSystem.getInstance().setState(LightroomState.photoInfoPath.id, val);
					info.put(LightroomState.localPhotoInfoPath.code, val);
				} else {
					StateSystem.getInstance().setState(LightroomState.photoInfoPath.id, "-");
					info.put(LightroomState.localPhotoInfoPath.code, "-");
				}

				if (json.has("width")) {
					int val=json.getInt("width");
					StateSystem.getInstance().setState(LightroomState.photoInfoWidth.id, ""+val);
					info.put(LightroomState.localPhotoInfoWidth.code, ""+val);
				} else {
					StateSystem.getInstance().setState(LightroomState.photoInfoWidth.id, "0");
					info.put(LightroomState.localPhotoInfoWidth.code, "0");
				}

				if (json.has("height")) {
					int val=json.getInt("height");
					StateSystem.getInstance().setState(LightroomState.photoInfoHeight.id, ""+val);
					info.put(LightroomState.localPhotoInfoHeight.code, ""+val);
				} else {
					StateSystem.getInstance().setState(LightroomState.photoInfoHeight.id, "0");
					info.put(LightroomState.localPhotoInfoHeight.code, "0");
				}

				if (json.has("rating")) {
					int val=json.getInt("rating");
					StateSystem.getInstance().setState(LightroomState.photoInfoRating.id, ""+val);
					info.put(LightroomState.localPhotoInfoRating.code, ""+val);
				} else {
					StateSystem.getInstance().setState(LightroomState.photoInfoRating.id, "-1");
					info.put(LightroomState.localPhotoInfoRating.code, "-1");
				}

				if (json.has("aspectRatio")) {
					double val=json.getDouble("aspectRatio");
					// Doubles keep a decimal part in their text, so an aspect ratio of 1.5 becomes
					// "1.5" and a focal length of 50 becomes "50.0".
					StateSystem.getInstance().setState(LightroomState.photoInfoAspectRatio.id, ""+val);
					info.put(LightroomState.localPhotoInfoAspectRatio.code, ""+val);
				} else {
					StateSystem.getInstance().setState(LightroomState.photoInfoAspectRatio.id, "-");
					info.put(LightroomState.localPhotoInfoAspectRatio.code, "-");
				}

				if (json.has("shutterSpeed")) {
					double val=json.getDouble("shutterSpeed");
					StateSystem.getInstance().setState(LightroomState.photoInfoShutterSpeed.id, ""+val);
					info.put(LightroomState.localPhotoInfoShutterSpeed.code, ""+val);
				} else {
					StateSystem.getInstance().setState(LightroomState.photoInfoShutterSpeed.id, Messages.getMessage("General.unknown"));
					info.put(LightroomState.localPhotoInfoShutterSpeed.code, Messages.getMessage("General.unknown"));
				}

				if (json.has("aperture")) {
					double val=json.getDouble("aperture");
					StateSystem.getInstance().setState(LightroomState.photoInfoAperture.id, ""+val);
					info.put(LightroomState.localPhotoInfoAperture.code, ""+val);
				} else {
					StateSystem.getInstance().setState(LightroomState.photoInfoAperture.id, Messages.getMessage("General.unknown"));
					info.put(LightroomState.localPhotoInfoAperture.code, Messages.getMessage("General.unknown"));
				}

				if (json.has("isoSpeedRating")) {
					int val=json.getInt("isoSpeedRating");
					StateSystem.getInstance().setState(LightroomState.photoInfoIso.id, ""+val);
					info.put(LightroomState.localPhotoInfoIso.code, ""+val);
				} else {
					StateSystem.getInstance().setState(LightroomState.photoInfoIso.id, "-");
					info.put(LightroomState.localPhotoInfoIso.code, "-");
				}

				if (json.has("focalLength")) {
					double val=json.getDouble("focalLength");
					StateSystem.getInstance().setState(LightroomState.photoInfoFocalLength.id, ""+val);
					info.put(LightroomState.localPhotoInfoFocalLength.code, ""+val);
				} else {
					StateSystem.getInstance().setState(LightroomState.photoInfoFocalLength.id, Messages.getMessage("General.unknown"));
					info.put(LightroomState.localPhotoInfoFocalLength.code, Messages.getMessage("General.unknown"));
				}

				if (json.has("altitude")) {
					double val=json.getDouble("altitude");
					StateSystem.getInstance().setState(LightroomState.photoInfoGpsAltitude.id, ""+val);
					info.put(LightroomState.localPhotoInfoGpsAltitude.code, ""+val);
				} else {
					StateSystem.getInstance().setState(LightroomState.photoInfoGpsAltitude.id, "-");
					info.put(LightroomState.localPhotoInfoGpsAltitude.code, "-");
				}

				if (json.has("latitude")) {
					double val=json.getDouble("latitude");
					StateSystem.getInstance().setState(LightroomState.photoInfoGpsLatitude.id, ""+val);
					info.put(LightroomState.localPhotoInfoGpsLatitude.code, ""+val);
				} else {
					StateSystem.getInstance().setState(LightroomState.photoInfoGpsLatitude.id, "-");
					info.put(LightroomState.localPhotoInfoGpsLatitude.code, "-");
				}

				if (json.has("longitude")) {
					double val=json.getDouble("longitude");
					StateSystem.getInstance().setState(LightroomState.photoInfoGpsLongitude.id, ""+val);
					info.put(LightroomState.localPhotoInfoGpsLongitude.code, ""+val);
				} else {
					StateSystem.getInstance().setState(LightroomState.photoInfoGpsLongitude.id, "-");
					info.put(LightroomState.localPhotoInfoGpsLongitude.code, "-");
				}

				if (json.has("keywords")) {
					String val=json.getString("keywords");
					// A value of length n keeps its first n-1 characters. Blank values, including
					// whitespace-only ones, are kept whole, which also keeps substring from being
					// called on "".
					if (!val.isBlank()) {
						val=val.substring(0,val.length()-1); // Drop the last character
					}
					StateSystem.getInstance().setState(LightroomState.photoInfoKeywords.id, val);
					info.put(LightroomState.localPhotoInfoKeywords.code, val);
				} else {
					StateSystem.getInstance().setState(LightroomState.photoInfoKeywords.id, "");
					info.put(LightroomState.localPhotoInfoKeywords.code, "");
				}

				if (json.has("fileFormat")) {
					String val=json.getString("fileFormat");
					StateSystem.getInstance().setState(LightroomState.photoInfoFileFormat.id, val);
					info.put(LightroomState.localPhotoInfoFileFormat.code, val);
				} else {
					StateSystem.getInstance().setState(LightroomState.photoInfoFileFormat.id, Messages.getMessage("General.unknown"));
					info.put(LightroomState.localPhotoInfoFileFormat.code, Messages.getMessage("General.unknown"));
				}

				if (json.has("dateTimeOriginal")) {
					String val=json.getString("dateTimeOriginal");
					StateSystem.getInstance().setState(LightroomState.photoInfoDatetime.id, val);
					info.put(LightroomState.localPhotoInfoDatetime.code, val);
				} else {
					StateSystem.getInstance().setState(LightroomState.photoInfoDatetime.id, "-");
					info.put(LightroomState.localPhotoInfoDatetime.code, "-");
				}

				if (json.has("isVirtualCopy")) {
					// Stored as "true" or "false", against "-" when absent.
					boolean val=json.getBoolean("isVirtualCopy");
					StateSystem.getInstance().setState(LightroomState.photoInfoIsVirtualCopy.id, ""+val);
					info.put(LightroomState.localPhotoInfoIsVirtualCopy.code, ""+val);
				} else {
					StateSystem.getInstance().setState(LightroomState.photoInfoIsVirtualCopy.id, "-");
					info.put(LightroomState.localPhotoInfoIsVirtualCopy.code, "-");
				}
				
				// Posted only after every field is filled, so listeners always get a complete info
				// map.
				LightroomImageChangedData ev=new LightroomImageChangedData();
				ev.setInfo(info);
				EventBusHolder.getBus().post(ev);
				
			} catch (Exception e) {
				// Bad JSON or a field of the wrong type ends up here. States already written for
				// this line keep their new values, but no event is posted.
				Logger.getInstance().logError("Lightroom","Could not parse the image data, failed to send Image-change-event and update all states: "+e.getMessage());
			}
		
		}
	}
	private void sendQueued() {
		
		// poll does not block. If the writer has dropped by the time send() runs, send() only
		// logs, and the polled message is not put back.
		String msg=this.outgoing.poll();
		if (msg!=null) {
			send(msg);
		}
	}
	/**
	 * The writer is tried before the reader and each side stands alone, so one socket can be up
	 * while the other is not.
	 */
	private void connectIfNeeded() {
		
		if (!this.writerConnected) {
			connectWriter();
		}
		
		if (!this.readerConnected) {
			connectReader();
		}
	}
	
	private void connectReader() {
		
		if (this.readerConnecting.compareAndSet(false, true)) {
			 
			try {
				
				// The constructor blocks until the connection is made; a refused connection throws
				// an IOException.
				this.readerSocket = new Socket("localhost", 14158);
				
				if (this.readerSocket == null) {
					Logger.getInstance().logError("Lightroom","Failed to set up a valid scoket to Lightroom for reader");
					this.readerConnecting.set(false);
					return;
				}

				Logger.getInstance().logInfo("Lightroom","Connection made with Reader, creating objects...");
				
				// Lines are decoded as UTF-8, matching the UTF-8 encoding used on the writer side.
				this.reader = new BufferedReader(new InputStreamReader(this.readerSocket.getInputStream(),StandardCharsets.UTF_8));
				if (this.reader == null) {
					Logger.getInstance().logError("Lightroom","Failed to get stream from Writer");
					this.readerConnecting.set(false);
					return;
				}
				
				// onConnected runs before readerConnected is set. When this is the second socket,
				// LightroomConnectedMsg is posted while this flag is still false.
				onConnected();
				this.readerConnected=true;
				Logger.getInstance().logInfo("Lightroom","Reader Connected!");
				
				// The timeout is measured from this connection rather than from any earlier
				// activity.
				this.lastActivity=System.currentTimeMillis();
				
			} catch (IOException e) {
				if (!e.getMessage().contains("Connection refused: connect")) {
					// refused connections are not reported
					e.printStackTrace();
				}
			} 
			// Cleared whether the attempt succeeded or failed, so the next loop pass can retry.
			this.readerConnecting.set(false);
		}
	}

	private void connectWriter() {
		
		if (this.writerConnecting.compareAndSet(false, true)) {
			 
			try {
				
				this.writerSocket = new Socket("localhost", 14157);
				
				if (this.writerSocket == null) {
					Logger.getInstance().logError("Lightroom","Failed to set up a valid scoket to Lightroom for writer");
					this.writerConnecting.set(false);
					return;
				}

				Logger.getInstance().logInfo("Lightroom","Connection made with Writer, creating objects...");
				
				this.writer = new PrintWriter(new OutputStreamWriter(this.writerSocket.getOutputStream(),StandardCharsets.UTF_8));
				if (this.writer == null) {
					Logger.getInstance().logError("Lightroom","Failed to get stream from Writer");
					this.writerConnecting.set(false);
					return;
				}
				
				// Counted before writerConnected is set, the same order as on the reader side.
				onConnected();
				this.writerConnected=true;
				Logger.getInstance().logInfo("Lightroom","Writer Connected!");
				
				this.lastActivity=System.currentTimeMillis();
				
			} catch (IOException e) {
				if (!e.getMessage().contains("Connection refused: connect")) {
					// refused connections are not reported
					e.printStackTrace();
				}
			} 
			this.writerConnecting.set(false);
		}
	}
	
	/**
	 * Counts up once per socket. LightroomConnectedMsg is posted only when the count reaches exactly 2,
	 * so there is one event per full connection.
	 */
	private void onConnected() {
		this.connectStage++;
		if (this.connectStage==2) {
			EventBusHolder.getBus().post(new LightroomConnectedMsg());
		}

		
	}
	/**
	 * Each resource is closed in its own try, so a null field or a failing close does not stop the
	 * rest. All flags and the stage count are then reset.
	 */
	private void disconnect() {
		
		try {
			this.reader.close();
			this.reader=null;
		}catch (Exception e) {	}
		try {
			this.writer.close();
			this.writer=null;
		}catch (Exception e) {	}
		try {
			this.writerSocket.close();
			this.writerSocket=null;
		}catch (Exception e) {	}
		try {
			this.readerSocket.close();
			this.readerSocket=null;
		}catch (Exception e) {	}
		this.writerConnecting.set(false);
		this.readerConnecting.set(false);
		this.writerConnected = false;
		this.readerConnected = false;
		this.connectStage=0;
		// Reconnects at once on the calling thread; if that fails, run() keeps retrying every 4 s.
		connectIfNeeded();
	}
	
	/**
	 * Writes one line with println's terminator and flushes it. Ping traffic is kept out of the
	 * log: when not connected only an exact "tpping" (any case) is silenced, and when connected
	 * any message containing it, such as "TPPING2", is silenced.
	 */
	final void send(String msg) {

		if (!this.writerConnected) {
			if (!msg.equalsIgnoreCase("tpping")) {
				Logger.getInstance().logError("Lightroom","Could not send message, not connected. MSG="+msg);
			}
			return;
		}
		
		try {
			if (this.writerSocket!=null && this.writer!=null) {
				
				if (!msg.toLowerCase().contains("tpping")) {
					Logger.getInstance().logInfo("Lightroom","WRITING! MSG="+msg);
				}
				
				// PrintWriter does not throw IOException on a failed write, so a broken socket
				// does not reach the catch below; loss of the peer shows up through the read
				// timeout.
				this.writer.println(msg);
				this.writer.flush();
			} else {
				Logger.getInstance().logError("Lightroom","Could not send message because the socket is null.");
			}
		} catch (Exception e) {
			Logger.getInstance().logError("Lightroom","Could not send message: "+e.getMessage());
		}

	}

	/**
	 * Returns at once from any thread. The message is sent by the loop thread only while
	 * connectStage is 2, so it waits in the queue until both sockets are up.
	 */
	public void queueMessage(String msg) {
		this.outgoing.offer(msg);
	}
	
	/**
	 * Does the same cleanup as disconnect() but does not reconnect. run() sees the cleared flag
	 * only after its current sleep, which can be up to 4 s.
	 */
	public void shutdown() {
		try {
			this.reader.close();
			this.reader=null;
		}catch (Exception e) {	}
		try {
			this.writer.close();
			this.writer=null;
		}catch (Exception e) {	}
		try {
			this.writerSocket.close();
			this.writerSocket=null;
		}catch (Exception e) {	}
		try {
			this.readerSocket.close();
			this.readerSocket=null;
		}catch (Exception e) {	}
		this.writerConnecting.set(false);
		this.readerConnecting.set(false);
		this.writerConnected = false;
		this.readerConnected = false;
		this.connectStage=0;
		
		this.running=false;
	}
}
