/*
 * Runs JDBC monitoring as a transaction service by driving two rule sets, one for connections and
 * one for statements, through init and start. init hands the same configuration and registry to
 * both sets and creates a RawSqlConfigListener tied to the connection set. configure resolves each
 * exit-call rule against the JDBC identity defaults and passes the list to the JdbcExitCallPoint
 * singleton. start starts and applies the connection set before the statement set, and stop is not
 * supported.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AbstractTransactionService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BackendDiscoveryRule;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallRules;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.RuleSet;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.ExitCallConfiguration;
import com.fenvetra.ee.agent.util.RuntimeFlags;
import com.fenvetra.ee.controller.BackendDiscoveryDefaults;

import java.util.ArrayList;
import java.util.List;

public class JdbcTransactionMonitorService extends AbstractTransactionService
{
    /**
     * Must stay a ConnectionRuleSet, because init casts it to that type and would throw
     * ClassCastException otherwise.
     */
    RuleSet connectionRules = new ConnectionRuleSet();
    RuleSet statementRules = new JdbcInterceptorRegistrar();
    private static final String name = xorDecode("".toCharArray());

    @Override
    public void init(ConfigData configData,
                     IConfigManager interceptorRegistry)
    {
        this.connectionRules.init(configData,
                                  interceptorRegistry);
        this.statementRules.init(configData,
                                 interceptorRegistry);
        // The new listener is not stored in any field of this service.
        new RawSqlConfigListener(configData,
                                 interceptorRegistry,
                                 (ConnectionRuleSet)this.connectionRules);
    }

    @Override
    public void configure(ExitCallConfiguration configuration,
                          boolean apply)
    {
        int debugOutput = RuntimeFlags.state ? 1 : 0;
        // The initial capacity equals the number of configured rules.
        List<BackendDiscoveryRule> ipMatches = new ArrayList(configuration.getRules().size());
        // When the debug flag is set, the loop breaks after the first rule, so with three
        // configured rules only the first is resolved and passed on. An empty rule list yields an
        // empty list.
        for (BackendDiscoveryRule rule : configuration.getRules()) {
            rule.resolveIdentities(BackendDiscoveryDefaults.JDBC_IDENTITY,
                              ExitCallRules.jdbcProperties);
            ipMatches.add(rule);
            if (debugOutput != 0)
                break;
        }
        JdbcExitCallPoint.getInstance().configure(ipMatches,
                                                  apply);
    }

    @Override
    public void start(InstrumentationContext ctx,
                      SnapshotService2 snapshotService)
    {
        this.connectionRules.start(ctx,
                                   snapshotService);
        // applyRules follows each start, and the connection rules are applied before the statement
        // rules are started.
        this.connectionRules.applyRules();
        this.statementRules.start(ctx,
                                  snapshotService);
        this.statementRules.applyRules();
    }

    @Override
    public void stop()
    {
        // Always throws, so this service cannot be stopped through this method.
        throw new UnsupportedOperationException();
    }

    @Override
    protected String getName()
    {
        return name;
    }

    // Decodes a string with a repeating five-value XOR key.
    private static String xorDecode(char[] xorStringChar) {
        // XORs each char in place with a key picked by its index mod 5; index 3, for example, uses
        // 92. The result is then interned.
        for (int z = 0; z < xorStringChar.length; z++) {
            int keyChar;
            switch (z % 5) {
            case 0:
                keyChar = 114;
                break;
            case 1:
                keyChar = 4;
                break;
            case 2:
                keyChar = 67;
                break;
            case 3:
                keyChar = 92;
                break;
            default:
                keyChar = 32;
            }
            xorStringChar[z] = (char)(xorStringChar[z] ^ keyChar);
        }
        return new String(xorStringChar).intern();
    }
}
