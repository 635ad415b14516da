/*
 * Routes agent errors through an error budget. Errors that pass the gates are checked against
 * limits keyed by logger name and exception class. The returned status decides whether each error
 * is logged and whether the calling thread's rule-suppression flag is raised. A per-thread
 * reentrancy flag stays true while safeHandleError runs, so nested calls can be detected through
 * safeIsHandleErrorAlreadyCalled. Failures during handling are caught, and the original error is
 * still logged.
 */
package com.fenvetra.ee.agent.appagent.services.agentdiagnostics.safety;

import com.fenvetra.ee.agent.appagent.kernel.spi.DoNotObfuscate;
import com.fenvetra.ee.agent.appagent.services.agentdiagnostics.ErrorHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.AgentLogger;
import com.fenvetra.util.org.apache.log4j.Level;

public class AgentErrorHandler implements ErrorHandler, DoNotObfuscate {

	private static String CLASS_NAME;
	/**
	 * Counts calls to safeHandleError across all threads; read through getDebugErrorCount.
	 */
	private static volatile long debugErrorCount = 0;

	/**
	 * Per-thread flag, set when rule suppression is on and the limit check returns no break flag.
	 * The static safe methods read and clear it.
	 */
	private static final ThreadLocal<Boolean> ruleSuppressionReachedTracker = new SuppressionTracker();
	private static final ThreadLocal<Boolean> reentrantCheck = new ReentrancyTracker();

