/*
 * Builds the agent's configuration at startup and keeps it current while the agent runs. The
 * constructor first resolves credentials through a ConfigurationSource, configures the shared
 * request layer with them and creates a RegistrationConfigChannel. It then parses the agent XML,
 * applies the bootstrap flags to that channel and records each service element as enabled or
 * disabled in a ServiceBootstrapRegistry. initialize must follow construction: it starts the
 * channel, may run one gather pass and schedules a repeating poll task, whose interval update
 * later shortens or restores on development-mode notices while an XmlConfigWatcher rechecks the
 * config file.
 */
package com.fenvetra.ee.agent.appagent.kernel.config.xml;

import javax.xml.parsers.ParserConfigurationException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;
import com.fenvetra.ee.agent.AgentRegistry;
import com.fenvetra.ee.agent.appagent.kernel.AgentKernel;
import com.fenvetra.ee.agent.appagent.kernel.JavaAgent;
import com.fenvetra.ee.agent.appagent.kernel.config.AgentConfig;
import com.fenvetra.ee.agent.appagent.kernel.config.ServiceBootstrapRegistry;
import com.fenvetra.ee.agent.appagent.kernel.spi.CallRecord;
import com.fenvetra.ee.agent.appagent.kernel.spi.ConfigChangeListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.ConfigDataListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.ConfigListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.kernel.spi.MBeanManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigChange;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ServiceConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorLocator;
import com.fenvetra.ee.agent.configuration.ConfigurationException;
import com.fenvetra.ee.agent.configuration.ConfigurationFactory;
import com.fenvetra.ee.agent.configuration.ConfigurationSource;
import com.fenvetra.ee.agent.resolver.CredentialResolver;
import com.fenvetra.ee.agent.resolver.NodeNameSink;
import com.fenvetra.ee.agent.resolver.ResolverCallback;
import com.fenvetra.ee.agent.resolver.ResolverCredentials;
import com.fenvetra.ee.agent.resolver.ResolverSession;
import com.fenvetra.ee.agent.util.LoggerAdapter;
import com.fenvetra.ee.agent.util.RuntimeFlags;
import com.fenvetra.ee.rest.controller.request.BaseRequest;
import com.fenvetra.ee.util.ElementUtil;
import com.fenvetra.ee.util.SystemProperties;
import com.fenvetra.ee.util.XmlUtil;
import com.fenvetra.ee.util.keystore.KeyStoreReader;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.ScheduledTask;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.ee.util.spi.TokenIterator;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

/**
 * 1.AgentConfigManager就是解析XML的解析器。
 * 2.接到通知后调整轮询间隔
 * 3.定时更新远程配置
 */
public class AgentConfigManager extends ConfigManagerBase implements IConfigManager, Observer
{

    static final Logger logger = Logger.getLogger(decode(toChars("")));

    /**
     * Boolean AgentConfig key read in loadXmlConfig; when it is true and the XML has a bootstrap
     * element, the channel is switched into bootstrap-override mode.
     */
    public static final String ACCOUNT_KEY_NAME = decode(toChars(""));
    /** The poll interval key.
     */
    public static final String POLL_INTERVAL_KEY = decode(toChars(""));

    /** Default poll interval in seconds. */
    private static final int DEFAULT_TIMEOUT_SECONDS = 60;
	
	/**
	 * Looked up first as a system property and then as an AgentConfig boolean to decide the value
	 * passed to setJoinTier on the channel.
	 */
	public static final String JOIN_TIER_KEY = decode(toChars(""));
	
	
	public static final String CONFIG_FILE_KEY = decode(toChars(""));

    /**
     * 代理安装所在的目录
     */
    private final String agentHome;
    /***
     * 配置目录
     */
	private final String appConfigDir;

	/**
	 * Runtime directory handed to the channel parameters in loadConfiguration and exposed through
	 * getAgentRuntimeDir.
	 */
	private final String agentRuntimeDir;
    /**
     * 当前节点所在的Tier应用名称
     */
	private final String tierName;
    /**
     * 当前KEYSTORE路径
     */
	private final String keyStorePath;
    /***
     * 节点服务器的名字
     */
	private final String nodeName;

	/**
	 * Becomes true only when the XML has a bootstrap element and the ACCOUNT_KEY_NAME flag is
	 * true; in every other case it keeps its default of false.
	 */
	private boolean usingBootstrapOverride;
	
    /**
     * 存储了服务的启动信息
     */
	private final ServiceBootstrapRegistry serviceBootstrapInfo = new ServiceBootstrapRegistry();
	
