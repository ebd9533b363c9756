/*
 * Keeps application settings as string key/value pairs in a `config.properties` file under the
 * base folder from `AppPaths`, reached through one lazily created instance. The constructor makes
 * sure the file exists. Reads go through an in-memory cache filled on first lookup, while writes
 * update the cache and rewrite the whole file. The typed getters and savers convert to and from
 * the stored strings. `reset` wipes the file but carries two keys over.
 */
package app.util;

import app.core.controls.AppPaths;
import app.core.log.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

public class Settings {

	private static Settings instance;
	public static AtomicBoolean settingsChanged = new AtomicBoolean(false);

	private HashMap<String, String> cache = new HashMap<String, String>();

	private Settings() {

		File f = new File(AppPaths.getBaseFolder() + File.separator + "config.properties");
		if (!f.exists()) {
			try {
				f.getParentFile().mkdirs();
				f.createNewFile();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}

	}

	/**
	 * Double-checked creation. The field is not volatile, so visibility between threads rests on
	 * the synchronized block alone.
	 */
	public static Settings getInstance() {
		if (instance == null) {
			synchronized (Settings.class) {
				if (instance == null) {
					instance = new Settings();
				}
			}
		}

		return instance;
	}

	/**
	 * The cache is updated before any file work, so the new value is returned by `getString` even
	 * if writing fails. The file is loaded, changed and stored in full to keep the other keys.
	 */
	public void save(String key, String value) {

		cache.put(key, value);

		File f = new File(AppPaths.getBaseFolder() + File.separator + "config.properties");
		if (!f.exists()) {
			try {
				f.createNewFile();
			} catch (IOException ex) {
				Logger.getInstance().logError("Settings", "Could not create the settings file: " + ex.getLocalizedMessage());
				return;
			}
		}

		try {
			FileReader input = new FileReader(f);
			Properties prop = new Properties();
			prop.load(input);
			prop.setProperty(key, value);

		    FileWriter out = new FileWriter(f);
		    prop.store(out, "host settings");
		    out.close();

		    input.close();
		} catch (FileNotFoundException ex){
			Logger.getInstance().logError("Settings", "Could not write to the settings file (1): " + ex.getLocalizedMessage());
		} catch (IOException ex){
			Logger.getInstance().logError("Settings", "Could not write to the settings file (2): " + ex.getLocalizedMessage());
		}
	}

	public String getString(String key, String defaultValue) {
		// A cached key is answered without reading the file, including a default cached for an
		// absent key, so a later call with a different default still returns the first one.
		if (cache.containsKey(key)) {
			return cache.get(key);
		}
		File f = new File(AppPaths.getBaseFolder() + File.separator + "config.properties");
		String toreturn = defaultValue;
		try {
			FileReader input = new FileReader(f);
			Properties prop = new Properties();
			prop.load(input);
			if (prop.containsKey(key)) {
				toreturn = prop.getProperty(key);
			} else {
				prop.stringPropertyNames();
			}
			input.close();
		} catch (FileNotFoundException ex) {
			// No settings file yet (first run): the defaults stand. Logging here would recurse, as the
			// Logger reads its level through this method.
		} catch (IOException ex){
			Logger.getInstance().logError("Settings", "Could not read from the settings file (2): " + ex.getLocalizedMessage());
		} catch (Exception ex) {
			Logger.getInstance().logError("Settings", "Could not read from the settings file (3): " + ex.getLocalizedMessage());
		}

		cache.put(key, toreturn);

		return toreturn;
	}

	public void saveInt(String key, int value) {
		save(key, Integer.toString(value));
	}

	public void saveDouble(String key, double value) {
		save(key, Double.toString(value));
	}

	public int getInt(String key, int defaultValue) {
		// The default is passed as text and parsed back. A stored value that is not an integer
		// makes `parseInt` throw `NumberFormatException` to the caller.
		return Integer.parseInt(getString(key, ""+defaultValue));
	}

	public double getDouble(String key, double defaultValue) {
		return Double.parseDouble(getString(key, ""+defaultValue));
	}

	public boolean getBoolean(String key, boolean defaultValue) {
		return Boolean.parseBoolean(getString(key, ""+defaultValue));
	}

	public void initialize() {

	}

	/**
	 * Reads `betacode` and `beta` before deleting the file. It writes them back through `save`,
	 * which recreates the file, and only if the delete succeeded and the values are non-empty or
	 * positive. Clearing the cache afterwards makes every other key fall back to its default.
	 */
	public void reset() {
		File f = new File(AppPaths.getBaseFolder() + File.separator + "config.properties");

		if (f.exists()) {
			int betacode = getInt("betacode", 0);
			String beta = getString("beta", "");

			if (f.delete()) {
				if (betacode > 0) {
					saveInt("betacode", betacode);
				}
				if (!beta.isEmpty()) {
					save("beta", beta);
				}
			}
		}

		cache.clear();
	}

}
