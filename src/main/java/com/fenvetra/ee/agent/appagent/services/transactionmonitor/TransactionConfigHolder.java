/*
 * Mutable holder of one transaction definition's settings, which the interceptors fetch by call
 * stack id. It stores a key and label, the data-gatherer config that picks what to extract from a
 * call, the FieldAccessSpec that turns the extracted object into a string, and a POJO match type.
 * It does no validation or copying, so each getter returns what the last setter stored, or null if
 * none was set.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;

public class TransactionConfigHolder
{
    private String key;
    private String label;
    private MethodInvocationDataGathererConfig gathererConfig;
    private FieldAccessSpec pojoConfig;
    private POJOMatchType matchType;

    public MethodInvocationDataGathererConfig getGathererConfig()
    {
        return gathererConfig;
    }

    public FieldAccessSpec getPojoConfig()
    {
        return pojoConfig;
    }

    public void setMatchType(POJOMatchType matchType)
    {
        this.matchType = matchType;
    }

    public void setKey(String key)
    {
        this.key = key;
    }

    public void setLabel(String label)
    {
        this.label = label;
    }

    public POJOMatchType getMatchType()
    {
        return matchType;
    }

    public String getKey()
    {
        return key;
    }

    public String getLabel()
    {
        return label;
    }

    public void setGathererConfig(MethodInvocationDataGathererConfig gathererConfig)
    {
        this.gathererConfig = gathererConfig;
    }

    public void setPojoConfig(FieldAccessSpec pojoType2)
    {
        this.pojoConfig = pojoType2;
    }
}
