/*
 * Polls JMX MBean servers for the attributes named by configured metric rules and reports their
 * numeric values through a MetricReporter. collectStats is the entry point: it returns at once
 * when paused or when the rule registry's lock is already held, passes WebSphere-domain rules to
 * the WebSphere collectors, and runs collectAttributes for every other rule. collectAttributes
 * looks up matching object names on the Scheduler with a timeout, reads each attribute, converts
 * it to a long, reports it under an id whose instance part comes from resolveKeyName, and copies
 * it into a cached managed object. Metrics that fail, return values that cannot be converted, or
 * return null too often are marked dirty and skipped on later polls. After each run that took the
 * lock, the lock is released and ResourcePoolLimitNotifier publishes limit events.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver;

import com.fenvetra.matchrule.ApiRequest;
import com.fenvetra.ee.agent.appagent.services.jmxservice.AgentSettings;
import com.fenvetra.ee.agent.appagent.services.jmxservice.JmxService2;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.AttributeConverter;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.AttributeValueConverter;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.JmxAttributeMetric;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.MBeanRuleRegistry;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.ManagedObjectCache;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.MetricReporter;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.MetricRuleConfig;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.SkippableException;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.statistics.AManagedObject;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.websphere.WebSphereSession;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.websphere.WebSphereStatsCollector;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.ScheduledTask;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Collection;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.TimeoutException;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.QueryExp;

/**
 * Collects metrics from MBeans.
 */
public class MBeanStatsCollector
{
    /**
     * Shared with ResourcePoolLimitNotifier through getLogger; it is assigned last in the static
     * block, so nothing in that block may log.
     */
    private static final Logger logger;

    /**
     * Message fragments for log lines, looked up by fixed index; positions 0 to 49 are filled by
     * the static block before the array is published.
     */
    private static final String[] strings;

    static {
        // Sized to the 50 indices used below; an index added past 49 would throw
        // ArrayIndexOutOfBoundsException during class initialization.
        String[] values = new String[50];
        // typeKey, domainKey and defaultKey are declared further down; a plain assignment before
        // the declaration is legal for a static final, but reading them here would not compile.
        typeKey = decode(prepare(""));
        domainKey = decode(prepare(""));
        defaultKey = decode(prepare(""));
        values[0] = decode(prepare(""));
        values[1] = decode(prepare(""));
        values[2] = decode(prepare(""));
        values[3] = decode(prepare(""));
        values[4] = decode(prepare(""));
        values[5] = decode(prepare(""));
        values[6] = decode(prepare(""));
        values[7] = decode(prepare(""));
        values[8] = decode(prepare(""));
        values[9] = decode(prepare(""));
        values[10] = decode(prepare(""));
        values[11] = decode(prepare(""));
        values[12] = decode(prepare(""));
        values[13] = decode(prepare(""));
        values[14] = decode(prepare(""));
        values[15] = decode(prepare(""));
        values[16] = decode(prepare(""));
        values[17] = decode(prepare(""));
        values[18] = decode(prepare(""));
        values[19] = decode(prepare(""));
        values[20] = decode(prepare(""));
        values[21] = decode(prepare(""));
        values[22] = decode(prepare(""));
        values[23] = decode(prepare(""));
        values[24] = decode(prepare(""));
        values[25] = decode(prepare(""));
        values[26] = decode(prepare(""));
        values[27] = decode(prepare(""));
        values[28] = decode(prepare(""));
        values[29] = decode(prepare(""));
        values[30] = decode(prepare(""));
        values[31] = decode(prepare(""));
        values[32] = decode(prepare(""));
        values[33] = decode(prepare(""));
        values[34] = decode(prepare(""));
        values[35] = decode(prepare(""));
        values[36] = decode(prepare(""));
        values[37] = decode(prepare(""));
        values[38] = decode(prepare(""));
        values[39] = decode(prepare(""));
        values[40] = decode(prepare(""));
        values[41] = decode(prepare(""));
        values[42] = decode(prepare(""));
        values[43] = decode(prepare(""));
        values[44] = decode(prepare(""));
        values[45] = decode(prepare(""));
        values[46] = decode(prepare(""));
        values[47] = decode(prepare(""));
        values[48] = decode(prepare(""));
        values[49] = decode(prepare(""));
        // Assigned only after every slot is filled, so no code reads a half-built array.
        strings = values;
        logger = Logger.getLogger(decode(prepare("")));
    }

