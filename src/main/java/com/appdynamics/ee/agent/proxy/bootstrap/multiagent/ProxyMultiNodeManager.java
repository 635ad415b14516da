/*
 * Keeps the registry of proxy agent nodes and starts a new node for each distinct agent config it
 * is asked for. startProxy builds a ProxyAgentLoader from the request properties and looks its
 * config up among running agents and among agents still starting. Under a per-config lock it then
 * decides whether to schedule an AgentStartTask, and the static accessors let that task read and
 * bump the manager's inherited state. For a node already running, it asks the node's own class
 * loader, by reflection, for a serialized config response and attaches it. The returned builder
 * carries the node's data-socket directory, or a default path on failure or when config responses
 * are disabled.
 */
package com.appdynamics.ee.agent.proxy.bootstrap.multiagent;

import appdynamics.pb.PHPAgentProtobufs;

import com.appdynamics.ee.agent.proxy.BtDetailsFormatter;
import com.appdynamics.ee.agent.proxy.bootstrap.ProxyServer;
import com.fenvetra.ee.agent.appagent.services.multiagentmanager.AgentConfig;
import com.fenvetra.ee.agent.appagent.services.multiagentmanager.MultiAgentBootstrap;
import com.fenvetra.ee.agent.appagent.services.multiagentmanager.MultiAgentManagerService;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.javaspecific.ConcurrentKeyedMap;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class ProxyMultiNodeManager extends MultiAgentManagerService
{
    private static final String[] strings;
    // decodes the obfuscated string constants
    static
    {
        String[] encodedStrings = {
            "", "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "", ""
        };
        String[] stringTable = new String[23];
        for (int idx = 0; idx < stringTable.length; idx++)
            stringTable[idx] = decode(toChars(encodedStrings[idx]));
        strings = stringTable;
    }
    /**
     * Static fields initialize in textual order, so this instance exists before logger and the two
     * maps below are assigned; the empty constructor touches none of them, and anything added to
     * it must not either.
     */
    private static ProxyMultiNodeManager instance = new ProxyMultiNodeManager();

    protected String originalInstallDir;
    protected static Logger logger = Logger.getLogger(decode(toChars("")));
    public static ProxyMultiNodeManager getInstance()
    {
        return instance;
    }
    private ProxyMultiNodeManager()
    {
    }
    // map of the proxy agents that are being started, keyed by their agent config
    protected static ConcurrentKeyedMap<AgentConfig, ProxyAgentLoader> mapOfStartingAgents = new ConcurrentKeyedMap<AgentConfig, ProxyAgentLoader>();
    // map of locks synchronizing start-node requests with the same agent configs
    protected static final ConcurrentKeyedMap<AgentConfig, Object> mapOfStartNodeRequestLocks = new ConcurrentKeyedMap<AgentConfig, Object>();
/**
     * @param installDir the base install directory
     * @param agentRuntimeDir the initial agent runtime directory
     * @throws java.io.IOException
     * @throws java.net.URISyntaxException
     */
    public void createEnvironment(String installDir, String agentRuntimeDir)
            throws IOException, URISyntaxException {
        // check if these are already initialized
        if (mapOfAgents == null) {
            // Created only when absent, so a repeated call keeps agents already registered, while
            // the directories and class path below are overwritten each time.
            mapOfAgents = new ConcurrentKeyedMap<>();
        }
        originalInstallDir = installDir;
        originalAgentRuntimeDir = agentRuntimeDir;
        // setClassPath reads the install directory, so this must follow the assignment of
        // originalInstallDir.
        classPath = setClassPath(originalInstallDir);
        // Publishes the install directory as a JVM-wide system property.
        System.setProperty(strings[0], originalInstallDir);
    }

    // gets the agent for the startup properties, starting it if needed, and fetches the config response
    // of an agent that is already running
    public PHPAgentProtobufs.StartNodeResponse.Builder startProxy(Properties startupProperties) throws Exception {
        // Read once per call; when set, the reply carries the default path entry even when a real
        // socket path was found.
        boolean disableConfResp = AgentFlags.DISABLE_CONF_RESP;
        ProxyAgentLoader proxyAgentLoader = null;
        boolean agentExisted = false;

        PHPAgentProtobufs.StartNodeResponse.Builder startNodeResponseBuilder = PHPAgentProtobufs.StartNodeResponse.newBuilder();
        String socketPath = null;
        try {
            // While the inherited enabled flag is false, a request first creates the initial
            // custom start agent from its own properties.
            if (!enabled) {
                // initialize the first proxy
                createInitialCustomStartAgent(createString(startupProperties));
                logger.info(strings[6]);
            }
            // The loader is built before any lookup, even for known configs; its config is the key
            // for every map below, and in this class nextAgentNum changes only through
            // incrementStartedCount.
            proxyAgentLoader = new ProxyAgentLoader(nextAgentNum,
                    new File(originalAgentRuntimeDir).getCanonicalPath(),
                    this, startupProperties);
            AgentConfig agentConfig = proxyAgentLoader.getNodeConfig();
            // Three outcomes follow: a running agent (agentExisted), an agent still starting whose
            // socket path is reused, or a new agent started under the per-config lock.
            if (mapOfAgents.containsKey(agentConfig)) {
                agentExisted = true;
            } else {
                // let's check if this is a duplicate startAgent call
                ProxyAgentLoader existingStartingProxyAgent = mapOfStartingAgents.get(agentConfig);
                // if not, start a new agent
                if (existingStartingProxyAgent == null) {
                    // sync on an object for this agent config
                    Object lock;
                    // get the object's lock or create one
                    synchronized (mapOfStartNodeRequestLocks) {
                        // The global lock is held only to find or create the per-config lock, so
                        // starts for different configs don't wait on each other; nothing in this
                        // class removes these entries, so later requests for the same config reuse
                        // the same lock.
                        lock = mapOfStartNodeRequestLocks.get(agentConfig);
                        if (lock == null) {
                            lock = new Object();
                            mapOfStartNodeRequestLocks.put(agentConfig, lock);
                        }
                    }
                    // Both maps are checked again here because another request may have registered
                    // or started this config between the unlocked check above and taking this
                    // lock.
                    synchronized (lock) {
                        // check again if the agent is in the map
                        if (mapOfAgents.containsKey(agentConfig)) {
                            agentExisted = true;
                        } else {
                            logger.info(BtDetailsFormatter.joinParts(strings[13],
                                    proxyAgentLoader.getApplicationName(),
                                    proxyAgentLoader.getComponentName(),
                                    proxyAgentLoader.getNodeName()));

                            // check again in case the proxy was added by some other thread
                            existingStartingProxyAgent = mapOfStartingAgents.get(agentConfig);
                            // if not, start a new agent
                            if (existingStartingProxyAgent == null) {
                                ProxyServer.configureMultiAgent(proxyAgentLoader, startupProperties);
                                socketPath = proxyAgentLoader.getDataSocketDirPath();
                                // log the fact that we're trying to add this agent
                                logger.info(strings[21] + agentConfig.toString() + strings[22] + socketPath);
                                // add it to the map
                                mapOfStartingAgents.put(agentConfig, proxyAgentLoader);
                                // actually start the node
                                AgentConfiguration.getTaskScheduler().schedule(
                                        new AgentStartTask(this, proxyAgentLoader), 0L,
                                        AgentTimeUnit.MILLISECONDS);
                            } else {
                                socketPath = existingStartingProxyAgent.getDataSocketDirPath();
                                logger.info(strings[11] + existingStartingProxyAgent.getNodeConfig().toString() + strings[18] + socketPath);
                            }
                        }
                    }
                } else {
                    socketPath = existingStartingProxyAgent.getDataSocketDirPath();
                    logger.info(strings[11] + existingStartingProxyAgent.getNodeConfig().toString() + strings[18] + socketPath);
                }
            }
            if (agentExisted) {
                if (logger.isDebugEnabled()) {
                    logger.debug(strings[14]);
                }
                // A config seen as existing may no longer map to an agent here; then no config
                // response is attached and the error below is logged.
                ProxyAgentLoader runningProxyAgent = (ProxyAgentLoader) mapOfAgents.get(agentConfig);
                if (runningProxyAgent != null) {
                    socketPath = runningProxyAgent.getDataSocketDirPath();
                    // get the agent from the agent loader and fetch the config response
                    // use reflection
                    ClassLoader agentClassLoader = runningProxyAgent.getAgentClassLoader();
                    Class configResponseClass = agentClassLoader.loadClass(strings[17]);
                    Class configClass = agentClassLoader.loadClass(strings[8]);
                    Class holderClass =  agentClassLoader.loadClass(strings[7]);
                    Method holderGetter = configClass.getMethod(strings[10]);
                    // The getter is static, hence the null target; its result is the holder whose
                    // setter and config getter follow.
                    Object holder = holderGetter.invoke(null);

                    Method holderSetter = holderClass.getMethod(strings[16], Long.TYPE);
                    // The int literal -1 is boxed to Integer and widened by reflection to the long
                    // parameter.
                    holderSetter.invoke(holder, -1);
                    Method configGetter = holderClass.getMethod(strings[19]);
                    Object config = configGetter.invoke(holder);
                    Method configResponseBuilderMethod = configResponseClass.getMethod(strings[12],
                            configClass);
                    Method configResponseBuilderBuilderMethod = configResponseClass.getMethod(strings[5]);
                    // A static factory yields the object on which the conversion method runs; that
                    // method returns the config as protobuf bytes, parsed below into this side's
                    // ConfigResponse type.
                    Object configResponseBuilder = configResponseBuilderBuilderMethod.invoke(null);
                    byte[] protoBytes = (byte[]) configResponseBuilderMethod.invoke(configResponseBuilder,
                            config);
                    // now let's add the config response to the start node response
                    PHPAgentProtobufs.ConfigResponse configResponse =
                            PHPAgentProtobufs.ConfigResponse.parseFrom(protoBytes);
                    startNodeResponseBuilder.setConfigResponse(configResponse);
                }
                // Logged when no running agent was found, and also when the flag is set even
                // though a response was attached.
                if (runningProxyAgent == null || disableConfResp) {
                    logger.error(strings[9] + agentConfig);
                }
            }
        } catch (Exception e) {
            logger.error(strings[15], e);
            // The removes use this call's loader and its config, and that loader is then shut
            // down; stopProxyNode accepts null and logs its own failures, so a failing shutdown
            // does not escape this catch.
            if (proxyAgentLoader != null && proxyAgentLoader.getNodeConfig() != null) {
                mapOfStartingAgents.remove(proxyAgentLoader.getNodeConfig(), proxyAgentLoader);
                mapOfAgents.remove(proxyAgentLoader.getNodeConfig(), proxyAgentLoader);
            }
            stopProxyNode(proxyAgentLoader);
        } finally {
            // Runs on success and failure alike: the found socket path is used, or the default
            // entry when none was found or the flag is set.
            if (socketPath != null) {
                startNodeResponseBuilder.setDataSocketDirPath(
                        disableConfResp ? strings[20] : socketPath);
            } else {
                startNodeResponseBuilder.setDataSocketDirPath(strings[20]);
            }
        }
        // Exceptions from the try block are caught above, so in those cases callers get this
        // builder rather than an exception.
        return startNodeResponseBuilder;
    }
    public void stopProxyNode(ProxyAgentLoader proxyAgentLoader) {
        try {
            if (proxyAgentLoader != null) {
                proxyAgentLoader.shutdown();
            }
        } catch (Exception e) {
            logger.error(strings[4], e);
        }
    }
    @Override
    protected URL[] setClassPath(String installDir)
            throws MalformedURLException {
        // collect the files of the directory whose names have the wanted suffix
        File dirHandle = new File(installDir + strings[3]);
        List<File> listOfFiles = new ArrayList<File>();
        // listFiles returns null when the directory is missing or unreadable, leaving only the
        // entry appended below; its order is unspecified, so the order of the collected files may
        // vary.
        File[] files = dirHandle.listFiles();
        if (files != null) {
            for (File file: files) {
                if (file.getName().endsWith(strings[2]) && !file.isDirectory()) {
                    listOfFiles.add(file);
                }
            }
        }
        // This fixed entry is added last whether or not the file exists.
        listOfFiles.add(new File(installDir + strings[1]));
        // URLs keep list order: matching files first, the fixed entry last.
        URL[] urls = new URL[listOfFiles.size()];
        int curIdx = 0;
        for (File f : listOfFiles) {
            urls[curIdx++] = f.toURI().toURL();
        }
        return urls;
    }

    // the manager's state as the start task reads it
    static ConcurrentKeyedMap<AgentConfig, MultiAgentBootstrap> getRunningAgents(ProxyMultiNodeManager m) {
        // These accessors expose inherited fields under different names; for example,
        // getAgentConfigPath returns appDriverClassPath and getPrimaryId returns
        // originalAgentRuntimeDir. Keep the pairings when changing either side.
        return m.mapOfAgents;
    }
    static URL[] getAgentConfigPath(ProxyMultiNodeManager m) {
        return m.appDriverClassPath;
    }
    static String getAgentConfigName(ProxyMultiNodeManager m) {
        return m.driverClassName;
    }
    static URL[] getAgentUrls(ProxyMultiNodeManager m) {
        return m.classPath;
    }
    static String getPrimaryId(ProxyMultiNodeManager m) {
        return m.originalAgentRuntimeDir;
    }
    static String getSecondaryId(ProxyMultiNodeManager m) {
        return m.baseNodeName;
    }
    static void incrementStartedCount(ProxyMultiNodeManager m) {
        // Plain increment of the inherited counter that startProxy passes to each new loader.
        m.nextAgentNum++;
    }

    // strings shorter than two characters get an extra XOR on their first character
    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        // Empty and longer arrays pass through unchanged; this extra XOR happens before decode's
        // own, so decode sees the adjusted character.
        if (chars.length == 1) {
            chars[0] ^= 0x58;
        }
        return chars;
    }

    private static String decode(char[] chars) {
        int charsCount = chars.length;
        // Characters are overwritten in place, each XORed with a key chosen by its position modulo
        // five.
        for (int i = 0; charsCount > i; i++)
            chars[i] = (char) (chars[i] ^ (
                i % 5 == 0 ? 37 :
                    i % 5 == 1 ? 109 :
                        i % 5 == 2 ? 127 :
                            i % 5 == 3 ? 28 :
                                88));
        // Interning makes equal results share one String instance.
        return new String(chars).intern();
    }
}
