/*
 * Keeps the derived metrics described in the agent XML configuration registered with the metric
 * factory. setServiceContext subscribes the service to configuration changes under its name;
 * configure stores the initial configuration node, and onConfigChanged replaces it.
 * allServicesStarted fetches the MetricFactory and triggers the first reload; each reload
 * unregisters the previous metrics, then parses the current node's matching child elements into
 * LocalPojoEntryPoint objects and registers a DerivedMetricValueAdapter for each.
 * metricDefinitions and configNode are the state shared between these callbacks.
 */
package com.fenvetra.ee.agent.appagent.services.derivedmetric;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import com.fenvetra.ee.agent.appagent.kernel.spi.ConfigurationException;
import com.fenvetra.ee.agent.appagent.kernel.spi.KernelListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.ConfigListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServiceContext2;
import com.fenvetra.ee.agent.appagent.kernel.spi.StartException;
import com.fenvetra.ee.agent.appagent.kernel.spi.StopException;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigChange;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricFactory;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.List;

public class DerivedMetricService implements KernelListener, ConfigListener {
    private static final Logger logger;
    private ServiceContext2 serviceContext;
    /**
     * Metrics registered by the last reload; it becomes null once they are unregistered and stays
     * null when the configuration node is not an Element.
     */
    private List<LocalPojoEntryPoint> metricDefinitions = new ArrayList<LocalPojoEntryPoint>();
    private MetricFactory lifeCycleAggregator;
    /**
     * Held as Object because reload only parses it when it is an Element.
     */
    private Object configNode;

    private static final String[] STRINGS = {decodeString(decodeToChars("")), decodeString(decodeToChars("")), decodeString(decodeToChars("")), decodeString(decodeToChars("")), decodeString(decodeToChars("")), decodeString(decodeToChars("")), decodeString(decodeToChars(""))};

    static {
        logger = Logger.getLogger(decodeString(decodeToChars("")));
    }

    public String getName() {
        return STRINGS[3];
    }

    public void setServiceContext(ServiceContext2 ctx) {
        serviceContext = ctx;
        // Requires a context whose kernel exposes a config manager; the listener is registered
        // under the same name getName returns.
        serviceContext.getKernel().getConfigManager().registerAgentXMLConfigChangeListener(getName(), this);
    }

    public void configure(ConfigData configData) throws ConfigurationException {
        configNode = configData.getConfig().getValue();
    }

    public void start() throws StartException {}

    public void onConfigChanged(ConfigChange changeEvent) {
        try {
            // The new node is stored before reloading, so it is kept even when the reload fails or
            // is skipped.
            configNode = changeEvent.getNewValue();
            reload();
        } catch (Exception e) {
            logger.error(STRINGS[0], e);
        }
    }

    /**
     * Only direct child Elements whose tag equals STRINGS[1] become metrics; text and comment
     * nodes are skipped. When AgentFlags.earlyExit is set, only the first child node is examined.
     */
    public List<LocalPojoEntryPoint> parseMetrics(Element definitions) {
        boolean flipSwitch = AgentFlags.earlyExit;
        NodeList elements = definitions.getChildNodes();
        List<LocalPojoEntryPoint> result = new ArrayList<LocalPojoEntryPoint>();
            for (int currentElement = 0;currentElement < elements.getLength();currentElement++) {
            Node node = elements.item(currentElement);
            if (node instanceof Element && ((Element) node).getTagName().equals(STRINGS[1])) {
                result.add(parseMetric((Element) node));
            }
                if (flipSwitch) break;
        }
        return result;
    }

    public LocalPojoEntryPoint parseMetric(Element definition) {
        boolean flipSwitch = AgentFlags.earlyExit;
        NodeList elements = definition.getChildNodes();
            for (int count = 0;count < elements.getLength();count++) {
            Node currentElement = elements.item(count);
            if (currentElement instanceof Element) {
                // The tag of the first child Element picks the metric kind, and the element's own
                // children are passed along with the factory and the whole definition.
                return new LocalPojoEntryPoint(((Element) currentElement).getTagName(), currentElement.getChildNodes(), lifeCycleAggregator, definition);
            }
                if (flipSwitch) break;
        }
        // Reached when the definition has no child Element (or only non-Element nodes come before
        // the early exit); the exception escapes parseMetrics and is logged by the caller of
        // reload.
        throw new RuntimeException(STRINGS[6]);
    }

	public void allServicesStarted() {
		try {
			// The factory becomes available only once every service has started, which is why the
			// first reload happens here and not in start.
			lifeCycleAggregator = serviceContext.getKernel().getLifeCycleManager().getMetricService().getMetricFactory();
			reload();
		} catch (Exception e) {
			logger.error(STRINGS[2], e);
		}
	}

    private void reload() {
        boolean flipSwitch = AgentFlags.earlyExit;
        // Until allServicesStarted has run, configuration changes only update configNode and are
        // applied by the later reload.
        if (lifeCycleAggregator == null) {
            logger.error(STRINGS[4]);
            return;
        }
        // Unregister the metrics of the previous configuration before registering the new ones.
        if (metricDefinitions != null) {
            for (LocalPojoEntryPoint metricDefinition : metricDefinitions) {
                lifeCycleAggregator.unregisterAggregator(metricDefinition.getMetricDefinition());
                if (flipSwitch) break;
            }
            // Cleared before parsing, so if parseMetrics throws, the old metrics are already
            // unregistered, no new ones are registered, and the next reload skips unregistering.
            metricDefinitions = null;
        }
        if (configNode instanceof Element) {
            metricDefinitions = parseMetrics((Element) configNode);
            for (LocalPojoEntryPoint metricDefinition : metricDefinitions) {
                // The adapter, not the entry point itself, is what the factory reads values
                // through.
                lifeCycleAggregator.registerAggregator(metricDefinition.getMetricDefinition(), new DerivedMetricValueAdapter(this, metricDefinition));
                logger.info(STRINGS[5] + metricDefinition);
                if (flipSwitch) break;
            }
            if (flipSwitch) logger.error(STRINGS[4]);
        }
    }

    public void stop() throws StopException {}

	public void hotDisable() {}

	public void hotEnable() {}

    /**
     * Package-level access lets DerivedMetricValueAdapter log through this service's logger.
     */
    static Logger getLogger() {
        return logger;
    }

    private static char[] decodeToChars(String text) {
        char[] chars = text.toCharArray();
        if (chars.length == 1) chars[0] ^= 126;
        return chars;
    }

    /**
     * In-place XOR of character i with a key chosen by i % 5, followed by interning.
     */
    @SuppressWarnings("ConstantConditions") private static String decodeString(char[] chars) {
        int key;
        int length = chars.length;
        for (int i = 0; length > i; i++) {
            char originalchar = chars[i];
            switch (i % 5) {
                case 0:
                    key = 82;
                    break;
                case 1:
                    key = 30;
                    break;
                case 2:
                    key = 73;
                    break;
                case 3:
                    key = 41;
                    break;
                default:
                    key = 126;
                    break;
            }
            chars[i] = (char) (originalchar ^ key);
        }

        return new String(chars).intern();
    }
}
