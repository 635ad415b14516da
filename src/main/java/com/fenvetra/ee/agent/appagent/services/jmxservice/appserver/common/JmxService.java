/*
 * Finds JMX servers, keeps the metric rules for them and collects MBean stats on a schedule. The
 * constructor copies settings into the static AgentSettings fields, builds the rule loader and
 * registry, and schedules run() and the repeating JmxCounterReset. run() scans for servers, stores
 * them in the registry, creates the stats collector and marks server names as pending. After that,
 * poll() and the refresh task fired by update() collect stats through that collector. populate()
 * and updateFromRequest() exchange reset times, server names and rules with the controller through
 * RestRequest objects.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common;

import com.fenvetra.ee.agent.appagent.kernel.spi.ServiceContext2;
import com.fenvetra.ee.agent.appagent.kernel.AgentContext;
import com.fenvetra.ee.agent.appagent.kernel.ConfigListener;
import com.fenvetra.ee.agent.appagent.services.jmxservice.AgentSettings;
import com.fenvetra.ee.agent.appagent.services.jmxservice.JmxServiceApi;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.JmxServerScanner;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.MBeanStatsCollector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;
import com.fenvetra.ee.agent.util.LoggerAdapter;
import com.fenvetra.ee.controller.api.constants.EntityType;
import com.fenvetra.ee.controller.api.dto.jmx.JMXMetricRule;
import com.fenvetra.ee.util.javaspecific.Runnable;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.ScheduledTask;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.ee.rest.controller.request.RestRequest;
import com.fenvetra.ee.agent.commonservices.metricgeneration.MetricGenerationAware;
import com.fenvetra.ee.agent.commonservices.metricgeneration.MetricGenerationEvents;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Map;
import java.util.Observable;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class JmxService implements Runnable, JmxServiceApi, ConfigListener, MetricGenerationAware {
    private static final Logger logger;

    private AgentContext agentContext;
    /**
     * Set from settings in the constructor and changed by propertiesChanged. JmxCounterReset reads
     * it to decide whether to log.
     */
    private boolean timingEnabled = false;
    /**
     * Milliseconds spent in poll() while timing is on, summed until JmxCounterReset sets it back
     * to zero.
     */
    private AtomicInteger elapsedMillis = new AtomicInteger(0);
    private MBeanRuleRegistry registry;
    private JmxRuleLoader ruleLoader;
    private final ScheduledTask pollTask;


    /**
     * Stays null until run() finds at least one server. It is volatile so that the collector set
     * by run() is seen by the threads that call poll(), update() and the refresh task.
     */
    private volatile MBeanStatsCollector statsCollector = null;
    private final Scheduler scheduler;
    private Runnable refreshTask;
    private final int batchSize = 10;
    /**
     * Set by a successful scan and cleared by populate(), so server names go out with only one
     * request per scan.
     */
    private volatile boolean resetPending = false;
    /**
     * -1 means no rule timestamp is known yet. Otherwise it holds the newest rule lastUpdated or a
     * positive reset time sent by the server.
     */
    private long resetTime = -1;
    private ScheduledTask resetTask;
    private ServiceContext2 serviceContext;

    public JmxService(Scheduler scheduler, AgentContext agentContext, Map<String, String> settings, ServiceContext2 serviceContext) {
        refreshTask = new JmxRefreshTask(this);
        this.agentContext = agentContext;
        this.agentContext.getConfigNotifier().register(this);
        this.serviceContext = serviceContext;

        // These are static fields, so they are shared by every JmxService and by anything else
        // that reads AgentSettings. The fallbacks are 120 seconds, 2 and false.
        AgentSettings.pollIntervalSeconds = StringUtils.toInt(settings.get(strings[15]), 120);
        AgentSettings.countSetting = StringUtils.toInt(settings.get(strings[12]), 2);
        AgentSettings.enabledSetting = StringUtils.toBoolean(settings.get(strings[11]), false);

        ruleLoader = new JmxRuleLoader(agentContext);
        registry = new MBeanRuleRegistry(ruleLoader);

        logger.info(strings[10] + AgentSettings.pollIntervalSeconds + strings[13]);
        // The first server scan runs pollIntervalSeconds after construction, which is 120 seconds
        // with the default setting.
        pollTask = scheduler.schedule(this, AgentSettings.pollIntervalSeconds, AgentTimeUnit.SECONDS);
        timingEnabled = StringUtils.toBoolean(settings.get((strings[14])), false);
        // The reset first runs after pollIntervalSeconds and then every 60 seconds. With the
        // default of 120, it runs at 120 s, 180 s, 240 s and so on.
        resetTask = scheduler.scheduleRepeating(new JmxCounterReset(this, null), AgentSettings.pollIntervalSeconds, 60, AgentTimeUnit.SECONDS);
        this.scheduler = scheduler;
    }


    /**
     * A request that asks for a reset carries -1. Otherwise it carries -22 while no time is known,
     * or the stored time. For example, after updateFromRequest has seen a rule with lastUpdated
     * 5000, each non-reset request carries 5000.
     */
    public void populate(RestRequest request) {
        if (request.isReset()) {
            request.setResetTime(-1);
        } else if (resetTime == -1) {
            request.setResetTime(-22);
        } else {
            request.setResetTime(resetTime);
        }
        if (resetPending) {
            Set r = registry.getServers().keySet();
            request.setServerNames((String[]) r.toArray(new String[r.size()]));
            resetPending = false;
        }
    }

    public MBeanRuleRegistry getRegistry() {
        return registry;
    }

    /**
     * Rescans and replaces the registry's servers, even with an empty map. Unlike run(), it
     * neither builds a new collector nor sets resetPending, and it returns without logging when
     * the scan gives null.
     */
    public void refresh() {
        JmxServerScanner s = new JmxServerScanner(new LoggerAdapter(logger), serviceContext.getEnvironment());
        Map objects = s.scan();
        if (registry == null || objects == null) {
            return;
        }
        logger.info(strings[16]);
        registry.setServers(objects);
    }

    /**
     * Sends JMX_CONFIG entities to registry.updateConfigs and both rule arrays to
     * registry.updateRules. resetTime becomes the newest lastUpdated among all the rules, and a
     * positive server reset time then overrides it. For example, rules at 100 and 250 with a
     * server time of 0 give 250, while a server time of 300 gives 300.
     */
    public void updateFromRequest(RestRequest request) {
        // Any real timestamp is larger than this start value, so it survives only when there were
        // no rules, and then resetTime is left alone.
        long lastUpdated = Long.MIN_VALUE;
        Map rules = request.getConfigEntities();
        if (null != rules) {
            Set jmxRules = (Set) rules.get(EntityType.JMX_CONFIG.name());
            if ((null != jmxRules) && (jmxRules.size() > 0)) {
                registry.updateConfigs(jmxRules);
            }
        }
        JMXMetricRule[] metricRules = request.getMetricRules();
        if ((null != metricRules) && (metricRules.length > 0)) {
            registry.updateRules(metricRules);
            for (JMXMetricRule r : metricRules) {
                if (r.getLastUpdated() > lastUpdated) {
                    lastUpdated = r.getLastUpdated();
                }
            }
        }
        metricRules = request.getCustomMetricRules();
        if ((null != metricRules) && (metricRules.length > 0)) {
            registry.updateRules(metricRules);
            for (JMXMetricRule r : metricRules) {
                if (r.getLastUpdated() > lastUpdated) {
                    lastUpdated = r.getLastUpdated();
                }
            }
        }
        if (lastUpdated != Long.MIN_VALUE) {
            this.resetTime = lastUpdated;
        }

        long resetTimeFromServer = request.getResetTime();
        if (resetTimeFromServer > 0) {
            this.resetTime = resetTimeFromServer;
        }
        if (logger.isDebugEnabled()) {
            logger.debug(strings[1] + resetTime + strings[0] + resetTimeFromServer);
        }
    }

    /**
     * Acts only on GENERATION_COMPLETE and only once a collector exists. It then queues the
     * refresh task 10 ms later instead of collecting inside this call.
     */
    public void update(Observable th, Object args) {
        if ((args == MetricGenerationEvents.GENERATION_COMPLETE) && (null != statsCollector)) {
            if (logger.isDebugEnabled()) {
                logger.debug(strings[9]);
            }
            scheduler.schedule(refreshTask, 10L, AgentTimeUnit.MILLISECONDS);
        }
    }

    public void propertiesChanged(Map<String, String> config) {
        // A missing key keeps the current value, because the current value is passed as the
        // fallback.
        timingEnabled = StringUtils.toBoolean((String)config.get(strings[14]), timingEnabled);
    }

    public void shutdown() {
        pollTask.cancel(true);
        resetTask.cancel(true);
    }

    /**
     * Returns at once until the config channel is initialized and the agent is enabled. Timing
     * wraps only the collectStats call.
     */
    public void poll() {
        if (!this.serviceContext.getAgentServices().getConfigManager().getIConfigChannel().isInitializedAndAgentEnabled()){
            return;
        }
        long startTime = 0L;
        if (timingEnabled) {
            startTime = System.currentTimeMillis();
        }

        if (statsCollector != null) {
            statsCollector.collectStats();
        }

        // A nonzero start time means timing was on when the poll began. For example, a 35 ms
        // collection adds 35 to the counter.
        if (startTime > 0L)
            elapsedMillis.addAndGet((int)(System.currentTimeMillis() - startTime));
    }

    /**
     * When the scan finds servers, it records the server version (also on the transaction
     * monitor's server info if there is one), logs the server names and stores them in the
     * registry. It then creates the collector and marks the names as pending. An empty scan is
     * logged as an error, and any Throwable is caught and logged.
     */
    public void run() {
        try {
            JmxServerScanner scanner = new JmxServerScanner(new LoggerAdapter(logger), serviceContext.getEnvironment());
            Map objects = scanner.scan();
            StringBuilder names = new StringBuilder();
            Set wrappers = objects.keySet();

            if (wrappers.size() > 0) {
                logger.info(strings[7] + scanner.getServerVersion() + strings[6]);
                TransactionMonitor tm = TransactionMonitorService4.getTransactionMonitor();
                if ((tm != null) && (tm.getServerInfo() != null)) {
                    tm.getServerInfo().setServerVersion(scanner.getServerVersion());
                }
                names.append(strings[4]);
                for (String w : (Set<String>) wrappers) {
                    names.append(w).append(strings[5]);
                }
                names.append("");
                logger.info(names.toString());
                registry.setServers(objects);

                // Created after registry.setServers so that the new collector sees the servers. It
                // replaces any earlier collector for poll() and the refresh task.
                statsCollector = new MBeanStatsCollector(ruleLoader, registry, scheduler);
                resetPending = true;
                logger.info(strings[3]);
                return;
            }
            logger.error(strings[2]);
        } catch (Throwable t) {
            logger.error(strings[8], t);
        }
    }



    public void startPolling()
    {
        pollTask.setEnabled(true);
    }

    /**
     * These static accessors let JmxCounterReset and JmxRefreshTask in this package read the
     * service's private state.
     */
    static MBeanStatsCollector getStatsCollector(JmxService service) {
        return service.statsCollector;
    }

    static Logger getLogger() {
        return logger;
    }

    static boolean isTimingEnabled(JmxService service) {
        return service.timingEnabled;
    }

    static AtomicInteger getElapsedMillis(JmxService service) {
        return service.elapsedMillis;
    }

    private static final String[] strings;


    // XORs each character with a key cycling over five values.
    private static String decodeString(char[] chars) {
        char[] arr = chars;
        for (int i = 0; i < arr.length; i++) {
            int key;
            switch (i % 5) {
                case 0: key = 107; break;
                case 1: key = 58; break;
                case 2: key = 3; break;
                case 3: key = 23; break;
                default: key = 47; break;
            }
            arr[i] = (char)(arr[i] ^ key);
        }
        return (new String(arr)).intern();
    }




    // Single-character strings get an extra XOR before the main decoding pass.
    private static char[] decodeChars(String str) {
        char c[] = str.toCharArray();
        if( c.length == 1 ) c[0] = (char)(c[0] ^ '/');
        return c;
    }
    static  {
        // Fills the 17-entry message table and then creates the logger, assigning each static
        // final exactly once at class load.
        String as[] = new String[17];
        as[0] = decodeString(decodeChars(""));
        as[1] = decodeString(decodeChars(""));
        as[2] = decodeString(decodeChars(""));
        as[3] = decodeString(decodeChars(""));
        as[4] = decodeString(decodeChars(""));
        as[5] = decodeString(decodeChars(""));
        as[6] = decodeString(decodeChars(""));
        as[7] = decodeString(decodeChars(""));
        as[8] = decodeString(decodeChars(""));
        as[9] = decodeString(decodeChars(""));
        as[10] = decodeString(decodeChars(""));
        as[11] = decodeString(decodeChars(""));
        as[12] = decodeString(decodeChars(""));
        as[13] = decodeString(decodeChars(""));
        as[14] = decodeString(decodeChars(""));
        as[15] = decodeString(decodeChars(""));
        as[16] = decodeString(decodeChars(""));
        strings = as;
        logger = Logger.getLogger(decodeString(decodeChars("")));
       }
}
