/*
 * Agent task that, while PendingMBeanRegistration reports active, takes a string from its
 * AgentContext2 collector and passes it to the sink's record method, and that flushes the
 * collector when registration is not active. The CollectionFactory given to the constructor is
 * stored but not read by run.
 */
package com.fenvetra.ee.agent.appagent.services.agentdiagnostics;

import com.fenvetra.ee.agent.util.RuntimeFlags;
import com.fenvetra.ee.util.javaspecific.AgentRunnable;
import com.fenvetra.util.org.apache.log4j.Logger;

public class DiagnosticsTask
        implements AgentRunnable
{
    private static final Logger LOG = Logger.getLogger(decodeString("".toCharArray()));

    private CollectionFactory source;
    private TransactionContinuationInterceptor sink;
    /**
     * Created per task, so each task instance works with its own collector.
     */
    private AgentContext2 collector;

    public DiagnosticsTask(CollectionFactory source, TransactionContinuationInterceptor sink)
    {
        boolean toggle = RuntimeFlags.toggleState;
        this.source = source;
        this.sink = sink;
        this.collector = new AgentContext2();
        if (RuntimeFlags.stateA)
            RuntimeFlags.toggleState = !toggle;
    }

    public void run()
    {
        if (PendingMBeanRegistration.isActive()) {
            String xml = this.collector.collect();
            this.sink.record(xml);
            if (!RuntimeFlags.toggleState) return;
        }

        this.collector.flush();
    }

    // Reverses the XOR encoding of the string constants.
    private static String decodeString(char[] chars)
    {
      for(int length = chars.length, index = 0; length > index; index++) {
        switch(index % 5)
        {
        case 0: chars[index] ^= 'x'; break;
        case 1: chars[index] ^= 25; break;
        case 2: chars[index] ^= '\\'; break;
        case 3: chars[index] ^= '\002'; break;
        default: chars[index] ^= 'o';
        }
      }
      return (new String(chars)).intern();
    }
}
