/*
 * Loads one agent node into its own ChildFirstClassLoader and starts it while the JVM's system
 * properties are temporarily altered. start snapshots the properties, applies the node's own, and
 * resolves and invokes the agent's bootstrap entry method. It initializes the lifecycle when URLs
 * and main class are set, then restores the snapshot. setIds should run before start, because the
 * int-pair entry overload is chosen only when both ids are non-zero. Otherwise the String overload
 * receives agentConfig. shutdown stops the lifecycle and calls a static method on the agent class
 * through the same loader.
 */
package com.appdynamics.ee.agent.proxy.bootstrap.multiagent;

import com.fenvetra.ee.agent.appagent.services.multiagentmanager.MultiAgentBootstrap;
import com.fenvetra.ee.agent.appagent.services.multiagentmanager.MultiAgentManagerService;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Properties;

public class ProxyAgentLoader extends MultiAgentBootstrap {
    protected static final Logger logger;
    /**
     * Agent entry class name, produced by the first step (state 5) of the static block and
     * assigned after the loop.
     */
    private static final String agentClassName;
    private ClassLoader classLoader;
    /**
     * Set from the ids by setIds or directly by setAgentConfig; passed to the String entry
     * overload and returned by getDataSocketDirPath.
     */
    private String agentConfig;
    /**
     * Zero counts as unset: createWorkDirectory needs both ids non-zero.
     */
    private int primaryId;
    private int secondaryId;
    private static final String[] strings;

    ProxyAgentLoader(int port, String hostName, MultiAgentManagerService agentManagerService, Properties anchors) {
        super(port, hostName, agentManagerService, anchors, false);
    }

    /**
     * The finally block restores the captured properties even when loading or lifecycle setup
     * throws, so the node's properties do not outlive the call.
     */
    void start(URL[] agentJars, String primaryId, String secondaryId) throws Exception {
        Properties sysPropBackup = captureSystemProperties();
        try {
            applySystemProperties();
            resolveStartMethod(agentJars);
            // Both values are set, for example, by AgentStartTask from the manager's config path
            // and name.
            if (this.agentUrls != null && this.agentMainClassName != null) {
                initLifecycle();
            }
        } finally {
            restoreSystemProperties(sysPropBackup);
        }
    }

    /**
     * Each call builds a fresh loader whose parent is the loader of MultiAgentBootstrap, so
     * parent-first names resolve to the host's classes.
     */
    private void resolveStartMethod(URL[] agentJars) throws NoSuchMethodException, IOException, ClassNotFoundException, InvocationTargetException, IllegalAccessException {
        this.classLoader = new ChildFirstClassLoader(agentJars, MultiAgentBootstrap.class.getClassLoader());
        this.bootstrapClass = this.classLoader.loadClass(agentClassName);
        // Loads a class inside the agent's loader and invokes its static String[] method with
        // parentFirstPatterns; any failure is logged and loading continues.
        if (this.agentManagerService.isShouldShareClassesWithHostAgent()) {
            try {
                Class<?> sclz = this.classLoader.loadClass(strings[3]);
                Method m = sclz.getMethod(strings[5], ChildFirstClassLoader.parentFirstPatterns.getClass());
                m.setAccessible(true);
                m.invoke(null, new Object[]{ChildFirstClassLoader.parentFirstPatterns});
            } catch (Exception e) {
                logger.error(e.toString(), e);
            }
        }
        // With ids 3 and 7, the (int, int) overload is invoked with (3, 7); if either id is 0, the
        // String overload gets agentConfig instead. When stateH is true, the String overload is
        // invoked as well.
        if (createWorkDirectory()) {
            this.bootstrapClass.getMethod(strings[4], int.class, int.class).invoke(null, this.primaryId, this.secondaryId);
            if (!AgentFlags.stateH) {
                return;
            }
        }
        this.bootstrapClass.getMethod(strings[4], String.class).invoke(null, this.agentConfig);
    }

    public ClassLoader getAgentClassLoader() {
        return this.classLoader;
    }

