/*
 * Installs bytecode interception for remoting stubs, server-side handlers, message callbacks and
 * the class named by cassandraClassName, and tracks whether the feature is enabled. The
 * constructor subscribes to one configuration property, and servicePropertyChanged copies that
 * property into the static enabled flag. initialize must run before instrument, because it creates
 * the four InstrumentationSession objects that the instrument methods use. Each of those methods
 * begins its own session, registers interceptor instances, adds bindings that pair a method or
 * class matcher with an interceptor class, and commits. Class names, method names, signatures and
 * log text all come from the strings table, which is built at class load through xorDecode.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineException;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ByteCodeClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassInstrumentationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatcher2;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassNamePath;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassSelector;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassTypeFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatcher2;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodSelector;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodSignature;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.cassandra.CassandraBatchMutateExitPoint;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.cassandra.CassandraGetCountExitPoint;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.cassandra.CassandraGetExitPoint;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.cassandra.CassandraGetIndexedSlicesInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.cassandra.CassandraGetRangeSlicesInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.cassandra.CassandraGetSliceInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.cassandra.CassandraInsertInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.cassandra.CassandraMultigetCountInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.cassandra.CassandraMultigetSliceInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.cassandra.CassandraRemoveInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.cassandra.CassandraSetKeyspaceInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndpointRules;
import com.fenvetra.ee.agent.util.RuntimeFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Sets up BCI for Binary Remoting.
 */
public class BinaryRemotingBciSetup implements ServicePropertyListener {
  public static final Short SHORT_MIN_VALUE = (short) -32768;
  /**
   * One logger is shared by all four sessions created in initialize and by the error logging in
   * every instrument method.
   */
  private static final Logger LOG = Logger.getLogger(xorDecode(toCharArrayXor("")));
  /**
   * Holds the bindings for the stub (writing) side; it stays null until initialize runs.
   */
  private InstrumentationSession remotingRegistry;
  /**
   * Holds the bindings for the server (reading) side that instrumentServer fills.
   */
  private InstrumentationSession callbackRegistry;
  /**
   * Holds the per-method bindings and the class rule that instrumentCassandra adds against
   * cassandraClassName.
   */
  private InstrumentationSession cassandraRegistry;
  /**
   * This flag is written only by servicePropertyChanged; volatile makes the new value visible to
   * threads that read it without locking, and it stays false until a change is delivered.
   */
  public static volatile boolean enabled = false;
  /**
   * Holds the single ThriftEntryPoint binding that instrumentMessages adds for the class in
   * strings[29].
   */
  private InstrumentationSession messageRegistry;
  public final static String configKey = xorDecode(toCharArrayXor(""));
  /**
   * Only a change to the property with this name updates enabled; other changes under the same
   * prefix are only logged.
   */
  public final static String enabledPropertyName = xorDecode(toCharArrayXor(""));
  public final static String serviceKey = xorDecode(toCharArrayXor(""));
  /**
   * Every Cassandra method matcher in instrumentCassandra targets this one class name.
   */
  public final static String cassandraClassName = xorDecode(toCharArrayXor(""));

  /**
   * Entries are looked up by index, so reordering them would silently retarget matchers. Entry 0
   * is the class-name suffix used by both pointcuts, and entry 1 is the configuration prefix.
   * Entries 4, 18, 8, 9, 19, 14, 6, 10, 16 and 11 name methods, in that order, both in the message
   * matcher and in the Cassandra matchers. Entries 12, 24, 26 and 28 are log suffixes, one per
   * instrument method.
   */
  private static final String[] strings = new String[] {xorDecode(toCharArrayXor("")),//0
      xorDecode(toCharArrayXor("")),//1
      xorDecode(toCharArrayXor("")),//2
      xorDecode(toCharArrayXor("")),//3
      xorDecode(toCharArrayXor("")),//4
      xorDecode(toCharArrayXor("")),//5
      xorDecode(toCharArrayXor("")),//6
      xorDecode(toCharArrayXor("")),//7
      xorDecode(toCharArrayXor("")),//8
      xorDecode(toCharArrayXor("")),//9
      xorDecode(toCharArrayXor("")),//10
      xorDecode(toCharArrayXor("")),//11
      xorDecode(toCharArrayXor("")),//12
      xorDecode(toCharArrayXor("")),//13
      xorDecode(toCharArrayXor("")),//14
      xorDecode(toCharArrayXor("")),//15
      xorDecode(toCharArrayXor("")),//16
      xorDecode(toCharArrayXor("")),//17
      xorDecode(toCharArrayXor("")),//18
      xorDecode(toCharArrayXor("")),//19
      xorDecode(toCharArrayXor("")),//20
      xorDecode(toCharArrayXor("")),//21
      xorDecode(toCharArrayXor("")),//22
      xorDecode(toCharArrayXor("")),//23
      xorDecode(toCharArrayXor("")),//24
      xorDecode(toCharArrayXor("")),//25
      xorDecode(toCharArrayXor("")),//26
      xorDecode(toCharArrayXor("")),//27
      xorDecode(toCharArrayXor("")),//28
      xorDecode(toCharArrayXor(""))};//29


