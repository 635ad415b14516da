/*
 * Holds a match rule's configuration as nothing but the unknown fields read from the wire.
 * Parsing, size and writing all go through that one UnknownFieldSet, so a round trip returns the
 * same fields it read. The parser builds the set from a coded stream and wraps it in a new
 * message. Builders made by newBuilderForType or toBuilder merge those fields back in. Descriptor
 * and field accessor table come from ProtoDescriptors.
 */
package com.fenvetra.matchrule;

import com.google.protobuf.AbstractParser;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Parser;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;

/**
 * The configuration message of a match rule ({@link ProtoMatchRule#getConfig()}). The tree names none of its fields,
 * so it carries what it reads as unknown fields and writes them back as read.
 */
public final class ProtoRuleConfig extends GeneratedMessage implements ProtoRuleConfigOrBuilder {

    /**
     * Shared empty message returned by both default-instance getters; its unknown set is empty, so
     * it writes nothing and has size zero.
     */
    private static final ProtoRuleConfig defaultInstance = new ProtoRuleConfig(UnknownFieldSet.getDefaultInstance());

    public static final Parser<ProtoRuleConfig> PARSER = new AbstractParser<ProtoRuleConfig>() {
        @Override
        public ProtoRuleConfig parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            try {
                // Reads the stream to its end into one unknown set; the message declares no
                // fields, so every tag read lands there.
                return new ProtoRuleConfig(UnknownFieldSet.newBuilder().mergeFrom(input, extensionRegistry).build());
            } catch (InvalidProtocolBufferException e) {
                // InvalidProtocolBufferException is itself an IOException, so its catch must come
                // first to rethrow it unchanged; the next catch turns any other I/O failure into
                // the parser's declared exception, keeping only its message.
                throw e;
            } catch (IOException e) {
                throw new InvalidProtocolBufferException(e.getMessage());
            }
        }
    };

    /**
     * Final and set once in the constructor, so a built message never changes its fields.
     */
    private final UnknownFieldSet unknownFields;

    ProtoRuleConfig(UnknownFieldSet unknownFields) {
        this.unknownFields = unknownFields;
    }

    public static ProtoRuleConfig getDefaultInstance() {
        return defaultInstance;
    }

    public static Descriptors.Descriptor getDescriptor() {
        return ProtoDescriptors.getProtoRuleConfigDescriptor();
    }

    public ProtoRuleConfig getDefaultInstanceForType() {
        return defaultInstance;
    }

    @Override
    public UnknownFieldSet getUnknownFields() {
        return unknownFields;
    }

    @Override
    protected FieldAccessorTable internalGetFieldAccessorTable() {
        return ProtoDescriptors.getProtoRuleConfigFieldAccessorTable()
                .ensureFieldAccessorsInitialized(ProtoRuleConfig.class, ProtoRuleConfigBuilder.class);
    }

    @Override
    public Parser<ProtoRuleConfig> getParserForType() {
        return PARSER;
    }

    /**
     * Nothing is required, so every message counts as complete and build never has a reason to
     * refuse one.
     */
    @Override
    public boolean isInitialized() {
        return true;
    }

    @Override
    public void writeTo(CodedOutputStream output) throws IOException {
        unknownFields.writeTo(output);
    }

    @Override
    public int getSerializedSize() {
        return unknownFields.getSerializedSize();
    }

    public ProtoRuleConfigBuilder newBuilderForType() {
        return new ProtoRuleConfigBuilder();
    }

    /** The configuration is a plain field of its match rule: no builder of it has a parent to tell of changes. */
    @Override
    protected ProtoRuleConfigBuilder newBuilderForType(BuilderParent parent) {
        return new ProtoRuleConfigBuilder();
    }

    public ProtoRuleConfigBuilder toBuilder() {
        return new ProtoRuleConfigBuilder().mergeFrom(this);
    }
}
