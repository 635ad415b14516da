/*
 * Reads a node's saved properties once in load and answers every getter from them. Numbers come
 * back as -1 when missing or malformed, text values as null when missing. Entries prefixed "env."
 * form the saved environment. markUsed deletes the file but leaves the loaded values in place.
 */
package com.fenvetra.ee.agent.crashdetect;

import com.fenvetra.ee.util.logging.AgentLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * What was saved of a node's JVM process while it ran, read back to report its crash: a properties file named after
 * the node in the persistence folder. Once used for a report, the file is removed.
 */
class JVMProcessPersistenceFile {

    private static final String ENV_PREFIX = "env.";

    private final File file;

    private final Properties properties;

    private JVMProcessPersistenceFile(File file, Properties properties) {
        this.file = file;
        this.properties = properties;
    }

    /**
     * @return the saved process of the node, or null when none was saved or it cannot be read
     */
    static JVMProcessPersistenceFile load(String directory, String nodeName, AgentLogger logger) {
        // Node "web1" is looked up as web1.properties in the given folder. A missing file, or a
        // folder in its place, gives null.
        File file = new File(directory, nodeName + ".properties");
        if (!file.isFile()) {
            return null;
        }
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            properties.load(in);
            return new JVMProcessPersistenceFile(file, properties);
        } catch (IOException e) {
            logger.warn("Cannot read " + file + ": " + e);
            return null;
        }
    }

    long getProcessId() {
        return getLong("processId");
    }

    long getTimestamp() {
        return getLong("timestamp");
    }

    private long getLong(String key) {
        try {
            // A missing key defaults to "-1". The value is trimmed first, so " 4711 " gives 4711,
            // and "abc" gives -1.
            return Long.parseLong(properties.getProperty(key, "-1").trim());
        } catch (NumberFormatException e) {
            return -1L;
        }
    }

    Map<String, String> getEnvironment() {
        Map<String, String> env = new HashMap<String, String>();
        for (String key : properties.stringPropertyNames()) {
            if (key.startsWith(ENV_PREFIX)) {
                // "env.PATH=/bin" becomes PATH mapped to /bin. A new map is built on every call.
                env.put(key.substring(ENV_PREFIX.length()), properties.getProperty(key));
            }
        }
        return env;
    }

    String getWorkingDirectory() {
        return properties.getProperty("workingDirectory");
    }

    String getControllerHost() {
        return properties.getProperty("controllerHost");
    }

    String getAccountName() {
        return properties.getProperty("accountName");
    }

    String getNodeIdentifier() {
        return properties.getProperty("nodeIdentifier");
    }

    String getPath() {
        return properties.getProperty("path");
    }

    String getApplicationName() {
        return properties.getProperty("applicationName");
    }

    String getTierName() {
        return properties.getProperty("tierName");
    }

    String getNodeName() {
        return properties.getProperty("nodeName");
    }

    void markUsed() {
        file.delete();
    }

    public String toString() {
        // Parses the process id again on every call.
        return file + " (process " + getProcessId() + ")";
    }
}
