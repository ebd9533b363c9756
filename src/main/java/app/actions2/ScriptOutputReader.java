/*
 * Reads a process stream on its own thread and reports the text to a listener as it arrives. Lines
 * are joined without separators, and each callback receives everything read so far. One more call
 * with the full text follows the end of the stream, so the last value is delivered twice.
 */
package app.actions2;

import app.core.log.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ScriptOutputReader extends Thread {

    InputStream stream;

    ScriptOutputListener callback;

    public ScriptOutputReader(InputStream inputStream, ScriptOutputListener listener) {
        this.stream = inputStream;
        this.callback = listener;
    }


    @Override
    public void run() {
        try {
            String value = "";

            InputStreamReader isr = new InputStreamReader(this.stream);
            BufferedReader br = new BufferedReader(isr);

            String line = null;
            while ((line = br.readLine()) != null) {
                value += line;
                if(callback != null){
                    callback.onResult(value);
                }
            }
            System.out.println("OUT TO VALUE: " + value);

            if(callback != null){
                callback.onResult(value);
            }




        } catch (IOException e) {
            // Read failures are logged, and no final callback is made in that case.
            Logger.getInstance().logError("Script", "Failed reading the data from the script process: " + e.getMessage());
        }
    }
}
