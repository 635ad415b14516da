/*
 * Continues a correlated transaction on the thread that enters the intercepted method. If the
 * thread still carries runtime state and a transaction demarcator exists, that continuing
 * transaction is ended first. With no runtime state left, the configured gatherer produces a
 * value. The ExitCallCollector registered under that value by CorrelationInterceptor.correlate is
 * removed, and its runtime state and session become this thread's. Snapshot recording is resumed,
 * and a byte value is returned to mark success. Every other outcome returns null.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.BaseInterceptor;
import com.appdynamics.apm.appagent.api.ITransactionDemarcator;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionRecord;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.util.LoggerAdapter;
import com.fenvetra.util.org.apache.log4j.Logger;

public class TransactionContinuationInterceptor extends BaseInterceptor
{
  private static final Logger LOGGER;
  private static final LoggerAdapter loggerAdapter;
  public static final String NAME;
  public static final String DESCRIPTION;
 
  @Override
  public Object onMethodBeginTracked(Object instance, String className, String methodName, Object[] methodArgs, int dataGathererID)
  {
    TransactionMonitor transactionMonitor = TransactionMonitorService4.getTransactionMonitor();
    TransactionContext2 transactionContext = transactionMonitor.getRuntimeState();
    if (null != transactionContext) {
      ITransactionDemarcator iTransactionDemarcator = TransactionMonitorService4.getTransactionDemarcator();
      if (iTransactionDemarcator != null) {
        iTransactionDemarcator.endContinuingTransactionAndRemoveCurrentThread();
        // The state is read again because ending the continuing transaction can clear it; the
        // branch below depends on the state after that call.
        transactionContext = transactionMonitor.getRuntimeState();
      }
    }
    // Only a thread with no runtime state left adopts a correlated one; a thread that still has
    // state returns null without gathering.
    if (null == transactionContext)
    {
      Object result = CustomActivityHelper.invokeAndResolve(CustomActivityHelper.findDataGathererForSlot(dataGathererID),
                                               instance, className, methodName, methodArgs, null, null, LOGGER);
      if (null != result)
      {
      	// removeCorrelation both looks up and unregisters the collector, so each registered
      	// correlation can be continued at most once.
      	ExitCallCollector exitCallCollector = transactionMonitor.removeCorrelation(result);
      	if (exitCallCollector == null) {
          if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(STRINGS[1] + result + STRINGS[2] + STRINGS[0]);
          }
          return null;
        }
      	// The state and session are read before release(), since the collector is not used after
      	// being released.
      	transactionContext = exitCallCollector.getRuntimeState();
      	TransactionRecord transactionRecord = exitCallCollector.getSession();
      	exitCallCollector.release();

          if (null != transactionContext) {
            // The adopted state is claimed for this thread;
            // CorrelationInterceptor.onMethodEndTracked cleared the previous owner only if it held
            // the state.
            transactionContext.setOwnerThread(Thread.currentThread());
            transactionContext.setClassName(className);
            transactionContext.setMethodName(methodName);
            transactionMonitor.getTransactionContext().setRuntimeState(transactionContext);
            transactionMonitor.getTransactionContext().setSession(transactionRecord);
            // This reads back through the monitor the state just installed, then resumes the
            // snapshot that CorrelationInterceptor suspended.
            SnapshotContext snapshotContext = transactionMonitor.getRuntimeState().getSnapshotContext();
            if (null != snapshotContext) {
              snapshotContext.resume();
            }
            // The byte is boxed as a Byte and is the only non-null result.
            return (byte) 3;
          }
      }
      return null;
    } else {
      return null;
    }
  }

  @Override
  public int getPriority()
  {
    return 9701;
  }

  @Override
  public int getInterceptorId()
  {
    // Unlike CorrelationInterceptor, which caches its id, this one asks the registry on every
    // call.
    return FastInterceptorClassRegistry.getTransactionContinuationInterceptorId();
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


 private static final String[] STRINGS;

  static {
    // Every constant, including the logger name, goes through stringToChars and then decryptChars
    // when the class is loaded.
    char[] cArray = stringToChars("");
    DESCRIPTION = decryptChars(cArray);
    cArray = stringToChars("");
    NAME = decryptChars(cArray);

    STRINGS = new String[3];
    cArray = stringToChars("");
    STRINGS[0] = decryptChars(cArray);

    cArray = (stringToChars(""));
    STRINGS[1] = decryptChars(cArray);

    cArray = (stringToChars(""));
    STRINGS[2] = decryptChars(cArray);

    cArray = (stringToChars(""));
    LOGGER = Logger.getLogger(decryptChars(cArray));
    loggerAdapter = new LoggerAdapter(LOGGER);
  }


  /**
   * Returns the input's characters; only a one-character input is changed, by an XOR with a fixed
   * mask.
   */
  private static char[] stringToChars(String defaultFormat)
  {
    char[] array = defaultFormat.toCharArray();
    if (array.length == 1) {
      array[0] ^= 0x16;
    }

    return array;
  }


  /**
   * Overwrites each character in place with an XOR against a key that repeats every five
   * positions, then interns the resulting string.
   */
  private static String decryptChars(char[] charArray)
  {
    char[] decryptedChars = charArray;

    for (int verbosityThreshold = 0, len = decryptedChars.length; len > verbosityThreshold; verbosityThreshold++) {
      decryptedChars[verbosityThreshold] = (char) (decryptedChars[verbosityThreshold] ^ ((verbosityThreshold % 5 == 0)
          ? '5'
          : ((verbosityThreshold % 5 == 1)
             ? ')'
             : ((verbosityThreshold % 5 == 2)
                ? 's'
                : ((verbosityThreshold % 5 == 3)
                   ? 25
                   : 22)))));
    }

    return new String(decryptedChars).intern();
  }
}