    /**
     * resolveKeyName compares the whole instance identifier with this; on a match it returns no
     * key name.
     */
    public static final String typeKey;

    /**
     * Compared with JmxService2.propertyFour in collectStats, both to turn on the WebSphere
     * session path and to block keyed-domain handling.
     */
    public static final String domainKey;

    /**
     * Key property read by resolveKeyName, through getDefaultKey, when a rule has neither an
     * instance name nor an instance identifier.
     */
    public static final String defaultKey;

    /**
     * Query timeouts after 5 seconds.
     */
    private static final int QUERY_TIMEOUT_MS = 5000;

    /**
     * Runs each MBean query so it can be abandoned after QUERY_TIMEOUT_MS; the no-argument
     * constructor leaves it null, so collectAttributes needs an instance built with the
     * three-argument constructor.
     */
    private final Scheduler taskExecutor;

    /**
     * One helper shared by every QueryTask this collector creates.
     */
    private final MBeanQueryHelper queryContext = new MBeanQueryHelper();

    /**
     * Keeps track of metrics which are managed over time.
     */
    protected ManagedObjectCache registry;

    /**
     * Built lazily for the first keyed-domain or default-domain rule on a JMX server, and reset to
     * null when the WebSphere session is first created.
     */
    private WebSphereStatsCollector websphereStats = null;

    /**
     * Created once and reused on every later poll that takes the session path.
     */
    private WebSphereSession websphereSession = null;

    /**
     * Set when building the WebSphere collector throws; nothing in this class clears it, so from
     * then on those rules go to collectAttributes.
     */
    private boolean websphereFailed = false;

    /**
     * Counts skippable errors so that only every n-th one is logged.
     */
    private int errorCount = 0;

    /**
     * Paused collector ignores collect request
     */
    private volatile boolean paused = false;

    /**
     * Source of MBean rules.
     */
    private MBeanRuleRegistry source;

    /**
     * Interface with the statistics engine
     * to report metrics.
     */
    private MetricReporter reporter;

    /**
     * Counter used to determine whether to register MBeans
     */
    private short pollCounter = 0;

    /**
     * Null under the no-argument constructor, which is why collectStats checks it before use.
     */
    private ResourcePoolLimitNotifier limitNotifier;

    /**
     * Leaves source, reporter, registry and limitNotifier null as well as taskExecutor.
     */
    public MBeanStatsCollector()
    {
        this.taskExecutor = null;
    }

    public MBeanStatsCollector(MetricReporter reporter, MBeanRuleRegistry source, Scheduler taskExecutor)
    {
        this.registry = new ManagedObjectCache();

        this.source = source;
        this.reporter = reporter;

        this.taskExecutor = taskExecutor;

        // The notifier reads the map returned by ManagedObjectCache.getCache(), not this.registry.
        this.limitNotifier = new ResourcePoolLimitNotifier(this, ManagedObjectCache.getCache());
    }

    /**
     * The flag is volatile, so the next collectStats call on any thread sees it; a run already in
     * progress finishes normally.
     */
    public void pause()
    {
        paused = true;
    }

    public void resume()
    {
        paused = false;
    }