  /**
   * The listener is registered under prefix strings[1] for enabledPropertyName, and this object is
   * passed as the callback, so servicePropertyChanged is called on later changes.
   */
  public BinaryRemotingBciSetup(IConfigManager configManager) {
    configManager.registerConfigPropertyChangeListener(strings[1],
                                                       enabledPropertyName, this);
  }

  /**
   * Four separate sessions are created over the same context so that each instrument method can
   * begin and commit its own group of bindings. A failure in one group therefore does not undo the
   * others. Calling instrument before this method leaves the session fields null.
   */
  public void initialize(InstrumentationContext context,
                         SnapshotService2 snapshotService,
                         TransactionMatchPointConfig matchPointConfig,
                         ServiceEndpointRules serviceEndpointRules) {
    final boolean temp = RuntimeFlags.flag;
    remotingRegistry =
        new InstrumentationSession(LOG, context);
    callbackRegistry =
        new InstrumentationSession(LOG, context);
    cassandraRegistry =
        new InstrumentationSession(LOG, context);
    messageRegistry = new InstrumentationSession(LOG, context);
    if (RuntimeFlags.state) {
      RuntimeFlags.flag = !temp;
    }
  }

  /**
   * The steps run in a fixed order: stubs, server, Cassandra, then messages. Each step catches its
   * own BciEngineException, so a failure is logged and the later steps still run; any other
   * exception propagates and skips the rest. instrumentServer registers ThriftEntryPoint by class,
   * and it runs before instrumentMessages, which binds that same class.
   */
  public void instrument() {
    instrumentStubs();
    instrumentServer();
    instrumentCassandra();
    instrumentMessages();
  }

