/*
 * Parses an XML entry point config into a TransactionMatchPointConfig for one entry point type,
 * then derives from it whether interception is toggled. It keeps the parsed config, the discovery
 * state and the service endpoint rules in holders that the other methods share. applyConfig parses
 * through createMatchPointConfig, lets the subclass build discovery state through initializeState
 * on first use, stores the config and then calls refreshEnabledState, which sets the toggle and
 * notifies Observable observers with this handler. Endpoint rule lists go straight into one shared
 * ServiceEndpointRules instance. start runs the subclass doStart and only then marks the handler
 * started.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import org.w3c.dom.Element;
import com.fenvetra.matchrule.MonitorLogger;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.EntryPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.NamingContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionDiscovery;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.TransactionMonitorException;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.ConfigElementWrapper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.ConfigSource;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.EntryPointConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.EntryPointConfigurationType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.MatchPointConfigParser;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndpointRules;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.AgentIdentity;
import com.fenvetra.ee.util.ElementUtil;
import com.fenvetra.ee.util.XmlUtil;
import com.fenvetra.ee.util.javaspecific.DefaultProviderHolder;
import com.fenvetra.ee.util.javaspecific.DefaultToggleGate;
import com.fenvetra.ee.util.spi.ObjectHolder;
import com.fenvetra.ee.util.spi.ToggleFlag;
import com.fenvetra.ee.controller.api.dto.serviceendpoint.ServiceEndpointDefinition;
import com.fenvetra.ee.controller.api.dto.serviceendpoint.ServiceEndpointMatchConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.CustomMatchPointDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Iterator;
import java.util.List;
import java.util.Observable;

public abstract class AbstractMatchPointHandler extends Observable implements
		EntryPointDelegate, NamingContext {
	/**
	 * Created in the static block, after its name string is built there.
	 */
	private static final Logger logger;

	/**
	 * The default constructor fills this with the TransactionMonitorService4 singleton.
	 */
	protected final AgentContext monitorService;

	/**
	 * Filled by the subclass in initializeState, which applyConfig calls only while this is empty;
	 * hasNoDiscovery and hasNoCustomDefinitions read its entry point type for logging, so they
	 * need it set.
	 */
	protected final ObjectHolder<AbstractTransactionDiscovery> stateHolder = (ObjectHolder) new DefaultProviderHolder();

	/**
	 * Empty until the first applyConfig that parses a config; refreshEnabledState and its helpers
	 * dereference it, so they must run only after it is set.
	 */
	protected final ObjectHolder<TransactionMatchPointConfig> matchPointConfig = (ObjectHolder) new DefaultProviderHolder();

	/**
	 * Holds the single ServiceEndpointRules made in the constructor; the update methods change
	 * that instance instead of replacing it.
	 */
	protected final ObjectHolder<ServiceEndpointRules> endpointManager = (ObjectHolder) new DefaultProviderHolder();

	/**
	 * Written only by refreshEnabledState and read by isDisabled and isInterceptionEnabled.
	 */
	protected final ToggleFlag interceptionToggle = new DefaultToggleGate();

	/**
	 * Becomes true only after doStart returns, so it stays false if doStart throws.
	 */
	protected boolean started = false;

	public AbstractMatchPointHandler() {
		this(TransactionMonitorService4.getInstance());
	}

	public AbstractMatchPointHandler(AgentContext monitorService) {
		// The rules object exists before any endpoint update can arrive, so the update methods
		// call get() without a null check.
		this.endpointManager.set(new ServiceEndpointRules());
		this.monitorService = monitorService;
	}

	public void configure(EntryPointConfig config)
			throws TransactionMonitorException {
		applyConfig(config);
	}

	public TransactionDiscovery getRuntimeState() {
		return (TransactionDiscovery) this.stateHolder.get();
	}

	public TransactionDiscovery getDiscovery() {
		return getRuntimeState();
	}

	/** @return true when the match point is off and nothing defines a transaction of this kind */
	public boolean isDisabled() {
		return this.interceptionToggle.isSet();
	}

	public TransactionMatchPointConfig getMatchPointConfig() {
		return this.matchPointConfig.get();
	}

	/**
	 * Does nothing here; subclasses may override it.
	 */
	public void applyMatchPointConfig(
			TransactionMatchPointConfig config) {
	}

	public void onConfigChanged() {
	}

	/** The naming schemes of this entry point type, by naming scheme type. */
	protected final java.util.Map<String, com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.AgentConfig> namingSchemes =
			new java.util.concurrent.ConcurrentHashMap<String, com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.AgentConfig>();

	/**
	 * Hands out the live concurrent map, so callers see and make changes in place.
	 */
	public java.util.Map<String, com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.AgentConfig> getNamingSchemes() {
		return namingSchemes;
	}

	public ServiceEndpointRules getEndpointManager() {
		return this.endpointManager.get();
	}

	public void applyConfig(EntryPointConfig config)
			throws TransactionMonitorException {
		// A non-XML config parses to null and returns early, leaving the config, the state and the
		// toggle as they were and notifying no observers.
		TransactionMatchPointConfig parsedConfig = createMatchPointConfig(config);
		if (null == parsedConfig)
			return;
		if (this.stateHolder.get() == null) {
			initializeState();
		}
		// Stored before the refresh, because refreshEnabledState reads the config from this
		// holder.
		this.matchPointConfig.set(parsedConfig);
		refreshEnabledState();
	}

	public boolean isSupported() {
		return true;
	}

	public void updateMatchConfigs(List<ServiceEndpointMatchConfig> matchConfigs) {
		// A null list is ignored and the previous match configs stay in force.
		if (matchConfigs == null) {
			return;
		}

		((ServiceEndpointRules) this.endpointManager.get())
				.setMatchConfigs(matchConfigs);
	}

	public void setMatchConfigs(List<ServiceEndpointMatchConfig> matchConfigs) {
		updateMatchConfigs(matchConfigs);
	}

	public void updateEndpointDefinitions(
			List<ServiceEndpointDefinition> definitions) {
		// A null list is ignored; otherwise it replaces the secondary rules, while
		// registerEndpointDefinitions sets the primary ones.
		if (definitions == null) {
			return;
		}
		((ServiceEndpointRules) this.endpointManager.get())
				.setSecondaryRules(definitions);
	}

	public void registerEndpointDefinitions(
			List<ServiceEndpointDefinition> definitions) {
		int flag = AgentFlags.controlFlag;

		if (definitions == null) {
			return;
		}
		// At debug level, logs one line for each definition whose match point rule is not
		// excluded; with three definitions, one excluded, that is two lines. The loop goes on only
		// while the flag read at entry is zero, so a nonzero AgentFlags.controlFlag stops it after
		// one definition.
		if (logger.isDebugEnabled()) {

			Iterator iterator = definitions.iterator();
			do {
				if (!iterator.hasNext()) {
					break;
				}
				ServiceEndpointDefinition definition = (ServiceEndpointDefinition) iterator
						.next();

				if (!definition.getMatchPointRule().isExcluded()) {
					logger.debug(strings[1]);

				}
			} while (flag == 0);
		}

		ServiceEndpointRules rules = (ServiceEndpointRules) this.endpointManager
				.get();
		rules.setPrimaryRules(definitions);
	}

	public void setEndpointDefinitions(List<ServiceEndpointDefinition> definitions) {
		registerEndpointDefinitions(definitions);
	}

	public void refreshEndpointDefinitions(
			List<ServiceEndpointDefinition> definitions) {
		updateEndpointDefinitions(definitions);
	}

	private TransactionMatchPointConfig createMatchPointConfig(
			EntryPointConfig config) {
		// Only XML-typed configs are parsed, and the cast relies on each of them being a
		// ConfigElementWrapper.
		if (config.getConfigurationType() == EntryPointConfigurationType.XML) {
			Element element = ((ConfigElementWrapper) config)
					.getElement();

			if (logger.isTraceEnabled()) {
				logger.trace(strings[0] + getElementName() + ""
						+ ElementUtil.elementToString(element));
			}

			// The subclass names the child element to parse; the parser gets it with the subclass
			// tracker and config source.
			Element matchPointElement = XmlUtil.getChildElement(element,
					getElementName());

			MatchPointConfigParser parser = new MatchPointConfigParser(
					matchPointElement, getTracker(), getConfigFactory());

			return parser.parse();
		}
		return null;
	}

	protected void refreshEnabledState() {
		TransactionMatchPointConfig currentConfig = (TransactionMatchPointConfig) this.matchPointConfig
				.get();
		// && binds tighter than ||: the toggle is set when the config is disabled and no custom
		// definition is local to the agent, or when discovery is off and no custom definitions
		// exist. An enabled config with discovery off and no custom definitions sets it; a
		// disabled config with one local definition and discovery on clears it. Short-circuiting
		// means the helpers, and their debug lines, run only on some paths.
		if (!currentConfig.isEnabled() && hasNoLocalDefinitions()
				|| hasNoDiscovery() && hasNoCustomDefinitions()) {
			this.interceptionToggle.set(true);
			// A nonzero AgentFlags.controlFlag clears the toggle again.
			if (AgentFlags.controlFlag != 0) {
				this.interceptionToggle.set(false);
			}
		} else {
			this.interceptionToggle.set(false);
		}

		// Observable ignores notifyObservers unless setChanged comes first; observers hear of
		// every refresh, even when the toggle keeps its value.
		this.setChanged();
		this.notifyObservers(this);
	}

	private boolean hasNoDiscovery() {
		TransactionMatchPointConfig currentConfig = (TransactionMatchPointConfig) this.matchPointConfig
				.get();
		// Discovery counts as on only when a discovery config exists and is enabled; any other
		// case logs the entry point type and returns true.
		if ((null != currentConfig.getDiscoveryConfig())
				&& currentConfig.getDiscoveryConfig().isEnabled()) {
			return false;
		}
		logger.debug(strings[2]
				+ ((AbstractTransactionDiscovery) this.stateHolder.get())
						.getEntryPointType());

		return true;
	}

	private boolean hasNoCustomDefinitions() {
		TransactionMatchPointConfig currentConfig = (TransactionMatchPointConfig) this.matchPointConfig
				.get();
		// True when the custom definitions are null or the list built from them is empty.
		if ((null == currentConfig.getCustomDefinitions())
				|| (currentConfig
						.getCustomMatchPointDefinitionsAsArrayList().size() == 0)) {
			logger.debug(strings[3]
					+ ((AbstractTransactionDiscovery) this.stateHolder.get())
							.getEntryPointType());

			return true;
		}
		return false;
	}

	private boolean hasNoLocalDefinitions() {
		int flag = AgentFlags.controlFlag;
		TransactionMatchPointConfig currentConfig = (TransactionMatchPointConfig) this.matchPointConfig
				.get();
		// Returns false at the first definition local to the agent, and true for a null config, an
		// empty list or no local definition.
		if (null != currentConfig) {
			Iterator iterator = currentConfig.getCustomMatchPointDefinitionsAsArrayList()
					.iterator();
			do {
				if (!iterator.hasNext()) {
					return true;
				}
				CustomMatchPointDefinition definition = (CustomMatchPointDefinition) iterator
						.next();
				if (definition.isLocalToAgent())
					return false;
			} while (flag == 0);
		}
		return true;
	}

	public boolean isInterceptionEnabled() {
		return this.interceptionToggle.isSet();
	}

	/**
	 * Final, so subclasses hook in through doStart and cannot skip setting started.
	 */
	public final void start(
			InstrumentationContext instrumentationContext,
			SnapshotService2 snapshotService) {
		doStart(instrumentationContext, snapshotService);

		this.started = true;
	}

	protected abstract void doStart(
			InstrumentationContext instrumentationContext,
			SnapshotService2 snapshotService);

	public abstract void stop();

	public abstract void initialize(ConfigData configData,
			IConfigManager configManager);

	protected abstract String getElementName();

	protected abstract MonitorLogger getTracker();

	public abstract ConfigSource getConfigFactory();

	protected abstract void initializeState();

	/**
	 * Times a single isSet call on a fresh toggle gate and prints the elapsed difference of
	 * AgentIdentity.currentTime.
	 */
	public static void main(String[] args) {
		DefaultToggleGate toggleGate = new DefaultToggleGate();
		toggleGate.set(false);

		long startTime = AgentIdentity.currentTime();
		toggleGate.isSet();
		System.out.println("" + (AgentIdentity.currentTime() - startTime));
	}

	public final boolean isStarted() {
		return this.started;
	}

	/**
	 * Index 0 is the trace prefix, 1 the per-definition debug message, 2 and 3 the prefixes for
	 * the discovery and custom definition messages.
	 */
	private static final String[] strings;

	// Decodes an obfuscated string constant (first stage).
	private static char[] xorToChars(String paramString) {
		char[] arrayOfChar = paramString.toCharArray();
		// A one-character input is XORed once here before the positional pass.
		if (arrayOfChar.length == 1)
			arrayOfChar[0] = ((char) (arrayOfChar[0] ^ 0x18));
		return arrayOfChar;
	}

	// Decodes an obfuscated string constant (second stage).
	private static String xorToString(char[] paramArrayOfChar) {
		int j = (paramArrayOfChar).length;
		// Each character is XORed with a key picked by its index mod 5, so the keys repeat every
		// five characters; the result is interned.
		for (int k = 0; k < j; k++) {
			char ch = paramArrayOfChar[k];
			int m;
			switch (k % 5) {
			case 0:
				m = 112;
				break;
			case 1:
				m = 45;
				break;
			case 2:
				m = 43;
				break;
			case 3:
				m = 27;
				break;
			default:
				m = 24;
			}
			paramArrayOfChar[k] = ((char) (ch ^ m));
		}
		return new String(paramArrayOfChar).intern();
	}

	static {
		logger = Logger
				.getLogger(xorToString(xorToChars("")));

		strings = new String[4];
		AbstractMatchPointHandler.strings[0] = xorToString(xorToChars(""));

		AbstractMatchPointHandler.strings[1] = xorToString(xorToChars(""));

		AbstractMatchPointHandler.strings[2] = xorToString(xorToChars(""));

		AbstractMatchPointHandler.strings[3] = xorToString(xorToChars(""));
	}
}
