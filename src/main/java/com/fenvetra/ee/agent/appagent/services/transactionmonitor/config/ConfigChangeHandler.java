/*
 * Keeps the agent's transaction-monitoring configuration in step with the controller through the
 * ConfigListener callbacks. onConfigChanged stamps an outgoing RestRequest with the timestamp of
 * each configuration section last applied, or with -1 and -2 when a reset is requested.
 * onConfigUpdate reads the response and applies each section that is present to the transaction
 * monitor, the business transaction registry, the entry point delegates, the exit point registry
 * or the hotspot config, recording that section's timestamp as it goes. The timestamp fields are
 * the state the two callbacks share: what one onConfigUpdate stores is what the next
 * onConfigChanged reports. Private helpers do the per-section work, and the stall configuration
 * and data gatherer cache stored during updates are read back through getters.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.config;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import com.fenvetra.ee.agent.appagent.kernel.AgentBootstrap;
import com.fenvetra.ee.agent.appagent.kernel.ConfigListener;
import com.fenvetra.ee.agent.appagent.kernel.JavaAgent;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.snapshot.hspot.DiagnosticsState;
import com.fenvetra.ee.agent.appagent.services.snapshot.hspot.HotspotConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.CustomExitPointRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.EumConfigService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.StagedIdSet;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransaction2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransactionRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.ConfigPojo;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.EntryPointTypes;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.EntryPointDelegate;
import com.fenvetra.ee.agent.util.RuntimeFlags;
import com.fenvetra.ee.controller.api.constants.EntityType;
import com.fenvetra.ee.controller.api.dto.AnalyticsConfig;
import com.fenvetra.ee.controller.api.dto.ErrorConfiguration;
import com.fenvetra.ee.controller.api.dto.LogAnalyticsConfig;
import com.fenvetra.ee.controller.api.dto.StallConfiguration;
import com.fenvetra.ee.controller.api.dto.serviceendpoint.ServiceEndpointDefinition;
import com.fenvetra.ee.controller.api.dto.serviceendpoint.ServiceEndpointMatchConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BTRequestThresholds;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.SLA;
import com.fenvetra.ee.rest.controller.request.AsyncTransactionConfigs;
import com.fenvetra.ee.rest.controller.request.BTConfiguration;
import com.fenvetra.ee.rest.controller.request.BTConfigurations;
import com.fenvetra.ee.rest.controller.request.CustomExitPointDefinitons;
import com.fenvetra.ee.rest.controller.request.DataGathererConfigs;
import com.fenvetra.ee.rest.controller.request.InfoPointGathererConfigs;
import com.fenvetra.ee.rest.controller.request.LatestConfigChangeInfo;
import com.fenvetra.ee.rest.controller.request.RestRequest;
import com.fenvetra.ee.util.EnumUtil;
import com.fenvetra.ee.util.XmlUtil;
import com.fenvetra.ee.util.ElementUtil;
import com.fenvetra.ee.util.collections.CollectionUtil;
import com.fenvetra.ee.util.javaspecific.DefaultProviderHolder;
import com.fenvetra.ee.util.spi.ObjectHolder;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Each instance holds one last-applied timestamp per configuration section, so it represents a
 * single agent's view of what the controller has already delivered.
 */
public class ConfigChangeHandler implements ConfigListener {
	
	private static final Logger logger;

	/**
	 * Timestamp read from the root attribute of the transaction XML; -1 means no XML has been
	 * applied yet and is also the value a reset request sends.
	 */
	private long xmlTimestamp = -1;

	/**
	 * Timestamp of the last base BT configurations; overrides keep their own value in
	 * btConfigOverrideTimestamp.
	 */
	private long btConfigTimestamp = -1;

	private long btConfigOverrideTimestamp = -1;

	// used to track data gatherer configs update
	private long dataGathererTimestamp = -1;

	// used to track info point gatherer config updates
	private long infoPointTimestamp = -1;

	/**
	 * Timestamp of the last custom exit point definitions applied.
	 */
	private long customExitPointTimestamp = -1;
	/**
	 * Unlike the other timestamps, this one is never put on the outgoing request; onConfigUpdate
	 * only compares it with the incoming async configs' timestamp to skip configs that have not
	 * changed.
	 */
	private long asyncTransactionTimestamp = -1;

	/**
	 * Timestamp of the first change-info section; changeTimestamp2 and changeTimestamp3 track the
	 * second and third sections in the same way.
	 */
	private long changeTimestamp1 = -1;

	// used to track service endpoint configuration changes
	private long serviceEndpointTimestamp = -1;

	// used to track remote config updates
	private long remoteConfigTimestamp = -2;

	// used to track collection config updates
	private long collectionTimestamp = -1;

	private long changeTimestamp2 = -1;

	private long changeTimestamp3 = -1;

	// used to check for changes in log analytics log appender configs
	private long logAnalyticsTimestamp = -1;

