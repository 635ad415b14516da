/*
 * Toggle for the transaction monitor's safety mode: activation turns it on in the monitor, and
 * deactivation or reset turns it off. Its own name and display name go to
 * AbstractSafetyConfigService, which derives from the name the configuration property that
 * switches it.
 */
package com.fenvetra.ee.agent.appagent.services.agentdiagnostics.safety;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.commonservices.CommonServices;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.collections.bounded.BoundedCollection;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.util.org.apache.log4j.Logger;

public class TransactionMonitorSafetyService extends AbstractSafetyConfigService {
    private static final Logger log;
    /**
     * The name passed to the base class, not what getServiceName returns, which the base class
     * derives from it.
     */
    private static final String serviceName;
    private static final String displayName = decode(unmask(""));
    private final TransactionMonitor transactionMonitor;

    static {
        // Static initializers run in textual order, displayName first and then this block, all
        // before any constructor passes them to super.
        serviceName = decode(unmask(""));
        log = Logger.getLogger(decode(unmask("")));
    }

    public TransactionMonitorSafetyService(TransactionMonitor transactionMonitor, Scheduler scheduler, CommonServices commonServices,
            IConfigManager manager) {
        super(commonServices, scheduler, manager, serviceName, displayName);
        boolean flag = AgentFlags.flagT;
        this.transactionMonitor = transactionMonitor;
        if (AgentFlags.stateA) {
            AgentFlags.flagT = !flag;
        }

    }

    /**
     * The collection argument is not used; only the monitor's safety switch changes.
     */
    protected void onActivate(BoundedCollection collection) {
        this.transactionMonitor.setSafetyEnabled(true);
    }

    protected void onDeactivate(BoundedCollection collection) {
        this.transactionMonitor.setSafetyEnabled(false);
    }

    /** The collection it watches was emptied: the transaction monitor leaves its safety mode. */
    public void reset() {
        // onDeactivate ignores its argument, so null is passed.
        onDeactivate(null);
    }

    protected Logger getLogger() {
        // Gives the base class this class's own logger.
        return log;
    }

    // Masks a single-character value before decoding.
    private static char[] unmask(String value) {
        char[] chars = value.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x25;
        }
        return chars;
    }

    // Decodes a masked string constant with a repeating five-value key.
    private static String decode(char[] chars) {
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 106;
                    break;
                case 1:
                    key = 95;
                    break;
                case 2:
                    key = 66;
                    break;
                case 3:
                    key = 4;
                    break;
                default:
                    key = 37;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }
}
