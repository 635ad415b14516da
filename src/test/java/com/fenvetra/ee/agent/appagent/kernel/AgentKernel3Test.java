package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.kernel.spi.StartException;
import org.junit.Before;
import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class AgentKernel3Test {

    @Before
    public void clear() {
        KernelTestSupport.started.clear();
    }

    @Test
    public void startsEachServiceAfterTheServicesItRequires() throws Exception {
        KernelTestSupport.Registry registry = new KernelTestSupport.Registry()
                .add("c", KernelTestSupport.RecordingService.class, "b")
                .add("b", KernelTestSupport.RecordingService.class, "a")
                .add("a", KernelTestSupport.RecordingService.class);
        AgentKernel3 kernel = KernelTestSupport.lifeCycleManager(registry);

        kernel.startServices(registry.getServiceNames());

        assertEquals(Arrays.asList("a", "b", "c"), KernelTestSupport.started);
        assertEquals(Arrays.asList("a", "b", "c"), Arrays.asList(kernel.getServices().keySet().toArray()));
        assertSame(kernel.getServices().get("a"),
                   kernel.getServiceContext().getService(KernelTestSupport.RecordingService.class));
    }

    @Test
    public void aFailingServiceStopsTheStartWithAStartException() throws Exception {
        KernelTestSupport.Registry registry = new KernelTestSupport.Registry()
                .add("bad", KernelTestSupport.FailingService.class);
        AgentKernel3 kernel = KernelTestSupport.lifeCycleManager(registry);
        try {
            kernel.startServices(registry.getServiceNames());
            fail("expected a StartException");
        } catch (StartException expected) {
            assertFalse(kernel.getServices().containsKey("bad"));
        }
    }

    @Test
    public void aServiceWithoutClassIsSkippedAndOneThatRequiresADisabledServiceIsRefused() throws Exception {
        KernelTestSupport.Registry registry = new KernelTestSupport.Registry()
                .add("noclass", null)
                .add("needsOff", KernelTestSupport.RecordingService.class, "off");
        registry.disabled.add("off");
        AgentKernel3 kernel = KernelTestSupport.lifeCycleManager(registry);

        kernel.startServices(Arrays.asList("noclass"));
        assertTrue(kernel.getServices().isEmpty());
        try {
            kernel.startServices(Arrays.asList("needsOff"));
            fail("expected a StartException");
        } catch (StartException expected) {
            assertNull(kernel.getServices().get("needsOff"));
        }
    }

    @Test
    public void eachServiceIsConfiguredFromItsDescriptorBeforeItStarts() throws Exception {
        KernelTestSupport.Registry registry = new KernelTestSupport.Registry()
                .add("configured", KernelTestSupport.RecordingService.class);
        AgentKernel3 kernel = KernelTestSupport.lifeCycleManager(registry);

        kernel.startServices(registry.getServiceNames());

        assertEquals("configured", kernel.getServices().get("configured").getName());
        assertEquals(Arrays.asList("configured"), KernelTestSupport.started);
    }
}
