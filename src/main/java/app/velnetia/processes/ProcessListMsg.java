/*
 * Wraps the JSON array of process entries posted on the event bus; ProcessListWindow reads it in
 * its subscriber.
 */
package app.velnetia.processes;

import org.json.JSONArray;

public class ProcessListMsg {
    private JSONArray processes;

    public ProcessListMsg(JSONArray processes) {
        this.processes = processes;
    }

    public JSONArray getProcesses() {
        return processes;
    }
}
