/*
 * Picks and instantiates the agent implementation when the class is first initialized. The static
 * block rebuilds its class-name and message strings through toChars and decodeString, then chooses
 * a class name from the kernel's agent type. loadAgent creates that class by reflection; if that
 * fails it retries with the default class name and finally falls back to a PojoKernel. The result
 * is kept in loadedAgent, returned by getAgent and also stored in the inherited agent field.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.controller.api.constants.AgentType;
import com.fenvetra.util.org.apache.log4j.Logger;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentRuntime;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;

public class AgentBootstrap extends AgentRuntime {
    private static final Logger log;
    private static final String[] strings;
    private static final String webServerAgentClassName;
    private static final String defaultAgentClassName;
    private static final String dotNetAgentClassName;
    private static final String databaseAgentClassName;
    private static final String javaAgentClassName;
    private static final String machineAgentClassName;
    private static final String phpAgentClassName;
    private static final String serverAgentClassName;
    /**
     * Assigned only in the static block, so it is fixed once class initialization finishes.
     */
    private static AgentContract loadedAgent;

    static {
        String[] ss = new String[4];
        webServerAgentClassName = decodeString(toChars(""));
        defaultAgentClassName = decodeString(toChars(""));
        dotNetAgentClassName = decodeString(toChars(""));
        databaseAgentClassName

                = decodeString(toChars(""));
        javaAgentClassName = decodeString(toChars(""));
        machineAgentClassName

                = decodeString(toChars(""));
        phpAgentClassName = decodeString(toChars(""));
        serverAgentClassName

                = decodeString(toChars(""));
        ss[0] = decodeString(toChars(""));
        ss[1] = decodeString(toChars(""));
        ss[2] = decodeString(toChars(""));
        ss[3] = decodeString(toChars(""));
        strings = ss;
        // Both strings and log are assigned before any loadAgent call below, because loadAgent's
        // error paths read them.
        log = Logger.getLogger(decodeString(toChars("")));

        // Without agent info the agent type is not consulted and the default class is loaded.
        if (AgentKernel.getInstance().getAgentInfo() == null) {
            loadedAgent = loadAgent(defaultAgentClassName);
        }
        else {
            AgentType type = AgentKernel.getInstance().getAgentType();



            switch (type) {
                case APP_AGENT:
                    loadedAgent = loadAgent(javaAgentClassName);
                    break;
                case DOT_NET_APP_AGENT:
                    loadedAgent = loadAgent(dotNetAgentClassName);
                    break;
                case PHP_APP_AGENT:
                    loadedAgent = loadAgent(phpAgentClassName);
                    break;
                case WEBSERVER_AGENT:
                    loadedAgent = loadAgent(webServerAgentClassName);
                    break;
                case DEFAULT_MACHINE_AGENT:
                    loadedAgent = loadAgent(machineAgentClassName);
                    break;
                case DATABASE_AGENT:
                    loadedAgent = loadAgent(databaseAgentClassName);
                    break;
                case SERVER_AGENT:
                    loadedAgent = loadAgent(serverAgentClassName);
                    break;
                // Any agent type without its own case loads the default class.
                default:
                    loadedAgent = loadAgent(defaultAgentClassName);
            }
        }
        // Puts the same instance into the inherited agent field, so that field and getAgent refer
        // to one object.
        agent = loadedAgent;
    }

    /**
     * Tries three steps in order: the named class, then the default class, then a PojoKernel built
     * directly. Each failure is logged with its exception before the next step runs. Only
     * Exception is caught, so an Error thrown while loading leaves static initialization.
     */
    private static AgentContract loadAgent(String className) {
        try {
            return (AgentContract) ReflectionUtil.newInstance(ReflectionUtil.loadClass(className, true, AgentBootstrap.class));
        } catch (Exception e) {
            log.error(
                    strings[1],
                    e);
            try {
                log.error(
                        strings[0]);
                return (AgentContract) ReflectionUtil.newInstance(ReflectionUtil.loadClass(defaultAgentClassName, true, AgentBootstrap.class));
            } catch (Exception fallbackException) {
                log.error(
                        strings[3],
                        fallbackException);
                log.error(strings[2]);
                return new PojoKernel();
            }
        }
    }


    public static AgentContract getAgent() {
        return loadedAgent;
    }

    /**
     * Only a one-character input has bit 0x20 flipped here, so after decodeString that character
     * is XORed with 99 ^ 32 = 67 in total. Empty and longer inputs pass through unchanged, and
     * decodeString overwrites the returned array in place.
     */
    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x20;
        }
        return chars;
    }

    // Strings are stored XOR-encoded with a rotating five-value key.
    private static String decodeString(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key depends only on the position modulo 5. For example, index 7 gives 7 % 5 = 2
            // and key 124, while index 9 falls to the default key 32.
            switch (i % 5) {
                case 0:
                    key = 99;
                    break;
                case 1:
                    key = 107;
                    break;
                case 2:
                    key = 124;
                    break;
                case 3:
                    key = 5;
                    break;
                default:
                    key = 32;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning returns the pooled instance, so equal decoded values share one String object.
        return new String(chars).intern();
    }
}
