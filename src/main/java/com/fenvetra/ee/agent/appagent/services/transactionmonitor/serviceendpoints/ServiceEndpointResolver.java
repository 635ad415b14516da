/*
 * Builds a service endpoint from the secondary custom match-point rules, and is the second
 * strategy ServiceEndpointDetector tries. A rule match becomes an endpoint whose type is the
 * rule's entry-point type mapped by enum name. For servlet, ASP.NET, POJO and POCO rules the name
 * comes from the names the match produced, and a match without such names yields null. For any
 * other entry-point type the rule's own name is used.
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

public class ServiceEndpointResolver implements ServiceEndpointBuilder {
	private static final Logger log = Logger.getLogger(decode(prepare("")));

    private static final String debugPrefix = decode(prepare(""));

    /**
     * Null or the identity-compared NO_MATCH sentinel returns null, so the detector falls through
     * to the match configs.
     */
    public ServiceEndpoint createEndpoint(ServiceEndpointRules rules, TransactionContext3 txContext, EntryPointHandler handler, EntryPointDelegate delegate, TransactionDiscovery discovery) {
        Set customFactory = null;
        // A new set on each call, so nothing is shared between invocations through it.
        Set<String> includedRules = new HashSet<String>();
        MatchResult match = CustomMatchPointResolver.resolve(rules.getSecondaryRules(), txContext, handler, customFactory, includedRules, null);
        if (null != match && CustomMatchPointResolver.NO_MATCH != match) {
            if (log.isDebugEnabled()) log.debug(debugPrefix + match);

            CustomMatchPointDefinition matchRule = match.getDefinition();
            // For these four types the endpoint is named by what the match extracted rather than
            // by the rule name.
            if (isSupportedEntryPoint(matchRule.getEntryPointType())) {
                Set<String> matchedNames = match.getMatchedNames();
                if (null != matchedNames && matchedNames.size() > 0) {
                    // When several names matched, the one picked depends on the set's iteration
                    // order.
                    String matchedName = matchedNames.iterator().next(); // just get the first
                    TransactionEntryPointType tetp = matchRule.getEntryPointType();
                    String s = EnumUtil.enumName(tetp, tetp);
                    ServiceEndpointType type = EnumUtil.fromName(ServiceEndpointType.class, s);
                    return new ServiceEndpoint(matchedName, type);
                }
                // A supported rule that matched but produced no names gives no endpoint; the rule
                // name is not used as a fallback.
                return null;
            }
            // Reached only for entry-point types outside the four listed in isSupportedEntryPoint.
            TransactionEntryPointType tetp = matchRule.getEntryPointType();
            String s = EnumUtil.enumName(tetp, tetp);
            ServiceEndpointType type = EnumUtil.fromName(ServiceEndpointType.class, s);
            return new ServiceEndpoint(matchRule.getName(), type);
        }
        return null;
	}

    /**
     * True for exactly four types; every other type, including null, returns false and takes the
     * rule-name path.
     */
    private boolean isSupportedEntryPoint(TransactionEntryPointType epType) {
        return  epType == TransactionEntryPointType.SERVLET ||
                epType == TransactionEntryPointType.ASP_DOTNET ||
                epType == TransactionEntryPointType.POJO ||
                epType == TransactionEntryPointType.POCO;
    }

    /**
     * A one-character input is XORed with 0x49 before decode; other lengths are returned
     * unchanged.
     */
    private static char[] prepare(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x49;
        }
        return chars;
    }

    // XOR-decodes a masked string constant
    private static String decode(char[] chars) {
        // Each char is XORed in place with a key cycling 39, 12, 36, 52, 73 by index modulo 5, and
        // the result is interned.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 39;
                    break;
                case 1:
                    key = 12;
                    break;
                case 2:
                    key = 36;
                    break;
                case 3:
                    key = 52;
                    break;
                default:
                    key = 73;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