	private AgentLogger logger;
    private static final String[] encodedStrings = {decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars(""))};
    static {
        CLASS_NAME = decodeString(decodeChars(""));
    }

	/**
	 * Leaves logger null, which the catch blocks check for before logging.
	 */
	private AgentErrorHandler() {}

	public AgentErrorHandler(final AgentLogger logger) {
		this.logger = logger;
	}

	@Override
	public void safeHandleError(final Object arg0, final Throwable arg1, final Level arg2) {
		try {
			// Set before any other work, so a nested call on this thread sees the handler as
			// active until the finally block clears it.
			reentrantCheck.set(Boolean.TRUE);
			debugErrorCount++;
			if(logger.isDebugEnabled()) {
				StringBuilder debugMessage = new StringBuilder();
				debugMessage.append(encodedStrings[6]).append(!ErrorBudgetService.getInitialized()).append("\n");
				debugMessage.append(encodedStrings[2]).append(!isLogErrorSuppressionEnabled()).append("\n");
				debugMessage.append(encodedStrings[7]).append(!isRuleErrorSuppressionEnabled()).append("\n");
				debugMessage.append(encodedStrings[4]).append(isLoggerOmittedFromTracking()).append("\n");
				debugMessage.append(encodedStrings[9]).append(arg1 == null);
				logger.debug(debugMessage.toString());
			}
			// Any of these conditions skips the budget: the error is logged as given and the
			// method returns. If AgentFlags.flagS is set, it goes on to the limit check instead.
			if (!ErrorBudgetService.getInitialized() || (!isLogErrorSuppressionEnabled() && !isRuleErrorSuppressionEnabled())
				|| isLoggerOmittedFromTracking() || arg1 == null) {
				logger.log(arg0, arg1, arg2);
				if(AgentFlags.flagS)
					;
				else
					return;
			}
			ErrorFlags.setActive(true);
			// The key pairs the logger name with the exception's canonical class name, which is
			// null for anonymous and local classes.
			final short status = reportError(new ErrorKey(logger.getName(), arg1.getClass().getCanonicalName()),
					 ErrorContext.getCount(), arg2);
			// Same as "log suppression off or status has the warn flag". With suppression on and
			// no warn flag, the error is not logged.
			if (!isLogErrorSuppressionEnabled() || (isLogErrorSuppressionEnabled() && ErrorBudgetService.hasWarnFlag(status))) {
				//log error
				logger.log(arg0, arg1, arg2);
			}
			if (logger.isDebugEnabled()) {
				StringBuilder debugMessage = new StringBuilder();
				debugMessage.append(encodedStrings[5]).append(isRuleErrorSuppressionEnabled());
				debugMessage.append(encodedStrings[1]).append(!ErrorBudgetService.hasBreakFlag(status));
				logger.debug(debugMessage.toString());
			}
			// The thread flag is raised when the status lacks the break flag. It stays raised
			// until safeResetRuleSuppressionThresholdFlag runs on the same thread.
			if (isRuleErrorSuppressionEnabled()) {
				if (!ErrorBudgetService.hasBreakFlag(status)) {
					ruleSuppressionReachedTracker.set(Boolean.TRUE);
				}
			}
		} catch (final Throwable t) {
			// Reports the handler's own failure, then still logs the original error. Any failure
			// here is swallowed, so handling does not throw.
			if (logger != null) {
				try {
					logger.log(encodedStrings[3] + CLASS_NAME + encodedStrings[8], t, Level.ERROR);
					logger.log(arg0, arg1, arg2);
				} catch (final Throwable throwable) {
				}
			}
		} finally {
			// Runs however the method exits, so the reentrancy flag is always false again
			// afterwards.
			if (reentrantCheck != null) {
				reentrantCheck.set(Boolean.FALSE);
			}
		}
	}

	protected boolean isLoggerOmittedFromTracking() {
		// Loggers whose name contains this fixed text skip the budget and are logged directly.
		return logger.getName().contains(encodedStrings[0]);
	}

	@Override
	public boolean safeIsHandleErrorAlreadyCalled() {
		boolean reentrantCheckTracker = false;
		try {
			reentrantCheckTracker = getThreadlocalReentrantCheck();
		} catch(final Throwable t) {
			if(logger != null) {
				try {
					logger.log(encodedStrings[10], t, Level.ERROR);
				} catch(final Throwable throwable) {

				}
			}
		}
		return reentrantCheckTracker;
	}

	private static Boolean getThreadlocalReentrantCheck() {
		// Stores false when the thread has no value yet, so callers never get null.
		if(reentrantCheck.get() == null) {
			reentrantCheck.set(Boolean.FALSE);
		}
		return reentrantCheck.get();
	}

	protected short reportError(final ErrorKey errorKey, final int times, final Level level) {
		// The returned short is a set of flags, tested with ErrorBudgetService.hasWarnFlag and
		// hasBreakFlag.
		return TransactionMonitorService4.getInstance().getErrorProcessor().getSafetyGuard().checkLimits(errorKey, times, level);
	}

	protected boolean isLogErrorSuppressionEnabled() {
		return SuppressionSettings.getInstance().isLogSuppressionEnabled();
	}

	protected boolean isRuleErrorSuppressionEnabled() {
		return SuppressionSettings.getInstance().isRuleSuppressionEnabled();
	}

	public static boolean safeIsErrorFlagRaised() {
		boolean flagRaised = false;
		try {
			// A null thread value makes booleanValue throw. The catch turns that, like any other
			// failure, into false.
			flagRaised = ruleSuppressionReachedTracker.get().booleanValue();
		} catch(final Throwable t) {
		}
		return flagRaised;
	}

	public static void safeResetRuleSuppressionThresholdFlag() {
		try {
			// Affects only the calling thread's flag.
			ruleSuppressionReachedTracker.set(false);
		} catch(final Throwable t) {
		}
	}

	public static long getDebugErrorCount() {
		return debugErrorCount;
	}

    /**
     * Only a single-character input is XORed, with 3.
     */
    private static char[] decodeChars(String d) {
        char[] c = d.toCharArray();
        if (c.length == 1) {
            c[0] = (char) (c[0] ^ 3);
        }
        return c;
    }
    /**
     * XORs each char in place with 15, '_', 'L', 83 or 3, chosen by index mod 5, then interns the
     * result.
     */
    private static String decodeString(char[] c) {
        for (int i = 0, len = c.length; i < len; i++) {
            switch (i % 5) {
                case 0:
                    c[i] = (char) (c[i] ^ 15);
                    break;
                case 1:
                    c[i] = (char) (c[i] ^ '_');
                    break;
                case 2:
                    c[i] = (char) (c[i] ^ 'L');
                    break;
                case 3:
                    c[i] = (char) (c[i] ^ 83);
                    break;
                default:
                    c[i] = (char) (c[i] ^ 3);
            }
        }
        return new String(c).intern();
    }
}