	/**
	 * The config channel
	 */
	RegistrationConfigChannel configChannel;


    /**
     * Runs the recurring poll task and is also handed to BaseRequest.configure during credential
     * resolution.
     */
    private final Scheduler scheduler;
	
    /**
     * Created in loadXmlConfig during construction and set to null by shutdown; getNodeProperty
     * and the property-listener methods delegate to it, so they need to be called before shutdown.
     */
    private XmlConfigWatcher configWatcher;
	
	/**
	 * Default class names used when a service element does not specify one.
	 */
	private static final Map<String, String> DEFAULT_VALUES;
	
	/**
	 * Maps a service name to the class name used when that service's element names none;
	 * registerServiceConfig reads it, and a name with no entry gives a null class name.
	 */
	static
	{
		// Initial capacity matches the eleven entries put below.
		DEFAULT_VALUES = new HashMap<String, String>(11);
		DEFAULT_VALUES.put(decode(toChars("")), decode(toChars("")));
		DEFAULT_VALUES.put(decode(toChars("")), decode(toChars("")));
		DEFAULT_VALUES.put(decode(toChars("")), decode(toChars("")));
		DEFAULT_VALUES.put(decode(toChars("")), decode(toChars("")));
		DEFAULT_VALUES.put(decode(toChars("")), decode(toChars("")));
		DEFAULT_VALUES.put(decode(toChars("")), decode(toChars("")));
		DEFAULT_VALUES.put(decode(toChars("")), decode(toChars("")));
		DEFAULT_VALUES.put(decode(toChars("")), decode(toChars("")));
		DEFAULT_VALUES.put(decode(toChars("")), decode(toChars("")));
		DEFAULT_VALUES.put(decode(toChars("")), decode(toChars("")));
		DEFAULT_VALUES.put(decode(toChars("")), decode(toChars("")));
	}
	
	/**
	 * The steps run in a fixed order: the shared XmlConfig is registered with AgentConfig,
	 * loadConfiguration creates configChannel, and only then does loadXmlConfig call
	 * setBootstrapOverride, setJoinTier and registerConfigDataChangeListener on that channel. Any
	 * failure in either step leaves the constructor with a ConfigurationException.
	 */
	public AgentConfigManager(String agentDir, 
	                          String agentRuntimeDir, 
	                          String tierName, 
	                          String nodeName, 
	                          Scheduler scheduler,
	                          ResolverCallback resolverFactory,
	                          String configDir)
        throws ConfigurationException
	{
		int counter = RuntimeFlags.mode;
		this.agentHome = agentDir;
		this.agentRuntimeDir = agentRuntimeDir;
		this.tierName = tierName;
		this.nodeName = nodeName;
        // A fixed file under the agent home; loadConfiguration passes it to
        // KeyStoreReader.loadKeyStore when the credentials carry a key store.
        this.keyStorePath = this.agentHome + File.separator 
                            + STRINGS[5];
        this.scheduler = scheduler;
        this.resolverFactory = resolverFactory;
		this.appConfigDir = configDir;
		
		// Created before both loading steps so AgentConfig and the XmlConfigWatcher built in
		// loadXmlConfig hold the same listener instance.
		this.changeListener = new XmlConfig();
		
		AgentConfig.getInstance().setXmlConfig(this.changeListener);
	
		// Has to run before loadXmlConfig, which dereferences configChannel when it applies
		// bootstrap flags and registers the watcher.
		loadConfiguration();
		
		loadXmlConfig();
		if (RuntimeFlags.countModes) {
		    counter++;
		    RuntimeFlags.mode = counter;
		}
    }

    /**
     * @return The agent home directory
     */
    String getAgentName() {
        return this.agentHome;
    }
	
	String getConfigDir()
	{
		return appConfigDir;
	}
	
	String getKeyStorePath()
	{
		return keyStorePath;
	}
	
