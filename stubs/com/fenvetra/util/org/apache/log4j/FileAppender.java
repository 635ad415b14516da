/*
 * Stand-in: the relocated log4j 1.2 FileAppender, handing on to log4j 1.2.17. A relative file name given in the
 * logging configuration is placed in the agent's log folder, set once by the start.
 */
package com.fenvetra.util.org.apache.log4j;

import java.io.File;

public class FileAppender extends org.apache.log4j.FileAppender {

    private static volatile String agentLogDir;

    public static void setAgentLogDir(String dir) {
        agentLogDir = dir;
    }

    @Override
    public void setFile(String file) {
        String dir = agentLogDir;
        // Joins a relative name to the folder from setAgentLogDir; log4j's setFile keeps the name
        // as given.
        super.setFile(dir == null || new File(file).isAbsolute() ? file : new File(dir, file).getPath());
    }
}
