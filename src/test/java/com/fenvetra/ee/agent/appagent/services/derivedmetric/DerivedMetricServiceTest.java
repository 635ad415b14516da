/*
 * Starts a DerivedMetricService against a real AgentContextImpl for metrics and proxies for the
 * kernel and config manager, configured with one definition summing the heap metric. The derived
 * aggregator must be absent after start, present after allServicesStarted, and gone again once the
 * captured config listener receives an empty configuration.
 */
package com.fenvetra.ee.agent.appagent.services.derivedmetric;

import com.fenvetra.ee.agent.appagent.kernel.AgentContext;
import com.fenvetra.ee.agent.appagent.kernel.config.xml.ConfigChangeEvent;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentKernel;
import com.fenvetra.ee.agent.appagent.kernel.spi.ConfigListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IKernel;
import com.fenvetra.ee.agent.appagent.kernel.spi.ILifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServiceContext2;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricData;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricNotFoundException;
import com.fenvetra.ee.util.XmlUtil;
import org.junit.Test;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import static com.fenvetra.ee.agent.appagent.kernel.Answering.answering;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * The derived metric service as the kernel starts it (a service its configuration names): once every service has
 * started, its definitions are registered with the kernel's metric factory, whose registered aggregators are read
 * each reporting period; a changed configuration replaces them. The element that holds a definition and the
 * attribute that names an operand's metric are blank; the test hands them the names they would have carried.
 */
public class DerivedMetricServiceTest {

    /**
     * Writes name into slot index of the class's static STRINGS array; the array is static, so the
     * change stays in place for any later test in the same JVM.
     */
    private static void hand(Class<?> type, int index, String name) throws Exception {
        Field strings = type.getDeclaredField("STRINGS");
        strings.setAccessible(true);
        ((String[]) strings.get(null))[index] = name;
    }

    @Test
    public void itsDefinitionsJoinTheKernelsMetricsOnceAllServicesHaveStartedAndAChangeReplacesThem() throws Exception {
        // These two slots match the XML below: the element holding a definition becomes metric,
        // and the attribute naming an operand becomes name.
        hand(DerivedMetricService.class, 1, "metric");
        hand(AggregatedDerivedMetric.class, 5, "name");
        Constructor<?> constructor = Class.forName("com.fenvetra.ee.agent.appagent.kernel.AgentContextImpl")
                .getDeclaredConstructor(IConfigManager.class, AgentKernel.class);
        constructor.setAccessible(true);
        // Both constructor arguments are null; the test uses only this object's metric reporting
        // and metric factory.
        AgentContext kernelMetrics = (AgentContext) constructor.newInstance(null, null);
        final List<ConfigListener> listeners = new ArrayList<ConfigListener>();
        // Returns null for every call, and keeps the second argument of
        // registerAgentXMLConfigChangeListener so the test can deliver a changed configuration
        // itself.
        IConfigManager configManager = (IConfigManager) Proxy.newProxyInstance(IConfigManager.class.getClassLoader(),
                new Class<?>[] {IConfigManager.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        if (method.getName().equals("registerAgentXMLConfigChangeListener")) {
                            listeners.add((ConfigListener) args[1]);
                        }
                        return null;
                    }
                });
        IKernel kernel = answering(IKernel.class, configManager, answering(ILifeCycleManager.class, kernelMetrics));
        DerivedMetricService service = new DerivedMetricService();
        // Used as the key when looking up the derived metric's aggregator.
        MetricData derived = new MetricData("", null, null, null, null);

        service.setServiceContext(answering(ServiceContext2.class, kernel));
        service.configure(new ConfigData(null, new ConfigChangeEvent(XmlUtil.parse(
                "<derived><metric><sum><operand name='heap'/></sum></metric></derived>").getDocumentElement())));
        service.start();
        // The expected 640 after allServicesStarted equals the last heap value reported, not the
        // total of 1152.
        kernelMetrics.reportObservedMetric("heap", 512L);
        kernelMetrics.reportObservedMetric("heap", 640L);
        // start alone must not register the derived metric.
        assertNotRegistered(kernelMetrics, derived);

        service.allServicesStarted();
        assertEquals(640L, kernelMetrics.getMetricFactory().getAggregator(derived).getRawMetricValue().getValue());

        // listeners.get(0) is the listener the service registered through the proxy; an empty
        // derived configuration must remove the aggregator.
        listeners.get(0).onConfigChanged(
                new ConfigChangeEvent(XmlUtil.parse("<derived/>").getDocumentElement()));
        assertNotRegistered(kernelMetrics, derived);
    }

    private static void assertNotRegistered(AgentContext kernelMetrics, MetricData derived) {
        try {
            // Reaching fail means a lookup succeeded; only MetricNotFoundException counts as not
            // registered.
            kernelMetrics.getMetricFactory().getAggregator(derived);
            fail("the derived metric is registered");
        } catch (MetricNotFoundException expected) {
        }
    }
}
