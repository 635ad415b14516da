/*
 * Accumulates the unknown fields of every configuration merged in and wraps them in a new
 * ProtoRuleConfig when built. Merges from other message types fall back to the base builder's
 * field-by-field merge.
 */
package com.fenvetra.matchrule;

import com.google.protobuf.Descriptors;
import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.Message;

/** Builds a {@link ProtoRuleConfig}: it gathers the unknown fields of the configurations merged into it. */
public final class ProtoRuleConfigBuilder extends GeneratedMessage.Builder<ProtoRuleConfigBuilder>
        implements ProtoRuleConfigOrBuilder {

    public ProtoRuleConfigBuilder mergeFrom(ProtoRuleConfig other) {
        // Merging twice appends rather than replaces: if both configurations carry field 1, with
        // values 5 and 6, the built result carries field 1 with both values.
        mergeUnknownFields(other.getUnknownFields());
        return this;
    }

    @Override
    public ProtoRuleConfigBuilder mergeFrom(Message other) {
        if (other instanceof ProtoRuleConfig) {
            return mergeFrom((ProtoRuleConfig) other);
        }
        return super.mergeFrom(other);
    }

    public ProtoRuleConfig build() {
        // No isInitialized check is needed, because the message has no required fields.
        return buildPartial();
    }

    public ProtoRuleConfig buildPartial() {
        ProtoRuleConfig result = new ProtoRuleConfig(getUnknownFields());
        onBuilt();
        return result;
    }

    public ProtoRuleConfig getDefaultInstanceForType() {
        return ProtoRuleConfig.getDefaultInstance();
    }

    @Override
    public Descriptors.Descriptor getDescriptorForType() {
        return ProtoRuleConfig.getDescriptor();
    }

    @Override
    protected GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
        return ProtoDescriptors.getProtoRuleConfigFieldAccessorTable()
                .ensureFieldAccessorsInitialized(ProtoRuleConfig.class, ProtoRuleConfigBuilder.class);
    }
}
