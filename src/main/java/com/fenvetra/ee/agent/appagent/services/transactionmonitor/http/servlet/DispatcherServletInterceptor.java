/*
 * Wraps a servlet dispatch method so that each call runs inside a transaction held by the
 * TransactionMonitorService4 singleton. onMethodBeginTracked either joins the record already in
 * the transaction context or creates one from the first two call parameters. It then binds
 * HttpRequestData, built from the first parameter, to that record. It returns the Byte 1 only when
 * it created the record, and onMethodEndTracked ends the transaction only when it receives that
 * marker, so a joined record is not ended here. Both hook flags must stay true for this pairing to
 * work.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionRecord;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.HttpRequestData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

public class DispatcherServletInterceptor extends AbstractInterceptor {
    /**
     * Decoded once at class load by decode(toChars(...)) and returned unchanged by getName and
     * getDescription.
     */
    private static final String name = decode(toChars(""));
    private static final String description = decode(toChars(""));

    /**
     * Log message fragments plus one header name, used by position; each call site's index must
     * match this order.
     */
    private static final String[] strings = {decode(toChars("")),decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars(""))};
    
    /**
     * The id is the enum's ordinal in FastInterceptorClassRegistry.Id, so reordering that enum
     * changes the value returned here.
     */
    private static final int interceptorId = FastInterceptorClassRegistry.Id.DispatcherServletInterceptor.ordinal();

    private static final Logger LOGGER = Logger.getLogger(decode(toChars("")));
    
    public int getInterceptorId() {
        return interceptorId;
    }

    /**
     * Must stay true: onMethodBeginTracked reads methodDesc[0] and methodDesc[1].
     */
    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }

    /**
     * Must stay true, or transactions created in onMethodBeginTracked are never ended.
     */
    public boolean shouldCallOnMethodEnd() {
        return true;
    }

    public Object onMethodBeginTracked(Object invokedInstance, String invokedClassName, String invokedMethodName, Object[] methodDesc, int matchedIndex) {
        // Stays null when an existing record is joined; set to 1 only when this call creates the
        // record.
        Byte startedTransaction = null;

        // Without an instance nothing is tracked and null is returned, so the end hook has no
        // marker to act on.
        if (invokedInstance == null) {
            return startedTransaction;
        }
        
        // Has a transaction been created for this servlet invocation?
        TransactionContext transactionContext = TransactionMonitorService4.getInstance().getTransactionContext();
        TransactionRecord tr = transactionContext.getSession();

        if (tr == null) {
            // No transaction started, start one now.
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(strings[3] + tr);
            }
            // The first two call parameters become the new record's payload and carrier; a null
            // result means no record was created, and the method returns before any request data
            // is bound.
            tr = TransactionMonitorService4.getInstance().createTransactionRecord(methodDesc[0], methodDesc[1], TransactionEntryPointType.SERVLET, BusinessTransactionType.SERVLET);
            
            if (tr == null) {
                // No transaction was created
                return null;
            }

            startedTransaction = 1;
        } else{
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(strings[5] + tr + strings[1]);
            }
            
            // A joined record may have no payload yet; it is filled from the same two parameters
            // only when absent, so an existing payload and carrier are kept.
            if (tr.getPayload() == null) {
                tr.setPayload(methodDesc[0]);
                tr.setCarrier(methodDesc[1]);
            }
        }
        
        // Attach the HTTP request data to the transaction.
        HttpRequestData servletRequestData = (HttpRequestData) transactionContext.findContext(HttpRequestData.class);
        // The request data is looked up per transaction context by class and reinitialized for
        // this call before the record points to it, so it reflects the current invocation even
        // when the record was joined.
        servletRequestData.initialize(methodDesc[0], invokedInstance, invokedClassName);
        tr.setRequest(servletRequestData);
        // The header named by strings[4] is checked against the service only for a record created
        // by this call (startedTransaction is 1) and only when its value is non-empty; a match is
        // logged at debug level.
        String custDeploymentHeaderValue = servletRequestData.getHeaderValue(strings[4]);

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(strings[2] + custDeploymentHeaderValue);
        }
        if (startedTransaction != null && startedTransaction == 1) {
            if (!StringUtils.isEmpty(custDeploymentHeaderValue)) {
                if (TransactionMonitorService4.getInstance().matchesRequestHeader(custDeploymentHeaderValue)) {
                    LOGGER.debug(strings[6]);
                }
            }
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(strings[0] + MethodExecutionEnvironment.toString(invokedInstance, invokedClassName, invokedMethodName, methodDesc) + "");
        }
        return startedTransaction;
    }

    public void onMethodEndTracked(Object invokedInstance, Object mee, String invokedClassName, String invokedMethodName, Object[] rv, Throwable methodDesc, Object matcherBag, int matchedIndex) {
        if (invokedInstance == null) {
            return;
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(strings[7] + invokedInstance);
        }
        // Only the Byte 1 marker from onMethodBeginTracked ends the transaction; joined records,
        // whose marker is null, are left running.
        if (invokedInstance != null && ((Byte) invokedInstance) == 1) {
            TransactionMonitorService4.getInstance().endTransaction();
        }
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }
    
    	/**
    	 * For a one-character input, that character is first XORed with 46; decode then XORs index
    	 * 0 with 118, giving a net XOR of 46 ^ 118 = 88. Longer inputs pass through unchanged.
    	 */
    	private static char[] toChars(String encoded) {
		char[] as = encoded.toCharArray();
		
		if (as.length == 1) {
			as[0] ^= 46;
		}
		return as;
	}

	/**
	 * XORs each character in place with a key that repeats every five positions (118, 90, 73, 49,
	 * 46); for example, index 7 gives 7 % 5 = 2, so the key is 73. The input array is overwritten,
	 * and the result is interned.
	 */
	private static String decode(char[] as) {
		char[] chars = as;
		int n;
		for (int index = 0; (n = as.length) > index; ++index) {
			char c = as[index];
			int d;
			switch (index % 5) {
			case 0:
				d = 118;
				break;
			case 1:
				d = 90;
				break;
			case 2:
				d = 73;
				break;
			case 3:
				d = 49;
				break;
			default:
				d = 46;
			}
			chars[index] = (char) (c ^ d);
		}
		return new String(chars).intern();
	}
}
