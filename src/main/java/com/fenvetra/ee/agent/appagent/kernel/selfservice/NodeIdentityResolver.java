/*
 * Works out the application, tier and node names for this JVM and builds a node name when none was
 * configured. Callers pass raw names through the first-write-wins setters, run resolve() to apply
 * defaults and flag a missing node name, then call start(). When the node name is missing, start()
 * schedules resolution and installs the app-server interceptors. Later isComplete() calls build a
 * name from the main class or app-server type, the short host name and a shared id, then notify
 * the listener and remove the interceptors. register() and await() let instrumented code lower
 * that shared id before the name is built.
 */
package com.fenvetra.ee.agent.appagent.kernel.selfservice;

import com.fenvetra.ee.agent.appagent.AgentEntryPoint;
import com.fenvetra.ee.agent.appagent.kernel.AgentKernel;
import com.fenvetra.ee.agent.resolver.NodeNameSink;
import com.fenvetra.ee.agent.resolver.ResolverCallback;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.ThreadUtils;
import com.fenvetra.ee.util.SystemProperties;
import com.fenvetra.ee.util.collections.ClassStringMap;
import com.fenvetra.ee.util.javaspecific.BoundedCounter;
import com.fenvetra.ee.util.spi.AtomicCounter;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Provides identity information for the current VM.
 */
