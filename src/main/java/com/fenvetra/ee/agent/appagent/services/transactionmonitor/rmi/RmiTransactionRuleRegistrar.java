/*
 * Builds groups of bytecode interception bindings for remote-call monitoring and commits each
 * group through its own instrumentation session. start keeps the instrumentation context, and
 * activate, which needs that context, installs seven groups from registerAllRules, then the group
 * from buildServletRules, then hands the same logger and context to
 * TransactionMonitorRmiRegistrar. Each builder registers interceptor classes with
 * InterceptorClassRegistryBoot, pairs a MethodMatcher2 with an interceptor class in an
 * InterceptorBinding, and appends it to the RuleSet's binding list. The names and patterns the
 * builders use come from stringTable and a few static constants, which are decoded with an XOR key
 * when the class is initialized.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineException;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatcher2;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptionRule;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContinuationInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitorModule;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndpointRules;
import com.fenvetra.ee.agent.util.RuntimeFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Installs the instrumentation rules for RMI transaction monitoring.
 */
public class RmiTransactionRuleRegistrar implements TransactionMonitorModule {

  /**
   * Builders address this table only by index, so an entry's position is its identity. The static
   * block below replaces each element with its decoded form; the array reference is final but its
   * elements are not, which is what allows the in-place rewrite. Builders are instance methods and
   * so run only after class initialization has finished the rewrite.
   */
  private static final String[] stringTable = {
    /*0 */"",
    /*1 */"",
    /*2 */"",
    /*3 */"",
    /*4 */"",
    /*5 */"",
    /*6 */"",
    /*7 */"",
    /*8 */"",
    /*9 */"",
    /*10*/"",
    /*11*/"",
    /*12*/"",
    /*13*/"",
    /*14*/"",
    /*15*/"",
    /*16*/"",
    /*17*/"",
    /*18*/"",
    /*19*/"",
    /*20*/"",
    /*21*/"",
    /*22*/"",
    /*23*/"",
    /*24*/"",
    /*25*/"",
    /*26*/"",
    /*27*/"",
    /*28*/"",
    /*29*/"",
    /*30*/"",
    /*31*/"",
    /*32*/"",
    /*33*/"",
    /*34*/"",
    /*35*/"",
    /*36*/"",
    /*37*/"",
    /*38*/"",
    /*39*/"",
    /*40*/"",
    /*41*/""
  };


  /**
   * These constants are initialized in textual order before the static block runs, each through
   * the same encodeChars then decodeString pipeline as the table entries.
   */
  public static final String rmiInterfaceName = decodeString(encodeChars(""));
  private static final String rmiHeaderName = decodeString(encodeChars(""));
  private static final String rmiParameterName = decodeString(encodeChars(""));
  public static final String rmiPackageName = decodeString(encodeChars(""));
  public static final String rmiAnnotationName = decodeString(encodeChars(""));
  public static final String rmiTypeName = decodeString(encodeChars(""));
  public static final String rmiMethodName = decodeString(encodeChars(""));

