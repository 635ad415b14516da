/*
 * Service interface that CustomPojoTypeRegistry finds with ServiceLoader. Each implementation
 * gives the name used as the registry key and the match point definitions for that framework.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.local;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.CustomMatchPointDefinition;

import java.util.List;

/**
 * A kind of POJO the agent knows locally, as the framework it belongs to: the custom match point definitions that
 * make its calls transactions.
 */
public interface CustomPojoType {

    /** The name of the framework, by which {@link POJOFramework#getValue()} selects the type. */
    String getName();

    /**
     * The definitions that make this framework's calls transactions.
     */
    List<CustomMatchPointDefinition> getMatchPointDefinitions();
}