	/**
	 * Indexed by EnumUtil.toIndex of an entry point type. applyXmlConfig tolerates null slots,
	 * while the service endpoint methods index straight into the array.
	 */
	private final EntryPointDelegate[] entryPointDelegates;
	/**
	 * Receives the info point gatherer configs carried by an update.
	 */
	private final ConfigPojo configPojo;
	private final CustomExitPointRegistry customExitPointRegistry;
	/**
	 * Created around a fresh DataGathererConfigCache that is not replaced in this class; updates
	 * go through updateConfigs on that same cache, so getDataGathererConfigCache keeps returning
	 * the object being updated.
	 */
	private final ObjectHolder<DataGathererConfigCache> dataGathererConfigHolder;
	/**
	 * Set only when an update's monitoring config carries a stall configuration, so an update
	 * without one keeps the previous value.
	 */
	private final ObjectHolder<StallConfiguration> stallConfigHolder;
	/**
	 * Used for prepareXmlConfig and for the install path needed to export XML config.
	 */
	private final TransactionMonitorService4 monitorService;
	private final InstrumentationContext instrumentationContext;
	/**
	 * Message texts and XML element and attribute names, looked up by position (0 to 58)
	 * throughout the class and built once when the class loads.
	 */
	private static final String[] strings =
			new String[]{
					xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")),
					xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")),
					xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")),
					xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")),
					xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")),
					xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")),
					xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")),
					xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")),
					xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")),
					xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")),
					xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")),
					xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")),
					xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")),
					xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")),
					xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")),
					xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")),
					xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")),
					xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")),
					xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")),
					xorToString(toXorChars("")), xorToString(toXorChars(""))
			};
	static {
		// The logger name is produced by the same xorToString routine that builds the entries of
		// strings.
		logger = Logger.getLogger(xorToString(toXorChars("")));
	}

	/**
	 * Stores the collaborators as given; the two holders are created here and live as long as the
	 * handler does.
	 */
	public ConfigChangeHandler(TransactionMonitorService4 transactionMonitorService, InstrumentationContext context,
							   EntryPointDelegate[] delegates, ConfigPojo endpointPojo,
							   CustomExitPointRegistry exitPointRegistry) {
		boolean ddstate = RuntimeFlags.branchFlag;
		monitorService = transactionMonitorService;
		instrumentationContext = context;
		entryPointDelegates = delegates;
		configPojo = endpointPojo;
		customExitPointRegistry = exitPointRegistry;
		this.dataGathererConfigHolder = (ObjectHolder) new DefaultProviderHolder(new DataGathererConfigCache());
		this.stallConfigHolder = (ObjectHolder) new DefaultProviderHolder();
		if (RuntimeFlags.toggleFlag) {
			RuntimeFlags.branchFlag = !ddstate;
		}
	}

	/**
	 * Reads, through the agent kernel's config channel, how many full config requests have been
	 * made; applyTimestamp uses this count to recognise the first request.
	 */
	private int fullConfigRequestCount() {
		return JavaAgent.getInstance().getKernel().getConfigManager().getIConfigChannel().getFullConfigRequestsCount();
	}

	/**
	 * Sets the remote config timestamp on the request only when a hotspot config exists and either
	 * remote config is allowed or a reset falls on the very first full request. Example: with
	 * remote config disallowed and resetRequested true, a count of 1 sets the timestamp, while a
	 * count of 2 leaves the request's value untouched.
	 */
	private void applyTimestamp(RestRequest fullConfigRequest, long timestamp, boolean resetRequested) {
		if (TransactionMonitorService4.getInstance().getSnapshotService().getHotspotManager().getHotspotConfig() != null) {
			if ((this.instrumentationContext.isRemoteConfigAllowed()) || (resetRequested && (fullConfigRequestCount() == 1))) {
				fullConfigRequest.setRemoteConfigTimestamp(timestamp);
				if(logger.isTraceEnabled()){
					logger.trace(strings[57] + timestamp
							+ strings[55] + this.instrumentationContext.isRemoteConfigAllowed()
							+ strings[58] + resetRequested
							+ strings[56] + fullConfigRequestCount());
				}
			}
		}
	}

	/**
	 * Called with a request that is about to go out; fills in, per section, the timestamp of what
	 * was last applied.
	 */
	public void onConfigChanged(RestRequest fullConfigRequest) {
		boolean resetRequested = fullConfigRequest.isResetRequested();
		// A reset sends -1 for the listed sections and -2 for remote config, which are the values
		// the fields hold before any update. The stored timestamps are not cleared; the method
		// returns before they would be copied onto the request.
		if (resetRequested) {
			if(logger.isTraceEnabled()){
				logger.trace(strings[49]);
			}
			fullConfigRequest.setXmlTimestamp(-1L);
			fullConfigRequest.setBtConfigTimestamp(-1L);
			fullConfigRequest.setBtConfigOverrideTimestamp(-1L);
			fullConfigRequest.setDataGathererTimestamp(-1L);
			fullConfigRequest.setInfoPointTimestamp(-1L);
			fullConfigRequest.setCustomExitPointTimestamp(-1L);
			fullConfigRequest.setChangeTimestamp1(-1L);
			fullConfigRequest.setServiceEndpointTimestamp(-1L);
			fullConfigRequest.setChangeTimestamp2(-1L);
			fullConfigRequest.setChangeTimestamp3(-1L);
			applyTimestamp(fullConfigRequest, -2L, resetRequested);
			if(!RuntimeFlags.branchFlag){
				return;
			}
		}

		if(logger.isTraceEnabled()){
			logger.trace(strings[50] + this.xmlTimestamp + "");
			logger.trace(strings[46] + this.btConfigTimestamp + "");
			logger.trace(strings[47] + this.dataGathererTimestamp + "");
			logger.trace(strings[52] + this.infoPointTimestamp + "");
			logger.trace(strings[44] + this.serviceEndpointTimestamp + "");
			logger.trace(strings[48] + this.remoteConfigTimestamp + "");
			logger.trace(strings[51] + this.changeTimestamp2 + "");
			logger.trace(strings[45] + this.changeTimestamp3 + "");
			logger.trace(strings[53] + this.logAnalyticsTimestamp + "");
		}
		// Copies every stored timestamp except asyncTransactionTimestamp, which never goes onto
		// the request.
		fullConfigRequest.setXmlTimestamp(this.xmlTimestamp);
		fullConfigRequest.setBtConfigTimestamp(this.btConfigTimestamp);
		fullConfigRequest.setBtConfigOverrideTimestamp(this.btConfigOverrideTimestamp);
		fullConfigRequest.setDataGathererTimestamp(this.dataGathererTimestamp);
		fullConfigRequest.setInfoPointTimestamp(this.infoPointTimestamp);
		fullConfigRequest.setCustomExitPointTimestamp(this.customExitPointTimestamp);
		fullConfigRequest.setChangeTimestamp1(this.changeTimestamp1);
		fullConfigRequest.setServiceEndpointTimestamp(this.serviceEndpointTimestamp);
		fullConfigRequest.setCollectionTimestamp(this.collectionTimestamp);
		fullConfigRequest.setChangeTimestamp2(this.changeTimestamp2);
		fullConfigRequest.setChangeTimestamp3(this.changeTimestamp3);
		fullConfigRequest.setLogAnalyticsTimestamp(this.logAnalyticsTimestamp);
		// Remote config goes through applyTimestamp, so it is sent only under that method's
		// conditions.
		applyTimestamp(fullConfigRequest, this.remoteConfigTimestamp, resetRequested);
	}

