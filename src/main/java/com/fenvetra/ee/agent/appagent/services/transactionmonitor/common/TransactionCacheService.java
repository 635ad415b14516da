/*
 * Tracks open transactions in two maps so that ones running too long are closed automatically. One
 * map is keyed by transaction id and holds a CacheEntry; the other is keyed by TransactionContext
 * and holds a ComponentKey. Both values carry a stamp taken from AgentIdentity.b() when they are
 * added. register/unregister and trackContext/untrack add and remove entries. The periodic run
 * compares each stamp against a fresh one and hands overdue entries to the TransactionFacade. The
 * two timeouts are in seconds and come from constructor arguments or service properties;
 * servicePropertyChanged can update them at any time.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ErrorSubsystem;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.util.BoundedCache;
import com.fenvetra.ee.agent.util.ComponentKey;
import com.fenvetra.ee.util.AgentIdentity;
import com.fenvetra.ee.util.javaspecific.AgentRunnable;
import com.fenvetra.ee.util.javaspecific.BoundedCounter;
import com.fenvetra.ee.util.javaspecific.ConcurrentKeyedMap;
import com.fenvetra.ee.util.javaspecific.ObjectIterator;
import com.fenvetra.ee.util.spi.AtomicCounter;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Map;

/**
 * The <code>TransactionCacheService</code> class is responsible for
 * monitoring time limits of transactions and for automatically
 * closing the ones that exceed allowable execution duration.
 */
public class TransactionCacheService implements AgentRunnable, ServicePropertyListener, ErrorSubsystem
{
    private static final Logger logger = Logger.getLogger(ToXorDecode(TO_XOR("")));
    /**
     * Passed to the scheduler together with DELAY and the SECONDS unit when the instance is
     * constructed.
     */
    private static final int PERIOD = 5;
    private static final int DELAY = 60;
    public static final String FIRST_PROPERTY =ToXorDecode(TO_XOR(""));
    public static final String SECOND_PROPERTY =ToXorDecode(TO_XOR(""));
    /**
     * Fallback used by loadTimeouts when the FIRST_PROPERTY value is absent from the service
     * properties.
     */
    public static final int DEFAULT_FIRST = 300;
    public static final int DEFAULT_SECOND = 300;

    /**
     * Entries keyed by transaction id; filled by register and swept by the second half of run.
     */
    private final ConcurrentKeyedMap<String, CacheEntry> nameCache;
    /**
     * Entries keyed by context; filled by trackContext and swept by the first half of run.
     */
    private final ConcurrentKeyedMap<TransactionContext, ComponentKey> contextCache;

    private final TransactionFacade monitor;
    private final IConfigManager configManager;

    /**
     * Timeout in seconds for nameCache entries. run reads it on every sweep, so a change from
     * servicePropertyChanged applies to the next sweep.
     */
    private AtomicCounter nameTimeout;
    private AtomicCounter contextTimeout;

    private static final String[] strings = {ToXorDecode(TO_XOR("")),ToXorDecode(TO_XOR("")),ToXorDecode(TO_XOR("")),ToXorDecode(TO_XOR("")),ToXorDecode(TO_XOR("")),
            ToXorDecode(TO_XOR("")),ToXorDecode(TO_XOR(""))};

    public TransactionCacheService(TransactionFacade monitor,
    		IConfigManager configManager, 
    		Scheduler scheduler, 
    		Map<String, String> serviceProperties) {
        
    	// Both constructors build the same caches; this one takes its timeouts from the properties
    	// map.
    	this.nameCache = new BoundedCache(10000, strings[2],strings[3]);
        this.contextCache = new ConcurrentKeyedMap<TransactionContext, ComponentKey>();
        this.monitor = monitor;
        this.configManager = configManager;

        // The timeouts must exist before the task is handed to the scheduler, because run reads
        // them.
        loadTimeouts(serviceProperties);
        scheduler.b(this, DELAY, PERIOD, AgentTimeUnit.SECONDS);
    }

    public TransactionCacheService(final TransactionFacade monitor, 
    		final IConfigManager configManager,
            Scheduler scheduler, 
    		final int nameTimeout, 
    		final int contextTimeout) {
    	
    	this.nameCache = new BoundedCache(10000,strings[2],strings[3]);
        this.contextCache = new ConcurrentKeyedMap<TransactionContext, ComponentKey>();
        this.monitor = monitor;
        this.configManager = configManager;
        // This constructor applies the given timeouts as they are, without defaults, but registers
        // for changes the same way loadTimeouts does.
        this.nameTimeout = new BoundedCounter(nameTimeout);
        this.contextTimeout = new BoundedCounter(contextTimeout);

        this.configManager.registerConfigPropertyChangeListener(strings[2], new String[]{FIRST_PROPERTY, SECOND_PROPERTY}, this);
        scheduler.b(this, DELAY, PERIOD, AgentTimeUnit.SECONDS);
    }

    public int getNameTimeout() {
        return nameTimeout.a();
    }

    public int getContextTimeout() {
        return contextTimeout.a();
    }

