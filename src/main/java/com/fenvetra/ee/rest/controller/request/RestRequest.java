/*
 * Holds configuration objects in plain fields, such as JMX metric rules, error, analytics and
 * memory configuration, and service endpoint definitions, which getters return as they are.
 * Timestamps and flags travel as text through the inherited setAttribute and getAttribute. Each
 * setter writes String.valueOf of its number, each numeric reader parses the text back and gives 0
 * when it is absent, and each flag reader gives false when it is absent. QueuedRequest extends
 * this class and inherits all of it.
 */
package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.controller.api.dto.AnalyticsConfig;
import com.fenvetra.ee.controller.api.dto.ApplicationConfiguration;
import com.fenvetra.ee.controller.api.dto.ErrorConfiguration;
import com.fenvetra.ee.controller.api.dto.jmx.JMXMetricRule;
import com.fenvetra.ee.controller.api.dto.serviceendpoint.ServiceEndpointDefinition;
import com.fenvetra.ee.controller.api.dto.serviceendpoint.ServiceEndpointMatchConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BTRequestThresholds;
import com.fenvetra.ee.rest.ControllerException;
import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.ee.util.spi.MetricBatch;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

public class RestRequest extends BaseRequest {
    /**
     * The configuration fields are held as references, so a caller that changes an object obtained
     * from a getter changes what every later caller of that getter sees.
     */
    private BTConfigurations btConfigurations;
    /**
     * Raw Map, Set and Collection fields carry no element type, so the compiler checks neither
     * their contents nor the casts made on values read from them.
     */
    private Map snapshotRequests;
    private Map requestedSnapshots;
    private Map configEntities;
    private JMXMetricRule[] metricRules;
    private JMXMetricRule[] customMetricRules;
    private ApplicationConfiguration applicationConfiguration;
    private Set configChangeSet;
    private LatestConfigChangeInfo configChangeInfo1;
    private LatestConfigChangeInfo configChangeInfo2;
    private LatestConfigChangeInfo configChangeInfo3;
    private AnalyticsConfig analyticsConfig;
    private Object transactionSettings;
    private Object btConfigurationOverrides;
    private Collection collections;
    private Map deletedEntities;
    private ErrorConfiguration errorConfiguration;
    private DataGathererConfigs dataGathererConfigs;
    private InfoPointGathererConfigs infoPointGathererConfigs;
    private CustomExitPointDefinitons customExitPointDefinitions;
    private AsyncTransactionConfigs asyncTransactionConfigs;
    private BTRequestThresholds monitoringConfig;
    private ServiceEndpointDefinition[] serviceEndpointDefinitions;
    private ServiceEndpointMatchConfig[] serviceEndpointMatchConfigs;
    private Object matchSettings;
    private Object configPayload;
    private MachinesIPPortConfig machinesIPPortConfig;
    private Map<String,Set<Long>> entityIdsByType;
    private AppAgentExitCallInfo appAgentExitCallInfo;
    private MemoryConfigurationInfo memoryConfigurationInfo;
    private AppAgentOperationInfo appAgentOperationInfo;
    private CacheConfigurationInfo cacheConfigurationInfo;
    private NodeProperties nodeProperties;
    private IConfigurationChannel agentIdentity;

    /**
     * Builds an outgoing request for a host, port and url. The logger comes first here but last in
     * the BaseRequest call.
     */
    public RestRequest(AgentLogger logger, String host, int port, String url) {
        super(host, port, url, logger);
    }

