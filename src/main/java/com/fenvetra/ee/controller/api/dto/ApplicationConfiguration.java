/*
 * Gathers an application's agent settings: call graph, end-user monitoring, error handling,
 * instrumentation level and default transaction configurations, plus a last-modified stamp. Some
 * fields have only getters, some only setters and some both, so a new instance holds null for
 * objects, 0 for the stamp and false for the async flag until set. The nested configuration
 * classes each offer a static default instance that a caller can put in place of a null.
 */
package com.fenvetra.ee.controller.api.dto;

import com.fenvetra.ee.controller.api.constants.InstrumentationLevel;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BusinessTransactionConfiguration;

public class ApplicationConfiguration {
    /**
     * May be null; CallGraphConfiguration.getJavaAgentDefaultValue gives a fresh instance with
     * rawSQL false to fill in.
     */
    private CallGraphConfiguration callGraphConfiguration;
    /**
     * Units and epoch are not fixed here; the value is stored and returned unchanged, and 0 means
     * it was never set.
     */
    private long lastModificationTimestamp;
    /**
     * With DEVELOPMENT the only constant, this is either DEVELOPMENT or null.
     */
    private InstrumentationLevel instrumentationLevel;
    /**
     * Read-only here; EUMConfiguration.getDefaultValue gives a disabled instance with every rule
     * array null.
     */
    private EUMConfiguration eumConfiguration;
    /**
     * May hold a DotNetErrorConfiguration, since that type extends ErrorConfiguration;
     * ErrorConfiguration.getDefaultValue gives one with null arrays and zero limits.
     */
    private ErrorConfiguration errorConfig;
    private boolean asyncActivitySupported;
    /**
     * These two are write-only in this class: nothing here reads them back, so a value stored with
     * the setters is reached only by reflection or serialization.
     */
    private BusinessTransactionConfiguration defaultTransactionConfiguration;
    private BusinessTransactionConfiguration defaultBackgroundTransactionConfiguration;

    public CallGraphConfiguration getCallGraphConfiguration() {
        return callGraphConfiguration;
    }

    public void setCallGraphConfiguration(CallGraphConfiguration callGraphConfiguration) {
        this.callGraphConfiguration = callGraphConfiguration;
    }

    public long getLastModificationTimestamp() {
        return lastModificationTimestamp;
    }

    public void setLastModificationTimestamp(long lastModificationTimestamp) {
        this.lastModificationTimestamp = lastModificationTimestamp;
    }

    public InstrumentationLevel getInstrumentationLevel() {
        return instrumentationLevel;
    }

    public EUMConfiguration getEumConfiguration() {
        return eumConfiguration;
    }

    public ErrorConfiguration getErrorConfig() {
        return errorConfig;
    }

    public void setErrorConfig(ErrorConfiguration errorConfig) {
        this.errorConfig = errorConfig;
    }

    public void setAsyncActivitySupported(boolean asyncActivitySupported) {
        this.asyncActivitySupported = asyncActivitySupported;
    }

    public void setDefaultTransactionConfiguration(BusinessTransactionConfiguration defaultTransactionConfiguration) {
        this.defaultTransactionConfiguration = defaultTransactionConfiguration;
    }

    public void setDefaultBackgroundTransactionConfiguration(BusinessTransactionConfiguration defaultBackgroundTransactionConfiguration) {
        this.defaultBackgroundTransactionConfiguration = defaultBackgroundTransactionConfiguration;
    }

}
