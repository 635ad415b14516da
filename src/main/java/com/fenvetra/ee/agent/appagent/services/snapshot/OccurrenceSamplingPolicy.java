/*
 * Decides snapshots by occurrence count. For each business transaction whose policy enables
 * occurrence collection, every Nth call is picked, and at most ten picked samples may be active
 * across all transactions. applyBtConfigurations fills the per-transaction N values, and
 * resolveSnapshot counts calls per transaction and grants a snapshot when the count is a multiple
 * of N. A ResetSnapshotTask built with this policy is scheduled every 60 seconds, and
 * getActiveSamples exposes the shared active-sample counter to the package.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.util.BatchEntry;
import com.fenvetra.ee.agent.util.RuntimeFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotPolicy;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.SnapshotCollectionPolicy;
import com.fenvetra.ee.rest.controller.request.BTConfiguration;
import com.fenvetra.ee.rest.controller.request.BTConfigurations;
import com.fenvetra.ee.util.javaspecific.BoundedCounter;
import com.fenvetra.ee.util.javaspecific.ClockSource;
import com.fenvetra.ee.util.javaspecific.ConcurrentKeyedMap;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.AtomicCounter;
import com.fenvetra.ee.util.spi.LongCounter;
import com.fenvetra.ee.util.spi.Scheduler;

public class OccurrenceSamplingPolicy
    implements SnapshotConfig
{

    /**
     * Cap on activeSamples; resolveSnapshot compares against the literal 10, so this constant and
     * that literal must stay equal.
     */
    public static final int MAX_CONCURRENT = 10;
    /**
     * Per business transaction id, the configured N; a missing entry means occurrence sampling is
     * off for that transaction.
     */
    private ConcurrentKeyedMap<Long, BatchEntry> occurrenceCounters;
    /**
     * Per transaction id, the number of resolveSnapshot calls seen so far; applyBtConfigurations
     * does not clear it, so counts carry over a configuration change.
     */
    private ConcurrentKeyedMap<Long, LongCounter> sampleCounters;
    private AtomicCounter activeSamples;
    private static final String STRINGS[];

    static
    {
        String arr[] = new String[3];
        char first[] = "".toCharArray();
        for (int i = 0; i < first.length; i++)
        {
            first[i] = (char)(first[i] ^ (i % 5 == 0 ? 22 : i % 5 == 1 ? 20 : i % 5 == 2 ? 25 : i % 5 == 3 ? 95 : 65));
        }
        arr[0] = (new String(first)).intern();
        char second[] = "".toCharArray();
        for (int i = 0; i < second.length; i++)
        {
            second[i] = (char)(second[i] ^ (i % 5 == 0 ? 22 : i % 5 == 1 ? 20 : i % 5 == 2 ? 25 : i % 5 == 3 ? 95 : 65));
        }
        arr[1] = (new String(second)).intern();
        char third[] = "".toCharArray();
        for (int i = 0; i < third.length; i++)
        {
            third[i] = (char)(third[i] ^ (i % 5 == 0 ? 22 : i % 5 == 1 ? 20 : i % 5 == 2 ? 25 : i % 5 == 3 ? 95 : 65));
        }
        arr[2] = (new String(third)).intern();
        STRINGS = arr;
    }

    public OccurrenceSamplingPolicy(Scheduler scheduler)
    {
        occurrenceCounters = new ConcurrentKeyedMap<Long, BatchEntry>();
        sampleCounters = new ConcurrentKeyedMap<Long, LongCounter>();
        activeSamples = new BoundedCounter(0);
        // The reset task receives this instance, whose maps and counter are already built above;
        // its initial delay and its period are both 60 seconds.
        scheduler.schedule(new ResetSnapshotTask(this), 60L, 60L, AgentTimeUnit.SECONDS);
    }

    public SnapshotPolicy getSnapshotPolicy()
    {
        return SnapshotPolicy.OCCURRENCE_SAMPLING;
    }

    public void applyBtConfigurations(BTConfigurations btConfigurations)
    {
        boolean flag = RuntimeFlags.controlFlag;
        // Clearing first means a transaction whose policy no longer enables occurrence collection
        // drops out, while its call count in sampleCounters is kept.
        occurrenceCounters.clear();
        for (Long long1 : btConfigurations.getConfigurations().keySet())
        {
            SnapshotCollectionPolicy snapshotcollectionpolicy = ((BTConfiguration)btConfigurations.getConfigurations().get(long1)).getPolicy();
            if (snapshotcollectionpolicy.isOccuranceSnapshotCollectionEnabled())
            {
                occurrenceCounters.put(long1, new BatchEntry(snapshotcollectionpolicy.getNthOccurance()));
            }
            if (flag)
            {
                break;
            }
        }
    }

    public SnapshotDecision resolveSnapshot(TransactionContext2 transactionContext, long transactionId)
    {
        BatchEntry batchentry = (BatchEntry)occurrenceCounters.get(transactionId);
        // -1 stands for no occurrence configuration, which skips straight to NO_SNAPSHOT.
        int i = batchentry != null ? batchentry.getNthOccurrence() : -1;
        if (i != -1)
        {
            LongCounter longcounter = (LongCounter)sampleCounters.get(transactionId);
            if (longcounter == null)
            {
                // putIfAbsent settles a race between threads creating the first counter: the
                // thread that loses adopts the winner's counter, so no call goes uncounted.
                longcounter = new ClockSource(0L);
                LongCounter longcounter1 = (LongCounter)sampleCounters.putIfAbsent(transactionId, longcounter);
                if (longcounter1 != null)
                {
                    longcounter = longcounter1;
                }
            }
            longcounter.incrementAndGet();
            // Example: with N = 5, calls 5, 10 and 15 pass the modulo test, but call 10 still gets
            // no snapshot if ten samples are already active.
            if (longcounter.get() % i == 0L && activeSamples.get() < 10)
            {
                activeSamples.incrementAndGet();
                return new SnapshotDecision(true, SnapshotFormatter.occurrenceReason(i));
            }
        }
        return SnapshotDecision.NO_SNAPSHOT;
    }

    @Override
    public String toString()
    {
        // Joins the three labels with the occurrence map, the sample-count map and the active
        // counter, closing with a brace.
        return (new StringBuilder()).append(STRINGS[0]).append(occurrenceCounters).append(STRINGS[1]).append(sampleCounters).append(STRINGS[2]).append(activeSamples).append('}').toString();
    }

    // Accessor for the active-sample counter.
    static AtomicCounter getActiveSamples(OccurrenceSamplingPolicy occurrencesamplingpolicy)
    {
        return occurrencesamplingpolicy.activeSamples;
    }
}
