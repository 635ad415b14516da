package com.fenvetra.ee.agent.appagent.services.derivedmetric;

import com.fenvetra.ee.agent.appagent.kernel.AgentContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentKernel;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.jmxservice.MetricFactory;
import com.fenvetra.ee.util.XmlUtil;
import com.fenvetra.matchrule.MetricPath;
import org.junit.Test;
import org.w3c.dom.Element;

import java.lang.reflect.Constructor;

import static org.junit.Assert.assertEquals;

/**
 * A derived metric whose operand is a JVM metric. The JVM metrics go straight to the kernel's metric side, not
 * through an aggregator of its metric factory; the derived metric reads its operand through that factory. The
 * attribute that names an operand's metric is blank, so the operand reads the name "" and the JVM metric is made
 * under that name.
 */
public class LocalPojoEntryPointTest {

    @Test
    public void aDerivedMetricIsComputedFromAJvmMetric() throws Exception {
        Constructor<?> constructor = Class.forName("com.fenvetra.ee.agent.appagent.kernel.AgentContextImpl")
                .getDeclaredConstructor(IConfigManager.class, AgentKernel.class);
        constructor.setAccessible(true);
        AgentContext kernelMetrics = (AgentContext) constructor.newInstance(null, null);
        Element definition = XmlUtil.parse("<derived><sum><operand/></sum></derived>").getDocumentElement();
        Element operation = (Element) definition.getFirstChild();
        LocalPojoEntryPoint derived = new LocalPojoEntryPoint(operation.getTagName(), operation.getChildNodes(),
                kernelMetrics.getMetricFactory(), definition);
        assertEquals(0.0D, derived.getValue(), 0.0D);

        MetricFactory jvmMetrics = new MetricFactory();
        jvmMetrics.getMetric(new MetricPath(""), "", kernelMetrics).report(512L);
        jvmMetrics.getMetric(new MetricPath(""), "", kernelMetrics).report(640L);

        assertEquals(640.0D, derived.getValue(), 0.0D);
    }
}
