package app.plugin;

import app.core.log.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Forwards a child process stream to the logger line by line until the stream ends.
 */
public class StreamLogger extends Thread {

    InputStream is;
    String level;
    String prefix;
    String source;

    /**
     * A prefix of more than 20 characters keeps its last 20, then trimmed; 25 characters become
     * the final 20.
     */
    public StreamLogger(InputStream is, String level, String prefix,String source) {
        this.is = is;
        this.level = level;
        this.source=source;
        // Keep only the last 20 characters of long prefixes
        this.prefix = prefix.length() > 20 ? prefix.substring(prefix.length() - 20).trim() : prefix;
    }

    @Override
    public void run() {
        try {
            InputStreamReader inputStreamReader = new InputStreamReader(is);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            String line = null;
            while ((line = bufferedReader.readLine()) != null)
            {
                // This compares references, so it matches only when the same "ERROR" literal
                // instance is passed in, as LaunchTask does.
                if (level =="ERROR")
                    Logger.getInstance().logPluginError(source,this.prefix, line);
                else
                    Logger.getInstance().logPluginInfo(source,this.prefix, line);
            }
        } catch (IOException ioe)
        {
            // Read errors end forwarding for this stream; the process itself keeps running.
            ioe.printStackTrace();
        }
    }
}
