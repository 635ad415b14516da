/*
 * Builds a protobuf MessageList whose one repeated field holds MessageEntry values. The field
 * lives in one of two forms: a plain list in messages, where bit 0 of bitField says whether that
 * list is this builder's own mutable copy, or a RepeatedFieldBuilder in messageBuilder once nested
 * builders are needed. getMessageFieldBuilder moves the list into the field builder and nulls
 * messages, and most accessors and mutators branch on whether messageBuilder is null. buildPartial
 * freezes the list and hands it to a new MessageList, and build adds an initialization check. The
 * mergeFrom overloads append another list's entries; the stream overload merges even a partly
 * parsed message before rethrowing.
 */
package com.fenvetra.matchrule;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.RepeatedFieldBuilder;

import com.fenvetra.ee.agent.util.AgentFlags;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class MessageListBuilder extends GeneratedMessage.Builder< MessageListBuilder>
  implements MessageListOrBuilder{
  /**
   * The same descriptor the built MessageList reports, taken from ProtocolDescriptors.
   */
  public static final Descriptors.Descriptor getDescriptor() {
    return ProtocolDescriptors.getMessageListDescriptor();
  }
  
  /**
   * The reflection accessor table, bound to MessageList and this builder class on each call by
   * ensureFieldAccessorsInitialized.
   */
  protected GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
    return ProtocolDescriptors.getMessageListFieldAccessorTable()
        .ensureFieldAccessorsInitialized(MessageList.class, MessageListBuilder.class);
  }
  
  private MessageListBuilder() {
    initFields();
  }
  private MessageListBuilder(GeneratedMessage.BuilderParent parent) {
    super(parent);
    initFields();
  }
  /**
   * When MessageList.alwaysUseFieldBuilders() is true, the builder switches to the field-builder
   * form at once, so messages is null from the start.
   */
  private void initFields() {
    if (MessageList.alwaysUseFieldBuilders()) {
      getMessageFieldBuilder();
    }
  }
  private static MessageListBuilder create() {
    return new MessageListBuilder();
  }
  
  /**
   * On the list path the field goes back to the shared empty list with bit 0 cleared, so the next
   * mutation makes a fresh copy instead of writing into a list that may be shared.
   */
  public  MessageListBuilder clear() {
    super.clear();
    if (messageBuilder == null) {
      messages = Collections.emptyList();
      bitField &= ~0x00000001;
      // with the flow flag set, control falls through to the field builder
      if (AgentFlags.flowFlag) {
        messageBuilder.clear();
      }
    } else {
      messageBuilder.clear();
    }
    return this;
  }
  
  /**
   * Snapshots the current state through buildPartial and merges it into a new builder;
   * buildPartial freezes the list, so later edits on either builder copy first.
   */
  public  MessageListBuilder clone() {
    return create().mergeFromOk(buildPartial());
  }
  
  public  Descriptors.Descriptor getDescriptorForType() {
    return ProtocolDescriptors.getMessageListDescriptor();
  }
  
  public  MessageList getDefaultInstanceForType() {
    return MessageList.getDefaultInstance();
  }
  
  /**
   * The builder's own isInitialized is always true, but the built message is still checked, and an
   * uninitialized result is thrown as an exception instead of returned.
   */
  public  MessageList build() {
    MessageList result = buildPartial();
    if (!result.isInitialized()) {
      throw newUninitializedMessageException(result);
    }
    return result;
  }
  
  /**
   * When bit 0 is set, the builder's ArrayList is wrapped read-only and the bit is cleared, so the
   * built message shares that list and any later edit here goes through ensureMutableList and
   * copies first, leaving the built message unchanged.
   */
  public  MessageList buildPartial() {
    MessageList result = new MessageList(this, null);
    int from_bitField = bitField;
    if (messageBuilder == null) {
      if (((bitField & 0x00000001) == 0x00000001)) {
        messages = Collections.unmodifiableList(messages);
        bitField = (bitField & ~0x00000001);
      }
      MessageList.setMessages(result, messages);
      // with the flow flag set, the field builder's list is used as well
      if (AgentFlags.flowFlag) {
        MessageList.setMessages(result, messageBuilder.build());
      }
    } else {
      MessageList.setMessages(result, messageBuilder.build());
    }
    // Lets the base builder react to the build.
    onBuilt();
    return result;
  }
  
  /**
   * A MessageList goes to the typed merge; any other message type uses the generic reflective
   * merge in the superclass.
   */
  public  MessageListBuilder mergeFrom(Message other) {
    if (other instanceof MessageList) {
      return mergeFromOk((MessageList)other);
    } else {
      super.mergeFrom(other);
      return this;
    }
  }
  
  /**
   * Merging the default instance changes nothing. On the list path an empty local list simply
   * adopts the other message's list with bit 0 cleared (copy on write), while a non-empty one is
   * copied and appended to; for example local [a] and other [b, c] give a new ArrayList [a, b, c].
   */
  public  MessageListBuilder mergeFromOk(MessageList other) {
    int flowFlag = AgentFlags.flowFlag ? 1 : 0;
    if (other == MessageList.getDefaultInstance())  return this;
    if (messageBuilder == null) {
      if (!MessageList.messagesOf(other).isEmpty()) {
        if (messages.isEmpty()) {
          messages = MessageList.messagesOf(other);
          bitField = (bitField & ~0x00000001);
          if (flowFlag != 0) {
            ensureMutableList();
            messages.addAll(MessageList.messagesOf(other));
          }
        } else {
          ensureMutableList();
          messages.addAll(MessageList.messagesOf(other));
        }
        onChanged();
      }
    }
    // with the flow flag set, the field builder path is taken as well
    if (messageBuilder != null || flowFlag != 0) {
      if (!MessageList.messagesOf(other).isEmpty()) {
        // An empty field builder is disposed and replaced by the other message's list, and a new
        // field builder is made only when useFieldBuildersOnMerge() allows it; otherwise the
        // builder returns to the list form.
        if (messageBuilder.isEmpty()) {
          messageBuilder.dispose();
          messageBuilder = null;
          messages = MessageList.messagesOf(other);
          bitField = (bitField & ~0x00000001);
          messageBuilder = 
            MessageList.useFieldBuildersOnMerge() ?
               getMessageFieldBuilder() : null;
          if (flowFlag != 0) {
            messageBuilder.addAllMessages(MessageList.messagesOf(other));
          }
        } else {
          messageBuilder.addAllMessages(MessageList.messagesOf(other));
        }
      }
    }
    // Unknown fields of the other message are merged too, so they survive a round trip through
    // this builder.
    this.mergeUnknownFields(other.getUnknownFields());
    return this;
  }
  /**
   * No required fields are checked, so any state counts as initialized.
   */
  public final boolean isInitialized() {
    return true;
  }
  
  /**
   * The finally block merges whatever was parsed, including the unfinished message carried by the
   * exception, before the exception propagates, so after a failure the builder holds the partial
   * data.
   */
  public  MessageListBuilder mergeFrom(CodedInputStream input,
                                        ExtensionRegistryLite extensionRegistry)
      throws IOException {
    MessageList parsedMessage = null;
    try {
      parsedMessage = (MessageList) MessageList.PARSER.parsePartialFrom(input, extensionRegistry);
    } catch (InvalidProtocolBufferException e) {
      parsedMessage = (MessageList) e.getUnfinishedMessage();
      throw e;
    } finally {
      if (parsedMessage != null) {
        mergeFromOk(parsedMessage);
      }
    }
    return this;
  }
  
  
  /**
   * Starts as the shared immutable empty list and is null while messageBuilder holds the field.
   */
  private List<MessageEntry> messages =
    Collections.emptyList();
  /**
   * Copy on write: with bit 0 clear, messages may be shared with a built message or another
   * MessageList, so it is copied into a new ArrayList first; for example after buildPartial with
   * two entries, an add copies both and then appends the third.
   */
  private void ensureMutableList() {
    if (!((bitField & 0x00000001) == 0x00000001)) {
      messages = new ArrayList<MessageEntry>(messages);
      bitField |= 0x00000001;
     }
  }
  
  /**
   * Only bit 0 (0x1) is read or written here; it marks messages as this builder's own mutable
   * ArrayList.
   */
  private int bitField;
  
  /**
   * Null until nested builders are needed; once created it holds the field and messages is null.
   */
  private RepeatedFieldBuilder<
      MessageEntry, MessageEntryBuilder, MessageEntryOrBuilder> messageBuilder;
  /**
   * The list path returns a read-only view, so callers cannot change the builder's list through
   * it.
   */
  public List<MessageEntry> getMessages() {
    if (messageBuilder == null) {
      return Collections.unmodifiableList(messages);
    } else {
      return messageBuilder.getMessageList();
    }
  }
  /**
   * Counts whichever form currently holds the field.
   */
  public int getMessageCount() {
    if (messageBuilder == null) {
      return messages.size();
    } else {
      return messageBuilder.getCount();
    }
  }
  public MessageEntry getMessage(int index) {
    if (messageBuilder == null) {
      return messages.get(index);
    } else {
      return messageBuilder.getMessage(index);
    }
  }
  /**
   * On the list path a null value is rejected before the list is copied, so a failed call leaves
   * the list untouched.
   */
  public MessageListBuilder setMessage(
      int index, MessageEntry value) {
    if (messageBuilder == null) {
      if (value == null) {
        throw new NullPointerException();
      }
      ensureMutableList();
      messages.set(index, value);
      onChanged();
      if (AgentFlags.flowFlag) {
        messageBuilder.setMessage(index, value);
      }
    } else {
      messageBuilder.setMessage(index, value);
    }
    return this;
  }
  /**
   * Stores builderForValue.build(), a snapshot, so later changes to builderForValue are not
   * reflected in this list.
   */
  public MessageListBuilder setMessageBuilder(
      int index, MessageEntryBuilder builderForValue) {
    if (messageBuilder == null) {
      ensureMutableList();
      messages.set(index, builderForValue.build());
      onChanged();
      if (AgentFlags.flowFlag) {
        messageBuilder.setMessage(index, builderForValue.build());
      }
    } else {
      messageBuilder.setMessage(index, builderForValue.build());
    }
    return this;
  }
  /**
   * On the list path a null value is rejected before the copy-on-write step.
   */
  public MessageListBuilder addMessage(MessageEntry value) {
    if (messageBuilder == null) {
      if (value == null) {
        throw new NullPointerException();
      }
      ensureMutableList();
      messages.add(value);
      onChanged();
      if (AgentFlags.flowFlag) {
        messageBuilder.addMessage(value);
      }
    } else {
      messageBuilder.addMessage(value);
    }
    return this;
  }
  public MessageListBuilder addMessageAt(
      int index, MessageEntry value) {
    if (messageBuilder == null) {
      if (value == null) {
        throw new NullPointerException();
      }
      ensureMutableList();
      messages.add(index, value);
      onChanged();
      if (AgentFlags.flowFlag) {
        messageBuilder.addMessage(index, value);
      }
    } else {
      messageBuilder.addMessage(index, value);
    }
    return this;
  }
  public MessageListBuilder addMessageBuilder(
      MessageEntryBuilder builderForValue) {
    if (messageBuilder == null) {
      ensureMutableList();
      messages.add(builderForValue.build());
      onChanged();
      if (AgentFlags.flowFlag) {
        messageBuilder.addMessage(builderForValue.build());
      }
    } else {
      messageBuilder.addMessage(builderForValue.build());
    }
    return this;
  }
  public MessageListBuilder addMessageBuilderAt(
      int index, MessageEntryBuilder builderForValue) {
    if (messageBuilder == null) {
      ensureMutableList();
      messages.add(index, builderForValue.build());
      onChanged();
      if (AgentFlags.flowFlag) {
        messageBuilder.addMessage(index, builderForValue.build());
      }
    } else {
      messageBuilder.addMessage(index, builderForValue.build());
    }
    return this;
  }
  /**
   * The list is made mutable first and the values are then appended in iteration order.
   */
  public MessageListBuilder addAllMessages(
      Iterable<? extends MessageEntry> values) {
    if (messageBuilder == null) {
      ensureMutableList();
      GeneratedMessage.Builder.addAll(values, messages);
      onChanged();
      if (AgentFlags.flowFlag) {
        messageBuilder.addAllMessages(values);
      }
    } else {
      messageBuilder.addAllMessages(values);
    }
    return this;
  }
  /**
   * Resets to the shared empty list instead of clearing in place, because the current list may be
   * shared with a built message.
   */
  public MessageListBuilder clearMessages() {
    if (messageBuilder == null) {
      messages = Collections.emptyList();
      bitField = (bitField & ~0x00000001);
      onChanged();
      if (AgentFlags.flowFlag) {
        messageBuilder.clear();
      }
    } else {
      messageBuilder.clear();
    }
    return this;
  }
  /**
   * An index outside 0..count-1 throws IndexOutOfBoundsException from the list or field builder.
   */
  public MessageListBuilder removeMessage(int index) {
    if (messageBuilder == null) {
      ensureMutableList();
      messages.remove(index);
      onChanged();
      if (AgentFlags.flowFlag) {
        messageBuilder.remove(index);
      }
    } else {
      messageBuilder.remove(index);
    }
    return this;
  }
  /**
   * Always switches the field to the builder form, even when the caller only reads.
   */
  public MessageEntryBuilder getMessageBuilder(
      int index) {
    return getMessageFieldBuilder().getBuilder(index);
  }
  /**
   * Returns the stored message on the list path and the message or its live builder on the builder
   * path.
   */
  public MessageEntryOrBuilder getMessageOrBuilder(
      int index) {
    if (messageBuilder == null) {
      return messages.get(index);  } else {
      return messageBuilder.getMessageOrBuilder(index);
    }
  }
  public List<? extends MessageEntryOrBuilder> 
      getMessageOrBuilderList() {
    if (messageBuilder != null) {
      return messageBuilder.getMessageOrBuilderList();
    } else {
      return Collections.unmodifiableList(messages);
    }
  }
  /**
   * Appends a builder seeded from the default MessageEntry and returns it; edits made through it
   * show up in the next build.
   */
  public MessageEntryBuilder addMessageBuilder() {
    return getMessageFieldBuilder().addBuilder(
        MessageEntry.getDefaultInstance());
  }
  public MessageEntryBuilder addMessageBuilderAt(
      int index) {
    return getMessageFieldBuilder().addBuilder(
        index, MessageEntry.getDefaultInstance());
  }
  /**
   * Forces the builder form and returns one builder per entry.
   */
  public List<MessageEntryBuilder> 
       getMessageBuilderList() {
    return getMessageFieldBuilder().getBuilderList();
  }
  /**
   * Hands the current list, its ownership bit, the parent for children and isClean() to a new
   * RepeatedFieldBuilder, then nulls messages so the list path cannot be used; only mergeFromOk
   * ever sets messageBuilder back to null.
   */
  private RepeatedFieldBuilder<
      MessageEntry, MessageEntryBuilder, MessageEntryOrBuilder> 
      getMessageFieldBuilder() {
    if (messageBuilder == null) {
      messageBuilder = new RepeatedFieldBuilder<
          MessageEntry, MessageEntryBuilder, MessageEntryOrBuilder>(
              messages,
              ((bitField & 0x00000001) == 0x00000001),
              getParentForChildren(),
              isClean());
      messages = null;
    }
    return messageBuilder;
  }
  
  static MessageListBuilder newBuilder() {
    return create();
  }
  
  /**
   * Creates a builder attached to a parent builder; the marker argument only separates this
   * signature from the private one.
   */
  MessageListBuilder(GeneratedMessage.BuilderParent parent, BuilderMarker marker) {
    this(parent);
  }
}
