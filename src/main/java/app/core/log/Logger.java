package app.core.log;

import app.core.MainJavaFXApp;
import app.core.controls.AppPaths;
import app.core.utilities.Pref;
import app.plugin.Plugin;
import app.plugin.PluginManager;
import app.util.DesktopUtils;
import app.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Process-wide file logger. Messages pass the level filter and the tag or plugin filter, then are
 * appended to logFile with a time of day.
 */
public class Logger {
	
	private static final ZoneId zone = ZoneId.systemDefault();
	
	/**
	 * Evaluated at class load, so the data folder must already be resolvable at that point.
	 */
	public static final Path logFile = Paths.get( AppPaths.getDataFolder() + File.separator + "log.txt");
	
	public static final boolean devMode;
	
	private boolean pluginInstanceLogging = false;
	
	private DateTimeFormatter timeFormat  = DateTimeFormatter.ofPattern("HH:mm:ss.SSS");

	private String levelFilter = "All";
	
	private Timer groomTimer;

	private AtomicBoolean suspended = new AtomicBoolean(false);

	/**
	 * Created lazily by double-checked locking. The field is not volatile, so that pattern depends
	 * on the memory model of the running JVM.
	 */
	private static Logger instance;	// may only be one instance in the code base

	/**
	 * Stays at NONE, which drops every message, until loadSettings reads the stored level when
	 * getInstance creates the logger.
	 */
	private LogLevel level = LogLevel.LOG_LEVEL_NONE;

	private ArrayList<String> enabledTags = new ArrayList<>();

	private int maxLogSize = 400_000;	// 400K
	
	private String lastLine = "";
	
	private ArrayList<String> pluginIds = new ArrayList<>();
	
	public static Logger getInstance() {
		if ( instance == null ) {
			synchronized ( Logger.class ) {
				if ( instance == null ) {
					instance = new Logger();
					// Loaded once the instance is set, so a settings read that logs a failure
					// reaches this (still silent) logger instead of creating another one.
					instance.loadSettings();
				}
			}
		}
		return instance;
	}

	static {
		// Dev mode is on when a known development source file exists on this machine.
		if ( DesktopUtils.isWindows() ) {
			File devFile = new File("C:\\Users\\devuser\\Documents\\ExampleCo\\touch_portal_win\\PhonePCComm\\src\\TouchPortal.java" ); 
			devMode = (devFile.exists());
		}
		else {			
			File devFile = new File( "/Users/devuser/touch_portal_win/PhonePCComm/src/app/core/logging/Logger.java" );			
			devMode = (devFile.exists());						
		}		
	}
	

	private Logger() {
	}
	
	public void setPluginInstanceLogging(boolean state) {
		pluginInstanceLogging = state;
		
		Pref.getInstance().setLogPluginInformation(state);
	}
	
	public boolean isPluginInstanceLogging() {
		return pluginInstanceLogging;
	}
	
	/**
	 * General information logging, used to dump log information to the App log file.
	 * This information will be suppressed if level is set to Errors Only or None.
	 * 
	 * @param tag Description of the log type; only enabled tags are logged.
	 * @param message Information to log.
	 */
	public void logInfo(String tag, String message) {
		
		// INFO passes at every level except ERRORS_ONLY and NONE.
		if ( (level == LogLevel.LOG_LEVEL_ERRORS_ONLY) || (level == LogLevel.LOG_LEVEL_NONE) ) return;	// ignore INFO messages
		
		if(!isTagLogged(tag)) 
			return;	// this tag's message is not enabled for logging
		
		writeEntry("LOG  ", "[" + tag + "] " + message, false);
	}

	/**
	 * Logs as info when DEBUG is false; otherwise writes directly to the log depending on the build type.
	 * @param tag Description of the log type; only enabled tags are logged.
	 * @param message Information to log.
	 * @param DEBUG Whether to bypass the regular level and tag checks.
	 */
	public void logInfoOrError(String tag, String message, boolean DEBUG ) {
		if ( !DEBUG ) {
			logInfo( tag, message );
			return;
		}		
		// When DEBUG is set, both the level and the tag filter are skipped, and the entry is
		// written only for a build type other than 0.
		if ( MainJavaFXApp.appVersion.getBuildType() != 0 ) {
			writeEntry("LOG  ", "[" + tag + "] " + message, false);
		}		
	}
	
	public void log(String tag, String message) {
		logInfo(tag, message);
	}

	public void error(String tag, String message) {
		logError(tag, message);
	}

	public void logWarn(String tag, String message) {
		if ( (level == LogLevel.LOG_LEVEL_ERRORS_ONLY) || (level == LogLevel.LOG_LEVEL_NONE) ) return;	// ignore WARN messages
	
		if(!isTagLogged(tag)) 
			return;	// this tag's message is not enabled for logging
		
		writeEntry("WARN ", "[" + tag + "] " + message, false);
	}
	
