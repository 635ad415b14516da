/*
 * Controls whether transaction interception is installed, by building InterceptorBinding objects
 * that route matched methods to CacheListener and applying them through a BciSession. start must
 * run first: it creates the session, binds a CacheListener instance and, when enabled, installs
 * the fixed core, lifecycle, callback and dispatch bindings plus any loaded custom ones. Later,
 * setEnabled and loadBindings call reapplyInterceptors, which opens an update on the same session
 * and then either removes its bindings or applies the full set again. The enabled state is
 * mirrored into CacheListener, and several loops stop early when the shared ControlFlags switch is
 * set.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineException;
import com.fenvetra.ee.agent.appagent.services.bciengine.BciSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptionContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatch;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TypeMatch;
import com.fenvetra.ee.agent.util.ControlFlags;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.List;

public class TransactionMonitorConfig
{
    /**
     * The logger name and every match string are produced by xorDecode at class load. The rest of
     * the class refers to them only by array index, so reordering STRINGS changes which names the
     * bindings match.
     */
    private static final Logger logger = Logger.getLogger(xorDecode(toXorChars("")));
    private static final String[] STRINGS = {
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars(""))};

    /**
     * Created in start; reapplyInterceptors, applyBindings and the add helpers all use it, so
     * start has to run before any of them.
     */
    private BciSession session;
   /**
    * Starts as true, so interception is on unless configure or setEnabled turns it off.
    */
   private boolean enabled = true;
    /**
     * Custom bindings built by loadBindings; applyBindings treats null, the state before the first
     * load, as no extras.
     */
    private List<InterceptorBinding> bindings;
    /**
     * Volatile, so a value set on one thread is visible to readers on other threads without
     * locking.
     */
    private volatile boolean suppressNative;
    private volatile String[][] nameMappings;

    public void logConfig()
    {
        // Hands this config to a new TransactionConfigListener and registers it; this method logs
        // nothing itself.
        new TransactionConfigListener(this).register();
    }

    public boolean isSuppressNative()
    {
        return suppressNative;
    }

    public void setSuppressNative(boolean suppressNative)
    {
        this.suppressNative = suppressNative;
    }

    /** Pairs of names, each naming what the first is to be reported as. */
    public void setNameMappings(String[][] nameMappings)
    {
        this.nameMappings = nameMappings;
    }

    public void configure(ConfigData configData)
    {
        // Reads the property named by STRINGS[6] and passes the current value as the default. Only
        // the field changes, so unlike setEnabled this does not touch the bindings already
        // installed.
        enabled = StringUtils.parseBoolean((String) configData.getProperties().get(STRINGS[6]), enabled);
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public void setEnabled(boolean enabled)
    {
        // Does nothing when the value is unchanged, so repeated calls never rebuild the session's
        // bindings.
        if (enabled != this.enabled)
        {
            this.enabled = enabled;
            // The static CacheListener flag is set first, and the bindings are updated after it.
            CacheListener.setEnabled(this.enabled);
            reapplyInterceptors();
        }
    }

    /**
     * Synchronized on this, the same lock that loadBindings and the custom-binding block of
     * applyBindings hold, so a reapply and a reload cannot interleave.
     */
    private synchronized void reapplyInterceptors()
    {
        // The switch is read once at entry, so the whole pass works with one value.
        boolean bVar = ControlFlags.flowSwitch;
        try
        {
            // Uses beginUpdate rather than the begin used in start; the finally block below closes
            // it with end on every path.
            session.beginUpdate();

            try
            {
                if (!enabled)
                {
                    // Loops over a copy so that removals do not alter the collection being
                    // iterated.
                    for (InterceptorBinding binding : new ArrayList<InterceptorBinding>(session.getBindings()))
                    {
                        session.remove(binding);
                        // With the switch set, only the first binding is removed and the full set
                        // is then applied again; with it clear, every binding is removed and
                        // nothing is applied.
                        if (bVar)
                            break;
                    }
                    if (bVar)
                        applyBindings();
                }
                else
                {
                    applyBindings();
                }
            }
            finally
            {
                session.end();
            }
        }
        catch (BciEngineException e)
        {
            // Engine failures are logged with the class's simple name as prefix and are not
            // rethrown, so callers of setEnabled or loadBindings see no error.
            e.log(logger, getClass().getSimpleName() + STRINGS[5]);
        }
    }

    public void start(InterceptionContext sd)
    {
        boolean bVar = ControlFlags.flowSwitch;
        // Each call replaces the session, and later reapplies operate only on this new one.
        session = new BciSession(logger, sd);

        // The listener instance is bound whether or not interception is enabled.
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new CacheListener());

        if (enabled)
        {
            try
            {
                // begin and end bracket the batch of adds, and end runs in finally even when an
                // add throws.
                session.begin();
                try
                {
                    applyBindings();
                }
                finally
                {
                    session.end();
                }
            }
            catch (BciEngineException e)
            {
                e.log(logger, getClass().getSimpleName() + STRINGS[11]);
            }
        }
        // Set on both branches, so after start the CacheListener flag always matches enabled.
        CacheListener.setEnabled(enabled);
        // When flowToggle is set, flowSwitch becomes the negation of the value read at entry,
        // which changes the early exits in later applyBindings, reapplyInterceptors and
        // loadBindings calls.
        if (ControlFlags.flowToggle)
            ControlFlags.flowSwitch = !bVar;
    }

    /**
     * Only adds bindings, so the caller must already hold an open session from begin or
     * beginUpdate.
     */
    private void applyBindings()
    {
        boolean bVar = ControlFlags.flowSwitch;
        // The fixed bindings are added first, in this order, and the custom ones from loadBindings
        // follow.
        addCoreBindings();
        addLifecycleBindings();
        addCallbackBindings();
        addDispatchBindings();

        // The lock keeps loadBindings from replacing the list during iteration.
        // reapplyInterceptors already holds it; start takes it only here.
        synchronized (this)
        {
            if (bindings != null)
            {
                for (InterceptorBinding binding : bindings)
                {
                    session.add(binding);
                    if (bVar)
                        break;
                }
            }
        }
    }

    private void addCoreBindings()
    {
        // STRINGS[0] is the second argument of every TypeMatch in this class; here the method
        // match on STRINGS[1] is scoped to this type.
        TypeMatch dd1 = new TypeMatch(STRINGS[3], STRINGS[0], new String[] { STRINGS[4], STRINGS[2] });
        MethodMatch ld1 = new MethodMatch(STRINGS[1],
                dd1);

        InterceptorBinding bd1 = new InterceptorBinding(ld1,
                CacheListener.class);
        session.add(bd1);
    }

    private void addLifecycleBindings()
    {
        // This MethodMatch form takes a name and a one-element array instead of a TypeMatch, the
        // same form loadBindings uses for custom pairs.
        MethodMatch ld1 = new MethodMatch(STRINGS[7], new String[] { STRINGS[8] });
        InterceptorBinding bd1 = new InterceptorBinding(ld1,
                CacheListener.class);
        session.add(bd1);

        // STRINGS[10] serves as a type here and in addDispatchBindings, and as the array argument
        // in addCallbackBindings.
        TypeMatch dd2 = new TypeMatch(STRINGS[10], STRINGS[0], new String[0]);
        MethodMatch ld2 = new MethodMatch(STRINGS[9],
                dd2);
        InterceptorBinding bd2 = new InterceptorBinding(ld2,
                CacheListener.class);
        session.add(bd2);
    }

    private void addCallbackBindings()
    {
        MethodMatch ld1 = new MethodMatch(STRINGS[14], new String[] { STRINGS[10] });
        InterceptorBinding bd1 = new InterceptorBinding(ld1,
                CacheListener.class);
        session.add(bd1);

        MethodMatch ld2 = new MethodMatch(STRINGS[12], new String[] { STRINGS[13] });
        InterceptorBinding bd2 = new InterceptorBinding(ld2,
                CacheListener.class);
        session.add(bd2);

    }

    private void addDispatchBindings()
    {
        // Each binding gets its own TypeMatch object, even where the arguments repeat, as in the
        // three STRINGS[10] matches below.
        TypeMatch dd1 = new TypeMatch(STRINGS[10], STRINGS[0], new String[0]);
        MethodMatch ld1 = new MethodMatch(STRINGS[20],
                dd1);
        InterceptorBinding bd1 = new InterceptorBinding(ld1,
                CacheListener.class);
        session.add(bd1);

        TypeMatch dd2 = new TypeMatch(STRINGS[21], STRINGS[0], new String[0]);
        MethodMatch ld2 = new MethodMatch(STRINGS[22],
                dd2);
        InterceptorBinding bd2 = new InterceptorBinding(ld2,
                CacheListener.class);
        session.add(bd2);

        TypeMatch dd3 = new TypeMatch(STRINGS[10], STRINGS[0], new String[0]);
        MethodMatch ld3 = new MethodMatch(STRINGS[19],
                dd3);
        InterceptorBinding bd3 = new InterceptorBinding(ld3,
                CacheListener.class);
        session.add(bd3);

        TypeMatch dd4 = new TypeMatch(STRINGS[10], STRINGS[0], new String[0]);
        MethodMatch ld4 = new MethodMatch(STRINGS[18],
                dd4);
        InterceptorBinding bd4 = new InterceptorBinding(ld4,
                CacheListener.class);
        session.add(bd4);

    }

    /**
     * Each inner array needs at least two entries: index 0 and index 1 form a method match and are
     * logged, and later entries are ignored. For example, {{a, b}} yields one binding on method a
     * with array {b}.
     */
    synchronized void loadBindings(String[][] newBindings)
    {
        boolean bVar = ControlFlags.flowSwitch;
        // The list is replaced rather than appended to, so earlier custom bindings are dropped,
        // and an empty input leaves an empty list instead of null.
        bindings = new ArrayList<InterceptorBinding>();
        for (String[] binding : newBindings)
        {
            MethodMatch ld = new MethodMatch(binding[0], new String[] { binding[1] });
            InterceptorBinding bd = new InterceptorBinding(ld,
                    CacheListener.class);
            bindings.add(bd);

            logger.info(STRINGS[16] + binding[0] + STRINGS[17] + binding[1] + STRINGS[15]);
            // With the switch set, only the first pair is kept and flowToggle flips once.
            if (bVar)
            {
                ControlFlags.flowToggle = !ControlFlags.flowToggle;
                break;
            }
        }
        // Runs even while disabled; whether the new bindings get installed then depends on enabled
        // and the switch, as reapplyInterceptors decides.
        reapplyInterceptors();
    }

                    private static char[] toXorChars(String value)
                    {
                        final char[] array = value.toCharArray();
                        // Only a one-character input is changed here; empty and longer strings
                        // come back as their raw characters.
                        if (array.length == 1)
                            array[0] = (char) (array[0] ^ 64);
                        return array;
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
                                    key = 21;
                                    break;
                                case 1:
                                    key = 101;
                                    break;
                                case 2:
                                    key = 17;
                                    break;
                                case 3:
                                    key = 104;
                                    break;
                                default:
                                    key = 64;
                                    break;
                            }
                            // The key repeats every five characters, so position 7 uses the case 2
                            // key; applying the same XOR twice gives back the input.
                            array[i] = (char) (array[i] ^ key);
                        }

                        return new String(array).intern();
                    }

                }
