/*
 * Turns a collection memory summary into an informational object-content-summary event and
 * publishes it through the CommonServices given at construction. reportContentSummary, the
 * MemoryObserver callback, copies the summary's description, properties and details into an
 * EventPropertiesBuilder. It flattens that builder with the event mapper and wraps the resulting
 * map with the current agent time and the summary's id.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory;

import com.fenvetra.ee.agent.commonservices.CommonServices;
import com.fenvetra.ee.controller.api.constants.EventCorrelationType;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.controller.api.dto.EventPropertiesBuilder;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.events.EventMapper;
import com.fenvetra.ee.events.EventServiceLocator;
import com.fenvetra.ee.events.ObjectContentSummaryEventData;
import com.fenvetra.ee.util.AgentIdentity;
import com.fenvetra.ee.util.memory.CollectionMemoryInfo;
import com.fenvetra.ee.util.memory.MemoryObserver;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Map;

public class ObjectContentSummaryNotifier implements MemoryObserver
{
    private static final Logger log = Logger.getLogger("".intern());
    private CommonServices eventSink;
    private EventMapper eventMapper;

    public ObjectContentSummaryNotifier(CommonServices eventSink) {
        // The event mapper is fetched from the service locator once here and reused for every
        // summary reported.
        this.eventMapper = EventServiceLocator.getInstance().getEventMapper();
        this.eventSink = eventSink;
    }


    public void reportContentSummary(CollectionMemoryInfo contentSummary) {
        EventPropertiesBuilder propBuilder = new EventPropertiesBuilder();
        propBuilder.setDescription(contentSummary.getDescription());
        propBuilder.setProperties(NameValuePair.convertMap(contentSummary.getProperties()));
        propBuilder.setDetails(contentSummary.getDetails());
        // The event carries this flattened property map, not the builder, alongside the summary's
        // toString text.
        Map eventProperties = eventMapper.toPropertyMap(propBuilder);

        ObjectContentSummaryEventData odata = new ObjectContentSummaryEventData(AgentIdentity.currentTimeMillis(),
                NotificationSeverity.INFO, EventType.OBJECT_CONTENT_SUMMARY,
                eventProperties, contentSummary.toString(),
                contentSummary.getId());

        // The summary id is passed both as the event's id argument and, as a string, as an ADD_ID
        // correlation id before publishing.
        odata.addCorrelationID(String.valueOf(contentSummary.getId()), EventCorrelationType.ADD_ID);
        eventSink.publishEvent(odata);

    }
}
