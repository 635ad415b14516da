package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.ReregisterNodeTicket;
import com.fenvetra.ee.rest.ControllerException;
import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.ee.util.spi.MetricBatch;
import java.util.Map;

public class RegistrationMessage extends BaseRequest {
    private ReregisterNodeTicket reregisterNodeTicket;
    private String ipPortComponentName;
    private String defaultNodeName;
    private boolean nodeNameFixed;
    private String applicationName;
    private String tierName;
    private String nodeName;
    private String uniqueNodeName;
    private NameValuePair[] metaInfo;
    private boolean registered;
    private long nodeId;
    private String componentId;
    private String machineId;
    private String applicationId;
    private String serverId;
    private String accountKeyJava;
    private String accountGuid;
    private String controllerGuid;
    private boolean supportCrossAppCorrelation;
    private String vendorId;
    private MachinesIPPortConfig machinesIPPortConfig;
    private String[] inputArguments;
    private NameValuePair[] systemProperties;
    private NameValuePair[] environmentVariables;
    private Map<String,String> nodeAttributes;

    public RegistrationMessage(String host, int port, String url, AgentLogger logger) {
        super(host, port, url, logger);
    }

    public RegistrationMessage(MetricBatch response, AgentLogger logger) throws ControllerException {
        super(response, logger);
    }

    public void setReregisterNodeTicket(ReregisterNodeTicket reregisterNodeTicket) {
        this.reregisterNodeTicket = reregisterNodeTicket;
    }

    public void setIpPortComponentName(String ipPortComponentName) {
        this.ipPortComponentName = ipPortComponentName;
    }

    public void setDefaultNodeName(String defaultNodeName) {
        this.defaultNodeName = defaultNodeName;
    }

    public void setNodeNameFixed(boolean nodeNameFixed) {
        this.nodeNameFixed = nodeNameFixed;
    }

    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    public void setTierName(String tierName) {
        this.tierName = tierName;
    }

    public void setNodeName(String nodeName) {
        this.nodeName = nodeName;
    }

    public void setUniqueNodeName(String uniqueNodeName) {
        this.uniqueNodeName = uniqueNodeName;
    }

    public void setMetaInfo(NameValuePair[] metaInfo) {
        this.metaInfo = metaInfo;
    }

    public boolean isRegistered() {
        return registered;
    }

    public long getNodeId() {
        return nodeId;
    }

    public String getComponentId() {
        return componentId;
    }

    public String getMachineId() {
        return machineId;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public String getServerId() {
        return serverId;
    }

    public String getAccountKeyJava() {
        return accountKeyJava;
    }

    public String getAccountGuid() {
        return accountGuid;
    }

    public String getControllerGuid() {
        return controllerGuid;
    }

    public boolean isSupportCrossAppCorrelation() {
        return supportCrossAppCorrelation;
    }

    public String getVendorId() {
        return vendorId;
    }

    public MachinesIPPortConfig getMachinesIPPortConfig() {
        return machinesIPPortConfig;
    }

    public void setInputArguments(String[] inputArguments) {
        this.inputArguments = inputArguments;
    }

    public void setSystemProperties(NameValuePair[] systemProperties) {
        this.systemProperties = systemProperties;
    }

    public void setEnvironmentVariables(NameValuePair[] environmentVariables) {
        this.environmentVariables = environmentVariables;
    }

    public void setNodeAttributes(Map<String,String> nodeAttributes) {
        this.nodeAttributes = nodeAttributes;
    }

    public void setHostAndLocalId(String hostName, String localId) {
        setAttribute("hostName", hostName);
        setAttribute("localId", localId);
    }

    /** Asks the controller for a full registration rather than a refresh. */
    public void markFullRegistration() {
        setAttribute("fullRegistration", "true");
    }

    public boolean hasChangedValues() {
        return Boolean.parseBoolean(getAttribute("valueChanges"));
    }
}