	/**
	 * Resolves the agent credentials and creates the configuration channel.
	 */
	private void loadConfiguration()
	                        throws ConfigurationException
	{
	    
	    // Both values are obtained by passing this instance to NamedExitCallCollector and are fed
	    // straight into ConfigurationFactory.create together with the resolver callback.
	    String appAgentName = NamedExitCallCollector.getAppAgentName(this);
	    String accountKey = NamedExitCallCollector.getAccountKey(this);
		ConfigurationSource configSource = ConfigurationFactory.create(
	                                        new LoggerAdapter(logger), 
	                                        appAgentName,
                                            this.resolverFactory,
                                            accountKey
                                            );
		
		try
		{
			CredentialResolver resolver = configSource.getResolver();
			boolean resolverFinished = false;
			
			// A long-wait source gets waitFor arguments of 60*1000*2 = 120000 and 60*1000/2 =
			// 30000; any other source gets the much smaller pair 1 and 10.
			if (configSource.isLongWait()) {
			    resolverFinished = resolver.waitFor(
			            DEFAULT_TIMEOUT_SECONDS * 1000 * 2,
                        DEFAULT_TIMEOUT_SECONDS * 1000 / 2);
			    if (RuntimeFlags.mode != 0) {
			        resolverFinished = resolver.waitFor(1L, 10L);
			    }
			} else {
			    resolverFinished = resolver.waitFor(1L, 10L);
			}

			// An unfinished resolver aborts construction: no channel is created and the caller
			// receives a ConfigurationException.
			if ( !resolverFinished )
			{
				throw new ConfigurationException(STRINGS[41]);
			}
			
			// Save the resolved session state
			ResolverSession session = resolver.getSession();
			// The resolved session is published on the AgentRegistry singleton, where other
			// components can read it.
			AgentRegistry.getInstance().setSession(session);
            
            ResolverCredentials credentials = resolver.getCredentials();

            // Held only so it can open the key store; the info line below logs
            // credentials.toString, never this local value.
            String agentKeyPass = credentials.getKeyStorePassword(); // Don't print this

            logger.info(STRINGS[39] + credentials.toString());
            
            KeyStore keyStore = null;
            // Key store loading is best effort: a missing file is logged at info level and any
            // other Throwable at error level, and keyStore stays null in both cases, so
            // BaseRequest is then configured without a key store.
            if (credentials.hasKeyStore() ) {
                try {
                    keyStore = KeyStoreReader.loadKeyStore(credentials.getKeyStoreFile(),
                                                     agentKeyPass,
                                                     this.keyStorePath);
                    if ( logger.isDebugEnabled() )
                        logger.debug(STRINGS[38]
                                    + credentials.getKeyStoreFile() 
                                    + STRINGS[44] );
                } catch (FileNotFoundException fe) {logger.info(STRINGS[38]
                                                                             + credentials.getKeyStoreFile() 
                                                                             + STRINGS[42]);
                } catch (Throwable t) {logger.error(STRINGS[43] 
                                                       + t.toString() 
                                                       + STRINGS[37], t);}
            }
            
            // SSL is switched on only when the registry allows it and the credentials request it;
            // if either one is false, BaseRequest is configured without SSL.
            BaseRequest.configure(credentials,
            		new LoggerAdapter(logger),
            		AgentRegistry.getInstance().isSslAllowed() && credentials.isSslEnabled(),
                    keyStore,
            		scheduler);

            NodeNameSink nodeNameSink = resolver.getToken();
            // The channel parameters combine the controller host and port from the credentials
            // with the local directories, tier and node names, and the resolver's application
            // name, token and options.
            this.configChannel = new RegistrationConfigChannel(
                    new ChannelParams(credentials.getControllerHost(), 
                            credentials.getControllerPort(),
                            resolver.getApplicationName(),
                            agentHome,
                            agentRuntimeDir,
                            tierName,
                            nodeName,
                            nodeNameSink,
                            resolver.getResolverOptions()));
		}
		catch (InterruptedException e)
		{
			// Interruption during the wait is logged and rethrown as a ConfigurationException that
			// keeps the interrupt as its cause.
			logger.warn(STRINGS[40], e);
			throw new ConfigurationException(STRINGS[40], e);
		}
	}
	
	/**
	 * 启动配置通道并定时执行PojoDataGathererConfig
	 * @param mbeanManager
	 */
	public void initialize(MBeanManager mbeanManager) {
        // The order is startChannel, then an optional immediate gather pass, then poll scheduling,
        // and finishStart last, after the poll task is in place.
        configChannel.startChannel();
        
        PojoDataGathererConfig dataGatherer = new PojoDataGathererConfig(this, mbeanManager);
        // With the system property absent, the default of false applies, so a provider agent skips
        // the immediate pass.
        boolean external = StringUtils.parseBoolean(SystemProperties.getProperty(STRINGS[24]), false);
        // The immediate pass runs for every non-provider agent, and for a provider only when the
        // external property is true.
        if ( isEnabledFor(external, this.javaAgent.isProvider()) ) {
            dataGatherer.run();
        }
        
        startConfigChannel(mbeanManager);
        configChannel.finishStart();
    }
	
