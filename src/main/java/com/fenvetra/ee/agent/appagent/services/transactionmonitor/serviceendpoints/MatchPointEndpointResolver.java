/*
 * Builds a service endpoint from the first primary custom match-point rule that matches the
 * current transaction, and is the first strategy ServiceEndpointDetector tries. The primary rule
 * list from ServiceEndpointRules is handed to CustomMatchPointResolver. A real match yields an
 * endpoint named after the matched rule, typed by mapping the rule's entry-point type onto
 * ServiceEndpointType by enum name. No match yields null, so the detector moves on to its next
 * strategy.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CustomMatchPointResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.EntryPointHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MatchResult;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.EntryPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionDiscovery;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.CustomMatchPointDefinition;
import com.fenvetra.ee.util.EnumUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.HashSet;
import java.util.Set;

public class MatchPointEndpointResolver  implements ServiceEndpointBuilder {
	/**
	 * The logger and the debug prefix are each built once, at class load, through prepare and
	 * decode.
	 */
	private static final Logger log = Logger.getLogger(decode(prepare("")));
    private static final String debugPrefix = decode(prepare(""));
    /**
     * Returns null when the resolver gives null or the NO_MATCH sentinel; the sentinel is compared
     * by identity, so only that exact instance counts as no match.
     */
    public ServiceEndpoint createEndpoint(ServiceEndpointRules rules, TransactionContext3 txContext, EntryPointHandler handler, EntryPointDelegate delegate, TransactionDiscovery discovery) {
        Set customFactory = null;
        // A fresh set on every call, so nothing carries over between invocations through it.
        Set<String> includedRules = new HashSet<String>();
        MatchResult match = CustomMatchPointResolver.resolve(rules.getPrimaryRules(), txContext, handler, customFactory, includedRules, null);
        if (null != match && CustomMatchPointResolver.NO_MATCH != match) {
            if (log.isDebugEnabled()) log.debug(debugPrefix + match);

            CustomMatchPointDefinition matchRule = match.getDefinition();
            TransactionEntryPointType tetp = matchRule.getEntryPointType();
            // The entry-point type's enum name is the lookup key, so ServiceEndpointType needs a
            // constant named like each TransactionEntryPointType that can reach this line.
            String s = EnumUtil.enumName(tetp, tetp);
            ServiceEndpointType type = EnumUtil.fromName(ServiceEndpointType.class, s);
            return new ServiceEndpoint(matchRule.getName(), type, true);
        }
        return null;
	}

    /**
     * A one-character input has its single char XORed with 0x4f before decode runs; inputs of any
     * other length pass through unchanged.
     */
    private static char[] prepare(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x4f;
        }
        return chars;
    }

    // XOR-decodes a masked string constant
    private static String decode(char[] chars) {
        // Each char is XORed with a key picked by its index modulo 5, cycling 86, 37, 11, 96, 79;
        // for example index 6 gives 6 % 5 = 1, so key 37. The array is overwritten in place and
        // the resulting string is interned.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 86;
                    break;
                case 1:
                    key = 37;
                    break;
                case 2:
                    key = 11;
                    break;
                case 3:
                    key = 96;
                    break;
                default:
                    key = 79;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
