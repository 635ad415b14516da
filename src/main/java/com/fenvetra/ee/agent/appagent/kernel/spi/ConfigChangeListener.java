package com.fenvetra.ee.agent.appagent.kernel.spi;

/**
 * A listener for changes of a configuration file, kept by the configuration manager per file.
 */
public interface ConfigChangeListener {

    /** Told that the watched file was written; a listener that only watches for the file's removal ignores it. */
    default void onConfigFileChanged(String configLocation, long length, long lastModifiedTime) {
    }

    /** Told that the watched file was removed; a listener that only reads changes ignores it. */
    default void onConfigFileDeleted(String configLocation) {
    }
}
