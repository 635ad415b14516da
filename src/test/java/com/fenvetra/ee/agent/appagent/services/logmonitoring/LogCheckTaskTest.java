/*
 * Tests log monitoring with proxies for the scheduler, its task and the service context. The
 * scheduler proxy records each runnable it receives and the task proxy records each setActive
 * argument. The context proxy reports the temporary folder as the kernel's logs directory. The
 * captured check runnable is run by hand, and the processor's collected lines are taken after each
 * run, so no timer is involved.
 */
package com.fenvetra.ee.agent.appagent.services.logmonitoring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fenvetra.ee.agent.appagent.kernel.spi.IKernel;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServiceContext2;
import com.fenvetra.ee.util.spi.ScheduledTask;
import com.fenvetra.ee.util.spi.Scheduler;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LogCheckTaskTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Every runnable handed to the scheduler proxy, in order; index 0 is the check that the tests
     * run themselves.
     */
    private final List<Runnable> scheduled = new ArrayList<Runnable>();
    /**
     * Each argument passed to setActive on the scheduled task.
     */
    private final List<Boolean> activeSettings = new ArrayList<Boolean>();

    @Test
    public void readsTheLinesAppendedToTheLatestLogUntilItsLastRun() throws Exception {
        // Two files share the agent prefix. The finder must settle on the second one, so "old"
        // never shows up in the lines taken.
        File older = folder.newFile("agent.2026-01-01.log");
        append(older, "old\n");
        File latest = folder.newFile("agent.2026-01-02.log");
        append(latest, "before\n");

        LatestLogFinder finder = new LatestLogFinder("agent");
        finder.start(context(folder.getRoot().getPath()));
        assertTrue(finder.isStarted());
        LogLinesProcessor processor = new LogLinesProcessor(finder);
        new CheckScheduler(processor, 2).start(scheduler(), LogConfig.DEFAULT_INTERVAL);
        Runnable check = scheduled.get(0);

        // The first run reads the whole existing content of the latest file.
        check.run();
        assertEquals("before\n", processor.takeLines());
        append(latest, "first\nsecond\npart");
        // Only complete lines come back; the trailing "part" without a newline is held back.
        check.run();
        assertEquals("first\nsecond\n", processor.takeLines());

        append(latest, "ial\n");
        // Completing "partial" still yields nothing. By this point setActive has been called
        // exactly once, with false.
        check.run();
        assertEquals("", processor.takeLines());
        assertEquals(1, activeSettings.size());
        assertFalse(activeSettings.get(0).booleanValue());
    }

    @Test
    public void noLogFileLeavesTheMonitoringUnscheduled() {
        // With no log file in the folder, start hands the scheduler nothing.
        LogMonitoringService.start(context(folder.getRoot().getPath()), scheduler(), "agent");
        assertTrue(scheduled.isEmpty());
    }

    private static void append(File file, String text) throws IOException {
        FileWriter writer = new FileWriter(file, true);
        try {
            writer.write(text);
        } finally {
            writer.close();
        }
    }

    /**
     * Whatever method is called, the scheduler proxy records its first argument as a Runnable and
     * returns the same task proxy.
     */
    private Scheduler scheduler() {
        final ScheduledTask task = stub(ScheduledTask.class, new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) {
                if (method.getName().equals("setActive")) {
                    activeSettings.add((Boolean) args[0]);
                }
                return null;
            }
        });
        return stub(Scheduler.class, new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) {
                scheduled.add((Runnable) args[0]);
                return task;
            }
        });
    }

    /**
     * The context answers getConfiguration with a kernel stub whose getLogsDir returns logsDir.
     * Every other call on either stub returns null.
     */
    private static ServiceContext2 context(final String logsDir) {
        final IKernel kernel = stub(IKernel.class, new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) {
                return method.getName().equals("getLogsDir") ? logsDir : null;
            }
        });
        return stub(ServiceContext2.class, new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) {
                return method.getName().equals("getConfiguration") ? kernel : null;
            }
        });
    }

    /**
     * The unchecked cast holds because the proxy implements exactly type.
     */
    @SuppressWarnings("unchecked")
    private static <T> T stub(Class<T> type, InvocationHandler handler) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, handler);
    }
}
