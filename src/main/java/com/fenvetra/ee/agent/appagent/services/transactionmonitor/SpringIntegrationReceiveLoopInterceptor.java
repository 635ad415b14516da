/*
 * Interceptor for a receive-loop entry point. It supplies BaseInterceptor with its id, name and
 * description, the default root node key, a PojoEntryPointDetector as its transaction discovery,
 * and an enable check. The detector and the enable check both work on the single
 * TransactionMonitorService4 instance fetched at construction.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.RootNodeKey;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.BaseInterceptor;

public class SpringIntegrationReceiveLoopInterceptor extends BaseInterceptor
{
	private final static String interceptorName = decodeString("".toCharArray());
	private final static String interceptorDescription = decodeString("".toCharArray());
	/**
	 * Taken from the ordinal of an enum constant, so reordering that enum changes this id.
	 */
	private final static int interceptorId = FastInterceptorClassRegistry.Id.SpringIntegrationReceiveLoopEntryInterceptor.ordinal();

	private final TransactionDiscovery discovery;
	private final AgentContext monitorContext;

	public SpringIntegrationReceiveLoopInterceptor()
	{
	    // Fetched first because the detector on the next line is built from it.
	    monitorContext = TransactionMonitorService4.getInstance();
		this.discovery = new PojoEntryPointDetector(monitorContext);
	}

	public int getInterceptorId()
	{
		return interceptorId;
	}

	public String getName()
	{
		return interceptorName;
	}

	public String getDescription()
	{
		return interceptorDescription;
	}

	@Override
	protected RootNodeKey getRootNodeKey()
	{
		return RootNodeKey.ROOT_DEFAULT;
	}

	@Override
	protected TransactionDiscovery getTransactionDiscovery()
	{
		return discovery;
	}

	@Override
	protected boolean isEntryPointEnabled()
	{
		// The flag is read from the monitor on each call rather than kept in this interceptor.
		return monitorContext.isReceiveLoopEnabled();
	}

    /**
     * Rewrites the given array in place, XOR-ing each char with one of five keys picked by its
     * index modulo 5, and returns the interned result.
     */
    private static String decodeString(char[] chars) {
        int charsLen = chars.length;
        char[] decoded = chars;
        for (int i = 0; i < charsLen; i++) {
            switch (i % 5) {
                case 0:
                    decoded[i] = (char) (((int) decoded[i]) ^ 94);
                    break;
                case 1:
                    decoded[i] = (char) (((int) decoded[i]) ^ 74);
                    break;
                case 2:
                    decoded[i] = (char) (((int) decoded[i]) ^ 116);
                    break;
                case 3:
                    decoded[i] = (char) (((int) decoded[i]) ^ 52);
                    break;
                default:
                    decoded[i] = (char) (((int) decoded[i]) ^ 47);
                    break;
            }
        }
        return new String(decoded).intern();
    }
}
