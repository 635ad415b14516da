/*
 * Tests ErrorBudgetService through a subclass that records each break as class#method#id in a
 * list. The cases cover the break limit for errors logged inside an interceptor, the share of
 * failed calls, errors outside any interceptor, budget acquisition and release. The subclass
 * constructor sets the static initialized flag and the After method clears it, so every test
 * begins uninitialized until its own instance sets it.
 */
package com.fenvetra.ee.agent.appagent.services.agentdiagnostics.safety;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fenvetra.ee.agent.util.AgentLogger;
import com.fenvetra.ee.util.javaspecific.ConcurrentBag;
import com.fenvetra.util.org.apache.log4j.Level;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

public class ErrorBudgetServiceTest {

    private static final class RecordingBudget extends ErrorBudgetService {
        final List<String> breaks = new ArrayList<String>();

        RecordingBudget() {
            setInitialized(true);
        }

        protected void reportBreak(String className, String methodName, int id) {
            breaks.add(className + '#' + methodName + '#' + id);
        }
    }

    private final RecordingBudget budget = new RecordingBudget();

    @After
    public void uninitialize() {
        ErrorBudgetService.setInitialized(false);
    }

    @Test
    public void aBreakIsReportedOnceTheErrorsOfAnInterceptorPassTheBreakLimit() {
        AgentErrorHandler handler = new AgentErrorHandler(new AgentLogger("interceptor")) {
            // the name of the loggers left out of tracking is blank; a named one would leave this logger in
            protected boolean isLoggerOmittedFromTracking() {
                return false;
            }

            // Sends each error the handler processes to this test's budget, with the count the
            // handler supplies.
            protected short reportError(ErrorKey errorKey, int times, Level level) {
                return budget.checkLimits(errorKey, times, level);
            }
        };
        Throwable failure = new IllegalStateException("interceptor failed");
        // DEFAULT_BREAK_LIMIT logged errors report no break; the next one reports exactly one, and
        // later ones report no more, as the following assertions require.
        for (int i = 0; i < SuppressionSettings.DEFAULT_BREAK_LIMIT; i++) {
            logInInterceptor(handler, failure);
        }
        assertTrue(budget.breaks.isEmpty());
        logInInterceptor(handler, failure);
        assertEquals(1, budget.breaks.size());
        assertEquals("app.Shop#buy#7", budget.breaks.get(0));
        logInInterceptor(handler, failure);
        assertEquals(1, budget.breaks.size());
    }

    private static void logInInterceptor(AgentErrorHandler handler, Throwable failure) {
        // The error is logged while interceptor 7 is entered, which ties the break to
        // app.Shop#buy#7; the null failure passed on leaving marks the call itself as not failed.
        ErrorBudgetService.enterInterceptor(7);
        handler.safeHandleError("failed", failure, Level.ERROR);
        ErrorBudgetService.leaveInterceptor("app.Shop", "buy", 7, null);
    }

    @Test
    public void anInterceptorFailingEveryCallIsBrokenOffAtTheShareOfFailedCalls() {
        Throwable failure = new IllegalStateException("interceptor failed");
        // RATIO_OFFSET - 1 failed calls report no break; the call that brings the count to
        // RATIO_OFFSET reports one.
        for (int i = 1; i < CallCounters.RATIO_OFFSET; i++) {
            call(9, failure);
        }
        assertTrue(budget.breaks.isEmpty());
        call(9, failure);
        assertEquals(1, budget.breaks.size());
    }

    @Test
    public void errorsOutsideAnInterceptorAreHeldBackFromTheLogButBreakNothing() {
        ErrorKey key = new ErrorKey("agent", IllegalStateException.class.getName());
        short status = 0;
        // Runs DEFAULT_BREAK_LIMIT + 1 times; only the last status is checked, which must carry
        // the break flag and not the warn flag.
        for (int i = 0; i <= SuppressionSettings.DEFAULT_BREAK_LIMIT; i++) {
            status = budget.checkLimits(key, ErrorContext.getCount(), Level.ERROR);
        }
        assertTrue(!ErrorBudgetService.hasWarnFlag(status) && ErrorBudgetService.hasBreakFlag(status));
    }

    @Test
    public void aCountLargerThanTheRemainingBudgetExhaustsIt() {
        // With 5 left, two requests for 3 are made; the test expects the first to return false and
        // the second true.
        budget.getBudget().set(5);
        assertTrue(!budget.tryAcquireAll(3, new ConcurrentBag<Integer>()));
        assertTrue(budget.tryAcquireAll(3, new ConcurrentBag<Integer>()));
    }

    @Test
    public void releasingAnInterceptorsErrorsDropsEveryErrorItCounted() {
        ErrorKey twice = new ErrorKey("agent", IllegalStateException.class.getName());
        ErrorKey once = new ErrorKey("agent", IllegalArgumentException.class.getName());
        // Three errors counted under interceptor id 7, two under one key and one under another;
        // release(7) must leave no diagnostic data.
        budget.checkLimits(twice, 7, Level.ERROR);
        budget.checkLimits(twice, 7, Level.ERROR);
        budget.checkLimits(once, 7, Level.ERROR);
        budget.release(7);
        assertTrue(budget.getDiagnosticData().isEmpty());
    }

    private static void call(int id, Throwable failure) {
        ErrorBudgetService.enterInterceptor(id);
        ErrorBudgetService.leaveInterceptor("app.Shop", "buy", id, failure);
    }
}
