/*
 * Turns servlet method calls into business-transaction entry points and closes them with
 * default-transaction metrics and capped rule warnings. isMatchingEntry skips requests that
 * already carry the header named strings[5], createEntryPoint builds HttpRequestData from the
 * request argument, enrichEntryPoint ties it to a new or existing TransactionRecord, and
 * attachEntryPoint registers the call type and puts the request URI on the snapshot. On method
 * end, onMethodEndTracked updates metrics and may warn before deferring to the base class.
 * Per-rule warning counts are instance state cleared on configuration change, and
 * getServletRequest and getServletResponse are the hooks subclasses override.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet;

import com.fenvetra.ee.agent.appagent.kernel.AgentEventDispatcher;
import com.fenvetra.ee.agent.appagent.kernel.ConfigListener;
import com.fenvetra.ee.agent.appagent.kernel.JavaAgent;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentContext;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BaseTransactionInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CorrelationInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.ThresholdSource;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransaction2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransactionRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionRecord;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.HttpRequestData;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.RequestInfoReader;
import com.fenvetra.ee.agent.util.AgentIdentity;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.MetricAggregator;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.ee.controller.api.constants.EntityType;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.controller.api.dto.EntityDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.ServletMatchRule;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.rest.controller.request.RestRequest;
import com.fenvetra.ee.util.Clock;
import com.fenvetra.ee.util.collections.ClassStringMap;
import com.fenvetra.ee.util.spi.EventBus;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.HashMap;
import java.util.Map;

public class ServletTransactionInterceptor extends BaseTransactionInterceptor implements ConfigListener {
    
    private static final String name;
    private static final String description;
    public static final String namePrefix;

    /**
     * Cap on warning events per ServletMatchRule between configuration changes; warnRuleLimit
     * compares the stored count against it.
     */
    private static final int maxRuleWarnings = 5;
    /**
     * Its own field initialiser runs before the static block, so it does not depend on name or the
     * strings table.
     */
    private static final Logger LOG = Logger.getLogger(xorDecode(toXorChars("")));

    /**
     * Map of the rule object to the number of times it has been warned on
     */
    private final ClassStringMap<ServletMatchRule, Integer> ruleWarningCounts = new ClassStringMap<ServletMatchRule, Integer>();

    private static final int interceptorId = FastInterceptorClassRegistry.Id.ServletInterceptor.ordinal();
    /**
     * Holds ten keys, names and messages referenced by index throughout; index 4 is the key for
     * the request URI in both snapshot data and warning payloads.
     */
    private static final String strings[];

    public ServletTransactionInterceptor() {
        // Registering under strings[6] lets onConfigChanged reset the warning counts when that
        // configuration data changes; the agent and its config manager must already exist when an
        // interceptor is constructed.
        JavaAgent.getInstance().getConfiguration().getConfigManager().registerConfigDataChangeListener(strings[6], this);
    }

    public int getInterceptorId() {
        return interceptorId;
    }

    @Override
    protected TransactionContext3 createEntryPoint(TransactionContext notused, Object object, String carrierClassName,
            String methodName, Object[] args, int callerMethodTag) {

        // bail early
        if (object == null) {
            return null;
        }

        // createTransaction receives the request taken from args, the intercepted object and the
        // carrier class name, and subclasses may override it.
        return createTransaction(notused, getServletRequest(args), object, carrierClassName);
    }
    
    @Override
    protected void enrichEntryPoint(TransactionContext3 entryPoint,
                                       TransactionContext notused,
                                       Object object,
                                       String classNotUsed,
                                       String methodNameNotUsed,
                                       Object[] argsNotUsed,
                                       boolean initialCreationIgnored) {
        // Assumes the entry point came from createTransaction and is therefore HttpRequestData.
        HttpRequestData data = (HttpRequestData) entryPoint;
        Object servletRequest = getServletRequest(argsNotUsed);
        Object servletResponse = getServletResponse(argsNotUsed);
        boolean shouldUpdateTransactionInformation = false;
        // rec is read only once here; when it is null a record is requested from the service, but
        // rec itself stays null, so the later branch that fills an existing record is skipped on
        // that path.
        TransactionRecord rec = notused.getSession();

        if (rec == null) {
            TransactionRecord newRec = TransactionMonitorService4.getInstance().createTransactionRecord(servletRequest, servletResponse, TransactionEntryPointType.SERVLET, BusinessTransactionType.SERVLET);
            if (newRec != null) {
                newRec.setRequest(data);
                newRec.setServletFlag(initialCreationIgnored);
                shouldUpdateTransactionInformation = true;
            }
            // With AgentFlags disabled the method returns right after the creation attempt; when
            // enabled it falls through, and both paths end by reading the session again for
            // updateSnapshotState.
            if (!AgentFlags.enabled) {
                updateSnapshotState(shouldUpdateTransactionInformation, data, notused.getSession());
                return;
            }
        }
            
        // do it only if the request isn't already set
        if (rec != null && rec.getRequest() == null) {
            // Both the request and the response are handed to setCarrier, request first.
            rec.setRequest(data);
            rec.setCarrier(servletRequest);
            rec.setCarrier(servletResponse);
            shouldUpdateTransactionInformation = true;
        }
        
        // The session is fetched again rather than reusing rec, so a record created above is seen
        // if the context now returns it.
        updateSnapshotState(shouldUpdateTransactionInformation, data, notused.getSession());
    }

    /** Notes on the record the request URI once the record holds the request's data. */
    private void updateSnapshotState(boolean changed, HttpRequestData data, TransactionRecord rec) {
        // The URL is written only when a record gained request data in this call; for example, an
        // existing record that already held a request leaves changed false and keeps its URL.
        if (changed && data != null && rec != null) {
            rec.setUrl(data.getRequestUri());
        }
    }

    /**
     * The base layout expects the request at index 0 and the response at index 1 of args;
     * subclasses with other signatures override these two hooks.
     */
    protected Object getServletRequest(Object[] args) {
        return args[0];
    }

    protected Object getServletResponse(Object[] args) {
        return args[1];
    }

    @Override
    protected void attachEntryPoint(TransactionContext notused, String namePrefixNotUsedForSomeReason, TransactionContext3 transaction) {
        HttpRequestData requestData = (HttpRequestData) transaction;
        // Without a target there is nothing to register, and the snapshot is not updated either.
        Object target = requestData.getTarget();
        if (target == null) {
            return;
        }
        
        String targetName = target.getClass().getName();
        // Targets whose class name equals strings[7] are skipped entirely, before any call-type
        // registration.
        if (targetName.equals(strings[7])) {
            // excluded target class
            return;
        }
        
        // The call type is keyed by the target class name and labelled with getNamePrefix plus the
        // page name, so subclasses can change the label by overriding getNamePrefix.
        TransactionMonitorService4.getInstance().getCallTypeRegistry().
            register(target.getClass().getName(), CallType.SERVLET, getNamePrefix() + requestData.getPageName());

        // record the request uri on the current snapshot context
        SnapshotContext context = TransactionMonitorService4.getInstance().getCurrentRunContext().getSnapshot();
        context.putData(strings[4], requestData.getRequestUri());
        // Correlation data is added to the snapshot only while the feature flag named by
        // strings[8] is enabled.
        if (TransactionMonitorService4.getInstance().getFeatureFlags().isEnabled(strings[8])) {
            CorrelationInterceptor.addCorrelationData(requestData, context);
        }
    }

    @Override
    public TransactionEntryPointType getEntryPointType() {
        return TransactionEntryPointType.SERVLET;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    protected String getNamePrefix() {
        return namePrefix;
    }

    protected HttpRequestData createTransaction(TransactionContext notused, Object request, Object response, String servlet) {
        // The HttpRequestData comes from the transaction context, is marked unauthenticated and is
        // then initialised with the request, response and servlet name.
        HttpRequestData httpData = (HttpRequestData) notused.findContext(HttpRequestData.class);
        httpData.setAuthenticated(false);
        return httpData.initialize(request, response, servlet);
    }

    /**
     * Returns true when the header named strings[5] is absent or empty, or when args is null; a
     * request already carrying that header is not treated as a new entry.
     */
    protected boolean isMatchingEntry(Object target, String targetClass, String method, Object[] methodArgs) {
        String correlationHeader = null;

        if (methodArgs != null) {
            Object servletRequest = getServletRequest(methodArgs);
            if (servletRequest != null) {
                correlationHeader = RequestInfoReader.getInstance().getHeaderValue(servletRequest, strings[5]);
            }
        }

        return StringUtils.isEmpty(correlationHeader);
    }

    @Override
    public void onMethodEndTracked(Object target, Object transaction, String className, String methodName, Object[] args, Throwable exception, Object result, int callerMethodTag) {
        
        // Metrics and warnings run only for a recorded session with no runtime state; the base
        // class's end handling runs in every case afterwards.
        TransactionContext notused = TransactionMonitorService4.getInstance().getTransactionContext();
        TransactionContext2 cleverState = notused.getRuntimeState();
        TransactionRecord rec = notused.getSession();

        if ((rec != null) && (cleverState == null) && rec.isRecorded()) {
            recordMetrics(rec);
            warnRuleLimit(rec);
        }
        
        super.onMethodEndTracked(target, transaction, className, methodName, args, exception, result, callerMethodTag);
    }

    // warn about the rule if they've configured a tracking rule
    private void warnRuleLimit(TransactionRecord rec) {
        // Records without a matched rule produce no warning.
        ServletMatchRule rule = rec.getServletRule();
        
        if (rule != null) {
            // warn at most maxRuleWarnings times per rule
            Integer cnt = ruleWarningCounts.get(rule);
            int num = 0;

            if (cnt == null) {
                num = 0;
                if (AgentFlags.enabled) {
                    num = cnt;
                }
            } else {
                num = cnt;
            }
            
            // For example, a rule already warned four times is stored as 5 and warns once more; at
            // 5 the check fails, and nothing is sent until onConfigChanged clears the map.
            if (num < maxRuleWarnings) {
                ruleWarningCounts.put(rule, num + 1);
                
                Map<String, String> payload = new HashMap<String, String>();
                payload.put(strings[1], rule.toString());
                // The record must hold request data here, since its URI goes into the payload
                // under the same key used for snapshot data.
                payload.put(strings[4], rec.getRequest().getRequestUri());
    
                AgentEventData trigger = new AgentEventData(Clock.now(), NotificationSeverity.WARN, EventType.AGENT_EVENT, payload, strings[3]);
                trigger.setTriggeredEntity(new EntityDefinition(EntityType.RULE));
                
                // dispatch the event together with the event bus
                EventBus despatcher = AgentConfiguration.getEventBus();
                // The warning is dispatched as a WARN agent event through the configured event bus
                // and also written to the log with the rule and URI.
                AgentEventDispatcher lannister = new AgentEventDispatcher(trigger, (AgentContext) TransactionMonitorService4.getInstance().getAgentContext(), despatcher);
                lannister.dispatch();
    
                LOG.warn(strings[0] + rule.toString() + strings[2] + rec.getRequest().getRequestUri());
            }
        }
    }

    /**
     * Updates the count and time aggregators of the fallback business transaction.
     * 
     * @param rec
     */
    private void recordMetrics(TransactionRecord rec) {
        // Nothing is recorded when no default transaction or metrics object is available.
        BusinessTransaction2 b = findTransactionMetrics();
        
        if (b != null) {
            ThresholdSource fuct = b.getMetrics();
            if (fuct != null) {
                fuct.update(AgentIdentity.get());
                
                MetricAggregator sum = fuct.getCountAggregator();
                MetricAggregator avg = fuct.getTimeAggregator();
                if (sum != null) {
                    sum.add(1L);
                }
                
                if (avg != null) {
                    // The time aggregator receives the record's age at method end; for example, a
                    // timestamp of 1000 and a clock of 1250 adds 250.
                    avg.add(Clock.now() - rec.getTimestamp());
                }
            }
        }
    }
    /**
     * Looks up the fallback business transaction, trying progressively broader lookups.
     * 
     * @return the business transaction, or null if none was found
     */
    private BusinessTransaction2 findTransactionMetrics() {
        BusinessTransactionRegistry r = TransactionMonitorService4.getInstance().getBusinessTransactionRegistry();
        TransactionEntryPointType entryPointType = getEntryPointType();
        // The lookup tries an existing transaction named strings[9], then createTransaction, then
        // createDefaultTransaction with the SERVLET type, and returns null only if all three yield
        // null.
        BusinessTransaction2 defaultTransaction = r.getBusinessTransaction(strings[9], entryPointType , null);

        if (defaultTransaction == null) {
            defaultTransaction = r.createTransaction(strings[9], entryPointType, null);

            if (defaultTransaction == null) {
                defaultTransaction = r.createDefaultTransaction(strings[9], entryPointType, BusinessTransactionType.SERVLET, null, AgentIdentity.get());
            }
        }

        return defaultTransaction;
    }

    @Override
    public void onConfigChange(RestRequest r) {
    }

    @Override
    public void onConfigChanged(RestRequest r) {
        // Clearing the map lets every rule warn up to maxRuleWarnings times again after a
        // configuration change.
        ruleWarningCounts.clear();
    }
    
    
    
    /**
     * Only single-character strings are altered, by XORing that one character with 24; longer or
     * empty strings pass through unchanged before xorDecode.
     */
    private static char[] toXorChars(String str) {
	    
	    char[] chars = str.toCharArray();
	    if ((chars.length == 1))
	        chars[0] ^= 24;  
	    
	    return chars;
	}
    
    /**
     * XORs each character with one of five keys picked by position modulo five, overwrites the
     * given array in place and returns the interned result.
     */
    private static String xorDecode(char[] chars) {
        int i = 0;
        for(char c : chars){
            switch(i % 5){
            
                
            	case 0: chars[i++] = (char)( c ^ 109 ); break; 
            	
            	case 1: chars[i++] = (char)( c ^ 32 ); break; 
            	
            	case 2: chars[i++] = (char)( c ^ 99 ); break; 
            	
            	case 3: chars[i++] = (char)( c ^ 97 ); break; 
            	
            	default: chars[i++] = (char)( c ^ 24 ); break; 
            
            }
        }        
        return new String(chars).intern(); 
    }
    
    static {

    	// Static state is filled once at class initialisation, before any constructor reads
    	// strings[6]; every value goes through toXorChars and then xorDecode.
    	description = xorDecode(toXorChars("")); 
    	name = xorDecode(toXorChars("")); 
    	namePrefix = xorDecode(toXorChars("")); 
    	
        strings = new String[10]; 
    	
    			strings[0] = xorDecode(toXorChars("")); 
        
    			strings[1] = xorDecode(toXorChars("")); 
        
                strings[2] = xorDecode(toXorChars("")); 
                
    			strings[3] = xorDecode(toXorChars("")); 
        
                strings[4] = xorDecode(toXorChars("")); 
                
    			strings[5] = xorDecode(toXorChars("")); 
                
                strings[6] = xorDecode(toXorChars("")); 
                
                strings[7] = xorDecode(toXorChars("")); 

    			strings[8] = xorDecode(toXorChars("")); 
        
                strings[9] = xorDecode(toXorChars("")); 

    }
}