	/**
	 * Returns null for null input; a parse failure is logged as a warning together with the label
	 * and the raw XML, and null is returned, so the caller skips the XML section.
	 */
	private Document parseXml(String xml, String label) {
		if (xml == null) {
			return null;
		}
		try {
			return XmlUtil.parse(xml);
		} catch (Exception e) {
			logger.warn(strings[2] + label +
							strings[1] + xml
					, e);
		}
		return null;
	}

	/**
	 * Applies a controller response section by section. Each section is applied only when present,
	 * and its timestamp is recorded at that point so the next onConfigChanged reports it. Any
	 * registry refresh is run last, after all other sections.
	 */
	public void onConfigUpdate(RestRequest fullConfigRequest) {
		boolean branchFlag = RuntimeFlags.branchFlag;

		Document document = parseXml(fullConfigRequest.getTransactionConfigXml(), strings[35]);

		if (logger.isDebugEnabled()) {
			logger.debug(strings[33] + fullConfigRequest.getTransactionConfigXml());
		}
		TransactionMonitor transactionMonitor = TransactionMonitorService4.getTransactionMonitor();
		Object value;

		Element element;
		if (document != null) {
			element = document.getDocumentElement();
			// The timestamp travels as an attribute on the root element and is read before the
			// element is applied.
			this.xmlTimestamp = XmlUtil.getLongAttribute(element, strings[26]);
			if(logger.isTraceEnabled()){
				logger.trace(strings[36] + ElementUtil.toXmlString(element) + strings[27] + strings[34] + this.xmlTimestamp + "");
			}
			// Removing the attribute keeps it out of the element that is handed to the entry point
			// delegates.
			element.removeAttribute(strings[26]);
			// When XML config is disabled, the timestamp is still kept, so this XML is reported as
			// received even though it was not applied.
			if (!transactionMonitor.isXmlConfigDisabled()) {
				logger.trace(strings[32]);
				applyXmlConfig(element);
				if(branchFlag){
					RuntimeFlags.toggleFlag = !RuntimeFlags.toggleFlag;
					logger.info(strings[28]);
				}
			} else {
				logger.info(strings[28]);
			}
		}
		// Set to 1 by a change set or by deleted transaction ids, and read only at the end, so the
		// registry refresh runs once, after every other section.
		int refreshNeeded = 0;
		Set changeSet = fullConfigRequest.getConfigChangeSet();
		if (changeSet != null) {
			if (logger.isDebugEnabled()) {
				logger.debug(strings[25] + changeSet + "");
			}
			transactionMonitor.applyChangedEntities(changeSet);
			refreshNeeded = 1;
		}
		// The three change-info sections each carry their own timestamp and entity set; unlike the
		// change set above, they do not request a registry refresh.
		LatestConfigChangeInfo cci = fullConfigRequest.getConfigChangeInfo1();
		if (cci != null && cci.getConfigObjects() != null) {
			this.changeTimestamp1 = fullConfigRequest.getConfigChangeTimestamp1();
			Set configObjects = (Set) cci.getConfigObjects();
			if (logger.isDebugEnabled()) {
				logger.debug(strings[40] + configObjects + "");
			}
			transactionMonitor.applyChangedEntities(configObjects);
		}
		cci = fullConfigRequest.getConfigChangeInfo2();
		if (cci != null && cci.getConfigObjects() != null) {
			this.changeTimestamp2 = fullConfigRequest.getConfigChangeTimestamp2();
			Set configObjects = (Set) cci.getConfigObjects();
			if (logger.isDebugEnabled()) {
				logger.debug(strings[38] + configObjects + "");
			}
			transactionMonitor.applyChangedEntities(configObjects);
		}
		cci = fullConfigRequest.getConfigChangeInfo3();
		if (cci != null && cci.getConfigObjects() != null) {
			this.changeTimestamp3 = fullConfigRequest.getConfigChangeTimestamp3();
			Set configObjects = (Set) cci.getConfigObjects();
			if (logger.isDebugEnabled()) {
				logger.debug(strings[24] + configObjects + "");
			}
			transactionMonitor.applyChangedEntities(configObjects);
		}

		// The timestamp and the appenders are updated only when a log appender config list is
		// present; an analytics config without one leaves both untouched.
		AnalyticsConfig ac = fullConfigRequest.getAnalyticsConfig();
		if (ac != null) {
			LogAnalyticsConfig lac = ac.getLogAnalyticsConfig();
			if (lac != null && lac.getLogAppenderConfigs() != null) {
				this.logAnalyticsTimestamp = fullConfigRequest.getLogAnalyticsTimestamp();
				if (logger.isDebugEnabled()) {
					logger.debug(strings[39] + lac + "");
				}
				transactionMonitor.applyLogAppenderConfigs(lac.getLogAppenderConfigs());
			}
		}
		// Transaction settings are passed to the registry's holder on every update, whether or not
		// the request carries any.
		value = transactionMonitor.getBusinessTransactionRegistry();
		((BusinessTransactionRegistry) value).getTransactionSettingsHolder()
				.update(fullConfigRequest.getTransactionSettings());

		// Base BT configurations map a BT id to its BTConfiguration; each helper below walks the
		// whole map.
		value = fullConfigRequest.getBtConfigurations();
		Map map;
		if (value != null) {
			this.btConfigTimestamp = ((BTConfigurations) value).getTimestamp();
			map = ((BTConfigurations) value).getConfigurations();
			if(logger.isTraceEnabled()){
				logger.trace(strings[30] + map + strings[41] +
						strings[23] + this.btConfigTimestamp + "");
			}
			applyBtThresholds(map);
			applyDataGathererIds(map);
			applyAsyncTransactionConfigIds(map);
			updateEumEnabledState(map);
		}

		// Overrides are applied after the base configurations, so for a BT present in both maps
		// the override's SLA, thresholds and ids are written last. EUM state is taken from the
		// base map only.
		value = fullConfigRequest.getBtConfigurationOverrides();
		if (value != null) {
			this.btConfigOverrideTimestamp = ((BTConfigurations) value).getTimestamp();
			map = ((BTConfigurations) value).getConfigurations();
			if(logger.isTraceEnabled()){
				logger.trace(strings[29] + map + strings[41] +
						strings[23] + this.btConfigOverrideTimestamp + "");
			}
			applyBtThresholds(map);
			applyAsyncTransactionConfigIds(map);
			applyDataGathererIds(map);
		}

		// The received collections are loaded into the registry together, and their timestamp is
		// stored first.
		Collection collections = fullConfigRequest.getCollections();
		if (collections != null) {
			this.collectionTimestamp = fullConfigRequest.getCollectionTimestamp();
			transactionMonitor.getBusinessTransactionRegistry().loadTransactions(collections);
		}

		// Deleted entities are keyed by a pair of entity types; only business transactions and
		// service endpoints are handled here.
		map = fullConfigRequest.getDeletedEntities();
		if (map != null) {
			Set deletedIds = (Set) map.get(EnumUtil.toKey(EntityType.BUSINESS_TRANSACTION,
					EntityType.BUSINESS_TRANSACTION));
			if (deletedIds != null) {
				BusinessTransactionRegistry btReg = transactionMonitor.getBusinessTransactionRegistry();
				// Ids with no registered transaction are skipped; removal uses the id of the
				// transaction that was found.
				for (Long id : (Set<Long>) deletedIds) {
					BusinessTransaction2 bt = btReg.findById(id);
					if (null != bt) {
						btReg.removeTransaction(bt.getId());
					}
					if(branchFlag){
						break;
					}
				}

				// Any non-empty set of deleted ids requests a refresh, even when none of the ids
				// matched a transaction.
				if ((deletedIds != null) && (deletedIds.size() > 0)) {
					refreshNeeded = 1;
				}
			}

			// Each non-null deleted endpoint id is passed to setEndpointCounter on the service
			// endpoint registry.
			deletedIds = (Set) map.get(EnumUtil.toKey(EntityType.SERVICE_END_POINT, EntityType.SERVICE_END_POINT));
			if (deletedIds != null) {
				for (Long id : (Set<Long>) deletedIds) {
					if (id != null) {
						transactionMonitor.getServiceEndpointRegistry().setEndpointCounter(id);
					}
					if(branchFlag){
						break;
					}
				}
			}
		}

		// The error configuration is handed to the agent on every update, even when the request
		// carries none.
		ErrorConfiguration errorConfiguration = fullConfigRequest.getErrorConfiguration();
		AgentBootstrap.getAgent().handleErrorConfig(errorConfiguration, logger);
		DataGathererConfigs dataGathererConfigs = fullConfigRequest.getDataGathererConfigs();
		Object configs;
		// Data gatherer, info point and custom exit point changes each trigger
		// reloadInstrumentation, so an update carrying all three reloads three times.
		if (dataGathererConfigs != null) {
			this.dataGathererTimestamp = dataGathererConfigs.getTimestamp();
			((DataGathererConfigCache) this.dataGathererConfigHolder.get()).updateConfigs(dataGathererConfigs.getDataGathererConfigs());
			transactionMonitor.reloadInstrumentation();
		}
		InfoPointGathererConfigs infoPointGathererConfigs = fullConfigRequest.getInfoPointGathererConfigs();
		if (infoPointGathererConfigs != null) {
			this.infoPointTimestamp = infoPointGathererConfigs.getTimestamp();
			this.configPojo.updateInfoPointGathererConfigs(infoPointGathererConfigs.getInfoPointGathererConfigs());
			transactionMonitor.reloadInstrumentation();
		}
		CustomExitPointDefinitons customExitPointDefinitions = fullConfigRequest.getCustomExitPointDefinitions();
		if (customExitPointDefinitions != null) {
			this.customExitPointTimestamp = customExitPointDefinitions.getTimestamp();
			this.customExitPointRegistry.updateDefinitions(customExitPointDefinitions.getDefinitions());
			configs = customExitPointDefinitions.getBackendConfigs();
			// Backend configs are applied only when the collection is non-empty; an empty or
			// missing one leaves the backend registry as it is.
			if ((configs != null) && (((Collection) configs).size() != 0)) {
				transactionMonitor.getBackendRegistry().configure((Collection) configs,
						TransactionMonitorService4.backendConfigurables, TransactionMonitorService4.backendConfigurableMap);
			}
			transactionMonitor.reloadInstrumentation();
		}

		configs = fullConfigRequest.getAsyncTransactionConfigs();
		if (configs != null) {
			long asyncTimestamp = ((AsyncTransactionConfigs) configs).getTimestamp();
			// Async configs are applied only when their timestamp differs from the stored one.
			// Example: with -1 stored and 5 incoming, they are applied and 5 is stored; a later
			// update that again carries 5 skips them.
			if (asyncTimestamp != this.asyncTransactionTimestamp) {
				this.asyncTransactionTimestamp = asyncTimestamp;
				transactionMonitor.applyAsyncTransactionConfigs((AsyncTransactionConfigs) configs);
			}
		}

		if (fullConfigRequest.getMonitoringConfig() != null) {
			StallConfiguration stallConfiguration = fullConfigRequest.getMonitoringConfig().getStallConfig();
			if (stallConfiguration != null) {
				this.stallConfigHolder.set(stallConfiguration);
			}
		}

		// Monitoring is enabled exactly when the reported state is 0; any other value disables it.
		transactionMonitor.setMonitoringEnabled(fullConfigRequest.getMonitoringState() == 0);
		if (logger.isDebugEnabled()) {
			logger.debug(strings[31] + this.serviceEndpointTimestamp + strings[37] + fullConfigRequest.getServiceEndpointTimestamp() + "\n");
		}
		ServiceEndpointDefinition[] serviceEndpointDefinitions = fullConfigRequest.getServiceEndpointDefinitions();
		ServiceEndpointMatchConfig[] serviceEndpointMatchConfigs = fullConfigRequest.getServiceEndpointMatchConfigs();
		// Endpoints use the same differs-check as async configs. Definitions go in before match
		// configs, and the timestamp is stored only after both have been applied, so an exception
		// in either leaves the stored value unchanged.
		if (this.serviceEndpointTimestamp != fullConfigRequest.getServiceEndpointTimestamp()) {
			applyServiceEndpointDefinitions(serviceEndpointDefinitions);
			applyServiceEndpointMatchConfigs(serviceEndpointMatchConfigs);
			this.serviceEndpointTimestamp = fullConfigRequest.getServiceEndpointTimestamp();
		}
		String remoteConfigXml = fullConfigRequest.getRemoteConfigXml();
		// The remote config timestamp is recorded after applyXmlString returns, whether or not
		// that method accepted the XML.
		if (remoteConfigXml != null) {
			logger.info(strings[22] + remoteConfigXml);
			applyXmlString(remoteConfigXml);
			this.remoteConfigTimestamp = fullConfigRequest.getRemoteConfigTimestamp();
			if(logger.isTraceEnabled()){
				logger.trace(strings[22] + remoteConfigXml);
			}
		}
		// Registry refresh, run once here if the change set or the deletions requested it.
		if (refreshNeeded != 0) {
			transactionMonitor.getBusinessTransactionRegistry().refresh();
		}
		// Match settings and the diagnostics state are refreshed last on every update, whatever
		// sections were present.
		transactionMonitor.applyMatchSettings(fullConfigRequest.getMatchSettings());
		DiagnosticsState.refresh();
	}

