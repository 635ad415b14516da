/*
 * Registration answers are read back through attribute getters. Booleans go through
 * Boolean.parseBoolean, so an absent attribute reads as false; the node id goes through
 * Long.parseLong, with 0 when absent; the other ids and keys come back as raw text or null. Single
 * outgoing values go through setAttribute, while pairs and input arguments each become one element
 * through addElement. Null inputs to the list setters and the ticket setter are skipped.
 */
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

    /**
     * Shared by the node-attribute, meta-info, system-property and environment setters. Each pair
     * becomes one element named elementName, with an attribute map taken from the pair's name and
     * value, and a null array adds nothing.
     */
    private void addPairs(String elementName, NameValuePair[] pairs) {
        if (pairs != null) {
            for (NameValuePair p : pairs) {
                // A new map is built for each pair, so no two elements share one map object.
                Map<String, String> m = new HashMap<String, String>();
                m.put("", p.getName());
                m.put("", p.getValue());
                addElement(elementName, m);
            }
        }
    }

    public void setHostAndLocalId(String hostName, String localId) {
        setAttribute("", hostName);
        setAttribute("", localId);
    }

    /** Asks the controller for a full registration rather than a refresh. */
    public void markFullRegistration() {
        setAttribute("", "true");
    }

    public void setReregisterNodeTicket(ReregisterNodeTicket ticket) {
        // A null ticket leaves the message unchanged.
        if (ticket != null) {
            setAttribute("", ticket.getNewApplicationName());
            setAttribute("", ticket.getNewComponentName());
            setAttribute("", ticket.getNewNodeName());
        }
    }

    public void setIpPortComponentName(String name) {
        setAttribute("", name);
    }

    public void setDefaultNodeName(String name) {
        setAttribute("", name);
    }

    public void setNodeNameFixed(boolean fixed) {
        setAttribute("", String.valueOf(fixed));
    }

    public void setApplicationName(String name) {
        setAttribute("", name);
    }

    public void setTierName(String name) {
        setAttribute("", name);
    }

    public void setNodeName(String name) {
        setAttribute("", name);
    }

    public void setUniqueNodeName(String name) {
        setAttribute("", name);
    }

    public void setNodeAttributes(Map<String, String> nodeAttributes) {
        // Checked here so that convertMap is never called with null. A null map adds no elements.
        if (nodeAttributes != null) {
            addPairs("", NameValuePair.convertMap(nodeAttributes));
        }
    }

    public void setMetaInfo(NameValuePair[] metaInfo) {
        addPairs("", metaInfo);
    }

    public void setSystemProperties(NameValuePair[] systemProperties) {
        addPairs("", systemProperties);
    }

    public void setEnvironmentVariables(NameValuePair[] environmentVariables) {
        addPairs("", environmentVariables);
    }

    public void setInputArguments(String[] inputArguments) {
        if (inputArguments != null) {
            // Each argument becomes the text of an element with no attributes, in array order. A
            // null or empty array adds nothing.
            for (String argument : inputArguments) {
                addElement("", Collections.<String, String>emptyMap(), argument);
            }
        }
    }

    public boolean hasChangedValues() {
        // An absent attribute gives false, as does any text other than true in any letter case.
        return Boolean.parseBoolean(getAttribute(""));
    }

    public boolean isRegistered() {
        return Boolean.parseBoolean(getAttribute(""));
    }

    public long getNodeId() {
        String id = getAttribute("");
        // An absent attribute gives 0 and the text 15 gives 15. Non-numeric text throws
        // NumberFormatException to the caller.
        return id == null ? 0L : Long.parseLong(id);
    }

    public String getComponentId() {
        // From here down, ids and keys are returned as raw text with no parsing, and null when
        // absent.
        return getAttribute("");
    }

    public String getMachineId() {
        return getAttribute("");
    }

    public String getApplicationId() {
        return getAttribute("");
    }

    public String getServerId() {
        return getAttribute("");
    }

    public String getAccountKeyJava() {
        return getAttribute("");
    }

    public String getAccountGuid() {
        return getAttribute("");
    }

    public String getControllerGuid() {
        return getAttribute("");
    }

    public boolean isSupportCrossAppCorrelation() {
        return Boolean.parseBoolean(getAttribute(""));
    }

    public String getVendorId() {
        return getAttribute("");
    }

    public MachinesIPPortConfig getMachinesIPPortConfig() {
        return machinesIPPortConfig;
    }
}
