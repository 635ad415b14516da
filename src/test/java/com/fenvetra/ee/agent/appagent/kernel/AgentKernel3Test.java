/*
 * Runs startServices and stopServices on services declared in a ServiceBootstrapRegistry and
 * records each start and stop in the shared started list. RecordingService takes its name from the
 * properties that add registers. Its subclasses throw at start or at stop. kernel() returns an
 * instance whose fields were filled by reflection. Each test registers services, runs the kernel,
 * and compares started and the kernel's service map with the order it expects.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.kernel.config.ServiceBootstrapRegistry;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentService;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServiceContext2;
import com.fenvetra.ee.agent.appagent.kernel.spi.StartException;
import com.fenvetra.ee.agent.appagent.kernel.spi.StopException;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.KernelCallback;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.util.ServiceClassLoader;
import org.junit.Before;
import org.junit.Test;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The kernel's start rules. AgentKernel3's constructor stops in AgentConfig's static set-up, which reads a system
 * property whose name is blank (AgentConfig.java:57), so the test gives a kernel the state that constructor makes
 * (its service maps and class loader) and drives its own startServices.
 */
public class AgentKernel3Test {

    /**
     * Static, so every service instance and the shutdown callback write to one list; clear empties
     * it before each test so entries do not carry over.
     */
    static final List<String> started = Collections.synchronizedList(new ArrayList<String>());

    public static class RecordingService implements AgentService {
        String name;

        public String getName() {
            return name;
        }

        public void setServiceContext(ServiceContext2 serviceContext) {
        }

        public void configure(ConfigData configData) {
            // The properties map comes from add and holds the single entry name, so each instance
            // records the name it was registered under.
            name = (String) configData.getProperties().get("name");
        }

        public void start() throws StartException {
            started.add(name);
        }

        public void allServicesStarted() {
        }

        public void stop() throws StopException {
            started.add("stop " + name);
        }

        public void hotDisable() {
        }

        public void hotEnable() {
        }
    }

    public static class FailingService extends RecordingService {
        public void start() throws StartException {
            throw new StartException("cannot start");
        }
    }

    public static class FailingStopService extends RecordingService {
        public void stop() throws StopException {
            throw new StopException("cannot stop");
        }
    }

    private final ServiceBootstrapRegistry registry = new ServiceBootstrapRegistry();

    @Before
    public void clear() {
        started.clear();
    }

    /**
     * Registers an enabled service with the given required names and properties {name: name}; a
     * null type registers no class name, which one test uses for a service without a class.
     */
    private void add(String name, Class<?> type, String... required) {
        registry.addEnabledService(name, type == null ? null : type.getName(),
                new HashSet<String>(Arrays.asList(required)), null, Collections.singletonMap("name", name),
                null, null, null);
    }

    private AgentKernel3 kernel() throws Exception {
        // Unsafe.allocateInstance, reached by reflection, creates the object with every field at
        // its default and runs no constructor, so only the fields set below hold values.
        Field unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        unsafeField.setAccessible(true);
        Object unsafe = unsafeField.get(null);
        AgentKernel3 kernel = (AgentKernel3) unsafe.getClass().getMethod("allocateInstance", Class.class)
                .invoke(unsafe, AgentKernel3.class);
        set(kernel, "services", new LinkedHashMap<String, AgentService>());
        set(kernel, "serviceClassLoaders", new HashMap<String, ClassLoader>());
        set(kernel, "serviceDescriptors", registry);
        set(kernel, "topClassLoader", new ServiceClassLoader(getClass().getClassLoader(), null));
        set(kernel, "shutdownCallbacks", new ArrayList<KernelCallback>());
        return kernel;
    }

    private static void set(Object target, String name, Object value) throws Exception {
        // getDeclaredField searches AgentKernel3 alone, so each name must be a field declared in
        // that class, not in a superclass.
        Field field = AgentKernel3.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    @Test
    public void startsEachServiceAfterTheServicesItRequires() throws Exception {
        // Registered against the order of their requirements (c needs b, b needs a), so the
        // expected a, b, c can only come from following requirements.
        add("c", RecordingService.class, "b");
        add("b", RecordingService.class, "a");
        add("a", RecordingService.class);
        AgentKernel3 kernel = kernel();

        kernel.startServices(registry.getServiceNames());

        assertEquals(Arrays.asList("a", "b", "c"), started);
        // The map keeps start order because kernel() gave it a LinkedHashMap.
        assertEquals(Arrays.asList("a", "b", "c"), new ArrayList<String>(kernel.getServices().keySet()));
        assertEquals("a", kernel.getServices().get("a").getName());
    }

    @Test
    public void aFailingServiceStopsTheStartWithAStartException() throws Exception {
        add("bad", FailingService.class);
        AgentKernel3 kernel = kernel();
        try {
            kernel.startServices(registry.getServiceNames());
            fail("expected a StartException");
        } catch (StartException expected) {
            // A service whose start threw must not be left in the kernel's map.
            assertFalse(kernel.getServices().containsKey("bad"));
        }
    }

    @Test
    public void aServiceWithoutClassIsSkippedAndOneThatRequiresADisabledServiceIsRefused() throws Exception {
        add("noclass", null);
        add("needsOff", RecordingService.class, "off");
        registry.addDisabledService("off", RecordingService.class.getName(), null, null, null, null, null, null);
        AgentKernel3 kernel = kernel();

        // noclass starts without an exception and adds nothing; needsOff is refused because off is
        // registered disabled, and started stays empty, so no start ran.
        kernel.startServices(Arrays.asList("noclass"));
        assertTrue(kernel.getServices().isEmpty());
        try {
            kernel.startServices(Arrays.asList("needsOff"));
            fail("expected a StartException");
        } catch (StartException expected) {
            assertTrue(started.isEmpty());
        }
    }

    /**
     * a needs c, c needs b, b needs a; the timeout turns a hang on that cycle into a test failure.
     */
    @Test(timeout = 10000)
    public void servicesRequiringEachOtherInACycleAreRefusedInsteadOfWaitingForever() throws Exception {
        add("a", RecordingService.class, "c");
        add("b", RecordingService.class, "a");
        add("c", RecordingService.class, "b");
        AgentKernel3 kernel = kernel();
        try {
            kernel.startServices(registry.getServiceNames());
            fail("expected a StartException");
        } catch (StartException expected) {
            assertTrue(started.isEmpty());
        }
    }

    @Test
    public void shutdownStopsTheServicesLastStartedFirstThenRunsTheCallbacksEvenWhenAServiceFailsToStop()
            throws Exception {
        // b needs a, so a starts first and is stopped last. a's stop throws before recording
        // anything, yet the expected list still ends with stop b and then the callback, so that
        // exception must not end the shutdown.
        add("b", RecordingService.class, "a");
        add("a", FailingStopService.class);
        AgentKernel3 kernel = kernel();
        kernel.startServices(registry.getServiceNames());
        AgentKernel3.registerCallback(() -> started.add("callback"));

        kernel.stopServices();

        assertEquals(Arrays.asList("a", "b", "stop b", "callback"), started);
    }
}