  static {
    // Each entry is read, decoded and stored back at the same index, so after this block no
    // element holds its stored form.
    stringTable[0] = decodeString(encodeChars(stringTable[0]));
    stringTable[1] = decodeString(encodeChars(stringTable[1]));
    stringTable[2] = decodeString(encodeChars(stringTable[2]));
    stringTable[3] = decodeString(encodeChars(stringTable[3]));
    stringTable[4] = decodeString(encodeChars(stringTable[4]));
    stringTable[5] = decodeString(encodeChars(stringTable[5]));
    stringTable[6] = decodeString(encodeChars(stringTable[6]));
    stringTable[7] = decodeString(encodeChars(stringTable[7]));
    stringTable[8] = decodeString(encodeChars(stringTable[8]));
    stringTable[9] = decodeString(encodeChars(stringTable[9]));
    stringTable[10] = decodeString(encodeChars(stringTable[10]));
    stringTable[11] = decodeString(encodeChars(stringTable[11]));
    stringTable[12] = decodeString(encodeChars(stringTable[12]));
    stringTable[13] = decodeString(encodeChars(stringTable[13]));
    stringTable[14] = decodeString(encodeChars(stringTable[14]));
    stringTable[15] = decodeString(encodeChars(stringTable[15]));
    stringTable[16] = decodeString(encodeChars(stringTable[16]));
    stringTable[17] = decodeString(encodeChars(stringTable[17]));
    stringTable[18] = decodeString(encodeChars(stringTable[18]));
    stringTable[19] = decodeString(encodeChars(stringTable[19]));
    stringTable[20] = decodeString(encodeChars(stringTable[20]));
    stringTable[21] = decodeString(encodeChars(stringTable[21]));
    stringTable[22] = decodeString(encodeChars(stringTable[22]));
    stringTable[23] = decodeString(encodeChars(stringTable[23]));
    stringTable[24] = decodeString(encodeChars(stringTable[24]));
    stringTable[25] = decodeString(encodeChars(stringTable[25]));
    stringTable[26] = decodeString(encodeChars(stringTable[26]));
    stringTable[27] = decodeString(encodeChars(stringTable[27]));
    stringTable[28] = decodeString(encodeChars(stringTable[28]));
    stringTable[29] = decodeString(encodeChars(stringTable[29]));
    stringTable[30] = decodeString(encodeChars(stringTable[30]));
    stringTable[31] = decodeString(encodeChars(stringTable[31]));
    stringTable[32] = decodeString(encodeChars(stringTable[32]));
    stringTable[33] = decodeString(encodeChars(stringTable[33]));
    stringTable[34] = decodeString(encodeChars(stringTable[34]));
    stringTable[35] = decodeString(encodeChars(stringTable[35]));
    stringTable[36] = decodeString(encodeChars(stringTable[36]));
    stringTable[37] = decodeString(encodeChars(stringTable[37]));
    stringTable[38] = decodeString(encodeChars(stringTable[38]));
    stringTable[39] = decodeString(encodeChars(stringTable[39]));
    stringTable[40] = decodeString(encodeChars(stringTable[40]));
    stringTable[41] = decodeString(encodeChars(stringTable[41]));
  }

  /**
   * Declared after the static block, so it is created once the table is decoded; the same logger
   * is used by installRules, the builders' info messages and
   * TransactionMonitorRmiRegistrar.install.
   */
  static Logger logger = Logger.getLogger(decodeString(encodeChars("")));
  /**
   * Null until start runs; every installRules call passes it to a new InstrumentationSession, so
   * activate must be called after start.
   */
  private InstrumentationContext context;
  /**
   * One listener per registrar instance, connected to a config manager only when configure is
   * called.
   */
  private final LoggingFlagConfigListener configHandler = new LoggingFlagConfigListener();

  public RmiTransactionRuleRegistrar() {
  }

  /**
   * Only registers the listener with the manager; configData is not read here.
   */
  public void configure(ConfigData configData, IConfigManager configManager) {
    configHandler.registerConfigListener(configManager);
  }

  /**
   * Only the context is kept; the snapshot service, match-point config and endpoint rules are not
   * stored.
   */
  public void start(InstrumentationContext context, final SnapshotService2 snapshotService2, TransactionMatchPointConfig matchPointConfig, ServiceEndpointRules serviceEndpointRules) {
    this.context = context;
  }

  /**
   * The seven general groups are committed first, the servlet group second, and only then does
   * TransactionMonitorRmiRegistrar bind and install its own interceptor. Because installRules
   * catches BciEngineException, a failing group is logged and the remaining groups and registrar
   * calls still run.
   */
  public void activate() {
    registerAllRules();
    registerSnapshotRules();
    TransactionMonitorRmiRegistrar.bindInterceptor();
    TransactionMonitorRmiRegistrar.install(RmiTransactionRuleRegistrar.logger, this.context);
  }