    public void collectStats()
    {
        // Checked before the lock, so a paused call neither locks, unlocks nor runs the limit
        // notifier.
        if(paused)
        {
            return;
        }
        // Ensure single data collection thread
        if (!this.source.tryLock())
        {
            // Returns before the try block, so unlock is called only by the thread that got the
            // lock.
            return;
        }
        try
        {
            // Forever-increasing attributes are only collected on every (60 / interval)-th poll.
            boolean registerMBean = true;
            // registerMBean stays true on most polls and turns false on every tmp-th one, when the
            // counter resets. With a 10 s interval tmp is 6: polls 1 to 5 keep it true, poll 6
            // sets it false. Because shouldSkipAttribute skips forever-increasing metrics while it
            // is true, they are read about once per 60 seconds.
            pollCounter++;
            int tmp = 60 / AgentSettings.collectionIntervalSeconds;

            if (pollCounter == tmp)
            {
                registerMBean = false;
                pollCounter = 0;
            }


            // Runs in addition to the per-rule loop below, and only when a JMX server is present,
            // domainKey matches and server info is available.
            if (source.hasJmxServer() && domainKey.equals(JmxService2.propertyFour))
            {
                if(WebSphereConfigReader.getServerInfo() != null)
                {
                    if (null == websphereSession)
                    {
                        // Load up the web connector here
                        websphereSession = new WebSphereSession(reporter);
                        websphereStats = null;
                    }
                    // The session receives the active rules grouped by type.
                    websphereSession.collect(source.groupRulesByType());
                }
            }

            Collection<MetricRuleConfig> enabledRules = source.getActiveRules().values();
            if (logger.isDebugEnabled())
            {
                logger.debug(strings[2] + enabledRules.size());
            }

            for (MetricRuleConfig ruleConfig : enabledRules)
            {
                try
                {
                    // Excluded, disabled and excluded-object rules are dropped here, before any
                    // server is queried.
                    if (shouldSkip(ruleConfig))
                    {
                        continue;
                    }

                    // Keyed-domain and default-domain rules on a JMX server go to the WebSphere
                    // collector and then skip collectAttributes; after websphereFailed is set they
                    // fall through to it instead.
                    if (source.hasJmxServer() && (ruleConfig.isKeyedDomain() || ruleConfig.isDefaultDomain()))
                    {
                        if (!websphereFailed)
                        {
                            if (null == websphereStats)
                            {
                                try
                                {
                                    websphereStats = new WebSphereStatsCollector(reporter, source);
                                }
                                catch (Throwable t)
                                {
                                    websphereFailed = true;
                                    logger.error(strings[1],t);
                                    // Skips only the current rule; later matching rules see
                                    // websphereFailed and use collectAttributes.
                                    continue;
                                }

                            }

                            // When domainKey matches propertyFour, a keyed-domain rule that is not
                            // also default-domain reaches neither branch and is still skipped by
                            // the continue below.
                            if (ruleConfig.isKeyedDomain() && !domainKey.equals(JmxService2.propertyFour))
                            {
                                //Handle Keyed Domains
                                websphereStats.collectKeyedDomain(ruleConfig);
                            }
                            else
                            if (ruleConfig.isDefaultDomain())
                            {
                                //Handle Default Domains
                                websphereStats.collectDefaultDomain(ruleConfig);
                            }
                            continue;
                        }
                    }
                    // Handle rule execution
                    collectAttributes(ruleConfig, registerMBean);
                }
                catch (Throwable t)
                {
                    // A SkippableException ends the whole pass, so later rules wait for the next
                    // poll; finally still unlocks. Logging is throttled: with a 10 s interval the
                    // modulus is 200, so the first error is logged, the count resets and becomes
                    // 1, errors 1 to 199 stay silent, and the next log comes when the count
                    // reaches 200.
                    if (t instanceof SkippableException)
                    {
                        if (errorCount % (AgentSettings.collectionIntervalSeconds * 20) == 0)
                        {
                            logger.error(t.getMessage());
                            errorCount = 0;
                        }
                        errorCount++;
                        return;
                    }
                    else
                    {
                        // Any other failure is logged, and the loop goes on with the next rule.
                        logger.error(strings[0], t);
                    }
                }
            }
        }
        finally
        {
            // Runs even after an exception or the early SkippableException return, so the lock is
            // never left held, and limit events are published on every completed locked run.
            source.unlock();

            if (limitNotifier != null)
            {
                limitNotifier.notifyLimits();
            }
        }
    }

