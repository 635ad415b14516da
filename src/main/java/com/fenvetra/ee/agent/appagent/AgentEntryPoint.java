/*
 * Starts the agent from -javaagent. premain records the main thread and raises the in-premain
 * flag, then start finds the install folder from where this class was loaded, sets up logging
 * there and initializes the agent. The install folder is found once and cached. Every failure is
 * caught and printed to standard error, so the application's main method always runs, with or
 * without the agent.
 */
package com.fenvetra.ee.agent.appagent;

import com.fenvetra.ee.agent.appagent.kernel.AgentInitContext;
import com.fenvetra.ee.agent.appagent.kernel.JavaAgent;
import com.fenvetra.ee.controller.api.constants.AgentType;
import com.fenvetra.util.org.apache.log4j.FileAppender;
import com.fenvetra.util.org.apache.log4j.xml.DOMConfigurator;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.nio.file.Files;

/**
 * The agent's entry point: {@code -javaagent:} calls {@link #premain} before the application's main method.
 * It finds the install folder (the folder of the agent jar) and starts the agent there; a failing start is reported
 * and the application goes on without the agent.
 */
public class AgentEntryPoint {

    /**
     * All three fields are volatile, so threads started during startup see the values premain
     * sets.
     */
    private static volatile Thread mainThread;
    private static volatile String baseInstallDirectory;
    private static volatile boolean inPremain;

    /**
     * The logging configuration in the install folder, and the default one in the agent jar beside this class. The
     * first commit hides this name (ProxyControlEntryPoint's logFileName), so it is left blank.
     */
    static final String LOG_CONFIG_FILE_NAME = "";

    public static void premain(String agentArgs, Instrumentation instrumentation) {
        // The main thread is recorded before anything else, so code run during startup can already
        // ask for it.
        mainThread = Thread.currentThread();
        inPremain = true;
        try {
            start(agentArgs, instrumentation);
        } finally {
            // Cleared in finally, so the flag drops even when start throws.
            inPremain = false;
        }
    }

    private static void start(String agentArgs, Instrumentation instrumentation) {
        String installDir = getBaseInstallDirectory();
        // Without a folder neither logging nor the agent can start, so the reason goes to standard
        // error.
        if (installDir == null) {
            System.err.println("Agent not started: the install folder of the agent jar was not found");
            return;
        }
        // The context carries the -javaagent argument string into the agent's startup.
        AgentInitContext context = new AgentInitContext();
        context.setAgentArgs(agentArgs);
        try {
            configureLogging(installDir);
            new JavaAgent().initialize(installDir, instrumentation, context, AgentType.APP_AGENT);
        } catch (Throwable t) {
            System.err.println("Agent not started: " + t);
            t.printStackTrace();
        }
    }

    /**
     * Logs into the log folder under the install folder, as the logging configuration of the install folder says;
     * the first start writes the default configuration there.
     */
    static void configureLogging(String installDir) throws IOException {
        // The logging configuration sits in the configuration folder under the install folder.
        File configFile = new File(installDir + File.separator + JavaAgent.configDirName, LOG_CONFIG_FILE_NAME);
        // The default is copied only when no file is there, so a configuration edited in the
        // install folder is kept across restarts.
        if (!configFile.exists()) {
            InputStream in = AgentEntryPoint.class.getResourceAsStream(LOG_CONFIG_FILE_NAME);
            try {
                // Throws IOException if the configuration folder is missing; start catches it and
                // the agent is not started.
                Files.copy(in, configFile.toPath());
            } finally {
                // The resource stream is closed even when the copy fails.
                in.close();
            }
        }
        File logsDir = new File(installDir, JavaAgent.LOGS_DIR_NAME);
        // The result is not checked; a log folder that already exists is used as it is.
        logsDir.mkdirs();
        // The log folder is handed over before the configuration file is read on the next line.
        FileAppender.setAgentLogDir(logsDir.getPath());
        DOMConfigurator.configure(configFile.getPath());
    }

    /**
     * @return true while premain runs
     */
    public static boolean isInPremain() {
        return inPremain;
    }

    /**
     * @return the thread that started the agent, the application's main thread
     */
    public static Thread getMainThread() {
        return mainThread;
    }

    public static String getBaseInstallDirectory() {
        // Not synchronized, so two threads may both look the folder up; both store the same path.
        if (baseInstallDirectory == null) {
            baseInstallDirectory = getAgentInstallDirectory();
        }
        return baseInstallDirectory;
    }

    /**
     * @return the folder that holds the agent jar (or the class folder the agent runs from), or null if unknown
     */
    public static String getAgentInstallDirectory() {
        try {
            // Where this class was loaded from: the agent jar, or a folder of classes.
            URL location = AgentEntryPoint.class.getProtectionDomain().getCodeSource().getLocation();
            File codeSource = new File(location.toURI());
            // A jar file gives its parent folder; a class folder is used as it is.
            File dir = codeSource.isFile() ? codeSource.getParentFile() : codeSource;
            return dir == null ? null : dir.getAbsolutePath();
        } catch (Exception e) {
            return null;
        }
    }
}
