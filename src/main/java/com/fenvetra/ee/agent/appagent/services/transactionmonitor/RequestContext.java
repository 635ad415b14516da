/*
 * Turns an XML transaction configuration into bytecode-instrumentation bindings for custom exit
 * calls, and keeps those bindings in step with configuration and property changes.
 * handleConfigData stores the XML element as pending. start, or a later loadConfig, parses it
 * through parseConfig into a TransactionConfig, and refresh applies that config to an
 * InstrumentationSession: it releases every earlier binding, adds the current ones when enabled,
 * then commits. The session, config and pending element are instance state shared by these
 * methods, so handleConfigData must run before start for the XML to load. Property changes rewrite
 * the exclude patterns, re-apply them and schedule a ReloadTask; setTransactionConfig installs a
 * ready-made config without XML.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import org.w3c.dom.Element;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.AgentKernel;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigChange;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ServiceConfigDataTypes;
import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineException;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassFilterChain;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatcher2;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatcher2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.PojoMatchPointConfigurer;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.ee.util.ElementUtil;
import com.fenvetra.ee.util.XmlUtil;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Implements ServicePropertyListener so that property updates arrive at servicePropertyChanged,
 * which edits the same config that refresh applies.
 */
@Deprecated
public class RequestContext implements ServicePropertyListener
{