	/**
	 * Sets each BT's EUM membership from its configuration on the tracked set, between
	 * beginStaging and commitStaged.
	 */
	private void updateEumEnabledState(Map<Long, BTConfiguration> configurations) {
		boolean branchFlag = RuntimeFlags.branchFlag;

		StagedIdSet trackedTransactions = EumConfigService.getInstance().getTrackedTransactions();
		trackedTransactions.beginStaging();
		for (Long btId : configurations.keySet()) {
			BTConfiguration configuration = configurations.get(btId);
			trackedTransactions.setMembership(btId, configuration.isEnabledForEUM());
			if(branchFlag) {
				break;
			}
		}
		trackedTransactions.commitStaged();
	}

	/**
	 * With null or empty input, only the log line runs. Otherwise, configs are grouped by entry
	 * point type and each group goes to that type's delegate.
	 */
	private void applyServiceEndpointMatchConfigs(ServiceEndpointMatchConfig[] matchConfigs) {
		boolean branchFlag = RuntimeFlags.branchFlag;

		logger.info(strings[42] + CollectionUtil.arrayToString(matchConfigs));
		if ((null != matchConfigs) && (matchConfigs.length > 0)) {
			// Example: three configs, two of type A and one of type B, give two lists and
			// therefore two delegate calls.
			Map<TransactionEntryPointType, List<ServiceEndpointMatchConfig>> configsByType =
					new HashMap<TransactionEntryPointType, List<ServiceEndpointMatchConfig>>();

			for (ServiceEndpointMatchConfig matchConfig : matchConfigs) {
				TransactionEntryPointType entryPointType = matchConfig.getEntryPointType();
				List<ServiceEndpointMatchConfig> configs = configsByType.get(entryPointType);
				if (null == configs) {
					configs = new ArrayList<ServiceEndpointMatchConfig>(1);
					configsByType.put(entryPointType, configs);
				}
				configs.add(matchConfig);
				if(branchFlag){
					break;
				}
			}
			// Only types that have at least one config reach a delegate. Configured delegates get
			// updateMatchConfigs, and the others get setMatchConfigs.
			for (TransactionEntryPointType entryPointType : configsByType.keySet()) {
				List<ServiceEndpointMatchConfig> configs = configsByType.get(entryPointType);
				// Expects a delegate at the type's index, because the delegate is used without a
				// null check.
				EntryPointDelegate delegate = this.entryPointDelegates[EnumUtil.toIndex(entryPointType)];
				if (delegate.isConfigured()) {
					delegate.updateMatchConfigs(configs);
					if(!branchFlag){
						continue;
					}

				}
				delegate.setMatchConfigs(configs);
				if(branchFlag){
					break;
				}
			}
		}
	}

