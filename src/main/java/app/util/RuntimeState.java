package app.util;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Process-wide holder of the values shown on the info page (Java version and location, executable
 * path, firewall network profile, last device background size), shared through a single lazily
 * created instance.
 */
public class RuntimeState {

    private String javaVersion = "";
    private String javaLocation = "";
    private String executablePath = "";
    private String networkProfile = "";
    private int deviceBackgroundWidth = 0;
    private int deviceBackgroundHeight = 0;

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

    public String getJavaVersion() {
        return javaVersion;
    }

    public void setJavaVersion(String javaVersion) {
        this.javaVersion = javaVersion;
    }

    public String getJavaLocation() {
        return javaLocation;
    }

    public void setJavaLocation(String javaLocation) {
        this.javaLocation = javaLocation;
    }

    public String getExecutablePath() {
        return executablePath;
    }

    public void setExecutablePath(String executablePath) {
        this.executablePath = executablePath;
    }

    public void setDeviceBackgroundWidth(int deviceBackgroundWidth) {
        this.deviceBackgroundWidth = deviceBackgroundWidth;
    }

    public void setDeviceBackgroundHeight(int deviceBackgroundHeight) {
        this.deviceBackgroundHeight = deviceBackgroundHeight;
    }

    public int getDeviceBackgroundWidth() {
        return deviceBackgroundWidth;
    }

    public int getDeviceBackgroundHeight() {
        return deviceBackgroundHeight;
    }

    public void setNetworkProfile(String networkProfile) {
        this.networkProfile = networkProfile;
    }

    public String getNetworkProfile() {
        return networkProfile;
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
