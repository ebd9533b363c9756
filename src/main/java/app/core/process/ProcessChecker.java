/*
 * Reports whether any visible process's command path contains the given text as a substring.
 * Processes whose command cannot be read are skipped.
 */
package app.core.process;

public class ProcessChecker {

    public static boolean isProcessRunning(String appName) {
        return ProcessHandle.allProcesses()
                .filter(ph -> {
                    String cmd = ph.info().command().orElse("");
                    if (cmd.isEmpty()) return false;
                    return cmd.contains(appName);
                })
                .findFirst()
                .isPresent();
    }
}
