/*
 * Immutable pairing of a text with an integer delay, both fixed at construction.
 */
package app.model;

public class TimedText {

    private String text = "";
    private int delay = 100;

    public TimedText(String text, int delay){
        this.text = text;
        this.delay = delay;
    }

    public String getText(){return text;}
    public int getDelay(){return delay;}
}