  public void applyConfig(TransactionMatchPointConfig config) {
  }


  /**
   * The group from buildServletRules is installed alone, in a session of its own, after all groups
   * from registerAllRules.
   */
  private void registerSnapshotRules() {
    final RuleSet ruleSet = buildServletRules();
    installRules(ruleSet);
  }

  /**
   * Each call opens and commits a separate session, so the sessions commit in exactly this order:
   * message, JMS, response, SQL, HTTP, web, request.
   */
  private void registerAllRules() {
    installRules(buildMessageRules());

    installRules(buildJmsRules());

    installRules(buildResponseRules());

    installRules(buildSqlRules());

    installRules(buildHttpRules());

    installRules(buildWebRules());

    installRules(buildRequestRules());
  }

  /**
   * Copies one RuleSet's bindings into a fresh session between begin and commit, so the commit
   * covers this set and nothing else.
   */
  private void installRules(final RuleSet ruleSet) {
    // Read once per call. When true, the loop breaks right after the first binding, so a set of
    // three bindings commits only one.
    boolean stopEarly = RuntimeFlags.controlFlag;
    InstrumentationSession session = new InstrumentationSession(RmiTransactionRuleRegistrar.logger, context);
    session.begin();
    for (InterceptorBinding binding : RuleSet.getBindings(ruleSet)) {
      session.addBinding(binding);
      if (stopEarly) break;
    }

    // A BciEngineException is logged under the rule set's name and not rethrown, which lets
    // activate continue with the next set; other exceptions propagate to the caller.
    try {
      session.commit();
    } catch (BciEngineException e) {
      e.logError(RmiTransactionRuleRegistrar.logger, RuleSet.getName(ruleSet));
    }
  }

  /**
   * Produces three bindings: two use RmiStubCorrelationHandler with the same stubRule but
   * different matcher targets (entries 31 and 29), and the third puts
   * WlsRmiClientCorrelationInterceptor on target 31 with a separate rule.
   */
  private RuleSet buildRequestRules() {
    RuleSet ruleSet = new RuleSet(this, stringTable[33], null);

    // Each interceptor class is registered under its fully qualified name from getName before any
    // binding that refers to it is created.
    InterceptorClassRegistryBoot.bindClass(RmiStubCorrelationHandler.class.getName(), RmiStubCorrelationHandler.class);
    InterceptorClassRegistryBoot.bindClass(WlsRmiClientCorrelationInterceptor.class.getName(), WlsRmiClientCorrelationInterceptor.class);
    // Shared by both stub matchers below, so a change to this rule affects both bindings.
    InterceptionRule stubRule = new InterceptionRule(stringTable[8], new String[]{
      stringTable[28], stringTable[30], stringTable[34], stringTable[32]
    });
    MethodMatcher2 stubMatcher =
            new MethodMatcher2(stringTable[31], stubRule);
    InterceptorBinding stubBinding = new InterceptorBinding(stubMatcher, RmiStubCorrelationHandler.class);
    RuleSet.getBindings(ruleSet).add(stubBinding);

    MethodMatcher2 secondStubMatcher =
            new MethodMatcher2(stringTable[29], stubRule);
    InterceptorBinding secondStubBinding = new InterceptorBinding(secondStubMatcher, RmiStubCorrelationHandler.class);
    RuleSet.getBindings(ruleSet).add(secondStubBinding);

    InterceptionRule clientRule = new InterceptionRule(stringTable[26], new String[]{
      stringTable[27]
    });
    MethodMatcher2 clientMatcher =
            new MethodMatcher2(stringTable[31], clientRule);
    InterceptorBinding clientBinding = new InterceptorBinding(clientMatcher, WlsRmiClientCorrelationInterceptor.class);
    RuleSet.getBindings(ruleSet).add(clientBinding);

    return ruleSet;
  }

