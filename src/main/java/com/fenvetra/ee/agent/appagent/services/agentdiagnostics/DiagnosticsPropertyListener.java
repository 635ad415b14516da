/*
 * Reacts to changes of three configuration properties of the agent's diagnostics service by
 * driving one ThreadMonitor. The enabled property starts or stops the monitor's sampling thread,
 * and the other two set its ignored thread-name prefixes and its pause between passes. register
 * builds a listener and subscribes it to exactly those three keys, after which the config manager
 * calls servicePropertyChanged for each change. The monitor and the last enabled value persist
 * across calls, so the listener decides from that state whether a value changes anything.
 */
package com.fenvetra.ee.agent.appagent.services.agentdiagnostics;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.agent.appagent.services.agentdiagnostics.safety.AbstractSafetyConfigService;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

public class DiagnosticsPropertyListener
        implements ServicePropertyListener
{
    private static final Logger LOG = Logger.getLogger(decodeString(decodeChars("")));

    public static final String ENABLED_KEY = decodeString(decodeChars(""));
    public static final String IGNORED_THREADS_KEY = decodeString(decodeChars(""));
    public static final String INTERVAL_KEY = decodeString(decodeChars(""));

    /**
     * One monitor serves every change for the listener's lifetime; a stop only clears its running
     * flag, and each later enable calls start on this same object again.
     */
    private ThreadMonitor monitor = new ThreadMonitor();
    /**
     * Last value seen for the enabled key, used to skip repeats; after a stop it holds the stop
     * value, so the next enable value differs and restarts the monitor.
     */
    private String currentValue;
    private String outputDir;

    private static final String MESSAGES[] = {
        decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars(""))
    };

    public DiagnosticsPropertyListener(String outputDir)
    {
        this.outputDir = outputDir;
    }

    /**
     * Listens, under the service of the agent's diagnostics, to the properties that switch the thread monitor on and
     * tune it; the monitor writes into the given folder.
     */
    public static DiagnosticsPropertyListener register(IConfigManager manager, String outputDir)
    {
        DiagnosticsPropertyListener listener = new DiagnosticsPropertyListener(outputDir);
        manager.registerConfigPropertyChangeListener(AbstractSafetyConfigService.getDiagnosticsServiceName(),
                new String[] { ENABLED_KEY, IGNORED_THREADS_KEY, INTERVAL_KEY }, listener);
        return listener;
    }

    public void servicePropertyChanged(String agentId, String propertyName, String newValue)
    {
        // Empty values are dropped before any key is checked, so a property cannot be cleared
        // through this listener and the monitor keeps its previous setting.
        if (StringUtils.isEmpty(newValue))
            return;
        System.out.println(MESSAGES[6] + propertyName + MESSAGES[0] + newValue);

        if (propertyName.equals(ENABLED_KEY))
            if (newValue.equals(MESSAGES[1])) {
                System.out.println(MESSAGES[7]);
                this.currentValue = newValue;
                this.monitor.setRunning(false);
                return;
            }
            else if (!newValue.equals(this.currentValue)) {
                this.currentValue = newValue;
                System.out.println(MESSAGES[2]);
                LOG.info(MESSAGES[2]);
                // running must be set before start, because the started thread loops only while
                // the flag is true; start may still clear it when its output folder cannot be
                // made, which ends that thread right away.
                this.monitor.setRunning(true);
                this.monitor.start(this.outputDir);
            }

        if (propertyName.equals(IGNORED_THREADS_KEY)) {
            System.out.println(MESSAGES[3] + newValue);
            LOG.info(MESSAGES[4] + newValue + "");
            // The prefixes reach the monitor as one array reference in a volatile field, so the
            // sampling thread sees them on its next check.
            this.monitor.setIgnoredPrefixes(StringUtils.split(newValue));
        }

        if (propertyName.equals(INTERVAL_KEY)) {
            LOG.info(MESSAGES[5] + newValue + "");
            // A value that is not a decimal int throws NumberFormatException out of this method
            // and leaves the interval unchanged.
            this.monitor.setSleepInterval(Integer.parseInt(newValue));
        }
    }

    // Reverses the XOR encoding of the string constants.
    private static char[] decodeChars(String encoded)
    { char[] chars = encoded.toCharArray();
      if(chars.length == 1) {
        chars[0] ^= 'F';
      }
      return chars; }
    /**
     * XORs each char in place with one of five key chars chosen by index mod 5, then interns the
     * result; decodeChars first applies its own key to a one-char input.
     */
    private static String decodeString(char[] chars)
    {
      for(int length = chars.length, index = 0; length > index; index++) {
        switch(index % 5)
        {
        case 0: chars[index] ^= '1'; break;
        case 1: chars[index] ^= '['; break;
        case 2: chars[index] ^= 'r'; break;
        case 3: chars[index] ^= '5'; break;
        default: chars[index] ^= 'F';
        }
      }
      return (new String(chars)).intern();
    }
}