	/**
	 * Splits the definitions per entry point type into included and excluded lists and hands both
	 * lists to every type's delegate, so a type with no definitions receives two empty lists.
	 */
	private void applyServiceEndpointDefinitions(ServiceEndpointDefinition[] definitions) {
		boolean branchFlag = RuntimeFlags.branchFlag;

		logger.info(strings[43] + CollectionUtil.arrayToString(definitions));
		Map<TransactionEntryPointType, List<ServiceEndpointDefinition>> includedByType = new HashMap<TransactionEntryPointType, List<ServiceEndpointDefinition>>();
		Map<TransactionEntryPointType, List<ServiceEndpointDefinition>> excludedByType = new HashMap<TransactionEntryPointType, List<ServiceEndpointDefinition>>();
		List<TransactionEntryPointType> entryPointTypes = EntryPointTypes.getAll();
		// Lists for every known type are created up front so partitionDefinitions can add to them
		// without null checks; definitions are expected to use one of these types.
		for (TransactionEntryPointType entryPointType : entryPointTypes) {
			includedByType.put(entryPointType, new ArrayList<ServiceEndpointDefinition>());
			excludedByType.put(entryPointType, new ArrayList<ServiceEndpointDefinition>());
			if(branchFlag){
				break;
			}
		}

		partitionDefinitions(includedByType, excludedByType, definitions);

		for (TransactionEntryPointType entryPointType : entryPointTypes) {
			EntryPointDelegate delegate = this.entryPointDelegates[EnumUtil.toIndex(entryPointType)];
			List<ServiceEndpointDefinition> included = includedByType.get(entryPointType);
			List<ServiceEndpointDefinition> excluded = excludedByType.get(entryPointType);
			// Configured delegates get setEndpointDefinitions and refreshEndpointDefinitions;
			// unconfigured ones get registerEndpointDefinitions and updateEndpointDefinitions.
			if (delegate.isConfigured()) {
				delegate.setEndpointDefinitions(included);
				delegate.refreshEndpointDefinitions(excluded);
				if(branchFlag){
					delegate.registerEndpointDefinitions(included);
					delegate.updateEndpointDefinitions(excluded);
				}
			} else {
				delegate.registerEndpointDefinitions(included);
				delegate.updateEndpointDefinitions(excluded);
			}
			if(branchFlag){
				break;
			}
		}
	}

