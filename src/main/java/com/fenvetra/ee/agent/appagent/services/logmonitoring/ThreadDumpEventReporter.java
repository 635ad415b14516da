/*
 * Reports a thread-dump operation outcome by logging a message and dispatching an agent event of
 * type THREAD_DUMP_ACTION_FAILED with ERROR severity. The failure, info and warning methods differ
 * only in the fixed message they pass and whether they pass a throwable. They pass it to
 * sendEvent, which reads the GUIDs and id from the operation and an optional incident id from the
 * parameter map. sendThreadDumpEvent then builds the event around the agent's node, attaches each
 * non-null correlation id, and dispatches it through an AgentEventDispatcher using
 * AgentConfiguration's instance as the event bus.
 */
package com.fenvetra.ee.agent.appagent.services.logmonitoring;

import com.fenvetra.ee.agent.appagent.kernel.AgentEventDispatcher;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentContext;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.util.RuntimeFlags;
import com.fenvetra.ee.controller.api.constants.EntityType;
import com.fenvetra.ee.controller.api.constants.EventCorrelationType;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.controller.api.dto.AppAgentOperation;
import com.fenvetra.ee.controller.api.dto.EntityDefinition;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.util.AgentIdentity;
import com.fenvetra.ee.util.spi.EventBus;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.HashMap;
import java.util.Map;

public final class ThreadDumpEventReporter
{
  private static final Logger logger = Logger.getLogger(decode(toScrambledChars(
		""
		)));

  /**
   * The throwable is passed on, so the message is logged together with its stack trace.
   */
  protected static void reportFailure(AppAgentOperation operation, Map<String, String> parameters, Throwable throwable, AgentContext agentContext)
  {
    String message = strings[0];
    sendEvent(strings[0], throwable, operation, parameters, agentContext);
  }

  /**
   * No throwable is passed, so only the message is logged.
   */
  protected static void reportInfo(AppAgentOperation operation, Map<String, String> parameters, AgentContext agentContext)
  {
    String message = strings[1];
    sendEvent(strings[1], null, operation, parameters, agentContext);
  }

  protected static void reportWarning(AppAgentOperation operation, Map<String, String> parameters, AgentContext agentContext)
  {
    String message = strings[7];
    sendEvent(strings[7], null, operation, parameters, agentContext);
  }

  /**
   * parameters may be null, which leaves the incident id null. operation must not be null, because
   * its getters are called directly.
   */
  protected static void sendEvent(String message, Throwable throwable, AppAgentOperation operation, Map<String, String> parameters, AgentContext agentContext)
  {
    String incidentId = null;
    if (parameters != null) {
      // The same key, strings[2], names the incident id in the details map.
      incidentId = (String)parameters.get(strings[2]);
    }
    sendThreadDumpEvent(message, throwable, operation.getActionGUID(), operation.getEventGUID(), operation.getRsdGUID(), operation.getId(), incidentId, agentContext);
  }