public class NodeIdentityResolver
        implements ResolverCallback {
    /**
     * After 300000 ms (5 minutes) from start(), resolution is forced even when parts of the name
     * are unavailable.
     */
    private static final long STALENESS_MS = 300000L;
    /**
     * Default wait before the first build attempt, 120000 ms (2 minutes); a system property can
     * override it.
     */
    private static final long DEFAULT_DEADLINE_MS = 120000L;

    /**
     * Name of the system property that overrides the first-attempt delay; decoded in the static
     * block.
     */
    private static final String encodedKey;
    /**
     * Fixed at construction from the property or DEFAULT_DEADLINE_MS; start() adds it to the
     * current time to set nextRefreshAt.
     */
    private final long deadlineOffsetMillis;

    /**
     * Raw names from the setters, each kept from the first call that passes a non-null value.
     */
    private String appName;
    private String tierName;
    private String nodeName;

    /**
     * Effective names read by the getters without locking; resolve() sets them, and isComplete()
     * replaces the node name once one is built.
     */
    private volatile String resolvedAppName;
    private volatile String resolvedTierName;
    private volatile String resolvedNodeName;

    private volatile String hostName;
    private volatile Logger logger;

    /**
     * Set by resolve() when the node or tier name is blank or equals one of the two placeholder
     * values; a true nodeNameMissing is what makes start() enable resolution.
     */
    private volatile boolean nodeNameMissing;
    private volatile boolean tierNameMissing;

    /**
     * Once resolved is true, isComplete() returns on its lock-free fast path. enabled is set only
     * by start(), and forceRefresh only after the staleness deadline has passed.
     */
    private volatile boolean resolved;
    private volatile long stalenessDeadline;
    private volatile long nextRefreshAt;
    private volatile boolean forceRefresh;
    private volatile boolean enabled;

    private String mainClassName;
    private volatile NodeNameSink resolverListener;

    /**
     * Source of the numeric part of the node name; buildNodeName() appends a drawn id only while
     * it is below Integer.MAX_VALUE.
     */
    private AtomicCounter idGenerator = new BoundedCounter(Integer.MAX_VALUE);
    /**
     * Entries from register(), keyed by object, that await() uses to lower the shared id.
     */
    private ClassStringMap<Object, CacheEntry> pendingObjects = new ClassStringMap<Object, CacheEntry>();

    /**
     * Non-null only between start() installing the interceptors and stopInterceptors() removing
     * them.
     */
    private AppServerInterceptors interceptorSetup;

    private static final String[] strings;

    static {
        // Every entry is decoded the same way: each character is XORed with a key chosen by its
        // position modulo 5, and the result is interned.
        String[] strings1 = new String[10];
        String s;

        // The property key is decoded first and kept apart from the string table.
        char[] keyData = "".toCharArray();
        for (int i = 0, keyDataLength = keyData.length; i < keyDataLength; ++i) {
            char c = keyData[i];
            switch (i % 5) {
                case 0:
                    c ^= 'i';
                    break;
                case 1:
                    c ^= 'q';
                    break;
                case 2:
                    c ^= 14;
                    break;
                case 3:
                    c ^= 'G';
                    break;
                default:
                    c ^= 'x';
                    break;
            }
            keyData[i] = c;
        }
        encodedKey = new String(keyData).intern();

        char[] data0 = "".toCharArray();
        for (int i = 0, data0Length = data0.length; i < data0Length; ++i) {
            char c = data0[i];
            switch (i % 5) {
                case 0:
                    c ^= 'i';
                    break;
                case 1:
                    c ^= 'q';
                    break;
                case 2:
                    c ^= 14;
                    break;
                case 3:
                    c ^= 'G';
                    break;
                default:
                    c ^= 'x';
                    break;
            }
            data0[i] = c;
        }
        s = new String(data0).intern();
        strings1[0] = s;

        char[] data1 = "".toCharArray();
        for (int i = 0, data1Length = data1.length; i < data1Length; ++i) {
            char c = data1[i];
            switch (i % 5) {
                case 0:
                    c ^= 'i';
                    break;
                case 1:
                    c ^= 'q';
                    break;
                case 2:
                    c ^= 14;
                    break;
                case 3:
                    c ^= 'G';
                    break;
                default:
                    c ^= 'x';
                    break;
            }
            data1[i] = c;
        }
        s = new String(data1).intern();
        strings1[1] = s;

        char[] data2 = "".toCharArray();
        for (int i = 0, data2Length = data2.length; i < data2Length; ++i) {
            char c = data2[i];
            switch (i % 5) {
                case 0:
                    c ^= 'i';
                    break;
                case 1:
                    c ^= 'q';
                    break;
                case 2:
                    c ^= 14;
                    break;
                case 3:
                    c ^= 'G';
                    break;
                default:
                    c ^= 'x';
                    break;
            }
            data2[i] = c;
        }
        s = new String(data2).intern();
        strings1[2] = s;

        char[] data3 = "".toCharArray();
        for (int i = 0, data3Length = data3.length; i < data3Length; ++i) {
            char c = data3[i];
            switch (i % 5) {
                case 0:
                    c ^= 'i';
                    break;
                case 1:
                    c ^= 'q';
                    break;
                case 2:
                    c ^= 14;
                    break;
                case 3:
                    c ^= 'G';
                    break;
                default:
                    c ^= 'x';
                    break;
            }
            data3[i] = c;
        }
        s = new String(data3).intern();
        strings1[3] = s;

        char[] data4 = "".toCharArray();
        for (int i = 0, data4Length = data4.length; i < data4Length; ++i) {
            char c = data4[i];
            switch (i % 5) {
                case 0:
                    c ^= 'i';
                    break;
                case 1:
                    c ^= 'q';
                    break;
                case 2:
                    c ^= 14;
                    break;
                case 3:
                    c ^= 'G';
                    break;
                default:
                    c ^= 'x';
                    break;
            }
            data4[i] = c;
        }
        s = new String(data4).intern();
        strings1[4] = s;

        char[] data5 = "".toCharArray();
        for (int i = 0, data5Length = data5.length; i < data5Length; ++i) {
            char c = data5[i];
            switch (i % 5) {
                case 0:
                    c ^= 'i';
                    break;
                case 1:
                    c ^= 'q';
                    break;
                case 2:
                    c ^= 14;
                    break;
                case 3:
                    c ^= 'G';
                    break;
                default:
                    c ^= 'x';
                    break;
            }
            data5[i] = c;
        }
        s = new String(data5).intern();
        strings1[5] = s;

        char[] data6 = "".toCharArray();
        for (int i = 0, data6Length = data6.length; i < data6Length; ++i) {
            char c = data6[i];
            switch (i % 5) {
                case 0:
                    c ^= 'i';
                    break;
                case 1:
                    c ^= 'q';
                    break;
                case 2:
                    c ^= 14;
                    break;
                case 3:
                    c ^= 'G';
                    break;
                default:
                    c ^= 'x';
                    break;
            }
            data6[i] = c;
        }
        s = new String(data6).intern();
        strings1[6] = s;

        char[] data7 = "".toCharArray();
        for (int i = 0, data7Length = data7.length; i < data7Length; ++i) {
            char c = data7[i];
            switch (i % 5) {
                case 0:
                    c ^= 'i';
                    break;
                case 1:
                    c ^= 'q';
                    break;
                case 2:
                    c ^= 14;
                    break;
                case 3:
                    c ^= 'G';
                    break;
                default:
                    c ^= 'x';
                    break;
            }
            data7[i] = c;
        }
        s = new String(data7).intern();
        strings1[7] = s;

        char[] data8 = "".toCharArray();
        for (int i = 0, data8Length = data8.length; i < data8Length; ++i) {
            char c = data8[i];
            switch (i % 5) {
                case 0:
                    c ^= 'i';
                    break;
                case 1:
                    c ^= 'q';
                    break;
                case 2:
                    c ^= 14;
                    break;
                case 3:
                    c ^= 'G';
                    break;
                default:
                    c ^= 'x';
                    break;
            }
            data8[i] = c;
        }
        s = new String(data8).intern();
        strings1[8] = s;

        char[] data9 = "".toCharArray();
        for (int i = 0, data9Length = data9.length; i < data9Length; ++i) {
            char c = data9[i];
            switch (i % 5) {
                case 0:
                    c ^= 'i';
                    break;
                case 1:
                    c ^= 'q';
                    break;
                case 2:
                    c ^= 14;
                    break;
                case 3:
                    c ^= 'G';
                    break;
                default:
                    c ^= 'x';
                    break;
            }
            data9[i] = c;
        }
        s = new String(data9).intern();
        strings1[9] = s;
        // The table is published only after all ten entries have been filled.
        strings = strings1;
    }

    /**
     * The delay is read once, so changing the property later has no effect on an existing
     * instance.
     */
    public NodeIdentityResolver() {
        deadlineOffsetMillis = decodeDelay(DEFAULT_DEADLINE_MS);
    }

    /**
     * Looks up the system property named by encodedKey and passes its value, with dflt as the
     * fallback, to StringUtils.parseOrDefault.
     */
    private static long decodeDelay(final long dflt) {
        String s = SystemProperties.get(encodedKey);
        return StringUtils.parseOrDefault(s, dflt);
    }

    public String getAppName() {
        return resolvedAppName;
    }

    public String getTierName() {
        return resolvedTierName;
    }

    public String getNodeName() {
        return resolvedNodeName;
    }

    /**
     * First write wins. A later non-null value is ignored, while a null argument leaves the field
     * open for a later call.
     */
    public synchronized void setAppName(final String appName) {
        if (this.appName == null) {
            this.appName = appName;
        }
    }

    public synchronized void setTierName(final String tierName) {
        if (this.tierName == null) {
            this.tierName = tierName;
        }
    }

    public synchronized void setNodeName(final String nodeName) {
        if (this.nodeName == null) {
            this.nodeName = nodeName;
        }
    }

    /**
     * Must run before start(), which only enables resolution when this has set nodeNameMissing.
     */
    public void resolve() {
        final boolean dummyVar = AgentFlags.dummyFlag;

        resolvedAppName = appName;
        resolvedTierName = tierName;
        resolvedNodeName = nodeName;
        // A blank app name, or one equal to strings[7] or strings[2], is replaced by the default
        // strings[9]; the tier name gets the same test with default strings[8].
        if (StringUtils.isBlank(resolvedAppName) || resolvedAppName.equals(strings[7]) || resolvedAppName.equals(strings[2])) {
            resolvedAppName = strings[9];
        }
        if (StringUtils.isBlank(resolvedTierName) || resolvedTierName.equals(strings[7]) || resolvedTierName.equals(strings[2])) {
            resolvedTierName = strings[8];
            tierNameMissing = true;
        }
        // The node name is not replaced here. It is only flagged, so that isComplete() can build
        // it later.
        if (StringUtils.isBlank(resolvedNodeName) || resolvedNodeName.equals(strings[7]) || resolvedNodeName.equals(strings[2])) {
            nodeNameMissing = true;
        }

        if (dummyVar) {
            AgentFlags.dummyState = !AgentFlags.dummyState;
        }
    }

    /**
     * True after resolve() found no usable node name; stays true even after isComplete() has built
     * one.
     */
    public boolean isPending() {
        return nodeNameMissing;
    }

    /**
     * get the value of resolved.  If resolution is allowed, check resolved status,
     * and try and build node name if so.
     * <p/>
     * Remove the interceptors once the node name was resolved.
     */
    @SuppressWarnings({"SimplifiableIfStatement"})
    public boolean isComplete() {
        // Lock-free check on the volatile flags. Until start() enables resolution, this returns
        // resolved without doing any work.
        if (resolved || !enabled) {
            return resolved;
        }

        synchronized (this) {
            final long currentTimeMillis = System.currentTimeMillis();

            // Looks up the main class only while the agent kernel has not started; if the lookup
            // gives null, it is tried again on later calls.
            if (mainClassName == null && !AgentKernel.getInstance().isStarted()) {
                mainClassName = findMainClassName();
            }
            // The host name is looked up once. On UnknownHostException it falls back to
            // strings[2], the same value resolve() treats as a placeholder, so the lookup is not
            // repeated.
            if (hostName == null) {
                try {
                    hostName = InetAddress.getLocalHost().getHostName();
                    if (logger != null) {
                        logger.info(strings[3] + hostName);
                    }
                } catch (UnknownHostException e) {
                    if (logger != null) {
                        logger.error(String.format(strings[1], e), e);
                    }
                    hostName = strings[2];
                }
            }

            //attempt to build node name once the refresh time is reached
            if (!resolved && currentTimeMillis >= nextRefreshAt) {

                //if staleness time is passed, set force flag so we generate even if missing values.
                if (currentTimeMillis > stalenessDeadline) {
                    // Example: start() at t=0 with the default delay puts the first attempt at
                    // t>=120000; any attempt after t=300000 sets forceRefresh.
                    forceRefresh = true;
                }

                // A null result leaves resolved false, so the next call after nextRefreshAt tries
                // again.
                resolvedNodeName = buildNodeName();
                if (resolvedNodeName != null) {

                    if (logger != null) {
                        logger.info(strings[4] + resolvedNodeName);
                    }
                    // The listener is called while this lock is held, with the built name.
                    resolved = true;
                    if (resolverListener != null) {
                        resolverListener.accept(resolvedNodeName);
                    }
                }
            }
        }

        // Runs outside the lock. After this, calls take the fast path and return early without
        // reaching this point.
        if (resolved) {
            stopInterceptors();
        }
        return resolved;
    }

    /**
     * Clears the reference after uninstalling, so a second call does nothing.
     */
    private void stopInterceptors() {
        if (interceptorSetup != null) {
            interceptorSetup.uninstall();
        }
        interceptorSetup = null;
    }

    /**
     * Attempt to build unique name for this node.  If values needed are missing and force flag is not set,
     * return null.
     */
    private String buildNodeName() {
        // Draws a fresh id on every attempt, even when no name is built.
        String s = null;
        int id = idGenerator.next();
        // Builds a name when forced, or when the host name is known and the id is below
        // Integer.MAX_VALUE; otherwise returns null.
        if (forceRefresh || ((hostName != null && id < Integer.MAX_VALUE))) {
            StringBuilder buf = new StringBuilder();
            // The leading part is the short main-class name; the app-server matcher result is used
            // instead when there is no main class, and appended as well when AgentFlags.dummyFlag
            // is set.
            if (mainClassName != null) {
                buf.append(toShortName(mainClassName));
                if (AgentFlags.dummyFlag) {
                    buf.append(buildFromAppServerTypes());
                }
            } else {
                buf.append(buildFromAppServerTypes());
            }
            if (hostName != null) {
                // A separator is added only when something already sits in the buffer; the same
                // rule applies before the id.
                if (buf.length() > 0) {
                    buf.append("");
                }
                // Keeps only the text before the first dot and writes it back to hostName, so
                // "alpha.beta" becomes "alpha" for this and later builds. A leading dot (index 0)
                // leaves the name unchanged.
                int i = hostName.indexOf('.');
                if (i > 0) {
                    hostName = hostName.substring(0, i);
                }
                buf.append(hostName);
            }
            // The id is left out once the counter has reached Integer.MAX_VALUE.
            if (id < Integer.MAX_VALUE) {
                if (buf.length() > 0) {
                    buf.append("");
                }
                buf.append(Integer.toString(id));
            }
            s = buf.toString();
        }
        return s;
    }

    /**
     * Takes the bottom frame of the main thread's stack as the main class. Returns null when there
     * is no main thread or the stack has fewer than two frames.
     */
    private String findMainClassName() {
        String s = null;
        Thread main = AgentEntryPoint.getMainThread();
        if (main != null) {
            StackTraceElement[] stackTrace = ThreadUtils.getStackTrace(main);
            if (stackTrace.length >= 2) {
                StackTraceElement element = stackTrace[stackTrace.length - 1];
                s = element.getClassName();
                if (logger != null) {
                    logger.info(strings[6] + s);
                }
            }
        }
        return s;
    }

    /**
     * Stored in a volatile field so that isComplete(), called on any thread, sees the latest
     * listener.
     */
    public void setListener(final NodeNameSink resolverListener) {
        this.resolverListener = resolverListener;
    }

    /**
     * The logger is only created here, which is why every log call above checks for null first.
     */
    public void start() {
        logger = Logger.getLogger(strings[0]);

        if (nodeNameMissing) {
            synchronized (this) {
                enabled = true;
                long currentTimeMillis = System.currentTimeMillis();
                // Example: with the default delay, starting at t=1000 gives nextRefreshAt=121000
                // and stalenessDeadline=301000.
                nextRefreshAt = currentTimeMillis + deadlineOffsetMillis;
                stalenessDeadline = currentTimeMillis + STALENESS_MS;
            }

            // The interceptors are installed outside the lock, and only when a node name is still
            // needed.
            interceptorSetup = new AppServerInterceptors();
            interceptorSetup.install();
        }
    }

    /**
     * Remembers an id for the given key, if the id is positive.
     *
     * @param key  object the id belongs to
     * @param type id to remember
     */
    void register(Object key, int type) {
        // Ids of zero or below are not stored, so await() ignores keys registered with them.
        if (type > 0) {
            pendingObjects.put(key, new CacheEntry(type));
        }
    }

    /**
     * Lowers the shared id to the id remembered for the given key, logging the entry once.
     *
     * @param key object passed to {@link #register(Object, int)}
     */
    void await(Object key) {
        final boolean dummyVar = AgentFlags.dummyFlag;
        // Logs only once per entry, tracked by its logged flag.
        CacheEntry entry = pendingObjects.get(key);
        if (entry != null) {
            if (logger != null && !entry.logged) {
                logger.info(strings[5] + Integer.toString(entry.id));
                entry.logged = true;
            }
            //lower the shared id to the entry's id, retrying if another thread changed it meanwhile
            int test;
            // When AgentFlags.dummyFlag is false, the loop draws the current id and retries while
            // the entry's id is lower and compareAndSet fails. When the flag is true, the body
            // runs only once.
            do {
                test = idGenerator.next();
            } while (entry.id < test && (!idGenerator.compareAndSet(test, entry.id) || dummyVar) && !dummyVar);
        }
    }

    /**
     * Maps the main class to a known app server name, or else to its simple class name.
     */
    private String toShortName(String classname) {
        // For a main class with a known app-server type, that type's name is returned directly
        // unless AgentFlags.dummyFlag is set.
        String s = classname;
        AppServerTypeBasedOnMainClass type = AppServerTypeBasedOnMainClass.fromMainClass(classname);
        if (type != null) {
            s = type.getName();
            if (!AgentFlags.dummyFlag) {
                return s;
            }
        }
        // Otherwise keeps the text after the last dot, so "a.b.Main" gives "Main"; a name ending
        // in a dot is kept whole.
        int i = s.lastIndexOf('.');
        if (i >= 0 && i < s.length() - 1) {
            s = s.substring(i + 1);
        }
        return s;
    }

    /**
     * Set by resolve() when the tier name was blank or a placeholder and the default was used.
     */
    public boolean isTierNameMissing() {
        return tierNameMissing;
    }

    /**
     * Returns the name from the first matcher that matches, or an empty string if none does. With
     * AgentFlags.dummyFlag set, the loop stops after the first matcher whether or not it matched.
     */
    private String buildFromAppServerTypes() {
        final boolean dummyVar = AgentFlags.dummyFlag;
        String s = "";
        AppServerMatcher[] matchers = AppServerMatcher.matchers;
        if (matchers != null) {
            for (AppServerMatcher matcher : matchers) {
                AppServerTypeBasedOnMainClass match = matcher.match();
                if (match != null) {
                    s = match.getName();
                    if (!dummyVar) {
                        break;
                    }
                }
                if (dummyVar) {
                    break;
                }
            }
        }
        return s;
    }

}
