package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.ReregisterNodeTicket;
import com.fenvetra.ee.rest.ControllerException;
import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.ee.util.spi.MetricBatch;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Registers a node with the controller: the node's names and environment go as attributes and elements; the
 * answer gives the ids the controller assigned.
 */
public class RegistrationMessage extends BaseRequest {
    private MachinesIPPortConfig machinesIPPortConfig;

    public RegistrationMessage(String host, int port, String url, AgentLogger logger) {
        super(host, port, url, logger);
    }

    public RegistrationMessage(MetricBatch response, AgentLogger logger) throws ControllerException {
        super(response, logger);
    }

    private void addPairs(String elementName, NameValuePair[] pairs) {
        if (pairs != null) {
            for (NameValuePair p : pairs) {
                Map<String, String> m = new HashMap<String, String>();
                m.put("name", p.getName());
                m.put("value", p.getValue());
                addElement(elementName, m);
            }
        }
    }

    public void setHostAndLocalId(String hostName, String localId) {
        setAttribute("hostName", hostName);
        setAttribute("localId", localId);
    }

    /** Asks the controller for a full registration rather than a refresh. */
    public void markFullRegistration() {
        setAttribute("fullRegistration", "true");
    }

    public void setReregisterNodeTicket(ReregisterNodeTicket ticket) {
        if (ticket != null) {
            setAttribute("newApplicationName", ticket.getNewApplicationName());
            setAttribute("newComponentName", ticket.getNewComponentName());
            setAttribute("newNodeName", ticket.getNewNodeName());
        }
    }

    public void setIpPortComponentName(String name) {
        setAttribute("ipPortComponentName", name);
    }

    public void setDefaultNodeName(String name) {
        setAttribute("defaultNodeName", name);
    }

    public void setNodeNameFixed(boolean fixed) {
        setAttribute("nodeNameFixed", String.valueOf(fixed));
    }

    public void setApplicationName(String name) {
        setAttribute("applicationName", name);
    }

    public void setTierName(String name) {
        setAttribute("tierName", name);
    }

    public void setNodeName(String name) {
        setAttribute("nodeName", name);
    }

    public void setUniqueNodeName(String name) {
        setAttribute("uniqueNodeName", name);
    }

    public void setNodeAttributes(Map<String, String> nodeAttributes) {
        if (nodeAttributes != null) {
            addPairs("nodeAttribute", NameValuePair.convertMap(nodeAttributes));
        }
    }

    public void setMetaInfo(NameValuePair[] metaInfo) {
        addPairs("metaInfo", metaInfo);
    }

    public void setSystemProperties(NameValuePair[] systemProperties) {
        addPairs("systemProperty", systemProperties);
    }

    public void setEnvironmentVariables(NameValuePair[] environmentVariables) {
        addPairs("environmentVariable", environmentVariables);
    }

    public void setInputArguments(String[] inputArguments) {
        if (inputArguments != null) {
            for (String argument : inputArguments) {
                addElement("inputArgument", Collections.<String, String>emptyMap(), argument);
            }
        }
    }

    public boolean hasChangedValues() {
        return Boolean.parseBoolean(getAttribute("valueChanges"));
    }

    public boolean isRegistered() {
        return Boolean.parseBoolean(getAttribute("registered"));
    }

    public long getNodeId() {
        String id = getAttribute("nodeId");
        return id == null ? 0L : Long.parseLong(id);
    }

    public String getComponentId() {
        return getAttribute("componentId");
    }

    public String getMachineId() {
        return getAttribute("machineId");
    }

    public String getApplicationId() {
        return getAttribute("applicationId");
    }

    public String getServerId() {
        return getAttribute("serverId");
    }

    public String getAccountKeyJava() {
        return getAttribute("accountKeyJava");
    }

    public String getAccountGuid() {
        return getAttribute("accountGuid");
    }

    public String getControllerGuid() {
        return getAttribute("controllerGuid");
    }

    public boolean isSupportCrossAppCorrelation() {
        return Boolean.parseBoolean(getAttribute("supportCrossAppCorrelation"));
    }

    public String getVendorId() {
        return getAttribute("vendorId");
    }

    public MachinesIPPortConfig getMachinesIPPortConfig() {
        return machinesIPPortConfig;
    }
}
