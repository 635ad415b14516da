/*
 * Runs extra monitoring agents inside the host JVM, each held as a MultiAgentBootstrap in a map
 * keyed by its AgentConfig. configure(ConfigData) records the real install directory and reads
 * service properties into fields. start() then launches the configured number of agents and any
 * queued custom agents. The first launch builds a shared environment: a copied install directory
 * with an optional replaced, line-edited config XML and extra services, a filtered copy of the
 * runtime config directory, and an Instrumentation proxy. stop() and setEnabled(false) shut every
 * agent down and drop the map.
 */
package com.fenvetra.ee.agent.appagent.services.multiagentmanager;

import com.fenvetra.ee.agent.appagent.kernel.JavaAgent;
import com.fenvetra.ee.agent.appagent.kernel.AgentKernel;
import com.fenvetra.ee.agent.appagent.kernel.spi.ConfigurationException;
import com.fenvetra.ee.agent.appagent.kernel.spi.DoNotObfuscate;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServiceContext2;
import com.fenvetra.ee.agent.appagent.kernel.spi.StartException;
import com.fenvetra.ee.agent.appagent.kernel.spi.StopException;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.javaspecific.ConcurrentKeyedMap;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Proxy;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.LineIterator;

/**
 * Acts both as the kernel service driven by configure, start and stop, and as the runtime control
 * surface. That surface covers starting and deleting agents, listing them, and changing the driver
 * class path and install-directory overlays.
 */
