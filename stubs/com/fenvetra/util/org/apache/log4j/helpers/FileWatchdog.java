/*
 * Stand-in: the relocated log4j 1.2 FileWatchdog, handing on to log4j 1.2.17: a thread that calls doOnChange()
 * whenever the watched file changes.
 */
package com.fenvetra.util.org.apache.log4j.helpers;

public abstract class FileWatchdog extends org.apache.log4j.helpers.FileWatchdog {

    protected FileWatchdog(String filename) {
        super(filename);
    }
}
