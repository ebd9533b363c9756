/*
 * Looks up UI strings in the app.frames.messages resource bundle for defaultLocale and fills $1,
 * $2 and so on with the given arguments. It also estimates how complete a language's translation
 * file is by comparing its count of non-empty lines with the base file's count.
 */
package app.frames;

import app.core.log.Logger;
import app.util.FileUtil;
import app.util.ThreadUtils;

import java.io.InputStream;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {

    // Properties:
    public static Locale defaultLocale = Locale.ENGLISH;

    /**
     * The base file's line count is cached after the first successful read, so it is read once.
     */
    private static int baseKeyCount = 0;

    private Messages() {
    }

    public static String getMessage(String key) {
        try {
            return ResourceBundle.getBundle("app.frames.messages",defaultLocale).getString(key);
        } catch (MissingResourceException e) {
            // A missing key yields the key wrapped in exclamation marks, so the gap shows in the
            // UI instead of throwing.
            return '!' + key + '!';
        }
    }

    public static String getMessageWithArgs(String key,String...arguments) {
        try {
            String baseValue =  ResourceBundle.getBundle("app.frames.messages",defaultLocale).getString(key);
            int index = 1;
            for(String arg:arguments){
                // A literal replace of every occurrence. For example, a value "$1 of $2" with
                // arguments "3" and "10" becomes "3 of 10".
                baseValue = baseValue.replace("$"+index,arg);
                index ++;
            }
            return baseValue;
        } catch (MissingResourceException e) {
            return '!' + key + '!';
        }
    }

    public static int getTranslationProgress(Locale li){
        // Estimates how much of a given language's translation file has been translated
        // Returns:
        // % x of translated records or -1

        // Work out base number of records
        if(baseKeyCount<1){
            InputStream baseMessages = ThreadUtils.openResourceStream("/app/frames/messages.properties");
            if(baseMessages!=null){
                baseKeyCount = FileUtil.countNonEmptyLines(baseMessages);
            }else{
                Logger.getInstance().logError("System" ,"Could not retrieve base-language information...");
            }
        }

        // Work out records in entry being translated...
        InputStream thisMessages = ThreadUtils.openResourceStream("/app/frames/messages_" + li.getLanguage().toLowerCase() + ".properties");
        if(thisMessages!=null){
            int thisKeyCount = FileUtil.countNonEmptyLines(thisMessages);
            // Rounded up to a whole percent. For example, 299 lines against 400 gives 74.75, which
            // returns 75.
            return (int)Math.ceil(((double) thisKeyCount / (double)baseKeyCount) *100);
        }else{
            // -1 means no file exists for that language.
            return -1;
        }
    }
}