  /**
   * Builds a single binding for RmiClientInterceptor. Its rule is built from entries 8, 12 and 10,
   * the same entries buildSqlRules uses; the two groups differ only in matcher target (entry 11
   * here, 36 there) and interceptor.
   */
  private RuleSet buildResponseRules() {
    RuleSet ruleSet = new RuleSet(this, stringTable[9], null);

    InterceptorClassRegistryBoot.bindClass(RmiClientInterceptor.class.getName(), RmiClientInterceptor.class);
    InterceptionRule rule = new InterceptionRule(stringTable[8], stringTable[12], new String[]{
      stringTable[10]
    });
    MethodMatcher2 matcher =
            new MethodMatcher2(stringTable[11], rule);
    InterceptorBinding binding = new InterceptorBinding(matcher, RmiClientInterceptor.class);

    RuleSet.getBindings(ruleSet).add(binding);

    return ruleSet;
  }

  /**
   * Builds a single binding for JBossJrmpServerInterceptor, with the rule arguments described for
   * buildResponseRules and the matcher target taken from entry 36.
   */
  private RuleSet buildSqlRules() {
    RuleSet ruleSet = new RuleSet(this, stringTable[35], null);

    InterceptorClassRegistryBoot.bindClass(JBossJrmpServerInterceptor.class.getName(), JBossJrmpServerInterceptor.class);
    InterceptionRule rule = new InterceptionRule(stringTable[8], stringTable[12], new String[]{
      stringTable[10]
    });
    MethodMatcher2 matcher =
            new MethodMatcher2(stringTable[36], rule);
    InterceptorBinding binding = new InterceptorBinding(matcher, JBossJrmpServerInterceptor.class);

    RuleSet.getBindings(ruleSet).add(binding);

    return ruleSet;
  }

  /**
   * Builds three bindings that match by an EQUALS StringMatch rather than an InterceptionRule;
   * their targets are the constants rmiPackageName, rmiHeaderName and rmiParameterName, and their
   * patterns come from entries 22, 23 and 21.
   */
  private RuleSet buildHttpRules() {
    RuleSet ruleSet = new RuleSet(this, stringTable[20], null);

    InterceptorClassRegistryBoot.bindClass(TransactionContinuationInterceptor.class.getName(), TransactionContinuationInterceptor.class);

    MethodMatcher2 continuationMatcher = new MethodMatcher2(
            rmiPackageName,
            new StringMatch(StringMatchType.EQUALS, stringTable[22]));
    InterceptorBinding continuationBinding = new InterceptorBinding(continuationMatcher, TransactionContinuationInterceptor.class);
    RuleSet.getBindings(ruleSet).add(continuationBinding);

    InterceptorClassRegistryBoot.bindClass(RmiMapHeaderInjector.class.getName(), RmiMapHeaderInjector.class);
    MethodMatcher2 headerMatcher =
            new MethodMatcher2(rmiHeaderName, new StringMatch(StringMatchType.EQUALS, stringTable[23]));
    InterceptorBinding headerBinding = new InterceptorBinding(headerMatcher, RmiMapHeaderInjector.class);

    RuleSet.getBindings(ruleSet).add(headerBinding);


    MethodMatcher2 remotingMatcher =
            new MethodMatcher2(rmiParameterName, new StringMatch(StringMatchType.EQUALS, stringTable[21]));
    InterceptorBinding remotingBinding = new InterceptorBinding(remotingMatcher, JBossRemoting3ServerInterceptor.class);

    RuleSet.getBindings(ruleSet).add(remotingBinding);

    return ruleSet;
  }