    /**
     * Truth table: not a provider gives true whatever overridden is; a provider with overridden
     * true gives true; a provider with overridden false gives false.
     */
    protected boolean isEnabledFor(boolean overridden, boolean isProvider) {
        return !isProvider || isProvider && overridden;
    }
	
	/**
	 * Schedules periodic polling of the configuration channel
	 * @param mbeanManager
	 */
	private void startConfigChannel(MBeanManager mbeanManager) {
        // The configured interval is read first so the info line logs it, while development mode
        // may then replace the value actually scheduled with SHORT_POLL_SECONDS, which the debug
        // line reports.
        int secondsBetweenPolls = getPollIntervalSeconds();
        logger.info(STRINGS[36]
                             + secondsBetweenPolls + STRINGS[35]);
        // Stored before schedulePoll, which passes it to the reload task it creates on first use.
        this.configChannelHandler = mbeanManager;
	    
	    if ( TransactionMonitorLocator.getMonitor().isDevelopmentMode() ) {
	        // Poll at the short interval
	        secondsBetweenPolls = SHORT_POLL_SECONDS; 
	    }
        PojoDataGathererConfig task = schedulePoll(secondsBetweenPolls);

        logger.debug(STRINGS[22] + secondsBetweenPolls
                + STRINGS[23]);
        // The object registered as the service handler is the same one the scheduler runs, so both
        // paths share a single task instance.
        AgentConfig.getInstance()
                .registerServiceHandler(STRINGS[34],
                                        task);
        
        // From here on this object receives development-mode notices through update, which
        // reschedules polling.
        TransactionMonitorLocator.getMonitor().addDevModeObserver(this);
    }

    private int getPollIntervalSeconds()
    {
        // A system property overrides the XML value; Integer.parseInt throws NumberFormatException
        // for non-numeric text, and nothing here catches it.
        String val = SystemProperties.getProperty(POLL_INTERVAL_KEY);
        if (val != null) {
            int timeoutSeconds = Integer.parseInt(val);
            if ( RuntimeFlags.mode == 0 )
            {
                return timeoutSeconds;
            }
        }  
        
        // Fallback is the AgentConfig value under the same key, or DEFAULT_TIMEOUT_SECONDS; with
        // no property and no XML entry the result is 60.
        int timeoutSeconds = AgentConfig.getInstance()
                .getInt(POLL_INTERVAL_KEY, DEFAULT_TIMEOUT_SECONDS);
        return timeoutSeconds;
    }

    /**
     * Returns the configuration channel.
     */
    public IConfigurationChannel getIConfigChannel()
    {
        return configChannel;
    }
	
	private Document loadDocument()
        throws IOException,
               SAXException,
               ParserConfigurationException
	{
	    // The kernel's embedded-config switch wins; otherwise the file returned by
	    // getAppAgentConfigFileToUse is parsed.
	    if (AgentKernel.getInstance().useEmbeddedConfig()) {
	        return XmlUtil.parseDocument(EmbeddedAgentConfig.getSource());
	    } else {
	        return XmlUtil.parseDocument(getAppAgentConfigFileToUse());
	    }
	}
	
	public File getAppAgentConfigFileToUse()
	{
        return NamedExitCallCollector.getConfigFile(this);
	}
	
