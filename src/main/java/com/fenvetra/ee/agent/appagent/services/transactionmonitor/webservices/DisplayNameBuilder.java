/*
 * Builds the display name for a web service call from its WebServiceCallData. When the call has an
 * application name, the result is that name plus a dot plus the node name if one is present.
 * Otherwise it falls back to the request URI of the current transaction record, but only while
 * tracking is enabled, and returns null in every other case. The agent context is either passed in
 * or taken from TransactionMonitorService4.getAgentContext() at construction.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionRecord;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.HttpRequestData;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.string.StringUtils;

import java.util.Map;

public class DisplayNameBuilder extends ServiceNameResolver
{
    private final AgentContext monitorContext;

    public DisplayNameBuilder()
    {
        this.monitorContext = TransactionMonitorService4.getAgentContext();
    }

    public DisplayNameBuilder(AgentContext monitorContext) {
        this.monitorContext = monitorContext;
    }

    @Override
    public String resolveName(TransactionContext3 ctx, Map<String, String> properties)
    {
        // The flag is read once on entry, so the toggle at the end depends on its value when the
        // call started, not when it finishes.
        boolean flag = AgentFlags.checkFlag;
        // The context must be a WebServiceCallData; any other TransactionContext3 throws
        // ClassCastException here.
        WebServiceCallData callData = (WebServiceCallData)ctx;
        StringBuilder builder = new StringBuilder();

        String applicationName = callData.getApplicationName();
        if (StringUtils.isEmpty(applicationName)) {
            // With no application name and tracking off, no fallback is tried and the caller gets
            // null.
            if (!isTracking())
            {
                return null;
            }

            TransactionRecord data = this.monitorContext.getCurrentRecord();
            if (data != null) {
                HttpRequestData requestData = data.getRequest();
                if (requestData != null) {
                    String requestURI = requestData.getRequestUri();
                    if (requestURI != null) {
                        // The builder is still empty here, so the result is just the request URI.
                        return builder.append(requestURI).toString();
                    }
                }
            }

            return null;
        }

        // The dot is appended before the node name is checked, so application "Orders" with an
        // empty node name gives "Orders.".
        builder.append(applicationName).append(".");
        String nodeName = callData.getNodeName();

        if (!StringUtils.isEmpty(nodeName)) {
            builder.append(nodeName);
        }

        String returnedString = builder.toString();
        // The toggle happens only on the application-name path; the early returns above skip it.
        if (flag)
            AgentFlags.toggleFlag = !AgentFlags.toggleFlag;

        return returnedString;
    }

    public boolean isTracking()
    {
        return this.monitorContext.isTrackingEnabled();
    }
}
