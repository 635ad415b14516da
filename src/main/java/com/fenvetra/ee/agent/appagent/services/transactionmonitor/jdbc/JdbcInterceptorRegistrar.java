/*
 * Registers the agent's JDBC instrumentation. applyRules opens a rule update on the session, then
 * builds class-and-method filters for the connection class and for each prepared, callable,
 * statement and result-set class name. It pairs each filter with an interceptor class, enables the
 * binding, adds it to the session, and finally closes the update. The connection helper and the
 * prepared/callable helper both end by calling registerTransactionInterceptors, so each class they
 * handle also gets commit and batch bindings. start must run before applyRules, because applyRules
 * uses the session field that start sets; init does nothing.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineException;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassFilterChain;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodSignature;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.RuleSet;
import com.fenvetra.ee.agent.util.RuntimeFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.util.org.apache.log4j.Logger;

public class JdbcInterceptorRegistrar
        implements RuleSet
{
    private static final Logger LOG = Logger.getLogger(fromXorChars(toXorChars("")));

    /**
     * Null until start runs, so calling applyRules before start throws a NullPointerException at
     * beginRuleUpdate.
     */
    private InstrumentationSession ruleManager;

    /**
     * Each entry is passed to registerExecuteInterceptors as the class name to filter on.
     */
    private static final String[] STATEMENT_METHODS = { fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")) };

    private static final String CONNECTION_CLASS = fromXorChars(toXorChars(""));

    /**
     * Each prepared and callable class gets the same pair of registrations in applyRules.
     */
    private static final String[] PREPARED_CLASSES = { fromXorChars(toXorChars("")), fromXorChars(toXorChars("")) };

    private static final String[] CALLABLE_CLASSES = { fromXorChars(toXorChars("")), fromXorChars(toXorChars("")) };

    /**
     * Each entry gets one JdbcResultSetInterceptor binding and one JdbcResultSetCloseInterceptor
     * binding.
     */
    private static final String[] RESULT_SET_CLASSES = { fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")) };

    /**
     * Configuration is not read here; all rules come from the static tables.
     */
    public void init(ConfigData configData, IConfigManager configManager)
    {
    }

    public void start(InstrumentationContext instrumentationContext, SnapshotService2 snapshotService2)
    {
        // A second call replaces the session, so later bindings go to the new context.
        this.ruleManager = new InstrumentationSession(LOG, instrumentationContext);
    }

    public void applyRules()
    {
        // Read once for the whole pass. Each loop below breaks after its first element when the
        // flag is nonzero. With the flag at zero every entry is visited; for example, the two
        // PREPARED_CLASSES entries give two iterations instead of one.
        int stateEe = RuntimeFlags.stateEe;
        try {
            // Every addBinding call sits between beginRuleUpdate and finishRuleUpdate. If a
            // BciEngineException escapes a helper, finishRuleUpdate is skipped and the error is
            // only logged.
            this.ruleManager.beginRuleUpdate();

            registerConnectionInterceptors();

            String[] classNames = PREPARED_CLASSES;
            int count = classNames.length;

            for (int index = 0; index < count; index++) {
                String className = classNames[index];
                // Statement-creation and transaction bindings are added first, then the setter
                // bindings for the same class.
                registerPreparedStatementInterceptors(className);
                registerQueryInterceptors(className);
                if (0 != stateEe) {
                    break;
                }
            }
            classNames = CALLABLE_CLASSES;
            count = classNames.length;

            for (int index = 0; index < count; index++) {
                String className = classNames[index];
                registerPreparedStatementInterceptors(className);
                registerQueryInterceptors(className);
                if (0 != stateEe) {
                    break;
                }
            }
            classNames = STATEMENT_METHODS;
            count = classNames.length;

            for (int index = 0; index < count; index++) {
                String stmtClass = classNames[index];
                registerExecuteInterceptors(stmtClass);
                if (0 != stateEe) {
                    break;
                }
            }
            classNames = RESULT_SET_CLASSES;
            count = classNames.length;
            for (int index = 0; index < count; index++) {
                String rsClass = classNames[index];
                registerResultSetInterceptors(rsClass);
                if (0 != stateEe) {
                    break;
                }
            }
            this.ruleManager.finishRuleUpdate();
        }
        catch (BciEngineException bex)
        {
            // The exception is logged and swallowed, so callers see no failure; other runtime
            // exceptions still propagate.
            bex.log(LOG, obfuscatedStrings[4]);
        }
    }

    private void registerConnectionInterceptors()
    {
        // getSignatureVariants supplies the matching signatures. All three connection bindings
        // route to JdbcStatementInterceptor.
        ClassFilterChain connectionPreparedStatementFilter = new ClassFilterChain(CONNECTION_CLASS, JdbcDriverTypes.getSignatureVariants(obfuscatedStrings[8], obfuscatedStrings[11]));

        MethodSignature prepareCallSig = new MethodSignature(obfuscatedStrings[7], obfuscatedStrings[10]);
        // Only this signature gets an explicit parameter type, so it matches one overload rather
        // than a set of variants.
        prepareCallSig.addParameterType(obfuscatedStrings[13]);
        ClassFilterChain connectionPrepareCallFilter = new ClassFilterChain(CONNECTION_CLASS, prepareCallSig);

        ClassFilterChain connectionCreateStatementFilter = new ClassFilterChain(CONNECTION_CLASS, JdbcDriverTypes.getSignatureVariants(obfuscatedStrings[9], obfuscatedStrings[12]));

        InterceptorBinding connectionPreparedStatementBinding = new InterceptorBinding(connectionPreparedStatementFilter, JdbcStatementInterceptor.class);

        InterceptorBinding connectionPrepareCallBinding = new InterceptorBinding(connectionPrepareCallFilter, JdbcStatementInterceptor.class);

        InterceptorBinding connectionCreateStatementBinding = new InterceptorBinding(connectionCreateStatementFilter, JdbcStatementInterceptor.class);

        // Each binding is enabled before it is handed to the session.
        connectionPreparedStatementBinding.enable();
        connectionPrepareCallBinding.enable();
        connectionCreateStatementBinding.enable();

        this.ruleManager.addBinding(connectionPreparedStatementBinding);
        this.ruleManager.addBinding(connectionPrepareCallBinding);
        this.ruleManager.addBinding(connectionCreateStatementBinding);

        // Adds commit and batch bindings to the connection class as well.
        registerTransactionInterceptors(CONNECTION_CLASS);
    }

    private void registerResultSetInterceptors(String className)
    {
        // Both filters match a method name by exact equality on the given class.
        ClassFilterChain resultSetFilter = new ClassFilterChain(className, new StringMatch(StringMatchType.EQUALS, obfuscatedStrings[6]));

        ClassFilterChain resultSetCloseFilter = new ClassFilterChain(className, new StringMatch(StringMatchType.EQUALS, obfuscatedStrings[5]));

        InterceptorBinding resultSetBinding = new InterceptorBinding(resultSetFilter, JdbcResultSetInterceptor.class);
        resultSetBinding.enable();

        InterceptorBinding resultSetCloseBinding = new InterceptorBinding(resultSetCloseFilter, JdbcResultSetCloseInterceptor.class);
        resultSetCloseBinding.enable();

        this.ruleManager.addBinding(resultSetBinding);
        this.ruleManager.addBinding(resultSetCloseBinding);
    }

    private void registerQueryInterceptors(String className)
    {
        // One filter covers every method from getSetterMethods, all routed to
        // JdbcPreparedStatementBindInterceptor.
        ClassFilterChain queryFilter = new ClassFilterChain(className, JdbcDriverTypes.getSetterMethods());

        InterceptorBinding queryBinding = new InterceptorBinding(queryFilter, JdbcPreparedStatementBindInterceptor.class);
        queryBinding.enable();

        this.ruleManager.addBinding(queryBinding);
    }

    private void registerPreparedStatementInterceptors(String className)
    {
        // Uses the same string indices 7 to 12 as registerConnectionInterceptors, but pairs them
        // differently and builds plain single signatures rather than variant lists.
        ClassFilterChain preparedStatementFilter = new ClassFilterChain(className, new MethodSignature(obfuscatedStrings[8], obfuscatedStrings[11]));

        ClassFilterChain createStatementFilter = new ClassFilterChain(className, new MethodSignature(obfuscatedStrings[7], obfuscatedStrings[10]));

        ClassFilterChain prepareCallFilter = new ClassFilterChain(className, new MethodSignature(obfuscatedStrings[9], obfuscatedStrings[12]));

        // Unlike the connection bindings, these three go to JdbcConnectionTracker.
        InterceptorBinding preparedStatementBinding = new InterceptorBinding(preparedStatementFilter, JdbcConnectionTracker.class);

        InterceptorBinding createStatementBinding = new InterceptorBinding(createStatementFilter, JdbcConnectionTracker.class);

        InterceptorBinding prepareCallBinding = new InterceptorBinding(prepareCallFilter, JdbcConnectionTracker.class);

        preparedStatementBinding.enable();
        createStatementBinding.enable();
        prepareCallBinding.enable();

        this.ruleManager.addBinding(preparedStatementBinding);
        this.ruleManager.addBinding(createStatementBinding);
        this.ruleManager.addBinding(prepareCallBinding);

        // Gives each prepared and callable class its own commit and batch bindings.
        registerTransactionInterceptors(className);
    }

    private void registerTransactionInterceptors(String className)
    {
        ClassFilterChain preparedCommitFilter = new ClassFilterChain(className, JdbcDriverTypes.getCommitMethods());

        // Methods from getCommitMethods are routed to GetConnectionInterceptor.
        InterceptorBinding preparedCommitBinding = new InterceptorBinding(preparedCommitFilter, GetConnectionInterceptor.class);
        preparedCommitBinding.enable();
        this.ruleManager.addBinding(preparedCommitBinding);

        ClassFilterChain preparedExecuteBatchFilter = new ClassFilterChain(className, JdbcDriverTypes.getUpdateBatchMethods());

        InterceptorBinding preparedExecuteBatchBinding = new InterceptorBinding(preparedExecuteBatchFilter, JdbcUpdateBatchInterceptor.class);
        preparedExecuteBatchBinding.enable();
        this.ruleManager.addBinding(preparedExecuteBatchBinding);
    }

    /**
     * Adds four exact-name bindings on one class. Indices 3 and 2 go to JdbcStatementInterceptor,
     * index 0 to JdbcConnectionTracker, and index 1 to JdbcRollbackInterceptor.
     */
    private void registerExecuteInterceptors(String className)
    {
        ClassFilterChain executeQueryFilter = new ClassFilterChain(className, new StringMatch(StringMatchType.EQUALS, obfuscatedStrings[3]));

        InterceptorBinding executeQueryBinding = new InterceptorBinding(executeQueryFilter, JdbcStatementInterceptor.class);
        executeQueryBinding.enable();
        this.ruleManager.addBinding(executeQueryBinding);

        ClassFilterChain executeUpdateFilter = new ClassFilterChain(className, new StringMatch(StringMatchType.EQUALS, obfuscatedStrings[2]));

        InterceptorBinding executeUpdateBinding = new InterceptorBinding(executeUpdateFilter, JdbcStatementInterceptor.class);
        executeUpdateBinding.enable();
        this.ruleManager.addBinding(executeUpdateBinding);

        ClassFilterChain executeFilter = new ClassFilterChain(className, new StringMatch(StringMatchType.EQUALS, obfuscatedStrings[0]));

        InterceptorBinding executeBinding = new InterceptorBinding(executeFilter, JdbcConnectionTracker.class);
        executeBinding.enable();
        this.ruleManager.addBinding(executeBinding);

        ClassFilterChain preparedRollbackFilter = new ClassFilterChain(className, new StringMatch(StringMatchType.EQUALS, obfuscatedStrings[1]));

        InterceptorBinding preparedRollbackBinding = new InterceptorBinding(preparedRollbackFilter, JdbcRollbackInterceptor.class);
        preparedRollbackBinding.enable();
        this.ruleManager.addBinding(preparedRollbackBinding);
    }

    /**
     * Changes only single-character input, XOR-ing that character with 0x7C; any other length is
     * returned as its char array unchanged.
     */
    private static char[] toXorChars(String s)
    {
        // toCharArray returns a fresh array, so fromXorChars can overwrite it in place.
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] = ((char)(chars[0] ^ 0x7C));
        }
        return chars;
    }

    // Decodes a string masked with a repeating five-key XOR.
    private static String fromXorChars(char[] chars)
    {
        for (int i = 0; i < chars.length; i++) {
            // The key is chosen by position modulo 5; for example, index 7 gives 7 % 5 = 2, so key
            // 0x1D.
            switch (i % 5) {
            case 0:
                chars[i] = ((char)(chars[i] ^ 0x1E));
                break;
            case 1:
                chars[i] = ((char)(chars[i] ^ 0x3));
                break;
            case 2:
                chars[i] = ((char)(chars[i] ^ 0x1D));
                break;
            case 3:
                chars[i] = ((char)(chars[i] ^ 0x36));
                break;
            default:
                chars[i] = ((char)(chars[i] ^ 0x7C));
            }
        }
        // Interning makes equal decoded values share one String instance.
        return new String(chars).intern();
    }

    /**
     * Decoded once at class initialisation and read by index in the registration methods.
     */
    private static final String[] obfuscatedStrings = { fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")) };
}