    /**
     * Returns true if the rule should be skipped.
     */
    private boolean shouldSkip(MetricRuleConfig ruleConfig)
    {
        // Three checks in order: the rule's own exclusion flag, its metric rule being disabled,
        // then the registry's exclusion of the rule's object name.
        final boolean debug = logger.isDebugEnabled();
        if (ruleConfig.isExcluded())
        {
            if (debug)
            {
                logger.debug(strings[41] + ruleConfig.getMetricRule() + "");
            }
            return true;
        }

        if (!ruleConfig.getMetricRule().isEnabled())
        {
            if (debug)
            {
                logger.debug(strings[40] + ruleConfig.getMetricRule() +
                        strings[42]);
            }
            return true;
        }

        if (source.isExcluded(ruleConfig.getObjectName()))
        {
            if (debug)
            {
                logger.debug(strings[40] + ruleConfig.getMetricRule() +
                        "");
            }
            return true;
        }

        return false;
    }

    /**
     * Returns true if the given attribute name should be excluded from this run
     *
     * @param objectName MBean object
     * @param metric     attribute
     * @param register   if this is the new MBean check
     */
    private boolean shouldSkipAttribute(ObjectName objectName, JmxAttributeMetric metric, boolean register)
    {

        // Checks the concrete matched name, which can be excluded even when the rule's pattern is
        // not.
        if (this.source.isExcluded(objectName))
        {
            if (logger.isDebugEnabled())
            {
                logger.debug(strings[38] + objectName);
            }
            return true;
        }

        // register is true except on the once-a-minute poll chosen in collectStats, so
        // forever-increasing metrics are read only then.
        if (metric.isForeverIncreasing() && register)
        {
            if (logger.isDebugEnabled())
            {
                logger.debug(strings[39] + metric + strings[37]);
            }
            return true;
        }

        // attribute was not found on this MBean before
        if (metric.isRegistered(objectName))
        {
            // Names are registered by collectAttributes when an attribute was missing, so a metric
            // missing on one MBean is never read from that MBean again, while other MBeans are
            // still read.
            if (logger.isDebugEnabled())
            {
                logger.debug(strings[36] + objectName + strings[35]);
            }
            return true;
        }

        return false;
    }