  /**
   * Three interceptor instances are registered with FastInterceptorClassRegistryBoot before any
   * binding that names their classes is added. The bindings are then added between begin and
   * commit on remotingRegistry.
   */
  private void instrumentStubs() {
    try {
      remotingRegistry.begin();
      FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new ThriftMessageWriteBeginInterceptor());
      FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new ThriftBinaryProtocolCorrelationWriter());
      FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new ThriftExitPoint());

      // The first binding matches the method named in strings[20], which takes the single
      // parameter type strings[22], on the class named in strings[21].
      MethodSignature messageWriteBegin =
          new MethodSignature(strings[20],
                              new String[]{
                                  strings[22]});
      MethodMatcher2 messageWriteBeginMethodMatcher =
          new MethodMatcher2(strings[21], messageWriteBegin);
      InterceptorBinding messageWriteBeginBinding =
          new InterceptorBinding(messageWriteBeginMethodMatcher,
                                 ThriftMessageWriteBeginInterceptor.class);
      // Unlike the other two bindings in this method, this one is added without calling enable().
      remotingRegistry.add(messageWriteBeginBinding);

      // An empty parameter array makes this signature match the no-argument form of method
      // strings[23] on the same class strings[21].
      MethodSignature binaryProtocolWriteMessageBegin =
          new MethodSignature(strings[23],
                              new String[0]);
      MethodMatcher2 binaryProtocolWriteMessageBeginMethodMatcher =
          new MethodMatcher2(strings[21], binaryProtocolWriteMessageBegin);
      InterceptorBinding binaryProtocolWriteMessageBeginBinding =
          new InterceptorBinding(binaryProtocolWriteMessageBeginMethodMatcher,
                                 ThriftBinaryProtocolCorrelationWriter.class);
      binaryProtocolWriteMessageBeginBinding.enable();
      remotingRegistry.add(binaryProtocolWriteMessageBeginBinding);

      // The class-level pointcut combines the stub class selector, a suffix filter on the class
      // name, a method selector and an argument matcher; every class it matches is bound to
      // ThriftExitPoint.
      ClassMatcher2 classMatcher = buildStubPointcut();

      InterceptorBinding binding =
          new InterceptorBinding(classMatcher, ThriftExitPoint.class);
      binding.enable();
      remotingRegistry.add(binding);
      // Commit is reached only when every add succeeded; on a BciEngineException it is skipped and
      // the error is logged under the simple class name plus strings[24].
      remotingRegistry.commit();

    }
    catch (BciEngineException e) {
      e.log(LOG, getClass().getSimpleName() + strings[24]);
    }
  }

  /**
   * One matcher on the class named in strings[29] lists ten method names and binds all of them to
   * the same ThriftEntryPoint interceptor in a single enabled binding. Unlike the other methods,
   * this one registers no fast interceptor instance.
   */
  private void instrumentMessages() {
    try {
      messageRegistry.begin();

      String[] methodNames =
          new String[] {strings[4], strings[18], strings[8],
              strings[9], strings[19], strings[14],
              strings[6], strings[10], strings[16],
              strings[11]};

      MethodMatcher2 thriftMessageCallBackMethodMatcher =
          new MethodMatcher2(
              strings[29], methodNames);
      InterceptorBinding binding =
          new InterceptorBinding(thriftMessageCallBackMethodMatcher,
                                 ThriftEntryPoint.class);
      binding.enable();
      messageRegistry.add(binding);
      messageRegistry.commit();
    }
    catch (BciEngineException e) {
      e.log(LOG, getClass().getSimpleName() + strings[28]);
    }
  }

  /**
   * Ten method bindings are added, each pairing one method name on cassandraClassName with its own
   * interceptor class, and one class instrumentation rule follows them. Each interceptor instance
   * is registered just before its binding is built. Every binding except the keyspace binding is
   * enabled before it is added.
   */
  private void instrumentCassandra() {
    try {
      cassandraRegistry.begin();
      FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new CassandraGetExitPoint());

      // A single-element array limits this matcher to one method name, so the call accepts any
      // overload with that name.
      MethodMatcher2 getMethodMatcher =
          new MethodMatcher2(cassandraClassName, new String[] {strings[4]});
      InterceptorBinding getPoint =
          new InterceptorBinding(getMethodMatcher, CassandraGetExitPoint.class);
      getPoint.enable();
      cassandraRegistry.add(getPoint);

      FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new CassandraRemoveInterceptor());
      MethodMatcher2 removeMethodMatcher =
          new MethodMatcher2(cassandraClassName, new String[] {strings[18]});
      InterceptorBinding removePoint =
          new InterceptorBinding(removeMethodMatcher, CassandraRemoveInterceptor.class);
      removePoint.enable();
      cassandraRegistry.add(removePoint);

      FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new CassandraInsertInterceptor());
      MethodMatcher2 insertPointMatcher =
          new MethodMatcher2(cassandraClassName, new String[] {strings[8]});
      InterceptorBinding insertPoint =
          new InterceptorBinding(insertPointMatcher, CassandraInsertInterceptor.class);
      insertPoint.enable();
      cassandraRegistry.add(insertPoint);

      FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new CassandraGetSliceInterceptor());
      MethodMatcher2 getSliceMethodMatcher =
          new MethodMatcher2(cassandraClassName, new String[] {strings[9]});
      InterceptorBinding getSlicePoint =
          new InterceptorBinding(getSliceMethodMatcher, CassandraGetSliceInterceptor.class);
      getSlicePoint.enable();
      cassandraRegistry.add(getSlicePoint);

      FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new CassandraGetCountExitPoint());
      MethodMatcher2 getCountMethodMatcher =
          new MethodMatcher2(cassandraClassName, new String[] {strings[19]});
      InterceptorBinding getCountPoint =
          new InterceptorBinding(getCountMethodMatcher, CassandraGetCountExitPoint.class);
      getCountPoint.enable();
      cassandraRegistry.add(getCountPoint);

      FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new CassandraMultigetSliceInterceptor());
      MethodMatcher2 multigetSliceMethodMatcher =
          new MethodMatcher2(cassandraClassName, new String[] {strings[14]});
      InterceptorBinding multigetSlicePoint =
          new InterceptorBinding(multigetSliceMethodMatcher, CassandraMultigetSliceInterceptor.class);
      multigetSlicePoint.enable();
      cassandraRegistry.add(multigetSlicePoint);

      FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new CassandraMultigetCountInterceptor());
      MethodMatcher2 multigetCountMethodMatcher =
          new MethodMatcher2(cassandraClassName, new String[] {strings[6]});
      InterceptorBinding multigetCountPoint =
          new InterceptorBinding(multigetCountMethodMatcher, CassandraMultigetCountInterceptor.class);
      multigetCountPoint.enable();
      cassandraRegistry.add(multigetCountPoint);

      FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new CassandraGetRangeSlicesInterceptor());
      MethodMatcher2 getRangeSlicesMethodMatcher =
          new MethodMatcher2(cassandraClassName, new String[] {strings[10]});
      InterceptorBinding getRangeSlicesPoint =
          new InterceptorBinding(getRangeSlicesMethodMatcher, CassandraGetRangeSlicesInterceptor.class);
      getRangeSlicesPoint.enable();
      cassandraRegistry.add(getRangeSlicesPoint);

      FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new CassandraGetIndexedSlicesInterceptor());
      MethodMatcher2 getIndexedSlicesMethodMatcher =
          new MethodMatcher2(cassandraClassName, new String[] {strings[16]});
      InterceptorBinding getIndexedSlicesPoint =
          new InterceptorBinding(getIndexedSlicesMethodMatcher, CassandraGetIndexedSlicesInterceptor.class);
      getIndexedSlicesPoint.enable();
      cassandraRegistry.add(getIndexedSlicesPoint);

      FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new CassandraBatchMutateExitPoint());
      MethodMatcher2 batchMutateMethodMatcher =
          new MethodMatcher2(cassandraClassName, new String[] {strings[11]});
      InterceptorBinding batchMutatePoint =
          new InterceptorBinding(batchMutateMethodMatcher, CassandraBatchMutateExitPoint.class);
      batchMutatePoint.enable();
      cassandraRegistry.add(batchMutatePoint);

      FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new CassandraSetKeyspaceInterceptor());
      // This binding alone in the method uses a full MethodSignature: method strings[5] taking the
      // single parameter type strings[7]. So only that overload is matched.
      MethodSignature setKeyspaceSignature =
          new MethodSignature(strings[5],
                              new String[] {strings[7]});
      MethodMatcher2 setKeyspaceMethodMatcher =
          new MethodMatcher2(cassandraClassName, setKeyspaceSignature);
      InterceptorBinding setKeyspacePoint =
          new InterceptorBinding(setKeyspaceMethodMatcher, CassandraSetKeyspaceInterceptor.class);

      // Like the message-write binding in instrumentStubs, this binding is added without calling
      // enable().
      cassandraRegistry.add(setKeyspacePoint);

      // The class rule applies to classes on the path strings[15] with default type and bytecode
      // filters, and it carries two string arrays, strings[13] and strings[17], whose meaning is
      // defined by ClassInstrumentationRule.
      ClassNamePath classNamePath =
          new ClassNamePath(
              strings[15]);
      ClassTypeFilter classTypeFilter = new ClassTypeFilter();
      ByteCodeClassFilter byteCodeClassFilter =
          new ByteCodeClassFilter();
      ClassInstrumentationRule classInstrumentationRule =
          new ClassInstrumentationRule(classNamePath, classTypeFilter,
                                       byteCodeClassFilter,
                                       new String[] {strings[13]},
                                       new String[] {strings[17]});
      cassandraRegistry.add(classInstrumentationRule);

      // All eleven entries are committed together; if any add throws, nothing in this session is
      // committed and strings[12] is appended to the log message.
      cassandraRegistry.commit();
    }
    catch (BciEngineException e) {
      e.log(LOG, getClass().getSimpleName() + strings[12]);
    }
  }

  /**
   * Every change delivered under the registered prefix is logged. Boolean.parseBoolean returns
   * true only for the text "true", in any case, so "TRUE" enables the feature while "yes", "1" or
   * null disables it.
   */
  public void servicePropertyChanged(String propertyPrefix, String property,
                                     String value) {
    LOG.info(strings[3] + property + strings[2] + value);
    if (enabledPropertyName.equals(property)) {
      enabled = Boolean.parseBoolean(value);
    }
  }

  /**
   * This mirrors instrumentStubs for the reading side on the same class strings[21]. Two fast
   * interceptor instances are registered. ThriftEntryPoint is instead registered by class through
   * InterceptorClassRegistryBoot.bindClass, keyed by its fully qualified name.
   */
  private void instrumentServer() {
    try {
      callbackRegistry.begin();
      FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(
          new ThriftReadFieldBeginInterceptor());
      FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(
          new ThriftBinaryProtocolCorrelationReaderInterceptor());
      InterceptorClassRegistryBoot
          .bindClass(ThriftEntryPoint.class.getName(),
                     ThriftEntryPoint.class);

      // This matches the no-argument method strings[27] and binds it to
      // ThriftReadFieldBeginInterceptor.
      MethodSignature messageReadBegin =
          new MethodSignature(strings[27], new String[0]);
      MethodMatcher2 messageReadBeginMethodMatcher =
          new MethodMatcher2(strings[21], messageReadBegin);
      InterceptorBinding messageReadBeginBinding =
          new InterceptorBinding(messageReadBeginMethodMatcher,
                                 ThriftReadFieldBeginInterceptor.class);
      messageReadBeginBinding.enable();
      callbackRegistry.add(messageReadBeginBinding);

      // This matches the no-argument method strings[25] and binds it to the correlation reader
      // interceptor.
      MethodSignature binaryProtocolReadMessageBegin =
          new MethodSignature(strings[25], new String[0]);
      MethodMatcher2 binaryProtocolReadMessageBeginMethodMatcher =
          new MethodMatcher2(strings[21],
                             binaryProtocolReadMessageBegin);
      InterceptorBinding binaryProtocolReadMessageBeginBinding =
          new InterceptorBinding(binaryProtocolReadMessageBeginMethodMatcher,
                                 ThriftBinaryProtocolCorrelationReaderInterceptor.class);
      binaryProtocolReadMessageBeginBinding.enable();
      callbackRegistry.add(binaryProtocolReadMessageBeginBinding);

      // Every class matched by the server pointcut is bound to ThriftEntryPoint, the same
      // interceptor class that instrumentMessages uses.
      ClassMatcher2 classMatcher = buildServerPointcut();

      InterceptorBinding binding =
          new InterceptorBinding(classMatcher, ThriftEntryPoint.class);
      binding.enable();
      callbackRegistry.add(binding);
      callbackRegistry.commit();

    }
    catch (BciEngineException e) {
      e.log(LOG, getClass().getSimpleName() + strings[26]);
    }
  }

  /**
   * Each call builds new selector and matcher instances. The name filter accepts only class names
   * ending with strings[0], the same suffix that buildServerPointcut uses.
   */
  private ClassMatcher2 buildStubPointcut() {
    ClassSelector classSelector = createStubClassMatcher();
    ClassNameFilter nameFilter = new ClassNameFilter(new StringMatch(StringMatchType.ENDSWITH, strings[0]));
    MethodSelector methodSelector = createStubRuleMatcher();
    ClassMatcher argumentMatcher = createStubArgumentMatcher();
    return new ClassMatcher2(classSelector, nameFilter, methodSelector,
                             argumentMatcher);
  }

  private ClassSelector createStubClassMatcher() {
    return new StubClassSelector();
  }

  private MethodSelector createStubRuleMatcher() {
    return new StubRuleMatcher();
  }

  private ClassMatcher createStubArgumentMatcher() {
    return new StubArgumentMatcher();
  }

  /**
   * This has the same shape as buildStubPointcut; only the class selector, method selector and
   * argument matcher differ, all of them taken from the server-side types.
   */
  private ClassMatcher2 buildServerPointcut() {
    ClassSelector classSelector = createServerClassMatcher();
    ClassNameFilter nameFilter = new ClassNameFilter(new StringMatch(StringMatchType.ENDSWITH, strings[0]));
    MethodSelector methodSelector = createServerRuleMatcher();
    ClassMatcher argumentMatcher = createServerArgumentMatcher();
    return new ClassMatcher2(classSelector, nameFilter, methodSelector,
                             argumentMatcher);
  }

  private ClassSelector createServerClassMatcher() {
    return new ServerClassSelector();
  }

  private MethodSelector createServerRuleMatcher() {
    return new ServerRuleMatcher();
  }

  private ClassMatcher createServerArgumentMatcher() {
    return new ServerArgumentMatcher();
  }

  /**
   * Only a one-character input gets an extra XOR with 0x37 on its single character; longer inputs
   * are copied unchanged before xorDecode runs.
   */
  private static char[] toCharArrayXor(String str) {
    char[] chars = str.toCharArray();
    if (chars.length == 1)
      chars[0] ^= 0x37;
    return chars;
  }

  /**
   * Each character is XORed in place with a key chosen by its position modulo 5, in the sequence
   * 23, 115, 26, 4, 55. For example, index 7 gives 7 % 5 = 2, so key 26 is used. The passed array
   * is modified, and the result is interned, so equal decoded strings share one pooled instance.
   */
  private static String xorDecode(char[] chars) {
    for (int n = 0, max = chars.length; n < max; n++) {
      int key;
      switch (n % 5) {
        case 0:
          key = 23;
          break;
        case 1:
          key = 115;
          break;
        case 2:
          key = 26;
          break;
        case 3:
          key = 4;
          break;
        default:
          key = 55;
          break;
      }
      chars[n] ^= key;
    }
    return new String(chars).intern();
  }
}