public class MultiAgentManagerService
        implements AgentLauncher, HotSwappable, DoNotObfuscate {
 /**
  * Assigned in the static block below, which runs after encodedStrings because static initializers
  * run in textual order.
  */
 protected static Logger logger;
    /**
     * Null until createEnvironment runs, and null again after stop or setEnabled(false);
     * getNumberOfAgents treats null as zero agents.
     */
    protected ConcurrentKeyedMap<AgentConfig, MultiAgentBootstrap> mapOfAgents;
    /**
     * Defaults to true, so start launches agents unless configuration turns the service off.
     */
    protected boolean enabled = true;
    /**
     * Target count used by startNewAgents; zero by default, so only queued custom agents start
     * unless configured.
     */
    private int numAgentsToStart = 0;
    /**
     * Set only at the end of createEnvironment, so a failure part-way leaves it false and the next
     * startAgent rebuilds the environment.
     */
    protected boolean environmentCreated;
    /**
     * Proxy built in createEnvironment and passed to every agent in place of the host's own
     * Instrumentation.
     */
    private Instrumentation instrumentation;
    protected File multiAgentRuntimeDir;
    /**
     * Static and overwritten by each configure(ConfigData) call, so the last configured instance
     * decides what prepareFakeInstallDirectory copies.
     */
    private static File realAgentInstallDirectory = null;
    /**
     * Single-URL class path from setClassPath, handed to each agent on start.
     */
    protected URL[] classPath;
    /**
     * Jar URLs from parseAppDriverClassPath; startAgent uses them only when driverClassName was
     * also found.
     */
    protected URL[] appDriverClassPath;
    protected String originalAgentRuntimeDir;
    protected String baseNodeName;
    protected String driverClassName;
    private String driverClassPath;
    private String replaceAgentConfigXMLFileName;
    private String customServiceDirectorySource;
    private String agentConfigXMLFileSubstitution;
    private File fakeInstallDirectory;
    /**
     * Starts at 1 and advances only when an agent is actually started and added to the map, so
     * duplicates do not consume numbers.
     */
    protected int nextAgentNum = 1;
    /**
     * Editors applied, in registration order, to each line of the replacement config XML; created
     * lazily and may hold duplicates.
     */
    private List<XmlEditor> listOfXMLEditors;
    /**
     * Property strings queued until agents can start; consumed and cleared by
     * startInitialCustomAgents.
     */
    private List<String> listOfInitialAgentStartProps;
    private boolean shouldShareClassesWithHostAgent;
    /**
     * Literal table built once at class load by passing each entry through toXorChars and then
     * xorDecode. Code refers to entries only by index, for configuration keys, directory and file
     * names, the manifest attribute and message fragments.
     */
    private static final String[] encodedStrings = {xorDecode(toXorChars("")), xorDecode(toXorChars("")),
            xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
            xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
            xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")), xorDecode(toXorChars("")),
            xorDecode(toXorChars("")), xorDecode(toXorChars("")),
            xorDecode(toXorChars("")), xorDecode(toXorChars("")),
            xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
            xorDecode(toXorChars("")), xorDecode(toXorChars("")),
            xorDecode(toXorChars("")), xorDecode(toXorChars("")),
            xorDecode(toXorChars("")), xorDecode(toXorChars("")),
            xorDecode(toXorChars(""))};

    static {
        // The logger name is computed through the same decoding pair as the string table.
        logger = Logger.getLogger(xorDecode(toXorChars("")));
    }

    /**
     * Uses the runtime class, so a subclass reports its own name.
     */
    public String getName() {
        return getClass().getName();
    }

    /**
     * The context is ignored; the service uses the kernel and agent singletons directly.
     */
    public void setServiceContext(ServiceContext2 ctx) {
    }

    /**
     * Must run before the first agent starts, since it sets the static install directory that
     * createEnvironment copies from.
     */
    public void configure(ConfigData serviceConfig)
            throws ConfigurationException {
        // Taken from the kernel singleton, not from serviceConfig.
        realAgentInstallDirectory = new File(AgentKernel.getInstance().getAgentInstallDirPath());

                configure(serviceConfig.getProperties());
    }

    /**
     * Each entry is compared with fixed keys from the string table; unknown keys are ignored, and
     * any exception, such as a malformed driver path, is rethrown as ConfigurationException.
     */
    public void configure(Map<String, String> configProperties)
      throws ConfigurationException
    {
        try
        {
            Set<Map.Entry<String, String>> entrySet = configProperties.entrySet();
            // Order matters only for the repeatable prefix key; the others simply overwrite their
            // field.
            for (Map.Entry initialEntry : entrySet) {
                String key = (String)initialEntry.getKey();
                String value =  (String)initialEntry.getValue();
                if (key.equals(encodedStrings[28])) {
                    this.enabled = StringUtils.parseBoolean(value);
                } else if (key.equals(encodedStrings[25])) {
                    // The current value is passed as the fallback argument to parseIntOr.
                    this.numAgentsToStart = StringUtils.parseIntOr(value, this.numAgentsToStart);
                } else if (key.equals(encodedStrings[23])) {
                    parseAppDriverClassPath(value);
                } else if (key.equals(encodedStrings[22])) {
                    this.replaceAgentConfigXMLFileName =  value;
                } else if (key.equals(encodedStrings[27])) {
                    this.customServiceDirectorySource =  value;
                } else if (key.equals(encodedStrings[24])) {
                    this.agentConfigXMLFileSubstitution =  value;
                } else if (key.startsWith(encodedStrings[26])) {
                    // Matched by prefix rather than equality, so several keys sharing the prefix
                    // each queue one more initial custom agent.
                    createInitialCustomStartAgent(value);
                } else if (key.equals(encodedStrings[29])) {
                    this.shouldShareClassesWithHostAgent = StringUtils.parseBooleanOr(value, this.shouldShareClassesWithHostAgent);
                }
            }
        } catch (Exception e) {
            // Keeps the original exception as the cause.
            throw new ConfigurationException(e.toString(), e);
        }
    }

    /**
     * A disabled service starts nothing; this includes queued custom agents, which stay queued.
     */
    public void start()
      throws StartException
    {
        try
        {
            if (this.enabled)
            {
                startNewAgents();
            }
            return;
        }
        catch (Exception e)
        {
            logger.error(e.toString(), e);
            // Prefixes the cause text with a fixed message from the table.
            throw new StartException(encodedStrings[5] + e.toString(), e);
        }
    }

    public void allServicesStarted()
    {
    }

    /**
     * Clearing the map after shutdown makes getNumberOfAgents report zero.
     */
    public void stop() throws StopException {
        shutdownAllAgents();
        this.mapOfAgents = null;
    }

    /**
     * Starts the configured agents first and queued custom agents after; any exception is logged
     * here and not rethrown.
     */
    private void startNewAgents()
    {
        int flag = AgentFlags.controlFlag; try
        {
            // Subtracts agents already running; with no map and numAgentsToStart 3 this gives 3,
            // and a value of 0 or less skips the loop.
            int startAgentCount = this.numAgentsToStart - (this.mapOfAgents != null ? this.mapOfAgents.size() : 0);
            if (startAgentCount > 0)
            {
                int connectionCount = 0;
                // The loop bound is numAgentsToStart; each pass starts one default agent with null
                // properties.
                while (connectionCount < this.numAgentsToStart)
                {
                    startAgent(null);
                    connectionCount++; if (flag != 0) break;
                }
            }
            // Reached only when the loop completes, so a failing default agent prevents queued
            // custom agents from starting.
            startInitialCustomAgents(); return;
        } catch (Exception e) {
            logger.error(e.toString(), e);
        }
    }

    /**
     * Returns the new agent's config, or null when an agent with the same config is already
     * mapped.
     */
    protected AgentConfig startAgent(Properties agentProperties) throws Exception {
        AgentConfig agentConfig = null;
        // The environment is built lazily on the first agent so configuration changes made before
        // then still apply.
        if (!this.environmentCreated) {
            createEnvironment();
        }
        // The bootstrap is built before the duplicate check because its node config, derived from
        // the number and properties, is the map key.
        MultiAgentBootstrap agent = new MultiAgentBootstrap(this.nextAgentNum, this.multiAgentRuntimeDir.getAbsolutePath(), this, agentProperties, true);

        if (!this.mapOfAgents.containsKey(agent.getNodeConfig())) {
            // Both the jar URLs and the manifest class are needed; with only one, the bootstrap
            // keeps its defaults.
            if ((this.appDriverClassPath != null) && (this.driverClassName != null)) {
                agent.setAgentUrls(this.appDriverClassPath);
                agent.setAgentMainClassName(this.driverClassName);
            }
            agent.startAgent(this.instrumentation, this.classPath, this.originalAgentRuntimeDir, this.baseNodeName);

            agentConfig = agent.getNodeConfig();
            // Added only after startAgent returns, so an agent whose start throws is never mapped.
            this.mapOfAgents.put(agentConfig, agent);
            logger.info(encodedStrings[34] + agentConfig.toString() + encodedStrings[35]);
            this.nextAgentNum += 1;
        } else {
            // A duplicate leaves nextAgentNum unchanged.
            logger.warn(encodedStrings[33]);
        }

        return agentConfig;
    }

    /**
     * Order matters: the map, class path and proxy come first, and the install copy precedes the
     * system property that points at it. The runtime and node paths must be read before
     * prepareBaseRuntimeDir uses them.
     */
    protected void createEnvironment()
      throws IOException, URISyntaxException
    {   int flag = AgentFlags.controlFlag;
        // Reuses an existing map so agents already running stay tracked.
        if (this.mapOfAgents == null) {
            this.mapOfAgents = new ConcurrentKeyedMap();
        }

        // Built from the kernel's real install directory, not the copied one.
        this.classPath = setClassPath(AgentKernel.getInstance().getAgentInstallDirPath());

        // Every Instrumentation call made by an agent goes through InstrumentationHandler, which
        // wraps the transaction monitor's instance.
        this.instrumentation = (Instrumentation)Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { Instrumentation.class }, new InstrumentationHandler(TransactionMonitorService4.getInstance().getAgentContext().getInstrumentation(), logger));

        String javaAgentDirectory = JavaAgent.getInstance().getHomeDirectory();
        File hostHomeDir = new File(javaAgentDirectory);

        // Placed under the host agent's home directory, with a subdirectory name from the table.
        this.fakeInstallDirectory = new File(hostHomeDir, encodedStrings[1]);
        prepareFakeInstallDirectory();
        // A JVM-wide property, set only after the copy is complete, so it points at a populated
        // directory.
        System.setProperty(encodedStrings[2], this.fakeInstallDirectory.getAbsolutePath());

        this.multiAgentRuntimeDir = new File(hostHomeDir, encodedStrings[3]);
        this.originalAgentRuntimeDir = AgentKernel.getInstance().getAgentRuntimeDirPath();

        this.baseNodeName = JavaAgent.getInstance().getKernel().getConfigManager().getIConfigChannel().getComponentNodeName();
        // Copies the host's config into the shared multi-agent runtime directory, filtered by the
        // host node name.
        prepareBaseRuntimeDir(this.multiAgentRuntimeDir.getAbsolutePath(), this.originalAgentRuntimeDir, this.baseNodeName);

        // Set last so an exception anywhere above leaves the flag false.
        this.environmentCreated = true;  if (flag != 0) AgentFlags.toggleState = !AgentFlags.toggleState;
    }

    /**
     * Returns a one-element array for a subdirectory of baseDirName; File.toURI adds a trailing
     * slash when that directory exists.
     */
    protected URL[] setClassPath(String baseDirName) throws MalformedURLException {
        File libDir = new File(baseDirName, encodedStrings[30]);
        URL[] urlCPs = new URL[1];
        urlCPs[0] = libDir.toURI().toURL();
        return urlCPs;
    }

    /**
     * mkdirs ignores an existing directory. The copy passes only what NodeNameFilter accepts for
     * baseNodeName, and existing files in the target are overwritten.
     */
    private void prepareBaseRuntimeDir(String multiAgentRuntimePath, String originalAgentRuntimePath, String baseNodeName) throws IOException
    {
        File multiAgentRuntimeDir = new File(multiAgentRuntimePath);
        File multiAgentConfigDir = new File(multiAgentRuntimeDir, encodedStrings[4]);
        multiAgentConfigDir.mkdirs();

        File originalRuntimeDir = new File(originalAgentRuntimePath);
        File originalConfigDir = new File(originalRuntimeDir, encodedStrings[4]);
        FileUtils.copyDirectory(originalConfigDir, multiAgentConfigDir, new NodeNameFilter(this, baseNodeName));
    }

    /**
     * Copies the real install tree first, then layers the replacement XML and custom services over
     * it so they win over copied files.
     */
    private void prepareFakeInstallDirectory()
      throws IOException, URISyntaxException
    {
        this.fakeInstallDirectory.mkdirs();

        // Needs realAgentInstallDirectory set by configure(ConfigData); InstallDirectoryFilter
        // decides which entries are copied.
        FileUtils.copyDirectory(realAgentInstallDirectory, this.fakeInstallDirectory, new InstallDirectoryFilter(this));

        copyAgentConfigXMLFileToInstallDirectory();

        copyCustomServiceDirectoryContents();
    }

    /**
     * Does nothing when no replacement name is set. Otherwise it writes the named file, run
     * through any registered editors, into the copied install's config directory under a fixed
     * table name.
     */
    private void copyAgentConfigXMLFileToInstallDirectory()
      throws IOException
    {
        if ((this.replaceAgentConfigXMLFileName != null) && (this.replaceAgentConfigXMLFileName.length() > 0))
        {
            File agentXMLFile = new File(this.replaceAgentConfigXMLFileName);
            // Only an existing regular file is copied; a missing path or a directory goes to the
            // warning below.
            if ((agentXMLFile.exists()) && (!agentXMLFile.isDirectory()))
            {
                File configDir = new File(this.fakeInstallDirectory, encodedStrings[4]);
                configDir.mkdirs();
                // The copy always gets the fixed table name, whatever the source file is called.
                File copiedAgentXMLFile = new File(configDir, encodedStrings[10]);

                InputStream input = new FileInputStream(agentXMLFile);
                FileOutputStream output = new FileOutputStream(copiedAgentXMLFile);

                XmlSubstitutionEditor substitutionEditor = null;
                // The substitution editor is added only for this copy and removed in the finally
                // block, so editors registered by callers persist and this one does not.
                if ((this.agentConfigXMLFileSubstitution != null) && (this.agentConfigXMLFileSubstitution.length() > 0))
                {
                    try
                    {
                        substitutionEditor = new XmlSubstitutionEditor(this.agentConfigXMLFileSubstitution);
                        registerAgentXMLEditor(substitutionEditor);
                    } catch (Exception e) {
                        logger.error(e.toString(), e);
                    }
                }
                try
                {
                    // With no editors the source bytes are copied unchanged, line endings
                    // included.
                    if ((this.listOfXMLEditors != null) && (this.listOfXMLEditors.size() > 0))
                    {
                        input = getEditedXMLInputStream(input);
                    }
                    // When editing ran, input is the rebuilt in-memory stream and the original
                    // file stream was already closed by the line iterator.
                    IOUtils.copy(input, output);
                } finally {
                    // Runs even when the copy throws, so a failed copy never leaves the temporary
                    // editor registered.
                    if (substitutionEditor != null) {
                        deregisterAgentXMLEditor(substitutionEditor);
                    }
                    if (output != null) {
                        output.close();
                    }
                    if (input != null)
                        input.close();
                }
                if (AgentFlags.controlFlag == 0)
                    return;
            }
            // The message wraps the file name between two table fragments.
            logger.warn(encodedStrings[9] + this.replaceAgentConfigXMLFileName + encodedStrings[8]);
        }
    }

    /**
     * Merges the given directory into the copied install's services subdirectory; a null filter
     * copies every entry, and files already there that the source lacks are kept.
     */
    private void copyCustomServiceDirectoryContents()
      throws IOException
    {
        if ((this.customServiceDirectorySource != null) && (this.customServiceDirectorySource.length() > 0))
        {
            File unzippedCustomServicesDir = new File(this.customServiceDirectorySource);
            if (unzippedCustomServicesDir.isDirectory())
            {
                File servicesDir = new File(this.fakeInstallDirectory, encodedStrings[21]);
                servicesDir.mkdirs();
                // Overwrites same-named files left by an earlier call.
                FileUtils.copyDirectory(unzippedCustomServicesDir, servicesDir, null);
                if (AgentFlags.controlFlag == 0)
                    return;
            }
            logger.warn(encodedStrings[20] + this.customServiceDirectorySource + encodedStrings[19]);
        }
    }

    /**
     * Counts mapped agents; zero before the environment exists and after stop.
     */
    public int getNumberOfAgents() {
        if (this.mapOfAgents != null) {
            return this.mapOfAgents.size();
        }
        return 0;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    /**
     * Enabling calls startNewAgents only when no map exists; disabling shuts every agent down and
     * drops the map. Enabling while the map is set only updates the flag.
     */
    public void setEnabled(boolean enable) {
        this.enabled = enable;
        if ((this.mapOfAgents == null) && (enable))
        {
            startNewAgents();
            if (AgentFlags.controlFlag == 0) return;
        }

        // Reached on disable, and also after an enable when AgentFlags.controlFlag is nonzero,
        // where enable is true and this block is skipped.
        if (!enable) {
            shutdownAllAgents();
            this.mapOfAgents = null;
        }
    }

    public void hotDisable()
    {
    }

    public void hotEnable()
    {
    }

    /**
     * Returns a success message, a not-found message or the exception text; it does not throw.
     * AgentConfig.parse must yield a key equal to the mapped one for removal to succeed.
     */
    public String deleteAgent(String configString) {
        String result = null;
        try {
            AgentConfig config = AgentConfig.parse(configString);
            MultiAgentBootstrap agent = null;
            // Removing before shutdown means the agent no longer counts even if shutdown throws.
            if ((this.mapOfAgents != null) && ((agent = (MultiAgentBootstrap)this.mapOfAgents.remove(config)) != null))
            {
                agent.shutdown();
                result = encodedStrings[16] + configString;
                if (AgentFlags.controlFlag == 0)
                    return result;
            }
            // Reached when the map is null or holds no agent with this config.
            result = encodedStrings[18] + configString + encodedStrings[17];
        }
        catch (Exception e) {
            logger.error(e.toString(), e);
            // Parse or shutdown failures are returned to the caller as text as well as logged.
            result = e.toString();
        }
        return result;
    }

    /**
     * Joins each agent's node config text in the map's iteration order; an empty string means no
     * agents or no map.
     */
    public String getAgentNames() {
        int operation_name = AgentFlags.controlFlag;
        StringBuilder sb = new StringBuilder();
            if (this.mapOfAgents != null)
            {
            Collection<MultiAgentBootstrap> agents = this.mapOfAgents.values();
            for (MultiAgentBootstrap agent : agents)
            {
                if (sb.length() > 0)
                {
                    // Placed before every name except the first.
                    sb.append("");
                }
                sb.append(agent.getNodeConfig().toString());
                if (operation_name != 0)
                    return sb.toString();
            }
            }

        return sb.toString();
    }

    /**
     * Keeps the raw string for getDriverClassPath, splits it on a table delimiter and keeps only
     * existing regular files. For example, three entries with one missing and one a directory
     * yield one URL. If none survive, the previous URLs and class name are kept.
     */
    private void parseAppDriverClassPath(String appDriverClassPath)
      throws URISyntaxException, IOException
    {
        this.driverClassPath = appDriverClassPath;
        // The delimiter is a regular expression for String.split.
        String[] driverPaths = appDriverClassPath.split(encodedStrings[32]);

        List urlCPs = new ArrayList(driverPaths.length);
        for (String driverPath : driverPaths) {
            File path = new File(driverPath);
            // Directories are dropped, so only jar files can supply the driver.
            if ((path.exists()) && (!path.isDirectory())) {
                urlCPs.add(path.toURI().toURL());
            }
        }
        // The manifest scan runs only when at least one URL survived.
        if (urlCPs.size() > 0) {
            this.appDriverClassPath = new URL[urlCPs.size()];
            urlCPs.toArray(this.appDriverClassPath);
            getDriverClassName();
        }
    }

    /**
     * Scans manifests in class-path order; the first jar whose main attributes contain the table
     * attribute sets driverClassName. If none do, it ends null and startAgent ignores the driver
     * URLs.
     */
    private void getDriverClassName()
      throws URISyntaxException, IOException
    {
        for (URL appDriverCP : this.appDriverClassPath) {
            File path = new File(appDriverCP.toURI());

            JarFile jarFile = new JarFile(path);
            Manifest manifest = jarFile.getManifest();
            if (manifest != null)
            {
                Attributes attributes = manifest.getMainAttributes();
                if (attributes != null)
                {
                    this.driverClassName = attributes.getValue(encodedStrings[0]);
                    // Stops at the first jar that names a class, so earlier entries take
                    // precedence.
                    if (this.driverClassName != null)
                        break;
                }
            }
        }
    }

    /**
     * Calls shutdown on each mapped agent but leaves the map itself to the callers, which null it.
     */
    private void shutdownAllAgents() {
        int operation_name = AgentFlags.controlFlag;
        if (this.mapOfAgents != null) {
            Collection<MultiAgentBootstrap> agents = this.mapOfAgents.values();
            for (MultiAgentBootstrap agent : agents) {
                agent.shutdown();  if (operation_name != 0) return;
            }

        }
    }

    /**
     * Only sets the target; agents start on the next startNewAgents call, not here.
     */
    public void setNumberOfAgents(int i) {
        this.numAgentsToStart = i;
    }

    public String getDriverClassPath() {
        return this.driverClassPath;
    }

    /**
     * Failures such as an unreadable jar are logged, not thrown; the stored path string is set
     * before parsing can fail.
     */
    public void setDriverClassPath(String appDriverClassPath) {
        try {
            parseAppDriverClassPath(appDriverClassPath);
        } catch (Exception e) {
            logger.error(e.toString(), e);
        }
    }

    /**
     * When enabled, starts an agent now and returns its config text or an error message. When
     * disabled, it queues the properties as a string, started later by startInitialCustomAgents,
     * and returns a fixed message.
     */
    public String startCustomAgent(Properties agentProperties) {
        String result = null;

        if (this.enabled) {
            try {
                AgentConfig config = startAgent(agentProperties);
                result = config.toString();
            } catch (Exception e) {
                result = encodedStrings[6] + e.toString();
                logger.error(result, e);
            }
        } else {
            // Turned into text because the queue also holds strings read from configuration.
            String initialProperties = createString(agentProperties);
            createInitialCustomStartAgent(initialProperties);
            result = encodedStrings[7];
        }

        return result;
    }

    /**
     * Writes key, separator and value for each entry and separates pairs with commas, in the hash
     * order of the Properties entries.
     */
    protected String createString(Properties agentProperties)
    {
        int str = AgentFlags.controlFlag;
        StringBuilder sb = new StringBuilder();
        Set<Map.Entry<Object, Object>> properties = agentProperties.entrySet();
        for (Map.Entry property : properties) {
            String key = (String)property.getKey();
            String value =  (String)property.getValue();
            if (sb.length() > 0) {
                sb.append(',');
            }
            // Keys and values are cast to String, so a non-String entry raises ClassCastException.
            sb.append(key).append("").append(value);
            if (str != 0)
                return sb.toString();
        }
        return sb.toString();
    }

    /**
     * Copies only non-empty arguments into properties under table keys, so absent values leave the
     * bootstrap's defaults in place.
     */
    public String startCustomAgent(String appName, String tierName, String nodeName, String securityKey, int numAgents)
    {
        Properties agentProperties = new Properties();
        if ((appName != null) && (appName.length() > 0)) {
            agentProperties.setProperty(encodedStrings[12], appName);
        }

        if ((tierName != null) && (tierName.length() > 0)) {
            agentProperties.setProperty(encodedStrings[14], tierName);
        }

        if ((nodeName != null) && (nodeName.length() > 0)) {
            agentProperties.setProperty(encodedStrings[15], nodeName);
        }

        if ((securityKey != null) && (securityKey.length() > 0)) {
            agentProperties.setProperty(encodedStrings[13], securityKey);
        }

        // A count of zero or less is left out entirely.
        if (numAgents > 0) {
            agentProperties.setProperty(encodedStrings[11], Integer.toString(numAgents));
        }

        return startCustomAgent(agentProperties);
    }

    /**
     * fileName must not be null because equals is called on it. An unchanged name does nothing; a
     * new name is copied at once if the environment exists, or else at creation.
     */
    public void setReplaceAgentConfigXMLFile(String fileName)
    {
        if (!fileName.equals(this.replaceAgentConfigXMLFileName)) {
            this.replaceAgentConfigXMLFileName = fileName;
            // Before the environment exists, prepareFakeInstallDirectory picks up the new name
            // later.
            if (this.environmentCreated)
                try {
                    copyAgentConfigXMLFileToInstallDirectory();
                }
                catch (IOException e) {
                    logger.error(e.toString(), e);
                }
        }
    }

    public String getReplaceAgentConfigXMLFile()
    {
        return this.replaceAgentConfigXMLFileName;
    }

    /**
     * Unlike the XML setter, this tolerates a null stored value. A new directory is merged right
     * away if the environment exists.
     */
    public void setCustomServiceDirectorySource(String dirName) {
        if (this.customServiceDirectorySource == null || !this.customServiceDirectorySource.equals(dirName)) {
            this.customServiceDirectorySource = dirName;
            if (this.environmentCreated)
                try {
                    // Running agents are not restarted; only the copied install directory changes.
                    copyCustomServiceDirectoryContents();
                }
                catch (IOException e) {
                    logger.error(e.toString(), e);
                }
        }
    }

    public String getCustomServiceDirectorySource() {
        return this.customServiceDirectorySource;
    }

    /**
     * Only stored; it is read on the next XML copy, so it does not reach an environment already
     * built until the XML file name changes.
     */
    public void setAgentConfigXMLFileSubstitution(String fileName) {
        this.agentConfigXMLFileSubstitution = fileName;
    }

    public String getAgentConfigXMLFileSubstitution() {
        return this.agentConfigXMLFileSubstitution;
    }

    /**
     * Creates the list on first use; the same editor can be added twice and will then run twice
     * per line.
     */
    public void registerAgentXMLEditor(XmlEditor xmlEditor) {
        if (this.listOfXMLEditors == null) {
            this.listOfXMLEditors = new ArrayList();
        }
        this.listOfXMLEditors.add(xmlEditor);
    }

    /**
     * List.remove drops only the first equal occurrence.
     */
    public void deregisterAgentXMLEditor(XmlEditor xmlEditor) {
        if (this.listOfXMLEditors != null)
            this.listOfXMLEditors.remove(xmlEditor);
    }

    /**
     * Buffers the whole file in memory, passing each line through every editor in order, each
     * getting the previous one's output.
     */
    private InputStream getEditedXMLInputStream(InputStream input)
      throws IOException
    {
        int booleanOperator = AgentFlags.controlFlag;
        // A null encoding means the platform default charset; the iterator strips line
        // terminators.
        LineIterator lineIterator = IOUtils.lineIterator(input, (String) null);
        ByteArrayOutputStream output = null;
        try {
            output = new ByteArrayOutputStream();
            while (lineIterator.hasNext()) {
                String line = lineIterator.nextLine();
                // Editors run in registration order, so later editors see earlier edits.
                for (XmlEditor xmlEditor : this.listOfXMLEditors) {
                    line = xmlEditor.edit(line);
                    if (booleanOperator != 0)
                        break;
                }

                // Encodes with the platform default charset, matching the decoding above.
                output.write(line.getBytes());
                // Every line gets a single newline byte, so CRLF input comes out with LF endings
                // and a trailing newline.
                output.write(10);
                if (booleanOperator != 0)
                    break;
            }
        } finally { if (output != null) {
                output.close();
            }
            // Closing the iterator also closes the caller's input stream.
            lineIterator.close();
        }

        // Built after closing, which a ByteArrayOutputStream allows.
        return new ByteArrayInputStream(output.toByteArray());
    }

    /**
     * Only appends; nothing starts until startInitialCustomAgents runs.
     */
    protected void createInitialCustomStartAgent(String initialProperties)
    {
        if (this.listOfInitialAgentStartProps == null) {
            this.listOfInitialAgentStartProps = new ArrayList();
        }
        this.listOfInitialAgentStartProps.add(initialProperties);
    }

    /**
     * Parses each queued string into pairs and each pair into key and value, then starts one
     * custom agent per string. A pair without exactly two parts throws with that pair appended to
     * the message.
     */
    private void startInitialCustomAgents() throws Exception {
        int boolNum = AgentFlags.controlFlag;
        if (this.listOfInitialAgentStartProps != null) {
            for (String initialProperties : this.listOfInitialAgentStartProps) {
                String[] propertiesPairs = initialProperties.trim().split("");
                Properties properties = new Properties();
                for (String propertiesPair : propertiesPairs) {
                    String[] strArr = propertiesPair.trim().split("");

                    // Keys and values are trimmed before being stored.
                    if (strArr.length == 2) {
                        properties.setProperty(strArr[0].trim(), strArr[1].trim());
                        if (boolNum == 0)
                            continue;
                    }
                    // Aborts the remaining queued strings as well as the current one.
                    throw new Exception(encodedStrings[31] + propertiesPair);
                }
                startCustomAgent(properties);
                if (boolNum != 0) {
                    break;
                }
            }
        }
        // Reached only after every string succeeded, so an exception leaves the queue to be
        // retried.
        this.listOfInitialAgentStartProps = null;
    }

    /**
     * Only stored and exposed here; nothing in this class reads it when starting agents.
     */
    public boolean isShouldShareClassesWithHostAgent()
    {
        return this.shouldShareClassesWithHostAgent;
    }

    public void setShouldShareClassesWithHostAgent(boolean shouldShareClassesWithHostAgent)
    {
        this.shouldShareClassesWithHostAgent = shouldShareClassesWithHostAgent;
    }

    // Single-character strings get their first character pre-masked before decoding.
    private static char[] toXorChars(String inputString)
    {
        char[] chars = inputString.toCharArray();
        // Longer strings pass through unchanged.
        if (chars.length == 1)
        {
            char firstChar = chars[0];
            // Combined with the key 90 that xorDecode applies at index 0, one character ends up
            // XORed with 79 ^ 90 = 21.
            firstChar = (char)(firstChar ^ 0x4f);
            chars[0] = firstChar;
        }
        return chars;
    }

    // XORs each character with a repeating five-value key and interns the result.
    private static String xorDecode(char[] inputChars)
    {
        char[] chars = inputChars;
        int length = chars.length;
        for (int index = 0; length > index; index++) {
            int position = index;
            char current = chars[position];
            // The key repeats every five characters: index 7 gives 7 % 5 = 2, so that character is
            // XORed with 63.
            int keyIndex = index % 5;
            int key = 0;

            switch (keyIndex) {
            case 0:
                key = 90;
                break;
            case 1:
                key = 11;
                break;
            case 2:
                key = 63;
                break;
            case 3:
                key = 85;
                break;
            default:
                key = 79;
            }

            char decoded = (char)(current ^ key);
            chars[position] = decoded;
        }
        // The caller's array is changed in place; interning makes equal results share one
        // instance.
        return new String(chars).intern();
    }

}
