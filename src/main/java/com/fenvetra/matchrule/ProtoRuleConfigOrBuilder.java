package com.fenvetra.matchrule;

import com.google.protobuf.MessageOrBuilder;

/** What the configuration message of a match rule answers; the tree names none of its fields. */
public interface ProtoRuleConfigOrBuilder extends MessageOrBuilder {
}
