/*
 * Decides whether a servlet request should start a discovered business transaction, building on
 * AbstractTransactionDiscovery. shouldDiscover first rejects requests whose target class name is
 * in a fixed exclusion set and then defers to the superclass. When the superclass reports a
 * created session, it registers the current record's request with the service's request tracker.
 * Rule matching is delegated to a ServletTransactionMatcher created per instance, while
 * matchesEntryPoint tests a request header with isIgnoredName. Two static helpers start a servlet
 * transaction or record a rule match on an AgentContext, using the TransactionMonitorService4
 * singleton when none is given.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.NamingContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionRecord;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractTransactionDiscovery;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.EntryPointHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.HttpRequestData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.ServletMatchRule;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.HashSet;
import java.util.Set;

public class ServletTransactionDiscovery extends AbstractTransactionDiscovery {

    private static Logger logger = Logger.getLogger(decode(toChars("")));
    /**
     * Holds one class name, added in the static block below; requests targeting it always make
     * shouldDiscover return false.
     */
    private static final Set<String> excludedNames = new HashSet<String>(1);
    
    static {
    	excludedNames.add(decode(toChars("")));
    }
    
    private final EntryPointHandler entryPointHandler;

    public ServletTransactionDiscovery(AgentContext agentContext) {
        super(agentContext);
        // Built once from the same context and returned by getMatchPointMatcher for every request.
        entryPointHandler = new ServletTransactionMatcher(agentContext);
    }

    @Override
    public boolean shouldDiscover(TransactionContext3 requestContext, int matchpointId, NamingContext namingContext) {
        // Callers must pass HttpRequestData; any other TransactionContext3 type fails this cast.
        HttpRequestData servletRequestData = (HttpRequestData) requestContext;

		if (isExcludedRequest(servletRequestData)) {
			return false;
		}

		// The exclusion check runs first, so excluded requests never reach the superclass.
		boolean sessionCreated = super.shouldDiscover(requestContext,matchpointId, namingContext);

		if (sessionCreated) {
			// The request is tracked only after a session is created, and only when a current
			// record exists.
			TransactionRecord tr = TransactionMonitorService4.getInstance().getCurrentRecord();
			if (tr != null) {
				TransactionMonitorService4.getInstance().getRequestTracker().trackRequest(tr.getRequest());
			}
		}

		return sessionCreated;
    }
    
    private boolean isExcludedRequest(HttpRequestData servletRequestData) {
        String targetClassName = servletRequestData.getTargetClassName();
        return excludedNames.contains(targetClassName);
	}

	@Override
    protected BusinessTransactionType getBusinessTransactionType() {
        return BusinessTransactionType.SERVLET;
    }

    @Override
    protected TransactionEntryPointType getEntryPointType() {
        return TransactionEntryPointType.SERVLET;
    }

    @Override
	protected EntryPointHandler getMatchPointMatcher() {
        return entryPointHandler;
    }
	

    /**
     * Static initializers run in text order and all finish before any method here is called, so
     * every method sees these values.
     */
    private static final String[] strings = {decode(toChars("")),decode(toChars("")), decode(toChars("")), decode(toChars(""))};

    @Override
	protected boolean matchesEntryPoint(TransactionContext3 requestContext) {
        if (logger.isTraceEnabled()) {
            logger.trace(strings[0]);
        }
        // If the header named by strings[3] is present, the result is isIgnoredName's verdict on
        // its value; if it is absent, the result is false.
        String name = ((HttpRequestData) requestContext).getHeaderValue(strings[3]);
        if (name != null) {
            if (logger.isDebugEnabled()) {
                logger.debug(strings[2] + name + "");
            }
            return isIgnoredName(name);
        }
        
        if (logger.isDebugEnabled()) {
            logger.debug(strings[1]);
        }

        return false;
    }

	/**
	 * Begins with business type HTTP, not the SERVLET type that getBusinessTransactionType
	 * returns, and turns on error logging. The recorded flag follows enabled, but the servlet rule
	 * is stored on the record only when enabled is true. A null agentCtx falls back to the
	 * singleton.
	 */
	public static void beginServletTransaction(AgentContext agentCtx, ServletMatchRule matchRule, String displayName, boolean enabled) {
        if (agentCtx == null) {
            agentCtx = TransactionMonitorService4.getInstance();
        }
        agentCtx.beginTransaction(TransactionEntryPointType.SERVLET, BusinessTransactionType.HTTP, matchRule, displayName);
        TransactionContext tc = agentCtx.getTransactionContext();
        tc.setErrorLogging(true);
        TransactionRecord tr = tc.getSession();
        tr.setRecorded(enabled);
        if (enabled) {
            tr.setServletRule(matchRule);
        }
    }

    /**
     * Only adds the rule, display name, flag and request to the transaction context; it does not
     * begin a transaction.
     */
    public static void recordServletMatch(AgentContext agentCtx, ServletMatchRule matchRule, String displayName, boolean enabled, HttpRequestData httpRequest) {
        if (agentCtx == null) {
            agentCtx = TransactionMonitorService4.getInstance();
        }
        TransactionContext tc = agentCtx.getTransactionContext();
        tc.addServletRule(matchRule, displayName, enabled, httpRequest);
    }
    
	
	/**
	 * For a one-character input, that character is first XORed with 47; with decode's index-0 key
	 * of 27, the net XOR is 47 ^ 27 = 52.
	 */
	private static char[] toChars(String encoded) {
		char[] as = encoded.toCharArray();
		
		if (as.length == 1) {
			as[0] ^= 47;
		}
		return as;
	}

	/**
	 * XORs characters in place with the key 27, 45, 50, 112, 47, chosen by index % 5, and interns
	 * the result.
	 */
	private static String decode(char[] as) {
		char[] chars = as;
		int n;
		for (int index = 0; (n = as.length) > index; ++index) {
			char c = as[index];
			int d;
			switch (index % 5) {
			case 0:
				d = 27;
				break;
			case 1:
				d = 45;
				break;
			case 2:
				d = 50;
				break;
			case 3:
				d = 112;
				break;
			default:
				d = 47;
			}
			chars[index] = (char) (c ^ d);
		}
		return new String(chars).intern();
	}
}
