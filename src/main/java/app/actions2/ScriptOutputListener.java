package app.actions2;

/**
 * Receives the output a ScriptOutputReader has gathered so far.
 */
public interface ScriptOutputListener {
    void onResult(String value);
}
