/*
 * Links a transaction on one thread to its later continuation, keyed by a value gathered from an
 * intercepted call. correlate stores the current thread's runtime state and session in an
 * ExitCallCollector, registered with the transaction monitor under that value.
 * TransactionContinuationInterceptor can then remove the collector by the same value and adopt
 * that state. Payload-pointer configurations correlate at method end, where the return value is
 * available. Other configurations correlate at method begin. If the method throws, the correlation
 * kept from begin is removed. Constants and the logger name are computed by stringToChars and
 * decryptChars in the static block.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.BaseInterceptor;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotContext;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.RootNodeKey;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.RootNodeType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity.CorrelationConfiguration;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Interceptor which deals with correlation of transactions
 *
 */
public class CorrelationInterceptor extends BaseInterceptor
{
  private static final Logger LOGGER;

  /**
   * Set once in the static block from FastInterceptorClassRegistry and returned unchanged by
   * getInterceptorId.
   */
  private static int interceptorId;

  public static final String        DESCRIPTION;
  public static final String        NAME;
   /**
    * Instance initializers run after the class's static block, so STRINGS is filled by the time
    * this key is built; the key's type is always CUSTOM.
    */
   private final RootNodeKey          rootNodeKey = new RootNodeKey(STRINGS[1], STRINGS[0], RootNodeType.CUSTOM);
  // The temporary holder for the correlation object
  private Object                     correlationResult;

  /** Notes on the snapshot the correlation key the current request arrived with, when it arrived with one. */
  public static void addCorrelationData(com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.HttpRequestData request,
                                        SnapshotContext snapshot)
  {
    String key = com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.CorrelationContext.getCorrelation();
    // The request is only tested for null and is not read; the key comes from CorrelationContext
    // and is stored under NAME.
    if (key != null && request != null && snapshot != null)
    {
      snapshot.putData(NAME, key);
    }
  }

  /**
   * Chooses when correlation runs. True makes onMethodEndTracked correlate with the return value;
   * false makes onMethodBeginTracked correlate before the call proceeds.
   */
  public static boolean isPayloadPointer(CorrelationConfiguration config)
  {
    return STRINGS[3].equals(config.getPayloadPointerConfig().getGathererType());
  }

  /**
   * Returns the gathered value, or null when nothing was gathered; only a non-null value gets a
   * collector registered.
   */
  public static Object correlate(CorrelationConfiguration correlationConfig, Object dataCollectedByPayloadPointer, Object instance,
                                 String className, String methodName, Object[] methodArgs, Throwable thrown, Object ret,
                                 int correlationConfigIndex, Logger loggerInto)
  {
    Object correlationResult = CustomActivityHelper.gatherValueWithConfig(
        correlationConfig.getPayloadPointerConfig(), correlationConfig.getAccessType() != null,
        true, correlationConfig.getCorrelationPointValidatorConfig(), correlationConfig.getAccessType(),
            correlationConfig.getFieldName(), correlationConfig.getParamClasses(),
            correlationConfig.getAccessMethod(), correlationConfig.getHeaderKey(),
            instance, className, methodName, methodArgs, thrown, ret, loggerInto);

    if (null != correlationResult)
    {
      // The collector captures this thread's runtime state and session, so a later lookup by the
      // same value can continue this transaction on another thread.
      TransactionMonitor transactionMonitor = TransactionMonitorService4.getTransactionMonitor();
      TransactionContext tc3 = TransactionMonitorService4.getTransactionMonitor().getTransactionContext();
      TransactionContext2 tc2 = tc3.getRuntimeState();
      ExitCallCollector exitCallCollector = new ExitCallCollector();
      exitCallCollector.setRuntimeState(tc2);
      exitCallCollector.setSession(tc3.getSession());
      exitCallCollector.setCustomActivity(dataCollectedByPayloadPointer);
      transactionMonitor.putCorrelation(correlationResult, exitCallCollector);
    }
    return correlationResult;
  }

  @Override
  protected TransactionContext3 createEntryPoint(TransactionContext tc3, Object instance, String className, String methodName,
      Object[] methodArgs, int slot)
  {
    // The entry point is built only from the call's instance, class name, method name and
    // arguments.
    return new ExecutionContext().create(instance, className, methodName, methodArgs);
  }

  @Override
  public Object onMethodBeginTracked(Object instance, String className, String methodName, Object[] methodArgs, int dataGathererID)
  {
    TransactionContext tc3 = TransactionMonitorService4.getTransactionMonitor().getTransactionContext();
    // These context fields are set before super.onMethodBeginTracked runs, so the base handling
    // sees the transaction as attached and named after the class, with the method name as its URL.
    tc3.setAttached(true);
    tc3.setTransactionName(className);
    tc3.setUrl(methodName);
   
    Object customActivity = super.onMethodBeginTracked(instance, className, methodName, methodArgs, dataGathererID);

    TransactionContext2 tc2 = tc3.getRuntimeState();
    
    // Without a custom activity from super or a runtime state on the context, nothing is
    // correlated and super's result is passed through.
    if ((null == customActivity) || (tc2 == null))
    {
      return customActivity;
    }

    CorrelationConfiguration correlationConfig = CustomActivityHelper.findDataGathererForSlot(dataGathererID).getCorrelationConfig();

    // Correlation here has no thrown value or return value, which is why only non-payload-pointer
    // configurations are handled at begin.
    if (!isPayloadPointer(correlationConfig))
    {
      correlationResult = correlate(correlationConfig,customActivity, instance, className, methodName,methodArgs, null, null, dataGathererID, LOGGER);
    }

    return customActivity;
  }

