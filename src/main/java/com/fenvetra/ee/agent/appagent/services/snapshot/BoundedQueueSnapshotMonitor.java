/*
 * Turns snapshot collection off and on according to how full a bounded queue is, as a safety
 * service built on AbstractSafetyConfigService. When a queue reports itself low and its size has
 * reached 80 percent of its maximum, the shared SnapshotService is disabled. When capacity becomes
 * available again, the service is re-enabled. The logger built in the static block is what
 * buildServiceName returns, and it gates every debug message the callbacks write.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.agentdiagnostics.safety.AbstractSafetyConfigService;
import com.fenvetra.ee.agent.commonservices.CommonServices;
import com.fenvetra.ee.util.collections.bounded.BoundedQueue;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.util.org.apache.log4j.Logger;

public class BoundedQueueSnapshotMonitor extends AbstractSafetyConfigService
{

    private static final String description;
    private static final String groupName;
    private static final Logger logger;
    /**
     * The same 0.8 ratio appears as a literal in onQueueLow, so a change to one has to be made to
     * the other.
     */
    private static final double THRESHOLD = 0.8;
    private final String name;
    private SnapshotService controller;
    private static final String STRINGS[];

    static
    {
        String arr[] = new String[2];
        groupName = decode(toXorChars(""));
        description = decode(toXorChars(""));
        arr[0] = decode(toXorChars(""));
        arr[1] = decode(toXorChars(""));
        STRINGS = arr;
        logger = Logger.getLogger(decode(toXorChars("")));
    }

    /**
     * Returns the class-wide logger rather than a name; both callbacks use it to check for and
     * write debug output.
     */
    protected Logger buildServiceName()
    {
        return logger;
    }

    /**
     * Passes the shared description and group name to the safety base class, and keeps the name
     * for the debug message written when collection is disabled.
     */
    public BoundedQueueSnapshotMonitor(String s, Scheduler sch, CommonServices commonService, IConfigManager configManager, SnapshotService snapshotController)
    {
        super(commonService, sch, configManager, description, groupName);
        name = s;
        controller = snapshotController;
    }

    protected void onCapacityAvailable(BoundedQueue queue)
    {
        // Re-enables collection whenever capacity is reported, without checking the queue's size.
        controller.setEnabled(true);
        if (buildServiceName().isDebugEnabled())
        {
            buildServiceName().debug(STRINGS[1]);
        }
    }

    protected void onQueueLow(BoundedQueue queue)
    {
        // Example: with a maximum size of 1000 the limit is 800.0, so a size of 800 disables
        // collection while 799 leaves it as it is; the int size is widened to double for the
        // comparison.
        if (queue.size() >= queue.getBounds().getMaxSize() * 0.8)
        {
            if (buildServiceName().isDebugEnabled())
            {
                buildServiceName().debug((new StringBuilder()).append(name).append(STRINGS[0]).toString());
            }
            controller.setEnabled(false);
        }
    }

    private static char[] toXorChars(String str)
    {
        char s[] = str.toCharArray();
        if (s.length == 1)
        {
            s[0] = (char)(s[0] ^ 47);
        }
        return s;
    }

    // Decodes an encoded string literal with a repeating five-value XOR key.
    private static String decode(char s[])
    {
        for (int i = 0; i < s.length; i++)
        {
            int key;
            switch (i % 5)
            {
            case 0:
                key = 1;
                break;

            case 1:
                key = 1;
                break;

            case 2:
                key = 9;
                break;

            case 3:
                key = 75;
                break;

            default:
                key = 47;
                break;
            }
            s[i] = (char)(s[i] ^ key);
        }
        return (new String(s)).intern();
    }

}
