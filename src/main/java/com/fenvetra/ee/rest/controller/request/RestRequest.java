package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.controller.api.dto.AnalyticsConfig;
import com.fenvetra.ee.controller.api.dto.ApplicationConfiguration;
import com.fenvetra.ee.controller.api.dto.ErrorConfiguration;
import com.fenvetra.ee.controller.api.dto.jmx.JMXMetricRule;
import com.fenvetra.ee.controller.api.dto.serviceendpoint.ServiceEndpointDefinition;
import com.fenvetra.ee.controller.api.dto.serviceendpoint.ServiceEndpointMatchConfig;
import com.fenvetra.ee.rest.ControllerException;
import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.ee.util.spi.MetricBatch;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

public class RestRequest extends BaseRequest {
    private BTConfigurations btConfigurations;
    private Map snapshotRequests;
    private Map requestedSnapshots;
    private boolean reset;
    private int resetTime;
    private String[] serverNames;
    private Map configEntities;
    private JMXMetricRule[] metricRules;
    private JMXMetricRule[] customMetricRules;
    private ApplicationConfiguration applicationConfiguration;
    private long remoteConfigTimestamp;
    private boolean resetRequested;
    private long xmlTimestamp;
    private long btConfigTimestamp;
    private long btConfigOverrideTimestamp;
    private long dataGathererTimestamp;
    private long infoPointTimestamp;
    private long customExitPointTimestamp;
    private long changeTimestamp1;
    private long serviceEndpointTimestamp;
    private long changeTimestamp2;
    private long changeTimestamp3;
    private long collectionTimestamp;
    private long logAnalyticsTimestamp;
    private String transactionConfigXml;
    private Set configChangeSet;
    private LatestConfigChangeInfo configChangeInfo1;
    private long configChangeTimestamp1;
    private LatestConfigChangeInfo configChangeInfo2;
    private long configChangeTimestamp2;
    private LatestConfigChangeInfo configChangeInfo3;
    private long configChangeTimestamp3;
    private AnalyticsConfig analyticsConfig;
    private Object transactionSettings;
    private Object btConfigurationOverrides;
    private Collection collections;
    private Map deletedEntities;
    private ErrorConfiguration errorConfiguration;
    private DataGathererConfigs dataGathererConfigs;
    private InfoPointGathererConfigs infoPointGathererConfigs;
    private CustomExitPointDefinitons customExitPointDefinitions;
    private Object asyncTransactionConfigs;
    private Object monitoringConfig;
    private Object monitoringState;
    private ServiceEndpointDefinition[] serviceEndpointDefinitions;
    private ServiceEndpointMatchConfig[] serviceEndpointMatchConfigs;
    private String remoteConfigXml;
    private Object matchSettings;
    private boolean forceRefresh;
    private long lastModificationTimestamp;
    private Object configPayload;
    private MachinesIPPortConfig machinesIPPortConfig;
    private Map<String,Set<Long>> entityIdsByType;
    private boolean timestampReset;
    private long timestamp;
    private AppAgentExitCallInfo appAgentExitCallInfo;
    private boolean scheduleChanged;
    private int cacheConfigTimestamp;
    private int memoryConfigTimestamp;
    private MemoryConfigurationInfo memoryConfigurationInfo;
    private CacheConfigurationInfo cacheConfigurationInfo;
    private NodeProperties nodeProperties;

    public RestRequest(AgentLogger logger, String host, int port, String url) {
        super(host, port, url, logger);
    }

    public RestRequest(MetricBatch response, AgentLogger logger) throws ControllerException {
        super(response, logger);
    }

    public BTConfigurations getBtConfigurations() {
        return btConfigurations;
    }

    public Map getSnapshotRequests() {
        return snapshotRequests;
    }

    public Map getRequestedSnapshots() {
        return requestedSnapshots;
    }

    public boolean isReset() {
        return reset;
    }

    public int getResetTime() {
        return resetTime;
    }

    public void setResetTime(int resetTime) {
        this.resetTime = resetTime;
    }

    public void setServerNames(String[] serverNames) {
        this.serverNames = serverNames;
    }

    public Map getConfigEntities() {
        return configEntities;
    }

    public JMXMetricRule[] getMetricRules() {
        return metricRules;
    }

    public JMXMetricRule[] getCustomMetricRules() {
        return customMetricRules;
    }

    public ApplicationConfiguration getApplicationConfiguration() {
        return applicationConfiguration;
    }

    public long getRemoteConfigTimestamp() {
        return remoteConfigTimestamp;
    }

    public void setRemoteConfigTimestamp(long remoteConfigTimestamp) {
        this.remoteConfigTimestamp = remoteConfigTimestamp;
    }

    public boolean isResetRequested() {
        return resetRequested;
    }

    public void setXmlTimestamp(long xmlTimestamp) {
        this.xmlTimestamp = xmlTimestamp;
    }

    public void setBtConfigTimestamp(long btConfigTimestamp) {
        this.btConfigTimestamp = btConfigTimestamp;
    }

    public void setBtConfigOverrideTimestamp(long btConfigOverrideTimestamp) {
        this.btConfigOverrideTimestamp = btConfigOverrideTimestamp;
    }

