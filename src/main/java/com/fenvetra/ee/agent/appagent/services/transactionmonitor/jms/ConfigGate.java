/*
 * Adds JMS-specific behaviour to the common transaction discovery. When parsing exit calls, it
 * appends one extra JMS caller-chain entry taken from the correlation headers. It also reports JMS
 * as both the business transaction type and the entry point type. Subclasses inherit these rules
 * and supply the entry-point matching.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.agent.appagent.kernel.AgentKernel;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.CallerChainEntry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractTransactionDiscovery;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CorrelationHeaders;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.string.StringUtils;

import java.util.List;

public abstract class ConfigGate extends AbstractTransactionDiscovery {

	public ConfigGate(AgentContext bciContext) {
		super(bciContext);
	}

	public ConfigGate(AgentContext bciContext, AgentKernel agentKernel) {
		super(bciContext, agentKernel);
	}

	/**
	 * Index 0 names the header holding the run id list; index 1 names the header whose presence
	 * enables the extra entry.
	 */
	private final static String[] strings = new String[] { 
	/* #0 */decode(""),
	/* #1 */decode("") };

	@Override
	protected List<CallerChainEntry> parseExitCalls(CorrelationHeaders headers) {
		List<CallerChainEntry> list = super.parseExitCalls(headers);
		// If the gating header is empty, the list from the superclass is returned unchanged and no
		// JMS entry is added.
		if(StringUtils.isEmpty(headers.getHeader(strings[1]),false)) {
			return list;
		}
		// splitToList may return null, which is checked below.
		List<String> runids = splitToList(headers.getHeader(strings[0]));
		if(runids!=null) {
			if(runids.size()>0) {
				// Only the last id is used; for the list [a, b, c] the correlation id is c.
				String correlationId = runids.get(runids.size()-1);
				// Appends to the list the superclass returned, tagging the entry with
				// getMonitorName so subclasses can override the monitor name.
				list.add(new CallerChainEntry(correlationId,this.getMonitorName(),TransactionExitPointType.JMS));
			}
		}
		return list;
	}

	protected String getMonitorName() {
		return TransactionMonitorService4.getComponentIdString();
	}

	@Override
	protected BusinessTransactionType getBusinessTransactionType() {
		return BusinessTransactionType.JMS;
	}

	@Override
	protected TransactionEntryPointType getEntryPointType() {
		return TransactionEntryPointType.JMS;
	}

	// Reverses the fixed five-byte XOR applied to the stored strings.
	private static String decode(String value) {
		char[] chars = value.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 94;
					break;
				case 1:
					key = 49;
					break;
				case 2:
					key = 58;
					break;
				case 3:
					key = 79;
					break;
				default:
					key = 112;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