	/** load相关服务的自定义配置 **/
	private void loadXmlConfig()
		                        throws ConfigurationException
	{
	    int counter = RuntimeFlags.mode;
	    if ( logger.isTraceEnabled() ) {
	        logger.trace(STRINGS[15]);
	    }
		try
		{
            // The watcher is given the resolved file path even when loadDocument later parses the
            // embedded source instead of that file.
            String configFilePath = getAppAgentConfigFileToUse().getAbsolutePath();
			
			this.configWatcher = new XmlConfigWatcher(configFilePath, this.changeListener);
			configWatcher.setDelay(30 * 1000); // Check the file every 30 seconds
			// The watcher is started before the document is parsed, so it is already running if
			// parsing fails and the constructor throws.
			configWatcher.start();

            // Data that the channel delivers for this service name reaches the watcher; this
            // relies on configChannel having been created by loadConfiguration.
            this.registerConfigDataChangeListener(
                    STRINGS[20], 
                    this.configWatcher);
			
			Document doc = loadDocument();
			
			if ( logger.isTraceEnabled() ) {
	            logger.trace(STRINGS[18]
	                        + ElementUtil.toXmlString(doc.getDocumentElement()) );
	        }
			
			{
                // Bootstrap flags are applied only when the root has this child element; without
                // it, usingBootstrapOverride stays false and setJoinTier is never called.
                Element bootstrap = XmlUtil.getChildElement(doc.getDocumentElement(),
                                                      STRINGS[6]);
                if ( bootstrap != null ) {
                    this.usingBootstrapOverride = AgentConfig.getInstance().getBoolean(ACCOUNT_KEY_NAME, 
                                                             false);
                    if ( this.usingBootstrapOverride ) {
                        logger.info(STRINGS[17]);
                        this.configChannel.setBootstrapOverride(true);
                    }
        
                    boolean joinTier;
                    
                    // A set system property decides the join flag, parsed with a default of false;
                    // when the property is absent, the AgentConfig boolean under the same key
                    // decides, also defaulting to false.
                    String overrideFlag = SystemProperties.getProperty(JOIN_TIER_KEY);
                    if ( overrideFlag != null ) {
                        joinTier = StringUtils.parseBoolean(overrideFlag, false);
                        if ( counter != 0 )
                        {
                            joinTier = AgentConfig.getInstance().getBoolean(JOIN_TIER_KEY, false);
                        }
                    } else {
                        // Default the flag using the xml config
                        joinTier = AgentConfig.getInstance().getBoolean(JOIN_TIER_KEY, false);
                    }
                    
                    // The message gains an extra fragment only when joinTier is false.
                    logger.info(STRINGS[19] 
                                + (joinTier ? "" : STRINGS[7]) 
                                + STRINGS[16]);
                    this.configChannel.setJoinTier(joinTier);
                }
            
                // Read the service entries
                Element serviceList = XmlUtil.getChildElement(doc.getDocumentElement(), 
                                         STRINGS[8]);
                Iterator<?> serviceNodes = XmlUtil.getChildElements(serviceList, 
                                          STRINGS[12]).iterator();

                Element nodeServiceElement;
                while (serviceNodes.hasNext())
                {
                	nodeServiceElement = (Element) serviceNodes.next();					
                	// Attributes are read into a map; a service element without the name attribute
                	// yields a null serviceName, which is passed on unchanged.
                	Map<?, ?> configValues = XmlUtil.getAttributes(nodeServiceElement);
                	String serviceName = (String) configValues.get(STRINGS[9]);

    			    if (logger.isTraceEnabled()) {
    			        logger.trace(STRINGS[11] 
                                    + ElementUtil.getPath(nodeServiceElement) 
                                    + STRINGS[14] 
                                    + serviceName + "");
    			    }
                	registerServiceConfig(serviceName,
                                          readEnabledFlag(nodeServiceElement),
                                          nodeServiceElement,
                                          configWatcher.getServiceProperties(serviceName));
                	if (counter != 0) {
                	    break;
                	}
                }
            }
        }
        catch (Exception e)
        {
            // Any Exception, including parse errors and runtime failures from the steps above, is
            // logged and wrapped, so construction fails as a whole.
            logger.error(STRINGS[10], e);
            throw new ConfigurationException(STRINGS[13], e);
        }
    }
	
	/**
	 * Registers the bootstrap information of a service.
	 * @param serviceName
	 * @param enabled
	 * @param commonConfig
	 * @param serviceConfig
	 */
	private void registerServiceConfig(	String serviceName,
                                        boolean enabled,
                                        Element commonConfig,
                                        Map<String, String> serviceConfig)
	{
		// Only the class name has a fallback: when it is null the built-in default for the service
		// name is used, and an unknown name keeps it null; constructor and protocol are passed on
		// exactly as read.
		String classname = 	XmlUtil.getChildText((Node) commonConfig, STRINGS[25]);

		if (logger.isDebugEnabled()) {
		    logger.debug(STRINGS[32]
                        + serviceName 
                        + STRINGS[26]
                        + classname);
		}
		
		// Fall back on built in defaults when not assigned
		if (classname == null)
		{
			classname = DEFAULT_VALUES.get(serviceName);
		}
		
		String constructor = 	XmlUtil.getChildText((Node) commonConfig, STRINGS[27]);
		String protocol = 	XmlUtil.getChildText((Node) commonConfig, STRINGS[30]);
		
		// Selector text goes through parseSet, which turns null into an empty set, so the registry
		// always receives non-null selector sets.
		Set<String> inclusionSelectors = parseSet(XmlUtil.getChildText((Node) commonConfig, STRINGS[31]), "");
		Set<String> exclusionSelectors = parseSet(XmlUtil.getChildText((Node) commonConfig, STRINGS[33]), "");
		
		// Null when the element has no config child, so the registry may be handed a null change.
		ConfigChange xmlConfig  = parseServiceConfig(commonConfig);
		
		// An enabled service is added through addEnabledService and the method returns; a disabled
		// one falls through to addDisabledService.
		if (enabled)
		{
            if (logger.isDebugEnabled()) {
                logger.debug(STRINGS[29]
                                + serviceName + "");
            }
			this.serviceBootstrapInfo.addEnabledService(serviceName, 
	                                      classname, 
	                                      inclusionSelectors, 
	                                      exclusionSelectors, 
	                                      serviceConfig, 
	                                      protocol,
	                                      constructor,
	                                      xmlConfig);
			if ( RuntimeFlags.mode == 0 )
			{
			    return;
			}
		}
        if (logger.isDebugEnabled())
        {
            logger.debug(STRINGS[28]
                        + serviceName 
                        + "");
        }
        this.serviceBootstrapInfo.addDisabledService(serviceName, 
                                      classname, 
                                      inclusionSelectors, 
                                      exclusionSelectors, 
                                      serviceConfig, 
                                      protocol,
                                      constructor,
                                      xmlConfig);
	}
	
