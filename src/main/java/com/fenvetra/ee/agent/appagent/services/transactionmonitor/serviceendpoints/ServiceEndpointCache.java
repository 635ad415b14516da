/*
 * Keeps service endpoints in three bounded caches: by key, by the counter the monitor returns on
 * registration, and by normalized endpoint type mapped to the set of keys of that type.
 * getEndpointCounter checks whether the endpoint's type bucket has reached its threshold,
 * registers a config with the monitor, then stores the endpoint in all three caches.
 * setEndpointCounter undoes that by counter. entryCount follows the keys added to and removed from
 * the key cache, and clear resets it. The two threshold setters call clear before storing their
 * value.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AgentConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.agent.configuration.ConfigurationProvider;
import com.fenvetra.ee.agent.util.EndpointNameSet;
import com.fenvetra.ee.agent.util.BoundedCache;
import com.fenvetra.ee.util.collections.bounded.BoundsPolicy;
import com.fenvetra.ee.util.NumberUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.HashMap;
import java.util.Map;

public class ServiceEndpointCache implements ServiceEndpointState
{

    private static final Logger log = Logger.getLogger(decode(unmask("")));
    public static final String labelB = decode(unmask(""));
    public static final String labelC = decode(unmask(""));
    public static final String labelD = decode(unmask(""));
    public static final String labelE = decode(unmask(""));
    public static final String labelF = decode(unmask(""));
    private static final String[] labels = new String[]  {decode(unmask("")),
            decode(unmask("")),
            decode(unmask("")),
            decode(unmask("")),
            decode(unmask("")),
            decode(unmask("")),
            decode(unmask("")),
            decode(unmask("")),
            decode(unmask("")),
            decode(unmask("")),
            decode(unmask("")),
            decode(unmask("")),
            decode(unmask("")),
            decode(unmask("")),
            decode(unmask("")),
            decode(unmask("")),
            decode(unmask("")),
            decode(unmask("")),
            decode(unmask("")),
            decode(unmask("")),
    };

    /**
     * Per-type caps on how many keys a type bucket may hold before a new endpoint of that type
     * gets no counter; ASYNC uses the async cap and every other type uses the sync cap.
     */
    public static final int DEFAULT_SYNC_THRESHOLD = 25;
    public static final int DEFAULT_ASYNC_THRESHOLD = 40;

    /**
     * Lowest context status for which matches returns true.
     */
    public static final int DEFAULT_MIN_WEIGHT = 1;
    /**
     * Only stored and returned by getCallCount, which is printed in the info message when the
     * monitor reports it is full.
     */
    public static final int DEFAULT_MAX_ENTRIES = 100;

    private volatile int syncThreshold = DEFAULT_SYNC_THRESHOLD;
    private volatile int asyncThreshold = DEFAULT_ASYNC_THRESHOLD;
    private volatile int minWeight = DEFAULT_MIN_WEIGHT;
    private volatile int maxEntries     = DEFAULT_MAX_ENTRIES;

    private volatile boolean enabled           = true;

    /**
     * The put result of this cache decides whether entryCount grows, so it is the cache that
     * defines which keys count as stored.
     */
    private final BoundedCache<String, ServiceEndpoint>        entriesByName;
    private final BoundedCache<ServiceEndpointType, EndpointNameSet<String>> namesByType;
    private final BoundedCache<Long, ServiceEndpoint> entriesById;
    private final AbstractMonitor reporter;
    /**
     * Incremented only when a key is new to entriesByName, decremented only when
     * setEndpointCounter finds a match, set to zero by clear, and reported by getPriority.
     */
    private volatile int entryCount = 0;

    /**
     * Each of the three caches is created with this bound.
     */
    public static final int CACHE_BOUND = 2000;

    private final AgentContext manager;

    public ServiceEndpointCache(AbstractMonitor monitor, AgentContext manager, ConfigurationProvider config) {
        entryCount = 0;
        this.reporter = monitor;
        this.manager = manager;

        // All three caches take the same first label and differ in their second label and their
        // bound policy: the key cache uses EXCEPTION_IF_BOUND_EXCEEDED, while the id and type
        // caches use SILENT_FAIL_BOUND_EXCEEDED.
        entriesByName = new BoundedCache<String, ServiceEndpoint>(CACHE_BOUND,
                BoundsPolicy.EXCEPTION_IF_BOUND_EXCEEDED,
                labels[18],
                labels[19],
                this.manager,
                config);
        entriesById = new BoundedCache<Long, ServiceEndpoint>(CACHE_BOUND,
                BoundsPolicy.SILENT_FAIL_BOUND_EXCEEDED,
                labels[18],
                labels[17],
                this.manager,
                config);
        namesByType = new BoundedCache<ServiceEndpointType, EndpointNameSet<String>>(CACHE_BOUND,
                BoundsPolicy.SILENT_FAIL_BOUND_EXCEEDED,
                labels[18],
                labels[16],
                this.manager,
                config);
        entriesByName.setEnabled(true);
        namesByType.setEnabled(true);
        entriesById.setEnabled(true);
    }

    /**
     * Clears the caches before storing the new sync threshold, so buckets filled under the old cap
     * do not carry over; clear touches only the local caches and counter, not the monitor's
     * registrations.
     */
    public void setErrorCount(int count) {
        clear();
        syncThreshold = count;
    }

    public void setSlowCount(int count) {
        clear();
        asyncThreshold = count;
    }

    /**
     * Unlike the threshold setters, this setter and setStallCount leave the caches in place.
     */
    public void setCallCount(int count) {
        maxEntries = count;
    }

    public void setStallCount(int count) {
        minWeight = count;
    }

    public int getErrorCount() {
        return syncThreshold;
    }

    public int getSlowCount() {
        return asyncThreshold;
    }

    public int getCallCount() {
        return maxEntries;
    }

    public int getStallCount() {
        return minWeight;
    }

    public boolean isActive() {
        return enabled;
    }

    public void setActive(boolean active) {
        enabled = active;
    }

    public AbstractMonitor getMonitor() {
        return reporter;
    }

    /**
     * Returns null when the type bucket is full or when the monitor reports full after
     * registering. Example: with the sync cap at 25 and 25 keys already in a sync bucket, a new
     * key is refused, while an already stored key passes the check and is stored again without
     * changing entryCount.
     */
    public Long getEndpointCounter(final ServiceEndpoint endpoint) {
        if (isThrottled(endpoint))
            return null;
        Map<String, String> metadata = new HashMap<String, String>(1);
        metadata.put(labels[14], endpoint.getDisplayName());
        AgentConfig cfg = new AgentConfig(endpoint.getKey(),
                endpoint.getName(),
                endpoint.getName(),
                metadata);
        // Registration happens before the isFull check, so when the monitor is full the returned
        // counter is dropped and the endpoint is not stored.
        Long counter = reporter.register(cfg);
        if (reporter.isFull()) {
            if (log.isInfoEnabled()) {
                log.info(String.format(labels[15], getCallCount()));
            }
            return null;
        }
        // The counter must be set before storeEndpoint, which adds to the id cache only when the
        // counter value is non-null.
        endpoint.setCounterValue(counter);
        storeEndpoint(endpoint);
        if (log.isDebugEnabled()) {
            log.debug(String.format(labels[13] + counter));
        }
        return counter;
    }

    /**
     * Removes whatever endpoint is stored under this counter: its key leaves the type bucket, then
     * the id cache, the monitor and the key cache. An unknown counter changes nothing.
     */
    public void setEndpointCounter(final Long counter) {
        ServiceEndpoint endpoint = detachById(counter);
        if (endpoint != null) {
            entriesById.remove(counter);
            AgentConfig cfg = new AgentConfig(endpoint.getKey(),
                    endpoint.getKey(),
                    endpoint.getDisplayName(),
                    null);
            reporter.unregister(cfg);
            entriesByName.remove(endpoint.getKey());
            entryCount--;
        }
    }

    public int getPriority() {
        return entryCount;
    }

    public void clear() {
        entryCount = 0;
        entriesByName.clear();
        entriesById.clear();
        namesByType.clear();
    }

    /**
     * Example: with minWeight 1, a status of 0 gives false and a status of 1 gives true.
     */
    public boolean matches(TransactionContext context) {
        boolean matches = context.getStatus() >= minWeight;
        if (log.isDebugEnabled() && matches) {
            log.debug(labels[6] + minWeight + labels[4] + labels[7] + labels[5]);
        }
        return matches;
    }

    /**
     * Returns false when the type has no bucket yet or the key is already stored, so known
     * endpoints are never refused. Otherwise compares the bucket size to the cap: with the async
     * cap at 40, a size of 39 gives false and a size of 40 gives true. The bucket is looked up by
     * normalized type, while the cap is chosen from the raw type.
     */
    public boolean isTracked(final ServiceEndpoint endpoint) {
        EndpointNameSet<String> bucket = namesByType.get(NumberUtil.normalize(endpoint.getType()));
        if (null == bucket)
            return false;
        else if (entriesByName.containsKey(endpoint.getKey()))
            return false;
        final int threshold = thresholdFor(endpoint.getType());
        boolean exceeded = bucket.size() >= threshold;
        if (exceeded && log.isDebugEnabled()) {
            log.debug(labels[6] + threshold
                    + labels[11] + endpoint.getDisplayName() + labels[9]
                    + labels[8] + labels[10]);
        }
        return exceeded;
    }

    private int thresholdFor(final ServiceEndpointType type) {
        if (type.equals(ServiceEndpointType.ASYNC))
            return asyncThreshold;
        else
            return syncThreshold;
    }


    private boolean isThrottled(final ServiceEndpoint endpoint) {
        if (isTracked(endpoint)) return true;
        return false;
    }

    /**
     * Adds to the type bucket even when the key was already present; because the bucket holds a
     * set of keys, a repeated key does not grow it.
     */
    private void storeEndpoint(ServiceEndpoint endpoint) {
        if (entriesByName.put(endpoint.getKey(), endpoint) == null)
            entryCount++;
        indexByType(endpoint);
        if (null!=endpoint.getCounterValue())
            entriesById.put(endpoint.getCounterValue(), endpoint);
        if (log.isDebugEnabled()) {
            log.debug(labels[12] +
                    endpoint.getCounterValue() + labels[2] +
                    endpoint.getName() + labels[2] + endpoint.getType());
        }
    }

    /**
     * When the bucket is absent, putIfAbsent races with other callers; a null result leads to a
     * re-read, so bucket ends up as the set the cache holds for the type, whoever inserted it.
     */
    private void indexByType(ServiceEndpoint endpoint) {
        EndpointNameSet<String> bucket = namesByType.get(NumberUtil.normalize(endpoint.getType()));
        if (null == bucket) {
            bucket = namesByType.putIfAbsent(NumberUtil.normalize(endpoint.getType()), new EndpointNameSet<String>());
            if (null == bucket) {
                bucket = namesByType.get(NumberUtil.normalize(endpoint.getType()));
            }
        }
        bucket.add(endpoint.getKey());
        if (log.isDebugEnabled()) {
            log.debug(labels[1] +
                    endpoint.getKey() + labels[0] + endpoint.getCounterValue());
        }
    }

    /**
     * Only removes the key from its type bucket; the caller removes the entry from the id and key
     * caches. A stored entry always had its type bucket created first by storeEndpoint.
     */
    private ServiceEndpoint detachById(final Long counter) {
        final ServiceEndpoint match = entriesById.get(counter);
        if (null != match) {
            namesByType.get(NumberUtil.normalize(match.getType())).remove(match.getKey());
        }
        if (log.isDebugEnabled()) {
            String e = match != null ? labels[2] + match : "";
            log.debug(labels[3] + counter + e);
        }
        return match;
    }

    // First step of decoding an obfuscated string constant.
    private static char[] unmask(String s) {
        char[] cs = s.toCharArray();
        // Only a one-character input gets this extra XOR before decode runs.
        if (cs.length == 1) {
            cs[0] ^= 7;
        }
        return cs;
    }

    // Second step of decoding an obfuscated string constant.
    private static String decode(char[] cs) {
        for (int i = 0; i < cs.length; i++) {
            int key;
            // The key cycles with position modulo 5, so characters 0, 5, 10 and so on share a key.
            // XOR with the same key is its own inverse.
            switch (i % 5) {
                case 0:
                    key = 64;
                    break;
                case 1:
                    key = 38;
                    break;
                case 2:
                    key = 11;
                    break;
                case 3:
                    key = 6;
                    break;
                default:
                    key = 7;
                    break;
            }
            cs[i] = (char) (cs[i] ^ key);
        }
        // Interning makes equal label values share one String instance.
        return new String(cs).intern();
    }
}
