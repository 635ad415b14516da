/*
 * Starts with an empty class path and grows it through addJarFile, where both the directory helper
 * and the path-list helper end. Lookups consult the parent first, as URLClassLoader does by
 * default.
 */
package com.fenvetra.ee.util;

import com.fenvetra.ee.util.logging.AgentLogger;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

/** The class loader of an agent service: its jars (and the jars of its library folder) on top of a parent. */
public class ServiceClassLoader extends URLClassLoader {

    private final AgentLogger logger;

    public ServiceClassLoader(ClassLoader parent, AgentLogger logger) {
        super(new URL[0], parent);
        this.logger = logger;
    }

    public void addJarFile(String path) throws MalformedURLException {
        // The file's URI form is used, so spaces and other special characters are encoded. The
        // path is not checked for existence here.
        addURL(new File(path).toURI().toURL());
        if (logger.isDebugEnabled()) {
            logger.debug("class path of " + this + " takes " + path);
        }
    }

    /** Adds every jar file in the directory. */
    public void addLibraryDirectory(String dir) throws MalformedURLException {
        // Only the directory's own entries count: jars in subdirectories are not added, and a
        // missing or unreadable directory adds nothing.
        File[] files = new File(dir).listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            if (files[i].isFile() && files[i].getName().endsWith(".jar")) {
                addJarFile(files[i].getPath());
            }
        }
    }

    /**
     * Adds the entries of a path list (separated by the platform's path separator); a relative entry is
     * taken from {@code baseDir}, and a directory entry, where {@code expandDirectories} is set, stands for
     * the jars in it. A missing entry fails where {@code failOnMissing} is set and is logged otherwise.
     */
    public void addJarEntries(String paths, boolean failOnMissing, String baseDir, boolean expandDirectories)
            throws MalformedURLException {
        for (String entry : paths.split(File.pathSeparator)) {
            // Blank entries, such as those from a doubled or trailing separator, are skipped.
            if (entry.trim().length() == 0) {
                continue;
            }
            File f = new File(entry.trim());
            // A relative entry lib/x.jar with base /opt/svc becomes /opt/svc/lib/x.jar. Without a
            // base it resolves against the working directory.
            if (!f.isAbsolute() && baseDir != null) {
                f = new File(baseDir, entry.trim());
            }
            if (!f.exists()) {
                if (failOnMissing) {
                    throw new IllegalArgumentException("no such class path entry: " + f);
                }
                logger.warn("class path entry not found: " + f);
            } else if (f.isDirectory() && expandDirectories) {
                addLibraryDirectory(f.getPath());
            } else {
                addJarFile(f.getPath());
            }
        }
    }
}