    /**
     * Read in the enabled flag
     */
    private boolean readEnabledFlag(Element service)
    {
        // Boolean.valueOf yields true only for the text true in any letter case; a missing
        // attribute gives null and so false.
        Map<?, ?> config = XmlUtil.getAttributes(service);
    	boolean enabled = Boolean.valueOf( 
                (String) config.get(STRINGS[1])
            ).booleanValue();
    	
		// DOM getAttribute returns an empty string rather than null for a missing attribute, so
		// the equals call below cannot throw.
		String ignoreNodeFlag = service.getAttribute(STRINGS[2]);

    	// The ignore flag can only switch a service off, never on, and only while
    	// AgentConfig.isValid() is true.
    	if (AgentConfig.isValid())
		{
			if (ignoreNodeFlag.equals(STRINGS[3])) {
			    enabled = false;
			}
		}
		return enabled;
	}
	
	/**
	 * Returns the builder itself as the ConfigChange once it has parsed the child element; without
	 * that child, the result is null and no builder state is used.
	 */
	private ConfigChange parseServiceConfig(Element serviceElement) {
	    ConfigChangeBuilder changeBuilder = new ConfigChangeBuilder();
	    Element cfg = XmlUtil.getChildElement(serviceElement, 
	                                 STRINGS[0]);
	    if (cfg == null) {
	        return null;
	    }
	    changeBuilder.parse(cfg);
	    return changeBuilder;
	}

    /**
     * Get the configuration of a service.
     * @param serviceName
     * @return
     */
    public ServiceConfig getServiceConfig(String serviceName)
    {
    	return this.serviceBootstrapInfo.getServiceConfig(serviceName);
    }
    
    /**
     * Get the bootstrap information during start.
     * @return The bootstrap information
     */
    public CallRecord getServiceBootstapInfo() {
        // The registry object itself is returned, not a copy, so callers see any later additions.
        return this.serviceBootstrapInfo;
    }

	/**
	 * Registers a listener for config data changes of a service
	 * @param serviceName
	 * @param listener
	 */
    public void registerConfigDataChangeListener(String serviceName,
                                                  ConfigDataListener listener) {
        // Delegates to the channel, which exists once loadConfiguration has completed.
        this.configChannel.addListener(serviceName, listener);
    }

	public void registerConfigPropertyChangeListener(String serviceName,
                                                      String property,
                                                      ServicePropertyListener listener) {
        // Delegates to the watcher, so it works only between construction and shutdown.
        this.configWatcher.addListener(serviceName, property, listener);
    }
	
	public void registerConfigPropertyChangeListener(String serviceName,
                                                      String[] properties,
                                                      ServicePropertyListener listener) {
	    int counter = RuntimeFlags.mode;
	    // The same listener is registered once for each property name through the single-property
	    // overload.
	    for (String property : properties) {
	        registerConfigPropertyChangeListener(serviceName, property, listener);
	        if (counter != 0) {
	            break;
	        }
	    }
	}
	
    public void registerConfigPropertyChangeListener(String serviceName,
                                                      Collection<String> properties,
                                                      ServicePropertyListener listener) {
        int counter = RuntimeFlags.mode;
        // Same per-property registration as the array overload, for any collection.
        for (String property : properties) {
            registerConfigPropertyChangeListener(serviceName, property, listener);
            if (counter != 0) {
                break;
            }
        }

    }
    
