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

  protected static void reportFailure(AppAgentOperation paramAppAgentOperation, Map<String, String> paramMap, Throwable paramThrowable, AgentContext paramAgentContext)
  {
    String str = strings[0];
    sendEvent(strings[0], paramThrowable, paramAppAgentOperation, paramMap, paramAgentContext);
  }

  protected static void reportInfo(AppAgentOperation paramAppAgentOperation, Map<String, String> paramMap, AgentContext paramAgentContext)
  {
    String str = strings[1];
    sendEvent(strings[1], null, paramAppAgentOperation, paramMap, paramAgentContext);
  }

  protected static void reportWarning(AppAgentOperation paramAppAgentOperation, Map<String, String> paramMap, AgentContext paramAgentContext)
  {
    String str = strings[7];
    sendEvent(strings[7], null, paramAppAgentOperation, paramMap, paramAgentContext);
  }

  protected static void sendEvent(String paramString, Throwable paramThrowable, AppAgentOperation paramAppAgentOperation, Map<String, String> paramMap, AgentContext paramAgentContext)
  {
    String str = null;
    if (paramMap != null) {
      str = (String)paramMap.get(strings[2]);
    }
    sendThreadDumpEvent(paramString, paramThrowable, paramAppAgentOperation.getActionGUID(), paramAppAgentOperation.getEventGUID(), paramAppAgentOperation.getRsdGUID(), paramAppAgentOperation.getId(), str, paramAgentContext);
  }

  protected static void sendThreadDumpEvent(String paramString1, Throwable paramThrowable, String paramString2, String paramString3, String paramString4, long paramLong, String paramString5, AgentContext paramAgentContext)
  {
    boolean bool = RuntimeFlags.controlFlag;
    if (paramThrowable != null) {
      logger.warn(paramString1, paramThrowable);
   	  if (bool) {
   		  RuntimeFlags.toggleState = (!RuntimeFlags.toggleState);
   		  logger.warn(paramString1);
      }
    }
    else {
      logger.warn(paramString1);
    }

    AgentEventData localAgentEventData = new AgentEventData();
    localAgentEventData.setTimestamp(AgentIdentity.currentTimestamp());
    localAgentEventData.setNotificationSeverity(NotificationSeverity.ERROR);
    localAgentEventData.setType(EventType.THREAD_DUMP_ACTION_FAILED);
    localAgentEventData.setSummary(paramString1);

    Long localLong = Long.valueOf(paramAgentContext.getKernel().getConfigManager().getIConfigChannel().getNodeID());
    EntityDefinition localEntityDefinition = new EntityDefinition();
    localEntityDefinition.setEntityType(EntityType.APPLICATION_COMPONENT_NODE);
    localEntityDefinition.setEntityId(localLong.longValue());

    localAgentEventData.setTriggeredEntity(localEntityDefinition);
    addCorrelation(localAgentEventData, paramString2, EventCorrelationType.ACTION_EXECUTION_GUID);
    addCorrelation(localAgentEventData, String.valueOf(paramLong), EventCorrelationType.OPERATION_ID);
    addCorrelation(localAgentEventData, String.valueOf(localLong), EventCorrelationType.NODE_ID);
    addCorrelation(localAgentEventData, paramString3, EventCorrelationType.PARENT_EVENT_ID);
    addCorrelation(localAgentEventData, paramString4, EventCorrelationType.PARENT_RSD_ID);
    addCorrelation(localAgentEventData, paramString5, EventCorrelationType.INCIDENT_ID);

    Map<String, String> localMap = new HashMap<String, String>();
    putIfNotNull(localMap, strings[3], String.valueOf(paramLong));
    putIfNotNull(localMap, strings[6], paramString2);
    putIfNotNull(localMap, strings[5], paramString3);
    putIfNotNull(localMap, strings[4], paramString4);
    putIfNotNull(localMap, strings[2], paramString5);

    EventBus localEventBus = AgentConfiguration.getInstance();

    AgentEventDispatcher localAgentEventDispatcher = new AgentEventDispatcher(localAgentEventData, paramAgentContext, localEventBus);
    localAgentEventDispatcher.dispatch();
  }

  private static void putIfNotNull(Map<String, String> paramMap, String paramString1, String paramString2)
  {
    if (paramString1 != null) paramMap.put(paramString1, paramString2);
  }

  private static void addCorrelation(AgentEventData paramAgentEventData, String paramString, EventCorrelationType paramEventCorrelationType)
  {
    if (paramString != null) paramAgentEventData.addCorrelationID(paramString, paramEventCorrelationType);
  }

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

  private static char[] toScrambledChars(String paramString)
  {
     char[] arrayOfChar = paramString.toCharArray();
     if (arrayOfChar.length == 1) {
       arrayOfChar[0] = (char)(arrayOfChar[0] ^ 0x44);
     }
     return arrayOfChar;
   }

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
