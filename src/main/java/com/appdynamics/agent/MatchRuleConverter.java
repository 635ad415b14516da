/*
 * Base type for converters that each take one rule type T and write it into the condition builder
 * they are given, changing that builder in place.
 */
package com.appdynamics.agent;

import appdynamics.pb.TransactionMatchPointConfig;

/**
 * Writes one kind of custom match rule into an entry point match condition.
 */
abstract class MatchRuleConverter<T> {
    MatchRuleConverter() {
    }

    abstract void populate(TransactionMatchPointConfig.EntryPointMatchCondition.Builder entryPointMatchCondition, T match);
}
