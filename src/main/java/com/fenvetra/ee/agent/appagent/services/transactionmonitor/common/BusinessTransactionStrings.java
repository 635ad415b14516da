/*
 * Turns a business transaction into one of the texts BTStringConverter names, switching on the
 * conversion type.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransaction2;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.CustomMatchPointDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MatchCriteria;

/** Writes out one part of a business transaction as text; null where the transaction has no such part. */
public final class BusinessTransactionStrings {

    private BusinessTransactionStrings() {
    }

    public static String convert(BusinessTransaction2 bt, BTStringConverter.ConversionType type) {
        // A null type throws NullPointerException at the switch; a null bt throws for every type,
        // because each branch calls it.
        switch (type) {
            case ID:
                return String.valueOf(bt.getId());
            case NAME:
                return bt.getName();
            case COMPONENT:
                return String.valueOf(bt.getComponentId());
            case TYPE:
                return bt.getEntryPointType() == null ? null : bt.getEntryPointType().name();
            // Only MATCH_CRITERIA_TYPE and MATCH_CRITERIA_VALUE reach here. Both need the match
            // rule, so without criteria or without a rule both give null.
            default:
                MatchCriteria criteria = bt.getMatchCriteria();
                CustomMatchPointDefinition rule = criteria == null ? null : criteria.getMatchRule();
                if (rule == null) {
                    return null;
                }
                // The value is the rule's name; the type is the constant name of the rule's entry
                // point type, or null when the rule has none.
                if (type == BTStringConverter.ConversionType.MATCH_CRITERIA_VALUE) {
                    return rule.getName();
                }
                return rule.getEntryPointType() == null ? null : rule.getEntryPointType().name();
        }
    }
}
