/*
 * Defines a custom rule that ties matching requests to a business transaction: a name, an
 * entry-point type, the target transaction name, a match rule, an agent type, an id and a
 * local-to-agent flag. The constructors set the name and, optionally, the rule; setters fill the
 * rest. The id and agent type can be set but not read back here.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

import com.fenvetra.ee.controller.api.constants.AgentType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchRule;

public class CustomMatchPointDefinition {
    private TransactionEntryPointType entryPointType;
    private String name;
    /**
     * Starts false, and setLocalToAgent is the only way to change it.
     */
    private boolean localToAgent;
    private String businessTransactionName;
    private long id;
    private IMatchPointRule matchPointRule;
    private AgentType agentType;

    public CustomMatchPointDefinition() {
    }

    public CustomMatchPointDefinition(String name) {
        this.name = name;
    }

    /**
     * Neither argument is checked, so a null rule is kept as given.
     */
    public CustomMatchPointDefinition(String name, IMatchPointRule matchPointRule) {
        this.name = name;
        this.matchPointRule = matchPointRule;
    }

    public TransactionEntryPointType getEntryPointType() {
        return entryPointType;
    }

    public void setEntryPointType(TransactionEntryPointType entryPointType) {
        this.entryPointType = entryPointType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isLocalToAgent() {
        return localToAgent;
    }

    public String getBusinessTransactionName() {
        return businessTransactionName;
    }

    public void setBusinessTransactionName(String businessTransactionName) {
        this.businessTransactionName = businessTransactionName;
    }

    public void setId(long id) {
        this.id = id;
    }

    public IMatchPointRule getMatchPointRule() {
        return matchPointRule;
    }

    public void setMatchPointRule(IMatchPointRule matchPointRule) {
        this.matchPointRule = matchPointRule;
    }

    public void setAgentType(AgentType agentType) {
        this.agentType = agentType;
    }

    /**
     * Takes no argument and always sets true, so once a definition is marked local, nothing here
     * can clear the flag.
     */
    public void setLocalToAgent() {
        localToAgent = true;
    }
}