	/**
	 * Adds each definition to its type's excluded list when its match point rule is excluded, and
	 * to the included list otherwise; null or empty input adds nothing.
	 */
	private void partitionDefinitions(Map<TransactionEntryPointType, List<ServiceEndpointDefinition>> includedByType,
				   Map<TransactionEntryPointType, List<ServiceEndpointDefinition>> excludedByType,
				   ServiceEndpointDefinition[] definitions) {
		boolean branchFlag = RuntimeFlags.branchFlag;

		if ((definitions == null) || (definitions.length <= 0)) {
			return;
		}
		for (ServiceEndpointDefinition definition : definitions) {
			TransactionEntryPointType entryPointType = definition.getEntryPointType();
			if (definition.getMatchPointRule().isExcluded()) {
				excludedByType.get(entryPointType).add(definition);
				if(branchFlag){
					includedByType.get(entryPointType).add(definition);
				}
			} else {
				includedByType.get(entryPointType).add(definition);
			}
			if(branchFlag){
				return;
			}
		}
	}

	/**
	 * Prepares the monitor service, exports the element against the install path, then gives each
	 * non-null delegate its own wrapper around the same exported element: configured delegates get
	 * applyConfig, the others configure.
	 */
	private void applyXmlConfig(Element configElement) {
		boolean ddstate = RuntimeFlags.branchFlag;
		this.monitorService.prepareXmlConfig();
		ConfigElementExporter exporter = new ConfigElementExporter(this.monitorService.getInstallPath());
		// Any exception, whether from the export or from a delegate, is logged as a warning and
		// stops the remaining delegates.
		try {
			Element exported = exporter.exportElement(configElement);
			for (EntryPointDelegate delegate : this.entryPointDelegates) {
				if (delegate != null) {
					if (delegate.isConfigured()) {
						delegate.applyConfig(new ConfigElementWrapper(exported));
						if(!ddstate){
							continue;
						}

					}
					delegate.configure(new ConfigElementWrapper(exported));
				}
				if(ddstate){
					break;
				}
			}

		} catch (Exception e) {
			logger.warn(strings[0], e);
		}
	}

