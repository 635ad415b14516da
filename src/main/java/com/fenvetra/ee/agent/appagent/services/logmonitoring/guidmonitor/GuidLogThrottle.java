package com.fenvetra.ee.agent.appagent.services.logmonitoring.guidmonitor;

import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Passes GUIDs to the enter and exit hooks. Failed invocations are counted per hook; once a hook has failed
 * more than {@link GuidMonitorConstants#MAX_HITS} times a single message is logged and the hook is no longer
 * invoked until {@link #reset()}.
 */
public class GuidLogThrottle {
    private final static GuidLogThrottle
            INSTANCE = new GuidLogThrottle();

    private final static Logger LOG = Logger.getLogger(decodeXorString(toXorChars("")));

    private final ConfigGate primarySpec = GuidMonitorConstants.ENTER_HOOK;
    private final ConfigGate secondarySpec = GuidMonitorConstants.EXIT_HOOK;
    private final AtomicInteger primaryCount = new AtomicInteger(0);
    private final AtomicInteger secondaryCount = new AtomicInteger(0);
    private boolean primaryTripped = false;
    private boolean secondaryTripped = false;

    private static final String[] MESSAGES = new String[]{
            decodeXorString(toXorChars("")),
            decodeXorString(toXorChars("")),
            decodeXorString(toXorChars(""))
    };

    private GuidLogThrottle() {
    }

    /**
     * Invoke the enter and exit hooks with the formatted GUID, counting failed invocations.
     */
    public void recordGuid(String thisGuid) {

        //count a failed invocation and stop calling the hook once the maximum is exceeded
        if (!primaryTripped && !ReflectiveInvoker.tryInvoke(primarySpec, String.format(GuidMonitorConstants.GUID_PREFIX, thisGuid))) {
            if (primaryCount.incrementAndGet() > GuidMonitorConstants.MAX_HITS) {
                LOG.info(MESSAGES[0] + primaryCount + MESSAGES[1]);
                primaryTripped = true;
            }
        }
        if (!secondaryTripped && !ReflectiveInvoker.tryInvoke(secondarySpec, String.format(GuidMonitorConstants.GUID_PREFIX, thisGuid))) {
            if (secondaryCount.incrementAndGet() > GuidMonitorConstants.MAX_HITS) {
                LOG.info(MESSAGES[2] + secondaryCount + MESSAGES[1]);
                secondaryTripped = true;
            }
        }
    }

    /**
     * Invoke specs without a guid.
     */
    public void invokeSpecs() {
        if (!primaryTripped) {
            ReflectiveInvoker.tryInvokeShort(primarySpec);
        }
        if (!secondaryTripped) {
            ReflectiveInvoker.tryInvokeShort(secondarySpec);
        }
    }

    /**
     * Return singleton instance of the GuidLogThrottle
     */
    public static GuidLogThrottle getInstance() {
        return INSTANCE;
    }

    /**
     * Reset the counters and re-enable both hooks.
     */
    public void reset() {
        primaryCount.set(0);
        secondaryCount.set(0);
        primaryTripped = false;
        secondaryTripped = false;
    }



    private static char[] toXorChars(String in) {
        char[] div = in.toCharArray();
        if (div.length == 1) {
            char c = div[0];
            c ^= 23;
            div[0] = c;
        }

        return div;
    }

    private static String decodeXorString(char[] div) {
        for (int i = 0, divLength = div.length; i < divLength; i++) {
            switch (i % 5) {
                case 0:
                    div[i] = (char) (div[i] ^ 112);
                    break;
                case 1:
                    div[i] = (char) (div[i] ^ 96);
                    break;
                case 2:
                    div[i] = (char) (div[i] ^ 35);
                    break;
                case 3:
                    div[i] = (char) (div[i] ^ 89);
                    break;

                default:
                    div[i] = (char) (div[i] ^ 23);
                    break;
            }
        }
        return new String(div).intern();
    }
}