  /**
   * Logs entry 40 at info level, then builds three bindings: RmiCachedMapHeaderInjector is
   * attached twice, once through an InterceptionRule on rmiInterfaceName and once through an
   * EQUALS match on rmiMethodName, and WlsIiopServerCorrelationInterceptor is matched on
   * rmiTypeName.
   */
  private RuleSet buildMessageRules() {
    RuleSet ruleSet = new RuleSet(this, stringTable[38], null);

    RmiTransactionRuleRegistrar.logger.info(stringTable[40]);

    InterceptorClassRegistryBoot.bindClass(RmiCachedMapHeaderInjector.class.getName(), RmiCachedMapHeaderInjector.class);
    // Entry 12 is used twice here, as the second argument and as the only array element.
    InterceptionRule interfaceRule = new InterceptionRule(stringTable[37], stringTable[12], new String[]{
      stringTable[12]
    });
    MethodMatcher2 interfaceMatcher =
            new MethodMatcher2(rmiInterfaceName, interfaceRule);
    InterceptorBinding interfaceBinding = new InterceptorBinding(interfaceMatcher, RmiCachedMapHeaderInjector.class);

    RuleSet.getBindings(ruleSet).add(interfaceBinding);

    MethodMatcher2 methodMatcher =
            new MethodMatcher2(rmiMethodName, new StringMatch(StringMatchType.EQUALS, stringTable[39]));
    InterceptorBinding methodBinding = new InterceptorBinding(methodMatcher, RmiCachedMapHeaderInjector.class);

    RuleSet.getBindings(ruleSet).add(methodBinding);

    InterceptorClassRegistryBoot.bindClass(WlsIiopServerCorrelationInterceptor.class.getName(), WlsIiopServerCorrelationInterceptor.class);
    MethodMatcher2 typeMatcher =
            new MethodMatcher2(rmiTypeName, new StringMatch(StringMatchType.EQUALS, stringTable[41]));
    InterceptorBinding typeBinding = new InterceptorBinding(typeMatcher, WlsIiopServerCorrelationInterceptor.class);
    RuleSet.getBindings(ruleSet).add(typeBinding);

    return ruleSet;
  }

  /**
   * Builds a single binding for JBossRemotingServerInterceptor whose matcher target is the public
   * constant rmiAnnotationName; its rule uses entries 8 and 12 with entry 24 as the array element.
   */
  private RuleSet buildJmsRules() {
    RuleSet ruleSet = new RuleSet(this, stringTable[25], null);

    InterceptorClassRegistryBoot.bindClass(JBossRemotingServerInterceptor.class.getName(), JBossRemotingServerInterceptor.class);

    InterceptionRule rule = new InterceptionRule(stringTable[8], stringTable[12], new String[]{
      stringTable[24]
    });

    MethodMatcher2 matcher =
            new MethodMatcher2(rmiAnnotationName, rule);
    InterceptorBinding binding = new InterceptorBinding(matcher, JBossRemotingServerInterceptor.class);
    RuleSet.getBindings(ruleSet).add(binding);


    return ruleSet;
  }

  /**
   * Logs entry 0 at info level, then builds two bindings: an EQUALS match (target entry 5, pattern
   * entry 4) for CorbaCorrelationHandler, and an InterceptionRule built from entries 3, 1 and 2 on
   * target entry 7 for WasIiopServerCorrelationInterceptor.
   */
  private RuleSet buildWebRules() {
    RuleSet ruleSet = new RuleSet(this, stringTable[6], null);

    RmiTransactionRuleRegistrar.logger.info(stringTable[0]);

    InterceptorClassRegistryBoot.bindClass(CorbaCorrelationHandler.class.getName(), CorbaCorrelationHandler.class);
    MethodMatcher2 corbaMatcher = new MethodMatcher2(
            stringTable[5],
            new StringMatch(StringMatchType.EQUALS, stringTable[4]));

    InterceptorBinding corbaBinding = new InterceptorBinding(corbaMatcher, CorbaCorrelationHandler.class);
    RuleSet.getBindings(ruleSet).add(corbaBinding);

    InterceptorClassRegistryBoot.bindClass(WasIiopServerCorrelationInterceptor.class.getName(), WasIiopServerCorrelationInterceptor.class);
    InterceptionRule iiopRule = new InterceptionRule(stringTable[3], stringTable[1], new String[]{
      stringTable[2]
    });
    MethodMatcher2 iiopMatcher =
            new MethodMatcher2(stringTable[7], iiopRule);
    InterceptorBinding iiopBinding = new InterceptorBinding(iiopMatcher, WasIiopServerCorrelationInterceptor.class);
    RuleSet.getBindings(ruleSet).add(iiopBinding);

    return ruleSet;
  }

