/*
 * Grants snapshots on request from the controller, either for every transaction while a global
 * flag is on, or for a limited number of calls per named business transaction. The global flag
 * starts from the string given to the constructor and changes with service property updates. It is
 * forced on while the transaction monitor reports collecting, and update saves and later restores
 * its prior value. loadTransactionNames replaces the per-transaction sample limits and names from
 * a RestRequest, and resolveSnapshot counts each transaction's calls against its limit. The
 * property and observer callbacks are synchronized with each other, while resolveSnapshot reads
 * shared state without locking.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.agent.appagent.kernel.ConfigListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;
import com.fenvetra.ee.agent.util.RuntimeFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotPolicy;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BusinessTransaction;
import com.fenvetra.ee.rest.controller.request.BTConfigurations;
import com.fenvetra.ee.rest.controller.request.RestRequest;
import com.fenvetra.ee.util.javaspecific.BoundedCounter;
import com.fenvetra.ee.util.javaspecific.ConcurrentKeyedMap;
import com.fenvetra.ee.util.javaspecific.DefaultProviderHolder;
import com.fenvetra.ee.util.javaspecific.DefaultToggleGate;
import com.fenvetra.ee.util.spi.AtomicCounter;
import com.fenvetra.ee.util.spi.ObjectHolder;
import com.fenvetra.ee.util.spi.ToggleFlag;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

public class OnDemandSnapshotPolicy
    implements SnapshotConfig, ConfigListener, ServicePropertyListener, Observer
{

    private static final Logger logger;
    /**
     * Limit used when the controller asks for zero samples; resolveSnapshot uses the literal 3, so
     * the two must stay equal.
     */
    public static final int DEFAULT_THRESHOLD = 3;
    private final ToggleFlag enabledFlag;
    /**
     * Maps transaction id to requested sample count; loadTransactionNames swaps in a whole new map
     * instead of editing the current one in place.
     */
    private final ObjectHolder<Map<Long, Integer>> sampleCountMap;
    /**
     * Calls granted so far per transaction; cleared together with the names and counts on each new
     * request.
     */
    private final ConcurrentKeyedMap<Long, AtomicCounter> samplerByTransaction;
    private final ConcurrentKeyedMap<Long, String> transactionNames;
    /**
     * savedEnabled is the flag value to return to when collecting ends; collecting mirrors the
     * last Boolean received from the transaction monitor.
     */
    private boolean savedEnabled;
    private boolean collecting;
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

    public OnDemandSnapshotPolicy(String enabledStr)
    {
        enabledFlag = new DefaultToggleGate(false);
        sampleCountMap = (ObjectHolder)new DefaultProviderHolder(new HashMap());
        samplerByTransaction = new ConcurrentKeyedMap<Long, AtomicCounter>();
        transactionNames = new ConcurrentKeyedMap<Long, String>();
        // Applies the constructor's string through the same path as a live property change, so
        // parsing and the collecting rule stay in one place; collecting is still false here, so
        // the flag is set directly.
        servicePropertyChanged(STRINGS[3], STRINGS[2], enabledStr);
        // If the monitor is already collecting, that state is applied here before this object
        // registers as a listener.
        boolean flag = TransactionMonitorService4.getInstance().isEnabled();
        if (flag)
        {
            update(null, flag);
        }
        TransactionMonitorService4.getInstance().addListener(this);
    }

    public SnapshotPolicy getSnapshotPolicy()
    {
        return SnapshotPolicy.ON_DEMAND;
    }

    public void applyBtConfigurations(BTConfigurations btconfigurations)
    {
    }

    public void configureTransactions(Collection<BusinessTransaction> collection)
    {
    }

    public SnapshotDecision resolveSnapshot(TransactionContext2 txContext, long transactionId)
    {
        // The global flag overrides everything: every transaction gets a snapshot with the global
        // reason, and the per-transaction counters are not touched.
        if (enabledFlag.get())
        {
            return new SnapshotDecision(true, SnapshotFormatter.globalReason());
        }
        Integer integer = (Integer)((Map)sampleCountMap.get()).get(transactionId);
        if (integer != null)
        {
            // A requested count of zero falls back to three samples.
            if (integer.intValue() == 0)
            {
                integer = 3;
            }
            AtomicCounter atomiccounter = (AtomicCounter)samplerByTransaction.get(transactionId);
            if (atomiccounter == null)
            {
                atomiccounter = new BoundedCounter(0);
                AtomicCounter atomiccounter1 = (AtomicCounter)samplerByTransaction.putIfAbsent(transactionId, atomiccounter);
                if (atomiccounter1 != null)
                {
                    atomiccounter = atomiccounter1;
                }
            }
            // Checking get() first stops the counter from climbing once the limit is reached. The
            // increment result is checked again, so callers racing past the first test still grant
            // no more than the limit. Example: with a limit of 3 and a counter at 2, one thread
            // increments to 3 and gets a snapshot, while a second increments to 4 and gets none.
            if (atomiccounter.get() < integer.intValue() && atomiccounter.incrementAndGet() <= integer.intValue())
            {
                String s = (String)transactionNames.get(transactionId);
                // The decision carries the session name when one was loaded for this transaction.
                return transactionNames.get(transactionId) != null ? new SnapshotDecision(true, SnapshotFormatter.onDemandReason(), s) : new SnapshotDecision(true, SnapshotFormatter.onDemandReason());
            }
        }
        return SnapshotDecision.NO_SNAPSHOT;
    }

    // The name the controller gave the on-demand snapshots of the transaction, null when none were requested
    public String getDiagnosticSessionName(long transactionId)
    {
        return transactionNames.get(transactionId);
    }

    /**
     * True when the controller asked for snapshots of this transaction, however many of them
     * remain.
     */
    boolean hasOccurrence(long transactionId)
    {
        return ((Map)sampleCountMap.get()).get(transactionId) != null;
    }

    public void onRequest(RestRequest pRequest)
    {
    }

    public synchronized void servicePropertyChanged(String name, String property, String value)
    {
        boolean flag1 = RuntimeFlags.controlFlag;
        // Only the property whose name matches the stored key is handled; every other property is
        // ignored.
        if (property.equals(STRINGS[2]))
        {
            boolean flag;
            // An empty value leaves the flag off; Boolean.parseBoolean returns false for an empty
            // or null value as well.
            if (StringUtils.isEmpty(value))
            {
                flag = false;
                if (flag1)
                {
                    flag = Boolean.parseBoolean(value);
                }
            } else
            {
                flag = Boolean.parseBoolean(value);
            }
            // While collecting, the new value is only saved, so it takes effect when collecting
            // ends and restoreEnabled runs; otherwise it applies at once.
            if (collecting)
            {
                savedEnabled = flag;
                if (flag1)
                {
                    enabledFlag.set(flag);
                }
            } else
            {
                enabledFlag.set(flag);
            }
            if (logger.isDebugEnabled())
            {
                logger.debug((new StringBuilder()).append(STRINGS[1]).append(Boolean.valueOf(flag).toString()).append("").toString());
            }
        }
    }

    public void loadTransactionNames(RestRequest request)
    {
        boolean flag = RuntimeFlags.controlFlag;
        // All three structures are reset before loading, so a request with a null or empty
        // snapshot map turns off every per-transaction request.
        transactionNames.clear();
        samplerByTransaction.clear();
        sampleCountMap.set(new HashMap());
        Map map = request.getRequestedSnapshots();
        if (map != null && map.size() > 0)
        {
            Map hashmap = new HashMap();
            for (Long long1 : (Set<Long>)map.keySet())
            {
                // Each entry is an array with the session name at index 0 and the sample count at
                // index 1. The count is parsed from its string form, so a non-numeric count throws
                // NumberFormatException after the old state has already been cleared.
                Object aobj[] = (Object[])map.get(long1);
                hashmap.put(long1, Integer.parseInt(aobj[1].toString()));
                transactionNames.put(long1, (String)aobj[0]);
                if (flag)
                {
                    break;
                }
            }

            // The new map is put in place only after it is complete.
            sampleCountMap.set(hashmap);
            return;
        }
    }

    public int parseTrailingNumber(String s)
    {
        // Parses the text starting two characters past the start of the last occurrence of the
        // stored marker. It returns 0 when the marker is absent and throws NumberFormatException
        // when that text is not an integer.
        int i = s.lastIndexOf(STRINGS[5]);
        if (i != -1)
        {
            return Integer.parseInt(s.substring(i + 2));
        } else
        {
            return 0;
        }
    }

    public static String stripSuffix(String s)
    {
        // Any exception from the substring, including a null input, is logged as a warning and the
        // input is returned unchanged.
        try
        {
            return s.substring(0, s.indexOf(""));
        }
        catch (Exception exception)
        {
            logger.warn(STRINGS[0], exception);
            return s;
        }
    }

    String getTransactionName(long transactionId)
    {
        return (String)transactionNames.get(transactionId);
    }

    public synchronized void update(Observable observable, Object obj)
    {
        if (obj instanceof Boolean)
        {
            // Only Boolean payloads are acted on; anything else leaves the state unchanged.
            collecting = ((Boolean)obj).booleanValue();
            logger.info(String.format(STRINGS[4], new Object[] {
                Boolean.toString(collecting)
            }));
            // When collecting starts, the current flag is saved and forced on; when collecting
            // stops, the saved value is put back.
            if (collecting)
            {
                enableTemporarily();
                if (!RuntimeFlags.controlFlag)
                {
                    return;
                }
            }
            restoreEnabled();
        }
    }

    private void enableTemporarily()
    {
        // Saves the value that restoreEnabled puts back when collecting ends.
        savedEnabled = enabledFlag.get();
        enabledFlag.set(true);
    }

    private void restoreEnabled()
    {
        enabledFlag.set(savedEnabled);
    }

    private static char[] toXorChars(String str)
    {
        char s[] = str.toCharArray();
        if (s.length == 1)
        {
            s[0] = (char)(s[0] ^ 33);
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
                key = 87;
                break;

            case 1:
                key = 122;
                break;

            case 2:
                key = 97;
                break;

            case 3:
                key = 66;
                break;

            default:
                key = 33;
                break;
            }
            s[i] = (char)(s[i] ^ key);
        }
        return (new String(s)).intern();
    }
}
