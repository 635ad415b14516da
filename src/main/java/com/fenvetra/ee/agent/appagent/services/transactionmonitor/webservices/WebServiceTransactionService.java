/*
 * Applies exit-call configuration to web-service calls. configure resolves each backend discovery
 * rule against the web-service identity defaults and collects the rules in their original order.
 * It then passes the same list first to WebServiceExitCall3.configure4 and then to
 * WebServiceExitCall.initStrategy, forwarding the firstTime flag to both.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AbstractTransactionService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BackendDiscoveryRule;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallRules;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.WebServiceExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.ExitCallConfiguration;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.BackendDiscoveryDefaults;

import java.util.ArrayList;
import java.util.List;

public class WebServiceTransactionService extends AbstractTransactionService {
    private static final String name = decode("");

    @Override
    public void configure(ExitCallConfiguration eConfig, boolean firstTime) {
        boolean shortCircuit = AgentFlags.shortCircuit;
        // The list is sized to the rule count and holds the same rule objects returned by
        // getRules, not copies. Any change resolveIdentities makes to a rule is therefore also
        // seen through eConfig.
        List<BackendDiscoveryRule> webServiceRules = new ArrayList<BackendDiscoveryRule>(
                eConfig.getRules().size());

        for (BackendDiscoveryRule bdr : eConfig.getRules()) {
            bdr.resolveIdentities(BackendDiscoveryDefaults.WEB_SERVICE_IDENTITY, ExitCallRules.webServiceConfig);
            webServiceRules.add(bdr);
            if (shortCircuit) {
                break;
            }
        }

        // Both calls receive the same list, so an empty rule set still reaches both of them.
        WebServiceExitCall3.configure4(webServiceRules, firstTime);
        
        WebServiceExitCall.initStrategy(webServiceRules, firstTime);
    }

    @Override
    protected String getName() {
        return name;
    }

    // Stored strings are masked; this undoes the masking.
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        // XORs each character with one of five keys chosen by its position modulo 5, then interns
        // the string.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 42;
                    break;
                case 1:
                    key = 4;
                    break;
                case 2:
                    key = 16;
                    break;
                case 3:
                    key = 97;
                    break;
                default:
                    key = 104;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
