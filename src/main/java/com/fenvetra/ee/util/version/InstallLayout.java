/*
 * Volatile fields let a data directory or cached value set by a subclass be seen by every thread.
 */
package com.fenvetra.ee.util.version;

import java.io.File;

/** Where an installation keeps its data: a set directory, or one a subclass works out. */
public abstract class InstallLayout {

    protected volatile File dataDirectory;

    protected volatile File cachedValue;

    public File getDataDirectory() {
        return dataDirectory;
    }
}
