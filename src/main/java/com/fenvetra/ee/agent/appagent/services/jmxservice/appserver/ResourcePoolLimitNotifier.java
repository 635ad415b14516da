/*
 * Turns limit flags in the shared managed-object cache into agent events. MBeanStatsCollector
 * calls notifyLimits at the end of each locked collection run. Each cached object that reports its
 * limit reached produces an ERROR event of type RESOURCE_POOL_LIMIT with a fresh GUID, published
 * through the transaction monitor's event service. Failures are logged through the collector's
 * logger and stop the pass.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver;

import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.statistics.AManagedObject;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.ManagedObjectKey;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.events.AgentEventData;

import java.util.Map;
import java.util.UUID;

/**
 * Helper class used for maintaining and notifying agent with the limits reached by Managed Beans.
 */
class ResourcePoolLimitNotifier
{
    private static final String[] strings;

    /**
     * Holds the map passed to the constructor, so later changes to the cache are seen on the next
     * pass.
     */
    private final Map<ManagedObjectKey, AManagedObject> managedObjects;

    final MBeanStatsCollector collector;

    /**
     * The raw Map is stored in a generic field without a check; entries of another type would fail
     * only when iterated.
     */
    public ResourcePoolLimitNotifier(MBeanStatsCollector collector, Map managedObjects)
    {
        this.collector = collector;
        this.managedObjects = managedObjects;
    }

    public void notifyLimits()
    {
        // An empty cache returns before the try block, so nothing is logged.
        if (managedObjects.size() == 0)
        {
            return;
        }

        try
        {
            for (ManagedObjectKey key : managedObjects.keySet())
            {
                String name = key.getName();
                AManagedObject object = managedObjects.get(key);
                // This method does not clear the flag, so an object that stays at its limit raises
                // a new event on every call.
                if (object.isLimitReached())
                {
                    String message = object.getLimitMessage(name);
                    AgentEventData ev = new AgentEventData(System.currentTimeMillis(), NotificationSeverity.ERROR,
                            EventType.RESOURCE_POOL_LIMIT,
                            null, message);
                    // A random GUID per event, so repeated events for one object are never merged.
                    ev.setGuid(UUID.randomUUID().toString());
                    TransactionMonitorService4.getInstance().getEventService().publishEvent(ev);

                    if (MBeanStatsCollector.getLogger().isDebugEnabled())
                    {
                        MBeanStatsCollector.getLogger().debug(strings[1] + message);
                    }
                }
            }
        }
        catch (Throwable t)
        {
            // One failure ends the pass, so entries after the failing one get no event until the
            // next call.
            MBeanStatsCollector.getLogger().error(strings[0], t);
        }
    }

    static
    {
        // Fills the two message fragments: index 0 is the error prefix, index 1 the debug prefix.
        String[] values = new String[2];
        String[] encoded = { "", "" };
        // XOR-decodes each obfuscated string with a repeating five-value key
        for (int entry = 0; entry < encoded.length; entry++)
        {
            char[] chars = encoded[entry].toCharArray();
            // Same position-modulo-5 XOR as MBeanStatsCollector.decode, with a different key set.
            for (int index = 0; index < chars.length; index++)
            {
                int key;
                switch (index % 5)
                {
                    case 0:
                        key = 8;
                        break;
                    case 1:
                        key = 126;
                        break;
                    case 2:
                        key = 90;
                        break;
                    case 3:
                        key = 51;
                        break;
                    default:
                        key = 15;
                        break;
                }
                chars[index] = (char) (chars[index] ^ key);
            }
            values[entry] = new String(chars).intern();
        }
        strings = values;
    }

}
