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

public class ConfigChangeHandler implements ConfigListener {
	
	private static final Logger logger;

	private long xmlTimestamp = -1;

	private long btConfigTimestamp = -1;

	private long btConfigOverrideTimestamp = -1;

	// used to track data gatherer configs update
	private long dataGathererTimestamp = -1;

	// used to track info point gatherer config updates
	private long infoPointTimestamp = -1;

	private long customExitPointTimestamp = -1;
	private long asyncTransactionTimestamp = -1;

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

	private final EntryPointDelegate[] entryPointDelegates;
	private final ConfigPojo configPojo;
	private final CustomExitPointRegistry customExitPointRegistry;
	private final ObjectHolder<DataGathererConfigCache> dataGathererConfigHolder;
	private final ObjectHolder<StallConfiguration> stallConfigHolder;
	private final TransactionMonitorService4 monitorService;
	private final InstrumentationContext instrumentationContext;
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
		logger = Logger.getLogger(xorToString(toXorChars("")));
	}

	public ConfigChangeHandler(TransactionMonitorService4 paramTransactionMonitorService, InstrumentationContext context,
							   EntryPointDelegate[] paramArrayOfEntryPointDelegate, ConfigPojo paramServiceEndpointPojo,
							   CustomExitPointRegistry paramCustomExitPointRegistry) {
		boolean ddstate = RuntimeFlags.branchFlag;
		monitorService = paramTransactionMonitorService;
		instrumentationContext = context;
		entryPointDelegates = paramArrayOfEntryPointDelegate;
		configPojo = paramServiceEndpointPojo;
		customExitPointRegistry = paramCustomExitPointRegistry;
		this.dataGathererConfigHolder = (ObjectHolder) new DefaultProviderHolder(new DataGathererConfigCache());
		this.stallConfigHolder = (ObjectHolder) new DefaultProviderHolder();
		if (RuntimeFlags.toggleFlag) {
			RuntimeFlags.branchFlag = !ddstate;
		}
	}

	private int fullConfigRequestCount() {
		return JavaAgent.getInstance().getKernel().getConfigManager().getIConfigChannel().getFullConfigRequestsCount();
	}

	private void applyTimestamp(RestRequest paramFullConfigRequest, long paramLong, boolean paramBoolean) {
		if (TransactionMonitorService4.getInstance().getSnapshotService().getHotspotManager().getHotspotConfig() != null) {
			if ((this.instrumentationContext.isRemoteConfigAllowed()) || (paramBoolean && (fullConfigRequestCount() == 1))) {
				paramFullConfigRequest.setRemoteConfigTimestamp(paramLong);
				if(logger.isTraceEnabled()){
					logger.trace(strings[57] + paramLong
							+ strings[55] + this.instrumentationContext.isRemoteConfigAllowed()
							+ strings[58] + paramBoolean
							+ strings[56] + fullConfigRequestCount());
				}
			}
		}
	}

	public void onConfigChanged(RestRequest paramFullConfigRequest) {
		boolean paramBoolean = paramFullConfigRequest.isResetRequested();
		if (paramBoolean) {
			if(logger.isTraceEnabled()){
				logger.trace(strings[49]);
			}
			paramFullConfigRequest.setXmlTimestamp(-1L);
			paramFullConfigRequest.setBtConfigTimestamp(-1L);
			paramFullConfigRequest.setBtConfigOverrideTimestamp(-1L);
			paramFullConfigRequest.setDataGathererTimestamp(-1L);
			paramFullConfigRequest.setInfoPointTimestamp(-1L);
			paramFullConfigRequest.setCustomExitPointTimestamp(-1L);
			paramFullConfigRequest.setChangeTimestamp1(-1L);
			paramFullConfigRequest.setServiceEndpointTimestamp(-1L);
			paramFullConfigRequest.setChangeTimestamp2(-1L);
			paramFullConfigRequest.setChangeTimestamp3(-1L);
			applyTimestamp(paramFullConfigRequest, -2L, paramBoolean);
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
		paramFullConfigRequest.setXmlTimestamp(this.xmlTimestamp);
		paramFullConfigRequest.setBtConfigTimestamp(this.btConfigTimestamp);
		paramFullConfigRequest.setBtConfigOverrideTimestamp(this.btConfigOverrideTimestamp);
		paramFullConfigRequest.setDataGathererTimestamp(this.dataGathererTimestamp);
		paramFullConfigRequest.setInfoPointTimestamp(this.infoPointTimestamp);
		paramFullConfigRequest.setCustomExitPointTimestamp(this.customExitPointTimestamp);
		paramFullConfigRequest.setChangeTimestamp1(this.changeTimestamp1);
		paramFullConfigRequest.setServiceEndpointTimestamp(this.serviceEndpointTimestamp);
		paramFullConfigRequest.setCollectionTimestamp(this.collectionTimestamp);
		paramFullConfigRequest.setChangeTimestamp2(this.changeTimestamp2);
		paramFullConfigRequest.setChangeTimestamp3(this.changeTimestamp3);
		paramFullConfigRequest.setLogAnalyticsTimestamp(this.logAnalyticsTimestamp);
		applyTimestamp(paramFullConfigRequest, this.remoteConfigTimestamp, paramBoolean);
	}

	private Document parseXml(String paramString1, String paramString2) {
		if (paramString1 == null) {
			return null;
		}
		try {
			return XmlUtil.parse(paramString1);
		} catch (Exception localException) {
			logger.warn(strings[2] + paramString2 +
							strings[1] + paramString1
					, localException);
		}
		return null;
	}

	public void onConfigUpdate(RestRequest paramFullConfigRequest) {
		boolean bool1 = RuntimeFlags.branchFlag;

		Document localDocument = parseXml(paramFullConfigRequest.getTransactionConfigXml(), strings[35]);

		if (logger.isDebugEnabled()) {
			logger.debug(strings[33] + paramFullConfigRequest.getTransactionConfigXml());
		}
		TransactionMonitor localTransactionMonitor = TransactionMonitorService4.getTransactionMonitor();
		Object localServiceEndpointRegistry;

		Element localElement;
		if (localDocument != null) {
			localElement = localDocument.getDocumentElement();
			this.xmlTimestamp = XmlUtil.getLongAttribute(localElement, strings[26]);
			if(logger.isTraceEnabled()){
				logger.trace(strings[36] + ElementUtil.toXmlString(localElement) + strings[27] + strings[34] + this.xmlTimestamp + "");
			}
			localElement.removeAttribute(strings[26]);
			if (!localTransactionMonitor.isXmlConfigDisabled()) {
				logger.trace(strings[32]);
				applyXmlConfig(localElement);
				if(bool1){
					RuntimeFlags.toggleFlag = !RuntimeFlags.toggleFlag;
					logger.info(strings[28]);
				}
			} else {
				logger.info(strings[28]);
			}
		}
		int i = 0;
		Set localSet = paramFullConfigRequest.getConfigChangeSet();
		if (localSet != null) {
			if (logger.isDebugEnabled()) {
				logger.debug(strings[25] + localSet + "");
			}
			localTransactionMonitor.applyChangedEntities(localSet);
			i = 1;
		}
		LatestConfigChangeInfo cci = paramFullConfigRequest.getConfigChangeInfo1();
		if (cci != null && cci.getConfigObjects() != null) {
			this.changeTimestamp1 = paramFullConfigRequest.getConfigChangeTimestamp1();
			Set configObjects1 = (Set) cci.getConfigObjects();
			if (logger.isDebugEnabled()) {
				logger.debug(strings[40] + configObjects1 + "");
			}
			localTransactionMonitor.applyChangedEntities(configObjects1);
		}
		cci = paramFullConfigRequest.getConfigChangeInfo2();
		if (cci != null && cci.getConfigObjects() != null) {
			this.changeTimestamp2 = paramFullConfigRequest.getConfigChangeTimestamp2();
			Set configObjects2 = (Set) cci.getConfigObjects();
			if (logger.isDebugEnabled()) {
				logger.debug(strings[38] + configObjects2 + "");
			}
			localTransactionMonitor.applyChangedEntities(configObjects2);
		}
		cci = paramFullConfigRequest.getConfigChangeInfo3();
		if (cci != null && cci.getConfigObjects() != null) {
			this.changeTimestamp3 = paramFullConfigRequest.getConfigChangeTimestamp3();
			Set configObjects3 = (Set) cci.getConfigObjects();
			if (logger.isDebugEnabled()) {
				logger.debug(strings[24] + configObjects3 + "");
			}
			localTransactionMonitor.applyChangedEntities(configObjects3);
		}

		AnalyticsConfig ac = paramFullConfigRequest.getAnalyticsConfig();
		if (ac != null) {
			LogAnalyticsConfig lac = ac.getLogAnalyticsConfig();
			if (lac != null && lac.getLogAppenderConfigs() != null) {
				this.logAnalyticsTimestamp = paramFullConfigRequest.getLogAnalyticsTimestamp();
				if (logger.isDebugEnabled()) {
					logger.debug(strings[39] + lac + "");
				}
				localTransactionMonitor.applyLogAppenderConfigs(lac.getLogAppenderConfigs());
			}
		}
		localServiceEndpointRegistry = localTransactionMonitor.getBusinessTransactionRegistry();
		((BusinessTransactionRegistry) localServiceEndpointRegistry).getTransactionSettingsHolder()
				.update(paramFullConfigRequest.getTransactionSettings());

		localServiceEndpointRegistry = paramFullConfigRequest.getBtConfigurations();
		Map localMap;
		if (localServiceEndpointRegistry != null) {
			this.btConfigTimestamp = ((BTConfigurations) localServiceEndpointRegistry).getTimestamp();
			localMap = ((BTConfigurations) localServiceEndpointRegistry).getConfigurations();
			if(logger.isTraceEnabled()){
				logger.trace(strings[30] + localMap + strings[41] +
						strings[23] + this.btConfigTimestamp + "");
			}
			applyBtThresholds(localMap);
			applyDataGathererIds(localMap);
			applyAsyncTransactionConfigIds(localMap);
			updateEumEnabledState(localMap);
		}

		localServiceEndpointRegistry = paramFullConfigRequest.getBtConfigurationOverrides();
		if (localServiceEndpointRegistry != null) {
			this.btConfigOverrideTimestamp = ((BTConfigurations) localServiceEndpointRegistry).getTimestamp();
			localMap = ((BTConfigurations) localServiceEndpointRegistry).getConfigurations();
			if(logger.isTraceEnabled()){
				logger.trace(strings[29] + localMap + strings[41] +
						strings[23] + this.btConfigOverrideTimestamp + "");
			}
			applyBtThresholds(localMap);
			applyAsyncTransactionConfigIds(localMap);
			applyDataGathererIds(localMap);
		}

		Collection collections = paramFullConfigRequest.getCollections();
		if (collections != null) {
			this.collectionTimestamp = paramFullConfigRequest.getCollectionTimestamp();
			localTransactionMonitor.getBusinessTransactionRegistry().loadTransactions(collections);
		}

		localMap = paramFullConfigRequest.getDeletedEntities();
		if (localMap != null) {
			Set localSet1 = (Set) localMap.get(EnumUtil.toKey(EntityType.BUSINESS_TRANSACTION,
					EntityType.BUSINESS_TRANSACTION));
			if (localSet1 != null) {
				BusinessTransactionRegistry btReg = localTransactionMonitor.getBusinessTransactionRegistry();
				for (Long localId : (Set<Long>) localSet1) {
					BusinessTransaction2 bt = btReg.findById(localId);
					if (null != bt) {
						btReg.removeTransaction(bt.getId());
					}
					if(bool1){
						break;
					}
				}

				if ((localSet1 != null) && (localSet1.size() > 0)) {
					i = 1;
				}
			}

			localSet1 = (Set) localMap.get(EnumUtil.toKey(EntityType.SERVICE_END_POINT, EntityType.SERVICE_END_POINT));
			if (localSet1 != null) {
				for (Long localId : (Set<Long>) localSet1) {
					if (localId != null) {
						localTransactionMonitor.getServiceEndpointRegistry().setEndpointCounter(localId);
					}
					if(bool1){
						break;
					}
				}
			}
		}

		ErrorConfiguration localErrorConfiguration = paramFullConfigRequest.getErrorConfiguration();
		AgentBootstrap.getAgent().handleErrorConfig(localErrorConfiguration, logger);
		DataGathererConfigs localDataGathererConfigs = paramFullConfigRequest.getDataGathererConfigs();
		Object localObject;
		if (localDataGathererConfigs != null) {
			this.dataGathererTimestamp = localDataGathererConfigs.getTimestamp();
			((DataGathererConfigCache) this.dataGathererConfigHolder.get()).updateConfigs(localDataGathererConfigs.getDataGathererConfigs());
			localTransactionMonitor.reloadInstrumentation();
		}
		InfoPointGathererConfigs localInfoPointGathererConfigs = paramFullConfigRequest.getInfoPointGathererConfigs();
		if (localInfoPointGathererConfigs != null) {
			this.infoPointTimestamp = localInfoPointGathererConfigs.getTimestamp();
			this.configPojo.updateInfoPointGathererConfigs(localInfoPointGathererConfigs.getInfoPointGathererConfigs());
			localTransactionMonitor.reloadInstrumentation();
		}
		CustomExitPointDefinitons localCustomExitPointDefinitons = paramFullConfigRequest.getCustomExitPointDefinitions();
		if (localCustomExitPointDefinitons != null) {
			this.customExitPointTimestamp = localCustomExitPointDefinitons.getTimestamp();
			this.customExitPointRegistry.updateDefinitions(localCustomExitPointDefinitons.getDefinitions());
			localObject = localCustomExitPointDefinitons.getBackendConfigs();
			if ((localObject != null) && (((Collection) localObject).size() != 0)) {
				localTransactionMonitor.getBackendRegistry().configure((Collection) localObject,
						TransactionMonitorService4.backendConfigurables, TransactionMonitorService4.backendConfigurableMap);
			}
			localTransactionMonitor.reloadInstrumentation();
		}

		localObject = paramFullConfigRequest.getAsyncTransactionConfigs();
		if (localObject != null) {
			long l = ((AsyncTransactionConfigs) localObject).getTimestamp();
			if (l != this.asyncTransactionTimestamp) {
				this.asyncTransactionTimestamp = l;
				localTransactionMonitor.applyAsyncTransactionConfigs((AsyncTransactionConfigs) localObject);
			}
		}

		if (paramFullConfigRequest.getMonitoringConfig() != null) {
			StallConfiguration localStallConfiguration = paramFullConfigRequest.getMonitoringConfig().getStallConfig();
			if (localStallConfiguration != null) {
				this.stallConfigHolder.set(localStallConfiguration);
			}
		}

		localTransactionMonitor.setMonitoringEnabled(paramFullConfigRequest.getMonitoringState() == 0);
		if (logger.isDebugEnabled()) {
			logger.debug(strings[31] + this.serviceEndpointTimestamp + strings[37] + paramFullConfigRequest.getServiceEndpointTimestamp() + "\n");
		}
		ServiceEndpointDefinition[] arrayOfServiceEndpointDefinition = paramFullConfigRequest.getServiceEndpointDefinitions();
		ServiceEndpointMatchConfig[] arrayOfServiceEndpointMatchConfig = paramFullConfigRequest.getServiceEndpointMatchConfigs();
		if (this.serviceEndpointTimestamp != paramFullConfigRequest.getServiceEndpointTimestamp()) {
			applyServiceEndpointDefinitions(arrayOfServiceEndpointDefinition);
			applyServiceEndpointMatchConfigs(arrayOfServiceEndpointMatchConfig);
			this.serviceEndpointTimestamp = paramFullConfigRequest.getServiceEndpointTimestamp();
		}
		String str = paramFullConfigRequest.getRemoteConfigXml();
		if (str != null) {
			logger.info(strings[22] + str);
			applyXmlString(str);
			this.remoteConfigTimestamp = paramFullConfigRequest.getRemoteConfigTimestamp();
			if(logger.isTraceEnabled()){
				logger.trace(strings[22] + str);
			}
		}
		if (i != 0) {
			localTransactionMonitor.getBusinessTransactionRegistry().refresh();
		}
		localTransactionMonitor.applyMatchSettings(paramFullConfigRequest.getMatchSettings());
		DiagnosticsState.refresh();
	}

	private void updateEumEnabledState(Map<Long, BTConfiguration> paramMap) {
		boolean bool = RuntimeFlags.branchFlag;

		StagedIdSet localStagedIdSet = EumConfigService.getInstance().getTrackedTransactions();
		localStagedIdSet.beginStaging();
		for (Long localImmutableLong : paramMap.keySet()) {
			BTConfiguration localBTConfiguration = paramMap.get(localImmutableLong);
			localStagedIdSet.setMembership(localImmutableLong, localBTConfiguration.isEnabledForEUM());
			if(bool) {
				break;
			}
		}
		localStagedIdSet.commitStaged();
	}

	private void applyServiceEndpointMatchConfigs(ServiceEndpointMatchConfig[] paramArrayOfServiceEndpointMatchConfig) {
		boolean bool = RuntimeFlags.branchFlag;

		logger.info(strings[42] + CollectionUtil.arrayToString(paramArrayOfServiceEndpointMatchConfig));
		if ((null != paramArrayOfServiceEndpointMatchConfig) && (paramArrayOfServiceEndpointMatchConfig.length > 0)) {
			Map<TransactionEntryPointType, List<ServiceEndpointMatchConfig>> localMap1 =
					new HashMap<TransactionEntryPointType, List<ServiceEndpointMatchConfig>>();

			for (ServiceEndpointMatchConfig localServiceEndpointMatchConfig : paramArrayOfServiceEndpointMatchConfig) {
				TransactionEntryPointType localTransactionEntryPointType = localServiceEndpointMatchConfig.getEntryPointType();
				List<ServiceEndpointMatchConfig> localList1 = localMap1.get(localTransactionEntryPointType);
				if (null == localList1) {
					localList1 = new ArrayList<ServiceEndpointMatchConfig>(1);
					localMap1.put(localTransactionEntryPointType, localList1);
				}
				localList1.add(localServiceEndpointMatchConfig);
				if(bool){
					break;
				}
			}
			for (TransactionEntryPointType localTransactionEntryPointType : localMap1.keySet()) {
				List<ServiceEndpointMatchConfig> localList2 = localMap1.get(localTransactionEntryPointType);
				EntryPointDelegate localEntryPointDelegate = this.entryPointDelegates[EnumUtil.toIndex(localTransactionEntryPointType)];
				if (localEntryPointDelegate.isConfigured()) {
					localEntryPointDelegate.updateMatchConfigs(localList2);
					if(!bool){
						continue;
					}

				}
				localEntryPointDelegate.setMatchConfigs(localList2);
				if(bool){
					break;
				}
			}
		}
	}

	private void applyServiceEndpointDefinitions(ServiceEndpointDefinition[] paramArrayOfServiceEndpointDefinition) {
		boolean bool = RuntimeFlags.branchFlag;

		logger.info(strings[43] + CollectionUtil.arrayToString(paramArrayOfServiceEndpointDefinition));
		Map<TransactionEntryPointType, List<ServiceEndpointDefinition>> localMap1 = new HashMap<TransactionEntryPointType, List<ServiceEndpointDefinition>>();
		Map<TransactionEntryPointType, List<ServiceEndpointDefinition>> localMap2 = new HashMap<TransactionEntryPointType, List<ServiceEndpointDefinition>>();
		List<TransactionEntryPointType> localList = EntryPointTypes.getAll();
		for (TransactionEntryPointType localTransactionEntryPointType : localList) {
			localMap1.put(localTransactionEntryPointType, new ArrayList<ServiceEndpointDefinition>());
			localMap2.put(localTransactionEntryPointType, new ArrayList<ServiceEndpointDefinition>());
			if(bool){
				break;
			}
		}

		partitionDefinitions(localMap1, localMap2, paramArrayOfServiceEndpointDefinition);

		for (TransactionEntryPointType localTransactionEntryPointType : localList) {
			EntryPointDelegate localEntryPointDelegate = this.entryPointDelegates[EnumUtil.toIndex(localTransactionEntryPointType)];
			List<ServiceEndpointDefinition> localList1 = localMap1.get(localTransactionEntryPointType);
			List<ServiceEndpointDefinition> localList2 = localMap2.get(localTransactionEntryPointType);
			if (localEntryPointDelegate.isConfigured()) {
				localEntryPointDelegate.setEndpointDefinitions(localList1);
				localEntryPointDelegate.refreshEndpointDefinitions(localList2);
				if(bool){
					localEntryPointDelegate.registerEndpointDefinitions(localList1);
					localEntryPointDelegate.updateEndpointDefinitions(localList2);
				}
			} else {
				localEntryPointDelegate.registerEndpointDefinitions(localList1);
				localEntryPointDelegate.updateEndpointDefinitions(localList2);
			}
			if(bool){
				break;
			}
		}
	}

	private void partitionDefinitions(Map<TransactionEntryPointType, List<ServiceEndpointDefinition>> paramMap1,
				   Map<TransactionEntryPointType, List<ServiceEndpointDefinition>> paramMap2,
				   ServiceEndpointDefinition[] paramArrayOfServiceEndpointDefinition) {
		boolean bool = RuntimeFlags.branchFlag;

		if ((paramArrayOfServiceEndpointDefinition == null) || (paramArrayOfServiceEndpointDefinition.length <= 0)) {
			return;
		}
		for (ServiceEndpointDefinition localServiceEndpointDefinition : paramArrayOfServiceEndpointDefinition) {
			TransactionEntryPointType localTransactionEntryPointType = localServiceEndpointDefinition.getEntryPointType();
			if (localServiceEndpointDefinition.getMatchPointRule().isExcluded()) {
				paramMap2.get(localTransactionEntryPointType).add(localServiceEndpointDefinition);
				if(bool){
					paramMap1.get(localTransactionEntryPointType).add(localServiceEndpointDefinition);
				}
			} else {
				paramMap1.get(localTransactionEntryPointType).add(localServiceEndpointDefinition);
			}
			if(bool){
				return;
			}
		}
	}

	private void applyXmlConfig(Element paramElement) {
		boolean ddstate = RuntimeFlags.branchFlag;
		this.monitorService.prepareXmlConfig();
		ConfigElementExporter localConfigElementExporter = new ConfigElementExporter(this.monitorService.getInstallPath());
		try {
			Element localElement = localConfigElementExporter.exportElement(paramElement);
			for (EntryPointDelegate localEntryPointDelegate : this.entryPointDelegates) {
				if (localEntryPointDelegate != null) {
					if (localEntryPointDelegate.isConfigured()) {
						localEntryPointDelegate.applyConfig(new ConfigElementWrapper(localElement));
						if(!ddstate){
							continue;
						}

					}
					localEntryPointDelegate.configure(new ConfigElementWrapper(localElement));
				}
				if(ddstate){
					break;
				}
			}

		} catch (Exception localException) {
			logger.warn(strings[0], localException);
		}
	}

	private void applyBtThresholds(Map<Long, BTConfiguration> configsMap) {
		boolean ddstate = RuntimeFlags.branchFlag;
		for (Long key : configsMap.keySet()) {
			BTConfiguration localBTConfiguration = configsMap.get(key);
			SLA localSLA = localBTConfiguration.getSla();
			BTRequestThresholds localBTRequestThresholds = localBTConfiguration.getRequestThresholds();
			long[] asyncConfigs = localBTConfiguration.getAsyncTransactionConfigIds();
			applyBtConfig(key,localSLA,localBTRequestThresholds, TransactionMonitorService4.getInstance().getBusinessTransactionRegistry().findById(key), asyncConfigs);
			applyBtConfig(key,localSLA,localBTRequestThresholds, TransactionMonitorService4.getInstance().getBusinessTransactionRegistry().findTransaction(key.longValue()),
					asyncConfigs);

			if(ddstate){
				break;
			}
		}
	}

	private void applyBtConfig(Long key, SLA localSLA, BTRequestThresholds localBTRequestThresholds, BusinessTransaction2 localBusinessTransaction2, long[] asyncConfigs) {
		if (localBusinessTransaction2 != null) {
			if(logger.isTraceEnabled()){

				logger.trace(strings[21] + key
						+ strings[20]
						+ localSLA.getAverageResponseTimeThreshold().getWarningThreshold() + ""
						+ strings[18]
						+ localSLA.getAverageResponseTimeThreshold().getCriticalThreshold() + "");

				logger.trace(strings[16] + key
						+ strings[17]
						+ localBTRequestThresholds.getStartingNodeSlowThreshold().getPercentageThreshold());
			}

			localBusinessTransaction2.getConfig().setSla(localSLA);
			localBusinessTransaction2.getConfig().setRequestThresholds(localBTRequestThresholds);
			localBusinessTransaction2.getConfig().setStallConfig(localBTRequestThresholds.getStallConfig());
			if(!logger.isDebugEnabled()){
				return;
			}
			logger.debug(strings[19] + key + "" + localBTRequestThresholds);
			if(!RuntimeFlags.branchFlag){
				return;
			}
		}
		TransactionMonitorService4.getInstance().getBusinessTransactionRegistry()
				.updateConfig(key, localSLA, localBTRequestThresholds,
						localBTRequestThresholds.getStallConfig(), asyncConfigs);
		if (logger.isDebugEnabled()) {
			logger.debug(strings[15] + key + "" + localBTRequestThresholds);
		}

	}

	private void applyDataGathererIds(Map<Long, BTConfiguration> paramMap) {
		boolean ddstate = RuntimeFlags.branchFlag;

		for (Long localImmutableLong : paramMap.keySet()) {
			BTConfiguration localBTConfiguration = paramMap.get(localImmutableLong);
			long[] arrayOfLong = localBTConfiguration.getDataGathererIds();
			BusinessTransaction2 localBusinessTransaction2 =
					TransactionMonitorService4.getInstance().getBusinessTransactionRegistry().findById(localImmutableLong);
			if (localBusinessTransaction2 != null) {
				localBusinessTransaction2.setDataGathererIds(arrayOfLong);
				if(ddstate){
					TransactionMonitorService4.getInstance().getBusinessTransactionRegistry().setDetectorIds(localImmutableLong, arrayOfLong);
				}
			} else {
				TransactionMonitorService4.getInstance().getBusinessTransactionRegistry().setDetectorIds(localImmutableLong, arrayOfLong);
			}
			if(ddstate){
				break;
			}
		}
	}

	private void applyAsyncTransactionConfigIds(Map<Long, BTConfiguration> paramMap) {
		boolean bool = RuntimeFlags.branchFlag;

		for (Long localImmutableLong : paramMap.keySet()) {
			BTConfiguration localBTConfiguration = paramMap.get(localImmutableLong);
			long[] arrayOfLong = localBTConfiguration.getAsyncTransactionConfigIds();
			BusinessTransaction2 localBusinessTransaction2 =
					TransactionMonitorService4.getInstance().getBusinessTransactionRegistry().findById(localImmutableLong);
			if (localBusinessTransaction2 != null) {
				localBusinessTransaction2.setAsyncTransactionConfigIds(arrayOfLong);
				if(bool){
					TransactionMonitorService4.getInstance().getBusinessTransactionRegistry().setExcludedIds(localImmutableLong, arrayOfLong);
				}
			} else {
				TransactionMonitorService4.getInstance().getBusinessTransactionRegistry().setExcludedIds(localImmutableLong, arrayOfLong);
			}
			if(bool){
				break;
			}
		}
	}

	/** Starts the agent's handling of the configuration the controller sends. */
	public void start() {
		AgentBootstrap.getAgent().startConfigHandler();
	}

	public StallConfiguration getStallConfig() {
		return this.stallConfigHolder.get();
	}

	public DataGathererConfigCache getDataGathererConfigCache() {
		return this.dataGathererConfigHolder.get();
	}

	public void reset() {
		logger.info(strings[54]);
		this.customExitPointRegistry.reset();
	}

	private void applyXmlString(String paramString) {
		boolean ddstate = RuntimeFlags.branchFlag;


		HotspotConfig localHotspotConfig = TransactionMonitorService4.getInstance().getSnapshotService().getHotspotManager().getHotspotConfig();

		if ((!this.instrumentationContext.isRemoteConfigAllowed())
				&& (localHotspotConfig.isConfigured())) {
			logger.error(strings[11]);
			return;
		}

		localHotspotConfig.setRemoteConfigured(true);
		Document localDocument = null;
		try {
			localDocument = XmlUtil.parse(paramString);
		} catch (Exception localException) {
			logger.error(strings[12] + paramString, localException);
			return;
		}

		Collection<Element> localCollection1 = XmlUtil.getChildElements(localDocument.getDocumentElement(), strings[8]);
		Iterator<Element> localIterator;
		Element localElement;
		String str1;
		boolean bool1;
		String str2;
		String str3;
		if ((localCollection1 != null) && (localCollection1.size() > 0)) {
			for (localIterator = localCollection1.iterator(); localIterator.hasNext(); ) {
				localElement = (Element) localIterator.next();
				str1 = localElement.getAttribute(strings[3]);
				bool1 = StringUtils.toBoolean(localElement.getAttribute(strings[14]),false);
				str2 = null;
				str3 = null;
				if ((str1.contains(strings[10])) || (str1.contains(strings[13]))) {
					localHotspotConfig.addWildcardEntry(str1.substring(0, str1.indexOf(strings[4])),
							StringUtils.normalize(localElement.getAttribute(strings[6])),
							bool1, str2 != null ? StringUtils.normalize(str2) : null);
					if(ddstate){
						localHotspotConfig.addEntry(localElement.getAttribute(strings[3]),
								StringUtils.normalize(localElement.getAttribute(strings[6])), bool1,
								str2 != null ? StringUtils.normalize(str2) : null, str3 != null ? StringUtils.withDefault(
								str3, "") : null);
					}
				} else {
					localHotspotConfig.addEntry(localElement.getAttribute(strings[3]),
							StringUtils.normalize(localElement.getAttribute(strings[6])), bool1,
							str2 != null ? StringUtils.normalize(str2) : null, str3 != null ? StringUtils.withDefault(
							str3, "") : null);
				}
				localHotspotConfig.setModified(true);
				if(ddstate){
					break;
				}
			}
		}

		localCollection1 = XmlUtil.getChildElements(localDocument.getDocumentElement(), strings[9]);
		if ((localCollection1 != null) && (localCollection1.size() > 0)) {
			for (localIterator = localCollection1.iterator(); localIterator.hasNext(); ) {
				localElement = (Element) localIterator.next();
				localHotspotConfig.addAttribute(localElement.getAttribute(strings[3]),
						localElement.getAttribute(strings[6]));

				if(ddstate){
					break;
				}
			}
		}

		localCollection1 = XmlUtil.getChildElements(localDocument.getDocumentElement(), strings[5]);
		if (localCollection1 != null) {
			for (localIterator = localCollection1.iterator(); localIterator.hasNext(); ) {
				localElement = (Element) localIterator.next();
				localHotspotConfig.addId(java.lang.Long.valueOf(localElement.getAttribute(strings[7])));
				if(ddstate){
					break;
				}
			}
		}
	}

	private static char[] toXorChars(String s){
			char[] chars = s.toCharArray();
			if (chars.length == 1) {
				chars[0] = (char) (chars[0] ^ '<');
			}
			return chars;
	}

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
				paramArrayOfChar[j] = (char) (paramArrayOfChar[i] ^ z);
				j++;
			}
			return new String(paramArrayOfChar).intern();

	}

}