    public void setAgentClassLoader(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    public String getDataSocketDirPath() {
        return this.agentConfig;
    }

    public void setAgentConfig(String agentConfig) {
        this.agentConfig = agentConfig;
    }

    /**
     * Rebuilds agentConfig as strings[1] + primary + strings[0] + secondary, overwriting any value
     * from setAgentConfig. When stateA is true, stateH becomes the negation of its value at entry.
     */
    public void setIds(int primaryId, int secondaryId) {
        boolean zStateH = AgentFlags.stateH;
        this.primaryId = primaryId;
        this.secondaryId = secondaryId;
        this.agentConfig = strings[1] + this.primaryId + strings[0] + this.secondaryId;
        if (AgentFlags.stateA) {
            AgentFlags.stateH = !zStateH;
        }
    }

    /**
     * Ids (5, 0) give false, which sends resolveStartMethod to the String overload.
     */
    public boolean createWorkDirectory() {
        return (this.primaryId == 0 || this.secondaryId == 0) ? false : true;
    }

    /**
     * A lifecycle that was never initialized is skipped. Any failure in the reflective call,
     * including a null loader when start never ran, is logged rather than thrown.
     */
    public void shutdown() {
        if (this.lifecycle != null) {
            this.lifecycle.stop();
        }
        try {
            ClassLoader classLoader = getAgentClassLoader();
            Class<?> agentClazz = classLoader.loadClass(agentClassName);
            Method m = agentClazz.getMethod("");
            m.invoke(null, new Object[0]);
        } catch (Exception e) {
            logger.error(strings[2], e);
        }
    }

    /**
     * Only single-character strings get this extra XOR with 0x32; empty and longer strings pass
     * through unchanged.
     */
    private static char[] toKeyedChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x32;
        }
        return chars;
    }

    /**
     * XORs each character in place with a key picked by position modulo 5, so position 6 uses key
     * 15, then interns the result.
     */
    private static String decode(char[] chars) {
        int length = chars.length;
        for (int i2 = 0; length > i2; i2++) {
            char c = chars[i2];
            int key;
            switch (i2 % 5) {
                case 0:
                    key = 109;
                    break;
                case 1:
                    key = 15;
                    break;
                case 2:
                    key = 16;
                    break;
                case 3:
                    key = 102;
                    break;
                default:
                    key = 50;
                    break;
            }
            chars[i2] = (char) (c ^ key);
        }
        return new String(chars).intern();
    }

    // XOR-decodes the class name, the string table and the logger name.
    static {
        // Starts in state 5, which stores the class name. State -1 then fills index 0, states 0 to
        // 3 fill indices 1 to 4, and state 4 fills index 5, publishes the table and creates the
        // logger.
        String[] strArr = new String[6];
        String[] strArr2 = strArr;
        int index = 0;
        String sS = "";
        int state = 5;
        String className = null;
        while (true) {
            String str = decode(toKeyedChars(sS));
            switch (state) {
                case 0:
                    strArr2[index] = str;
                    strArr2 = strArr;
                    index = 2;
                    sS = "";
                    state = 1;
                    continue;
                case 1:
                    strArr2[index] = str;
                    strArr2 = strArr;
                    index = 3;
                    sS = "";
                    state = 2;
                    continue;
                case 2:
                    strArr2[index] = str;
                    strArr2 = strArr;
                    index = 4;
                    sS = "";
                    state = 3;
                    continue;
                case 3:
                    strArr2[index] = str;
                    strArr2 = strArr;
                    index = 5;
                    sS = "";
                    state = 4;
                    continue;
                case 4:
                    strArr2[index] = str;
                    strings = strArr;
                    logger = Logger.getLogger(decode(toKeyedChars("")));
                    break;
                case 5:
                    className = str;
                    sS = "";
                    state = -1;
                    continue;
                default:
                    strArr2[index] = str;
                    strArr2 = strArr;
                    index = 1;
                    sS = "";
                    state = 0;
                    continue;
            }
            break;
        }
        // Assigned once after the loop, as a static final field requires.
        agentClassName = className;
    }
}