  @Override
  public void onMethodEndTracked(Object customActivity, Object instance, String className, String methodName, Object[] methodArgs,
      Throwable thrown, Object returnValue, int dataGathererIndex)
  {
     TransactionContext tc = TransactionMonitorService4.getTransactionMonitor().getTransactionContext();
    TransactionContext2 tc2 = tc.getRuntimeState();
    if ((null == customActivity) || (tc2 == null))
    {
      return;
    }
    // A failed call must not stay continuable, so the correlation kept from begin is removed
    // before super handles the throwable; the normal path below does not call super.
    if (thrown != null)
    {
      // n.b. thrown objects handled in super 
      LOGGER.debug(STRINGS[2]);
      if (correlationResult != null)
      {
        TransactionMonitorService4.getTransactionMonitor().removeCorrelation(correlationResult);
      }
      super.onMethodEndTracked(customActivity, instance, className, methodName, methodArgs, thrown, returnValue, dataGathererIndex);
      return;
    }
    SnapshotContext sCtxt = tc2.getSnapshotContext();
    // Snapshot recording is suspended on this thread; TransactionContinuationInterceptor resumes
    // it when another thread picks up the correlated state.
    if (null != sCtxt)
    {
      sCtxt.suspend();
    }

    CorrelationConfiguration correlationConfig = CustomActivityHelper.findDataGathererForSlot(dataGathererIndex).getCorrelationConfig();
    // Payload-pointer configurations correlate only now, because the gathered value may depend on
    // the return value.
    if (isPayloadPointer(correlationConfig))
    {
      correlate(correlationConfig, customActivity, instance, className, methodName, methodArgs, thrown, returnValue, dataGathererIndex, LOGGER);
    }

    // Ownership is cleared only if this thread holds it, so a state already claimed by another
    // thread keeps its owner.
    if (tc2.getOwnerThread() == Thread.currentThread())
    {
      tc2.setOwnerThread((Thread)null);
    }
    tc.refresh();
  }

  @Override
  public int getInterceptorId()
  {
    return interceptorId;
  }

  @Override
  public String getName()
  {
    return NAME;
  }

  @Override
  public String getDescription()
  {
    return DESCRIPTION;
  }

  @Override
protected RootNodeKey getRootNodeKey()
  {
    return rootNodeKey;
  }

 
 /**
  * Returns the input's characters; only a one-character input is changed, by an XOR with a fixed
  * mask, and longer inputs pass through as they are.
  */
 private static char[] stringToChars(String defaultFormat)
  {
    char[] array = defaultFormat.toCharArray();
    if (array.length == 1) {
      array[0] ^= 0x47;
    }

    return array;
  }


  /**
   * XORs each character in place with a key picked by index mod 5, so the key sequence repeats
   * every five characters. The array passed in is overwritten.
   */
  private static String decryptChars(char[] charArray)
  {
    char[] decryptedChars = charArray;

    for (int verbosityThreshold = 0, len = decryptedChars.length; len > verbosityThreshold; verbosityThreshold++) {
      decryptedChars[verbosityThreshold] = (char) (decryptedChars[verbosityThreshold] ^ ((verbosityThreshold % 5 == 0)
          ? '+'
          : ((verbosityThreshold % 5 == 1)
             ? 13
             : ((verbosityThreshold % 5 == 2)
                ? '5'
                : ((verbosityThreshold % 5 == 3)
                   ? 3
                   : 71)))));
    }

    // Interning makes equal results share one String instance.
    return new String(decryptedChars).intern();
  }

 private static final String[] STRINGS;

  static {
    // Every constant, including the logger name, goes through stringToChars and then decryptChars;
    // the interceptor id is taken from the registry once, when the class is loaded.
    char[] cArray = stringToChars("");
    DESCRIPTION = decryptChars(cArray);
    cArray = stringToChars("");
    NAME = decryptChars(cArray);

    STRINGS = new String[4];
    cArray = (stringToChars(""));
    STRINGS[0] = decryptChars(cArray);

    cArray = (stringToChars(""));
    STRINGS[1] = decryptChars(cArray);

    cArray = (stringToChars(""));
    STRINGS[2] = decryptChars(cArray);

    cArray = (stringToChars(""));
    STRINGS[3] = decryptChars(cArray);

    cArray = (stringToChars(""));
    LOGGER = Logger.getLogger(decryptChars(cArray));
    interceptorId = FastInterceptorClassRegistry.getCorrelationInterceptorId();
  }
}
