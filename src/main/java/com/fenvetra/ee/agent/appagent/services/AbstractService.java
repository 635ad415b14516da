/*
 * Base for agent services: holds an enabled flag that starts true and calls the subclass hook
 * onEnabledChanged whenever setEnabled is called. The transaction, named-event, HTTP request
 * config, EUM, common-event and collection-round callbacks do nothing here, so a subclass
 * overrides only the ones it reacts to. Subclasses must supply isActive and onEnabledChanged.
 */
package com.fenvetra.ee.agent.appagent.services;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ErrorInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionNode;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.EUMContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.HttpRequestData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.HTTPRequestDataGathererConfig;

import java.util.ArrayList;
import java.util.Collection;

public abstract class AbstractService {
    private boolean enabled;

    public AbstractService() {
        this.enabled = true;
    }

    public abstract boolean isActive();

    public abstract void onEnabledChanged();

    public final boolean isEnabled() {
        return this.enabled;
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
        // The flag is stored before the hook runs, so the hook sees the new value; it runs on
        // every call, even when the value is unchanged.
        this.onEnabledChanged();
    }

    public void onTransaction(TransactionContext2 transactionContext) {
    }

    public void onEvent(String name, Object value) {
    }

    public void onHttpRequestConfig(ArrayList<HTTPRequestDataGathererConfig> configs, HttpRequestData httpRequestData) {
    }

    public void onEumEvent(EUMContext eumContext) {
    }

    public void onCommonEvent(TransactionNode transactionNode) {
    }

    public void onCollectionRound(int count, boolean flag, Collection<ErrorInfo> errors) {
    }
}
