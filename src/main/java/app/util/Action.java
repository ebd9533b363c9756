package app.util;

/**
 * A piece of work handed on to run later, e.g. once an image edit has been saved.
 */
public interface Action {

    void execute();
}