    private static Logger log;
    /**
     * Created by start or setTransactionConfig; refresh and shutdown dereference it, so one of
     * those two must have run first.
     */
    private InstrumentationSession session;
    /**
     * Set by handleConfigChange and consumed once by loadConfig, which nulls it after parsing.
     */
    private Element pendingConfig;
    /**
     * Either parsed from XML or injected through setTransactionConfig; refresh does nothing while
     * it is null.
     */
    private TransactionConfig config;
    private InstrumentationContext context;
    /**
     * Holds the initComplete flag from start and is handed to parseConfig as the collectStats
     * argument of the new TransactionConfig.
     */
    private boolean startup;
    /**
     * Message and element-name table built once at class initialisation, each entry by passing a
     * literal through toXorChars and then xorDecode; the rest of the class refers to entries only
     * by index.
     */
    private static final String[] encodedStrings = {
            xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
            xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
            xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
            xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
            xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
            xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
            xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
            xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
            xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
            xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars(""))};

    /**
     * Runs once when the class loads, registering one instance of each interceptor class whose
     * Class object parseConfig later places into bindings.
     */
    static
    {
        log = Logger.getLogger(xorDecode(toXorChars("")));

        // register the interceptors used by the match point bindings
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new CustomAsyncExitInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new ExitCallHandler());
    }

    /**
     * Ignores the notification; XML configuration reaches this class only through
     * handleConfigData.
     */
    public void onConfigChanged(ConfigData configData, IConfigManager configManager)
    {
    }

    /**
     * Records the context and flag and always creates a fresh session before any config is
     * applied, so loadConfig and reload below have a session to work with.
     */
    public void start(InstrumentationContext serviceContext, boolean initComplete)
    {
        this.context = serviceContext;

        startup = initComplete;

        // track interceptors we inject into the BCI engine
        session = new InstrumentationSession(log, serviceContext);

        // A null pending element means no XML has arrived yet; the error is logged and any
        // existing config stays as it is.
        if (pendingConfig != null)
        {
            loadConfig();
        }
        else
        {
            log.error(encodedStrings[0]);
        }
    }

    /**
     * Clears pendingConfig after parsing so the same element is never parsed twice, then applies
     * the result through a non-forced refresh.
     */
    void loadConfig()
    {
        if (pendingConfig != null)
        {
            config = parseConfig(pendingConfig, startup);

            pendingConfig = null;
            reload();
        }
    }

    /**
     * A non-forced refresh, so it is skipped while the kernel is shutting down.
     */
    public void reload()
    {
        this.refresh(false);
    }

    /**
     * With force true the shutdown check is bypassed; forceRefresh and the additive branch of
     * servicePropertyChanged can pass true.
     */
    public void refresh(boolean force)
    {
        if (this.config != null)
        {
            // unless forced, nothing is refreshed while the kernel is shutting down
            if (force || !AgentKernel.getInstance().isShuttingDown())
            {
                // Releasing before adding keeps bindings from a previous config from lingering;
                // for a disabled config the commit leaves the session with no bindings at all.
                try
                {
                    // release old configuration
                    session.releaseAll();

                    // accept new configuration
                    if (config.isEnabled())
                    {

                        // Bindings are added in the order parseConfig created them, so each start
                        // binding precedes its matching exit binding.
                        for (InterceptorBinding interceptorBinding : config.getBindings())
                        {
                            log.info(encodedStrings[26] + interceptorBinding);

                            session.addBinding(interceptorBinding);
                        }
                    }

                    // commit the changes
                    session.commit();
                }
                catch (BciEngineException bciEx)
                {
                    // The engine error is reported with the class name as a prefix and not
                    // rethrown, so callers never see it.
                    bciEx.report(log, this.getClass().getSimpleName() + encodedStrings[27]);
                }
            }
        }
    }

    /**
     * Input that is null, or that has a null change, is ignored; nothing is applied here, only
     * stored for start or loadConfig.
     */
    public void handleConfigData(ConfigData configData)
    {
        if ((configData != null) && (configData.getChange() != null))
        {
            handleConfigChange(configData.getChange());
        }
    }

    void handleConfigChange(ConfigChange configChange)
    {
        // Only XML-typed changes are used; the named child element replaces whatever was pending
        // before.
        if (configChange.getType() == ServiceConfigDataTypes.XML)
        {
            pendingConfig = XmlUtil.getChildElement((Element) configChange.getData(), encodedStrings[6]);
        }
    }

    /**
     * Builds the include and exclude lists first, creates the TransactionConfig, then turns each
     * match point into two bindings that share one options object.
     */
    private TransactionConfig parseConfig(Element transactionConfig, boolean collectStats)
    {

        // include and exclude patterns
        List<StringMatch> includePatterns = new ArrayList<StringMatch>();
        List<StringMatch> excludePatterns = new ArrayList<StringMatch>();

        {
            // The match-type attribute goes through StringMatchType.valueOf, so a missing or
            // unknown type name throws and aborts the whole parse.
            for (Element includePatternMatch : XmlUtil.getChildElements(transactionConfig, encodedStrings[16]))
            {
                Map<String, String> patternAttributes = XmlUtil.getAttributes(includePatternMatch);

                includePatterns.add(new StringMatch(StringMatchType.valueOf(patternAttributes.get(encodedStrings[25]))
                    , patternAttributes.get(encodedStrings[17])));
            }
        }

        {
            // Same attribute layout as the include loop, but the entries land in the exclude list.
            for (Element excludePatternMatch : XmlUtil.getChildElements(transactionConfig, encodedStrings[13]))
            {
                Map<String, String> patternAttributes = XmlUtil.getAttributes(excludePatternMatch);
                excludePatterns.add(new StringMatch(StringMatchType.valueOf(patternAttributes.get(encodedStrings[25]))
                    , patternAttributes.get(encodedStrings[17])));
            }
        }

        {
            // A pattern-list element holds several patterns in one attribute; each piece is
            // trimmed, empty pieces are dropped, and every survivor becomes an exclude pattern of
            // the element's type. A missing attribute makes the split throw.
            for (Element patternListMatch : XmlUtil.getChildElements(transactionConfig, encodedStrings[24]))
            {
                Map<String, String> patternAttributes = XmlUtil.getAttributes(patternListMatch);
                String patternStrings = patternAttributes.get(encodedStrings[17]);
                for (String patternString : patternStrings.split(""))
                {
                    patternString = patternString.trim();
                    if (StringUtils.isNotEmpty(patternString))
                    {
                        excludePatterns.add(new StringMatch(StringMatchType.valueOf(patternAttributes.get(encodedStrings[25]))
                            , patternString));
                    }
                }
            }
        }

        // create the config
        TransactionConfig config = new TransactionConfig(collectStats
            , includePatterns
            , excludePatterns);

        // add the configured match points
        {
            // The config already exists at this point because each matcher takes its class filter
            // from config.getClassFilter().
            for (Element matchPoint : XmlUtil.getChildElements(transactionConfig, encodedStrings[20]))
            {

                // fetch values
                Element classNameElement = XmlUtil.getChildElement(matchPoint, encodedStrings[11]);
                Map<String, String> classNameElementAttributes = XmlUtil.getAttributes(classNameElement);
                // This value selects which of four matcher classes is built below.
                String classMatcherType = classNameElementAttributes.get(encodedStrings[10]);

                Map<String, String> classMatcherPatternAttributes = XmlUtil.getAttributes(XmlUtil.getChildElement(classNameElement, encodedStrings[15]));
                String classMatchType = classMatcherPatternAttributes.get(encodedStrings[25]);
                String classMatcherPattern = classMatcherPatternAttributes.get(encodedStrings[17]);

                Map<String, String> methodMatcherElementAttributes = XmlUtil.getAttributes(XmlUtil.getChildElement(XmlUtil.getChildElement(matchPoint, encodedStrings[8]), encodedStrings[15]));
                String methodMatcherType = methodMatcherElementAttributes.get(encodedStrings[25]);
                String methodMatcherPattern = methodMatcherElementAttributes.get(encodedStrings[17]);

                // Defaults apply when no attributes element exists: call type 4 and a null async
                // type. When the element is present, a missing or unparsable call type yields 0
                // (for example "7" gives 7, "x" gives 0), and a missing DOM attribute yields an
                // empty string rather than null.
                String asyncCallType = null;
                int callType = 4;
                Element matchAttributes = XmlUtil.getChildElement(matchPoint, encodedStrings[12]);
                if (matchAttributes != null)
                {
                    callType = StringUtils.parseInt(matchAttributes.getAttribute(encodedStrings[10]), 0);
                    asyncCallType = matchAttributes.getAttribute(encodedStrings[23]);
                }

                // An exact-match string from the table, passed as the second argument of every
                // start matcher built below.
                StringMatch startStringMatch = new StringMatch(StringMatchType.EQUALS, encodedStrings[22]);

                // All five values are required; if any is missing the whole match point is logged
                // as a warning and skipped.
                if (classMatcherType != null && classMatchType != null && classMatcherPattern != null && methodMatcherType != null && methodMatcherPattern != null)
                {
                    ClassMatcher2 matcher = null;
                    ClassMatcher2 startMatcher = null;

                    StringMatch classNameStringMatch = new StringMatch(StringMatchType.valueOf(classMatchType)
                        , classMatcherPattern);

                    // Each branch builds a plain matcher and a start matcher from the same
                    // class-name match; the start variant also carries startStringMatch.
                    if (classMatcherType.equals(encodedStrings[9]))
                    {
                        matcher = new MethodMatcher2(classNameStringMatch);
                        startMatcher = new MethodMatcher2(classNameStringMatch, startStringMatch);
                    }
                    else if (classMatcherType.equals(encodedStrings[7]))
                    {
                        matcher = new ClassFilterChain(classNameStringMatch);
                        startMatcher = new ClassFilterChain(classNameStringMatch, startStringMatch);
                    }
                    else if (classMatcherType.equals(encodedStrings[21]))
                    {
                        matcher = new ClassMatchRule(classNameStringMatch);
                        startMatcher = new ClassMatchRule(classNameStringMatch, startStringMatch);
                    }
                    else if (classMatcherType.equals(encodedStrings[19]))
                    {
                        matcher = new ClassRule(classNameStringMatch);
                        startMatcher = new ClassRule(classNameStringMatch, startStringMatch);
                    }

                    // A null matcher means the type matched none of the four entries.
                    if (matcher != null)
                    {
                        // Only the exit matcher gets a method matcher derived from the configured
                        // pattern; the start matcher receives just the class filter.
                        matcher.setMethodMatcher(PojoMatchPointConfigurer.toMethodMatcher(new StringMatch(StringMatchType.valueOf(methodMatcherType)
                            , methodMatcherPattern)));
                        matcher.setClassFilter(config.getClassFilter());
                        startMatcher.setClassFilter(config.getClassFilter());

                        // Both bindings share this one options object, so later changes to it
                        // affect both.
                        InterceptorOptions options = new InterceptorOptions();
                        options.setAsyncCallType(asyncCallType);
                        options.setCallType(callType);
                        options.setEnabled(true);

                        // The start binding is added before the exit binding, and refresh adds
                        // them to the session in that same order.
                        InterceptorBinding startBinding = new InterceptorBinding(startMatcher, CustomAsyncExitInterceptor.class);
                        startBinding.setOptions(options);
                        config.addBinding(startBinding);

                        InterceptorBinding binding = new InterceptorBinding(matcher, ExitCallHandler.class);
                        binding.setOptions(options);
                        config.addBinding(binding);

                    }
                    else
                    {
                        // unrecognised class matcher type
                        log.warn(encodedStrings[18] + ElementUtil.toXmlString(matchPoint));
                    }
                }
                else
                {
                    // incomplete match point definition
                    log.warn(encodedStrings[14] + ElementUtil.toXmlString(matchPoint));
                }
            }
        }

        return config;
    }

    /**
     * Queues a ReloadTask for this instance with zero delay on the agent scheduler.
     */
    private void scheduleReload()
    {
        log.info(encodedStrings[29]);
        AgentConfiguration.getScheduler().schedule(new ReloadTask(this), 0L, AgentTimeUnit.SECONDS);
    }

    /**
     * called when a property we're listening for changes.
     *
     * @param serviceName   name of the service.
     * @param propertyName  name of the property that changed.
     * @param propertyValue new value of the property that changed.
     */
    public void servicePropertyChanged(String serviceName, String propertyName, String propertyValue)
    {

        // Logs the property name, its value and the current shutdown state before acting.
        RequestContext.log.info(encodedStrings[3] + propertyName + encodedStrings[4] + propertyValue + encodedStrings[1]
            + AgentKernel.getInstance().isShuttingDown());
        boolean requiresReload = false;

        // Replaces the exclude list outright with one STARTSWITH match per listed prefix, then
        // refreshes immediately; config must already be set or this throws.
        if (propertyName.equals(encodedStrings[2]))
        {
            List<String> excludePrefixes = StringUtils.splitToList(propertyValue);
            List<StringMatch> excludePatterns = new ArrayList<StringMatch>(excludePrefixes.size());
            for (String excludeString : excludePrefixes)
            {
                excludePatterns.add(new StringMatch(StringMatchType.STARTSWITH, excludeString));
            }
            config.setExcludePatterns(excludePatterns);
            reload();
            requiresReload = true;
        }

        // Appends rather than replaces. The boolean returned by addExcludePatterns becomes the
        // force flag, so a true result refreshes even during shutdown.
        if (propertyName.equals(encodedStrings[5]))
        {
            List<String> excludePrefixes = StringUtils.splitToList(propertyValue);
            List<StringMatch> excludePatterns = new ArrayList<StringMatch>(excludePrefixes.size());
            for (String excludeString : excludePrefixes)
            {
                excludePatterns.add(new StringMatch(StringMatchType.STARTSWITH, excludeString));
            }
            refresh(config.addExcludePatterns(excludePatterns));

            requiresReload = true;
        }

        // Both branches have already refreshed synchronously; the queued reload runs in addition,
        // and only when a known property matched and the kernel is not shutting down.
        if (requiresReload && !AgentKernel.getInstance().isShuttingDown())
        {
            scheduleReload();
        }
    }

    public TransactionConfig getTransactionConfig()
    {
        return config;
    }

    /**
     * Releases every binding and commits so the session holds none; engine errors are reported,
     * not thrown.
     */
    public void shutdown()
    {
        // release old configuration
        try
        {
            session.releaseAll();
            session.commit();
        }
        catch (BciEngineException e)
        {
            e.report(log, this
                .getClass()
                .getSimpleName() + encodedStrings[28]);
        }
    }

    /**
     * Installs a config directly, creates a new session for the given context and applies the
     * config through a non-forced refresh.
     */
    public void setTransactionConfig(TransactionConfig config, InstrumentationContext context)
    {
        this.config = config;
        this.context = context;

        session = new InstrumentationSession(log, context);

        reload();
    }

    /**
     * Applies the current config even while the kernel is shutting down.
     */
    public void forceRefresh()
    {
        refresh(true);
    }

    /**
     * Static, package-level access to the context held by a given instance.
     */
    static InstrumentationContext getContext(RequestContext requestContext)
    {
        return requestContext.context;

    }

    /**
     * Only a one-character input is altered, with its character XORed by 0x55; inputs of any other
     * length come back as their plain character arrays.
     */
    private static char[] toXorChars(String s)
    {
        char[] x = s.toCharArray();
        if (x.length == 1) {
            x[0] ^= 0x55;
        }
        return x;
    }

    /**
     * XORs each character in place with one of five keys, chosen by its index modulo 5; for
     * example index 7 gives 7 % 5 = 2 and uses 0x36. The input array is overwritten.
     */
    private static String xorDecode(char[] xText)
    {
        for (int xInd = 0, xLen = xText.length; xInd < xLen; ++xInd)
        {
            int xChar = xText[xInd];
            switch (xInd % 5)
            {
                case 0:
                    xChar ^= 0x1e;
                    break;
                case 1:
                    xChar ^= 0x4b;
                    break;
                case 2:
                    xChar ^= 0x36;
                    break;
                case 3:
                    xChar ^= 0x64;
                    break;
                default:
                    xChar ^= 0x55;
                    break;
            }
            xText[xInd] = (char) xChar;
        }
        // Interning makes equal results share one String instance.
        return new String(xText).intern();
    }
}
