/*
 * Read-side view shared by a match rule message and its builder: a nested configuration, pattern
 * and label strings with their byte forms, a count and a flag, each with its own has-check.
 */
package com.fenvetra.matchrule;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageOrBuilder;

/** What a match rule message answers of its fields. */
public interface ProtoMatchRuleOrBuilder extends MessageOrBuilder {

    boolean hasConfig();

    ProtoRuleConfig getConfig();

    ProtoRuleConfigOrBuilder getConfigOrBuilder();

    boolean hasPattern();

    String getPattern();

    ByteString getPatternBytes();

    boolean hasCount();

    long getCount();

    boolean hasLabel();

    String getLabel();

    ByteString getLabelBytes();

    boolean hasFlag();

    boolean getFlag();
}