    public void setDataGathererTimestamp(long dataGathererTimestamp) {
        this.dataGathererTimestamp = dataGathererTimestamp;
    }

    public void setInfoPointTimestamp(long infoPointTimestamp) {
        this.infoPointTimestamp = infoPointTimestamp;
    }

    public void setCustomExitPointTimestamp(long customExitPointTimestamp) {
        this.customExitPointTimestamp = customExitPointTimestamp;
    }

    public void setChangeTimestamp1(long changeTimestamp1) {
        this.changeTimestamp1 = changeTimestamp1;
    }

    public long getServiceEndpointTimestamp() {
        return serviceEndpointTimestamp;
    }

    public void setServiceEndpointTimestamp(long serviceEndpointTimestamp) {
        this.serviceEndpointTimestamp = serviceEndpointTimestamp;
    }

    public void setChangeTimestamp2(long changeTimestamp2) {
        this.changeTimestamp2 = changeTimestamp2;
    }

    public void setChangeTimestamp3(long changeTimestamp3) {
        this.changeTimestamp3 = changeTimestamp3;
    }

    public long getCollectionTimestamp() {
        return collectionTimestamp;
    }

    public void setCollectionTimestamp(long collectionTimestamp) {
        this.collectionTimestamp = collectionTimestamp;
    }

    public long getLogAnalyticsTimestamp() {
        return logAnalyticsTimestamp;
    }

    public void setLogAnalyticsTimestamp(long logAnalyticsTimestamp) {
        this.logAnalyticsTimestamp = logAnalyticsTimestamp;
    }

    public String getTransactionConfigXml() {
        return transactionConfigXml;
    }

    public Set getConfigChangeSet() {
        return configChangeSet;
    }

    public LatestConfigChangeInfo getConfigChangeInfo1() {
        return configChangeInfo1;
    }

    public long getConfigChangeTimestamp1() {
        return configChangeTimestamp1;
    }

    public LatestConfigChangeInfo getConfigChangeInfo2() {
        return configChangeInfo2;
    }

    public long getConfigChangeTimestamp2() {
        return configChangeTimestamp2;
    }

    public LatestConfigChangeInfo getConfigChangeInfo3() {
        return configChangeInfo3;
    }

    public long getConfigChangeTimestamp3() {
        return configChangeTimestamp3;
    }

    public AnalyticsConfig getAnalyticsConfig() {
        return analyticsConfig;
    }

    public Object getTransactionSettings() {
        return transactionSettings;
    }

    public Object getBtConfigurationOverrides() {
        return btConfigurationOverrides;
    }

    public Collection getCollections() {
        return collections;
    }

    public Map getDeletedEntities() {
        return deletedEntities;
    }

    public ErrorConfiguration getErrorConfiguration() {
        return errorConfiguration;
    }

    public DataGathererConfigs getDataGathererConfigs() {
        return dataGathererConfigs;
    }

    public InfoPointGathererConfigs getInfoPointGathererConfigs() {
        return infoPointGathererConfigs;
    }

    public CustomExitPointDefinitons getCustomExitPointDefinitions() {
        return customExitPointDefinitions;
    }

    public Object getAsyncTransactionConfigs() {
        return asyncTransactionConfigs;
    }

    public Object getMonitoringConfig() {
        return monitoringConfig;
    }

    public Object getMonitoringState() {
        return monitoringState;
    }

    public ServiceEndpointDefinition[] getServiceEndpointDefinitions() {
        return serviceEndpointDefinitions;
    }

    public ServiceEndpointMatchConfig[] getServiceEndpointMatchConfigs() {
        return serviceEndpointMatchConfigs;
    }

    public String getRemoteConfigXml() {
        return remoteConfigXml;
    }

    public Object getMatchSettings() {
        return matchSettings;
    }

    public boolean isForceRefresh() {
        return forceRefresh;
    }

    public void setLastModificationTimestamp(long lastModificationTimestamp) {
        this.lastModificationTimestamp = lastModificationTimestamp;
    }

    public Object getConfigPayload() {
        return configPayload;
    }

    public MachinesIPPortConfig getMachinesIPPortConfig() {
        return machinesIPPortConfig;
    }

    public Map<String,Set<Long>> getEntityIdsByType() {
        return entityIdsByType;
    }

    public boolean isTimestampReset() {
        return timestampReset;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public AppAgentExitCallInfo getAppAgentExitCallInfo() {
        return appAgentExitCallInfo;
    }

    public boolean isScheduleChanged() {
        return scheduleChanged;
    }

    public void setCacheConfigTimestamp(int cacheConfigTimestamp) {
        this.cacheConfigTimestamp = cacheConfigTimestamp;
    }

    public void setMemoryConfigTimestamp(int memoryConfigTimestamp) {
        this.memoryConfigTimestamp = memoryConfigTimestamp;
    }

    public MemoryConfigurationInfo getMemoryConfigurationInfo() {
        return memoryConfigurationInfo;
    }

    public CacheConfigurationInfo getCacheConfigurationInfo() {
        return cacheConfigurationInfo;
    }

    public NodeProperties getNodeProperties() {
        return nodeProperties;
    }

    public void setNodeProperties(NodeProperties nodeProperties) {
        this.nodeProperties = nodeProperties;
    }

}
