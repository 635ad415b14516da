package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.AgentConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.ConfigSource;

/**
 * Factory class responsible for generating a {@link AgentConfig} object from a valid string representation of the
 * transaction match tree.
 */

public class TransactionConfigFactory implements ConfigSource {

    /**
     * Constructor for the {@link TransactionConfigFactory} class.
     *
     */
    public TransactionConfigFactory() {
    }

    /**
     * Parses the string representation of the match tree data
     *
     * @param configString string containing the representation of the match tree data used to match and trigger
     *                     transactions
     * @return the transaction configuration which constitutes the match tree used to detect transactions
     * @throws IllegalArgumentException if the supplied config string is not valid
     */
    public AgentConfig getNamingScheme(String configString) throws IllegalArgumentException {
        return MatchTreeParser.parse(configString);
    }
}
