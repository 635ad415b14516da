/*
 * Entry-point monitor that fills in the hooks of AbstractEntryPointMonitor. It returns a fixed
 * decoded constant as its element name and a new DefaultMonitorLog for each tracker request. It
 * exposes one TransactionConfigFactory as its config source. During state initialization it
 * registers a DotNetRemotingEntryPoint built from the inherited monitorService, and it reports
 * interception as disabled. The constructor and initializeState also read and change the shared
 * static flags in ControlFlags, which TransactionMonitorConfig consults as well.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.matchrule.DefaultMonitorLog;
import com.fenvetra.matchrule.MonitorLog;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.ConfigSource;
import com.fenvetra.ee.agent.util.ControlFlags;

public class GenericEntryPointMonitor extends AbstractEntryPointMonitor
{
    /**
     * One factory per monitor instance, and getConfigFactory returns this same object on every
     * call.
     */
    private TransactionConfigFactory configFactory = new TransactionConfigFactory();

    private static final String LNM = xorDecode("".toCharArray());

    public GenericEntryPointMonitor()
    {
        super();
        // The shared flowCounter is incremented only while flowToggle is set; otherwise the
        // counter stays as it was.
        int counter = ControlFlags.flowCounter;
        if (ControlFlags.flowToggle)
        {
            counter++;
            ControlFlags.flowCounter = counter;
        }
    }

    @Override
    protected String getElementName()
    {
        return LNM;
    }

    @Override
    protected MonitorLog getTracker()
    {
        // Each call creates a new DefaultMonitorLog, so callers never share tracker state through
        // this method.
        return new DefaultMonitorLog();
    }

    @Override
    public ConfigSource getConfigFactory()
    {
        return configFactory;
    }

    @Override
    protected void initializeState()
    {
        // The counter is sampled before registration, and a nonzero value flips the shared
        // flowToggle, which changes what later constructors here and
        // TransactionMonitorConfig.start do.
        int nV = ControlFlags.flowCounter;
        stateHolder.register(new DotNetRemotingEntryPoint(monitorService));
        if (nV != 0)
            ControlFlags.flowToggle = !ControlFlags.flowToggle;
    }

    @Override
    public boolean isInterceptionEnabled()
    {
        // Always false, so this monitor reports interception as off.
        return false;
    }

            // Unmasks a string constant XOR-ed with a repeating five-value key.
            private static String xorDecode(char[] array)
            {
                for (int i = 0; i < array.length; i++)
                {
                    int key;
                    switch (i % 5)
                    {
                        case 0:
                            key = 124;
                            break;
                        case 1:
                            key = 47;
                            break;
                        case 2:
                            key = 49;
                            break;
                        case 3:
                            key = 122;
                            break;
                        default:
                            key = 97;
                            break;
                    }
                    // The key repeats every five characters, so position 6 uses the case 1 key;
                    // applying the same XOR twice gives back the input.
                    array[i] = (char) (array[i] ^ key);
                }

                // The array is modified in place and the result is interned, so equal constants
                // share one String instance.
                return new String(array).intern();
            }
        }
