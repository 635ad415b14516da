/*
 * Tracks two kinds of in-flight work and closes any that outlive a timeout. Callers record
 * TransactionKey entries with a creation time, and TransactionContext2 objects with a start
 * timestamp. A scheduled run, first after 60 seconds and then every 60 seconds, compares each item
 * against its timeout and hands expired ones to the TransactionManager to end. The two timeouts
 * live in counters that servicePropertyChanged updates from configuration, so a change takes
 * effect on the next run.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.BoundedCache;
import com.fenvetra.ee.agent.util.ComponentKey;
import com.fenvetra.ee.util.AgentIdentity;
import com.fenvetra.ee.util.javaspecific.BoundedCounter;
import com.fenvetra.ee.util.javaspecific.ConcurrentKeyedMap;
import com.fenvetra.ee.util.javaspecific.KeyIterator;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.AtomicCounter;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

public class StaleTransactionReaper implements TransactionReaper
{
    private static final Logger log = Logger.getLogger(decodeString(toXorChars("")));
    /**
     * Pending entries keyed by transaction key; each PageEntry carries its creation time, the
     * application key and whether to end an old transaction or record an error.
     */
    private final ConcurrentKeyedMap<TransactionKey, PageEntry> entries = new ConcurrentKeyedMap<TransactionKey, PageEntry>();
    private final ConcurrentKeyedMap<TransactionContext2, ComponentKey> activeTimes;
    private static final int DEFAULT_DELAY_SECONDS = 60;
    private static final int CHECK_PERIOD_SECONDS = 60;

    public static final String MAX_AGE_PROPERTY = decodeString(toXorChars(""));
    public static final String ENTRY_TIMEOUT_PROPERTY = decodeString(toXorChars(""));
    public static final int DEFAULT_TIMEOUT_SECONDS = 30;
    public static final int MAX_TIMEOUT_SECONDS = 5 * 60;

    /**
     * Both values are in seconds; run multiplies them by 1000 to compare them with ages in
     * milliseconds.
     */
    private AtomicCounter entryTimeout;
    private AtomicCounter staleTimeout;


    private final TransactionManager listener;
    private final IConfigManager configManager;


    public StaleTransactionReaper(TransactionManager listener, IConfigManager configManager, Scheduler scheduler, int entryTimeout, int staleTimeout)
    {
        this(listener, configManager, scheduler, entryTimeout, staleTimeout, TransactionMonitorService4.getInstance());
    }

    public StaleTransactionReaper(TransactionManager listener, IConfigManager configManager, Scheduler scheduler, int entryTimeout, int staleTimeout, AgentContext agentContext)
    {
        this.listener = listener;
        this.configManager = configManager;

        this.entryTimeout = new BoundedCounter(entryTimeout);
        this.staleTimeout = new BoundedCounter(staleTimeout);

        // Subscribes this object to changes of both timeout properties, so servicePropertyChanged
        // can update the counters.
        this.configManager.registerConfigPropertyChangeListener(
                decodeString(toXorChars("")),
                new String[] { ENTRY_TIMEOUT_PROPERTY, MAX_AGE_PROPERTY },
               this);
        scheduler.schedule(this, DEFAULT_DELAY_SECONDS, CHECK_PERIOD_SECONDS, AgentTimeUnit.SECONDS);
        // Start timestamps per context, held in a BoundedCache given a capacity of 10000.
        activeTimes = new BoundedCache<TransactionContext2, ComponentKey>(10000,decodeString(toXorChars("")),decodeString(toXorChars("")), agentContext);
    }

    /**
     * Drops every tracked entry and timestamp without ending any transaction.
     */
    public void reset()
    {
        entries.clear();
        activeTimes.clear();
    }

    public void onStop()
    {
    }

    /*package*/ void trackTransaction(TransactionKey key, boolean endOldTransaction, boolean markTransactionAsError)
    {
        // put replaces any entry under an equal key, so tracking a key again restarts its timeout
        // from the current time.
        entries.put(key, new PageEntry(this, key, endOldTransaction, markTransactionAsError, AgentIdentity.currentTimeMillis(), TransactionMonitorService4.getInstance().getApplicationKey()));
    }

    /*package*/ void removeEntry(TransactionKey key)
    {
        entries.remove(key);
    }

    /*package*/ void renameEntry(String oldSessionId, String newSessionId)
    {
        // The lookup key is built from the old id and removed before setSessionId, so the removal
        // matches the old id. The same key object, now carrying the new id, is then stored with
        // the unchanged entry and creation time. If the old id is not tracked, nothing happens.
        SessionKey oldKey = new SessionKey(oldSessionId, false);
        PageEntry entry = entries.remove(oldKey);
        if (entry != null)
        {
            oldKey.setSessionId(newSessionId, false);
            entries.put(oldKey, entry);
        }
    }

    /*package*/ void trackTimestamp(TransactionContext2 context2)
    {
        activeTimes.put(context2, new ComponentKey(AgentIdentity.currentTimeMillis()));
    }

    /*package*/ void untrackTimestamp(TransactionContext2 context2)
    {
        activeTimes.remove(context2);
    }

    public void run()
    {
        // controlFlag is read once per run. When it is nonzero, each loop below stops after its
        // first key, and expired entries with endOldTransaction are also ended with an error.
        int isi = AgentFlags.controlFlag;
        // Nothing is checked while the config channel is uninitialized or the agent is disabled;
        // tracked items just keep aging.
        if (!configManager.getIConfigChannel().isInitializedAndAgentEnabled())
        {
            return;
        }

        try
        {
            // One timestamp serves the whole pass, so every comparison uses the same "now".
            long tsns = AgentIdentity.currentTimeMillis();


            if (activeTimes.size() > 0)
            {
                for (KeyIterator itr = activeTimes
                        .keyIterator(); itr.hasNext(); )
                {
                    TransactionContext2 context2 = (TransactionContext2) itr.next();
                    ComponentKey timestamp = activeTimes.get(context2);
                    // For example, staleTimeout 30 gives 30000 ms, so a context stamped at 10000
                    // is finished once now is 40001 or later, because the test is strictly
                    // greater. A null timestamp means the key disappeared between iteration and
                    // get.
                    if (timestamp != null && tsns
                            - timestamp.getTimestamp() > this.staleTimeout.get() * 1000)
                    {
                        listener.finishTransaction((TransactionContext) context2);
                        log.warn(decodeString(toXorChars("")) + context2.describe());

                    }
                    if (isi != 0) break;
                }
            }
            if (entries.size() > 0)
            {
                for (KeyIterator itr = this.entries.keyIterator(); itr
                        .hasNext(); )
                {
                    TransactionKey key = (TransactionKey) itr.next();
                    PageEntry entry = entries.get(key);
                    if (entry != null && tsns
                            - entry.createdAt > this.entryTimeout.get() * 1000)
                    {
                        // Expired entries flagged endOldTransaction are ended and restored; all
                        // other expired entries are ended as errors.
                        if (entry.endOldTransaction)
                        {
                            listener.endTransactionAndRestore(key, entry.transaction, entry.applicationKey);
                            if (isi != 0) listener.endTransactionWithError(key, entry.transaction, null, null, entry.applicationKey);
                        } else
                        {
                            listener.endTransactionWithError(key, entry.transaction, null, null, entry.applicationKey);
                        }
                        log.warn(decodeString(toXorChars("")) + entry);
                    }
                    if (isi != 0) break;
                }
            }
        } catch (Throwable t)
        {
            // Any throwable from the listener calls is logged here rather than thrown out of run,
            // and it ends only the current pass.
            log.error(decodeString(toXorChars("")), t);
        }

    }

    public int getActiveTransactionCount()
    {
        return entryTimeout.get();
    }

    public int getStaleTransactionCount()
    {
        return staleTimeout.get();
    }

    public int getEntryTimeout()
    {
        return entryTimeout.get();
    }

    public int getStaleTimeout()
    {
        return staleTimeout.get();
    }

    public void servicePropertyChanged(String agentName, String propertyName, String newValue)
    {
        log.info(decodeString(toXorChars("")) + propertyName + decodeString(toXorChars("")) + newValue);
        // Only non-negative values are applied; a negative result leaves both timeouts as they
        // were.
        int value = StringUtils.parseInt(newValue);
        if (value >= 0)
        {
            if (propertyName.equals(ENTRY_TIMEOUT_PROPERTY))
            {
                entryTimeout.set(value);
                // With controlFlag at 0 the method returns right after setting the entry timeout;
                // otherwise it goes on to compare the name with the max-age property.
                if(AgentFlags.controlFlag == 0)
                        return;
            }

            if (propertyName.equals(MAX_AGE_PROPERTY))
            {
                staleTimeout.set(value);
            }
        }
    }

    /**
     * A one-char string has its char XORed with 0x74, and any other length is returned as its
     * plain char array; decodeString is applied afterwards in both cases.
     */
    private static char[] toXorChars(String s)
    {
        final char[] array = s.toCharArray();
        // Only one char?
        if (array.length == 1)
        {
            array[0] ^= 0x74;
        }
        return array;
    }

    /**
     * XORs each char in place with a key chosen by index mod 5, then interns the result.
     */
    private static String decodeString(char[] cipher)
    {
        for (int i = 0, len = cipher.length; i < len; i++)
        {
            final char key;
            switch (i % 5)
            {
                case 0:
                    key = '+';
                    break;
                case 1:
                    key = 'z';
                    break;
                case 2:
                    key = '+';
                    break;
                case 3:
                    key = 'v';
                    break;
                default:
                    key = 't';
                    break;
            }
            cipher[i] ^= key;
        }
        return new String(cipher).intern();
    }

}