	public void logError(String tag, String message) {
		// Errors are written at every level except NONE, but they still need an enabled tag.
		if ( level == LogLevel.LOG_LEVEL_NONE ) return;	// only ignore errors if none is set
		
		if(!isTagLogged(tag)) 
			return;	// this tag's message is not enabled for logging
		
		writeEntry("ERROR", "[" + tag + "] " + message, true);
	}
	
	/**
	 * Matching is exact and case-sensitive, unlike the "Plugin Instance" checks, which ignore
	 * case.
	 */
	private boolean isTagLogged(String tag) {
		return enabledTags.contains(tag);
	}
	
	private void writeEntry(String level, String message, boolean error) {
		// While grooming is trimming the file, entries are dropped rather than queued, so they are
		// lost.
		if ( suspended.get() )
			return;
		
		// Only the message text is cut, to at most 512 chars, before the time and level prefix are
		// added.
		if ( message.contains("[Plugin Instance   ]") ) {
			message = message.substring( 0, Math.min( message.length(), 512) ); // shorten plugin messages			
		}
		String s = timeFormat.format(Instant.now().atZone(zone))
				+ " - [" + level + "] " + message;
		
		try {
			// APPEND without CREATE throws if the file is missing, so loadSettings must have
			// created it first. On failure the line goes to stderr instead.
			Files.write(logFile, (s + System.lineSeparator()).getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
			if(devMode) {
				if(error) {
					System.err.println(s);
				}
				else {					
					System.out.println(s);
				}
			}
		} catch ( IOException e ) {
			System.err.println("Writing to log failed: " + level + " - " + message);
		}
	}


	public void saveSettings() {
		Pref.getInstance().setLogLevel( level.getValue() );
		
		// Every tag gets a leading ';', for example "a" and "b" become ";a;b". loadSettings skips
		// the empty first piece when splitting.
		String tags = "";
		for ( String tag : enabledTags) {
			tags += ";" + tag;
		}
		
		Pref.getInstance().setLogTags( tags );
	}

	public void loadSettings() {
		
		try {
			// Creating the file here is what lets APPEND in writeEntry succeed on a first run.
			if ( !Files.exists( logFile ) ) {
				Files.createDirectories( logFile.getParent() ); // the data folder is new on a first run
				Files.createFile( logFile );
			}
		}
		catch ( IOException e ) {
			e.printStackTrace();
		}		
		
		level = LogLevel.fromValue( Pref.getInstance().getLogLevel() );
		maxLogSize = Pref.getInstance().getLogSize();
		
		enabledTags.clear();
		for ( String tag : Pref.getInstance().getLogTags().split(";") ) {
			if ( tag == null || tag.isBlank() )
				continue;
			
			enabledTags.add( tag );
			if ( tag.equalsIgnoreCase("Plugin Instance") ) {
				pluginInstanceLogging = true;
			}
		}

		// "Test" and "Timing" are always enabled after a load. saveSettings then stores them too,
		// so they can be duplicated after the next load.
		enabledTags.add("Test");
		enabledTags.add("Timing");
		
		refreshPluginLogTags();
	}
	
	public void setLevel(LogLevel level) {
		this.level = level;
	}
	
	public LogLevel getLevel() {
		return level;
	}
	
	public void clearLog() {
		try {
			// This only truncates an existing file; TRUNCATE_EXISTING throws if the file is
			// absent. getBytes() here uses the platform charset, not UTF-8.
			Files.write( logFile, ("--- Manually Cleaned Log File ---"  + System.lineSeparator()).getBytes(), StandardOpenOption.TRUNCATE_EXISTING );
		} catch ( IOException e ) {
			e.printStackTrace();
		}
	}
	
	public void startGroomingTimer() {
		// Each call starts a new Timer thread and does not cancel the earlier one.
		groomTimer = new Timer();
		groomTimer.scheduleAtFixedRate( new TimerTask() {
			
			@Override
			public void run() {
				groomLog();
			}
		}, 5000, 10*60*1000); // 5s in MS, and every 10 min
		
	}
	
	public void groomLog() {
		try {
			// Writes are suspended so that no append lands while the file is being trimmed. Both
			// paths below clear the flag again.
			suspended.set( true );
			if ( Files.size( logFile ) > maxLogSize ) {
				FileUtil.trimLogFile( logFile.toString() );
			}
			suspended.set( false );
		} catch ( Exception e ) {
			suspended.set( false );
			// The flag is already cleared here, so this error can be written, as long as the "Log"
			// tag is enabled.
			getInstance().logError("Log", "Could not analyze log file and sanitize the log file during grooming.");
		}		
	}

	public static void dumpDebugInfo(boolean print, Object... args ) {
		if ( !print ) return;
		
		System.err.println("********* ERROR *********");
		System.err.println("Code failed to execute safely. Here is the debug info:");
		StackTraceElement[] traceElements  = Thread.currentThread().getStackTrace();
		
		System.err.println("");
		System.err.println("Method history:");
		// Prints only the first four frames, which include getStackTrace and this method itself.
		// This assumes the stack is at least four frames deep. A null arg throws a
		// NullPointerException.
		for ( int i=0; i<4; i++ ) {
			System.err.println("[" + i + "] " + traceElements[i].getMethodName() + "" );
		}
		for ( Object v : args ) {
			System.err.println("var = " + v.toString() );
		}
		
		System.err.println("****** END REPORT ******");
	}

	public void setTagEnabled(String tag, boolean set) {
		if ( set ) {
			if ( !enabledTags.contains(tag) ) {
				enabledTags.add(tag);
				if ( tag.equalsIgnoreCase("Plugin Instance") ) {
					pluginInstanceLogging = true;
				}
			}
		}
		else {
			if ( enabledTags.contains( tag ) ) {
				enabledTags.remove( tag );
				if ( tag.equalsIgnoreCase("Plugin Instance") ) {
					pluginInstanceLogging = false;
				}
			}
		}
		
		// Every toggle is saved straight away, including the no-op case where the state is already
		// as asked.
		saveSettings();
	}

	public boolean isTagEnabled(String tag) {		
		return enabledTags.contains(tag);
	}

	/**
	 * The new limit is checked at the next grooming run; it is not applied immediately.
	 */
	public void setMaxLogSize(int value) {
		this.maxLogSize = value;
		Pref.getInstance().setLogSize( value );
	}
	
	public int getMaxLogSize() {
		return this.maxLogSize;
	}
	
	/**
	 * Skips both the level and the tag filters; only suspension stops it.
	 */
	public void logWarnWithSource(String source, String message) {
		writeEntry("WARN ", "(" + source + ") " + message, false);		
	}

	public void logStartup() {
		// The log is trimmed before the startup banner so the banner is not lost in the trim.
		groomLog();
		
		logInfo("Initializing TP", "*** TOUCH PORTAL START EVENT ***");
		ZonedDateTime t = ZonedDateTime.now();		
		
		logInfo("Initializing TP","Date: " + t.getYear() + " " + t.getMonth() + " " + t.getDayOfMonth() );
		
		logInfo("Initializing TP","Version: " + MainJavaFXApp.version );
		
		if (DesktopUtils.isWindows() ) {
			logInfo("Initializing TP", "OS: " + DesktopUtils.getWindowsCaption() );
		}
		else {
			logInfo("Initializing TP", "OS: " + System.getProperty("os.name") );
		}
	}

	/**
	 * Write timing information with a timestamp to the console.
	 * @param t Text to print to the screen.
	 */
	public void logTiming(String t) {
		// Goes to stdout only, never to the log file, and ignores both level and tags.
		String s = timeFormat.format(Instant.now().atZone(zone))
				+ " - [TIMING] " + t;
		System.out.println(s);		
	}

	/**
	 * Rebuilds the list of plugin ids that are allowed to log, taken from preferences. Call it
	 * again after plugins or their log preferences change.
	 */
	public void refreshPluginLogTags() {
		
		pluginIds.clear();
		for ( Plugin plugin : PluginManager.getInstance().getPlugins()) {
			if ( Pref.getInstance().isPluginAllowLog( plugin.getSanitizedId() )) {
				pluginIds.add( plugin.getSanitizedId() );
			}
		}
		
	}

	public void logPluginInfo(String pluginId, String tag, String message) {
		if ( (level == LogLevel.LOG_LEVEL_ERRORS_ONLY) || (level == LogLevel.LOG_LEVEL_NONE) ) return;	// ignore INFO messages
		
		// Plugin entries are filtered by plugin id, not by tag, so the tag here is only a label.
		if( !pluginIds.contains( pluginId ) ) 
			return;	// logging is not allowed for this plugin
		
		writeEntry("LOG  ", "[" + tag + "] " + message, false);
	}


	public void logPluginError(String pluginId, String tag, String message) {
		if ( level == LogLevel.LOG_LEVEL_NONE ) return;	// only ignore errors if none is set
		
		if( !pluginIds.contains( pluginId ) ) 
			return;	// logging is not allowed for this plugin
		
		writeEntry("ERROR", "[" + tag + "] " + message, true);
	}

	
}
