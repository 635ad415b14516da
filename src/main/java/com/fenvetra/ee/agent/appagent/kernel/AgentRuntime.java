/*
 * Builds its collaborators from the service context. The kernel context becomes the metric source
 * and the kernel's event publisher becomes the event source. A metric sender and a controller
 * event reporter are created over the configuration channel. Two tasks are then scheduled with
 * fixed delay at the sender's reporting interval: one runs report and one runs the event reporter.
 * The constructor that takes ready collaborators only wires the sender's notifications back into
 * the metric source.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServiceContext2;
import com.fenvetra.ee.agent.appagent.services.LogTailTransientService;
import com.fenvetra.ee.agent.appagent.services.jmxservice.JmxOperationHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransientConfigProvider;
import com.fenvetra.ee.agent.commonservices.MetricsPayload;
import com.fenvetra.ee.agent.commonservices.TransientOperationConfig;
import com.fenvetra.ee.agent.commonservices.TransientOperationHandler;
import com.fenvetra.ee.agent.commonservices.metricgeneration.MetricGenerationEvents;
import com.fenvetra.ee.agent.util.LoggerAdapter;
import com.fenvetra.ee.controller.api.constants.TransientOperationConstants.SESSION_TYPE;
import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ConcurrentHashMap;

/**
 * What the kernel shares with code that runs outside a service: the settings of the transient operations, and the
 * kernel's reporting to the controller. Each reporting period the metrics reported to the kernel's metric side and
 * the events published meanwhile go to the controller through the metric sender; the transient operations the
 * controller asks for are fetched, run by the handler of their session type and their results reported.
 */
public class AgentRuntime {
    private static final AgentLogger logger = new LoggerAdapter(Logger.getLogger(AgentRuntime.class.getName()));
    private final TransientConfigProvider transientConfigProvider = new TransientConfigProvider();
    private final AgentContextImpl metricService;
    private final MetricAggregator eventPublisher;
    private final AppAgentMetricSender metricSender;
    private final ControllerEventReporter transientEventReporter;

    AgentRuntime(ServiceContext2 serviceContext, Scheduler scheduler, Map<String, long[]> metricRegistry) {
        // Casts the service context to AgentKernel2, so any other ServiceContext2 implementation
        // fails here with a ClassCastException. The channel comes from the kernel's configuration
        // manager.
        this((AgentKernel2) serviceContext,
                ((AgentKernel2) serviceContext).getKernel().getConfigManager().getIConfigChannel(), scheduler);
    }

    private AgentRuntime(AgentKernel2 kernel, IConfigurationChannel channel, Scheduler scheduler) {
        // Java requires the delegating call first, which assigns the final fields before the
        // handlers are registered and the tasks scheduled below. The casts need the kernel context
        // and the event publisher to be attached to the AgentKernel2 already. The event reporter
        // starts with an empty concurrent handler map keyed by session type.
        this((AgentContextImpl) kernel.getKernelContext(), (MetricAggregator) kernel.getEventPublisher(),
                new AppAgentMetricSender(channel, logger, Integer.MAX_VALUE, null,
                        kernel.getCommonServicesProvider().get()),
                new ControllerEventReporter(logger, new TransientOperationConfig(channel.getSkewHandler()),
                        new ConcurrentHashMap<SESSION_TYPE, TransientOperationHandler>(), channel, scheduler));
        registerTransientOperationHandler(new JmxOperationHandler(scheduler));
        registerTransientOperationHandler(new LogTailTransientService(scheduler));
        // The interval is read once and serves as both initial delay and period for both tasks, so
        // later changes in the sender do not reschedule them. With 60000 ms, the first report runs
        // a minute after construction, and each next one a minute after the previous one ends.
        long interval = metricSender.getReportingIntervalMs();
        scheduler.scheduleWithFixedDelay(new Runnable() {
            public void run() {
                report();
            }
        }, interval, interval, AgentTimeUnit.MILLISECONDS);
        scheduler.scheduleWithFixedDelay(transientEventReporter, interval, interval, AgentTimeUnit.MILLISECONDS);
    }

    AgentRuntime(AgentContextImpl metricService, MetricAggregator eventPublisher, AppAgentMetricSender metricSender,
                 ControllerEventReporter transientEventReporter) {
        this.metricService = metricService;
        this.eventPublisher = eventPublisher;
        this.metricSender = metricSender;
        this.transientEventReporter = transientEventReporter;
        metricSender.addObserver(new Observer() {
            public void update(Observable o, Object arg) {
                // Compared by reference. Only the generation-complete signal goes to the config
                // notifier; every other argument goes to the result observable.
                if (arg == MetricGenerationEvents.GENERATION_COMPLETE) {
                    metricService.getConfigNotifier().publish(arg);
                } else {
                    metricService.getResultObservable().publish(arg);
                }
            }
        });
    }

    private volatile int threshold;

    public void setThreshold(int threshold) {
        this.threshold = threshold;
    }

    /** The settings of the transient operations the controller runs on the agent. */
    public TransientConfigProvider getTransientConfigProvider() {
        return transientConfigProvider;
    }

    /**
     * Registers the handler of the transient operations of its session type ({@code getSessionType()}); the
     * controller's operations of that type go to its {@code handleOperation} from the next round on.
     */
    public void registerTransientOperationHandler(TransientOperationHandler handler) {
        transientEventReporter.registerHandler(handler);
    }

    /** One reporting period: the metrics reported and the events published since the last one go out together. */
    public void report() {
        // Skips the whole period while the sender is not ready, so nothing is taken from the
        // metric or event sources in that period.
        if (!metricSender.isReadyToReport()) {
            return;
        }
        try {
            // The metrics are copied into a new list and wrapped together with the events, with
            // the two other payload slots left null.
            metricSender.generate(new MetricsPayload(new ArrayList<Object>(metricService.takeMetrics()), null,
                    eventPublisher.takeEvents(), null));
        } catch (RuntimeException e) {
            logger.error("The metrics could not be sent", e);
        }
    }
}
