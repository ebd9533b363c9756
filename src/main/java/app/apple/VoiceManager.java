/*
 * Keeps one shared instance that lists the voices reported by the say command and sends text
 * through a SpeechDebouncer. loadVoices fills the list from the command's output and puts a
 * Default entry first; getVoices and findVoice serve that list to the editor rows. The instance
 * registers on the application event bus when created and also keeps a plain counter.
 */
package app.apple;

import app.util.EventBusHolder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Scanner;

public class VoiceManager {

    private SpeechDebouncer debouncer = new SpeechDebouncer();
    private int count = 0;

    private ArrayList<Voice> voices = new ArrayList<>();

    private static VoiceManager instance;

    private VoiceManager() {
        EventBusHolder.getBus().register(this);
    }

    public static VoiceManager getInstance() {
        if (null == instance) {
            synchronized (VoiceManager.class) {
                if (null == instance) {
                    instance = new VoiceManager();
                }
            }
            if (null != instance) {
                instance.init();
            }
        }
        return instance;
    }

    public void init () {
    }

    public void speak(String text) {
        debouncer.enqueue(text);
    }

    public void incrementCount() {
        count++;
    }

    public int getCount() {
        return count;
    }


    public void loadVoices() {

        Process process;
        try {
            // Each output line is parsed as one voice; if none is found, the listing is requested
            // again with a quoted question mark.
            process = Runtime.getRuntime().exec("say -v?");
            Scanner scanner = new Scanner(process.getInputStream());

            while (scanner.hasNextLine()) {
                parseVoiceLine(scanner.nextLine());
            }

            if (voices.size() < 1) {
                process = Runtime.getRuntime().exec("say -v '?'");
                scanner = new Scanner(process.getInputStream());

                while (scanner.hasNextLine()) {
                    parseVoiceLine(scanner.nextLine());
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Default goes first even after an IOException, so after a normal return the list holds at
        // least that entry; each call adds to what earlier calls added.
        voices.add(0, new Voice("Default"));
    }


    private void parseVoiceLine(String line) {
        // Text after "#" is dropped and runs of spaces collapse to one; the last token is the
        // locale and the words before it are the name. Example: "Alex    en_US # Hello" gives
        // Alex [en_US].
        String tmp = line.split("#", 2)[0].trim().replaceAll(" +", " ");
        int sp = tmp.lastIndexOf(' ');
        // The split happens only when a space follows the first character; a blank line gives one
        // empty token and so a voice with an empty name.
        String[] cl = sp > 0 ? new String[] {tmp.substring(0, sp), tmp.substring(sp + 1)} : new String[] {tmp};
        if (cl.length > 1) {
            voices.add(new Voice(cl[0].trim(), cl[1].trim()));
        } else if (cl.length > 0) {
            voices.add(new Voice(cl[0].trim()));
        }
    }

    public ArrayList<Voice> getVoices() {
        return this.voices;
    }

    public Voice findVoice(String v) {
        for (Voice voice : voices) {
            if (voice.getName().equalsIgnoreCase(v)) {
                return voice;
            }
        }
        // No match gives a new Default voice, not an element of the list.
        return new Voice("Default");
    }
}
