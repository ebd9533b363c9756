/*
 * Holds one process entry, a process string and a title, and decides with isListed whether the
 * process list window shows it.
 */
package app.velnetia.processes;

public class ProcessInfo {
    private String process = "";
    private String title = "";

    public ProcessInfo(String process, String title) {
        this.process = process;
        this.title = title;
    }

    public String getProcess() {
        return process;
    }

    public String getTitle() {
        return title;
    }

    public boolean isListed() {
        boolean result = true;
        // explorer.exe entries without a title are hidden
        if(process.toLowerCase().contains("\\explorer.exe") && title.isBlank()) {
            result = false;
        }
        return result;
    }
}