    /**
     * Builds the request from a MetricBatch and may throw ControllerException, which the caller
     * must handle.
     */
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
        // An absent attribute gives false. Otherwise only the text true, in any letter case, gives
        // true, so TRUE yields true while yes or 1 yields false.
        String v = getAttribute("");
        return v == null ? false : Boolean.parseBoolean(v);
    }

    public long getResetTime() {
        String v = getAttribute("");
        // An absent attribute gives 0 and the text 42 gives 42L. Text that is not a decimal long,
        // such as 4.2 or an empty value, throws NumberFormatException, which is not caught here.
        return v == null ? 0L : Long.parseLong(v);
    }

    public void setResetTime(long resetTime) {
        // String.valueOf writes the number in decimal, so -1 is stored as the text -1, and
        // Long.parseLong turns it back into -1.
        setAttribute("", String.valueOf(resetTime));
    }

    public void setServerNames(String[] serverNames) {
        // Adds one element per name in array order, with text only and no attributes. A null array
        // throws NullPointerException before anything is added, and an empty array adds nothing.
        for (String name : serverNames) {
            addElement("", Collections.<String, String>emptyMap(), name);
        }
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
        // Same parsing as getResetTime: absent gives 0, and non-numeric text throws
        // NumberFormatException.
        String v = getAttribute("");
        return v == null ? 0L : Long.parseLong(v);
    }

    public void setRemoteConfigTimestamp(long remoteConfigTimestamp) {
        setAttribute("", String.valueOf(remoteConfigTimestamp));
    }

    public boolean isResetRequested() {
        // Same rule as isReset: an absent attribute or any text but true gives false.
        String v = getAttribute("");
        return v == null ? false : Boolean.parseBoolean(v);
    }

    public void setXmlTimestamp(long xmlTimestamp) {
        // Each timestamp setter from here on writes its long as decimal text without checking it,
        // so 0 or a negative number is sent as given.
        setAttribute("", String.valueOf(xmlTimestamp));
    }

    public void setBtConfigTimestamp(long btConfigTimestamp) {
        setAttribute("", String.valueOf(btConfigTimestamp));
    }

    public void setBtConfigOverrideTimestamp(long btConfigOverrideTimestamp) {
        setAttribute("", String.valueOf(btConfigOverrideTimestamp));
    }

    public void setDataGathererTimestamp(long dataGathererTimestamp) {
        setAttribute("", String.valueOf(dataGathererTimestamp));
    }

    public void setInfoPointTimestamp(long infoPointTimestamp) {
        setAttribute("", String.valueOf(infoPointTimestamp));
    }

    public void setCustomExitPointTimestamp(long customExitPointTimestamp) {
        setAttribute("", String.valueOf(customExitPointTimestamp));
    }

    public void setChangeTimestamp1(long changeTimestamp1) {
        setAttribute("", String.valueOf(changeTimestamp1));
    }

    public long getServiceEndpointTimestamp() {
        // An absent attribute gives 0, so a caller cannot tell an unset timestamp from one set to
        // 0.
        String v = getAttribute("");
        return v == null ? 0L : Long.parseLong(v);
    }

    public void setServiceEndpointTimestamp(long serviceEndpointTimestamp) {
        setAttribute("", String.valueOf(serviceEndpointTimestamp));
    }

    public void setChangeTimestamp2(long changeTimestamp2) {
        setAttribute("", String.valueOf(changeTimestamp2));
    }

    public void setChangeTimestamp3(long changeTimestamp3) {
        setAttribute("", String.valueOf(changeTimestamp3));
    }

    public long getCollectionTimestamp() {
        // Absent gives 0 and 12 gives 12L, while a value with a decimal point throws
        // NumberFormatException.
        String v = getAttribute("");
        return v == null ? 0L : Long.parseLong(v);
    }

    public void setCollectionTimestamp(long collectionTimestamp) {
        setAttribute("", String.valueOf(collectionTimestamp));
    }

    public long getLogAnalyticsTimestamp() {
        // An absent attribute reads as 0, the same as an explicit 0.
        String v = getAttribute("");
        return v == null ? 0L : Long.parseLong(v);
    }

    public void setLogAnalyticsTimestamp(long logAnalyticsTimestamp) {
        setAttribute("", String.valueOf(logAnalyticsTimestamp));
    }

    public String getTransactionConfigXml() {
        // Returns the attribute text as it is, null when absent, and nothing here parses it.
        return getAttribute("");
    }

    public Set getConfigChangeSet() {
        return configChangeSet;
    }

    public LatestConfigChangeInfo getConfigChangeInfo1() {
        return configChangeInfo1;
    }

    public long getConfigChangeTimestamp1() {
        // An absent attribute gives 0. A value beyond the long range, such as 9223372036854775808,
        // throws NumberFormatException rather than wrapping.
        String v = getAttribute("");
        return v == null ? 0L : Long.parseLong(v);
    }

    public LatestConfigChangeInfo getConfigChangeInfo2() {
        return configChangeInfo2;
    }

    public long getConfigChangeTimestamp2() {
        // Same parsing as getConfigChangeTimestamp1, with absent giving 0.
        String v = getAttribute("");
        return v == null ? 0L : Long.parseLong(v);
    }

    public LatestConfigChangeInfo getConfigChangeInfo3() {
        return configChangeInfo3;
    }

    public long getConfigChangeTimestamp3() {
        String v = getAttribute("");
        return v == null ? 0L : Long.parseLong(v);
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

    public AsyncTransactionConfigs getAsyncTransactionConfigs() {
        return asyncTransactionConfigs;
    }

    public BTRequestThresholds getMonitoringConfig() {
        return monitoringConfig;
    }

    public int getMonitoringState() {
        String v = getAttribute("");
        // Parsed as an int, not a long: absent gives 0 and 3 gives 3. Anything above 2147483647,
        // or non-numeric text, throws NumberFormatException.
        return v == null ? 0 : Integer.parseInt(v);
    }

    public ServiceEndpointDefinition[] getServiceEndpointDefinitions() {
        return serviceEndpointDefinitions;
    }

    public ServiceEndpointMatchConfig[] getServiceEndpointMatchConfigs() {
        return serviceEndpointMatchConfigs;
    }

    public String getRemoteConfigXml() {
        // Returns the raw attribute text, possibly null; unlike the numeric readers it has no
        // default.
        return getAttribute("");
    }

    public Object getMatchSettings() {
        return matchSettings;
    }

    public boolean isForceRefresh() {
        // An absent attribute gives false, like the other flag readers.
        String v = getAttribute("");
        return v == null ? false : Boolean.parseBoolean(v);
    }

    public void setLastModificationTimestamp(long lastModificationTimestamp) {
        setAttribute("", String.valueOf(lastModificationTimestamp));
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
        // An absent attribute or any text other than true gives false.
        String v = getAttribute("");
        return v == null ? false : Boolean.parseBoolean(v);
    }

    public void setTimestamp(long timestamp) {
        // Writes the long as decimal text, so 5 becomes the text 5.
        setAttribute("", String.valueOf(timestamp));
    }

    public AppAgentExitCallInfo getAppAgentExitCallInfo() {
        return appAgentExitCallInfo;
    }

    public boolean isScheduleChanged() {
        // An absent attribute gives false; only the text true, in any case, gives true.
        String v = getAttribute("");
        return v == null ? false : Boolean.parseBoolean(v);
    }

    public void setCacheConfigTimestamp(long cacheConfigTimestamp) {
        setAttribute("", String.valueOf(cacheConfigTimestamp));
    }

    public void setMemoryConfigTimestamp(long memoryConfigTimestamp) {
        setAttribute("", String.valueOf(memoryConfigTimestamp));
    }

    public MemoryConfigurationInfo getMemoryConfigurationInfo() {
        return memoryConfigurationInfo;
    }

    public AppAgentOperationInfo getAppAgentOperationInfo() {
        return appAgentOperationInfo;
    }

    public void setAppAgentOperationInfo(AppAgentOperationInfo appAgentOperationInfo) {
        // Replaces the held reference. Passing null clears it, and getAppAgentOperationInfo then
        // returns null.
        this.appAgentOperationInfo = appAgentOperationInfo;
    }

    public CacheConfigurationInfo getCacheConfigurationInfo() {
        return cacheConfigurationInfo;
    }

    public NodeProperties getNodeProperties() {
        return nodeProperties;
    }

    public void setNodeProperties(NodeProperties nodeProperties) {
        // Replaces the held reference, and getNodeProperties returns whatever was passed last,
        // null included.
        this.nodeProperties = nodeProperties;
    }

    public void setAgentIdentity(IConfigurationChannel agentIdentity) {
        // Stores the reference only, without turning it into an attribute or element.
        this.agentIdentity = agentIdentity;
    }

}
