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
    static final Version minVersion410 = new Version(4, 1, 0);
    private static final Version minVersion403 = new Version(4, 0, 3);
    private static final Collection<String> reportedControllerGuids = CollectionUtils.synchronizedCollection(new HashSet<String>());
    private static final Collection<String> reportedStrings = CollectionUtils.synchronizedCollection(new HashSet<String>());
    private static final Collection<String> reportedAccountGuids = CollectionUtils.synchronizedCollection(new HashSet<String>());
    private final AgentKernel kernel;
    private AgentContext monitor;
    private ExitCallRegistry exitCallRegistry;
    private final ServiceEndpointFactory serviceEndpointFactory;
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

    protected abstract BusinessTransactionType getBusinessTransactionType();

    protected abstract TransactionEntryPointType getEntryPointType();

    public AbstractTransactionDiscovery(AgentContext agentContext) {
        this(agentContext, AgentKernel.getInstance());
    }

    public AbstractTransactionDiscovery(AgentContext agentContext, AgentKernel agentKernel) {
        this(agentContext, agentKernel, new ServiceEndpointDetector());
    }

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

    private final ErrorStateTracker errorStateTracker = new ErrorStateTracker();

    public ErrorStateTracker getErrorStateTracker() {
        return this.errorStateTracker;
    }

    public boolean startTransaction(TransactionContext3 transactionContext3, int i, EntryPointDelegate entryPointDelegate) {
        return shouldDiscover(transactionContext3, i, entryPointDelegate);
    }

    public boolean forceStartTransaction(TransactionContext3 transactionContext3, int i, EntryPointDelegate entryPointDelegate) {
        boolean started = startTransaction(transactionContext3, i, entryPointDelegate);
        TransactionContext2 transaction = this.monitor.getCurrentRunContext();
        if (started && transaction != null) {
            transaction.setForced(true);
        }
        return started;
    }

    public ServiceEndpoint createServiceEndpoint(TransactionContext transactionContext, TransactionContext2 transactionContext2, Object obj, String str, String str2, Object[] objArr, int i, AgentContext agentContext, EntryPointDelegate entryPointDelegate, TransactionContext3 transactionContext3) {
        return this.serviceEndpointFactory.createEndpoint(transactionContext, transactionContext2, obj, str, str2, objArr, i, agentContext, entryPointDelegate, this, getMatchPointMatcher(), transactionContext3);
    }

    public String getTransactionName(TransactionContext3 transactionContext3, int i, NamingContext namingContext) {
        if (this.monitor.getTransactionContext().getIdentifier() != null) {
            return null;
        }
        if (TransactionMonitorService4.isEarlyExclusionEnabled() && isExcludedByRules(transactionContext3, namingContext.getMatchPointConfig())) {
            return null;
        }
        MatchResult matchResult = findCustomMatchStrict(transactionContext3, i, this.monitor, namingContext);
        if (null != matchResult) {
            return resolveCustomName(matchResult, transactionContext3, namingContext);
        }
        return null;
    }

    public boolean shouldExclude(TransactionContext3 transactionContext3, int i, NamingContext namingContext) {
        return checkTransaction(transactionContext3, i, namingContext, true);
    }

    public boolean shouldDiscover(TransactionContext3 transactionContext3, int i, NamingContext namingContext) {
        return checkTransaction(transactionContext3, i, namingContext, false);
    }

    private boolean checkTransaction(TransactionContext3 transactionContext3, int i, NamingContext namingContext, boolean strict) {
        int controlFlag = AgentFlags.controlFlag;
        if (logger.isDebugEnabled()) {
            logger.debug(new StringBuilder(encodedStrings[5]).append(getEntryPointType()).append(encodedStrings[6]).append(transactionContext3).toString());
        }
        if (transactionContext3 == null) {
            return false;
        }
        if (this.monitor.isCorrelationEnabled()) {
            if (isExcludedRequest(transactionContext3)) {
                if (logger.isDebugEnabled()) {
                    logger.debug(new StringBuilder(encodedStrings[3]).append(getEntryPointType()).append("").toString());
                }
                return true;
            }
            TransactionRecord record = this.monitor.getTransactionRecord();
            if (record != null && record.isFlagged()) {
                if (logger.isDebugEnabled()) {
                    logger.debug(encodedStrings[4]);
                }
                return false;
            }
        }
        if (TransactionMonitorService4.isEarlyExclusionEnabled() && isExcludedByRules(transactionContext3, namingContext.getMatchPointConfig())) {
            return false;
        }
        List<BusinessTransaction2> collectBusinessTransactions = collectBusinessTransactions(findCustomMatch(transactionContext3, i, this.monitor, namingContext), transactionContext3, namingContext, strict);
        if (collectBusinessTransactions == null || collectBusinessTransactions.isEmpty()) {
            return false;
        }
        if (logger.isDebugEnabled()) {
            logger.debug(new StringBuilder(encodedStrings[7]).append(CollectionUtils.format(collectBusinessTransactions)).append("").toString());
        }
        if (this.monitor.isDisabled() || !this.monitor.getConfigurationChannel().isInitializedAndAgentEnabled()) {
            this.monitor.skipTransaction();
            return false;
        }
        this.monitor.setBusinessTransaction((BusinessTransaction2) collectBusinessTransactions.get(0));
        TransactionContext2 currentTransaction = this.monitor.getCurrentTransaction();
        if (currentTransaction == null) {
            return false;
        }
        for (BusinessTransaction2 businessTransaction : collectBusinessTransactions) {
            if (this.monitor.isMarkedForCapture(businessTransaction.getId()) || TransactionUtils.isCaptureRequired(businessTransaction)) {
                currentTransaction.setCaptureRequested(true);
            }
            if (controlFlag != 0) {
                break;
            }
        }
        return true;
    }

    protected abstract EntryPointHandler getMatchPointMatcher();

    private boolean isExcludedRequest(TransactionContext3 transactionContext3) {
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
        return matchesEntryPoint(transactionContext3);
    }

    protected abstract boolean matchesEntryPoint(TransactionContext3 transactionContext3);

    private boolean isExcludedByRules(TransactionContext3 transactionContext3, TransactionMatchPointConfig config) {
        int controlFlag = AgentFlags.controlFlag;
        if (getEntryPointType() == TransactionEntryPointType.SERVLET || getEntryPointType() == TransactionEntryPointType.ASP_DOTNET) {
            Set excludedClasses = ((AgentMatchPointDiscoveryConfig) config.getDiscoveryConfig()).getExcludedClasses();
            if (excludedClasses != null && excludedClasses.size() > 0
                    && excludedClasses.contains(((HttpRequestData) transactionContext3).getTargetClassName())) {
                return true;
            }
        }
        ExcludeRule[] excludes = config.getDiscoveryConfig().getExcludes();
        int length = excludes.length;
        int index = 0;
        while (index < length) {
            ExcludeRule rule = excludes[index];
            if (getMatchPointMatcher().matches(transactionContext3, rule.getMatchPointRule(), rule.getName(), true)) {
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

    protected MatchResult findCustomMatch(TransactionContext3 transactionContext3, int i, AgentContext agentContext, NamingContext namingContext) {
        return CustomMatchPointResolver.resolve(namingContext.getMatchPointConfig().getCustomMatchPointDefinitionsAsArrayList(), transactionContext3, getMatchPointMatcher(), i, agentContext, false);
    }

    protected MatchResult findCustomMatchStrict(TransactionContext3 transactionContext3, int i, AgentContext agentContext, NamingContext namingContext) {
        return CustomMatchPointResolver.resolve(namingContext.getMatchPointConfig().getCustomMatchPointDefinitionsAsArrayList(), transactionContext3, getMatchPointMatcher(), i, agentContext, true);
    }

    private String resolveCustomName(MatchResult matchResult, TransactionContext3 transactionContext3, NamingContext namingContext) {
        Set definitions = matchResult.getDefinitions();
        if (definitions == null) {
            if (isDiscoveryEnabled(namingContext)) {
                return resolveDiscoveredName(transactionContext3, namingContext);
            }
            return null;
        } else if (definitions.size() == 0) {
            Set names = matchResult.getNames();
            if (names == null || names.size() <= 0) {
                return null;
            }
            return (String) names.iterator().next();
        } else {
            CustomMatchPointDefinition customMatchPointDefinition = (CustomMatchPointDefinition) definitions.iterator().next();
            String businessTransactionName = customMatchPointDefinition.getBusinessTransactionName();
            if (this.monitor.isBusinessTransactionExcluded(businessTransactionName, customMatchPointDefinition.getEntryPointType())) {
                return null;
            }
            return businessTransactionName;
        }
    }

    private List<BusinessTransaction2> collectBusinessTransactions(MatchResult matchResult, TransactionContext3 transactionContext3, NamingContext namingContext, boolean strict) {
        int controlFlag = AgentFlags.controlFlag;
        List list = null;
        if (matchResult.getDefinitions() != null) {
            for (CustomMatchPointDefinition definition : matchResult.getDefinitions()) {
                if (logger.isDebugEnabled()) {
                    logger.debug(encodedStrings[2] + definition.getBusinessTransactionName() + "");
                }
                BusinessTransaction2 businessTransaction = createTransaction(definition.getBusinessTransactionName(), null, strict);
                if (businessTransaction != null) {
                    if (list == null) {
                        list = new ArrayList<>();
                    }
                    list.add(businessTransaction);
                }
                if (controlFlag != 0) {
                    break;
                }
            }
            if (matchResult.getNames() != null) {
                Iterator iterator = matchResult.getNames().iterator();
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
                        if (list == null) {
                            list = new ArrayList<>();
                        }
                        list.add(businessTransaction);
                    }
                } while (controlFlag == 0);
            }
        } else if (this.monitor.getTransactionRecord() == null || !this.monitor.getTransactionRecord().isMarked()) {
            if (!isDiscoveryEnabled(namingContext)) {
                if (logger.isTraceEnabled()) {
                    logger.trace(getEntryPointType() + encodedStrings[1]);
                }
                return list;
            }
            if (logger.isTraceEnabled()) {
                logger.trace(encodedStrings[0]);
            }
            BusinessTransaction2 businessTransaction = findOrCreateTransaction(transactionContext3, namingContext, strict);
            if (businessTransaction != null) {
                if (list == null) {
                    list = new ArrayList<>();
                }
                list.add(businessTransaction);
            }
        }
        if (list != null) {
            Iterator iterator = list.iterator();
            do {
                if (!iterator.hasNext()) {
                    return list;
                }
                BusinessTransaction2 businessTransaction = (BusinessTransaction2) iterator.next();
                if (businessTransaction.getMatchDefinition() == null && matchResult.getMatchDefinition() != null) {
                    CustomMatchPointDefinition definition = matchResult.getMatchDefinition();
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
        return list;
    }

    protected boolean isDiscoveryEnabled(NamingContext namingContext) {
        return namingContext.getMatchPointConfig().getDiscoveryConfig().isEnabled();
    }

    public AgentContext getMonitor() {
        return this.monitor;
    }

    protected BusinessTransaction2 findOrCreateTransaction(TransactionContext3 transactionContext3, NamingContext namingContext, boolean strict) {
        BusinessTransaction2 businessTransaction2 = null;
        String resolveDiscoveredName = resolveDiscoveredName(transactionContext3, namingContext);
        if (null != resolveDiscoveredName) {
            businessTransaction2 = createTransaction(resolveDiscoveredName, namingContext.getMatchPointConfig().getDiscoveryConfig().getNamingConfig(), strict);
        }
        return businessTransaction2;
    }

    protected String resolveDiscoveredName(TransactionContext3 transactionContext3, NamingContext namingContext) {
        if (!(TransactionMonitorService4.isEarlyExclusionEnabled()) && isExcludedByRules(transactionContext3, namingContext.getMatchPointConfig())) {
            return null;
        }
        String computeNamingSchemeName;
        if (isDiscoveryEnabled(namingContext)) {
            computeNamingSchemeName = computeNamingSchemeName(transactionContext3, namingContext);
            if (logger.isDebugEnabled()) {
                logger.debug(new StringBuilder(encodedStrings[8]).append(computeNamingSchemeName).toString());
            }
            if (computeNamingSchemeName != null && computeNamingSchemeName.length() > 100) {
                computeNamingSchemeName = computeNamingSchemeName.substring(0, 99);
            }
            return computeNamingSchemeName;
        }
        computeNamingSchemeName = null;
        return computeNamingSchemeName;
    }

    protected String computeNamingSchemeName(TransactionContext3 transactionContext3, NamingContext namingContext) {
        String str = null;
        MatchPointDiscoveryConfig discoveryConfig = namingContext.getMatchPointConfig().getDiscoveryConfig();
        AgentConfig agentConfig = (AgentConfig) discoveryConfig.getNamingScheme();
        if (agentConfig != null) {
            str = agentConfig.computeName(transactionContext3, discoveryConfig.getNamingSchemeProperties());
        }
        return str;
    }

    public String resolveName(TransactionContext3 transactionContext3, DiscoveryNamingConfig discoveryNamingConfig, EntryPointDelegate entryPointDelegate) {
        String str = null;
        AgentConfig namingScheme = entryPointDelegate.getNamingSchemes().get(discoveryNamingConfig.getNamingSchemeType());
        if (namingScheme != null) {
            Map convertNameValuePairsToMap = discoveryNamingConfig.getProperties() != null ? NameValuePair.convertNameValuePairsToMap(discoveryNamingConfig.getProperties()) : null;
            if (convertNameValuePairsToMap == null) {
                convertNameValuePairsToMap = new HashMap();
            }
            str = namingScheme.computeName(transactionContext3, convertNameValuePairsToMap);
        }
        return str;
    }

    public BusinessTransaction2 createTransaction(String str, DiscoveryNamingConfig discoveryNamingConfig, boolean strict) {
        BusinessTransactionRegistry registry = this.monitor.getBusinessTransactionRegistry();
        BusinessTransaction2 businessTransaction = registry.find(str, getEntryPointType(), discoveryNamingConfig);
        if (businessTransaction != null) {
            return businessTransaction;
        }
        boolean withoutNamingConfig;
        if (discoveryNamingConfig == null) {
            withoutNamingConfig = true;
        } else {
            withoutNamingConfig = false;
        }
        if (this.monitor.isBusinessTransactionExcluded(str, getEntryPointType())) {
            if (logger.isDebugEnabled()) {
                logger.debug(String.format(encodedStrings[60], new Object[]{str, getEntryPointType()}));
            }
            return null;
        }
        boolean limitReached;
        if (registry.getActiveCount() + registry.getTransactionCount() >= this.monitor.getMaxBusinessTransactions()) {
            limitReached = true;
        } else {
            limitReached = false;
        }
        if (limitReached || this.monitor.isDiscoveryLocked()) {
            if (logger.isDebugEnabled()) {
                logger.debug(new StringBuilder(encodedStrings[62]).append(str).append("").toString());
                if (limitReached) {
                    logger.debug(new StringBuilder(encodedStrings[57]).append(TransactionMonitorService4.getInstance().businessTransactionLimit.get()).append(encodedStrings[59]).append(encodedStrings[61]).toString());
                    if (AgentFlags.controlFlag != 0) {
                        logger.debug(encodedStrings[58]);
                    }
                } else {
                    logger.debug(encodedStrings[58]);
                }
            }
            this.monitor.getDiscoveryListener().onRegistrationRejected(str, getEntryPointType(), withoutNamingConfig);
            BusinessTransaction2 overflowTransaction = this.monitor.getOverflowTransactions().createTemporaryTransaction(str, getBusinessTransactionType(), strict);
            if (overflowTransaction == null) {
                this.monitor.skipTransaction();
            }
            return overflowTransaction;
        }
        if (withoutNamingConfig) {
            businessTransaction = registry.createDefaultTransaction(str, getEntryPointType(), getBusinessTransactionType(), this.monitor.getOverflowTransactions(), TransactionMonitorService4.getComponentId());
            updateTransactionState(str, withoutNamingConfig);
        } else if (strict) {
            businessTransaction = registry.createTransactionWithMetrics(str, discoveryNamingConfig, getEntryPointType(), getBusinessTransactionType(), this.monitor.getOverflowTransactions(), TransactionMonitorService4.getComponentId());
            updateTransactionState(str, withoutNamingConfig);
        } else {
            businessTransaction = registry.createTransactionIfAbsent(str, discoveryNamingConfig, getEntryPointType(), getBusinessTransactionType(), TransactionMonitorService4.getInstance().getOverflowTransactions(), TransactionMonitorService4.getComponentId());
            updateTransactionState(str, withoutNamingConfig);
        }
        return businessTransaction;
    }

    private void updateTransactionState(String str, boolean z) {
        this.monitor.getDiscoveryListener().onRegistered(str, getEntryPointType(), z);
    }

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
            List arrayList = new ArrayList(1);
            arrayList.add(String.valueOf(correlationContext.getSourceId()));
            if (isExitCallListExcluded(correlationContext.getCallerChain())) {
                if (logger.isDebugEnabled()) {
                    logger.debug(encodedStrings[44] + CollectionUtils.format(correlationContext.getCallerChain()));
                }
                return false;
            } else if (this.monitor.isDisabled() || !this.monitor.getConfigurationChannel().isInitializedAndAgentEnabled()) {
                this.monitor.skipTransaction();
                return false;
            } else {
                TransactionContext2 transaction = this.monitor.createTransactionContext(AgentIdentity.emptyList(), AgentIdentity.emptyList(), AgentIdentity.emptyList(), AgentIdentity.emptyList(), AgentIdentity.emptyList(), arrayList, getBusinessTransactionType(), getEntryPointType(), correlationContext.getCallerChain());
                if (transaction == null) {
                    return false;
                }
                if (correlationContext.isSampled()) {
                    transaction.setForced(true);
                }
                boolean flagged = correlationContext.isFlagged();
                transaction.setRequestGuid(correlationContext.getRequestGuid());
                TransactionStats sourceStats = (TransactionStats) correlationContext;
                TransactionStats targetStats = transaction.getTransactionStats();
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

    public boolean isIgnoredName(String str) {
        if (StringUtils.isEmpty(str)) {
            return false;
        }
        if (logger.isDebugEnabled()) {
            logger.debug(encodedStrings[31] + str);
        }
        if (this.monitor.getTransactionRecord() != null && this.monitor.getTransactionRecord().isFlagged()) {
            logger.debug(encodedStrings[49]);
            return false;
        }
        CorrelationHeaders correlationHeaders = new CorrelationHeaders(str);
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
        List sourceIds = splitToList(sourceHeader);
        List parseExitCalls = parseExitCalls(correlationHeaders);
        boolean asyncCall = StringUtils.toBoolean(correlationHeaders.getValue(encodedStrings[22]), false);
        IConfigurationChannel channel = this.monitor.getConfigurationChannel();
        if (channel != null) {
            String controllerGUID = channel.getControllerGUID();
            if (headerControllerGuid != null && headerControllerGuid.length() > 0 && controllerGUID != null && controllerGUID.length() > 0
                    && !headerControllerGuid.equals(controllerGUID)) {
                String message = String.format(encodedStrings[34], new Object[]{channel.getControllerGUID(), headerControllerGuid});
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
        if (headerApplicationId != null && applicationID != null) {
            if (!headerApplicationId.equals(applicationID)) {
                if (logger.isDebugEnabled()) {
                    logger.debug(encodedStrings[52] + applicationID + encodedStrings[26] + headerApplicationId + "");
                }
                if (headerAccountGuid != null && TransactionMonitorService4.isCrossAppCorrelationEnabled()) {
                    if (parseExitCalls.size() > 0) {
                        CallerChainEntry lastEntry = (CallerChainEntry) parseExitCalls.get(parseExitCalls.size() - 1);
                        String destination = lastEntry.getDestination();
                        String prefixedDestination = null;
                        if (destination.startsWith("")) {
                            prefixedDestination = destination.substring("".length());
                            destination = null;
                        }
                        recordCrossAppBreadCrumb(headerApplicationId, lastEntry, correlationHeaders, channel, asyncCall);
                        TransactionExitPointType exitPointType = lastEntry.getExitPointType();
                        int messaging = exitPointType != TransactionExitPointType.JMS && exitPointType != TransactionExitPointType.DOTNETMessaging
                                && exitPointType != TransactionExitPointType.RABBITMQ ? 0 : 1;
                        if (!asyncCall && messaging == 0) {
                            String transactionIdValue = correlationHeaders.getValue(encodedStrings[9]);
                            if (transactionIdValue != null && (StringUtils.equals(destination, (CharSequence) encodedStrings[27])
                                    || !StringUtils.equalsIgnoreCase(prefixedDestination, applicationID))) {
                                ComponentKey key = new ComponentKey(Long.parseLong(transactionIdValue));
                                if (!this.exitCallRegistry.isPending(key) && this.exitCallRegistry.canRegister(key)) {
                                    logger.info(String.format(encodedStrings[14], new Object[]{destination, prefixedDestination, applicationID, key}));
                                    this.exitCallRegistry.setCounter(key.getValue());
                                    this.exitCallRegistry.addPendingId(key.getId());
                                }
                            }
                        }
                    }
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
                return false;
            }
        } else {
            logger.error(encodedStrings[25] + str + encodedStrings[23] + encodedStrings[17] + applicationID + encodedStrings[26] + headerApplicationId + "");
        }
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
        if (parseExitCalls.size() == 0 && hasExitCallName == 0) {
            logger.info(encodedStrings[16] + str + encodedStrings[43]);
            this.monitor.markUncorrelated(getEntryPointType(), getBusinessTransactionType());
            return false;
        }
        if (this.monitor.isDuplicateRequest(parseExitCalls, requestKey)) {
            return false;
        }
        if (!asyncCall && hasExitCallName == 0) {
            this.monitor.recordCallerChain(parseExitCalls);
        }
        if (isTransactionIdBlocked(correlationHeaders)) {
            if (logger.isDebugEnabled()) {
                logger.debug(encodedStrings[30] + CollectionUtils.format(parseExitCalls));
            }
            this.monitor.markUncorrelated(getEntryPointType(), getBusinessTransactionType());
            return false;
        }
        if (isExitCallListExcluded(parseExitCalls)) {
            if (logger.isDebugEnabled()) {
                logger.debug(encodedStrings[44] + CollectionUtils.format(parseExitCalls));
            }
            return false;
        }
        if (hasExitCallName != 0) {
            appendExitCallName(parseExitCalls, exitCallName);
        }
        if (!this.monitor.isDisabled() && this.monitor.getConfigurationChannel().isInitializedAndAgentEnabled()) {
            TransactionContext2 transaction = this.monitor.createTransactionContext(idList1, idList2, idList3, idList4, idList5, sourceIds, getBusinessTransactionType(), getEntryPointType(), parseExitCalls);
            if (transaction == null) {
                return false;
            }
            transaction.setAsync(asyncCall);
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
            transaction.setCorrelationHeader(str);
            if (!isFeatureEnabled()) {
                TransactionMonitorService4.getTransactionTracker().track(transaction, requestGuid);
            }
            if (logger.isDebugEnabled()) {
                logger.debug(encodedStrings[33] + correlationHeaders.getValue(encodedStrings[41]));
            }
            if (flagged) {
                transaction.setFlagged(true);
            }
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
                logger.debug(encodedStrings[39] + ExitCallFormatter.format(parseExitCalls));
                logger.debug(encodedStrings[18] + requestGuid + "");
                logger.debug(encodedStrings[54] + flagged + "");
            }
            return true;
        }
        this.monitor.skipTransaction();
        return false;
    }

    private void reportControllerMismatch(String str, String str2) {
        if (!reportedControllerGuids.contains(str)) {
            CollectionUtils.add(reportedControllerGuids, str);
            sendWarningEvent(str2);
        }
    }

    private void reportAccountMismatch(String str, String str2) {
        if (!reportedAccountGuids.contains(str)) {
            CollectionUtils.add(reportedAccountGuids, str);
            sendWarningEvent(str2);
        }
    }

    private void sendWarningEvent(String str) {
        AgentEventData agentEventData = new AgentEventData(Clock.now(), NotificationSeverity.WARN, EventType.AGENT_EVENT, null, str);
        agentEventData.setSubType(encodedStrings[81]);
        EventBus eventBus = AgentConfiguration.getEventBus();
        new AgentEventDispatcher(agentEventData, (IKernelServices) this.monitor.getKernelServices(), eventBus).dispatch();
    }

    private boolean isTransactionIdBlocked(CorrelationHeaders correlationHeaders) {
        String transactionIdValue = correlationHeaders.getValue(encodedStrings[9]);
        if (StringUtils.isEmpty(transactionIdValue)) {
            return false;
        }
        return this.monitor.isTransactionBlocked(StringUtils.parseLong(transactionIdValue));
    }

    private void appendExitCallName(List<CallerChainEntry> list, String str) {
        int controlFlag = AgentFlags.controlFlag;
        if (!StringUtils.isEmpty(str)) {
            List list2 = list;
            if (list2.isEmpty()) {
                list2.add(new CallerChainEntry(TransactionMonitorService4.getComponentIdString(), str, (String) null, (TransactionExitPointType) null));
                if (controlFlag == 0) {
                    return;
                }
            }
            CallerChainEntry callerChainEntry = (CallerChainEntry) list2.get(list2.size() - 1);
            if (!callerChainEntry.hasName()) {
                callerChainEntry.setName(str);
                if (controlFlag == 0) {
                    return;
                }
            }
            list2.add(new CallerChainEntry(TransactionMonitorService4.getComponentIdString(), str, (String) null, (TransactionExitPointType) null));
        }
    }

    protected boolean isExitCallListExcluded(List<CallerChainEntry> list) {
        return ExitCallCorrelator.isOverLimit(list);
    }

    protected List<CallerChainEntry> parseExitCalls(CorrelationHeaders correlationHeaders) {
        int controlFlag = AgentFlags.controlFlag;
        List entries = new ArrayListFactory();
        List splitToList = splitToList(correlationHeaders.getValue(encodedStrings[63]));
        List splitToList2 = splitToList(correlationHeaders.getValue(encodedStrings[68]));
        List splitToList3 = splitToList(correlationHeaders.getValue(encodedStrings[69]));
        List splitToList4 = splitToList(correlationHeaders.getValue(encodedStrings[65]));
        Map map = null;
        boolean isFeatureEnabled = isFeatureEnabled();
        if (isFeatureEnabled || this.kernel.isExitCallMappingEnabled()) {
            map = parseIndexedMap(correlationHeaders.getValue(encodedStrings[66]));
        }
        if (splitToList.size() != splitToList4.size()) {
            logger.warn(encodedStrings[64] + StringUtils.join(splitToList) + encodedStrings[67] + StringUtils.join(splitToList4));
            return entries;
        }
        int i = 0;
        while (i < splitToList.size()) {
            TransactionExitPointType transactionExitPointType = (TransactionExitPointType) EnumUtil.parse(TransactionExitPointType.class, (String) splitToList2.get(i));
            String str = (String) splitToList.get(i);
            String str2 = (String) splitToList4.get(i);
            String displayName;
            if (splitToList3.isEmpty()) {
                displayName = EnumUtil.toStringOrDefault(transactionExitPointType, transactionExitPointType);
                if (controlFlag != 0) {
                    displayName = (String) splitToList3.get(i);
                }
            } else {
                displayName = (String) splitToList3.get(i);
            }
            CallerChainEntry callerChainEntry = new CallerChainEntry(str, str2, transactionExitPointType, displayName);
            if ((this.kernel.isExitCallMappingEnabled() || isFeatureEnabled) && map != null) {
                callerChainEntry.setName((String) map.get(Integer.valueOf(i + 1)));
            }
            entries.add(callerChainEntry);
            i++;
            if (controlFlag != 0) {
                break;
            }
        }
        if (StringUtils.toBoolean(correlationHeaders.getValue(encodedStrings[22]), false)) {
            String str3 = (String) splitToList2.get(splitToList2.size() - 1);
            TransactionExitPointType transactionExitPointType = (TransactionExitPointType) EnumUtil.parse(TransactionExitPointType.class, str3);
            String displayName;
            if (splitToList3.isEmpty()) {
                displayName = str3;
                if (controlFlag != 0) {
                    displayName = (String) splitToList3.get(splitToList3.size() - 1);
                }
            } else {
                displayName = (String) splitToList3.get(splitToList3.size() - 1);
            }
            String str2 = (String) splitToList4.get(splitToList4.size() - 1);
            entries.add(new CallerChainEntry(str2, TransactionMonitorService4.getComponentIdString(), transactionExitPointType, displayName));
        }
        return entries;
    }

    public boolean isFeatureEnabled() {
        return TransactionMonitorService4.featureEnabled;
    }

    protected static List<String> splitToList(String str) {
        return StringUtils.splitToList(str);
    }

    private Map<Integer, String> parseIndexedMap(String str) {
        return MapSerializer.deserialize(str);
    }

    public void addListener(EntryPointRecord entryPointRecord) {
        this.monitor.getBusinessTransactionRegistry().addEntryPoint(entryPointRecord);
    }

    public void removeListener(EntryPointRecord entryPointRecord) {
        this.monitor.getBusinessTransactionRegistry().removeEntryPoint(entryPointRecord);
    }

    public static void recordCrossAppBreadCrumb(String str, CallerChainEntry callerChainEntry, CorrelationHeaders correlationHeaders, IConfigurationChannel iConfigurationChannel, boolean z) {
        int controlFlag = AgentFlags.controlFlag;
        TransactionContext context = TransactionMonitorService4.getInstance().getTransactionContext();
        if (context.getBreadCrumb() == null) {
            Version controllerVersion = iConfigurationChannel.getControllerVersion();
            TransactionExitPointType exitPointType = callerChainEntry.getExitPointType();
            List splitToList = splitToList(correlationHeaders.getValue(encodedStrings[65]));
            if (splitToList.size() > 0) {
                String lastName = (String) splitToList.get(splitToList.size() - 1);
                int async = z && lastName.startsWith(encodedStrings[27]) && lastName.endsWith(encodedStrings[76]) || exitPointType == TransactionExitPointType.JMS
                        || exitPointType == TransactionExitPointType.DOTNETMessaging || exitPointType == TransactionExitPointType.RABBITMQ
                        ? 1 : 0;
                if (controllerVersion != null && (controllerVersion.isAtLeast(minVersion410) || async != 0 && controllerVersion.isAtLeast(minVersion403))) {
                    List callerIds = splitToList(correlationHeaders.getValue(encodedStrings[63]));
                    if (callerIds.size() > 0) {
                        String lastCallerId = (String) callerIds.get(callerIds.size() - 1);
                        String sourceHeader = correlationHeaders.getValue(encodedStrings[13]);
                        if (sourceHeader != null && !sourceHeader.equals("")) {
                            CrossAppBreadCrumb.CallType callType = async != 0 ? CrossAppBreadCrumb.CallType.ASYNC
                                    : CrossAppBreadCrumb.CallType.SYNC;
                            String target;
                            if (lastName.startsWith(encodedStrings[27]) && lastName.endsWith(encodedStrings[76])) {
                                target = lastName;
                                if (controlFlag != 0) {
                                    target = correlationHeaders.getValue(encodedStrings[9]);
                                }
                            } else {
                                target = correlationHeaders.getValue(encodedStrings[9]);
                            }
                            CrossAppBreadCrumb crossAppBreadCrumb = new CrossAppBreadCrumb(str, target, exitPointType, callerChainEntry.getDisplayName(), lastCallerId, sourceHeader, iConfigurationChannel.getComponentIDString(), callType);
                            context.setBreadCrumb(crossAppBreadCrumb);
                            if (logger.isDebugEnabled()) {
                                logger.debug(String.format(encodedStrings[75], new Object[]{crossAppBreadCrumb}));
                            }
                            if (controlFlag == 0) {
                                return;
                            }
                        }
                        logger.warn(encodedStrings[77]);
                    }
                }
            }
        }
    }

    private static char[] toXoredChars(String str) {
        char[] toCharArray = str.toCharArray();
        if (toCharArray.length == 1) {
            toCharArray[0] = (char) (toCharArray[0] ^ 113);
        }
        return toCharArray;
    }

    // XOR each character with a key chosen by its position modulo 5
    private static String decryptString(char[] cArr) {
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
        return new String(cArr3).intern();
    }

}
