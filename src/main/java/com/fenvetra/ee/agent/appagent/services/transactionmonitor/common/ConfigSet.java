/*
 * Plain holder that ConfigFileReader fills by reflection, so each field's name is the XML
 * attribute or element name it is read from, and renaming a field changes the file format. Fields
 * stay non-final because the reader skips final ones, and any field absent from the file stays
 * null.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity.ActivityProducerConsumerConfiguration;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity.CustomActivityNamingRule;

import java.util.Arrays;

/**
 * What a configuration file of activity producers and consumers holds ({@link ConfigFileReader}): the producers and
 * consumers, the naming rules of their activities and the class and package patterns their rules are limited to.
 */
class ConfigSet {

    private ActivityProducerConsumerConfiguration[] configurations;
    private CustomActivityNamingRule[] rules;
    private StringMatch[] classPrefixes;
    private StringMatch[] packagePrefixes;

    ActivityProducerConsumerConfiguration[] getConfigurations() {
        return configurations;
    }

    CustomActivityNamingRule[] getRules() {
        return rules;
    }

    /** @return the class and package patterns as transaction settings, null when the file gives none */
    TransactionConfig getTransactionConfig() {
        // Returns null only when both pattern lists are absent; when one is given, the other is
        // passed as null.
        if (classPrefixes == null && packagePrefixes == null) {
            return null;
        }
        // Arrays.asList wraps the arrays as fixed-size lists without copying them.
        return new TransactionConfig(true, classPrefixes == null ? null : Arrays.asList(classPrefixes),
                packagePrefixes == null ? null : Arrays.asList(packagePrefixes));
    }

    boolean isEmpty() {
        // Only the producer and consumer configurations count, so naming rules or patterns alone
        // still leave the set empty.
        return configurations == null || configurations.length == 0;
    }
}
