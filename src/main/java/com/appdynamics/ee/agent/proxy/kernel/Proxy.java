/*
 * Starts the agent from static entry points and keeps the single JavaAgent that a later shutdown2
 * call stops. Both public init overloads first store their argument (version numbers or an
 * instance name) in static fields and then run the shared private init. The shared init skips
 * startup when a boolean system property is set, resolves the install directory, reads the agent
 * type from another system property and initializes a new JavaAgent with it. shutdown2 depends on
 * that agent. If init returned early, agent is null and the resulting NullPointerException is
 * caught and printed like any other shutdown failure.
 */
package com.appdynamics.ee.agent.proxy.kernel;

import com.appdynamics.ee.agent.proxy.ZmqProxyAgent;
import com.fenvetra.ee.agent.appagent.AgentEntryPoint;
import com.fenvetra.ee.agent.appagent.kernel.AgentInitContext;
import com.fenvetra.ee.agent.appagent.kernel.JavaAgent;
import com.fenvetra.ee.agent.appagent.kernel.config.SystemPropertyReader;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.controller.api.constants.AgentType;

import java.io.File;

public class Proxy {
    /**
     * Assigned only by the private init, and only once the type property is present. It stays
     * assigned even when initialize throws.
     */
    private static JavaAgent agent;
    /**
     * A value of zero means "not set" for isInitialized. Only init(int, int) assigns these two
     * fields.
     */
    private static int majorVersion;
    private static int minorVersion;

    /**
     * Lookup table filled once by the static block. By the code that uses it, slot 0 is a boolean
     * property name, slot 2 is the agent-type property, slot 8 is the install-directory property
     * and slot 4 is a file name joined to a config directory.
     */
    private static final String[] strings;

    // XOR-decodes the obfuscated string table
    static {
        // Ten slots. Each pass of the loop below fills exactly one of them.
        String[] decoded = new String[10];
        int index = 0;
        String encoded = "";
        // Starting at -1 sends the first pass to the default branch, which fills slot 0 and moves
        // to step 0 and slot 1. Each case k fills slot k+1, so pass 10 runs case 8, fills slot 9
        // and breaks.
        int step = -1;
        while (true) {
            // The step is captured before the switch so that the switch acts on this pass's step
            // and not on the one it sets next.
            int current = step;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            for (int pos = 0; length > pos; pos++) {
                char ch = chars[pos];
                int key;
                // The key repeats every five characters: positions 0 to 4 use 25, 53, 82, 60 and
                // 43, and position 5 uses 25 again. XOR with the same key twice gives back the
                // input.
                switch (pos % 5) {
                    case 0:
                        key = 25;
                        break;
                    case 1:
                        key = 53;
                        break;
                    case 2:
                        key = 82;
                        break;
                    case 3:
                        key = 60;
                        break;
                    default:
                        key = 43;
                        break;
                }
                chars[pos] = (char) (ch ^ key);
            }
            // Interning makes equal decoded strings share one instance.
            String value = new String(chars).intern();
            switch (current) {
                case 0:
                    decoded[index] = value;
                    index = 2;
                    encoded = "";
                    step = 1;
                    continue;
                case 1:
                    decoded[index] = value;
                    index = 3;
                    encoded = "";
                    step = 2;
                    continue;
                case 2:
                    decoded[index] = value;
                    index = 4;
                    encoded = "";
                    step = 3;
                    continue;
                case 3:
                    decoded[index] = value;
                    index = 5;
                    encoded = "";
                    step = 4;
                    continue;
                case 4:
                    decoded[index] = value;
                    index = 6;
                    encoded = "";
                    step = 5;
                    continue;
                case 5:
                    decoded[index] = value;
                    index = 7;
                    encoded = "";
                    step = 6;
                    continue;
                case 6:
                    decoded[index] = value;
                    index = 8;
                    encoded = "";
                    step = 7;
                    continue;
                case 7:
                    decoded[index] = value;
                    index = 9;
                    encoded = "";
                    step = 8;
                    continue;
                case 8:
                    decoded[index] = value;
                    break;
                default:
                    decoded[index] = value;
                    index = 1;
                    encoded = "";
                    step = 0;
                    continue;
            }
            // Reached only from case 8. Every other case uses continue and starts a new pass.
            break;
        }
        strings = decoded;
    }

    private static String instanceName;

    public static void init(int majorVersion, int minorVersion) {
        // Both versions are stored before init runs, so isInitialized reflects them even when
        // startup is skipped or fails.
        Proxy.majorVersion = majorVersion;
        Proxy.minorVersion = minorVersion;
        init();
    }
    
    public static void init(String instanceName) {
        // Leaves the version fields as they are, so if only this overload is used, isInitialized
        // stays false.
        Proxy.instanceName = instanceName;
        init();
    }
    
    private static void init() {
       
        // Boolean.getBoolean is true only when the property holds "true", ignoring case. In that
        // case nothing is created and agent stays unset.
        if (Boolean.getBoolean(strings[0])) {
            System.out.println(strings[1]);
            return;
        }
        
        // Resolved before the type check. It may be null, and a null value is passed to initialize
        // as it is.
        String installDir = getInstallDirectory();
        
        // AgentType.valueOf accepts only an exact constant name. An unknown name throws
        // IllegalArgumentException, which the catch below reports.
        String type = System.getProperty(strings[2]);
        if (type == null) {
            System.out.println(strings[3]);
            return;
        }
        
        try {
            agent = new JavaAgent();
            agent.initialize(installDir, null, new AgentInitContext(), AgentType.valueOf(type));
        } catch (Throwable t) {
            // Catching Throwable keeps any startup failure, including errors, from reaching the
            // caller.
            t.printStackTrace(System.out);
        }
    }
    
    public static boolean isInitialized() {
        // Both versions must be non-zero. For example, init(1, 0) leaves this returning false.
        if ( majorVersion == 0 || minorVersion == 0 )
            return false;
        return true;
    }
    
    public static String getInstanceName() {
        return instanceName;
    }
    
    public static int getMajorVersion() {
        return majorVersion;
    }
    
    public static int getMinorVersion() {
        return minorVersion;
    }
    
    public static String getInstallDirectory() {
        // The explicit system property takes priority, and the directory AgentEntryPoint reports
        // is the fallback.
        String installDir = System.getProperty(strings[8]);
        
        if (installDir == null) {
            installDir = AgentEntryPoint.getAgentInstallDirectory();            
            if (installDir == null) {
                System.out.println(strings[7]);
                return null;
            }
        }
        
        System.out.println(strings[9] + installDir + "");
        return installDir;
    }
    
    public static String resolveConfigFile(String configDir) {
        // The joined path is passed as a key to SystemPropertyReader, not opened as a file.
        // Whatever the reader returns, including null, is printed and returned.
        String configFile = SystemPropertyReader.getSystemProperty(configDir + File.separator + strings[4]);
        System.out.println(strings[5] + configFile + "");
        return configFile;
    }
    
    public static void shutdown2() {
        
        try {
            // The three steps run in order. An exception in an earlier step skips the later ones,
            // for example the ZMQ shutdown when the config manager fails.
            agent.getKernel().getConfigManager().shutdown();
            AgentConfiguration.cleanup();
            ZmqProxyAgent.shutdown();
        }
        catch (Exception e)
        {
            System.out.println(strings[6]);
            e.printStackTrace();
        }
            
    }
    
}
