/*
 * Holds the account key in a volatile field, so a key set on one thread is read by others; the key
 * is null until first set.
 */
package com.fenvetra.ee.agent.appagent.kernel.config.xml;

import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Keeps the account key the channel identifies the agent with.
 */
class AccountKeyManager {

    private static final Logger logger = Logger.getLogger(AccountKeyManager.class.getName());

    private volatile String accountKey;

    AccountKeyManager(RegistrationConfigChannel channel) {
    }

    void setAccountKey(String accountKey) {
        this.accountKey = accountKey;
    }

    String getAccountKey() {
        return accountKey;
    }

    /**
     * Static, so it only logs the resolved name at info level and changes no key.
     */
    static void onNodeNameResolved(String nodeName) {
        logger.info("Node name resolved by the controller: " + nodeName);
    }
}