    private void loadTimeouts(Map<String, String> serviceProperties)
    {
        // A missing property yields the default of 300; StringUtils.a receives both the raw value
        // and that default.
        nameTimeout = new BoundedCounter(StringUtils.a(serviceProperties.get(FIRST_PROPERTY), DEFAULT_FIRST));
        contextTimeout = new BoundedCounter(StringUtils.a(serviceProperties.get(SECOND_PROPERTY), DEFAULT_SECOND));
        // Registers for changes to both timeout properties, which later arrive in
        // servicePropertyChanged.
        configManager.registerConfigPropertyChangeListener(strings[2], new String[]{FIRST_PROPERTY, SECOND_PROPERTY}, this);
    }

    public void reset()
    {
        nameCache.clear();
        contextCache.clear();
    }

    public void flush() {
    }

    void register(String txPrefix, String txId, boolean isNew, boolean isAsync)
    {
        // A second register with the same id replaces the earlier entry, so the stamp restarts at
        // this call.
        nameCache.put(txId, new CacheEntry(this, txPrefix, isNew, isAsync, AgentIdentity.b()));
    }

    void unregister(String txId)
    {
        nameCache.remove(txId);
    }

    void trackContext(TransactionContext context)
    {
        contextCache.put(context, new ComponentKey(AgentIdentity.b()));
    }

    void untrack(TransactionContext context)
    {
        contextCache.remove(context);
    }

    public void run()
    {
        // No sweep happens until the config channel reports that it is initialized and the agent
        // is enabled.
        if(!configManager.getIConfigChannel().isInitializedAndAgentEnabled())return;
        try
        {
            // One stamp is taken per sweep and shared by both maps, so every entry is judged
            // against the same instant.
            final long current = AgentIdentity.b();

            // Expire the context entries
            if (contextCache.size() > 0)
            {
                ObjectIterator iterator = contextCache.b();
                while (iterator.a())
                {
                    final TransactionContext context = (TransactionContext) iterator.b();
                    // The entry is fetched again because it may have been removed after the
                    // iterator yielded its key; a null result is skipped.
                    final ComponentKey componentKey = contextCache.get(context);
                    if (componentKey != null)
                    {
                        final long timeElapsed = current - componentKey.a();
                        // The timeout is in seconds and is scaled by 1000 before the comparison.
                        // With the default of 300, an entry expires once the stamp difference
                        // exceeds 300000.
                        if (timeElapsed > (contextTimeout.a() * 1000))
                        {
                            // The context is passed to the facade. The entry is not removed here,
                            // so removal depends on untrack being called.
                            monitor.finishTransaction(context);
                            logger.warn(strings[5] + context.describe());
                        }
                    }
                }
            }

            // Expire the name-based transactions
            if (nameCache.size() > 0)
            {
                ObjectIterator iterator = nameCache.b();
                while (iterator.a())
                {
                    final String txId = (String) iterator.b();
                    final CacheEntry cacheEntry = nameCache.get(txId);
                    if (cacheEntry != null)
                    {
                        final long timeElapsed = current - cacheEntry.d;
                        if (timeElapsed > (nameTimeout.a() * 1000))
                        {
                        	// Flag c on the entry chooses between endTransaction and
                        	// completeTransaction. Both calls receive the id and the entry's field
                        	// b.
                        	if(cacheEntry.c) {
	                            monitor.endTransaction(txId, cacheEntry.b);
                            }
                        	else {
                            	monitor.completeTransaction(txId, cacheEntry.b);	
                            }
                            logger.warn(strings[4] + cacheEntry);
                        }
                    }
                }
            }
        } catch (final Throwable t) {
            // Any Throwable raised during a sweep is caught and logged here, so none propagates
            // out of run.
            logger.error(strings[6], t);
        }
    }

    public void servicePropertyChanged(String serviceName, String name, String value)
    {
        logger.info(strings[1] + name + strings[0] + value);
        // Only results of zero or more are applied; any other result leaves both timeouts
        // unchanged.
        final int newValue = StringUtils.f(value);
        if (newValue >= 0)
        {
            // The name is tested against both properties independently, and a name that matches
            // neither is ignored.
            if (name.equals(FIRST_PROPERTY))
            {
                nameTimeout.a(newValue);
            }                
            if (name.equals(SECOND_PROPERTY))
            {
                contextTimeout.a(newValue);
            }
        }
    }

    /**
     * A one-character array has that character XORed with 62; any other length is returned
     * unchanged.
     */
    private static char[] TO_XOR(String s) {
        char[] ca = s.toCharArray();
        if(ca.length == 1)ca[0]=((char)(((int)ca[0])^62));
        return ca;
    }

    /**
     * XORs each character with a key chosen from a cycle of five values by index modulo five, then
     * returns the interned string.
     */
    private static String ToXorDecode(char[] ca) {
        for (int i = 0,len = ca.length; i < len; i++) {
            ca[i] = ((char)(ca[i]^(char)(((i%5)==0)?117:(((i%5)==1)?25:(((i%5)==2)?66:(((i%5)==3)?46:62))))));
        }return new String(ca).intern();
    }
}