  protected static void sendThreadDumpEvent(String message, Throwable throwable, String actionGuid, String eventGuid, String rsdGuid, long operationId, String incidentId, AgentContext agentContext)
  {
    boolean controlFlag = RuntimeFlags.controlFlag;
    // With a throwable, the message is logged with its trace. If controlFlag is set, toggleState
    // is also flipped and the message is logged a second time without the trace.
    if (throwable != null) {
      logger.warn(message, throwable);
   	  if (controlFlag) {
   		  RuntimeFlags.toggleState = (!RuntimeFlags.toggleState);
   		  logger.warn(message);
      }
    }
    else {
      logger.warn(message);
    }

    AgentEventData eventData = new AgentEventData();
    eventData.setTimestamp(AgentIdentity.currentTimestamp());
    // Severity and type are the same whichever report method was called, including reportInfo and
    // reportWarning.
    eventData.setNotificationSeverity(NotificationSeverity.ERROR);
    eventData.setType(EventType.THREAD_DUMP_ACTION_FAILED);
    eventData.setSummary(message);

    // The node id comes from the config channel. It serves as both the triggering entity id and
    // the NODE_ID correlation.
    Long nodeId = Long.valueOf(agentContext.getKernel().getConfigManager().getIConfigChannel().getNodeID());
    EntityDefinition entity = new EntityDefinition();
    entity.setEntityType(EntityType.APPLICATION_COMPONENT_NODE);
    entity.setEntityId(nodeId.longValue());

    eventData.setTriggeredEntity(entity);
    // addCorrelation skips null ids. Operation id and node id always pass, since String.valueOf of
    // a number is never null; for example, operation 42 becomes "42".
    addCorrelation(eventData, actionGuid, EventCorrelationType.ACTION_EXECUTION_GUID);
    addCorrelation(eventData, String.valueOf(operationId), EventCorrelationType.OPERATION_ID);
    addCorrelation(eventData, String.valueOf(nodeId), EventCorrelationType.NODE_ID);
    addCorrelation(eventData, eventGuid, EventCorrelationType.PARENT_EVENT_ID);
    addCorrelation(eventData, rsdGuid, EventCorrelationType.PARENT_RSD_ID);
    addCorrelation(eventData, incidentId, EventCorrelationType.INCIDENT_ID);

    // The details map is filled with the operation id, GUIDs and incident id under the keys in
    // strings[2] through strings[6].
    Map<String, String> details = new HashMap<String, String>();
    putIfNotNull(details, strings[3], String.valueOf(operationId));
    putIfNotNull(details, strings[6], actionGuid);
    putIfNotNull(details, strings[5], eventGuid);
    putIfNotNull(details, strings[4], rsdGuid);
    putIfNotNull(details, strings[2], incidentId);

    // The AgentConfiguration instance is used directly as the EventBus that the dispatcher sends
    // on.
    EventBus eventBus = AgentConfiguration.getInstance();

    AgentEventDispatcher dispatcher = new AgentEventDispatcher(eventData, agentContext, eventBus);
    dispatcher.dispatch();
  }

  /**
   * Only the key is tested for null, so entries whose value is null, such as a missing GUID, are
   * still put into the map.
   */
  private static void putIfNotNull(Map<String, String> map, String key, String value)
  {
    if (key != null) map.put(key, value);
  }

  /**
   * Leaves a correlation type out of the event entirely when its id is null.
   */
  private static void addCorrelation(AgentEventData eventData, String id, EventCorrelationType correlationType)
  {
    if (id != null) eventData.addCorrelationID(id, correlationType);
  }

  /**
   * Index 0 is the failure message, 1 the info message and 7 the warning message. Index 2 is the
   * incident-id parameter key, and 3 to 6 are the detail keys.
   */
  private static final String[] strings = { decode(toScrambledChars(
		  ""
		  )),

          decode(toScrambledChars(""
    		  	)),

          decode(toScrambledChars(""
    		  	)), 
          decode(toScrambledChars(""
    		  	)), 
          decode(toScrambledChars(""
    		  	)), 
          decode(toScrambledChars(""
    		  	)), 
          decode(toScrambledChars(""
      		  	)), 
          decode(toScrambledChars(""
        		)) } ;

  /**
   * Only one-character strings get the extra XOR with 0x44.
   */
  private static char[] toScrambledChars(String paramString)
  {
     char[] arrayOfChar = paramString.toCharArray();
     if (arrayOfChar.length == 1) {
       arrayOfChar[0] = (char)(arrayOfChar[0] ^ 0x44);
     }
     return arrayOfChar;
   }

   /**
    * XORs in place with keys 125, 15, 48, 86 and 68, chosen by index mod 5, and interns the
    * result.
    */
   private static String decode(char[] paramArrayOfChar) {
     for (int i = 0; i < paramArrayOfChar.length; i++) {
       int key;
       switch (i % 5) {
       case 0:
         key = 125;
         break;
       case 1:
         key = 15;
         break;
       case 2:
         key = 48;
         break;
       case 3:
         key = 86;
         break;
       default:
         key = 68;
         break;
       }
       paramArrayOfChar[i] = (char)(paramArrayOfChar[i] ^ key);
     }
     return new String(paramArrayOfChar).intern();
   }
}