    private void collectAttributes(MetricRuleConfig ruleConfig, boolean register) throws Exception
    {
        String domain = ruleConfig.getDomain();
        // Servers are grouped by domain; no servers for the rule's domain means nothing is queried
        // and no metric state changes.
        Set<MBeanServer> servers = (Set<MBeanServer>) source.getServers().get(domain);
        if (servers == null || servers.size() == 0)
        {
            if (logger.isDebugEnabled())
            {
                logger.debug(strings[10] + domain + strings[31]);
            }
            return;
        }

        ObjectName objectName = ruleConfig.getObjectName();
        QueryExp query = ruleConfig.getQuery();
        boolean processedAttribute = false;

        for (JmxAttributeMetric metric : ruleConfig.getAttributes())
        {
            // Once dirty, a metric is skipped on every poll unless code elsewhere clears the flag.
            if (metric.isDirty())
            {
                if (logger.isDebugEnabled())
                {
                    logger.debug(strings[26] + metric + "");
                }
                continue;
            }

            // one MBeanRule x many servers
            for (MBeanServer server : servers)
            {
                Set<ObjectName> matches = null;
                // One query per metric per server, run on the scheduler with no delay so the wait
                // below can be bounded.
                QueryTask queryTask = new QueryTask(queryContext, objectName, query, server);

                ScheduledTask task = this.taskExecutor.schedule(queryTask, 0, AgentTimeUnit.MILLISECONDS);
                try
                {
                    // Blocks for at most QUERY_TIMEOUT_MS, 5000 ms.
                    matches = (Set<ObjectName>) task.get(QUERY_TIMEOUT_MS);
                }
                catch (TimeoutException te)
                {
                    final String message = strings[21];
                    logger.info(String.format(message, metric));
                    // The query is cancelled and the whole rule excluded, so shouldSkip drops it
                    // on later polls; matches stays null, so this server is skipped now while the
                    // remaining servers are still queried in this run.
                    task.cancel(true);
                    ruleConfig.setExcluded(true);
                }

                if (matches == null || matches.size() == 0)
                {
                    if (logger.isDebugEnabled())
                    {
                        logger.debug(
                                strings[12] + objectName
                                        + strings[30]
                                        + query + strings[16]
                                        + server + "");
                    }
                    continue;
                }

                // processed at least once
                processedAttribute = true;

                // one MBeanRule may match several MBeans
                Object attrValue = null;
                for (ObjectName matchedName : matches)
                {
                    try
                    {
                        if (shouldSkipAttribute(matchedName, metric, register))
                        {
                            continue;
                        }

                        // attrValue is declared outside the loop; resetting it keeps the previous
                        // MBean's value from being reported when InstanceNotFoundException leaves
                        // it unassigned.
                        attrValue = null;
                        try
                        {
                            attrValue = fetchAttributeValue(server, metric, matchedName);

                        }
                        catch (AttributeNotFoundException e)
                        {
                            // Registering the name makes shouldSkipAttribute skip this MBean for
                            // this metric from now on.
                            metric.registerName(matchedName);
                            logger.warn(
                                    strings[15]
                                            + metric.getAttributeName() +
                                            strings[14]
                                            + matchedName +
                                            strings[11]
                                            + server + strings[19]);
                            if (logger.isDebugEnabled())
                            {
                                logger.debug(e.toString(), e);
                            }
                            continue;
                        }
                        catch (InstanceNotFoundException infe)
                        {
                            // No continue here: attrValue stays null, so the null branch below
                            // logs again and raises the hit count.
                            logger.warn(
                                    strings[7]
                                            + metric.getAttributeName() +
                                            strings[14]
                                            + matchedName + strings[11]
                                            + server + strings[19]);

                        }

                        // Cleared once a read finishes; if no matched MBean gets this far in this
                        // call and the flag was set before, the check after the server loop marks
                        // the metric dirty.
                        metric.setRunning(false);

                        if (null != attrValue)
                        {
                            // non-null attribute value
                            Long longValue = AttributeValueConverter.readAttributeLong(attrValue, metric.getDefinition());
                            if (null != longValue)
                            {
                                // Zero and positive values are reported; negative values are
                                // dropped and only logged at debug level.
                                if (longValue > -1)
                                {
                                    // create ID
                                    final String keyName = resolveKeyName(ruleConfig, matchedName);
                                    ApiRequest metricId =
                                            reporter.createMetricId(
                                                    ruleConfig.getMetricCategory()
                                                    , keyName
                                                    , metric.getMetricName()
                                                    , metric);
                                    // write metric
                                    reporter.reportMetric(metricId, metric, longValue);

                                    // The cached object is updated only when the rule names a bean
                                    // and the metric names a field. intValue narrows the long, so
                                    // 3000000000 is stored as -1294967296.
                                    if (!StringUtils.isEmpty(ruleConfig.getBeanName())
                                            && !StringUtils.isEmpty(metric.getFieldName()))
                                    {
                                        AManagedObject targetBean = this.registry.get(ruleConfig.getBeanName(), ruleConfig.getMetricCategory(), matchedName.getCanonicalName());
                                        if (targetBean != null)
                                        {
                                            targetBean.setValue(metric.getFieldName(), Integer.valueOf(longValue.intValue()));
                                        }
                                    }
                                }
                                else if (logger.isDebugEnabled())
                                {
                                    logger.debug(strings[18] +
                                            ruleConfig + strings[28] + strings[13] + longValue + "");
                                }
                            }
                            else
                            {
                                logger.warn(
                                        strings[17]
                                                + metric.getAttributeName() +
                                                strings[4]
                                                + attrValue.getClass() + strings[22] +
                                                attrValue + strings[24]);
                                // marks attribute as dirty
                                metric.setDirty(true);
                            }
                        }
                        else
                        {
                            logger.warn(strings[23] +
                                    metric.getAttributeName() + "");
                            // Null values are counted; after all servers, a count above
                            // AgentSettings.maxNullValueCount marks the metric dirty, for example
                            // a sixth null when the limit is 5.
                            metric.incrementHitCount();
                        }

                    }
                    catch (Exception e)
                    {
                        if (e instanceof SkippableException)
                        {
                            // Passed on to collectStats, which ends the whole pass; any other
                            // exception marks only this metric dirty and moves on to the next
                            // MBean.
                            throw e;
                        }
                        else
                        {
                            metric.setDirty(true);
                            logger.error(strings[8]
                                    + metric.getAttributeName() + strings[14] + matchedName + strings[11] + server + strings[5]
                                    , e);
                        }
                    }

                }
            }

            // check on dirty metric
            if (metric.isRunning())
            {
                metric.setDirty(true);
                logger.warn(strings[26] + metric.getAttributeName() + strings[3] + strings[9]);
            }

            if (metric.getHitCount() > AgentSettings.maxNullValueCount)
            {
                metric.setDirty(true);
                logger.warn(strings[26] + metric.getAttributeName() + strings[29] + strings[20] + AgentSettings.maxNullValueCount + strings[6]);
            }
        }

        if (!processedAttribute && logger.isDebugEnabled())
        {
            logger.debug(strings[27] + objectName + strings[28] + strings[25] + query + "");
        }
    }

