/*
 * Decides whether an intercepted entry point starts a monitored business transaction, and resolves
 * the name that transaction gets. Calls arrive through startTransaction, shouldDiscover or
 * shouldExclude and go into checkTransaction. That method first tries to continue an upstream
 * transaction (isIgnoredName for a raw header string, matchesRule for a structured
 * CorrelationContext, otherwise the subclass's matchesEntryPoint). It then applies exclude rules
 * and custom match points, falls back to discovery naming, and hands each name to
 * createTransaction, which finds or registers it in the registry within the transaction limit. The
 * AgentContext monitor holds the per-request context, record and registry that all steps read and
 * update. Static synchronized sets make sure each mismatched controller or account GUID raises
 * only one warning event.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.kernel.AgentEventDispatcher;
import com.fenvetra.ee.agent.appagent.kernel.AgentKernel;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.kernel.spi.IKernelServices;
import com.fenvetra.ee.agent.appagent.services.snapshot.hspot.DiagnosticsState;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AverageAsyncProcessingTimeCounter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransaction2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransactionRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.CallerChainEntry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.CorrelationContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.EntryPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallFormatter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitStats;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.NamingContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionDiscovery;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionRecord;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionUtils;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallCorrelator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.AgentConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.transactiondefinition.AgentMatchPointDiscoveryConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.HttpRequestData;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndpoint;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndpointDetector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndpointFactory;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.AgentIdentity;
import com.fenvetra.ee.agent.util.ComponentKey;
import com.fenvetra.ee.util.EnumUtil;
import com.fenvetra.ee.util.Clock;
import com.fenvetra.ee.util.collections.CollectionUtils;
import com.fenvetra.ee.util.javaspecific.ArrayListFactory;
import com.fenvetra.ee.util.spi.EventBus;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.ee.util.version.Version;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.CustomMatchPointDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.DiscoveryNamingConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.ExcludeRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MatchPointDiscoveryConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class AbstractTransactionDiscovery implements TransactionDiscovery
{
    private static final Logger logger = Logger.getLogger(decryptString(toXoredChars("")));
    /**
     * Gate for recordCrossAppBreadCrumb: a controller at 4.1.0 or later gets breadcrumbs for every
     * call, while one from 4.0.3 up to 4.1.0 gets them only for asynchronous or messaging calls.
     */
    static final Version minVersion410 = new Version(4, 1, 0);
    private static final Version minVersion403 = new Version(4, 0, 3);
    /**
     * Static, so they are shared by every subclass instance in the class loader: a mismatched GUID
     * added here never triggers another warning event.
     */
    private static final Collection<String> reportedControllerGuids = CollectionUtils.synchronizedCollection(new HashSet<String>());
    private static final Collection<String> reportedStrings = CollectionUtils.synchronizedCollection(new HashSet<String>());
    private static final Collection<String> reportedAccountGuids = CollectionUtils.synchronizedCollection(new HashSet<String>());
    /**
     * Only used to ask whether exit-call mapping is enabled while the caller chain is parsed from
     * headers.
     */
    private final AgentKernel kernel;
    /**
     * Not final because the constructor swaps a null context for the service singleton.
     */
    private AgentContext monitor;
    /**
     * Captured once in the constructor and left null when neither a monitor nor a registry was
     * available then; only the cross-application branch of isIgnoredName uses it.
     */
    private ExitCallRegistry exitCallRegistry;
    private final ServiceEndpointFactory serviceEndpointFactory;
    /**
     * Log prefixes and correlation header keys, addressed by index throughout the class, so
     * reordering entries changes which header is read or which message is logged. Each entry goes
     * through toXoredChars and then decryptString once, when the class initialises.
     */
    private static final String[] encodedStrings = {decryptString(toXoredChars("")),
            decryptString(toXoredChars("")),
            decryptString(toXoredChars("")),
            decryptString(toXoredChars("")),
            decryptString(toXoredChars("")),
            decryptString(toXoredChars("")), decryptString(toXoredChars("")),
            decryptString(toXoredChars("")),
            decryptString(toXoredChars("")), decryptString(toXoredChars("")),
            decryptString(toXoredChars("")),
            decryptString(toXoredChars("")),
            decryptString(toXoredChars("")),
            decryptString(toXoredChars("")),
            decryptString(toXoredChars("")),
            decryptString(toXoredChars("")),
            decryptString(toXoredChars("")),
            decryptString(toXoredChars("")), decryptString(toXoredChars("")), decryptString(toXoredChars("")),
            decryptString(toXoredChars("")), decryptString(toXoredChars("")), decryptString(toXoredChars("")), decryptString(toXoredChars("")),
            decryptString(toXoredChars("")),
            decryptString(toXoredChars("")),
            decryptString(toXoredChars("")), decryptString(toXoredChars("")), decryptString(toXoredChars("")), decryptString(toXoredChars("")),
            decryptString(toXoredChars("")),
            decryptString(toXoredChars("")), decryptString(toXoredChars("")),
            decryptString(toXoredChars("")),
            decryptString(toXoredChars("")),
            decryptString(toXoredChars("")), decryptString(toXoredChars("")), decryptString(toXoredChars("")), decryptString(toXoredChars("")),
            decryptString(toXoredChars("")),
            decryptString(toXoredChars("")),
            decryptString(toXoredChars("")), decryptString(toXoredChars("")), decryptString(toXoredChars("")),
            decryptString(toXoredChars("")),
            decryptString(toXoredChars("")), decryptString(toXoredChars("")),
            decryptString(toXoredChars("")), decryptString(toXoredChars("")),
            decryptString(toXoredChars("")),
            decryptString(toXoredChars("")), decryptString(toXoredChars("")),
            decryptString(toXoredChars("")),
            decryptString(toXoredChars("")),
            decryptString(toXoredChars("")),
            decryptString(toXoredChars("")),
            decryptString(toXoredChars("")),
            decryptString(toXoredChars("")),
            decryptString(toXoredChars("")),
            decryptString(toXoredChars("")),
            decryptString(toXoredChars("")),
            decryptString(toXoredChars("")),
            decryptString(toXoredChars("")), decryptString(toXoredChars("")),
            decryptString(toXoredChars("")), decryptString(toXoredChars("")), decryptString(toXoredChars("")), decryptString(toXoredChars("")),
            decryptString(toXoredChars("")), decryptString(toXoredChars("")), decryptString(toXoredChars("")),
            decryptString(toXoredChars("")), decryptString(toXoredChars("")),
            decryptString(toXoredChars("")),
            decryptString(toXoredChars("")),
            decryptString(toXoredChars("")), decryptString(toXoredChars("")),
            decryptString(toXoredChars("")),
            decryptString(toXoredChars("")), decryptString(toXoredChars("")),
            decryptString(toXoredChars("")), decryptString(toXoredChars(""))};

    /**
     * Supplied by the subclass and passed with every registry lookup, creation, uncorrelated mark
     * and overflow transaction.
     */
    protected abstract BusinessTransactionType getBusinessTransactionType();

    /**
     * Keys registry lookups and exclusion checks, and selects the servlet/ASP.NET excluded-class
     * check in isExcludedByRules.
     */
    protected abstract TransactionEntryPointType getEntryPointType();

    /**
     * Chains to the three-argument constructor, using the kernel singleton and a new
     * ServiceEndpointDetector as the endpoint factory.
     */
    public AbstractTransactionDiscovery(AgentContext agentContext) {
        this(agentContext, AgentKernel.getInstance());
    }

    public AbstractTransactionDiscovery(AgentContext agentContext, AgentKernel agentKernel) {
        this(agentContext, agentKernel, new ServiceEndpointDetector());
    }

    /**
     * Main constructor: a null context falls back to TransactionMonitorService4's singleton, and
     * the exit-call registry is looked up only if both the monitor and its business transaction
     * registry exist.
     */
    public AbstractTransactionDiscovery(AgentContext agentContext, AgentKernel agentKernel, ServiceEndpointFactory serviceEndpointFactory) {
        this.monitor = agentContext;
        this.kernel = agentKernel;
        if (this.monitor == null) {
            this.monitor = TransactionMonitorService4.getInstance();
        }
        if (this.monitor != null) {
            BusinessTransactionRegistry registry = this.monitor.getBusinessTransactionRegistry();
            if (registry != null) {
                this.exitCallRegistry = registry.getExitCallRegistry();
            }
        }
        this.serviceEndpointFactory = serviceEndpointFactory;
    }

    public ServiceEndpointFactory getServiceEndpointRegistry() {
        return this.serviceEndpointFactory;
    }

    /**
     * One tracker per discovery instance, handed out unchanged by the getter below.
     */
    private final ErrorStateTracker errorStateTracker = new ErrorStateTracker();

    public ErrorStateTracker getErrorStateTracker() {
        return this.errorStateTracker;
    }

    /**
     * The delegate is passed where a NamingContext is expected, so EntryPointDelegate must be a
     * NamingContext type; starting is exactly the non-strict discovery check.
     */
    public boolean startTransaction(TransactionContext3 executionContext, int interceptorId, EntryPointDelegate entryPointDelegate) {
        return shouldDiscover(executionContext, interceptorId, entryPointDelegate);
    }

    /**
     * Reads the current run context only after the start attempt, because checkTransaction is what
     * set it up. The forced flag is applied only when both the start succeeded and a context
     * exists.
     */
    public boolean forceStartTransaction(TransactionContext3 executionContext, int interceptorId, EntryPointDelegate entryPointDelegate) {
        boolean started = startTransaction(executionContext, interceptorId, entryPointDelegate);
        TransactionContext2 transaction = this.monitor.getCurrentRunContext();
        if (started && transaction != null) {
            transaction.setForced(true);
        }
        return started;
    }

    /**
     * Forwards every argument to the endpoint factory, adding this discovery and the subclass's
     * matcher so the factory can evaluate match points itself.
     */
    public ServiceEndpoint createServiceEndpoint(TransactionContext transactionContext, TransactionContext2 callerTransaction, Object invokedObject, String className, String methodName, Object[] paramValues, int interceptorId, AgentContext agentContext, EntryPointDelegate entryPointDelegate, TransactionContext3 executionContext) {
        return this.serviceEndpointFactory.createEndpoint(transactionContext, callerTransaction, invokedObject, className, methodName, paramValues, interceptorId, agentContext, entryPointDelegate, this, getMatchPointMatcher(), executionContext);
    }

    /**
     * Computes a name without registering anything. It returns null when the request already
     * carries an upstream identifier, when early exclusion rules match, or when the strict
     * custom-match lookup returns no result.
     */
    public String getTransactionName(TransactionContext3 executionContext, int interceptorId, NamingContext namingContext) {
        if (this.monitor.getTransactionContext().getIdentifier() != null) {
            return null;
        }
        if (TransactionMonitorService4.isEarlyExclusionEnabled() && isExcludedByRules(executionContext, namingContext.getMatchPointConfig())) {
            return null;
        }
        MatchResult matchResult = findCustomMatchStrict(executionContext, interceptorId, this.monitor, namingContext);
        if (null != matchResult) {
            return resolveCustomName(matchResult, executionContext, namingContext);
        }
        return null;
    }

    /**
     * Same path as shouldDiscover. strict=true only changes which registry creation method
     * createTransaction uses and what is passed to the overflow temporary transaction; custom
     * matching in checkTransaction stays non-strict either way.
     */
    public boolean shouldExclude(TransactionContext3 executionContext, int interceptorId, NamingContext namingContext) {
        return checkTransaction(executionContext, interceptorId, namingContext, true);
    }

    public boolean shouldDiscover(TransactionContext3 executionContext, int interceptorId, NamingContext namingContext) {
        return checkTransaction(executionContext, interceptorId, namingContext, false);
    }

    /**
     * Order matters: upstream correlation is tried first so continued requests skip local naming,
     * a flagged record stops further work, then exclusion, matching and creation run. The
     * agent-disabled check comes only after creation, so registry entries can be created even when
     * the start is skipped.
     */
    private boolean checkTransaction(TransactionContext3 executionContext, int interceptorId, NamingContext namingContext, boolean strict) {
        // Every loop in this class runs over all elements only while this flag is zero; otherwise
        // it stops after the first element.
        int controlFlag = AgentFlags.controlFlag;
        if (logger.isDebugEnabled()) {
            logger.debug(new StringBuilder(encodedStrings[5]).append(getEntryPointType()).append(encodedStrings[6]).append(executionContext).toString());
        }
        // Returns before the monitor is touched, so a null context never affects state.
        if (executionContext == null) {
            return false;
        }
        if (this.monitor.isCorrelationEnabled()) {
            // True here means an upstream transaction was continued (isIgnoredName and matchesRule
            // return true only after registering one), so local naming is skipped and the start is
            // reported as successful.
            if (isExcludedRequest(executionContext)) {
                if (logger.isDebugEnabled()) {
                    logger.debug(new StringBuilder(encodedStrings[3]).append(getEntryPointType()).append("").toString());
                }
                return true;
            }
            TransactionRecord record = this.monitor.getTransactionRecord();
            // A flagged record on the monitor stops both correlation and local discovery for this
            // request.
            if (record != null && record.isFlagged()) {
                if (logger.isDebugEnabled()) {
                    logger.debug(encodedStrings[4]);
                }
                return false;
            }
        }
        // With early exclusion off, the same rules are checked later in resolveDiscoveredName,
        // which covers only discovery-named transactions and not custom match points.
        if (TransactionMonitorService4.isEarlyExclusionEnabled() && isExcludedByRules(executionContext, namingContext.getMatchPointConfig())) {
            return false;
        }
        // The match result goes on unchecked; collectBusinessTransactions reads its definitions
        // directly.
        List<BusinessTransaction2> businessTransactions = collectBusinessTransactions(findCustomMatch(executionContext, interceptorId, this.monitor, namingContext), executionContext, namingContext, strict);
        // Covers both shapes of "nothing found": collectBusinessTransactions returns null rather
        // than an empty list when it creates nothing.
        if (businessTransactions == null || businessTransactions.isEmpty()) {
            return false;
        }
        if (logger.isDebugEnabled()) {
            logger.debug(new StringBuilder(encodedStrings[7]).append(CollectionUtils.format(businessTransactions)).append("").toString());
        }
        // Telling the monitor to skip keeps the request from being picked up again by another
        // entry point; the result is still false.
        if (this.monitor.isDisabled() || !this.monitor.getConfigurationChannel().isInitializedAndAgentEnabled()) {
            this.monitor.skipTransaction();
            return false;
        }
        // Only the first matched transaction becomes the monitor's business transaction; the
        // others can only add a capture request.
        this.monitor.setBusinessTransaction((BusinessTransaction2) businessTransactions.get(0));
        TransactionContext2 currentTransaction = this.monitor.getCurrentTransaction();
        if (currentTransaction == null) {
            return false;
        }
        // Any matched transaction that is marked for capture, or that requires capture, sets the
        // flag. For example, with matches [A, B] where only B is marked, A is the running
        // transaction and capture is still requested.
        for (BusinessTransaction2 businessTransaction : businessTransactions) {
            if (this.monitor.isMarkedForCapture(businessTransaction.getId()) || TransactionUtils.isCaptureRequired(businessTransaction)) {
                currentTransaction.setCaptureRequested(true);
            }
            if (controlFlag != 0) {
                break;
            }
        }
        return true;
    }

    /**
     * Subclass matcher used by exclude rules, custom match resolution and the endpoint factory.
     */
    protected abstract EntryPointHandler getMatchPointMatcher();

    /**
     * Picks one correlation source in priority order: a raw identifier string goes to
     * isIgnoredName, a CorrelationContext object goes to matchesRule, and otherwise the subclass
     * inspects the request itself.
     */
    private boolean isExcludedRequest(TransactionContext3 executionContext) {
        if (logger.isTraceEnabled()) {
            logger.trace(encodedStrings[74] + EnumUtil.toStringOrDefault(getBusinessTransactionType(), getBusinessTransactionType()));
        }
        TransactionContext context = this.monitor.getTransactionContext();
        String identifier = context.getIdentifier();
        if (identifier != null) {
            if (logger.isDebugEnabled()) {
                logger.debug(encodedStrings[72] + identifier + encodedStrings[71] + EnumUtil.toStringOrDefault(getBusinessTransactionType(), getBusinessTransactionType()));
            }
            return isIgnoredName(identifier);
        }
        CorrelationContext config = context.getConfig();
        if (config != null) {
            if (logger.isDebugEnabled()) {
                logger.debug(encodedStrings[73] + config.getRequestGuid() + encodedStrings[70] + context + "");
            }
            return matchesRule(config);
        }
        return matchesEntryPoint(executionContext);
    }

    /**
     * Subclass hook for correlation data carried on the request object itself, used only when the
     * TransactionContext has neither an identifier nor a config.
     */
    protected abstract boolean matchesEntryPoint(TransactionContext3 executionContext);

    /**
     * For servlet and ASP.NET entry points, it casts the discovery config to
     * AgentMatchPointDiscoveryConfig and the context to HttpRequestData; any other runtime types
     * would throw ClassCastException. Exclude rules are then tested in array order and the first
     * match wins.
     */
    private boolean isExcludedByRules(TransactionContext3 executionContext, TransactionMatchPointConfig config) {
        int controlFlag = AgentFlags.controlFlag;
        if (getEntryPointType() == TransactionEntryPointType.SERVLET || getEntryPointType() == TransactionEntryPointType.ASP_DOTNET) {
            Set excludedClasses = ((AgentMatchPointDiscoveryConfig) config.getDiscoveryConfig()).getExcludedClasses();
            if (excludedClasses != null && excludedClasses.size() > 0
                    && excludedClasses.contains(((HttpRequestData) executionContext).getTargetClassName())) {
                return true;
            }
        }
        // The array is indexed without a null check, so the discovery config must return an array,
        // possibly empty, where an empty array excludes nothing.
        ExcludeRule[] excludes = config.getDiscoveryConfig().getExcludes();
        int length = excludes.length;
        int index = 0;
        while (index < length) {
            ExcludeRule rule = excludes[index];
            // The final true is passed to the matcher for every exclude rule, unlike custom
            // matching, which passes its own strict flag.
            if (getMatchPointMatcher().matches(executionContext, rule.getMatchPointRule(), rule.getName(), true)) {
                if (logger.isDebugEnabled()) {
                    logger.debug(encodedStrings[80] + rule.getName());
                }
                return true;
            }
            index++;
            if (controlFlag != 0) {
                break;
            }
        }
        return false;
    }

    /**
     * Non-strict resolution over the custom match definitions, as used by checkTransaction.
     */
    protected MatchResult findCustomMatch(TransactionContext3 executionContext, int interceptorId, AgentContext agentContext, NamingContext namingContext) {
        return CustomMatchPointResolver.resolve(namingContext.getMatchPointConfig().getCustomMatchPointDefinitionsAsArrayList(), executionContext, getMatchPointMatcher(), interceptorId, agentContext, false);
    }

    /**
     * Strict variant, used only by getTransactionName.
     */
    protected MatchResult findCustomMatchStrict(TransactionContext3 executionContext, int interceptorId, AgentContext agentContext, NamingContext namingContext) {
        return CustomMatchPointResolver.resolve(namingContext.getMatchPointConfig().getCustomMatchPointDefinitionsAsArrayList(), executionContext, getMatchPointMatcher(), interceptorId, agentContext, true);
    }

    /**
     * Reads the three shapes a MatchResult can take. Null definitions mean no custom match, so
     * discovery naming is used if enabled. Empty definitions with names mean a name-only match, so
     * the first name the set yields is returned. Otherwise the first definition's name is returned
     * unless that name is excluded for its entry-point type.
     */
    private String resolveCustomName(MatchResult matchResult, TransactionContext3 executionContext, NamingContext namingContext) {
        Set definitions = matchResult.getDefinitions();
        if (definitions == null) {
            if (isDiscoveryEnabled(namingContext)) {
                return resolveDiscoveredName(executionContext, namingContext);
            }
            return null;
        } else if (definitions.size() == 0) {
            Set names = matchResult.getNames();
            if (names == null || names.size() <= 0) {
                return null;
            }
            return (String) names.iterator().next();
        } else {
            // "First" is whatever the set's iterator yields first, so with several definitions the
            // choice follows the set's iteration order.
            CustomMatchPointDefinition customMatchPointDefinition = (CustomMatchPointDefinition) definitions.iterator().next();
            String businessTransactionName = customMatchPointDefinition.getBusinessTransactionName();
            if (this.monitor.isBusinessTransactionExcluded(businessTransactionName, customMatchPointDefinition.getEntryPointType())) {
                return null;
            }
            return businessTransactionName;
        }
    }

    /**
     * A custom match creates a transaction for each matched definition and then each matched name.
     * With no custom match, discovery is used unless the record is already marked. Names that
     * createTransaction rejects are skipped, and the result is null, not empty, when nothing was
     * created.
     */
    private List<BusinessTransaction2> collectBusinessTransactions(MatchResult matchResult, TransactionContext3 executionContext, NamingContext namingContext, boolean strict) {
        int controlFlag = AgentFlags.controlFlag;
        List businessTransactions = null;
        if (matchResult.getDefinitions() != null) {
            for (CustomMatchPointDefinition definition : matchResult.getDefinitions()) {
                if (logger.isDebugEnabled()) {
                    logger.debug(encodedStrings[2] + definition.getBusinessTransactionName() + "");
                }
                // Passing a null naming config makes createTransaction take its
                // default-transaction branch and report the registration as having no naming
                // config.
                BusinessTransaction2 businessTransaction = createTransaction(definition.getBusinessTransactionName(), null, strict);
                if (businessTransaction != null) {
                    if (businessTransactions == null) {
                        businessTransactions = new ArrayList<>();
                    }
                    businessTransactions.add(businessTransaction);
                }
                if (controlFlag != 0) {
                    break;
                }
            }
            if (matchResult.getNames() != null) {
                Iterator iterator = matchResult.getNames().iterator();
                // Behaves as a plain loop over the names while the control flag is zero; otherwise
                // it handles only one name.
                do {
                    if (!iterator.hasNext()) {
                        break;
                    }
                    String name = (String) iterator.next();
                    if (logger.isDebugEnabled()) {
                        logger.debug(encodedStrings[2] + name + "");
                    }
                    BusinessTransaction2 businessTransaction = createTransaction(name, null, strict);
                    if (businessTransaction != null) {
                        if (businessTransactions == null) {
                            businessTransactions = new ArrayList<>();
                        }
                        businessTransactions.add(businessTransaction);
                    }
                } while (controlFlag == 0);
            }
        } else if (this.monitor.getTransactionRecord() == null || !this.monitor.getTransactionRecord().isMarked()) {
            if (!isDiscoveryEnabled(namingContext)) {
                if (logger.isTraceEnabled()) {
                    logger.trace(getEntryPointType() + encodedStrings[1]);
                }
                return businessTransactions;
            }
            if (logger.isTraceEnabled()) {
                logger.trace(encodedStrings[0]);
            }
            // Discovery path: the name comes from the naming scheme and the discovery naming
            // config is passed on, so createTransaction takes a non-default branch.
            BusinessTransaction2 businessTransaction = findOrCreateTransaction(executionContext, namingContext, strict);
            if (businessTransaction != null) {
                if (businessTransactions == null) {
                    businessTransactions = new ArrayList<>();
                }
                businessTransactions.add(businessTransaction);
            }
        }
        // Post-pass: each transaction that has no match definition inherits the one from the match
        // result.
        if (businessTransactions != null) {
            Iterator iterator = businessTransactions.iterator();
            do {
                if (!iterator.hasNext()) {
                    return businessTransactions;
                }
                BusinessTransaction2 businessTransaction = (BusinessTransaction2) iterator.next();
                if (businessTransaction.getMatchDefinition() == null && matchResult.getMatchDefinition() != null) {
                    CustomMatchPointDefinition definition = matchResult.getMatchDefinition();
                    // An agent-local definition is not attached; instead the transaction's match
                    // rule is cleared and the loop moves on to the next transaction.
                    if (definition.isLocalToAgent()) {
                        businessTransaction.getMatchCriteria().setMatchRule(null);
                        if (controlFlag == 0) {
                            continue;
                        }
                    }
                    businessTransaction.setMatchDefinition(definition);
                }
            } while (controlFlag == 0);
        }
        return businessTransactions;
    }

    /**
     * Read on every call from the naming context's discovery config, so a configuration change
     * takes effect on the next request.
     */
    protected boolean isDiscoveryEnabled(NamingContext namingContext) {
        return namingContext.getMatchPointConfig().getDiscoveryConfig().isEnabled();
    }

    public AgentContext getMonitor() {
        return this.monitor;
    }

    /**
     * Returns null when no discovery name is produced; otherwise it delegates to createTransaction
     * with the discovery naming config.
     */
    protected BusinessTransaction2 findOrCreateTransaction(TransactionContext3 executionContext, NamingContext namingContext, boolean strict) {
        BusinessTransaction2 businessTransaction = null;
        String discoveredName = resolveDiscoveredName(executionContext, namingContext);
        if (null != discoveredName) {
            businessTransaction = createTransaction(discoveredName, namingContext.getMatchPointConfig().getDiscoveryConfig().getNamingConfig(), strict);
        }
        return businessTransaction;
    }

    /**
     * This is the late exclusion check, active only when early exclusion is off, so the rules are
     * evaluated exactly once per request either way.
     */
    protected String resolveDiscoveredName(TransactionContext3 executionContext, NamingContext namingContext) {
        if (!(TransactionMonitorService4.isEarlyExclusionEnabled()) && isExcludedByRules(executionContext, namingContext.getMatchPointConfig())) {
            return null;
        }
        String name;
        if (isDiscoveryEnabled(namingContext)) {
            name = computeNamingSchemeName(executionContext, namingContext);
            if (logger.isDebugEnabled()) {
                logger.debug(new StringBuilder(encodedStrings[8]).append(name).toString());
            }
            // Names over 100 characters are cut to their first 99: a 150-character name becomes 99
            // characters, while a name of exactly 100 is kept whole.
            if (name != null && name.length() > 100) {
                name = name.substring(0, 99);
            }
            return name;
        }
        // Discovery disabled yields no name.
        name = null;
        return name;
    }

    /**
     * The config's naming scheme must be an AgentConfig at runtime; with no scheme configured the
     * result is null.
     */
    protected String computeNamingSchemeName(TransactionContext3 executionContext, NamingContext namingContext) {
        String name = null;
        MatchPointDiscoveryConfig discoveryConfig = namingContext.getMatchPointConfig().getDiscoveryConfig();
        AgentConfig agentConfig = (AgentConfig) discoveryConfig.getNamingScheme();
        if (agentConfig != null) {
            name = agentConfig.computeName(executionContext, discoveryConfig.getNamingSchemeProperties());
        }
        return name;
    }

    /**
     * Looks up the naming scheme by the config's scheme type in the delegate's map and returns
     * null when none is registered. Missing properties become an empty map, so computeName never
     * receives null.
     */
    public String resolveName(TransactionContext3 executionContext, DiscoveryNamingConfig discoveryNamingConfig, EntryPointDelegate entryPointDelegate) {
        String name = null;
        AgentConfig namingScheme = entryPointDelegate.getNamingSchemes().get(discoveryNamingConfig.getNamingSchemeType());
        if (namingScheme != null) {
            Map properties = discoveryNamingConfig.getProperties() != null ? NameValuePair.convertNameValuePairsToMap(discoveryNamingConfig.getProperties()) : null;
            if (properties == null) {
                properties = new HashMap();
            }
            name = namingScheme.computeName(executionContext, properties);
        }
        return name;
    }

    /**
     * A name already in the registry is returned first, before the exclusion and limit checks, so
     * those checks apply only to new names. New names are refused when excluded or when the limit
     * is reached, and otherwise go through one of three creation branches.
     */
    public BusinessTransaction2 createTransaction(String name, DiscoveryNamingConfig discoveryNamingConfig, boolean strict) {
        BusinessTransactionRegistry registry = this.monitor.getBusinessTransactionRegistry();
        BusinessTransaction2 businessTransaction = registry.find(name, getEntryPointType(), discoveryNamingConfig);
        if (businessTransaction != null) {
            return businessTransaction;
        }
        // True only for custom-match names, which always pass a null naming config; it is reported
        // with every registration outcome.
        boolean withoutNamingConfig;
        if (discoveryNamingConfig == null) {
            withoutNamingConfig = true;
        } else {
            withoutNamingConfig = false;
        }
        if (this.monitor.isBusinessTransactionExcluded(name, getEntryPointType())) {
            if (logger.isDebugEnabled()) {
                logger.debug(String.format(encodedStrings[60], new Object[]{name, getEntryPointType()}));
            }
            return null;
        }
        boolean limitReached;
        // The limit counts both active and registered transactions. For example, with a maximum of
        // 50, 10 active and 40 registered give 50 >= 50, so the new name is rejected.
        if (registry.getActiveCount() + registry.getTransactionCount() >= this.monitor.getMaxBusinessTransactions()) {
            limitReached = true;
        } else {
            limitReached = false;
        }
        // A locked discovery rejects new names exactly like a full registry.
        if (limitReached || this.monitor.isDiscoveryLocked()) {
            if (logger.isDebugEnabled()) {
                logger.debug(new StringBuilder(encodedStrings[62]).append(name).append("").toString());
                if (limitReached) {
                    logger.debug(new StringBuilder(encodedStrings[57]).append(TransactionMonitorService4.getInstance().businessTransactionLimit.get()).append(encodedStrings[59]).append(encodedStrings[61]).toString());
                    if (AgentFlags.controlFlag != 0) {
                        logger.debug(encodedStrings[58]);
                    }
                } else {
                    logger.debug(encodedStrings[58]);
                }
            }
            // Rejected names are reported to the listener and then routed to an overflow temporary
            // transaction; if none can be created, the request is skipped and null is returned.
            this.monitor.getDiscoveryListener().onRegistrationRejected(name, getEntryPointType(), withoutNamingConfig);
            BusinessTransaction2 overflowTransaction = this.monitor.getOverflowTransactions().createTemporaryTransaction(name, getBusinessTransactionType(), strict);
            if (overflowTransaction == null) {
                this.monitor.skipTransaction();
            }
            return overflowTransaction;
        }
        // Custom-match names get a default transaction.
        if (withoutNamingConfig) {
            businessTransaction = registry.createDefaultTransaction(name, getEntryPointType(), getBusinessTransactionType(), this.monitor.getOverflowTransactions(), TransactionMonitorService4.getComponentId());
            updateTransactionState(name, withoutNamingConfig);
        } else if (strict) {
            businessTransaction = registry.createTransactionWithMetrics(name, discoveryNamingConfig, getEntryPointType(), getBusinessTransactionType(), this.monitor.getOverflowTransactions(), TransactionMonitorService4.getComponentId());
            updateTransactionState(name, withoutNamingConfig);
        } else {
            // Non-strict discovery names use createTransactionIfAbsent. This branch takes the
            // overflow set from the service singleton rather than from the monitor.
            businessTransaction = registry.createTransactionIfAbsent(name, discoveryNamingConfig, getEntryPointType(), getBusinessTransactionType(), TransactionMonitorService4.getInstance().getOverflowTransactions(), TransactionMonitorService4.getComponentId());
            updateTransactionState(name, withoutNamingConfig);
        }
        return businessTransaction;
    }

    /**
     * Called after every creation branch but not for names already in the registry, so the
     * listener hears about each name only when it is newly registered.
     */
    private void updateTransactionState(String name, boolean withoutNamingConfig) {
        this.monitor.getDiscoveryListener().onRegistered(name, getEntryPointType(), withoutNamingConfig);
    }

    /**
     * Continues an upstream transaction from a structured CorrelationContext. It refuses when the
     * context is null, when the record is flagged, when correlation is disabled (also marking the
     * request uncorrelated), when the caller chain is over the limit, or when the agent is
     * disabled. Otherwise it builds, fills and registers a transaction and returns true.
     */
    public boolean matchesRule(CorrelationContext correlationContext) {
        if (correlationContext == null) {
            return false;
        }
        if (logger.isDebugEnabled()) {
            logger.debug(encodedStrings[31] + correlationContext);
        }
        if (this.monitor.getTransactionRecord() != null && this.monitor.getTransactionRecord().isFlagged()) {
            logger.debug(encodedStrings[49]);
            return false;
        } else if (correlationContext.isCorrelationDisabled()) {
            logger.debug(encodedStrings[12]);
            TransactionMonitorService4.getInstance().markUncorrelated(getEntryPointType(), getBusinessTransactionType());
            return false;
        } else {
            // The single source id becomes the only entry in the source list, while all five id
            // lists passed to createTransactionContext are empty.
            List sourceIds = new ArrayList(1);
            sourceIds.add(String.valueOf(correlationContext.getSourceId()));
            if (isExitCallListExcluded(correlationContext.getCallerChain())) {
                if (logger.isDebugEnabled()) {
                    logger.debug(encodedStrings[44] + CollectionUtils.format(correlationContext.getCallerChain()));
                }
                return false;
            } else if (this.monitor.isDisabled() || !this.monitor.getConfigurationChannel().isInitializedAndAgentEnabled()) {
                this.monitor.skipTransaction();
                return false;
            } else {
                TransactionContext2 transaction = this.monitor.createTransactionContext(AgentIdentity.emptyList(), AgentIdentity.emptyList(), AgentIdentity.emptyList(), AgentIdentity.emptyList(), AgentIdentity.emptyList(), sourceIds, getBusinessTransactionType(), getEntryPointType(), correlationContext.getCallerChain());
                if (transaction == null) {
                    return false;
                }
                // A sampled upstream request is forced locally, so it is recorded regardless of
                // local selection.
                if (correlationContext.isSampled()) {
                    transaction.setForced(true);
                }
                boolean flagged = correlationContext.isFlagged();
                transaction.setRequestGuid(correlationContext.getRequestGuid());
                // The correlation context object must also be a TransactionStats, or this cast
                // throws ClassCastException.
                TransactionStats sourceStats = (TransactionStats) correlationContext;
                TransactionStats targetStats = transaction.getTransactionStats();
                // Statistics are copied only when present, so the new transaction keeps its own
                // values for anything upstream left null.
                if (targetStats != null) {
                    AverageAsyncProcessingTimeCounter asyncProcessingTimeCounter = sourceStats.getCallStats();
                    if (asyncProcessingTimeCounter != null) {
                        targetStats.setCallStats(asyncProcessingTimeCounter);
                    }
                    ExitStats exitStats = sourceStats.getExitStats();
                    if (exitStats != null) {
                        targetStats.setExitStats(exitStats);
                    }
                }
                transaction.setUpstreamInfo(correlationContext.getComponentPath());
                transaction.setCallerName(correlationContext.getDisplayName());
                transaction.setFlagged(correlationContext.isFlagged());
                transaction.setDetail(correlationContext.getDetailString());
                this.monitor.registerTransaction(transaction);
                if (logger.isDebugEnabled()) {
                    logger.debug(new StringBuilder(encodedStrings[39]).append(ExitCallFormatter.format(correlationContext.getCallerChain())).toString());
                    logger.debug(new StringBuilder(encodedStrings[18]).append(correlationContext.getRequestGuid()).append("").toString());
                    logger.debug(new StringBuilder(encodedStrings[54]).append(flagged).append("").toString());
                }
                return true;
            }
        }
    }

    /**
     * A null or empty value gives the default. Boolean.parseBoolean returns true only for "true"
     * in any letter case, so a non-empty value such as "yes" gives false, not the default.
     */
    private static boolean parseBooleanOrDefault(String propertyName, String value, boolean defaultValue, Logger logger) {
        if (StringUtils.isEmpty(value)) {
            return defaultValue;
        }
        try {
            return Boolean.parseBoolean(value);
        } catch (Exception e) {
            logger.warn(encodedStrings[79] + propertyName + encodedStrings[78] + value);
            return defaultValue;
        }
    }

    /**
     * Continues an upstream transaction from a raw correlation header string. It checks
     * controller, account and application identity, then the caller chain, duplicates, blocked ids
     * and the chain limit, then creates and registers the transaction. It returns true only after
     * registering; a different application id only records cross-application data and returns
     * false.
     */
    public boolean isIgnoredName(String correlationHeader) {
        if (StringUtils.isEmpty(correlationHeader)) {
            return false;
        }
        if (logger.isDebugEnabled()) {
            logger.debug(encodedStrings[31] + correlationHeader);
        }
        if (this.monitor.getTransactionRecord() != null && this.monitor.getTransactionRecord().isFlagged()) {
            logger.debug(encodedStrings[49]);
            return false;
        }
        // All later values are looked up in this parsed header object using keys from
        // encodedStrings, so a header missing a key simply yields null for that value.
        CorrelationHeaders correlationHeaders = new CorrelationHeaders(correlationHeader);
        String disabledValue = correlationHeaders.getValue(encodedStrings[50]);
        if (parseBooleanOrDefault(encodedStrings[50], disabledValue, false, logger)) {
            logger.debug(encodedStrings[12]);
            TransactionMonitorService4.getInstance().markUncorrelated(getEntryPointType(), getBusinessTransactionType());
            return false;
        }
        String headerControllerGuid = correlationHeaders.getValue(encodedStrings[32]);
        String headerAccountGuid = correlationHeaders.getValue(encodedStrings[42]);
        String headerApplicationId = correlationHeaders.getValue(encodedStrings[20]);
        String applicationID = this.monitor.getConfigurationChannel().getApplicationID();
        String sourceHeader = correlationHeaders.getValue(encodedStrings[13]);
        // Source ids and the caller chain are parsed before the identity checks, because the
        // cross-application branch needs the chain.
        List sourceIds = splitToList(sourceHeader);
        List callerChain = parseExitCalls(correlationHeaders);
        boolean asyncCall = StringUtils.toBoolean(correlationHeaders.getValue(encodedStrings[22]), false);
        IConfigurationChannel channel = this.monitor.getConfigurationChannel();
        if (channel != null) {
            String controllerGUID = channel.getControllerGUID();
            // A mismatch counts only when both GUIDs are non-empty and differ; a missing value on
            // either side is accepted.
            if (headerControllerGuid != null && headerControllerGuid.length() > 0 && controllerGUID != null && controllerGUID.length() > 0
                    && !headerControllerGuid.equals(controllerGUID)) {
                String message = String.format(encodedStrings[34], new Object[]{channel.getControllerGUID(), headerControllerGuid});
                // Sends at most one warning event per distinct header GUID, while the debug log
                // line is written every time.
                reportControllerMismatch(headerControllerGuid, message);
                logger.debug(message);
                return false;
            }
            String accountGUID = channel.getAccountGUID();
            if (headerAccountGuid != null && headerAccountGuid.length() > 0 && accountGUID != null && accountGUID.length() > 0
                    && !headerAccountGuid.equals(accountGUID)) {
                String message = String.format(encodedStrings[55], new Object[]{channel.getAccountGUID(), headerAccountGuid});
                reportAccountMismatch(headerAccountGuid, message);
                logger.debug(message);
                return false;
            }
        }
        // If either application id is missing, an error is logged and correlation goes on as if
        // the application were the same; matching ids continue silently.
        if (headerApplicationId != null && applicationID != null) {
            if (!headerApplicationId.equals(applicationID)) {
                if (logger.isDebugEnabled()) {
                    logger.debug(encodedStrings[52] + applicationID + encodedStrings[26] + headerApplicationId + "");
                }
                // Cross-application data is recorded only when the account GUID header is present
                // and cross-app correlation is enabled; otherwise the mismatch just ends
                // correlation.
                if (headerAccountGuid != null && TransactionMonitorService4.isCrossAppCorrelationEnabled()) {
                    if (callerChain.size() > 0) {
                        // The last entry of the caller chain describes the hop into this
                        // application, so it supplies the breadcrumb and the exit-point type.
                        CallerChainEntry lastEntry = (CallerChainEntry) callerChain.get(callerChain.size() - 1);
                        String destination = lastEntry.getDestination();
                        String prefixedDestination = null;
                        if (destination.startsWith("")) {
                            prefixedDestination = destination.substring("".length());
                            destination = null;
                        }
                        recordCrossAppBreadCrumb(headerApplicationId, lastEntry, correlationHeaders, channel, asyncCall);
                        TransactionExitPointType exitPointType = lastEntry.getExitPointType();
                        // 1 for JMS, DOTNETMessaging and RABBITMQ exit points, 0 otherwise; only
                        // synchronous, non-messaging calls can reserve an exit-call id.
                        int messaging = exitPointType != TransactionExitPointType.JMS && exitPointType != TransactionExitPointType.DOTNETMessaging
                                && exitPointType != TransactionExitPointType.RABBITMQ ? 0 : 1;
                        if (!asyncCall && messaging == 0) {
                            String transactionIdValue = correlationHeaders.getValue(encodedStrings[9]);
                            if (transactionIdValue != null && (StringUtils.equals(destination, (CharSequence) encodedStrings[27])
                                    || !StringUtils.equalsIgnoreCase(prefixedDestination, applicationID))) {
                                // The transaction id header must be numeric here, or
                                // Long.parseLong throws NumberFormatException. The id is reserved
                                // only when it is not already pending and the registry accepts it.
                                ComponentKey key = new ComponentKey(Long.parseLong(transactionIdValue));
                                if (!this.exitCallRegistry.isPending(key) && this.exitCallRegistry.canRegister(key)) {
                                    logger.info(String.format(encodedStrings[14], new Object[]{destination, prefixedDestination, applicationID, key}));
                                    this.exitCallRegistry.setCounter(key.getValue());
                                    this.exitCallRegistry.addPendingId(key.getId());
                                }
                            }
                        }
                    }
                    // Even though no transaction is created, the request GUID, upstream info and
                    // flagged state are copied onto the current context for the cross-application
                    // case.
                    TransactionContext context = this.monitor.getTransactionContext();
                    String requestGuid = correlationHeaders.getValue(encodedStrings[29]);
                    if (requestGuid != null) {
                        context.setRequestGuid(requestGuid);
                        if (logger.isDebugEnabled()) {
                            logger.debug(String.format(encodedStrings[53], new Object[]{requestGuid, headerApplicationId}));
                        }
                    }
                    String upstreamInfo = correlationHeaders.getValue(encodedStrings[10]);
                    if (upstreamInfo != null) {
                        context.setUpstreamInfo(upstreamInfo);
                        if (logger.isDebugEnabled()) {
                            logger.debug(String.format(encodedStrings[56], new Object[]{upstreamInfo, headerApplicationId}));
                        }
                    }
                    String flaggedValue = correlationHeaders.getValue(encodedStrings[47]);
                    boolean flagged = parseBooleanOrDefault(encodedStrings[47], flaggedValue, false, logger);
                    context.setFlagged(flagged);
                    if (flagged && logger.isDebugEnabled()) {
                        logger.debug(encodedStrings[40]);
                    }
                }
                // A different application id always ends correlation here, whether or not the
                // cross-app data was recorded.
                return false;
            }
        } else {
            logger.error(encodedStrings[25] + correlationHeader + encodedStrings[23] + encodedStrings[17] + applicationID + encodedStrings[26] + headerApplicationId + "");
        }
        // Five id headers are split into lists and passed to createTransactionContext in this
        // fixed order, so they must line up with its parameter order.
        String idHeader1 = correlationHeaders.getValue(encodedStrings[45]);
        String idHeader2 = correlationHeaders.getValue(encodedStrings[51]);
        String idHeader3 = correlationHeaders.getValue(encodedStrings[48]);
        String idHeader4 = correlationHeaders.getValue(encodedStrings[21]);
        String idHeader5 = correlationHeaders.getValue(encodedStrings[36]);
        String forcedValue = correlationHeaders.getValue(encodedStrings[28]);
        String requestKey = correlationHeaders.getValue(encodedStrings[38]);
        List idList1 = splitToList(idHeader1);
        List idList2 = splitToList(idHeader2);
        List idList3 = splitToList(idHeader3);
        List idList4 = splitToList(idHeader4);
        List idList5 = splitToList(idHeader5);
        String exitCallName = correlationHeaders.getValue(encodedStrings[15]);
        int hasExitCallName = !StringUtils.isEmpty(exitCallName) ? 1 : 0;
        // With neither a caller chain nor an exit-call name there is nothing to link to, so the
        // request is marked uncorrelated.
        if (callerChain.size() == 0 && hasExitCallName == 0) {
            logger.info(encodedStrings[16] + correlationHeader + encodedStrings[43]);
            this.monitor.markUncorrelated(getEntryPointType(), getBusinessTransactionType());
            return false;
        }
        // Duplicates are checked before the chain is recorded, so a repeated request does not
        // record its chain twice.
        if (this.monitor.isDuplicateRequest(callerChain, requestKey)) {
            return false;
        }
        // Only synchronous calls without an explicit exit-call name record their caller chain with
        // the monitor.
        if (!asyncCall && hasExitCallName == 0) {
            this.monitor.recordCallerChain(callerChain);
        }
        if (isTransactionIdBlocked(correlationHeaders)) {
            if (logger.isDebugEnabled()) {
                logger.debug(encodedStrings[30] + CollectionUtils.format(callerChain));
            }
            this.monitor.markUncorrelated(getEntryPointType(), getBusinessTransactionType());
            return false;
        }
        // Checked before appendExitCallName, so the entry it may add is not counted against the
        // limit.
        if (isExitCallListExcluded(callerChain)) {
            if (logger.isDebugEnabled()) {
                logger.debug(encodedStrings[44] + CollectionUtils.format(callerChain));
            }
            return false;
        }
        if (hasExitCallName != 0) {
            appendExitCallName(callerChain, exitCallName);
        }
        // Same disabled and uninitialised gate as matchesRule; failing it skips the request at the
        // end.
        if (!this.monitor.isDisabled() && this.monitor.getConfigurationChannel().isInitializedAndAgentEnabled()) {
            TransactionContext2 transaction = this.monitor.createTransactionContext(idList1, idList2, idList3, idList4, idList5, sourceIds, getBusinessTransactionType(), getEntryPointType(), callerChain);
            if (transaction == null) {
                return false;
            }
            transaction.setAsync(asyncCall);
            // Unlike the flags parsed with parseBooleanOrDefault, forcing uses a case-sensitive
            // comparison with "true", so "TRUE" does not force the transaction.
            if (forcedValue != null && Boolean.TRUE.toString().equals(forcedValue)) {
                transaction.setForced(true);
            }
            String remoteFlagValue = correlationHeaders.getValue(encodedStrings[37]);
            if (remoteFlagValue != null) {
                transaction.setRemoteFlag(StringUtils.toBoolean(remoteFlagValue, false));
            }
            String requestGuid = correlationHeaders.getValue(encodedStrings[29]);
            String flaggedValue = correlationHeaders.getValue(encodedStrings[47]);
            boolean flagged = parseBooleanOrDefault(encodedStrings[47], flaggedValue, false, logger);
            String diagnosticsValue = correlationHeaders.getValue(encodedStrings[35]);
            boolean diagnostics = parseBooleanOrDefault(encodedStrings[35], diagnosticsValue, false, logger);
            String hotspotValue = correlationHeaders.getValue(encodedStrings[19]);
            boolean hotspot = parseBooleanOrDefault(encodedStrings[19], hotspotValue, false, logger);
            String callerName = correlationHeaders.getValue(encodedStrings[41]);
            if (callerName != null) {
                transaction.setCallerName(callerName);
            }
            transaction.setRequestGuid(requestGuid);
            transaction.setUpstreamInfo(correlationHeaders.getValue(encodedStrings[10]));
            transaction.setCorrelationHeader(correlationHeader);
            // The tracker records the transaction by request GUID only when the feature flag is
            // off.
            if (!isFeatureEnabled()) {
                TransactionMonitorService4.getTransactionTracker().track(transaction, requestGuid);
            }
            if (logger.isDebugEnabled()) {
                logger.debug(encodedStrings[33] + correlationHeaders.getValue(encodedStrings[41]));
            }
            if (flagged) {
                transaction.setFlagged(true);
            }
            // Diagnostics and hotspot requests from upstream are honoured only while diagnostics
            // are globally enabled.
            if (DiagnosticsState.enabled) {
                if (diagnostics) {
                    if (logger.isDebugEnabled()) {
                        logger.debug(encodedStrings[11] + ((Object) transaction).toString());
                    }
                    transaction.setDiagnosticsEnabled(true);
                }
                if (hotspot) {
                    if (logger.isDebugEnabled()) {
                        logger.debug(encodedStrings[24] + ((Object) transaction).toString());
                    }
                    transaction.setHotspotEnabled(true);
                }
            }
            this.monitor.registerTransaction(transaction);
            if (logger.isDebugEnabled()) {
                logger.debug(encodedStrings[46] + idHeader1 + "" + sourceHeader + "");
                logger.debug(encodedStrings[39] + ExitCallFormatter.format(callerChain));
                logger.debug(encodedStrings[18] + requestGuid + "");
                logger.debug(encodedStrings[54] + flagged + "");
            }
            return true;
        }
        this.monitor.skipTransaction();
        return false;
    }

    /**
     * The GUID is remembered before the event is sent, so a later mismatch with the same GUID
     * sends no event.
     */
    private void reportControllerMismatch(String guid, String message) {
        if (!reportedControllerGuids.contains(guid)) {
            CollectionUtils.add(reportedControllerGuids, guid);
            sendWarningEvent(message);
        }
    }

    private void reportAccountMismatch(String guid, String message) {
        if (!reportedAccountGuids.contains(guid)) {
            CollectionUtils.add(reportedAccountGuids, guid);
            sendWarningEvent(message);
        }
    }

    /**
     * Builds a WARN-severity agent event timestamped with Clock.now(), tags it with a fixed
     * subtype, and dispatches it through the monitor's kernel services and the configured event
     * bus.
     */
    private void sendWarningEvent(String message) {
        AgentEventData agentEventData = new AgentEventData(Clock.now(), NotificationSeverity.WARN, EventType.AGENT_EVENT, null, message);
        agentEventData.setSubType(encodedStrings[81]);
        EventBus eventBus = AgentConfiguration.getEventBus();
        new AgentEventDispatcher(agentEventData, (IKernelServices) this.monitor.getKernelServices(), eventBus).dispatch();
    }

    /**
     * A missing or empty transaction id never blocks; otherwise the monitor decides based on the
     * parsed long.
     */
    private boolean isTransactionIdBlocked(CorrelationHeaders correlationHeaders) {
        String transactionIdValue = correlationHeaders.getValue(encodedStrings[9]);
        if (StringUtils.isEmpty(transactionIdValue)) {
            return false;
        }
        return this.monitor.isTransactionBlocked(StringUtils.parseLong(transactionIdValue));
    }

    /**
     * Attaches the exit-call name to the chain. An empty chain gets a new entry built from this
     * component's id and the name, an unnamed last entry takes the name, and a last entry that
     * already has a name gets a new entry appended after it.
     */
    private void appendExitCallName(List<CallerChainEntry> callerChain, String exitCallName) {
        int controlFlag = AgentFlags.controlFlag;
        if (!StringUtils.isEmpty(exitCallName)) {
            List entries = callerChain;
            if (entries.isEmpty()) {
                entries.add(new CallerChainEntry(TransactionMonitorService4.getComponentIdString(), exitCallName, (String) null, (TransactionExitPointType) null));
                if (controlFlag == 0) {
                    return;
                }
            }
            CallerChainEntry callerChainEntry = (CallerChainEntry) entries.get(entries.size() - 1);
            if (!callerChainEntry.hasName()) {
                callerChainEntry.setName(exitCallName);
                if (controlFlag == 0) {
                    return;
                }
            }
            entries.add(new CallerChainEntry(TransactionMonitorService4.getComponentIdString(), exitCallName, (String) null, (TransactionExitPointType) null));
        }
    }

    /**
     * Delegates to the correlator's chain-length limit; isIgnoredName and matchesRule both refuse
     * correlation when it reports true.
     */
    protected boolean isExitCallListExcluded(List<CallerChainEntry> callerChain) {
        return ExitCallCorrelator.isOverLimit(callerChain);
    }

    /**
     * Builds caller-chain entries from parallel header lists, matched up by position. The
     * component-id and destination counts must be equal, or an empty chain is returned with a
     * warning. Exit-point types, and display names when present, are indexed by the same position.
     */
    protected List<CallerChainEntry> parseExitCalls(CorrelationHeaders correlationHeaders) {
        int controlFlag = AgentFlags.controlFlag;
        List entries = new ArrayListFactory();
        List componentIds = splitToList(correlationHeaders.getValue(encodedStrings[63]));
        List exitPointTypes = splitToList(correlationHeaders.getValue(encodedStrings[68]));
        List displayNames = splitToList(correlationHeaders.getValue(encodedStrings[69]));
        List destinations = splitToList(correlationHeaders.getValue(encodedStrings[65]));
        Map exitCallNames = null;
        boolean featureEnabled = isFeatureEnabled();
        // The index-to-name map is parsed only when either the feature flag or the kernel's
        // exit-call mapping is on; otherwise entries get no name.
        if (featureEnabled || this.kernel.isExitCallMappingEnabled()) {
            exitCallNames = parseIndexedMap(correlationHeaders.getValue(encodedStrings[66]));
        }
        if (componentIds.size() != destinations.size()) {
            logger.warn(encodedStrings[64] + StringUtils.join(componentIds) + encodedStrings[67] + StringUtils.join(destinations));
            return entries;
        }
        int index = 0;
        while (index < componentIds.size()) {
            TransactionExitPointType transactionExitPointType = (TransactionExitPointType) EnumUtil.parse(TransactionExitPointType.class, (String) exitPointTypes.get(index));
            String componentId = (String) componentIds.get(index);
            String destination = (String) destinations.get(index);
            String displayName;
            // With no display names in the header, the display name falls back to the enum text of
            // the parsed exit-point type.
            if (displayNames.isEmpty()) {
                displayName = EnumUtil.toStringOrDefault(transactionExitPointType, transactionExitPointType);
                if (controlFlag != 0) {
                    displayName = (String) displayNames.get(index);
                }
            } else {
                displayName = (String) displayNames.get(index);
            }
            CallerChainEntry callerChainEntry = new CallerChainEntry(componentId, destination, transactionExitPointType, displayName);
            if ((this.kernel.isExitCallMappingEnabled() || featureEnabled) && exitCallNames != null) {
                // Map keys start at 1: entry 0 takes the name at key 1, entry 2 the name at key 3,
                // and an index with no key gets a null name.
                callerChainEntry.setName((String) exitCallNames.get(Integer.valueOf(index + 1)));
            }
            entries.add(callerChainEntry);
            index++;
            if (controlFlag != 0) {
                break;
            }
        }
        // For an asynchronous call, an extra entry is appended that points from the last
        // destination back to this component, with the last exit-point type. This step needs at
        // least one exit-point type and destination.
        if (StringUtils.toBoolean(correlationHeaders.getValue(encodedStrings[22]), false)) {
            String lastExitPointType = (String) exitPointTypes.get(exitPointTypes.size() - 1);
            TransactionExitPointType transactionExitPointType = (TransactionExitPointType) EnumUtil.parse(TransactionExitPointType.class, lastExitPointType);
            String displayName;
            if (displayNames.isEmpty()) {
                displayName = lastExitPointType;
                if (controlFlag != 0) {
                    displayName = (String) displayNames.get(displayNames.size() - 1);
                }
            } else {
                displayName = (String) displayNames.get(displayNames.size() - 1);
            }
            String lastDestination = (String) destinations.get(destinations.size() - 1);
            entries.add(new CallerChainEntry(lastDestination, TransactionMonitorService4.getComponentIdString(), transactionExitPointType, displayName));
        }
        return entries;
    }

    /**
     * Reads a static flag on the monitor service, so every discovery instance sees the same value.
     */
    public boolean isFeatureEnabled() {
        return TransactionMonitorService4.featureEnabled;
    }

    /**
     * Callers call size() or isEmpty() directly on the result, including for headers that were
     * absent.
     */
    protected static List<String> splitToList(String value) {
        return StringUtils.splitToList(value);
    }

    /**
     * Parses the exit-call name header into a map keyed by 1-based caller-chain position, as read
     * in parseExitCalls.
     */
    private Map<Integer, String> parseIndexedMap(String value) {
        return MapSerializer.deserialize(value);
    }

    /**
     * Registers the record with the monitor's business transaction registry; removeListener undoes
     * this.
     */
    public void addListener(EntryPointRecord entryPointRecord) {
        this.monitor.getBusinessTransactionRegistry().addEntryPoint(entryPointRecord);
    }

    public void removeListener(EntryPointRecord entryPointRecord) {
        this.monitor.getBusinessTransactionRegistry().removeEntryPoint(entryPointRecord);
    }

    /**
     * Records at most one cross-application breadcrumb per request, on the singleton's current
     * context and not on this instance's monitor. It records only when the controller version
     * qualifies and both caller ids and a non-empty source header are present. A call counts as
     * asynchronous for messaging exit points, or when an asynchronous call's last destination has
     * the marker prefix and suffix.
     */
    public static void recordCrossAppBreadCrumb(String applicationId, CallerChainEntry callerChainEntry, CorrelationHeaders correlationHeaders, IConfigurationChannel channel, boolean asyncCall) {
        int controlFlag = AgentFlags.controlFlag;
        TransactionContext context = TransactionMonitorService4.getInstance().getTransactionContext();
        if (context.getBreadCrumb() == null) {
            Version controllerVersion = channel.getControllerVersion();
            TransactionExitPointType exitPointType = callerChainEntry.getExitPointType();
            List destinations = splitToList(correlationHeaders.getValue(encodedStrings[65]));
            if (destinations.size() > 0) {
                String lastName = (String) destinations.get(destinations.size() - 1);
                int async = asyncCall && lastName.startsWith(encodedStrings[27]) && lastName.endsWith(encodedStrings[76]) || exitPointType == TransactionExitPointType.JMS
                        || exitPointType == TransactionExitPointType.DOTNETMessaging || exitPointType == TransactionExitPointType.RABBITMQ
                        ? 1 : 0;
                // For example, a controller at 4.0.5 gets breadcrumbs for asynchronous calls
                // (4.0.5 is at least 4.0.3) but not for synchronous ones (it is below 4.1.0); a
                // null version records nothing.
                if (controllerVersion != null && (controllerVersion.isAtLeast(minVersion410) || async != 0 && controllerVersion.isAtLeast(minVersion403))) {
                    List callerIds = splitToList(correlationHeaders.getValue(encodedStrings[63]));
                    if (callerIds.size() > 0) {
                        String lastCallerId = (String) callerIds.get(callerIds.size() - 1);
                        String sourceHeader = correlationHeaders.getValue(encodedStrings[13]);
                        if (sourceHeader != null && !sourceHeader.equals("")) {
                            CrossAppBreadCrumb.CallType callType = async != 0 ? CrossAppBreadCrumb.CallType.ASYNC
                                    : CrossAppBreadCrumb.CallType.SYNC;
                            String target;
                            // A destination carrying the marker prefix and suffix is used as the
                            // target itself; otherwise the transaction id header becomes the
                            // target.
                            if (lastName.startsWith(encodedStrings[27]) && lastName.endsWith(encodedStrings[76])) {
                                target = lastName;
                                if (controlFlag != 0) {
                                    target = correlationHeaders.getValue(encodedStrings[9]);
                                }
                            } else {
                                target = correlationHeaders.getValue(encodedStrings[9]);
                            }
                            CrossAppBreadCrumb crossAppBreadCrumb = new CrossAppBreadCrumb(applicationId, target, exitPointType, callerChainEntry.getDisplayName(), lastCallerId, sourceHeader, channel.getComponentIDString(), callType);
                            context.setBreadCrumb(crossAppBreadCrumb);
                            if (logger.isDebugEnabled()) {
                                logger.debug(String.format(encodedStrings[75], new Object[]{crossAppBreadCrumb}));
                            }
                            if (controlFlag == 0) {
                                return;
                            }
                        }
                        // Reached when caller ids exist but the source header is missing or empty,
                        // so no breadcrumb is set.
                        logger.warn(encodedStrings[77]);
                    }
                }
            }
        }
    }

    /**
     * Works on a fresh array from toCharArray. Only a one-character input is changed here, with
     * its character XORed with 113 before decryptString applies its position-0 key; longer inputs
     * pass through unchanged.
     */
    private static char[] toXoredChars(String str) {
        char[] toCharArray = str.toCharArray();
        if (toCharArray.length == 1) {
            toCharArray[0] = (char) (toCharArray[0] ^ 113);
        }
        return toCharArray;
    }

    // XOR each character with a key chosen by its position modulo 5
    private static String decryptString(char[] cArr) {
        // Overwrites the given array in place, which is safe because toXoredChars always hands
        // over a new array. The five keys repeat every five characters, so characters 0, 5 and 10
        // all use 22.
        int length = cArr.length;
        char[] cArr3 = cArr;
        for (int i2 = 0; length > i2; i2++) {
            char current = cArr3[i2];
            int key;
            switch (i2 % 5) {
                case 0:
                    key = 22;
                    break;
                case 1:
                    key = 6;
                    break;
                case 2:
                    key = 21;
                    break;
                case 3:
                    key = 60;
                    break;
                default:
                    key = 113;
                    break;
            }
            cArr3[i2] = (char) (current ^ key);
        }
        // Interning returns the pooled instance, so entries with equal text share one String
        // object.
        return new String(cArr3).intern();
    }

}
