/*
 * Switches a pair of broad class-matching bindings on and off, and turns the classes they report
 * into narrow per-class bindings. The constructor builds two InterceptorBinding targets from
 * ClassMatcher2 instances that share one index, method handler, class filter and class handler. It
 * also registers two descriptor instances whose listeners are built with this manager.
 * instrumentAll adds both targets behind setupGate, and instrumentPending removes them and reopens
 * that gate. recordPreparedStatement and recordStatement pass a class name to one of two per-class
 * instrumenters, publish a trace record when the name is new, and arm a single
 * ScheduledRefreshTask through refreshGate. onPropertyValuesChanged feeds configured names to the
 * same two instrumenters.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.dynamic;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.BaseInstrumenter;
import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineException;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassInstrumentationEvent;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatcher2;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchIndex;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ByteCodeClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ConfigListener;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ConfigLookup;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.EventContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.HookArgs;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.HookValue;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ServiceLifecycle;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.SqlTraceRecorder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.ConnectionRuleSet;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.JdbcContextFacade;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.collections.ClassStringMap;
import com.fenvetra.ee.util.javaspecific.DefaultToggleGate;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.ToggleFlag;
import com.fenvetra.util.org.apache.log4j.Logger;

import static com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.dynamic.JdbcInterceptionPoints.interceptionPoints;

import java.util.Iterator;
import java.util.Set;

@Deprecated
public class JdbcInstrumentationManager extends BaseInstrumenter implements
        ConfigListener, ServiceLifecycle {

    private static final Logger logger = Logger
            .getLogger(decode(toChars("")));

    /**
     * Supplies the refresh delay read by scheduleRefresh and the class-name registry given to both
     * instrumenters and checked in onPropertyValuesChanged.
     */
    private final ConnectionRuleSet settings;

    /**
     * Built once in the constructor; instrumentAll adds this exact object and instrumentPending
     * removes it, so both calls refer to the same binding.
     */
    private final InterceptorBinding connectionTarget;

    private final InterceptorBinding statementTarget;

    private final JdbcConnectionInstrumenter connectionAdapter;

    private final JdbcStatementInstrumenter statementAdapter;

    /**
     * Remembers every name passed to registerClass, so each name triggers its work only once for
     * the life of this manager.
     */
    private final ClassStringMap<String, Boolean> reportedClasses = new ClassStringMap<String, Boolean>();

    /**
     * Set to true when instrumentAll starts and back to false only by instrumentPending. It stays
     * true when commitUpdate returns false or throws.
     */
    private final ToggleFlag setupGate = new DefaultToggleGate(false);

    /**
     * Set by scheduleRefresh so that only one refresh task is pending. instrumentAll clears it
     * after a commit that reports an update, which lets the next record call schedule another
     * task.
     */
    private final ToggleFlag refreshGate = new DefaultToggleGate(false);


    private static final String[] strings =  {
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
	  };


    /**
     * Each descriptor instance is bound to the fast registry before the InterceptorBinding naming
     * its class is built. The constructor builds connectionTarget and statementTarget but does not
     * add them; that is left to instrumentAll.
     */
    public JdbcInstrumentationManager(InstrumentationContext context, ConnectionRuleSet rules) {
        super(logger, context, false);
        this.settings = rules;

        MethodFilterHandler methodHandler = new MethodFilterHandler();
        ByteCodeClassFilter classFilter = new ByteCodeClassFilter();
        ClassMatchIndex matchIndex = new ClassMatchIndex();
        ClassFilterHandler classHandler = new ClassFilterHandler();

        // The connection and statement instrumenters both get rules.getConfig(), the same source
        // onPropertyValuesChanged checks before calling them.
        this.connectionAdapter = new JdbcConnectionInstrumenter(context,
                rules.getConfig());
        
        JdbcStatementInterceptorInfo staticsd = new JdbcStatementInterceptorInfo();
        
        staticsd.setListener(new ConnectionInstrumentationAdapter(this));
        
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(staticsd);
        
        
        
        // connectionTarget matches classes from getPreparedStatementConfig and routes them to
        // JdbcStatementInterceptorInfo.
        ClassMatcher2 connectionMatcher = new ClassMatcher2(matchIndex, 
                        methodHandler, classFilter, 
                        new ConfigLookup(getPreparedStatementConfig(), classHandler));
        this.connectionTarget = new InterceptorBinding(connectionMatcher,
                JdbcStatementInterceptorInfo.class, true);

        this.statementAdapter = new JdbcStatementInstrumenter(context,
                rules.getConfig());
        
        JdbcPreparedStatementInterceptorInfo statementSd = new JdbcPreparedStatementInterceptorInfo();
        statementSd.setListener(new StatementInstrumentationAdapter(this));
        
        
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(statementSd);
        
        // statementTarget matches classes from getStatementConfig and routes them to
        // JdbcPreparedStatementInterceptorInfo.
        ClassMatcher2 statementMatcher = new ClassMatcher2(matchIndex, 
                        methodHandler, classFilter,
                        new ConfigLookup(getStatementConfig(), classHandler));
        this.statementTarget = new InterceptorBinding(statementMatcher,
                JdbcPreparedStatementInterceptorInfo.class, true);

        // Each manager built while controlState is nonzero flips the global toggleState once.
        if (AgentFlags.controlState != 0) {
            AgentFlags.toggleState = !AgentFlags.toggleState;
        }
    }

    public void onInstrumentationEvent(ClassInstrumentationEvent aEvent,
            EventContext aContext) {
        // Null events or class names are ignored; the context argument is not used.
        if (aEvent != null && aEvent.getClassName() != null) {
            registerClass(aEvent.getClassName());
        }
    }

    public void onMethodEvent(ClassInstrumentationEvent aEvent, HookValue aValue, HookArgs aArg,
            EventContext aContext) {
        // HookValue, HookArgs and context are not read; only the class name matters.
        if (aEvent != null && aEvent.getClassName() != null) {
            registerClass(aEvent.getClassName());
        }
    }

    /**
     * Acts only when putIfAbsent returns null, meaning the name was not yet recorded. It then sets
     * the JDBC context mode and tries instrumentAll. If that returns true and controlState is 0,
     * it logs and returns. Otherwise, when instrumentAll is false or controlState is nonzero, the
     * debug line runs. Later calls with the same name do nothing.
     */
    void registerClass(String className) {
        if (this.reportedClasses.putIfAbsent(className, Boolean.TRUE) == null) {
            JdbcContextFacade.setMode(className);
            if (instrumentAll()) {
                logger.info(strings[8] + className + "");
                if (AgentFlags.controlState == 0) {
                    return;
                }
            }
            if (logger.isDebugEnabled()) {
                logger.debug(strings[10] + className + strings[9]);
            }
        }
    }

    public boolean instrumentAll() {

        // Only one caller passes the setup gate until it is reset.

        if (this.setupGate.compareAndSet(false, true)) {
            // Returns commitUpdate's result. It returns false when another caller already holds
            // the gate or when a BciEngineException is caught, and in both cases setupGate stays
            // true.
            try {
                beginUpdate();
                addBinding(this.connectionTarget);
                addBinding(this.statementTarget);
                boolean updated = commitUpdate();
                // Clearing refreshGate after a real change allows scheduleRefresh to arm a new
                // task.
                if (updated) this.refreshGate.set(false);
                return updated;
            } catch (BciEngineException e) {
                e.log(logger, this.getClass().getSimpleName()
                        + strings[0]);
                return false;
            }
        }

        return false;
    }

    /**
     * Sends the name to connectionAdapter. scheduleRefresh runs on every call, before and
     * regardless of whether the name is new. A publish failure is logged as a warning and not
     * rethrown, so the binding already made stays.
     */
    void recordPreparedStatement(String className) {
        scheduleRefresh();
        if (this.connectionAdapter.instrument(className)) {
            // record the newly instrumented class
            SqlTraceRecorder logger2 = JdbcStatementInterceptorInfo.createTraceRecorder();
            // The property key is the same strings entry that onPropertyValuesChanged compares
            // with appName before calling connectionAdapter.
            logger2.addProperty(strings[3],
                    className);

            try {
                logger2.publish();
                if (logger.isDebugEnabled()) {
                    logger.debug(strings[5] + className
                            + strings[7]);
                }
            } catch (Exception e) {
                logger.warn(strings[6] + className
                        + strings[4], e);
            }
        }
    }

    /**
     * Mirrors recordPreparedStatement but uses statementAdapter, with strings[13] as both the
     * trace property key and the appName checked in onPropertyValuesChanged.
     */
    void recordStatement(String className) {

        scheduleRefresh();
        if (this.statementAdapter.instrument(className)) {
            // record the newly instrumented class
            SqlTraceRecorder logger2 = JdbcStatementInterceptorInfo.createTraceRecorder();
            logger2.addProperty(strings[13], className);

            try {
                logger2.publish();
                if (logger.isDebugEnabled()) {
                    logger.debug(strings[12] + className
                            + strings[7]);
                }
            } catch (Exception e) {
                logger.warn(strings[11] + className
                        + strings[4], e);
            }
        }
    }

    /**
     * Schedules at most one task until refreshGate is cleared. getSizeLimit is read as minutes and
     * multiplied in int arithmetic: 5 gives 300 seconds, and values above 35791394 overflow.
     */
    void scheduleRefresh() {
        if (this.refreshGate.compareAndSet(false, true)) {
            int refreshMinutes = this.settings.getSizeLimit();
            AgentConfiguration.getScheduler().schedule(
                    new ScheduledRefreshTask(this), refreshMinutes * 60,
                    AgentTimeUnit.SECONDS);
            logger.info(strings[2] + refreshMinutes
                    + strings[1]);
        }
    }

    void instrumentPending() {
        // Runs only if setupGate is true, and sets it false atomically first, so the gate is
        // reopened even when removal throws.
        if (this.setupGate.compareAndSet( true, false)) {
            try {
                beginUpdate();
                removeBinding(this.connectionTarget);
                removeBinding(this.statementTarget);
                // The method returns after the commit whatever its result; the info line marks
                // only a commit that reports a change.
                if (commitUpdate()) {
                    logger.info(strings[15]);
                }
                return;
            } catch (BciEngineException e) {
                e.log(logger, this.getClass().getSimpleName()
                        + strings[14]);
                // With controlState 0 a failure returns quietly; otherwise it drops to the debug
                // line, which also covers the case where the gate was already false.
                if (AgentFlags.controlState == 0) {
                    return;
                }
            }
        }
        if (logger.isDebugEnabled()) {
            logger.debug(strings[16]);
        }
    }

    ClassMatcher getPreparedStatementConfig() {
        // Class matcher for connectionTarget: the interception points combined with
        // updateBatchPoints.
        return interceptionPoints.combine(interceptionPoints.updateBatchPoints())
                .getClassMatcher();
    }

    ClassMatcher getStatementConfig() {
        // Class matcher for statementTarget: the connectionTrackerPoints alone.
        return interceptionPoints.connectionTrackerPoints().getClassMatcher();
    }

    public void onPropertyValuesChanged(String appName,
            Set<String> patterns) {
        // Read once at entry. When nonzero, each loop below handles only the first pattern and
        // then breaks.
        int controlState = AgentFlags.controlState;
        if (logger.isDebugEnabled()) {
            logger.debug(strings[19] + appName
                    + strings[18] + patterns + strings[17]);
        }

        // Names already listed in the registry's statement class names are skipped. The others go
        // to connectionAdapter, whose instrument adds them through addStatementClassName.
        if (strings[3].equals(appName)) {
            Iterator<String> it = patterns.iterator();
            while (it.hasNext()) {
                String name = it.next();
                if (!this.settings.getConfig()
                        .getStatementClassNames().contains(name)) {
                    this.connectionAdapter.instrument(name);
                }
                if (controlState != 0) {
                    break;
                }
            }
        }
        // Same as above for prepared-statement class names and statementAdapter. An empty pattern
        // set makes either loop do nothing.
        if (strings[13].equals(appName)) {
            Iterator<String> it = patterns.iterator();
            while (it.hasNext()) {
                String name = it.next();
                if (!this.settings.getConfig()
                        .getPreparedStatementClassNames().contains(name)) {
                    this.statementAdapter.instrument(name);
                }
                if (controlState != 0) {
                    break;
                }
            }
        }

    }

    // Accessor methods

    static Logger getClassLogger() {
        // Lets package code log through this class's logger.
        return logger;
    }

    // strings are stored xor-masked; single characters carry an extra mask
    private static char[] toChars(String value) {
        // Changes the array in place and returns it unchanged in length.
        char[] chars = value.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x15;
        }
        return chars;
    }

    private static String decode(char[] chars) {
        // Same scheme as the other instrumenters but with this class's five keys; index 9, for
        // example, has 9 % 5 = 4 and takes the default key 21.
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 41;
                    break;
                case 1:
                    key = 106;
                    break;
                case 2:
                    key = 20;
                    break;
                case 3:
                    key = 13;
                    break;
                default:
                    key = 21;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }
}
