/*
 * Turns one activity producer/consumer configuration and optional naming rules into a new
 * TransactionDefinition, with a separate static factory method for each mix of copied fields. Most
 * methods read the correlation configuration's access method, access type, parameter classes,
 * field name, header key, payload pointer and correlation point validator onto the definition.
 * Many also derive a collect-return flag by comparing the data gatherer's type with
 * gathererTypeValue. The static block must set that constant before any method compares against
 * it. createCopy is the one method that also changes an object it was given: it updates the
 * consumer definition it links as parent. The interceptor in this package later reads naming
 * rules, activity scope and parent back from a TransactionDefinition.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity.ActivityProducerConsumerConfiguration;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity.CustomActivityNamingRule;

class ActivityMatchConfigFactory {
    /**
     * Built once in the static block at class initialisation. Every collect-return check calls
     * equals on this constant, so a null gatherer type yields false rather than an exception.
     */
    static final String gathererTypeValue;

    /**
     * Builds a definition with naming rules, data capture switched on, the instrumentation point
     * gatherer config, the full set of correlation fields and the activity type as scope. Both the
     * DTO's correlation configuration and its gatherer config must be non-null, or a
     * NullPointerException is thrown part way through.
     */
    static TransactionDefinition createWithRules(ActivityProducerConsumerConfiguration activityDto, CustomActivityNamingRule[] namingRules) {
        TransactionDefinition transactionDefinition = new TransactionDefinition();
        transactionDefinition.setNamingRules(namingRules);
        // Only this method and createIdentifiedEnd switch data capture on; the other methods leave
        // the definition's default in place.
        transactionDefinition.setDataCapture(true);
        transactionDefinition.setDataGathererConfig(activityDto.getInstrumentationPointValidatorConfig());
        transactionDefinition.setSecondaryConfig(activityDto.getCorrelationConfiguration().getPayloadPointerConfig());
        // The gatherer config is read back from the definition rather than the DTO, so this line
        // must stay after setDataGathererConfig. Collect-return is true only when the gatherer
        // type equals gathererTypeValue.
        transactionDefinition.setCollectReturn(gathererTypeValue.equals(transactionDefinition.getDataGathererConfig().getGathererType()));
        transactionDefinition.setSecondaryScope(activityDto.getCorrelationConfiguration().getCorrelationPointValidatorConfig());
        transactionDefinition.setPattern(activityDto.getCorrelationConfiguration().getAccessMethod());
        transactionDefinition.setTargetName(activityDto.getCorrelationConfiguration().getAccessType());
        transactionDefinition.setClassTypes(activityDto.getCorrelationConfiguration().getParamClasses());
        transactionDefinition.setCustomName(activityDto.getCorrelationConfiguration().getFieldName());
        transactionDefinition.setLabel(activityDto.getCorrelationConfiguration().getHeaderKey());
        transactionDefinition.setActivityScope(activityDto.getActivityType());
        return transactionDefinition;
    }

    /**
     * Takes no naming rules and never sets collect-return. Beyond the gatherer config and
     * correlation fields, it maps the exit identifiers, the payload-naming flag, the
     * do-not-resolve flag and the payload collection pointer onto the definition.
     */
    static TransactionDefinition createFromConfiguration(ActivityProducerConsumerConfiguration activityDto) {
        TransactionDefinition transactionDefinition = new TransactionDefinition();
        transactionDefinition.setDataGathererConfig(activityDto.getInstrumentationPointValidatorConfig());
        // Exit identifiers are passed here as names, while the correlation's parameter classes go
        // to setClassTypes further down, so both class-type setters run on the same definition.
        transactionDefinition.setClassTypesFromNames(activityDto.getExitIdentifiers());
        // The DTO flags map onto differently named setters: the payload exit-call naming flag sets
        // active, and do-not-resolve sets record-errors. Keep these pairings when editing.
        transactionDefinition.setActive(activityDto.isUsePayloadForExitCallNaming());
        transactionDefinition.setRecordErrors(activityDto.isDoNotResolve());
        transactionDefinition.setDisplayName(activityDto.getPointerToPayloadCollection());
        transactionDefinition.setSecondaryConfig(activityDto.getCorrelationConfiguration().getPayloadPointerConfig());
        transactionDefinition.setSecondaryScope(activityDto.getCorrelationConfiguration().getCorrelationPointValidatorConfig());
        transactionDefinition.setPattern(activityDto.getCorrelationConfiguration().getAccessMethod());
        transactionDefinition.setTargetName(activityDto.getCorrelationConfiguration().getAccessType());
        transactionDefinition.setClassTypes(activityDto.getCorrelationConfiguration().getParamClasses());
        transactionDefinition.setCustomName(activityDto.getCorrelationConfiguration().getFieldName());
        transactionDefinition.setLabel(activityDto.getCorrelationConfiguration().getHeaderKey());
        transactionDefinition.setActivityScope(activityDto.getActivityType());
        return transactionDefinition;
    }

    /**
     * Copies naming rules, the correlation fields, record-errors and activity scope, but sets no
     * gatherer config and no collect-return. A missing instrumentation point config therefore
     * cannot fail here, though a null correlation configuration still does.
     */
    static TransactionDefinition createWithoutGathererConfig(ActivityProducerConsumerConfiguration activityDto, CustomActivityNamingRule[] namingRules) {
        TransactionDefinition transactionDefinition = new TransactionDefinition();
        transactionDefinition.setNamingRules(namingRules);
        transactionDefinition.setSecondaryConfig(activityDto.getCorrelationConfiguration().getPayloadPointerConfig());
        transactionDefinition.setSecondaryScope(activityDto.getCorrelationConfiguration().getCorrelationPointValidatorConfig());
        transactionDefinition.setPattern(activityDto.getCorrelationConfiguration().getAccessMethod());
        transactionDefinition.setTargetName(activityDto.getCorrelationConfiguration().getAccessType());
        transactionDefinition.setClassTypes(activityDto.getCorrelationConfiguration().getParamClasses());
        transactionDefinition.setCustomName(activityDto.getCorrelationConfiguration().getFieldName());
        transactionDefinition.setLabel(activityDto.getCorrelationConfiguration().getHeaderKey());
        transactionDefinition.setRecordErrors(activityDto.isDoNotResolve());
        transactionDefinition.setActivityScope(activityDto.getActivityType());
        return transactionDefinition;
    }

    /**
     * Produces the same fields as createWithRules except for data capture, and it adds
     * record-errors from the do-not-resolve flag. Collect-return again depends on a non-null
     * gatherer config set two lines earlier.
     */
    static TransactionDefinition createCounted(ActivityProducerConsumerConfiguration activityDto, CustomActivityNamingRule[] namingRules) {
        int n = AgentFlags.flowCounter;
        TransactionDefinition transactionDefinition = new TransactionDefinition();
        transactionDefinition.setNamingRules(namingRules);
        transactionDefinition.setDataGathererConfig(activityDto.getInstrumentationPointValidatorConfig());
        transactionDefinition.setSecondaryConfig(activityDto.getCorrelationConfiguration().getPayloadPointerConfig());
        transactionDefinition.setCollectReturn(gathererTypeValue.equals(transactionDefinition.getDataGathererConfig().getGathererType()));
        transactionDefinition.setSecondaryScope(activityDto.getCorrelationConfiguration().getCorrelationPointValidatorConfig());
        transactionDefinition.setPattern(activityDto.getCorrelationConfiguration().getAccessMethod());
        transactionDefinition.setTargetName(activityDto.getCorrelationConfiguration().getAccessType());
        transactionDefinition.setClassTypes(activityDto.getCorrelationConfiguration().getParamClasses());
        transactionDefinition.setCustomName(activityDto.getCorrelationConfiguration().getFieldName());
        transactionDefinition.setLabel(activityDto.getCorrelationConfiguration().getHeaderKey());
        transactionDefinition.setRecordErrors(activityDto.isDoNotResolve());
        transactionDefinition.setActivityScope(activityDto.getActivityType());
        if (AgentFlags.flowSwitch) {
            AgentFlags.flowCounter = ++n;
        }
        return transactionDefinition;
    }

    /**
     * Copies naming rules, the gatherer config and the correlation fields, then collect-return and
     * exclude-overrides. Unlike createWithRules, it sets no activity scope and no record-errors.
     */
    static TransactionDefinition createIdentified(ActivityProducerConsumerConfiguration activityDto, CustomActivityNamingRule[] namingRules) {
        TransactionDefinition transactionDefinition = new TransactionDefinition();
        transactionDefinition.setNamingRules(namingRules);
        transactionDefinition.setDataGathererConfig(activityDto.getInstrumentationPointValidatorConfig());
        transactionDefinition.setSecondaryConfig(activityDto.getCorrelationConfiguration().getPayloadPointerConfig());
        transactionDefinition.setSecondaryScope(activityDto.getCorrelationConfiguration().getCorrelationPointValidatorConfig());
        transactionDefinition.setPattern(activityDto.getCorrelationConfiguration().getAccessMethod());
        transactionDefinition.setTargetName(activityDto.getCorrelationConfiguration().getAccessType());
        transactionDefinition.setClassTypes(activityDto.getCorrelationConfiguration().getParamClasses());
        transactionDefinition.setCustomName(activityDto.getCorrelationConfiguration().getFieldName());
        transactionDefinition.setLabel(activityDto.getCorrelationConfiguration().getHeaderKey());
        transactionDefinition.setCollectReturn(gathererTypeValue.equals(transactionDefinition.getDataGathererConfig().getGathererType()));
        // Exclude-overrides takes the DTO's identify-transaction flag directly. For example, a DTO
        // with identifyTransaction true yields a definition with excludeOverrides true.
        transactionDefinition.setExcludeOverrides(activityDto.isIdentifyTransaction());
        return transactionDefinition;
    }

    /**
     * Matches createIdentified field for field, with one addition: data capture is switched on.
     */
    static TransactionDefinition createIdentifiedEnd(ActivityProducerConsumerConfiguration activityDto, CustomActivityNamingRule[] namingRules) {
        TransactionDefinition transactionDefinition = new TransactionDefinition();
        transactionDefinition.setNamingRules(namingRules);
        transactionDefinition.setDataCapture(true);
        transactionDefinition.setDataGathererConfig(activityDto.getInstrumentationPointValidatorConfig());
        transactionDefinition.setSecondaryConfig(activityDto.getCorrelationConfiguration().getPayloadPointerConfig());
        transactionDefinition.setSecondaryScope(activityDto.getCorrelationConfiguration().getCorrelationPointValidatorConfig());
        transactionDefinition.setPattern(activityDto.getCorrelationConfiguration().getAccessMethod());
        transactionDefinition.setTargetName(activityDto.getCorrelationConfiguration().getAccessType());
        transactionDefinition.setClassTypes(activityDto.getCorrelationConfiguration().getParamClasses());
        transactionDefinition.setCustomName(activityDto.getCorrelationConfiguration().getFieldName());
        transactionDefinition.setLabel(activityDto.getCorrelationConfiguration().getHeaderKey());
        transactionDefinition.setCollectReturn(gathererTypeValue.equals(transactionDefinition.getDataGathererConfig().getGathererType()));
        transactionDefinition.setExcludeOverrides(activityDto.isIdentifyTransaction());
        return transactionDefinition;
    }

    /**
     * Reads neither the correlation configuration nor the gatherer type, so it is the one method
     * that works on a DTO whose correlation configuration is null. It also leaves collect-return
     * unset even when a gatherer config is present.
     */
    static TransactionDefinition createMinimal(ActivityProducerConsumerConfiguration activityDto, CustomActivityNamingRule[] namingRules) {
        TransactionDefinition transactionDefinition = new TransactionDefinition();
        transactionDefinition.setNamingRules(namingRules);
        transactionDefinition.setDataGathererConfig(activityDto.getInstrumentationPointValidatorConfig());
        return transactionDefinition;
    }

    /**
     * Copies the same fields as createIdentified apart from exclude-overrides, which keeps its
     * default.
     */
    static TransactionDefinition createCorrelated(ActivityProducerConsumerConfiguration activityDto, CustomActivityNamingRule[] namingRules) {
        TransactionDefinition transactionDefinition = new TransactionDefinition();
        transactionDefinition.setNamingRules(namingRules);
        transactionDefinition.setDataGathererConfig(activityDto.getInstrumentationPointValidatorConfig());
        transactionDefinition.setSecondaryConfig(activityDto.getCorrelationConfiguration().getPayloadPointerConfig());
        transactionDefinition.setSecondaryScope(activityDto.getCorrelationConfiguration().getCorrelationPointValidatorConfig());
        transactionDefinition.setPattern(activityDto.getCorrelationConfiguration().getAccessMethod());
        transactionDefinition.setTargetName(activityDto.getCorrelationConfiguration().getAccessType());
        transactionDefinition.setClassTypes(activityDto.getCorrelationConfiguration().getParamClasses());
        transactionDefinition.setCustomName(activityDto.getCorrelationConfiguration().getFieldName());
        transactionDefinition.setLabel(activityDto.getCorrelationConfiguration().getHeaderKey());
        transactionDefinition.setCollectReturn(gathererTypeValue.equals(transactionDefinition.getDataGathererConfig().getGathererType()));
        return transactionDefinition;
    }

    /**
     * Links a consumer definition to a new correlation-side definition. Before building the new
     * definition, it replaces the passed consumer's gatherer config with the DTO's instrumentation
     * point config. Callers holding that consumer see the change, and it must not be null.
     */
    static TransactionDefinition createCopy(TransactionDefinition consumerMatchConfig, ActivityProducerConsumerConfiguration activityDto, CustomActivityNamingRule[] namingRules) {
        int n = AgentFlags.flowCounter;
        consumerMatchConfig.setDataGathererConfig(activityDto.getInstrumentationPointValidatorConfig());
        TransactionDefinition transactionDefinition = new TransactionDefinition();
        transactionDefinition.setNamingRules(namingRules);
        // The returned definition keeps the consumer as its parent. The interceptor passes that
        // parent value to CorrelationUtils.applyCorrelation.
        transactionDefinition.setParent(consumerMatchConfig);
        // The gatherer config here comes from the correlation configuration's own instrumentation
        // point validator, not from the DTO's top-level one given to the parent.
        transactionDefinition.setDataGathererConfig(activityDto.getCorrelationConfiguration().getInstrumentationPointValidatorConfig());
        transactionDefinition.setSecondaryConfig(activityDto.getCorrelationConfiguration().getPayloadPointerConfig());
        transactionDefinition.setSecondaryScope(activityDto.getCorrelationConfiguration().getCorrelationPointValidatorConfig());
        transactionDefinition.setPattern(activityDto.getCorrelationConfiguration().getAccessMethod());
        transactionDefinition.setTargetName(activityDto.getCorrelationConfiguration().getAccessType());
        transactionDefinition.setClassTypes(activityDto.getCorrelationConfiguration().getParamClasses());
        transactionDefinition.setCustomName(activityDto.getCorrelationConfiguration().getFieldName());
        transactionDefinition.setLabel(activityDto.getCorrelationConfiguration().getHeaderKey());
        // Only this method sets a timeout, taken from the correlation configuration's auto-purge
        // timeout.
        transactionDefinition.setTimeout(activityDto.getCorrelationConfiguration().getCrcAutoPurgeTimeout());
        // Collect-return is judged on the correlation-side gatherer type set above, so the
        // parent's gatherer type has no effect on it.
        transactionDefinition.setCollectReturn(gathererTypeValue.equals(transactionDefinition.getDataGathererConfig().getGathererType()));
        if (n != 0) {
            AgentFlags.flowSwitch = !AgentFlags.flowSwitch;
        }
        return transactionDefinition;
    }

    /**
     * Sets exactly the same fields, in the same order and from the same sources, as
     * createIdentified.
     */
    static TransactionDefinition createIdentifiedCorrelated(ActivityProducerConsumerConfiguration activityDto, CustomActivityNamingRule[] namingRules) {
        TransactionDefinition transactionDefinition = new TransactionDefinition();
        transactionDefinition.setNamingRules(namingRules);
        transactionDefinition.setDataGathererConfig(activityDto.getInstrumentationPointValidatorConfig());
        transactionDefinition.setSecondaryConfig(activityDto.getCorrelationConfiguration().getPayloadPointerConfig());
        transactionDefinition.setSecondaryScope(activityDto.getCorrelationConfiguration().getCorrelationPointValidatorConfig());
        transactionDefinition.setPattern(activityDto.getCorrelationConfiguration().getAccessMethod());
        transactionDefinition.setTargetName(activityDto.getCorrelationConfiguration().getAccessType());
        transactionDefinition.setClassTypes(activityDto.getCorrelationConfiguration().getParamClasses());
        transactionDefinition.setCustomName(activityDto.getCorrelationConfiguration().getFieldName());
        transactionDefinition.setLabel(activityDto.getCorrelationConfiguration().getHeaderKey());
        transactionDefinition.setCollectReturn(gathererTypeValue.equals(transactionDefinition.getDataGathererConfig().getGathererType()));
        transactionDefinition.setExcludeOverrides(activityDto.isIdentifyTransaction());
        return transactionDefinition;
    }

    /**
     * Tolerates a missing correlation configuration and a missing gatherer config, skipping the
     * fields that depend on them. It always sets exclude-overrides, activity scope, verbose and
     * the end-segment correlation config.
     */
    static TransactionDefinition createOptionalCorrelation(ActivityProducerConsumerConfiguration activityDto, CustomActivityNamingRule[] namingRules) {
        TransactionDefinition transactionDefinition = new TransactionDefinition();
        transactionDefinition.setNamingRules(namingRules);
        transactionDefinition.setDataGathererConfig(activityDto.getInstrumentationPointValidatorConfig());
        // When the correlation configuration is null, all seven correlation fields keep their
        // defaults instead of throwing.
        if (activityDto.getCorrelationConfiguration() != null) {
            transactionDefinition.setSecondaryConfig(activityDto.getCorrelationConfiguration().getPayloadPointerConfig());
            transactionDefinition.setSecondaryScope(activityDto.getCorrelationConfiguration().getCorrelationPointValidatorConfig());
            transactionDefinition.setPattern(activityDto.getCorrelationConfiguration().getAccessMethod());
            transactionDefinition.setTargetName(activityDto.getCorrelationConfiguration().getAccessType());
            transactionDefinition.setClassTypes(activityDto.getCorrelationConfiguration().getParamClasses());
            transactionDefinition.setCustomName(activityDto.getCorrelationConfiguration().getFieldName());
            transactionDefinition.setLabel(activityDto.getCorrelationConfiguration().getHeaderKey());
        }
        // Collect-return is set only when a gatherer config exists. With a null instrumentation
        // point config, it keeps the definition's default.
        if (transactionDefinition.getDataGathererConfig() != null) {
            transactionDefinition.setCollectReturn(gathererTypeValue.equals(transactionDefinition.getDataGathererConfig().getGathererType()));
        }
        transactionDefinition.setExcludeOverrides(activityDto.isIdentifyTransaction());
        transactionDefinition.setActivityScope(activityDto.getActivityType());
        // Verbose takes the DTO's on-method-end flag, and the end-segment correlation config is
        // stored as the definition's correlation config.
        transactionDefinition.setVerbose(activityDto.isOnMethodEnd());
        transactionDefinition.setCorrelationConfig(activityDto.getEndSegmentCorrelationConfig());
        return transactionDefinition;
    }

    static {
        // XOR-decode the gatherer type constant
        char[] cArray = "".toCharArray();
        // Each character of the literal is XORed with the character at position i % 5 of a fixed
        // five-character key.
        int n = cArray.length;
        char[] cArray2 = cArray;
        for (int i = 0; i < n; ++i) {
            char c = cArray2[i];
            cArray2[i] = (char)(c ^ "(N)9a".charAt(i % 5));
        }
        // The array is changed in place and then interned, so gathererTypeValue is an interned
        // string ready for the equals checks above.
        gathererTypeValue = new String(cArray2).intern();
    }
}
