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
	private static final Logger logger;

	protected final AgentContext monitorService;

	protected final ObjectHolder<AbstractTransactionDiscovery> stateHolder = (ObjectHolder) new DefaultProviderHolder();

	protected final ObjectHolder<TransactionMatchPointConfig> matchPointConfig = (ObjectHolder) new DefaultProviderHolder();

	protected final ObjectHolder<ServiceEndpointRules> endpointManager = (ObjectHolder) new DefaultProviderHolder();

	protected final ToggleFlag interceptionToggle = new DefaultToggleGate();

	protected boolean started = false;

	public AbstractMatchPointHandler() {
		this(TransactionMonitorService4.getInstance());
	}

	public AbstractMatchPointHandler(AgentContext paramService) {
		this.endpointManager.set(new ServiceEndpointRules());
		this.monitorService = paramService;
	}

	public void configure(EntryPointConfig paramEntryPointConfig)
			throws TransactionMonitorException {
		applyConfig(paramEntryPointConfig);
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

	public void applyMatchPointConfig(
			TransactionMatchPointConfig paramTransactionMatchPointConfig) {
	}

	public void onConfigChanged() {
	}

	/** The naming schemes of this entry point type, by naming scheme type. */
	protected final java.util.Map<String, com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.AgentConfig> namingSchemes =
			new java.util.concurrent.ConcurrentHashMap<String, com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.AgentConfig>();

	public java.util.Map<String, com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.AgentConfig> getNamingSchemes() {
		return namingSchemes;
	}

	public ServiceEndpointRules getEndpointManager() {
		return this.endpointManager.get();
	}

	public void applyConfig(EntryPointConfig paramEntryPointConfig)
			throws TransactionMonitorException {
		TransactionMatchPointConfig localTransactionMatchPointConfig = createMatchPointConfig(paramEntryPointConfig);
		if (null == localTransactionMatchPointConfig)
			return;
		if (this.stateHolder.get() == null) {
			initializeState();
		}
		this.matchPointConfig.set(localTransactionMatchPointConfig);
		refreshEnabledState();
	}

	public boolean isSupported() {
		return true;
	}

	public void updateMatchConfigs(List<ServiceEndpointMatchConfig> paramList) {
		if (paramList == null) {
			return;
		}

		((ServiceEndpointRules) this.endpointManager.get())
				.setMatchConfigs(paramList);
	}

	public void setMatchConfigs(List<ServiceEndpointMatchConfig> paramList) {
		updateMatchConfigs(paramList);
	}

	public void updateEndpointDefinitions(
			List<ServiceEndpointDefinition> paramList) {
		if (paramList == null) {
			return;
		}
		((ServiceEndpointRules) this.endpointManager.get())
				.setSecondaryRules(paramList);
	}

	public void registerEndpointDefinitions(
			List<ServiceEndpointDefinition> paramList) {
		int flag = AgentFlags.controlFlag;

		if (paramList == null) {
			return;
		}
		if (logger.isDebugEnabled()) {

			Iterator localIterator = paramList.iterator();
			do {
				if (!localIterator.hasNext()) {
					break;
				}
				ServiceEndpointDefinition localServiceEndpointDefinition = (ServiceEndpointDefinition) localIterator
						.next();

				if (!localServiceEndpointDefinition.getMatchPointRule().isExcluded()) {
					logger.debug(strings[1]);

				}
			} while (flag == 0);
		}

		ServiceEndpointRules localServiceEndpointRules = (ServiceEndpointRules) this.endpointManager
				.get();
		localServiceEndpointRules.setPrimaryRules(paramList);
	}

	public void setEndpointDefinitions(List<ServiceEndpointDefinition> paramList) {
		registerEndpointDefinitions(paramList);
	}

	public void refreshEndpointDefinitions(
			List<ServiceEndpointDefinition> paramList) {
		updateEndpointDefinitions(paramList);
	}

	private TransactionMatchPointConfig createMatchPointConfig(
			EntryPointConfig paramEntryPointConfig) {
		if (paramEntryPointConfig.getConfigurationType() == EntryPointConfigurationType.XML) {
			Element localElement1 = ((ConfigElementWrapper) paramEntryPointConfig)
					.getElement();

			if (logger.isTraceEnabled()) {
				logger.trace(strings[0] + getElementName() + ""
						+ ElementUtil.elementToString(localElement1));
			}

			Element localElement2 = XmlUtil.getChildElement(localElement1,
					getElementName());

			MatchPointConfigParser localMatchPointConfigParser = new MatchPointConfigParser(
					localElement2, getTracker(), getConfigFactory());

			return localMatchPointConfigParser.parse();
		}
		return null;
	}

	protected void refreshEnabledState() {
		TransactionMatchPointConfig localTransactionMatchPointConfig = (TransactionMatchPointConfig) this.matchPointConfig
				.get();
		if (!localTransactionMatchPointConfig.isEnabled() && hasNoLocalDefinitions()
				|| hasNoDiscovery() && hasNoCustomDefinitions()) {
			this.interceptionToggle.set(true);
			if (AgentFlags.controlFlag != 0) {
				this.interceptionToggle.set(false);
			}
		} else {
			this.interceptionToggle.set(false);
		}

		this.setChanged();
		this.notifyObservers(this);
	}

	private boolean hasNoDiscovery() {
		TransactionMatchPointConfig localTransactionMatchPointConfig = (TransactionMatchPointConfig) this.matchPointConfig
				.get();
		if ((null != localTransactionMatchPointConfig.getDiscoveryConfig())
				&& localTransactionMatchPointConfig.getDiscoveryConfig().isEnabled()) {
			return false;
		}
		logger.debug(strings[2]
				+ ((AbstractTransactionDiscovery) this.stateHolder.get())
						.getEntryPointType());

		return true;
	}

	private boolean hasNoCustomDefinitions() {
		TransactionMatchPointConfig localTransactionMatchPointConfig = (TransactionMatchPointConfig) this.matchPointConfig
				.get();
		if ((null == localTransactionMatchPointConfig.getCustomDefinitions())
				|| (localTransactionMatchPointConfig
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
		TransactionMatchPointConfig localTransactionMatchPointConfig = (TransactionMatchPointConfig) this.matchPointConfig
				.get();
		if (null != localTransactionMatchPointConfig) {
			Iterator localIterator = localTransactionMatchPointConfig.getCustomMatchPointDefinitionsAsArrayList()
					.iterator();
			do {
				if (!localIterator.hasNext()) {
					return true;
				}
				CustomMatchPointDefinition localObject = (CustomMatchPointDefinition) localIterator
						.next();
				if (localObject.isLocalToAgent())
					return false;
			} while (flag == 0);
		}
		return true;
	}

	public boolean isInterceptionEnabled() {
		return this.interceptionToggle.isSet();
	}

	public final void start(
			InstrumentationContext paramInstrumentationContext,
			SnapshotService2 paramSnapshotService2) {
		doStart(paramInstrumentationContext, paramSnapshotService2);

		this.started = true;
	}

	protected abstract void doStart(
			InstrumentationContext paramInstrumentationContext,
			SnapshotService2 paramSnapshotService2);

	public abstract void stop();

	public abstract void initialize(ConfigData paramConfigData,
			IConfigManager paramIConfigManager);

	protected abstract String getElementName();

	protected abstract MonitorLogger getTracker();

	public abstract ConfigSource getConfigFactory();

	protected abstract void initializeState();

	public static void main(String[] paramArrayOfString) {
		DefaultToggleGate localDefaultToggleGate = new DefaultToggleGate();
		localDefaultToggleGate.set(false);

		long l = AgentIdentity.currentTime();
		localDefaultToggleGate.isSet();
		System.out.println("" + (AgentIdentity.currentTime() - l));
	}

	public final boolean isStarted() {
		return this.started;
	}

	private static final String[] strings;

	// Decodes an obfuscated string constant (first stage).
	private static char[] xorToChars(String paramString) {
		char[] arrayOfChar = paramString.toCharArray();
		if (arrayOfChar.length == 1)
			arrayOfChar[0] = ((char) (arrayOfChar[0] ^ 0x18));
		return arrayOfChar;
	}

	// Decodes an obfuscated string constant (second stage).
	private static String xorToString(char[] paramArrayOfChar) {
		int j = (paramArrayOfChar).length;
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
