/*
 * Detects the service endpoint for a transaction and records that endpoint's counter on the
 * transaction context and its snapshot. A shared, ordered array of three builders is tried in
 * turn: primary match-point rules, then secondary rules, then discovery match configs, and the
 * first non-null endpoint wins. The synchronous createEndpoint gates detection on the endpoint
 * state and the delegate's rules. The asynchronous overload builds an ASYNC endpoint from the
 * snapshot id or the target's class name. Both paths feed recordEndpoint, which attaches metrics
 * that setEnabled later reports the call outcome to.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints;

import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionAgentApi;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CustomActivityHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.EntryPointHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.EntryPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionDiscovery;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricFactory;
import com.fenvetra.util.org.apache.log4j.Logger;

public class ServiceEndpointDetector implements ServiceEndpointFactory {

	private static final Logger log = Logger.getLogger(decode(prepare("")));

    /**
     * The array size and the three indices below fix each builder's slot, and with it the order in
     * which the builders run.
     */
    private static final int STRATEGY_COUNT = 3;
    private static final int INDEX_FIRST = 0;
    private static final int INDEX_SECOND = 1;
    private static final int INDEX_THIRD = 2;

    // get strategies once for all detectors
    private static final ServiceEndpointBuilder[] strategies = createStrategies();

    /**
     * Log and format texts used below: index 0 in setEnabled's error log, index 1 as a
     * String.format pattern taking the counter and snapshot label, and indices 2 and 3 around the
     * endpoint and rules in the detection debug line.
     */
    private static final String[] messages = {
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare(""))
    };

    // create strategies in order at startup
    private static ServiceEndpointBuilder[] createStrategies() {
        // Swapping these assignments changes which rule source takes precedence when more than one
        // would match.
        ServiceEndpointBuilder[] arr = new ServiceEndpointBuilder[STRATEGY_COUNT];
        arr[INDEX_FIRST] = new MatchPointEndpointResolver();
        arr[INDEX_SECOND] = new ServiceEndpointResolver();
        arr[INDEX_THIRD] = new ServiceEndpointConfigResolver();
        return arr;
    }

    public static ServiceEndpointBuilder[] getStrategies() {
        return strategies;
    }

    /**
     * Does nothing unless se is non-null, se.isEnabled() returns false, and the state holds a
     * counter for se. On that path the counter is copied onto se, and the transaction context gets
     * a ServiceEndpointMetrics bound to the exit-point metric store. When txContext is present,
     * the counter is also saved on it and added to its snapshot, if it has one.
     */
    protected void recordEndpoint(TransactionContext txCtx, TransactionContext2 txContext, AgentContext agentContext, ServiceEndpointState state, ServiceEndpoint se) {
        if (null != se && false == se.isEnabled()) {
            Long counterValue = state.getEndpointCounter(se);
            if (null != counterValue) {
                // Unboxed once, so the same primitive goes to the endpoint, the transaction and
                // the snapshot.
                long cv = counterValue.longValue();
                se.setCounterValue(cv);

                MetricFactory metricFactory = agentContext.getExitPointMetricsRecorder().getStore();
                txCtx.setServiceEndpoint(new ServiceEndpointMetrics(se, metricFactory));

                if (null != txContext) {
                    //save the current counter value to the transaction
                    txContext.setCounter(cv);
                    SnapshotContext snapshotContext = txContext.getSnapshotContext();
                    if (null != snapshotContext) {
                        if (log.isDebugEnabled()) {
                            log.debug(String.format(messages[INDEX_SECOND], counterValue, snapshotContext.getLabel()));
                        }
                        snapshotContext.addValue(cv);
                    }
                }
            }
        }
    }

    /**
     * Returns null for null rules. Otherwise it returns the first non-null builder result in slot
     * order, or null when all builders return null; null slots are skipped.
     */
    protected ServiceEndpoint detectEndpoint(ServiceEndpointRules rules, TransactionContext3 tc3, EntryPointHandler handler, EntryPointDelegate del, TransactionDiscovery discovery) {
        if (rules == null) return null;
        ServiceEndpoint endpoint = null;
        ServiceEndpointBuilder[] builders = getStrategies();
        for (ServiceEndpointBuilder builder : builders) {
            if (builder != null) {
                endpoint = builder.createEndpoint(rules, tc3, handler, del, discovery);
                if (endpoint != null) {
                    if (log.isDebugEnabled()) {
                        log.debug(messages[INDEX_FIRST + 3] + endpoint + messages[INDEX_FIRST + 2] + rules);
                    }
                    // Stops at the first hit so that a lower-priority builder cannot replace it.
                    break;
                }
            }
        }
        return endpoint;
	}

    public ServiceEndpoint createEndpoint(TransactionContext txCtx, TransactionContext2 txContext, Object invocationTarget, String className, String methodName, Object[] methodArgs, int callStatus, AgentContext context, EntryPointDelegate del, TransactionDiscovery discovery, EntryPointHandler handler, TransactionContext3 tc3) {
        ServiceEndpoint endpoint = null;
        ServiceEndpointState state = context.getEndpointState();
        ServiceEndpointRules rules = del.getRules();
        // Any of these conditions returns null before detection and before recordEndpoint: the
        // state already matches this transaction context, the delegate has no rules, no rule group
        // is enabled, or tc3 is null.
        if (state.matches(txCtx) || null == rules || !rules.hasEnabledRules() || null == tc3) {
            return null;
        } else {
            endpoint = detectEndpoint(del.getRules(), tc3, handler, del, discovery);
        }
        // Still runs when detection found nothing; recordEndpoint then returns at its own null
        // check.
        recordEndpoint(txCtx, txContext, context, state, endpoint);
        return endpoint;
	}

	/**
	 * Async path: returns null while the endpoint state is inactive; otherwise names the endpoint
	 * by the snapshot id, falling back to the target's class name.
	 */
	public ServiceEndpoint createEndpoint(Object target, String invocationId, String className, Object[] methodArgs, int activityType, com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext2 transactionInfo, TransactionAgentApi transactionAgentApi, AgentContext context) {

        ServiceEndpointState state = context.getEndpointState();
        if (!state.isActive()) {
            return null;
        }

		TransactionContext2 txContext = null;
		ServiceEndpoint se = null;

		// trying to include the snapshot id in the endpoint name
		String endpointName = transactionInfo.getSnapshotId();

		if (endpointName == null) {
			endpointName = CustomActivityHelper.resolveClassNameOf(target);
		}

		// An empty name counts as none: no endpoint is built, recordEndpoint is not reached, and
		// null is returned.
		if (endpointName != null && endpointName.length() > 0) {
			se = new ServiceEndpoint(endpointName, ServiceEndpointType.ASYNC);
			txContext = context.getCurrentRunContext();
			// Records against the agent context's current run context and transaction context, not
			// against the transactionInfo passed in.
			recordEndpoint(context.getTransactionContext(),txContext,context,context.getEndpointState(),se);
		}

        return se;

	}

	/**
	 * Reports the enabled flag to the current transaction's endpoint metrics, but only when the
	 * transaction status is positive and recordEndpoint has attached metrics. Any Throwable raised
	 * while reading the context or recording is logged and swallowed, so the caller is never
	 * interrupted.
	 */
	public void setEnabled(boolean enabled) {
		try {
			TransactionContext txContext = TransactionMonitorService4.getInstance().getTransactionContext();
			if (txContext.getStatus() > 0) {
				ServiceEndpointMetrics metric = txContext.getServiceEndpoint();
				if (metric != null) {
					metric.recordCall(enabled);
				}
			}
		} catch (Throwable e) {
			log.error(messages[0], e);
		}
	}

    /**
     * A one-character input is XORed with 0x7f before decode; other lengths pass through
     * unchanged.
     */
    private static char[] prepare(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x7f;
        }
        return chars;
    }

    // XOR-decodes a masked string constant
    private static String decode(char[] chars) {
        // Each char is XORed with a key chosen by its index modulo 5, cycling 79, 33, 67, 68, 127,
        // in place; the result is interned.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 79;
                    break;
                case 1:
                    key = 33;
                    break;
                case 2:
                    key = 67;
                    break;
                case 3:
                    key = 68;
                    break;
                default:
                    key = 127;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
