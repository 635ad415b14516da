/*
 * Keeps the controller's custom logger definition for a binding, and shows it as the definition's
 * text.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

import com.fenvetra.ee.controller.api.dto.CustomLoggerDefinition;

/** What the binding of a configured logger method keeps of its definition. */
public class CustomLoggerDataGatherer
{
    private final CustomLoggerDefinition definition;

    public CustomLoggerDataGatherer(CustomLoggerDefinition definition)
    {
        this.definition = definition;
    }

    @Override
    public String toString()
    {
        // String.valueOf turns a null definition text into the word null instead of throwing.
        return String.valueOf(definition.getDefinition());
    }
}
