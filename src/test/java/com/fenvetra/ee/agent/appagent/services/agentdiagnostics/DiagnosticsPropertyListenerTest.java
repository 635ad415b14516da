/*
 * Checks that DiagnosticsPropertyListener.register subscribes one listener with the config
 * manager, and that the enabling property starts a thread monitor writing into the given folder.
 * The manager is a proxy that records the arguments of every call. The test reads back the
 * subscribed service name, its three keys and the listener itself, then drives the listener
 * directly.
 */
package com.fenvetra.ee.agent.appagent.services.agentdiagnostics;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.agentdiagnostics.safety.AbstractSafetyConfigService;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class DiagnosticsPropertyListenerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void theDiagnosticsServicesEnablingPropertyStartsTheThreadMonitorInItsFolder() throws Exception {
        final List<Object[]> registrations = new ArrayList<Object[]>();
        // Any method called on the manager lands here; the assertions below hold only if register
        // makes exactly one call.
        IConfigManager manager = (IConfigManager) Proxy.newProxyInstance(IConfigManager.class.getClassLoader(),
                new Class<?>[]{IConfigManager.class}, (proxy, method, args) -> {
                    registrations.add(args);
                    return null;
                });
        File output = new File(folder.getRoot(), "threads");

        DiagnosticsPropertyListener.register(manager, output.getPath());

        assertEquals(1, registrations.size());
        assertEquals(AbstractSafetyConfigService.getDiagnosticsServiceName(), registrations.get(0)[0]);
        assertEquals(3, ((String[]) registrations.get(0)[1]).length);
        // Registering alone must not create the output folder; it appears only once the monitor
        // starts.
        assertFalse(output.exists());
        // the kernel's watcher drops blank property keys, so the test hands the listener the change it would pass on
        DiagnosticsPropertyListener listener = (DiagnosticsPropertyListener) registrations.get(0)[2];
        listener.servicePropertyChanged(AbstractSafetyConfigService.getDiagnosticsServiceName(),
                DiagnosticsPropertyListener.ENABLED_KEY, "1");
        // The monitor is stopped before TemporaryFolder deletes the folder at the end of the test.
        assertTrue(output.isDirectory());
        stopMonitor(listener);
    }

    // the value that switches the monitor off is blank, and the listener takes no blank value: the test stops it
    private static void stopMonitor(DiagnosticsPropertyListener listener) throws Exception {
        // Reads the private monitor field by name, so renaming that field breaks this test.
        Field monitor = DiagnosticsPropertyListener.class.getDeclaredField("monitor");
        monitor.setAccessible(true);
        ((ThreadMonitor) monitor.get(listener)).setRunning(false);
    }
}
