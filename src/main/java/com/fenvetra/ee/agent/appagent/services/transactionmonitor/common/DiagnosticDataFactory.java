/*
 * Static helpers that build ApplicationDiagnosticData; the richer overloads start from the
 * four-field one, then set properties, or related entities and payload.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.controller.api.constants.ApplicationDiagnosticDataType;
import com.fenvetra.ee.controller.api.dto.ApplicationDiagnosticData;
import com.fenvetra.ee.controller.api.dto.EntityDefinition;

import java.util.Map;

/**
 * Makes the diagnostic data the agent registers with the controller.
 */
public final class DiagnosticDataFactory {

    private DiagnosticDataFactory() {
    }

    public static ApplicationDiagnosticData create(String key, String name, String summary, ApplicationDiagnosticDataType type) {
        // Arguments go straight to the constructor without checks, so nulls pass through.
        return new ApplicationDiagnosticData(key, name, summary, type);
    }

    public static ApplicationDiagnosticData create(String key, String name, String summary, ApplicationDiagnosticDataType type,
                                                   Map<String, String> properties) {
        // Builds the base data first, then sets the properties map as given, even when it is null.
        ApplicationDiagnosticData data = create(key, name, summary, type);
        data.setProperties(properties);
        return data;
    }

    /** Data tied to the entities given, with a serialized content. */
    public static ApplicationDiagnosticData create(String key, String name, String summary, ApplicationDiagnosticDataType type,
                                                   EntityDefinition[] relatedEntities, String payload) {
        // Builds the same base data, then sets related entities and payload in that order.
        ApplicationDiagnosticData data = create(key, name, summary, type);
        data.setRelatedEntities(relatedEntities);
        data.setPayload(payload);
        return data;
    }
}
