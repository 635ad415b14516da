/*
 * Gathers the settings for an activity producer or consumer. These are the POJO method to
 * instrument, an exit-point definition, a validator gatherer, two correlation configurations, an
 * activity scope, exit identifiers and a payload collection pointer, plus many boolean switches.
 * The class only stores and returns these values. It does not check that the switches agree with
 * one another, for instance that producer mode and consumer-side flags, or start and end of a
 * multithreaded transaction, are not both set.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity;

import com.fenvetra.ee.controller.api.dto.CustomExitPointDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.POJOMethodDefinition;

public class ActivityProducerConsumerConfiguration {
    /**
     * Every boolean in this class defaults to false and has no setter, so a new instance reports
     * every switch as off.
     */
    private boolean activityProducer;
    private boolean inProcess;
    private POJOMethodDefinition instrumentationConfig;
    private boolean splitExit;
    private CustomExitPointDefinition exitPointDefinition;
    private boolean async;
    private MethodInvocationDataGathererConfig instrumentationPointValidatorConfig;
    /**
     * This is separate from endSegmentCorrelationConfig, although both share the
     * CorrelationConfiguration type; neither is derived from the other.
     */
    private CorrelationConfiguration correlationConfiguration;
    private boolean activityProcessedInLoop;
    private boolean activityDemarcator;
    private boolean pojoEntry;
    private boolean startMultithreadedTransaction;
    private boolean endMultithreadedTransaction;
    /**
     * Typed as ActivityScope, which inherits primary and secondary Activity arrays through
     * CustomActivityType and CustomActivityFilter.
     */
    private ActivityScope activityType;
    /**
     * The getter returns the stored array reference, so changing the returned array changes this
     * configuration too.
     */
    private String[] exitIdentifiers;
    private boolean usePayloadForExitCallNaming;
    private boolean doNotResolve;
    private String pointerToPayloadCollection;
    private boolean identifyTransaction;
    private boolean onMethodEnd;
    private CorrelationConfiguration endSegmentCorrelationConfig;

    public boolean isActivityProducer() {
        return activityProducer;
    }

    public boolean isInProcess() {
        return inProcess;
    }

    public POJOMethodDefinition getInstrumentationConfig() {
        return instrumentationConfig;
    }

    public boolean isSplitExit() {
        return splitExit;
    }

    public CustomExitPointDefinition getExitPointDefinition() {
        return exitPointDefinition;
    }

    public boolean isAsync() {
        return async;
    }

    public MethodInvocationDataGathererConfig getInstrumentationPointValidatorConfig() {
        return instrumentationPointValidatorConfig;
    }

    public CorrelationConfiguration getCorrelationConfiguration() {
        return correlationConfiguration;
    }

    public boolean isActivityProcessedInLoop() {
        return activityProcessedInLoop;
    }

    public boolean isActivityDemarcator() {
        return activityDemarcator;
    }

    public boolean isPojoEntry() {
        return pojoEntry;
    }

    public boolean isStartMultithreadedTransaction() {
        return startMultithreadedTransaction;
    }

    public boolean isEndMultithreadedTransaction() {
        return endMultithreadedTransaction;
    }

    public ActivityScope getActivityType() {
        return activityType;
    }

    public String[] getExitIdentifiers() {
        return exitIdentifiers;
    }

    public boolean isUsePayloadForExitCallNaming() {
        return usePayloadForExitCallNaming;
    }

    public boolean isDoNotResolve() {
        return doNotResolve;
    }

    public String getPointerToPayloadCollection() {
        return pointerToPayloadCollection;
    }

    public boolean isIdentifyTransaction() {
        return identifyTransaction;
    }

    public boolean isOnMethodEnd() {
        return onMethodEnd;
    }

    public CorrelationConfiguration getEndSegmentCorrelationConfig() {
        return endSegmentCorrelationConfig;
    }

}