	/**
	 * For each BT id, the SLA, thresholds and async ids are passed to applyBtConfig twice: once
	 * with the transaction found by findById and once with the one found by findTransaction, in
	 * that order.
	 */
	private void applyBtThresholds(Map<Long, BTConfiguration> configsMap) {
		boolean ddstate = RuntimeFlags.branchFlag;
		for (Long key : configsMap.keySet()) {
			BTConfiguration configuration = configsMap.get(key);
			SLA sla = configuration.getSla();
			BTRequestThresholds requestThresholds = configuration.getRequestThresholds();
			long[] asyncConfigs = configuration.getAsyncTransactionConfigIds();
			applyBtConfig(key,sla,requestThresholds, TransactionMonitorService4.getInstance().getBusinessTransactionRegistry().findById(key), asyncConfigs);
			applyBtConfig(key,sla,requestThresholds, TransactionMonitorService4.getInstance().getBusinessTransactionRegistry().findTransaction(key.longValue()),
					asyncConfigs);

			if(ddstate){
				break;
			}
		}
	}

	/**
	 * When a transaction is given, writes the SLA, the request thresholds and their stall config
	 * onto its config and returns. Without one, the values go to the registry's updateConfig,
	 * keyed by the BT id. requestThresholds must be non-null on both paths, and sla must be
	 * non-null too when trace logging is on.
	 */
	private void applyBtConfig(Long key, SLA sla, BTRequestThresholds requestThresholds, BusinessTransaction2 businessTransaction, long[] asyncConfigs) {
		if (businessTransaction != null) {
			if(logger.isTraceEnabled()){

				logger.trace(strings[21] + key
						+ strings[20]
						+ sla.getAverageResponseTimeThreshold().getWarningThreshold() + ""
						+ strings[18]
						+ sla.getAverageResponseTimeThreshold().getCriticalThreshold() + "");

				logger.trace(strings[16] + key
						+ strings[17]
						+ requestThresholds.getStartingNodeSlowThreshold().getPercentageThreshold());
			}

			businessTransaction.getConfig().setSla(sla);
			businessTransaction.getConfig().setRequestThresholds(requestThresholds);
			businessTransaction.getConfig().setStallConfig(requestThresholds.getStallConfig());
			if(!logger.isDebugEnabled()){
				return;
			}
			logger.debug(strings[19] + key + "" + requestThresholds);
			if(!RuntimeFlags.branchFlag){
				return;
			}
		}
		TransactionMonitorService4.getInstance().getBusinessTransactionRegistry()
				.updateConfig(key, sla, requestThresholds,
						requestThresholds.getStallConfig(), asyncConfigs);
		if (logger.isDebugEnabled()) {
			logger.debug(strings[15] + key + "" + requestThresholds);
		}

	}

	/**
	 * Known transactions get their data gatherer ids set directly; for ids with no registered
	 * transaction, the ids go to the registry's setDetectorIds.
	 */
	private void applyDataGathererIds(Map<Long, BTConfiguration> configurations) {
		boolean ddstate = RuntimeFlags.branchFlag;

		for (Long btId : configurations.keySet()) {
			BTConfiguration configuration = configurations.get(btId);
			long[] dataGathererIds = configuration.getDataGathererIds();
			BusinessTransaction2 businessTransaction =
					TransactionMonitorService4.getInstance().getBusinessTransactionRegistry().findById(btId);
			if (businessTransaction != null) {
				businessTransaction.setDataGathererIds(dataGathererIds);
				if(ddstate){
					TransactionMonitorService4.getInstance().getBusinessTransactionRegistry().setDetectorIds(btId, dataGathererIds);
				}
			} else {
				TransactionMonitorService4.getInstance().getBusinessTransactionRegistry().setDetectorIds(btId, dataGathererIds);
			}
			if(ddstate){
				break;
			}
		}
	}

	/**
	 * Known transactions get their async transaction config ids set directly; for ids with no
	 * registered transaction, the ids go to the registry's setExcludedIds.
	 */
	private void applyAsyncTransactionConfigIds(Map<Long, BTConfiguration> configurations) {
		boolean branchFlag = RuntimeFlags.branchFlag;

		for (Long btId : configurations.keySet()) {
			BTConfiguration configuration = configurations.get(btId);
			long[] asyncConfigIds = configuration.getAsyncTransactionConfigIds();
			BusinessTransaction2 businessTransaction =
					TransactionMonitorService4.getInstance().getBusinessTransactionRegistry().findById(btId);
			if (businessTransaction != null) {
				businessTransaction.setAsyncTransactionConfigIds(asyncConfigIds);
				if(branchFlag){
					TransactionMonitorService4.getInstance().getBusinessTransactionRegistry().setExcludedIds(btId, asyncConfigIds);
				}
			} else {
				TransactionMonitorService4.getInstance().getBusinessTransactionRegistry().setExcludedIds(btId, asyncConfigIds);
			}
			if(branchFlag){
				break;
			}
		}
	}

	/** Starts the agent's handling of the configuration the controller sends. */
	public void start() {
		// Hands off to the agent bootstrap entirely; the handler keeps no started state of its
		// own.
		AgentBootstrap.getAgent().startConfigHandler();
	}

	/**
	 * Returns the stall configuration last stored by onConfigUpdate.
	 */
	public StallConfiguration getStallConfig() {
		return this.stallConfigHolder.get();
	}