    /**
     * Resolves the instance name of a matched MBean, either from the rule's instance name
     * or from the key properties named by the rule's instance identifier.
     *
     * @return the instance name
     */
    protected String resolveKeyName(final MetricRuleConfig ruleConfig, final ObjectName matchedName)
    {
        // The key name is taken in priority order: the rule's fixed instance name, then the
        // structured form parsed by extractKeyPart, then the values of the key properties listed
        // in the identifier joined together, and last the default key property.
        String keyName;
        keyName = ruleConfig.getInstanceName();
        if (null == keyName)
        {
            final String instanceIdentifier = ruleConfig.getInstanceIdentifier();

            if (null != instanceIdentifier)
            {
                final String raw = extractKeyPart(matchedName, instanceIdentifier);

                if (raw != null)
                {
                    return raw;
                }

                final StringTokenizer tokens = new StringTokenizer(instanceIdentifier, "");
                while (tokens.hasMoreTokens())
                {
                    String key = tokens.nextToken();
                    if (logger.isTraceEnabled())
                    {
                        logger.trace(strings[34] + key + strings[33]
                                + matchedName.getKeyProperty(key) + "");
                    }

                    // Compares the whole identifier, not the token, so on a match every token
                    // leaves keyName null and the method returns null.
                    if (instanceIdentifier.equals(typeKey))
                    {
                        keyName = null;
                    }
                    else
                    {
                        // Missing or blank property values are skipped, so they add nothing to the
                        // joined name.
                        String trace = matchedName.getKeyProperty(key);
                        if (!StringUtils.isBlank(trace))
                        {
                            if (!StringUtils.isBlank(keyName))
                            {
                                keyName += "" + trace;
                            }
                            else
                            {
                                keyName = trace;
                            }
                        }
                    }
                }
                return keyName;
            }

            if (logger.isTraceEnabled())
            {
                logger.trace(strings[32] + matchedName.getKeyProperty(getDefaultKey()));
            }
            // Null when the MBean has no such key property.
            keyName = matchedName.getKeyProperty(getDefaultKey());
        }
        return keyName;
    }

