/*
 * Measures the deep memory footprint of request segment data and accumulates the figures per
 * business transaction. Each call builds a fresh MemoryMeter over the JVM Instrumentation and
 * measures the segment. It then finds or creates the ExitCallCollector kept for the segment's
 * business transaction id, and adds a sample only when the snapshot fired. Each measurement that
 * gets past the early-return check, fired or not, is logged at info level together with the
 * collector's current state.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.agent.util.LoggerAdapter;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestSegmentData;
import com.fenvetra.ee.util.javaspecific.ConcurrentKeyedMap;
import com.fenvetra.ee.util.memory.MemoryMeter;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.lang.instrument.Instrumentation;

public class MemorySnapshotter
{

    private static final Logger logger;
    /**
     * Keyed by business transaction id; entries are created on first sight and nothing in this
     * class removes them.
     */
    private final ConcurrentKeyedMap<Long, ExitCallCollector> transactionStates;
    private final Instrumentation instrumentation;
    private static final String STRINGS[] = {
        decode(toXorChars("")),
        decode(toXorChars("")),
        decode(toXorChars("")),
        decode(toXorChars("")),
        decode(toXorChars("")),
        decode(toXorChars(""))
    };

    static
    {
        logger = Logger.getLogger(decode(toXorChars("")));
    }

    public MemorySnapshotter(Instrumentation instrumentation)
    {
        transactionStates = new ConcurrentKeyedMap<Long, ExitCallCollector>();
        this.instrumentation = instrumentation;
    }

    public void recordMemory(RequestSegmentData data, boolean isFired)
    {
        // Delayed deep-dive segments with a positive offset return before any measuring; an offset
        // of zero or below is measured as usual.
        if (data.isDelayedDeepDive() && data.getDelayedDeepDiveOffSet() > 0)
        {
            return;
        }
        // A new meter is built on every call, logging through the class logger via LoggerAdapter,
        // and deep mode is switched on before measuring.
        MemoryMeter memoryMeter = new MemoryMeter(instrumentation, new LoggerAdapter(logger));
        memoryMeter.setDeep(true);
        long memory = memoryMeter.measure(data);
        ExitCallCollector collector = (ExitCallCollector)transactionStates.get(data.getBusinessTransactionId());
        if (collector == null)
        {
            collector = new ExitCallCollector(null);
            transactionStates.put(data.getBusinessTransactionId(), collector);
        }
        // Non-fired calls still create the collector and get logged, but add no sample; the
        // delayed-deep-dive flag travels with each sample.
        if (isFired)
        {
            collector.addSample(memory, data.isDelayedDeepDive());
        }
        // The message carries the transaction id, the fired state, the delayed-deep-dive state,
        // the measured size and the collector's toString.
        logger.info((new StringBuilder()).append(data.getBusinessTransactionId()).append(" ").append(isFired ? STRINGS[4] : STRINGS[5]).append(STRINGS[0]).append(data.isDelayedDeepDive() ? STRINGS[2] : STRINGS[1]).append(" ").append(memory).append(STRINGS[3]).append(collector.toString()).toString());
    }

    private static char[] toXorChars(String str)
    {
        char s[] = str.toCharArray();
        if (s.length == 1)
        {
            s[0] = (char)(s[0] ^ 123);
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
                key = 20;
                break;

            case 1:
                key = 69;
                break;

            case 2:
                key = 114;
                break;

            case 3:
                key = 109;
                break;

            default:
                key = 123;
                break;
            }
            s[i] = (char)(s[i] ^ key);
        }
        return (new String(s)).intern();
    }
}
