/*
 * Starts the task at once on a daemon thread. Such a thread does not keep the JVM alive, so the
 * task may be cut off when the application exits.
 */
package com.fenvetra.ee.util;

/** Runs a task on a new daemon thread named after it. */
public final class ThreadLauncher {

    private ThreadLauncher() {
    }

    public static Thread launch(Runnable task) {
        Thread t = new Thread(task, task.getClass().getSimpleName());
        t.setDaemon(true);
        t.start();
        return t;
    }
}
