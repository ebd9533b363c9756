package app.core.log;

/**
 * How much the Logger writes, stored in preferences by its number. All (0, the default) writes
 * info, warnings and errors; errors only drops info and warnings; none writes nothing; debugger
 * only is offered with the developer tools.
 */
public enum LogLevel {
    LOG_LEVEL_ALL(0, "All"),
    LOG_LEVEL_ERRORS_ONLY(1, "Errors only"),
    LOG_LEVEL_NONE(2, "None"),
    LOG_LEVEL_DEBUGGER_ONLY(3, "Debugger only");

    private final int value;
    private final String label;

    LogLevel(int value, String label) {
        this.value = value;
        this.label = label;
    }

    public int getValue() {
        return value;
    }

    /**
     * The level stored under the number; an unknown number gives LOG_LEVEL_ALL.
     */
    public static LogLevel fromValue(int value) {
        for (LogLevel level : values()) {
            if (level.value == value) {
                return level;
            }
        }
        return LOG_LEVEL_ALL;
    }

    @Override
    public String toString() {
        return label;
    }
}
