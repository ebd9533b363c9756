package app.util;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Process-wide holder of connection and display values, shared through a single lazily created
 * instance.
 */
public class RuntimeState {

    private String address = "";
    private String label = "";
    private String title = "";
    private String message = "";
    private int port = 0;
    private int count = 0;

    // Prevent object instantiation
    private RuntimeState() {
    }

    /**
     * Read outside the lock in getInstance; without volatile another thread may observe it before
     * construction completes.
     */
    private static RuntimeState instance;

    public static RuntimeState getInstance() {
        if (instance == null) {
            // The second null check inside the lock ensures only one instance is created when
            // threads race past the first check.
            synchronized (RuntimeState.class) {
                if (instance == null) {
                    instance = new RuntimeState();
                }
            }
        }
        return instance;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getPort() {
        return port;
    }

    public int getCount() {
        return count;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    // Runs "java -version"; true when it exits with an error or prints no version line.
    public static boolean isJavaMissing() {
        try {
            Process process = Runtime.getRuntime().exec("java -version");
            // The version banner is read from the error stream because that is where "java
            // -version" prints it.
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
            String line;
            String output = null;

            while ((line = reader.readLine()) != null) {
                if (line.contains("version")) {
                    output = line;
                }
            }

            // Output is drained before waiting, so the process cannot block on a full pipe.
            int exitCode = process.waitFor();
            if (exitCode != 0 || output == null) {
                return true;
            }

            String version = null;
            if (output.contains("\"")) {
                version = output.split("\"")[1];
            }

            if (version == null || version.isBlank()) {
                return false;
            }

        } catch (Exception e) {
            // Any failure to launch, including no java on the path, returns false, not true.
            return false;
        }
        return false;
    }

}
