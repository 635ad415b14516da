/*
 * Builds a service endpoint by naming the transaction through discovery, and is the third strategy
 * ServiceEndpointDetector tries. The match configs are walked in list order. The first enabled one
 * whose discovery yields a non-null name wins: the name is cut to fit the length cap, and the type
 * comes from the config's entry-point type by enum name. If no config yields a name, the method
 * returns null.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.EntryPointHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.EntryPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionDiscovery;
import com.fenvetra.ee.controller.api.dto.serviceendpoint.ServiceEndpointMatchConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.util.EnumUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

public class ServiceEndpointConfigResolver implements ServiceEndpointBuilder {
	private static final Logger log = Logger.getLogger(decode(prepare("")));

	/**
	 * Cap on endpoint name length; longer discovered names are shortened below.
	 */
	private static final int MAX_ENDPOINT_NAME_LENGTH = 100;    

    private static final String debugPrefix = decode(prepare(""));

    public ServiceEndpoint createEndpoint(ServiceEndpointRules rules, TransactionContext3 txContext, EntryPointHandler handler, EntryPointDelegate delegate, TransactionDiscovery discovery) {
        // The first qualifying config that yields a name returns at once, and later configs are
        // never consulted. delegate.isAllowed() is checked for each config, so while it returns
        // false every config is skipped and the result is null.
        for (ServiceEndpointMatchConfig config : rules.getMatchConfigs()) {
            if (config.isEnabled() && delegate.isAllowed()) {
                String matchName = discovery.resolveName(txContext, config.getDiscoveryConfig(), delegate);
                if (log.isDebugEnabled()) log.debug(debugPrefix + matchName);


                if (matchName != null) {
                    // truncate if necessary
                    if(matchName != null && matchName.length() > MAX_ENDPOINT_NAME_LENGTH)  {
                        // Keeps indices 0 through 98, so a 150-character name becomes 99
                        // characters, one below the cap.
                        matchName = matchName.substring(0, MAX_ENDPOINT_NAME_LENGTH - 1);
                    }

                    TransactionEntryPointType tetp = config.getEntryPointType();
                    // Maps the config's entry-point type to the ServiceEndpointType constant of
                    // the same name.
                    String s = EnumUtil.enumName(tetp, tetp);
                    ServiceEndpointType type = EnumUtil.fromName(ServiceEndpointType.class, s);
                    return new ServiceEndpoint(matchName, type);
                }
            }
        }

        return null;
    }

    /**
     * A one-character input is XORed with 0x7b before decode; other lengths are returned as they
     * are.
     */
    private static char[] prepare(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x7b;
        }
        return chars;
    }

    // XOR-decodes a masked string constant
    private static String decode(char[] chars) {
        // Position-keyed XOR: the key cycles 124, 28, 109, 57, 123 by index modulo 5, the array is
        // changed in place, and the result is interned.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 124;
                    break;
                case 1:
                    key = 28;
                    break;
                case 2:
                    key = 109;
                    break;
                case 3:
                    key = 57;
                    break;
                default:
                    key = 123;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
