package app.core.model4;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Properties;

/**
 * Reads properties from a properties file.
 */
public class PropertyFile {
    /** Resolved file handle. */
    File file = null;

    /**
     * Instantiates a new property file.
     *
     * @param file
     *            the file
     */
    public PropertyFile(File file) {
        this.file = file;
    }

    /**
     * Reads the given property from the file.
     *
     * @param propertyName
     *            the property name
     * @param defaultValue
     *            the default value
     * @return the property value, or the default value if not found
     */
    public String readProperty(String propertyName, String defaultValue) {
        String propertyValue = defaultValue;
        try {
            // Any read failure, including a missing file, is swallowed and the default is
            // returned. The file is opened and parsed again on every call, so edits on disk show
            // up on the next read.
            FileReader reader = new FileReader(file);

            Properties props = new Properties();
            props.load(reader);
            if (props.containsKey(propertyName)) {
                propertyValue = props.getProperty(propertyName);
            }

            // Not reached when load throws, so the reader stays open on an IOException.
            reader.close();
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        }
        return propertyValue;

    }
}