	/**
	 * Returns the cache created in the constructor, which onConfigUpdate updates in place.
	 */
	public DataGathererConfigCache getDataGathererConfigCache() {
		return this.dataGathererConfigHolder.get();
	}

	/**
	 * Clears only the custom exit point registry; the section timestamps stay as they are, so the
	 * next onConfigChanged still reports them.
	 */
	public void reset() {
		logger.info(strings[54]);
		this.customExitPointRegistry.reset();
	}

	/**
	 * Applies remote hotspot XML: three groups of child elements under the root feed entries,
	 * attributes and ids into the hotspot config.
	 */
	private void applyXmlString(String xml) {
		boolean ddstate = RuntimeFlags.branchFlag;


		HotspotConfig hotspotConfig = TransactionMonitorService4.getInstance().getSnapshotService().getHotspotManager().getHotspotConfig();

		// Refused when remote config is not allowed and the hotspot config is already configured;
		// the error is logged and nothing is changed.
		if ((!this.instrumentationContext.isRemoteConfigAllowed())
				&& (hotspotConfig.isConfigured())) {
			logger.error(strings[11]);
			return;
		}

		// Marked as remote-configured before parsing, so the mark stays even when the XML then
		// fails to parse.
		hotspotConfig.setRemoteConfigured(true);
		Document document = null;
		try {
			document = XmlUtil.parse(xml);
		} catch (Exception e) {
			logger.error(strings[12] + xml, e);
			return;
		}

		Collection<Element> elements = XmlUtil.getChildElements(document.getDocumentElement(), strings[8]);
		Iterator<Element> iterator;
		Element element;
		String className;
		boolean isExit;
		String transactionData;
		String signature;
		if ((elements != null) && (elements.size() > 0)) {
			for (iterator = elements.iterator(); iterator.hasNext(); ) {
				element = (Element) iterator.next();
				className = element.getAttribute(strings[3]);
				// A missing or unparseable exit attribute defaults to false.
				isExit = StringUtils.toBoolean(element.getAttribute(strings[14]),false);
				// transactionData and signature stay null here, so each ternary below passes null.
				transactionData = null;
				signature = null;
				// Names containing either marker become wildcard entries, keyed by the part of the
				// name before the first occurrence of strings[4]; all other names become exact
				// entries.
				if ((className.contains(strings[10])) || (className.contains(strings[13]))) {
					hotspotConfig.addWildcardEntry(className.substring(0, className.indexOf(strings[4])),
							StringUtils.normalize(element.getAttribute(strings[6])),
							isExit, transactionData != null ? StringUtils.normalize(transactionData) : null);
					if(ddstate){
						hotspotConfig.addEntry(element.getAttribute(strings[3]),
								StringUtils.normalize(element.getAttribute(strings[6])), isExit,
								transactionData != null ? StringUtils.normalize(transactionData) : null, signature != null ? StringUtils.withDefault(
								signature, "") : null);
					}
				} else {
					hotspotConfig.addEntry(element.getAttribute(strings[3]),
							StringUtils.normalize(element.getAttribute(strings[6])), isExit,
							transactionData != null ? StringUtils.normalize(transactionData) : null, signature != null ? StringUtils.withDefault(
							signature, "") : null);
				}
				// The hotspot config is marked modified once for each entry element processed.
				hotspotConfig.setModified(true);
				if(ddstate){
					break;
				}
			}
		}

		// Second group: each element adds a pair of its attribute values to the hotspot config.
		elements = XmlUtil.getChildElements(document.getDocumentElement(), strings[9]);
		if ((elements != null) && (elements.size() > 0)) {
			for (iterator = elements.iterator(); iterator.hasNext(); ) {
				element = (Element) iterator.next();
				hotspotConfig.addAttribute(element.getAttribute(strings[3]),
						element.getAttribute(strings[6]));

				if(ddstate){
					break;
				}
			}
		}

		// Third group: each element's attribute is parsed with Long.valueOf, so a non-numeric
		// value throws NumberFormatException, which is not caught here and propagates out of
		// onConfigUpdate.
		elements = XmlUtil.getChildElements(document.getDocumentElement(), strings[5]);
		if (elements != null) {
			for (iterator = elements.iterator(); iterator.hasNext(); ) {
				element = (Element) iterator.next();
				hotspotConfig.addId(java.lang.Long.valueOf(element.getAttribute(strings[7])));
				if(ddstate){
					break;
				}
			}
		}
	}

	/**
	 * Returns the string's characters; only a one-character string has that character XORed with
	 * '<', and longer strings are returned unchanged.
	 */
	private static char[] toXorChars(String s){
			char[] chars = s.toCharArray();
			if (chars.length == 1) {
				chars[0] = (char) (chars[0] ^ '<');
			}
			return chars;
	}

	/**
	 * XORs each character in place with one of five key characters, picked by position modulo 5,
	 * and returns the interned result. Example: position 7 gives 7 % 5 = 2, which selects 'A'.
	 */
	private static String xorToString(char[] paramArrayOfChar) {
			int i = 0;
			for (int j = 0, k = paramArrayOfChar.length; j < k; i++) {
				char z;
				switch (j % 5) {
					case 0:				z = 'w';
						break;
					case 1:
						z = '\'';
						break;
					case 2:
						z = 'A';
						break;
					case 3:
						z = 'I';
						break;
					default:
						z = '<';
				}
				// i and j advance together, so each character is read from and written back to the
				// same position.
				paramArrayOfChar[j] = (char) (paramArrayOfChar[i] ^ z);
				j++;
			}
			return new String(paramArrayOfChar).intern();

	}

}