	/**
	 * Register change listener to me
	 * @param serviceName
	 * @param listener
	 */
	public void registerAgentXMLConfigChangeListener(String serviceName,
                                                      ConfigListener listener) {
        this.configWatcher.registerHandler(serviceName, listener);
    }
	
	/**
	 * Registers a listener for config file changes of a service
	 * @param serviceName
	 * @param listener
	 */
    public void registerConfigFileChange(String serviceName,
                                                      ConfigChangeListener listener) {
        // The first listener for a service creates its list and starts a timestamp entry through
        // NamedExitCallCollector.initTimestamp; later listeners reuse the existing list and entry.
        List<ConfigChangeListener> listeners = this.fileChangeListeners.get(serviceName);
        if (listeners == null) {
            listeners = new ArrayList<ConfigChangeListener>();
            this.fileChangeListeners.put(serviceName, listeners);
            NamedExitCallCollector.initTimestamp(this.fileChangeTimestamps, serviceName);
        }
        // Duplicates by equals are skipped, so registering the same listener twice leaves a single
        // entry.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }
	
    /**
     * Registers a property change listener at the config watcher
     * @param object
     */
    public void registerConfigPropertyChangeListener(Object object) {
        // Registers nothing here; the object is forwarded to the watcher's onEvent.
        this.configWatcher.onEvent(object);
    }
	
	/**
	 * Parses a number of tokens into a set. If there are no tokens, an empty set is constructed. 
	 * This delegates to {@link StringUtils#tokenize(String, String)}.
	 * @param input
	 * @param tokenList
	 * @return A Set of tokens or an empty set.
	 */
	private Set<String> parseSet(String input, String tokenList)
	{
		int counter = RuntimeFlags.mode;
		// Null input yields a new empty, mutable set; otherwise tokens from StringUtils.tokenize
		// are collected into a HashSet, so duplicates collapse and token order is not kept.
		if (input == null) {
            return new HashSet<String>();
        }
		Set<String> tokenSet = new HashSet<String>(); 	
		TokenIterator tokens = StringUtils.tokenize(input, tokenList);
		while (tokens.hasMoreTokens())
		{
			tokenSet.add(tokens.nextToken());
			if ( counter != 0 )
			{
			    break;
			}
		}
		return tokenSet;
	}
	
	/**
	 * Only Boolean arguments act and anything else is ignored; true moves polling to the short
	 * interval, false restores the full one. The method is synchronized so concurrent notices
	 * cannot interleave a cancel with a reschedule.
	 */
	public synchronized void update(Observable o, Object arg) {
        if (arg instanceof Boolean) {
            Boolean serverHint = (Boolean) arg;
            logger.info(String.format(
                    STRINGS[4],
                    Boolean.toString(serverHint)));
            if (serverHint.booleanValue()) {
                stopPolling();
                if ( RuntimeFlags.mode == 0 )
                {
                    return;
                }
            }
            restartPolling();
        }
    }

    /**
     * Does nothing until a poll has first been scheduled; after that it cancels the current
     * handle, passing false, and reschedules the same task every 15 seconds.
     */
    private void stopPolling() {
        if (pollTask != null) {
            pollTask.cancel(false);
            schedulePoll(SHORT_POLL_SECONDS);
            logger.debug(STRINGS[21]);
        }
    }
    
    /**
     * Rereads the interval so a changed property or AgentConfig value takes effect; with neither
     * set, the task is rescheduled every 60 seconds.
     */
    private void restartPolling() {
        if (pollTask != null) {
            pollTask.cancel(false);
            int fullPollInterval = getPollIntervalSeconds();
            schedulePoll(fullPollInterval);
            logger.debug(STRINGS[22]
                                                + fullPollInterval
                                                + STRINGS[23]);
        }
    }

    /**
     * The reload task is created once and reused, so each reschedule runs the same object. Initial
     * delay and period are both the given seconds, so the first run waits one full period, and
     * pollTask always holds the latest handle for stopPolling and restartPolling to cancel.
     */
    private PojoDataGathererConfig schedulePoll(long seconds) {
        if (this.reloadTask == null) {
            this.reloadTask = new PojoDataGathererConfig(this, this.configChannelHandler);
        }
        this.pollTask = this.scheduler.scheduleAtFixedRate(this.reloadTask, seconds, seconds, AgentTimeUnit.SECONDS);
        return this.reloadTask;
    }
    
    /**
     * Stops the config file watcher
     */
    public void shutdown() {
        // The null check and reset make a second shutdown call do nothing.
        if (this.configWatcher != null) {
            this.configWatcher.stop();
            this.configWatcher = null;
        }
    }

    public String getNodeProperty(String propertyName) {
        return this.configWatcher.getProperty(propertyName);
    }
    
    
    public String getAgentRuntimeDir()
    {
        return this.agentRuntimeDir;
    }

    /**
     * These static accessors hand helper code in the same package the live maps, not copies.
     */
    static Map getFileChangeTimestamps(AgentConfigManager manager) {
        return manager.fileChangeTimestamps;
    }

    static Map getFileChangeListeners(AgentConfigManager manager) {
        return manager.fileChangeListeners;
    }
	
    /**
     * Last change timestamps per service
     */
    private final Map<String, Long> fileChangeTimestamps = new HashMap<String, Long>();
    /**
     * Listeners for config file changes per service
     */
    private final Map<String, List<ConfigChangeListener>> fileChangeListeners = new HashMap<String, List<ConfigChangeListener>>();
	/**
	 * The single XmlConfig shared by AgentConfig and the watcher, so changes either one reports go
	 * to one listener.
	 */
	private final XmlConfig changeListener;
	/**
	 * Handle of the currently scheduled poll; null until schedulePoll first runs, which keeps
	 * stopPolling and restartPolling inactive before initialize.
	 */
	private ScheduledTask pollTask;
    /**
     * Interval used in development mode and after a true notice in update.
     */
    private static final int SHORT_POLL_SECONDS = 15;
    /**
     * Set in startConfigChannel; schedulePoll passes it to the reload task when it creates that
     * task.
     */
    private MBeanManager configChannelHandler;
    private PojoDataGathererConfig reloadTask;
    private final ResolverCallback resolverFactory;
    /**
     * Captured at construction; initialize asks it whether the agent is a provider.
     */
    private final JavaAgent javaAgent = JavaAgent.getInstance();
    private static final String[] STRINGS;

    static {
        // Forty-five message and key constants, addressed by index throughout the class and filled
        // once when the class loads.
        String[] s = new String[45];
        s[0] = decode(toChars(""));
        s[1] = decode(toChars(""));
        s[2] = decode(toChars(""));
        s[3] = decode(toChars(""));
        s[4] = decode(toChars(""));
        s[5] = decode(toChars(""));
        s[6] = decode(toChars(""));
        s[7] = decode(toChars(""));
        s[8] = decode(toChars(""));
        s[9] = decode(toChars(""));
        s[10] = decode(toChars(""));
        s[11] = decode(toChars(""));
        s[12] = decode(toChars(""));
        s[13] = decode(toChars(""));
        s[14] = decode(toChars(""));
        s[15] = decode(toChars(""));
        s[16] = decode(toChars(""));
        s[17] = decode(toChars(""));
        s[18] = decode(toChars(""));
        s[19] = decode(toChars(""));
        s[20] = decode(toChars(""));
        s[21] = decode(toChars(""));
        s[22] = decode(toChars(""));
        s[23] = decode(toChars(""));
        s[24] = decode(toChars(""));
        s[25] = decode(toChars(""));
        s[26] = decode(toChars(""));
        s[27] = decode(toChars(""));
        s[28] = decode(toChars(""));
        s[29] = decode(toChars(""));
        s[30] = decode(toChars(""));
        s[31] = decode(toChars(""));
        s[32] = decode(toChars(""));
        s[33] = decode(toChars(""));
        s[34] = decode(toChars(""));
        s[35] = decode(toChars(""));
        s[36] = decode(toChars(""));
        s[37] = decode(toChars(""));
        s[38] = decode(toChars(""));
        s[39] = decode(toChars(""));
        s[40] = decode(toChars(""));
        s[41] = decode(toChars(""));
        s[42] = decode(toChars(""));
        s[43] = decode(toChars(""));
        s[44] = decode(toChars(""));
        STRINGS = s;
    }

    /**
     * Turns the text into a char array and XORs the character with 0x31 only when the array has
     * exactly one element; arrays of any other length are returned unchanged.
     */
    private static char[] toChars(String value) {
        char[] chars = value.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x31;
        }
        return chars;
    }

    /**
     * Reverses the XOR obfuscation applied to the string constants.
     */
    private static String decode(char[] chars) {
        // Each character is XORed in place with a key picked by its index modulo 5 from a fixed
        // cycle of five values, so index 7 uses the same key as index 2; the result is interned,
        // so equal constants share one String instance.
        int length = chars.length;
        for (int i = 0; i < length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 67;
                    break;
                case 1:
                    key = 13;
                    break;
                case 2:
                    key = 88;
                    break;
                case 3:
                    key = 43;
                    break;
                default:
                    key = 49;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

}
