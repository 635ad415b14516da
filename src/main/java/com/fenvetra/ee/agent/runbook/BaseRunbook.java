/*
 * Template for operations the controller requests. execute turns the operation's name-value
 * properties into a map and asks the subclass's createRunbook for a result. It then sends one
 * agent event, with severity INFO on success and ERROR on failure, the result's outputs as its
 * data, and the operation name plus "succeeded" or "failed" as its message. Subclasses supply
 * logging, event sending and the clock.
 */
package com.fenvetra.ee.agent.runbook;

import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.controller.api.dto.AppAgentOperation;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.events.AgentEventData;

import java.util.Map;

/**
 * Runs an operation the controller asks the agent for and reports its outcome as an event.
 */
public abstract class BaseRunbook {

    protected final RunbookContext context;

    protected BaseRunbook(RunbookContext context) {
        this.context = context;
    }

    protected abstract RunbookResult createRunbook(String name, Map<String, String> params, AppAgentOperation operation);

    protected abstract void logError(String message);

    protected abstract void sendEvent(AgentEventData data);

    protected abstract long getCurrentTime();

    /**
     * @return the parameter, or null (and an error logged) when it is missing
     */
    protected String getParam(String key, Map<String, String> params) {
        String value = params.get(key);
        // An empty value counts as missing, the same as an absent key.
        if (value == null || value.length() == 0) {
            logError("Missing parameter " + key);
            return null;
        }
        return value;
    }

    public RunbookResult execute(AppAgentOperation operation) {
        String name = operation.getOperationName();
        Map<String, String> params = NameValuePair.convertNameValuePairsToMap(operation.getProperties());
        // createRunbook must return a result; a null one fails at isSuccess below.
        RunbookResult result = createRunbook(name, params, operation);
        NotificationSeverity severity = result.isSuccess() ? NotificationSeverity.INFO : NotificationSeverity.ERROR;
        sendEvent(new AgentEventData(getCurrentTime(), severity, EventType.AGENT_EVENT, result.getOutputs(),
                name + (result.isSuccess() ? " succeeded" : " failed")));
        return result;
    }
}
