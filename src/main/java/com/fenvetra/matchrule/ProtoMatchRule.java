/*
 * Holds a protobuf message with five fields (a nested config message, a pattern string, a 64-bit
 * count, a label string and a boolean flag) and converts it to and from the protobuf wire format.
 * Parsing goes through PARSER, whose parsePartialFrom runs the stream constructor, and every
 * static parseFrom and parseDelimitedFrom helper delegates to it. Messages come either from that
 * path or from ProtoMatchRuleBuilder.buildPartial. In both cases the bitField0_ word records which
 * fields were present, and the has* methods, writeTo and getSerializedSize all consult it. The two
 * string fields hold either a String or a ByteString, and their getters convert lazily in each
 * direction.
 */
package com.fenvetra.matchrule;

import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Parser;
import com.google.protobuf.UnknownFieldSet;
import com.fenvetra.ee.agent.util.AgentFlags;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectStreamException;

public final class ProtoMatchRule extends
        GeneratedMessage implements
        ProtoMatchRuleOrBuilder {

  /**
   * Used by buildPartial. It takes only the builder's unknown fields, and buildPartial copies the
   * declared fields in afterwards.
   */
  private ProtoMatchRule(GeneratedMessage.Builder<?> builder) {
    super((GeneratedMessage.Builder) builder);
    this.unknownFields = builder.getUnknownFields();
  }
  /**
   * Used only for the default instance. The argument is ignored, and field defaults are set later
   * by initFields in the static block.
   */
  private ProtoMatchRule(boolean noInit) {
    this.unknownFields = UnknownFieldSet.getDefaultInstance();
  }

  private static final ProtoMatchRule defaultInstance;
  public static ProtoMatchRule getDefaultInstance() {
    return defaultInstance;
  }

  public ProtoMatchRule getDefaultInstanceForType() {
    return defaultInstance;
  }

  /**
   * Fields not recognized during parsing are kept here so that writeTo can emit them again after
   * the known fields.
   */
  private final UnknownFieldSet unknownFields;
  @Override
  public final UnknownFieldSet getUnknownFields() {
    return this.unknownFields;
  }
  private ProtoMatchRule(
          CodedInputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws InvalidProtocolBufferException {
    final int loopFlag = AgentFlags.loopFlag;
    // Defaults must be in place before reading, because fields absent from the stream keep these
    // values and their presence bits stay clear.
    initFields();
    int mutable_bitField0_ = 0;
    UnknownFieldSet.Builder unknownFields =
            UnknownFieldSet.newBuilder();
    try {
      boolean done = false;
      // with a non-zero loop flag the cases fall through and the loop runs once
      do {
        if (done) {
          break;
        }
        // A tag packs field number and wire type as (number << 3) | type. For example, 10 is field
        // 1 with type 2 (length-delimited), 24 is field 3 with type 0 (varint), and 40 is field 5
        // with type 0. A tag of 0 marks the end of input.
        int tag = input.readTag();
        switch (tag) {
          case 0:
            done = true;
            if (loopFlag == 0) {
              break;
            }
          default: {
            // parseUnknownField stores an unrecognized field in the builder and returns false on
            // an end-group tag, which ends the loop.
            if (parseUnknownField(input, unknownFields,
                    extensionRegistry, tag)) {
              break;
            }
            done = true;
            if (loopFlag == 0) {
              break;
            }
          }
          case 10: {
            ProtoRuleConfigBuilder configBuilder = null;
            // If field 1 occurs again, it is merged into the config already read instead of
            // replacing it, following protobuf's rule for embedded messages.
            if (((bitField0_ & 0x00000001) == 0x00000001)) {
              configBuilder = config.toBuilder();
            }
            config = input.readMessage(ProtoRuleConfig.PARSER,
                    extensionRegistry);
            if (configBuilder != null) {
              configBuilder.mergeFrom(config);
              config = configBuilder.buildPartial();
            }
            bitField0_ |= 0x00000001;
            if (loopFlag == 0) {
              break;
            }
          }
          case 18: {
            bitField0_ |= 0x00000002;
            // Kept as raw bytes; getPattern converts them to text on first access.
            pattern = input.readBytes();
            if (loopFlag == 0) {
              break;
            }
          }
          case 24: {
            bitField0_ |= 0x00000004;
            count = input.readInt64();
            if (loopFlag == 0) {
              break;
            }
          }
          case 34: {
            bitField0_ |= 0x00000008;
            label = input.readBytes();
            if (loopFlag == 0) {
              break;
            }
          }
          case 40: {
            bitField0_ |= 0x00000010;
            flag = input.readBool();
          }
        }
      } while (loopFlag == 0);
    } catch (InvalidProtocolBufferException e) {
      // Attaches the partly built message so that callers can inspect what was read before the
      // failure.
      throw e.setUnfinishedMessage(this);
    } catch (IOException e) {
      throw new InvalidProtocolBufferException(
              e.getMessage()).setUnfinishedMessage(this);
    } finally {
      // Runs on success and failure alike, so unknown fields read so far are kept even when
      // parsing throws.
      this.unknownFields = unknownFields.build();
      makeExtensionsImmutable();
    }
  }
  public static final Descriptors.Descriptor
  getDescriptor() {
    return ProtoDescriptors.getProtoMatchRuleDescriptor();
  }

  protected FieldAccessorTable
  internalGetFieldAccessorTable() {
    return ProtoDescriptors.getProtoMatchRuleFieldAccessorTable()
            .ensureFieldAccessorsInitialized(
                    ProtoMatchRule.class, ProtoMatchRuleBuilder.class);
  }

  public static Parser<ProtoMatchRule> PARSER =
          new AbstractParser<ProtoMatchRule>() {
            @Override
            public ProtoMatchRule parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
              return (ProtoMatchRule)(new ProtoMatchRule(input, extensionRegistry));
            }
          };
  @Override
  public Parser<ProtoMatchRule> getParserForType() {
    return PARSER;
  }
  /**
   * Presence bits: 0x1 config, 0x2 pattern, 0x4 count, 0x8 label, 0x10 flag. A bit is set only
   * when its field was parsed or merged, never because the field holds its default.
   */
  private int bitField0_;
  public static final int CONFIG_FIELD_NUMBER = 1;
  private ProtoRuleConfig config;
  public boolean hasConfig() {
    return ((bitField0_ & 0x00000001) == 0x00000001);
  }
  public ProtoRuleConfig getConfig() {
    return config;
  }
  public ProtoRuleConfigOrBuilder getConfigOrBuilder() {
    return config;
  }
  public static final int PATTERN_FIELD_NUMBER = 2;
  private Object pattern;
  public boolean hasPattern() {
    return ((bitField0_ & 0x00000002) == 0x00000002);
  }
  public String getPattern() {
    // Stored bytes are decoded as UTF-8, and the String is cached only when the bytes are valid
    // UTF-8. Invalid input therefore keeps its original bytes for getPatternBytes and for
    // reserializing.
    Object ref = pattern;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs =
              (ByteString) ref;
      String s = bs.toStringUtf8();
      if (bs.isValidUtf8()) {
        pattern = s;
      }
      return s;
    }
  }
  public ByteString
  getPatternBytes() {
    // This is the reverse cache: a String is encoded once and the ByteString replaces it, so later
    // size and write calls reuse the bytes.
    Object ref = pattern;
    if (ref instanceof String) {
      ByteString b =
              ByteString.copyFromUtf8(
                      (String) ref);
      pattern = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  public static final int COUNT_FIELD_NUMBER = 3;
  private long count;
  public boolean hasCount() {
    return ((bitField0_ & 0x00000004) == 0x00000004);
  }
  public long getCount() {
    return count;
  }

  public static final int LABEL_FIELD_NUMBER = 4;
  private Object label;
  public boolean hasLabel() {
    return ((bitField0_ & 0x00000008) == 0x00000008);
  }
  public String getLabel() {
    // Same lazy conversion as getPattern, applied to the label.
    Object ref = label;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs =
              (ByteString) ref;
      String s = bs.toStringUtf8();
      if (bs.isValidUtf8()) {
        label = s;
      }
      return s;
    }
  }
  public ByteString
  getLabelBytes() {
    Object ref = label;
    if (ref instanceof String) {
      ByteString b =
              ByteString.copyFromUtf8(
                      (String) ref);
      label = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  public static final int FLAG_FIELD_NUMBER = 5;
  private boolean flag;
  public boolean hasFlag() {
    return ((bitField0_ & 0x00000010) == 0x00000010);
  }
  public boolean getFlag() {
    return flag;
  }

  private void initFields() {
    // Defaults for absent fields are the default config, empty strings, zero and false. The
    // presence word is left untouched.
    config = ProtoRuleConfig.getDefaultInstance();
    pattern = "";
    count = 0L;
    label = "";
    flag = false;
  }
  private byte memoizedIsInitialized = -1;
  public final boolean isInitialized() {
    // There are no required fields, so the first call stores 1 and every call returns true.
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized != -1) return isInitialized == 1;

    memoizedIsInitialized = 1;
    return true;
  }

  public void writeTo(CodedOutputStream output)
          throws IOException {
    // Called for its side effect: it memoizes this message's size before any bytes are written.
    // Fields then go out in field-number order, each only if its presence bit is set, followed by
    // the unknown fields.
    getSerializedSize();
    if (((bitField0_ & 0x00000001) == 0x00000001)) {
      output.writeMessage(1, config);
    }
    if (((bitField0_ & 0x00000002) == 0x00000002)) {
      output.writeBytes(2, getPatternBytes());
    }
    if (((bitField0_ & 0x00000004) == 0x00000004)) {
      output.writeInt64(3, count);
    }
    if (((bitField0_ & 0x00000008) == 0x00000008)) {
      output.writeBytes(4, getLabelBytes());
    }
    if (((bitField0_ & 0x00000010) == 0x00000010)) {
      output.writeBool(5, flag);
    }
    getUnknownFields().writeTo(output);
  }

  private int memoizedSerializedSize = -1;
  public int getSerializedSize() {
    // The size is memoized because a built message does not change; -1 means not yet computed.
    // Example: with only count = 300 set, the size is 1 tag byte plus a 2-byte varint, so 3, plus
    // the unknown fields' size.
    int size = memoizedSerializedSize;
    if (size != -1) return size;

    size = 0;
    if (((bitField0_ & 0x00000001) == 0x00000001)) {
      size += CodedOutputStream
              .computeMessageSize(1, config);
    }
    if (((bitField0_ & 0x00000002) == 0x00000002)) {
      size += CodedOutputStream
              .computeBytesSize(2, getPatternBytes());
    }
    if (((bitField0_ & 0x00000004) == 0x00000004)) {
      size += CodedOutputStream
              .computeInt64Size(3, count);
    }
    if (((bitField0_ & 0x00000008) == 0x00000008)) {
      size += CodedOutputStream
              .computeBytesSize(4, getLabelBytes());
    }
    if (((bitField0_ & 0x00000010) == 0x00000010)) {
      size += CodedOutputStream
              .computeBoolSize(5, flag);
    }
    size += getUnknownFields().getSerializedSize();
    memoizedSerializedSize = size;
    return size;
  }

  @Override
  protected Object writeReplace()
          throws ObjectStreamException {
    return super.writeReplace();
  }

  private static final long serialVersionUID = 0L;

  /**
   * Every parse helper delegates to PARSER, so all of them end in the stream constructor.
   */
  public static ProtoMatchRule parseFrom(ByteString data) throws InvalidProtocolBufferException {
    return (ProtoMatchRule)PARSER.parseFrom(data);
  }

  public static ProtoMatchRule parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
    return (ProtoMatchRule)PARSER.parseFrom(data, extensionRegistry);
  }

  public static ProtoMatchRule parseFrom(byte[] data) throws InvalidProtocolBufferException {
    return (ProtoMatchRule)PARSER.parseFrom(data);
  }

  public static ProtoMatchRule parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
    return (ProtoMatchRule)PARSER.parseFrom(data, extensionRegistry);
  }

  public static ProtoMatchRule parseFrom(InputStream input) throws IOException {
    return (ProtoMatchRule)PARSER.parseFrom(input);
  }

  public static ProtoMatchRule parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
    return (ProtoMatchRule)PARSER.parseFrom(input, extensionRegistry);
  }

  /**
   * Reads a varint length prefix first and then exactly that many bytes as one message, which lets
   * several messages share one stream.
   */
  public static ProtoMatchRule parseDelimitedFrom(InputStream input) throws IOException {
    return (ProtoMatchRule)PARSER.parseDelimitedFrom(input);
  }

  public static ProtoMatchRule parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
    return (ProtoMatchRule)PARSER.parseDelimitedFrom(input, extensionRegistry);
  }

  public static ProtoMatchRule parseFrom(CodedInputStream input) throws IOException {
    return (ProtoMatchRule)PARSER.parseFrom(input);
  }

  public static ProtoMatchRule parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
    return (ProtoMatchRule)PARSER.parseFrom(input, extensionRegistry);
  }

  public static ProtoMatchRuleBuilder newBuilder() {
    return ProtoMatchRuleBuilder.create();
  }

  @Override
  public ProtoMatchRuleBuilder newBuilderForType() {
    return newBuilder();
  }

  /**
   * Copies source into a fresh builder; toBuilder goes through this method.
   */
  public static ProtoMatchRuleBuilder newBuilder(ProtoMatchRule source) {
    return newBuilder().mergeFrom(source);
  }

  @Override
  public ProtoMatchRuleBuilder toBuilder() {
    return newBuilder(this);
  }

  @Override
  protected ProtoMatchRuleBuilder newBuilderForType(GeneratedMessage.BuilderParent parent) {
    return new ProtoMatchRuleBuilder(parent);
  }

  /**
   * Builds a {@link ProtoMatchRule} from the rules merged into it. It stands inside the message because the message
   * hands it a {@code GeneratedMessage.BuilderParent}, a type a top-level class cannot name in protobuf-java 3.25.
   */
  public static final class ProtoMatchRuleBuilder extends GeneratedMessage.Builder<ProtoMatchRuleBuilder> {
    /**
     * Uses the same presence bits as the message; buildPartial copies this word unchanged.
     */
    private int bitField0_;
    private ProtoRuleConfig config = ProtoRuleConfig.getDefaultInstance();
    private Object pattern = "";
    private long count;
    private Object label = "";
    private boolean flag;

    private ProtoMatchRuleBuilder() {
    }

    private ProtoMatchRuleBuilder(GeneratedMessage.BuilderParent parent) {
      super(parent);
    }

    private static ProtoMatchRuleBuilder create() {
      return new ProtoMatchRuleBuilder();
    }

    public ProtoMatchRuleBuilder mergeFrom(ProtoMatchRule other) {
      // Only fields present in other are taken. When both sides have a config, the two are merged
      // field by field; otherwise other's config replaces it. Scalars overwrite.
      if (other.hasConfig()) {
        config = (bitField0_ & 0x00000001) == 0x00000001
                ? config.toBuilder().mergeFrom(other.getConfig()).buildPartial() : other.getConfig();
        bitField0_ |= 0x00000001;
      }
      if (other.hasPattern()) {
        // Copies the stored String or ByteString as is, without any conversion; the label below is
        // handled the same way.
        pattern = other.pattern;
        bitField0_ |= 0x00000002;
      }
      if (other.hasCount()) {
        count = other.getCount();
        bitField0_ |= 0x00000004;
      }
      if (other.hasLabel()) {
        label = other.label;
        bitField0_ |= 0x00000008;
      }
      if (other.hasFlag()) {
        flag = other.getFlag();
        bitField0_ |= 0x00000010;
      }
      mergeUnknownFields(other.getUnknownFields());
      onChanged();
      return this;
    }

    @Override
    public ProtoMatchRuleBuilder mergeFrom(com.google.protobuf.Message other) {
      // Any other Message type falls back to the generic, descriptor-driven merge of the
      // superclass.
      if (other instanceof ProtoMatchRule) {
        return mergeFrom((ProtoMatchRule) other);
      }
      return super.mergeFrom(other);
    }

    public ProtoMatchRule build() {
      // Since isInitialized always returns true, there is no required-field check to perform
      // before building.
      return buildPartial();
    }

    public ProtoMatchRule buildPartial() {
      // The new message receives the builder's current field values and presence word. onBuilt
      // then lets the base builder record that a build happened.
      ProtoMatchRule result = new ProtoMatchRule(this);
      result.config = config;
      result.pattern = pattern;
      result.count = count;
      result.label = label;
      result.flag = flag;
      result.bitField0_ = bitField0_;
      onBuilt();
      return result;
    }

    public ProtoMatchRule getDefaultInstanceForType() {
      return ProtoMatchRule.getDefaultInstance();
    }

    @Override
    public Descriptors.Descriptor getDescriptorForType() {
      return ProtoMatchRule.getDescriptor();
    }

    @Override
    protected FieldAccessorTable internalGetFieldAccessorTable() {
      return ProtoDescriptors.getProtoMatchRuleFieldAccessorTable()
              .ensureFieldAccessorsInitialized(ProtoMatchRule.class, ProtoMatchRuleBuilder.class);
    }
  }

  static {
    // The presence word of the default instance stays zero, so every has* method on it returns
    // false.
    defaultInstance = new ProtoMatchRule(true);
    defaultInstance.initFields();
  }
}
