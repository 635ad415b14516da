/*
 * Prepares and starts one extra agent instance inside the running JVM, told apart from others by
 * an instance number. The constructor collects per-node settings from a Properties object and,
 * when asked, fills the gaps from the host agent's configuration channel. startAgent saves a fixed
 * set of system properties and then publishes this instance's settings as system properties. It
 * next copies template files into a per-node directory, loads a bootstrap class through an
 * IsolatedClassLoader and calls its static start method. If URLs and a main class name were set,
 * it also starts an AgentLifecycle, and a finally block writes the saved properties back. Every
 * property key and reflective class or method name comes from the lookupStrings table built in the
 * static initializer.
 */
package com.fenvetra.ee.agent.appagent.services.multiagentmanager;

import com.fenvetra.ee.agent.appagent.kernel.JavaAgent;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.io.File;
import java.io.IOException;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.FileUtils;

/**
 * Fields set by loadSettings are read later by applySystemProperties, createWorkDirectory and
 * getNodeConfig, so all settings are fixed once the constructor returns.
 */
public class MultiAgentBootstrap
        implements AgentLauncher
{
    protected static Logger logger;

    protected static final String hostAgentClassName;
    protected static final String agentManagerClassName;
    private static final String reservedKey;
    // Stored in place of a system property that was not set, so it can be removed on restore
    private static final String emptyMarker;
    protected final MultiAgentManagerService agentManagerService;
    private final int instanceNumber;
    protected String nodeName;
    private String componentName;
    private String applicationName;
    private String controllerHost;
    private String accountName;
    private String accountAccessKey;
    private String proxyHost;
    private String proxyUser;
    private String proxyPassword;
    private String workDirectory;
    private boolean useSsl;
    private int controllerPort;
    private int proxyPort;
    protected final String agentHomeDir;
    /**
     * Assigned in resolveStartMethod; getAgentClassLoader dereferences it, so initLifecycle and
     * shutdown depend on startAgent having reached that step. In shutdown an unset value ends up
     * in the logged catch.
     */
    protected Class<?> bootstrapClass;
    /**
     * Set through setAgentUrls; together with agentMainClassName it must be non-null before
     * startAgent for a lifecycle to be created.
     */
    protected URL[] agentUrls;
    protected String agentMainClassName;
    protected AgentLifecycle lifecycle;
    private AgentConfig agentConfig;
    /**
     * Keys read by captureSystemProperties before startAgent changes anything and written back by
     * restoreSystemProperties afterwards; built in the static initializer from lookupStrings.
     */
    private static final String[] systemPropertyNames;
    private static final String[] lookupStrings;

    /**
     * instanceNumber becomes the suffix of a derived node name and of the value written under
     * lookupStrings[3], so distinct instances get distinct names.
     */
    protected MultiAgentBootstrap(int instanceNumber, String agentHomeDir, MultiAgentManagerService agentManagerService, Properties nodeConfigProperties, boolean shouldLoadAgentSettings)
    {
        this.instanceNumber = instanceNumber;
        this.agentHomeDir = agentHomeDir;
        this.agentManagerService = agentManagerService;
        loadSettings(nodeConfigProperties, shouldLoadAgentSettings);
    }

    private void loadSettings(Properties nodeConfigProperties, boolean shouldLoadAgentSettings)
    {
        // These locals stay null when no properties are given, so each later null check chooses
        // between the host fallback and the field's default value.
        String controllerPortProperty = null; String useSsl = null; String proxyPortProperty = null;

        if (nodeConfigProperties != null) {
            this.controllerHost = nodeConfigProperties.getProperty(lookupStrings[30]);
            this.applicationName = nodeConfigProperties.getProperty(lookupStrings[26]);
            this.componentName = nodeConfigProperties.getProperty(lookupStrings[23]);
            this.nodeName = nodeConfigProperties.getProperty(lookupStrings[28]);
            useSsl = nodeConfigProperties.getProperty(lookupStrings[22]);
            this.accountName = nodeConfigProperties.getProperty(lookupStrings[29]);
            this.accountAccessKey = nodeConfigProperties.getProperty(lookupStrings[21]);
            this.proxyHost = nodeConfigProperties.getProperty(lookupStrings[25]);
            this.proxyUser = nodeConfigProperties.getProperty(lookupStrings[33]);
            this.proxyPassword = nodeConfigProperties.getProperty(lookupStrings[27]);
            this.workDirectory = nodeConfigProperties.getProperty(lookupStrings[32]);

            proxyPortProperty = nodeConfigProperties.getProperty(lookupStrings[24]);

            controllerPortProperty = nodeConfigProperties.getProperty(lookupStrings[31]);
        }

        if (controllerPortProperty != null) {
            // The second argument is passed as the default (8090 here). When the property is
            // absent, controllerPort keeps its zero default unless the host fallback below
            // replaces it.
            this.controllerPort = StringUtils.toInt(controllerPortProperty, 8090);
        }

        if (useSsl != null) {
            this.useSsl = StringUtils.toBoolean(useSsl, false);
        }

        if (proxyPortProperty != null) {
            this.proxyPort = StringUtils.toInt(proxyPortProperty, 0);
        }

        // The fallback fills only fields that are still null; proxy, account and SSL settings
        // never come from the host configuration.
        if (shouldLoadAgentSettings) {
            IConfigurationChannel agentConfiguration = JavaAgent.getInstance().getKernel().getConfigManager().getIConfigChannel();

            if (this.controllerHost == null) {
                this.controllerHost = agentConfiguration.getControllerHost();
            }
            if (this.applicationName == null) {
                this.applicationName = agentConfiguration.getApplicationName();
            }
            if (this.componentName == null) {
                this.componentName = agentConfiguration.getComponentName();
            }
            if (this.nodeName == null) {
                this.nodeName = agentConfiguration.getComponentNodeName();

                // Example: a host node name of "web" with instance 2 gives "web2". String
                // concatenation turns a null host name into "null2".
                this.nodeName = (this.nodeName + "" + Integer.toString(this.instanceNumber));
            }

            // This tests the raw property, not the parsed port, so a port string that was present
            // but could not be parsed keeps its parsed or default value instead of the host's
            // port.
            if (controllerPortProperty == null) {
                this.controllerPort = agentConfiguration.getControllerPort();
            }

            // This must come after nodeName is settled, because createWorkDirectory appends
            // nodeName to the path.
            if (this.workDirectory == null)
                this.workDirectory = createWorkDirectory();
        }
    }

    /**
     * System.setProperty rejects null values, so componentName, nodeName, applicationName and
     * controllerHost must be non-null by now; the optional values below are guarded.
     */
    protected void applySystemProperties() {
        System.setProperty(lookupStrings[17], this.componentName);
        System.setProperty(lookupStrings[13], this.nodeName);
        System.setProperty(lookupStrings[9], this.applicationName);
        System.setProperty(lookupStrings[8], this.controllerHost);
        System.setProperty(lookupStrings[12], Integer.toString(this.controllerPort));

        System.setProperty(lookupStrings[2], this.agentHomeDir);

        System.setProperty(lookupStrings[6], Boolean.toString(this.useSsl));

        // The access key is only written together with an account name. Without a key it is set to
        // an empty string, so a value left by the host or an earlier instance is not reused.
        if (this.accountName != null) {
            System.setProperty(lookupStrings[15], this.accountName);
            if (this.accountAccessKey != null) {
                System.setProperty(lookupStrings[7], this.accountAccessKey);
                if (AgentFlags.controlFlag != 0) {
                    System.setProperty(lookupStrings[7], "");
                }
            }
            else {
                System.setProperty(lookupStrings[7], "");
            }
        }
        // The proxy port is written whenever a proxy host exists, as 0 if none was configured. The
        // password is only written when a proxy user is also present.
        if (this.proxyHost != null) {
            System.setProperty(lookupStrings[4], this.proxyHost);
            System.setProperty(lookupStrings[11], Integer.toString(this.proxyPort));
            if (this.proxyUser != null) {
                System.setProperty(lookupStrings[14], this.proxyUser);
                if (this.proxyPassword != null) {
                    System.setProperty(lookupStrings[5], this.proxyPassword);
                }
            }

        }

        if (this.workDirectory != null)
        {
            System.setProperty(lookupStrings[16], this.workDirectory);
        }

        // Fixed prefix from the table followed by the instance number, e.g. prefix plus "3" for
        // instance 3.
        System.setProperty(lookupStrings[3], lookupStrings[10] + 
                Integer.toString(this.instanceNumber));
    }

    /**
     * Properties cannot hold null values, so an unset property is recorded as emptyMarker. That
     * lets the restore step remove it again instead of leaving this instance's value behind.
     */
    protected static Properties captureSystemProperties() {
        boolean strXor = AgentFlags.controlFlag != 0;
        Properties savedSystemProperties = new Properties();
        for (String propertyName : systemPropertyNames) {
            String value = System.getProperty(propertyName);
            if (value != null) {
                savedSystemProperties.setProperty(propertyName, value);
                if (strXor) {
                    savedSystemProperties.setProperty(propertyName, emptyMarker);
                }

            }
            else
            {
                savedSystemProperties.setProperty(propertyName, emptyMarker);
            }
            if (strXor) {
                break;
            }

        }

        return savedSystemProperties;
    }

    /**
     * The entries come from captureSystemProperties, so either a real value is written back or the
     * property is removed.
     */
    protected static void restoreSystemProperties(Properties savedSystemProperties) { boolean strXor = AgentFlags.controlFlag != 0;
        for (Map.Entry property : savedSystemProperties.entrySet()) {
            String name = (String)property.getKey();
            String value = (String)property.getValue();
            // This is an identity comparison. It recognises the marker because capture stored that
            // same interned object.
            if (value != emptyMarker) {
                System.setProperty(name, value);
                if (strXor) {
                    System.getProperties().remove(name);
                }

            }
            else
            {
                System.getProperties().remove(name);
            }
            if (strXor)
                break;
        }
    }

    /**
     * The base directory comes from a system property; new StringBuilder throws
     * NullPointerException if that property is unset. Example: base "/opt/x" and node "web2" give
     * "/opt/x" + separator + a fixed subfolder + separator + "web2".
     */
    private String createWorkDirectory() {
        String dirName = System.getProperty(lookupStrings[18]);

        StringBuilder sb = new StringBuilder(dirName);
        sb.append(File.separator).append(lookupStrings[19]).append(File.separator).append(this.nodeName);

        // The mkdirs result is ignored, so an existing directory or a failed creation both still
        // return the path.
        new File(sb.toString()).mkdirs();

        return sb.toString();
    }

    /**
     * Destination is agentHomeDir/<fixed subfolder>/nodeName and the source is
     * sourceAgentCloneDir/<same subfolder>/nodeType. The destination is created even when no
     * template directory exists, in which case nothing is copied.
     */
    protected void copyAgentFiles(String sourceAgentCloneDir, String nodeType) throws IOException {
        File destAgentDir = new File(new File(new File(this.agentHomeDir), lookupStrings[1]), this.nodeName);

        destAgentDir.mkdirs();

        File templateDir = new File(new File(new File(sourceAgentCloneDir), lookupStrings[1]), nodeType);

        if (templateDir.isDirectory()) {
            // A null filter makes Commons IO copy the whole tree, overwriting files of the same
            // name in the destination.
            FileUtils.copyDirectory(templateDir, destAgentDir, null);
        }
    }

    /**
     * Order matters: the snapshot is taken before applySystemProperties so the finally block can
     * undo it. The start method runs while this instance's properties are in place, and any
     * exception propagates only after the restore.
     */
    public void startAgent(Instrumentation instrumentation, URL[] cloneUrls, String sourceAgentCloneDir, String nodeType)
            throws Exception
    {
        Properties savedSystemProperties = captureSystemProperties();
        try
        {
            this.applySystemProperties();
            this.copyAgentFiles(sourceAgentCloneDir, nodeType);
            // The start method is static, hence the null target; it receives an empty string and
            // the instrumentation.
            this.resolveStartMethod(cloneUrls).invoke(null, new Object[] { "", instrumentation });

            if ((this.agentUrls != null) && (this.agentMainClassName != null))
                initLifecycle();
        }
        finally
        {
            restoreSystemProperties(savedSystemProperties);
        }
    }

    /**
     * Besides returning the start method, this stores the loaded class in bootstrapClass as a side
     * effect. The loader's parent is this class's own loader.
     */
    private Method resolveStartMethod(URL[] cloneUrls)
            throws NoSuchMethodException, MalformedURLException, ClassNotFoundException
    {
        IsolatedClassLoader isolatedCloneClassLoader = new IsolatedClassLoader(cloneUrls, MultiAgentBootstrap.class.getClassLoader());

        this.bootstrapClass = isolatedCloneClassLoader.loadClass(lookupStrings[35]);

        // Failures while handing over the shared object are only logged, so the agent still starts
        // without sharing.
        if (this.agentManagerService.isShouldShareClassesWithHostAgent()) {
            try {
                Class hostAgentClass = isolatedCloneClassLoader.loadClass(hostAgentClassName);
                // The parameter type is the runtime class of sharedObject, so the setter's
                // declared parameter must be exactly that class for getMethod to find it.
                Method hostAgentSharedObjectSetter = hostAgentClass.getMethod(lookupStrings[36], new Class[] { IsolatedClassLoader.sharedObject.getClass() });

                hostAgentSharedObjectSetter.setAccessible(true);
                hostAgentSharedObjectSetter.invoke(null, new Object[] { IsolatedClassLoader.sharedObject });
            }
            catch (Exception e)
            {
                logger.error(e.toString(), e);
            }
        }
        return this.bootstrapClass.getMethod(lookupStrings[34], new Class[] { String.class, Instrumentation.class });
    }

    private ClassLoader getAgentClassLoader()
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        // Calls a public static no-argument method on the bootstrap class and casts the result to
        // ClassLoader.
        return (ClassLoader)this.bootstrapClass.getMethod(lookupStrings[20], new Class[0]).invoke(null, new Object[0]);
    }

    public String getNodeName()
    {
        return this.nodeName;
    }

    public String getComponentName() {
        return this.componentName;
    }

    public String getApplicationName() {
        return this.applicationName;
    }

    public void setAgentUrls(URL[] agentUrls) {
        this.agentUrls = agentUrls;
    }

    public void setAgentMainClassName(String agentMainClassName) {
        this.agentMainClassName = agentMainClassName;
    }

    /**
     * The URLClassLoader uses the clone's loader as parent, so classes under agentUrls can resolve
     * the clone's classes. The cast only works if AgentLifecycle resolves to this side's interface
     * through the parent chain. newInstance needs an accessible no-argument constructor.
     */
    protected void initLifecycle()
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException, ClassNotFoundException, InstantiationException
    {
        ClassLoader cloneClassLoader = getAgentClassLoader();

        if (cloneClassLoader != null) {
            URLClassLoader agentClassLoader = new URLClassLoader(this.agentUrls, cloneClassLoader);
            this.lifecycle = ((AgentLifecycle)agentClassLoader.loadClass(this.agentMainClassName).newInstance());

            // The lifecycle receives the node name, the cached AgentConfig and the agent home
            // directory.
            this.lifecycle.start(this.nodeName, getNodeConfig(), this.agentHomeDir); if (AgentFlags.controlFlag == 0)
                return;
        } logger.warn(lookupStrings[0]);
    }

    /**
     * Stops the lifecycle first; an exception from stop propagates, because only the reflective
     * calls that follow are wrapped. Those look up a class in the agent's loader, obtain an object
     * from a static call and invoke an instance method on it, logging any failure.
     */
    void shutdown()
    {
        if (this.lifecycle != null) {
            this.lifecycle.stop();
        }
        try {
            ClassLoader agentClassLoader = getAgentClassLoader();
            Class agentManagerClass = agentClassLoader.loadClass(agentManagerClassName);
            Object agentManagerService = agentManagerClass.getMethod("", new Class[0]).invoke(null, new Object[0]);
            agentManagerClass.getMethod("", new Class[0]).invoke(agentManagerService, new Object[0]); } catch (Exception e) {
            logger.error(e.toString(), e);
        }
    }

    /**
     * Built once, on first call, from the current fields; later field changes do not appear in the
     * cached object.
     */
    public AgentConfig getNodeConfig() {
        if (this.agentConfig == null) {
            this.agentConfig = new AgentConfig(this.applicationName, this.componentName, this.nodeName, this.controllerHost, this.controllerPort, this.accountName, this.accountAccessKey);
        }

        return this.agentConfig;
    }

    /**
     * Each character is XORed in place with a five-character key chosen by index modulo 5. The
     * result is interned, which the identity check on emptyMarker depends on.
     */
    private static String xorCharsToString(char[] rc)
    {
        char[] key = { '9', 'c', 'X', 'j', '/' };
        for (int i = 0; i < rc.length; i++) {
            rc[i] = (char)(rc[i] ^ key[(i % key.length)]);
        }
        return new String(rc).intern();
    }

    /**
     * Copies the string into a new char array; only a one-character input is changed, by XOR with
     * '/'.
     */
    private static char[] stringToCharsXor(String s) {
        char[] rc = s.toCharArray();
        if (rc.length == 1) {
            rc[0] ^= '/';
        }
        return rc;
    }

    /**
     * The table has to be assigned before systemPropertyNames is built, because that array reads
     * lookupStrings entries.
     */
    static
    {
        String[] tmp = new String[37];
        agentManagerClassName = xorCharsToString(stringToCharsXor(""));
        emptyMarker = xorCharsToString(stringToCharsXor(""));
        hostAgentClassName = xorCharsToString(stringToCharsXor(""));
        reservedKey = xorCharsToString(stringToCharsXor(""));
        tmp[0] = xorCharsToString(stringToCharsXor(""));
        tmp[1] = xorCharsToString(stringToCharsXor(""));
        tmp[2] = xorCharsToString(stringToCharsXor(""));
        tmp[3] = xorCharsToString(stringToCharsXor(""));
        tmp[4] = xorCharsToString(stringToCharsXor(""));
        tmp[5] = xorCharsToString(stringToCharsXor(""));
        tmp[6] = xorCharsToString(stringToCharsXor(""));
        tmp[7] = xorCharsToString(stringToCharsXor(""));
        tmp[8] = xorCharsToString(stringToCharsXor(""));
        tmp[9] = xorCharsToString(stringToCharsXor(""));
        tmp[10] = xorCharsToString(stringToCharsXor(""));
        tmp[11] = xorCharsToString(stringToCharsXor(""));
        tmp[12] = xorCharsToString(stringToCharsXor(""));
        tmp[13] = xorCharsToString(stringToCharsXor(""));
        tmp[14] = xorCharsToString(stringToCharsXor(""));
        tmp[15] = xorCharsToString(stringToCharsXor(""));
        tmp[16] = xorCharsToString(stringToCharsXor(""));
        tmp[17] = xorCharsToString(stringToCharsXor(""));
        tmp[18] = xorCharsToString(stringToCharsXor(""));
        tmp[19] = xorCharsToString(stringToCharsXor(""));
        tmp[20] = xorCharsToString(stringToCharsXor(""));
        tmp[21] = xorCharsToString(stringToCharsXor(""));
        tmp[22] = xorCharsToString(stringToCharsXor(""));
        tmp[23] = xorCharsToString(stringToCharsXor(""));
        tmp[24] = xorCharsToString(stringToCharsXor(""));
        tmp[25] = xorCharsToString(stringToCharsXor(""));
        tmp[26] = xorCharsToString(stringToCharsXor(""));
        tmp[27] = xorCharsToString(stringToCharsXor(""));
        tmp[28] = xorCharsToString(stringToCharsXor(""));
        tmp[29] = xorCharsToString(stringToCharsXor(""));
        tmp[30] = xorCharsToString(stringToCharsXor(""));
        tmp[31] = xorCharsToString(stringToCharsXor(""));
        tmp[32] = xorCharsToString(stringToCharsXor(""));
        tmp[33] = xorCharsToString(stringToCharsXor(""));
        tmp[34] = xorCharsToString(stringToCharsXor(""));
        tmp[35] = xorCharsToString(stringToCharsXor(""));
        tmp[36] = xorCharsToString(stringToCharsXor(""));

        lookupStrings = tmp;
        logger = Logger.getLogger(xorCharsToString(stringToCharsXor("")));
        systemPropertyNames = new String[] {
                lookupStrings[17], lookupStrings[13], lookupStrings[9], lookupStrings[8], lookupStrings[12], lookupStrings[2], lookupStrings[6], lookupStrings[15], lookupStrings[7], lookupStrings[4], lookupStrings[11], lookupStrings[16], lookupStrings[3] };
    }
}