  /**
   * Builds three bindings. The client and exit rules both take entry 17 as their array element but
   * start from entries 14 and 8. The entry rule starts from entry 8 with entry 15, and each
   * binding has its own interceptor class.
   */
  private RuleSet buildServletRules() {
    RuleSet ruleSet = new RuleSet(this, stringTable[19], null);

    InterceptorClassRegistryBoot.bindClass(RmiClientCorrelationInterceptor.class.getName(), RmiClientCorrelationInterceptor.class);
    InterceptionRule clientRule = new InterceptionRule(stringTable[14], new String[]{
      stringTable[17]
    });
    MethodMatcher2 clientMatcher =
            new MethodMatcher2(stringTable[18], clientRule);
    InterceptorBinding clientBinding = new InterceptorBinding(clientMatcher, RmiClientCorrelationInterceptor.class);
    RuleSet.getBindings(ruleSet).add(clientBinding);


    InterceptorClassRegistryBoot.bindClass(RmiRemoteAddressResolver.class.getName(), RmiRemoteAddressResolver.class);
    InterceptionRule exitRule = new InterceptionRule(stringTable[8], new String[]{
      stringTable[17]
    });
    MethodMatcher2 exitMatcher =
            new MethodMatcher2(stringTable[16], exitRule);
    InterceptorBinding exitBinding = new InterceptorBinding(exitMatcher, RmiRemoteAddressResolver.class);
    RuleSet.getBindings(ruleSet).add(exitBinding);


    InterceptorClassRegistryBoot.bindClass(RmiEntryPointInterceptor.class.getName(), RmiEntryPointInterceptor.class);
    InterceptionRule entryRule = new InterceptionRule(stringTable[8], new String[]{
      stringTable[15]
    });
    MethodMatcher2 entryMatcher =
            new MethodMatcher2(stringTable[13], entryRule);
    InterceptorBinding entryBinding = new InterceptorBinding(entryMatcher, RmiEntryPointInterceptor.class);
    RuleSet.getBindings(ruleSet).add(entryBinding);

    return ruleSet;
  }


  // First step of the string de-obfuscation: single characters get an extra XOR.
  private static char[] encodeChars(final String s) {
    // toCharArray returns a new array, which decodeString later overwrites in place. Only a
    // length-one array is changed here: its character is XORed with 7 and then with 120 at index 0
    // in decodeString, a net XOR of 7 ^ 120 = 127. Longer strings pass through unchanged.
    char[] r = s.toCharArray();
    if (r.length == 1) {
      r[0] ^= 7;
    }

    return r;
  }

  // XORs each character with a repeating five-value key.
  private static String decodeString(final char[] s) {
    // r aliases s, so the caller's array is overwritten with the decoded characters rather than
    // copied.
    int k = s.length;
    char[] r = s;
    for (int i = 0; (k = k) > i; i++) {
      char ch = r[i];
      int key;
      // The key depends only on the position modulo 5 and takes the values 120, 31, 47, 105 and 7
      // for remainders 0 to 4; index 7, for example, gives 7 % 5 = 2 and key 47.
      switch (i % 5) {
        case 0:
          key = 120;
          break;
        case 1:
          key = 31;
          break;
        case 2:
          key = 47;
          break;
        case 3:
          key = 105;
          break;
        default:
          key = 7;
          break;
      }
      // XOR with the same key is its own inverse, so running a character through this step twice
      // with the same key gives back the original.
      r[i] = (char) (ch ^ key);
    }
    // interning returns the pooled instance, so equal decoded strings share one String object.
    return new String(r).intern();
  }
}
