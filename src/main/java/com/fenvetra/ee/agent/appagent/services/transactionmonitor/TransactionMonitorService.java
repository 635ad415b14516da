/*
 * Entry-point monitor service for transactions. It supplies its config source, a monitor logger
 * and its initial state to the base class. Its static accessors forward to AgentContext and
 * TransactionMonitorService4. The same static name serves as both element name and cache name.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.appdynamics.apm.appagent.api.ITransactionDemarcator;
import com.fenvetra.matchrule.DefaultMonitorLogger;
import com.fenvetra.matchrule.MonitorLogger;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.ConfigSource;
import com.fenvetra.ee.agent.util.RuntimeFlags;

/**
 * This service is responsible for monitoring transactions.
 */
public class TransactionMonitorService extends AbstractEntryPointMonitor {
	/**
	 * One config factory per service instance, handed out by getConfigFactory.
	 */
	private TransactionConfigFactory config = new TransactionConfigFactory();

	/**
	 * Creates a new DefaultMonitorLogger on every call rather than keeping one.
	 */
	@Override
    protected MonitorLogger getTracker() {
		return new DefaultMonitorLogger();
	}

	/**
	 * Puts a new DotNetJmsEntryPoint, built on the inherited monitor service, into the inherited
	 * state holder.
	 */
	@Override
    protected void initializeState() {
		boolean serviceFlag = RuntimeFlags.serviceFlag;
		stateHolder.set(new DotNetJmsEntryPoint(monitorService));
		if (serviceFlag) {
			RuntimeFlags.stateFlag = !RuntimeFlags.stateFlag;
		}
	}

	/** The transaction monitor's view of the running agent, which the interceptors reach through this service. */
	public static AgentContext getInstance() {
		return AgentContext.getInstance();
	}

	/**
	 * Returns the same AgentContext singleton as getInstance.
	 */
	public static AgentContext getAgentContext() {
		return AgentContext.getInstance();
	}

	/**
	 * Both of these accessors forward straight to TransactionMonitorService4.
	 */
	public static TransactionMonitor getTransactionMonitor() {
		return TransactionMonitorService4.getTransactionMonitor();
	}

	public static ITransactionDemarcator getTransactionApi() {
		return TransactionMonitorService4.getTransactionDemarcator();
	}

	/** What the transaction monitor's caches are named by. */
	public static String getCacheConfig() {
		return serviceName;
	}

	@Override
	public ConfigSource getConfigFactory() {
		return config;
	}

	public TransactionMonitorService() {
		super();
		boolean serviceFlag = RuntimeFlags.serviceFlag;
		if (RuntimeFlags.stateFlag) {
			RuntimeFlags.serviceFlag = !serviceFlag;
		}
	}

	/**
	 * Used as the element name and by getCacheConfig, so changing it changes both.
	 */
	private static final String serviceName;

	static {
		// Built by XORing each character with a key repeating every five positions, then interned.
		char[] cArray = "".toCharArray();
		int n = cArray.length;
		for (int i = 0; n > i; ++i) {
			int key;
			switch (i % 5) {
				case 0:
					key = 93;
					break;
				case 1:
					key = 26;
					break;
				case 2:
					key = 36;
					break;
				case 3:
					key = 50;
					break;
				default:
					key = 120;
					break;
			}
			cArray[i] = (char) (cArray[i] ^ key);
		}
		serviceName = new String(cArray).intern();
	}

	@Override
	protected String getElementName() {
		return serviceName;
	}
}
