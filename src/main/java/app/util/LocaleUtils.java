package app.util;

import app.core.utilities.Pref;

import java.util.Locale;

import org.json.JSONObject;

/**
 * Util class to handle various language and localisation tasks
 *
 */
public class LocaleUtils {

	/**
	 * Locale instances as constants here for easy access
	 */
	public final static Locale ENGLISH = new Locale("en", "EN");
	/**
	 * Each name here must stay in step with localeForName, nameForLanguageTag and localeForCode,
	 * which map by hand with no shared table.
	 */
	public final static Locale DUTCH = new Locale("nl", "NL");
	public final static Locale FRENCH = new Locale("fr", "FR");
	public final static Locale SPANISH = new Locale("es", "ES");
	public final static Locale GERMAN = new Locale("de", "DE");
	public final static Locale PORTUGUESE = new Locale("pt", "PT");
	public final static Locale TURKISH = new Locale("tr", "TR");
	public final static Locale RUSSIAN = new Locale("ru", "RU");
	public final static Locale ITALIAN = new Locale("it", "IT");
	public final static Locale FINNISH = new Locale("fi", "FI");

	/**
	 * Map locale name to locale instance
	 *
	 * @param localeName The name of the locale
	 * @return The matching locale
	 */
	public static Locale localeForName(String localeName) {
		// Names are compared exactly and case-sensitively; any unknown name falls through to
		// English, and a null name throws.
		if (localeName.equals("English")) {
			return ENGLISH;
		}
		if (localeName.equals("Nederlands")) {
			return DUTCH;
		}
		if (localeName.equals("Francais")) {
			return FRENCH;
		}
		if (localeName.equals("Espanol")) {
			return SPANISH;
		}
		if (localeName.equals("Deutsch")) {
			return GERMAN;
		}
		if (localeName.equals("Portugu\u00eas")) {
			return PORTUGUESE;
		}
		if (localeName.equals("T\u00fcrk\u00e7e")) {
			return TURKISH;
		}
		// Matches the name shown to users; the escapes spell a native-script name, so the text
		// must be compared exactly as written and cannot be typed in ASCII.
		if (localeName.equals("P\u0443\u0441\u0441\u043a\u0438\u0439")) {
			return RUSSIAN;
		}
		if (localeName.equals("Italiano")) {
			return ITALIAN;
		}
		if (localeName.equals("Suomalainen")) {
			return FINNISH;
		}
		// default
		return ENGLISH;
	}

	/**
	 * Map locale by language tag to its name
	 *
	 * @param languageTag The language tag of the locale
	 * @return The matching name
	 */
	public static String nameForLanguageTag(String languageTag) {
		// Only the language part of the tag is checked, so "pt-BR" and "pt-PT" both give the same
		// name; an empty or malformed tag gives an empty language and ends at English.
		Locale locale = Locale.forLanguageTag(languageTag);

		if (locale.getLanguage().equals("nl")) {
			return "Nederlands";
		}
		if (locale.getLanguage().equals("fr")) {
			return "Francais";
		}
		if (locale.getLanguage().equals("es")) {
			return "Espanol";
		}
		if (locale.getLanguage().equals("de")) {
			return "Deutsch";
		}
		if (locale.getLanguage().equals("pt")) {
			return "Portugu\u00eas";
		}
		if (locale.getLanguage().equals("tr")) {
			return "T\u00fcrk\u00e7e";
		}
		if (locale.getLanguage().equals("ru")) {
			return "P\u0443\u0441\u0441\u043a\u0438\u0439";
		}
		if (locale.getLanguage().equals("it")) {
			return "Italiano";
		}
		if (locale.getLanguage().equals("fi")) {
			return "Suomalainen";
		}
		// default
		return "English";
	}

	/**
	 * Map locale code to Locale instance
	 *
	 * @param code The 2 character code
	 * @return The matching Locale instance
	 */
	public static Locale localeForCode(String code) {
		// Takes a bare lowercase language code; "NL" or "nl-NL" does not match and returns
		// English.
		if (code.equals("nl")) {
			return DUTCH;
		}
		if (code.equals("fr")) {
			return FRENCH;
		}
		if (code.equals("es")) {
			return SPANISH;
		}
		if (code.equals("de")) {
			return GERMAN;
		}
		if (code.equals("pt")) {
			return PORTUGUESE;
		}
		if (code.equals("tr")) {
			return TURKISH;
		}
		if (code.equals("ru")) {
			return RUSSIAN;
		}
		if (code.equals("it")) {
			return ITALIAN;
		}
		if (code.equals("fi")) {
			return FINNISH;
		}
		// default
		return ENGLISH;
	}

	/**
	 * Tries to get a localized string from a JSONObject
	 *
	 * @param obj         The JSONObject to get the value from
	 * @param key         The key (as in regular key_* without any localized version)
	 * @return The found value
	 */
	public static String getLocalizedString(JSONObject obj, String key) {
		// Falls back to the plain key, or "" if it is absent, when no key with the language suffix
		// exists; e.g. key "title" with language "de" looks up "title_de" first.
		String value = obj.optString(key, "");
		String localizedKey = key + "_" + Locale.forLanguageTag(Pref.getInstance().getLanguage()).getLanguage().toLowerCase();
		if (obj.has(localizedKey)) {
			value = obj.getString(localizedKey);
		}
		return value;
	}
}
