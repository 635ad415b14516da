/*
 * Builds and applies the bytecode instrumentation rules that attach JDBC interceptors to driver,
 * connection, statement, prepared statement and result set classes. init seeds the rule-set map,
 * registers for property changes and reads the class registry and exclude mode. start creates the
 * entry and exit sessions and applies the exit and tracer rules, so it must run before applyRules
 * or onRawSqlChanged. applyRules binds interceptors to class names from the registry, and
 * applyExitRules binds them to class names supplied through properties. Property changes update
 * the size limit, the exclude mode or a rule set, and re-apply rules only once the kernel has left
 * its starting phase.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.AgentKernel;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineException;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassFilterChain;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodSignature;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.RuleSet;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.ee.rest.controller.request.RestRequest;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Acts as the rule set, the JDBC rule handler and the property listener for its own configuration
 * group, so one instance both receives property changes and re-instruments from them.
 */
public class ConnectionRuleSet
        implements RuleSet, JdbcRuleHandler, ServicePropertyListener {

    /**
     * The logger name comes from the same character transform as encodedStrings; decodeString is a
     * static method, so calling it here works even though encodedStrings is initialised later.
     */
    private static final Logger log = Logger

            .getLogger(decodeString(encodeChars("")));
    /**
     * Single-element argument handed to MethodMatcher for the extra bind matcher in
     * instrumentPreparedStatementBinds.
     */
    private static final String[] pathArgs = {decodeString(encodeChars(""))};

    static {
        // Registers an instance of every interceptor class that the bindings below name, once when
        // this class loads; instrumentStatements registers three of them again before binding.
        FastInterceptorClassRegistryBoot
                .bindFastInterceptorInstance(new JdbcResultSetInterceptor());
        FastInterceptorClassRegistryBoot
                .bindFastInterceptorInstance(new JdbcResultSetCloseInterceptor());
        FastInterceptorClassRegistryBoot
                .bindFastInterceptorInstance(new JdbcStatementInterceptor());
        FastInterceptorClassRegistryBoot
                .bindFastInterceptorInstance(new JdbcConnectionTracker());
        FastInterceptorClassRegistryBoot
                .bindFastInterceptorInstance(new JdbcRollbackInterceptor());
        FastInterceptorClassRegistryBoot
                .bindFastInterceptorInstance(new JdbcConnectInterceptor());
        FastInterceptorClassRegistryBoot
                .bindFastInterceptorInstance(new GetConnectionInterceptor());
        FastInterceptorClassRegistryBoot
                .bindFastInterceptorInstance(new JdbcStatementInterceptor());
        FastInterceptorClassRegistryBoot
                .bindFastInterceptorInstance(new DbCamJdbcStatementInterceptor());
        FastInterceptorClassRegistryBoot
                .bindFastInterceptorInstance(new GetConnectionInterceptor());
        FastInterceptorClassRegistryBoot
                .bindFastInterceptorInstance(new JdbcUpdateBatchInterceptor());
        FastInterceptorClassRegistryBoot
                .bindFastInterceptorInstance(new JdbcConnectionTracker());
        FastInterceptorClassRegistryBoot
                .bindFastInterceptorInstance(new JdbcPreparedStatementBindInterceptor());
        FastInterceptorClassRegistryBoot
                .bindFastInterceptorInstance(new JdbcPreparedStatementCloseInterceptor());
        FastInterceptorClassRegistryBoot
                .bindFastInterceptorInstance(new JdbcConnectionCloseInterceptor());
    }

    /**
     * Set in start and used by applyTracerRules; null until start runs.
     */
    protected InstrumentationContext bciContext;
    /**
     * Set in start; instrumentDrivers registers call types with it, so applyRules needs start to
     * have run first.
     */
    protected SnapshotService2 snapshotService;
    /**
     * Session that collects the registry-driven bindings of applyRules between begin and commit.
     */
    protected InstrumentationSession entryRules;
    /**
     * Session for the property-driven bindings of applyExitRules, kept apart so re-applying one
     * kind does not go through the other's session.
     */
    protected InstrumentationSession exitRules;
    /**
     * maintains the jdbc class info.
     */
    private final JdbcClassRegistry config;
    /**
     * Context whose flags decide whether the statement tracer is installed; the registry is built
     * from it too.
     */
    private final AgentContext properties;
    /**
     * Maps a rule-set property name to its class names; only keys seeded in init are later
     * accepted by servicePropertyChanged, and each value is replaced whole, not merged.
     */
    private Map<String, Set<String>> ruleSets = new ConcurrentHashMap<String, Set<String>>();
    /**
     * Volatile because the property listener writes it while other threads read it through
     * getSizeLimit; stays 10 until a valid value arrives.
     */
    private volatile int sizeLimit = 10;
    /**
     * When true, the registry's Oracle class names are split off and bound to different
     * interceptors in instrumentStatements and instrumentPrepares.
     */
    private boolean excludeMode;

    /**
     * Takes the shared agent context from the transaction monitor service.
     */
    public ConnectionRuleSet() {
        this(TransactionMonitorService4.getAgentContext());
    }

    /**
     * The registry is built from the same context, so both read the same agent properties.
     */
    public ConnectionRuleSet(AgentContext properties) {
        this.properties = properties;
        this.config = new JdbcClassRegistry(properties);
    }

    /**
     * Must run before start: it seeds the rule-set keys that applyExitRules reads and loads the
     * registry that applyRules iterates.
     */
    public void init(ConfigData agentConfig, IConfigManager configManager) {
        int boot = AgentFlags.state;
        // The seven property names the listener reacts to: the size limit, the exclude mode, and
        // the five rule-set keys seeded just below.
        final String[] cfgProps = new String[]{
                encodedStrings[32],
                encodedStrings[30],
                encodedStrings[4],
                encodedStrings[3],
                encodedStrings[7],
                encodedStrings[5],
                encodedStrings[8]
        };
        // Seeding with empty sets marks these five names as rule-set keys; servicePropertyChanged
        // ignores any other name whose value is not a known setting.
        ruleSets.put(encodedStrings[4], Collections.<String>emptySet());
        ruleSets.put(encodedStrings[3], Collections.<String>emptySet());
        ruleSets.put(encodedStrings[5], Collections.<String>emptySet());
        ruleSets.put(encodedStrings[7], Collections.<String>emptySet());
        ruleSets.put(encodedStrings[8], Collections.<String>emptySet());
        // Registration passes this instance as listener, so later changes arrive in
        // servicePropertyChanged.
        configManager.registerConfigPropertyChangeListener(encodedStrings[38],
                cfgProps, this);

        // The registry is initialised unless this property parses as true; a missing or
        // unparseable value counts as false.
        if (!StringUtils.parseBoolean((String) agentConfig.getProperties()
                .get(encodedStrings[39]), false)) {
            config.initialize();
            log.info(encodedStrings[37] + config.getDriverClassNames()
                    .size() + encodedStrings[40]);
            if (boot != 0) {
                AgentFlags.flag = !AgentFlags.flag;
                log.info(encodedStrings[36]);
            }
        } else {
            log.info(encodedStrings[36]);
        }

        // Reads the same property name the listener later watches, so start-up and runtime changes
        // use one source; it defaults to false.
        excludeMode = StringUtils.parseBoolean((String) agentConfig.getProperties()
                .get(encodedStrings[30]), false);
        log.info(encodedStrings[35] + excludeMode);
    }

    /**
     * Stores the context and snapshot service and creates both sessions; applyRules is not called
     * here, so registry-driven bindings wait for a later call.
     */
    public void start(InstrumentationContext bciContext,
                      SnapshotService2 snapshotService) {
        this.bciContext = bciContext;
        this.snapshotService = snapshotService;
        entryRules = new InstrumentationSession(log, bciContext);
        exitRules = new InstrumentationSession(log, bciContext);
        // Exit rules run before the tracer rules; at this point each rule set holds the seeded
        // empty set unless a property change already replaced it.
        applyExitRules();
        applyTracerRules();
    }

    /**
     * Adds every registry-driven binding in one session, so a failure in any step skips the commit
     * and only the exception is logged.
     */
    public void applyRules() {
        int boot = AgentFlags.state;
        // ps holds statement classes that are also prepared statement classes;
        // instrumentStatements skips commit and update bindings for these because
        // instrumentPrepares adds them. Example: statements {A, B} and prepared {B, C} give ps
        // {B}, so A gets commit bindings from the statement pass and B and C get them from the
        // prepare pass.
        Set<String> ps = new HashSet<String>();
        for (String className : config.getStatementClassNames()) {
            if (config.getPreparedStatementClassNames()
                    .contains(className)) {
                ps.add(className);
            }
            if (boot != 0) {
                break;
            }
        }

        try {
            // Bindings added between begin and commit form one batch; a thrown BciEngineException
            // leaves the commit unreached.
            entryRules.begin();
            instrumentDrivers(entryRules);
            instrumentConnections(config.getConnectionClassNames(), entryRules);
            instrumentResultSets(config.getResultsetClassNames(), entryRules);
            instrumentStatements(config.getStatementClassNames(), ps, entryRules);
            // instrumentPrepares runs twice, once for prepared and once for callable statement
            // classes, but bind interceptors are added only for prepared ones.
            instrumentPrepares(config.getPreparedStatementClassNames(),
                    entryRules);
            instrumentPreparedStatementBinds(config.getPreparedStatementClassNames(),
                    entryRules);
            instrumentPrepares(config.getCallableStatementClassNames(),
                    entryRules);
            entryRules.commit();
        } catch (BciEngineException e) {
            e.log(log, getClass()
                    .getSimpleName() + encodedStrings[34]);
        }
    }

    /**
     * The map is empty only before init seeds it, so calling this earlier does nothing; each
     * helper returns on its own when a key maps to null.
     */
    public void applyExitRules() {
        if (ruleSets == null || ruleSets.size() <= 0) {
            return;
        }
        try {
            exitRules.begin();
            // These two rule-set keys each receive both the prepare and the bind bindings.
            instrumentPrepares(ruleSets.get(encodedStrings[3]), exitRules);
            instrumentPreparedStatementBinds(ruleSets.get(encodedStrings[3]), exitRules);
            instrumentConnections(ruleSets.get(encodedStrings[4]),
                    exitRules);
            // An empty prepared set makes every listed statement class also receive commit and
            // update bindings.
            instrumentStatements(ruleSets.get(encodedStrings[5]),
                    Collections.<String>emptySet(), exitRules);
            instrumentResultSets(ruleSets.get(encodedStrings[8]),
                    exitRules);
            instrumentPrepares(ruleSets.get(encodedStrings[7]),
                    exitRules);
            instrumentPreparedStatementBinds(ruleSets.get(encodedStrings[7]),
                    exitRules);
            exitRules.commit();
        } catch (BciEngineException e) {
            e.log(log, getClass()
                    .getSimpleName() + encodedStrings[6]);
        }
    }

    /**
     * For each class name, binds two single-method-name matchers, one to the result set
     * interceptor and one to the close interceptor; a null set adds nothing.
     */
    private void instrumentResultSets(Set<String> driverClassNames,
                                 InstrumentationSession classBinder)
            throws BciEngineException {
        int boot = AgentFlags.state;
        if (driverClassNames == null) {
            return;
        }

        for (String resultClassName : driverClassNames) {
            MethodMatcher resultNextMatcher = new MethodMatcher(resultClassName,
                    new StringMatch(
                            StringMatchType.EQUALS,
                            encodedStrings[16]));
            classBinder.addBinding(new InterceptorBinding(resultNextMatcher,
                    JdbcResultSetInterceptor.class));
            MethodMatcher resultCloseMatcher = new MethodMatcher(
                    resultClassName, new StringMatch(StringMatchType.EQUALS,
                    encodedStrings[17]));
            classBinder.addBinding(new InterceptorBinding(resultCloseMatcher,
                    JdbcResultSetCloseInterceptor.class));
            if (boot != 0) {
                break;
            }

        }
    }

    /**
     * The tracer is installed directly on the context, outside any session, when either of two
     * agent flags is enabled.
     */
    private void applyTracerRules() {
        if (properties.isEnabled(encodedStrings[1])
                || properties.isEnabled(encodedStrings[2])) {
            log.debug(encodedStrings[0]);
            StatementTracer.instrument(bciContext);
        }
    }

    /**
     * Each driver class gets a call type registered with the snapshot service and its connect
     * method bound; then fixed bindings for obtaining connections, commit and update batch, and
     * result set next and close are added once per call.
     */
    private void instrumentDrivers(
            InstrumentationSession classBinder) {
        int boot = AgentFlags.state;
        // Help the snapshot service understand database call type interactions
        for (String driverName : config.getDriverClassNames()) {
            snapshotService.registerCallType(driverName, CallType.DB_CONNECTION,
                    encodedStrings[22]);
            MethodMatcher connectMatcher2 = new MethodMatcher(driverName,
                    new StringMatch(StringMatchType.EQUALS,
                            encodedStrings[21]));
            classBinder.addBinding(new InterceptorBinding(connectMatcher2,
                    JdbcConnectInterceptor.class));
            if (boot != 0) {
                break;
            }
        }

        // Matches classes through a filter chain with the driver types' connection methods, not by
        // one class name.
        ClassFilterChain connectionClasses = new ClassFilterChain(
                encodedStrings[19], JdbcDriverTypes.getConnectionMethods());
        classBinder.addBinding(new InterceptorBinding(connectionClasses,
                GetConnectionInterceptor.class));
        instrumentCommitAndUpdate(encodedStrings[18], classBinder);

        // Uses the same two method names as instrumentResultSets, but the first binding goes
        // through a class match rule rather than a method matcher.
        ClassMatchRule resultRule = new ClassMatchRule(
                encodedStrings[20],
                new StringMatch(StringMatchType.EQUALS, encodedStrings[16]));
        classBinder.addBinding(new InterceptorBinding(resultRule,
                JdbcResultSetInterceptor.class));

        MethodMatcher resultCloseMatcher = new MethodMatcher(
                encodedStrings[20],
                new StringMatch(StringMatchType.EQUALS, encodedStrings[17]));
        classBinder.addBinding(new InterceptorBinding(resultCloseMatcher,
                JdbcResultSetCloseInterceptor.class));
    }

    /**
     * Binds execute-style signatures to the statement interceptor, or to the DbCam interceptor for
     * Oracle classes in exclude mode; a null set returns before any binding.
     */
    private void instrumentStatements(Set<String> statementClassNames,
                                 Set<String> preparedStatementClassNames,
                                 InstrumentationSession classBinder)
            throws BciEngineException {
        int boot = AgentFlags.state;

        if (statementClassNames == null) {
            return;
        }

        // Re-register these interceptors before binding them
        FastInterceptorClassRegistryBoot
                .bindFastInterceptorInstance(new JdbcStatementInterceptor());
        FastInterceptorClassRegistryBoot
                .bindFastInterceptorInstance(new GetConnectionInterceptor());
        FastInterceptorClassRegistryBoot
                .bindFastInterceptorInstance(new JdbcUpdateBatchInterceptor());

        // In exclude mode the input is copied before removing Oracle names, so the caller's set is
        // not changed; the Oracle set is taken from the registry as it is, whatever the input
        // holds.
        Set<String> classesToTarget = statementClassNames;
        Set<String> dbCamClassesToTarget = null;
        if (excludeMode) {
            classesToTarget = new HashSet<String>(statementClassNames);
            dbCamClassesToTarget = config.getOracleStatementClassNames();
            classesToTarget.removeAll(dbCamClassesToTarget);
        }

        // tap statement executions
        List<MethodSignature> exq = new ArrayList<MethodSignature>();
        MethodSignature exsg = new MethodSignature(encodedStrings[9],
                encodedStrings[13]);
        exsg.addParameterType(encodedStrings[15]);
        exq.add(exsg);
        exq.addAll(JdbcDriverTypes.getSignatureVariants(encodedStrings[12],
                encodedStrings[14]));
        exq.addAll(JdbcDriverTypes.getSignatureVariants(encodedStrings[10],
                encodedStrings[11]));
        for (String statementClassName : classesToTarget) {
            MethodMatcher resultCloseMatcher = new MethodMatcher(
                    statementClassName, exq);
            classBinder.addBinding(new InterceptorBinding(resultCloseMatcher,
                    JdbcStatementInterceptor.class));

            // Classes also in the prepared set get their commit and update bindings from
            // instrumentPrepares instead.
            if (!preparedStatementClassNames
                    .contains(statementClassName)) {
                instrumentCommitAndUpdate(statementClassName, classBinder);
            }
            if (boot != 0) {
                break;
            }

        }

        // For any Oracle Statements, instrument differently
        if (null != dbCamClassesToTarget) {
            for (String statementClassName : dbCamClassesToTarget) {
                MethodMatcher resultCloseMatcher = new MethodMatcher(
                        statementClassName, exq);
                classBinder
                        .addBinding(new InterceptorBinding(resultCloseMatcher,
                                DbCamJdbcStatementInterceptor.class));

                if (!preparedStatementClassNames
                        .contains(statementClassName)) {
                    instrumentCommitAndUpdate(statementClassName, classBinder);
                }
                if (boot != 0) {
                    break;
                }

            }
        }
    }

    /**
     * Adds nothing while raw SQL is off, so onRawSqlChanged must re-apply the rules for these
     * bindings to appear once it is enabled.
     */
    private void instrumentPreparedStatementBinds(Set<String> preparedClassNames,
                                         InstrumentationSession classBinder)
            throws BciEngineException {
        int boot = AgentFlags.state;
        boolean isRawSqlEnabled = RawSqlConfigListener.isRawSqlEnabled();
        if (preparedClassNames == null || !isRawSqlEnabled) {
            return;
        }
        for (String preparedClassName : preparedClassNames) {
            // The setter signature list is fetched anew for each class and bound to the bind
            // interceptor together with a second matcher built from pathArgs.
            List<MethodSignature> setTypes = JdbcDriverTypes
                    .getSetterMethods();
            MethodMatcher setObjectMatcher = new MethodMatcher(
                    preparedClassName, setTypes);
            classBinder.addBinding(new InterceptorBinding(setObjectMatcher,
                    JdbcPreparedStatementBindInterceptor.class));

            MethodMatcher pathMatcher = new MethodMatcher(
                    preparedClassName, pathArgs);
            classBinder.addBinding(new InterceptorBinding(pathMatcher,
                    JdbcPreparedStatementBindInterceptor.class));
            if (boot != 0) {
                break;
            }
        }
    }

    /**
     * Logs the raw SQL setting and re-applies all rules.
     */
    public void onRawSqlChanged() {
        // The format string takes one argument, chosen from two strings by the current raw SQL
        // flag.
        boolean isRawSqlEnabled = RawSqlConfigListener.isRawSqlEnabled();
        log.info(String.format(encodedStrings[28],
                isRawSqlEnabled ?
                        encodedStrings[29] : encodedStrings[27]));
        applyRules();
        applyExitRules();
    }

    /**
     * Binds prepare methods, close methods and commit and update batch methods for each class; a
     * null or empty set adds nothing.
     */
    private void instrumentPrepares(Set<String> statementClassNames,
                                          InstrumentationSession classBinder)
            throws BciEngineException {
        int boot = AgentFlags.state;
        if (statementClassNames != null && statementClassNames.size() > 0) {

            Set<String> classesToTarget = statementClassNames;
            Set<String> dbCamClassesToTarget = null;
            if (excludeMode) {
                classesToTarget = new HashSet<String>(statementClassNames);
                dbCamClassesToTarget = config.getOraclePreparedStatementClassNames();
                classesToTarget.removeAll(dbCamClassesToTarget);
            }

            // tap prepares
            List<MethodSignature> methods = new ArrayList<MethodSignature>();
            methods.add(new MethodSignature(encodedStrings[12],
                    encodedStrings[14]));
            methods.add(new MethodSignature(encodedStrings[10],
                    encodedStrings[11]));
            methods.add(new MethodSignature(encodedStrings[9],
                    encodedStrings[13]));
            for (String statementClassName : classesToTarget) {
                MethodMatcher resultCloseMatcher = new MethodMatcher(
                        statementClassName, methods);
                // Outside the Oracle split, prepare calls go to the connection tracker; the Oracle
                // loop below binds the same signatures to the connection close interceptor.
                classBinder.addBinding(new InterceptorBinding(resultCloseMatcher,
                        JdbcConnectionTracker.class));
                MethodMatcher closetypes = new MethodMatcher(
                        statementClassName, JdbcDriverTypes
                        .getCloseMethods());
                classBinder.addBinding(new InterceptorBinding(closetypes,
                        JdbcPreparedStatementCloseInterceptor.class));

                instrumentCommitAndUpdate(statementClassName, classBinder);
                if (boot != 0) {
                    break;
                }

            }

            // Tap Prepares for Oracle, for close
            if (null != dbCamClassesToTarget) {
                for (String statementClassName : dbCamClassesToTarget) {
                    MethodMatcher resultCloseMatcher = new MethodMatcher(
                            statementClassName, methods);
                    classBinder
                            .addBinding(new InterceptorBinding(resultCloseMatcher,
                                    JdbcConnectionCloseInterceptor.class));

                    MethodMatcher closetypes = new MethodMatcher(
                            statementClassName, JdbcDriverTypes
                            .getCloseMethods());
                    classBinder.addBinding(new InterceptorBinding(closetypes,
                            JdbcPreparedStatementCloseInterceptor.class));

                    instrumentCommitAndUpdate(statementClassName, classBinder);
                    if (boot != 0) {
                        break;
                    }

                }
            }
        }
    }

    /**
     * Binds commit methods to the get-connection interceptor and update batch methods to the
     * update batch interceptor; callers pass a class name from a set or a fixed one.
     */
    private void instrumentCommitAndUpdate(String className, InstrumentationSession classBinder) {
        MethodMatcher commitMatcher = new MethodMatcher(className,
                JdbcDriverTypes.getCommitMethods());
        classBinder.addBinding(new InterceptorBinding(commitMatcher,
                GetConnectionInterceptor.class));
        MethodMatcher updateMatcher = new MethodMatcher(className,
                JdbcDriverTypes.getUpdateBatchMethods());
        classBinder.addBinding(new InterceptorBinding(updateMatcher,
                JdbcUpdateBatchInterceptor.class));
    }

    /**
     * For each connection class, binds four method names: two to the statement interceptor, one to
     * the connection tracker and one to the rollback interceptor; null returns at once.
     */
    private void instrumentConnections(Set<String> connectionClassNames,
                                         InstrumentationSession classBinder)
            throws BciEngineException {
        int boot = AgentFlags.state;
        if (connectionClassNames == null) {
            return;
        }

        for (String connectionClassName : connectionClassNames) {
            // instrument executes
            MethodMatcher execute1Matcher = new MethodMatcher(
                    connectionClassName, new StringMatch(
                    StringMatchType.EQUALS, encodedStrings[23]));
            classBinder.addBinding(new InterceptorBinding(execute1Matcher,
                    JdbcStatementInterceptor.class));
            MethodMatcher execute2Matcher = new MethodMatcher(
                    connectionClassName, new StringMatch(
                    StringMatchType.EQUALS, encodedStrings[24]));
            classBinder.addBinding(new InterceptorBinding(execute2Matcher,
                    JdbcStatementInterceptor.class));
            MethodMatcher execute3Matcher = new MethodMatcher(
                    connectionClassName, new StringMatch(
                    StringMatchType.EQUALS, encodedStrings[25]));
            classBinder.addBinding(new InterceptorBinding(execute3Matcher,
                    JdbcConnectionTracker.class));
            MethodMatcher rollbackMatcher = new MethodMatcher(
                    connectionClassName, new StringMatch(
                    StringMatchType.EQUALS, encodedStrings[26]));
            classBinder.addBinding(new InterceptorBinding(rollbackMatcher,
                    JdbcRollbackInterceptor.class));
            if (boot != 0) {
                break;
            }

        }
    }

    /**
     * Replaces the whole set for the key, rebuilding the map if it is null.
     */
    private void putRuleSet(String ruleSet,
                                      Set<String> eligibleInterceptors) {
        if (ruleSets == null) {
            ruleSets = new ConcurrentHashMap<String, Set<String>>(6);
        }
        ruleSets.put(ruleSet, eligibleInterceptors);
    }

    /**
     * Handles the size limit, then the exclude mode, then rule sets, in that order, with an early
     * return after each of the first two so one name cannot reach two branches.
     */
    public void servicePropertyChanged(String propGroupKey, String propName,
                                       String propValue) {
        log.info(encodedStrings[31] + propName + encodedStrings[33]
                + propValue);
        if (encodedStrings[32].equals(propName)) {
            // An unparseable value keeps the current limit rather than resetting it.
            sizeLimit = StringUtils.parseInt(propValue, sizeLimit);
            return;
        }
        if (encodedStrings[30].equals(propName)) {
            // Rules are re-applied only on a real change and only after start-up; during start-up
            // the new value is just stored and used by the next applyRules.
            boolean mode = excludeMode;
            excludeMode = StringUtils.parseBoolean(propValue, false);
            // need to apply changes
            if (mode != excludeMode) {
                // if not first time 
                if (!AgentKernel.getInstance()
                        .isStarting()) {
                    applyRules();
                }
            }

            return;
        }
        // assume rule set change. 
        // instrument exit only if past start phase.
        if (ruleSets.get(propName) != null) {
            putRuleSet(propName, StringUtils.splitToSet(propValue));
            if (!AgentKernel.getInstance()
                    .isStarting()) {
                applyExitRules();
            }
        }
    }

    /**
     * Returns the live map, so callers see later rule-set replacements.
     */
    protected Map<String, Set<String>> getRuleSets() {
        return ruleSets;
    }

    public void processRequest(RestRequest request) {
    }

    public JdbcClassRegistry getConfig() {
        return config;
    }

    /**
     * Returns the limit from the last valid property value, or 10 if none arrived.
     */
    public int getSizeLimit() {
        return sizeLimit;
    }

    /**
     * Each use site picks an entry by index, so reordering or removing an entry changes which
     * property name, method name or log text a call uses.
     */
    private final static String[] encodedStrings = new String[]{
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars(""))};

    /**
     * Only a one-character input has its character XORed with a backquote; longer input is
     * returned unchanged as a fresh array from toCharArray.
     */
    private static char[] encodeChars(String strToEncode) {
        char[] chars = strToEncode.toCharArray();
        if (chars.length == 1) {
            chars[0] = (char) (chars[0] ^ '`');
        }
        return chars;
    }

    /**
     * XORs each character in place with a key chosen by its index modulo 5; index 7, for example,
     * falls into case 2. The result is interned, so equal strings share one instance, though
     * comparisons in this class still use equals.
     */
    private static String decodeString(char[] decode) {
        for (int index = 0, len = decode.length; index < len; index++) {
            char value = decode[index];
            char key;
            switch (index % 5) {
                case 0:
                    key = 85;
                    break;
                case 1:
                    key = 85;
                    break;
                case 2:
                    key = 43;
                    break;
                case 3:
                    key = 36;
                    break;
                default:
                    key = '`';
                    break;
            }
            decode[index] = (char) (value ^ key);
        }
        String decoded = new String(decode);
        return decoded.intern();
    }
}
