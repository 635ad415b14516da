/*
 * Carries a set of transaction ids handed off by InfoPointConfigurator.flush, which schedules it
 * to run 120 seconds later. When it runs, it logs the ids and passes them to the owner's
 * HotspotSnapshotService as the excluded transactions.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.hspot;

import com.fenvetra.ee.util.javaspecific.AgentRunnable;

import java.util.Set;

class DelayedTxnExclusionUpdate
    implements AgentRunnable
{
    final Set txnIds;
    final InfoPointConfigurator owner;
    private static final String MESSAGE;

    // XOR-decodes the text with a five-character key
    static
    {
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0: key = 106; break;
                case 1: key = 48; break;
                case 2: key = 66; break;
                case 3: key = 19; break;
                default: key = 23; break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        MESSAGE = new String(chars).intern();
    }

    DelayedTxnExclusionUpdate(InfoPointConfigurator owner, Set txnIds) 
    {
        this.owner = owner;
        this.txnIds = txnIds;
    }

    public void run() 
    {
        InfoPointConfigurator.getLogger().info(MESSAGE + txnIds);
        // The service is reached through the static accessor because the field is private to the
        // configurator.
        InfoPointConfigurator.snapshotServiceOf(this.owner).setExcludedTxns(txnIds);
    }
}