    /**
     * Reads an identifier made of a key name, a marker and a spec holding a delimiter and a list
     * of indices. It splits that key property's value on the delimiter and joins the parts at the
     * listed indices; if the parts are a, b, c and the indices are 2 and 0, the result is ca. Null
     * means the marker is missing, the spec is malformed, or the key property is absent.
     */
    public static String extractKeyPart(ObjectName matchedName, String instanceIdentifier)
    {
        try
        {
            final int keyIndex = instanceIdentifier.indexOf(strings[49]);
            if (keyIndex == -1)
            {
                return null;
            }

            final String parsedIdentifier = instanceIdentifier.substring(keyIndex + 1);

            if (!parsedIdentifier.startsWith(strings[48]) || !parsedIdentifier.endsWith(""))
            {
                return null;
            }

            final String key = instanceIdentifier.substring(0, keyIndex);

            final String value = matchedName.getKeyProperty(key);

            final String delim = parsedIdentifier.substring(parsedIdentifier.indexOf("") + 1, parsedIdentifier.indexOf(""));

            final int arrayOpen = parsedIdentifier.indexOf("");
            final int arrayClose = parsedIdentifier.indexOf("");

            // Both bracket positions must be found past the start, in order, and the property must
            // exist.
            if (arrayOpen <= 0 || arrayClose <= 0 || arrayOpen >= arrayClose || null == value)
            {
                return null;
            }

            //This is the set of names that we will build the name from
            final String[] substitutions = value.split(delim);

            //This is the string of ids for the selected substitutions
            final String indices = parsedIdentifier.substring(arrayOpen + 1, arrayClose);

            //Find all the substitutions
            final String[] ids = indices.split("");
            final StringBuilder rv = new StringBuilder();
            for (String id : ids)
            {
                // A non-numeric or negative index throws and is caught below, so the whole result
                // becomes null.
                int idx = Integer.parseInt(id);
                if (idx < substitutions.length)
                {
                    rv.append(substitutions[idx]);
                }
                else
                {
                    // An index past the last part appends a fixed placeholder instead of failing.
                    rv.append(strings[46]);
                }
            }
            return rv.toString();
        }
        catch (Throwable t)
        {
            // Every parse failure is logged with the identifier and turned into a null result, so
            // resolveKeyName falls back to token joining.
            logger.error(strings[47] + instanceIdentifier + strings[28] + t);
            return null;
        }
    }

    /**
     * Subclasses can override this to name a different fallback key property.
     */
    protected String getDefaultKey()
    {
        return defaultKey;
    }

    /**
     * Fetches MBean attribute value
     */
    protected Object fetchAttributeValue(
            MBeanServer server,
            JmxAttributeMetric metric,
            ObjectName name)
            throws Exception
    {
        String attributeName = metric.getAttributeName();
        if (logger.isDebugEnabled())
        {
            logger.debug(strings[45] + attributeName + strings[43] + name + strings[44] + server + "");
        }

        // Composite attributes are read through the composite path; both paths come from
        // AttributeConverter, and their exceptions reach the handlers in collectAttributes.
        if (AttributeConverter.isCompositeAttribute(server, attributeName, name))
        {
            return AttributeConverter.getCompositeAttribute(server, attributeName, name);
        }
        return AttributeConverter.getAttribute(server, attributeName, name);
    }

    /**
     * Package-private so ResourcePoolLimitNotifier can log through the same logger.
     */
    static Logger getLogger()
    {
        return logger;
    }

    private static char[] prepare(String value)
    {
        char[] chars = value.toCharArray();
        // Only single-character input gets an extra fixed XOR before decode; longer input passes
        // through unchanged.
        if (chars.length == 1)
        {
            chars[0] ^= 0x4f;
        }
        return chars;
    }

    // XOR-decodes an obfuscated string with a repeating five-value key
    private static String decode(char[] chars)
    {
        // The key for each position is picked by the position modulo 5, and the array is changed
        // in place.
        for (int index = 0; index < chars.length; index++)
        {
            int key;
            switch (index % 5)
            {
                case 0:
                    key = 76;
                    break;
                case 1:
                    key = 52;
                    break;
                case 2:
                    key = 76;
                    break;
                case 3:
                    key = 19;
                    break;
                default:
                    key = 79;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        // intern returns the pooled instance, so equal results share one String object.
        return new String(chars).intern();
    }
}
