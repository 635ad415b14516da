/*
 * Mutable builder for SyncRequest messages with four string fields, one boolean, a repeated string
 * list and a repeated int list. Setters record presence in bitField and call onChanged.
 * buildPartial copies every field into a new SyncRequest and passes a presence mask remapped to
 * the message's layout. The list fields share storage with built or merged messages until
 * ensureTagsIsMutable or ensureCodesIsMutable copies them. Data enters through mergeSettings,
 * called directly, from mergeFrom(Message) or after a CodedInputStream is parsed.
 */
package com.fenvetra.matchrule;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.LazyStringArrayList;
import com.google.protobuf.LazyStringList;
import com.google.protobuf.Message;
import com.google.protobuf.UnmodifiableLazyStringList;
import com.fenvetra.ee.agent.util.AgentFlags;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class SyncRequestBuilder
  extends GeneratedMessage.Builder<SyncRequestBuilder>
  implements SyncRequestOrBuilder
{
  /**
   * Bits: 0x1 title, 0x2 description, 0x4 enabled, 0x10 owner and 0x20 region mark presence. 0x8
   * and 0x40 mean the builder owns a private mutable copy of tags or codes.
   */
  private int bitField;
  /**
   * Each string field holds either a String or a ByteString. The getters convert on demand and
   * cache the converted form in place.
   */
  private Object title = "";
  private Object description = "";
  private boolean enabled;
  /**
   * Starts as the shared empty list. Bit 0x8 is set only after ensureTagsIsMutable has made a
   * private copy.
   */
  private LazyStringList tags = LazyStringArrayList.EMPTY;
  private Object owner = "";
  private Object region = "";
  /**
   * Same copy-on-write scheme as tags, guarded by bit 0x40.
   */
  private List<Integer> codes = Collections.emptyList();
  
  public static final Descriptors.Descriptor getDescriptor()
  {
    return BaseFileDescriptors.getSyncRequestDescriptor();
  }
  
  protected GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable()
  {
    // Binds the descriptor's fields to the accessor methods of SyncRequest and this builder, for
    // reflective get and set.
    return BaseFileDescriptors.getSyncRequestFieldAccessorTable().ensureFieldAccessorsInitialized(SyncRequest.class, SyncRequestBuilder.class);
  }
  
  private SyncRequestBuilder()
  {
    initFields();
  }
  
  /**
   * The parent passed to super is the one onChanged reports edits to when this builder is nested.
   */
  private SyncRequestBuilder(GeneratedMessage.BuilderParent paramBuilderParent)
  {
    super(paramBuilderParent);
    initFields();
  }
  
  private void initFields()
  {
    if (SyncRequest.shouldInitFields()) {}
  }
  
  private static SyncRequestBuilder newBuilder()
  {
    return new SyncRequestBuilder();
  }
  
  /**
   * Each field goes back to its empty value and loses its bit, so every hasX returns false. The
   * lists return to shared empty instances, which also drops ownership.
   */
  public SyncRequestBuilder clear()
  {
    super.clear();
    this.title = "";
    this.bitField &= 0xFFFFFFFE;
    this.description = "";
    this.bitField &= 0xFFFFFFFD;
    this.enabled = false;
    this.bitField &= 0xFFFFFFFB;
    this.tags = LazyStringArrayList.EMPTY;
    this.bitField &= 0xFFFFFFF7;
    this.owner = "";
    this.bitField &= 0xFFFFFFEF;
    this.region = "";
    this.bitField &= 0xFFFFFFDF;
    this.codes = Collections.emptyList();
    this.bitField &= 0xFFFFFFBF;
    return this;
  }
  
  public SyncRequestBuilder clone()
  {
    // buildPartial freezes both lists and clears their ownership bits. The clone and this builder
    // therefore each copy a list before editing it, and never share a mutable one.
    return newBuilder().mergeSettings(buildPartial());
  }
  
  public Descriptors.Descriptor getDescriptorForType()
  {
    return BaseFileDescriptors.getSyncRequestDescriptor();
  }
  
  public SyncRequest getDefaultInstanceForType()
  {
    return SyncRequest.getDefaultInstance();
  }
  
  public SyncRequest build()
  {
    SyncRequest localSyncRequest = buildPartial();
    // Only build checks initialization. buildPartial returns the message as is.
    if (!localSyncRequest.isInitialized()) {
      throw newUninitializedMessageException(localSyncRequest);
    }
    return localSyncRequest;
  }
  
  public SyncRequest buildPartial()
  {
    SyncRequest localSyncRequest = new SyncRequest(this, null);
    // i is a snapshot taken before the list bits are cleared below. j collects the message's own
    // presence bits.
    int i = this.bitField;
    int j = 0;
    if ((i & 0x1) == 1) {
      j |= 0x1;
    }
    // Every field is copied whether or not its bit is set. Unset fields carry their cleared or
    // default values.
    SyncRequest.copyTitle(localSyncRequest, this.title);
    if ((i & 0x2) == 2) {
      j |= 0x2;
    }
    SyncRequest.copyDescription(localSyncRequest, this.description);
    if ((i & 0x4) == 4) {
      j |= 0x4;
    }
    SyncRequest.copyEnabled(localSyncRequest, this.enabled);
    // Wrapping the list and dropping bit 0x8 hands the list to the message. A later addTags then
    // copies it instead of changing the built message.
    if ((this.bitField & 0x8) == 8)
    {
      this.tags = new UnmodifiableLazyStringList(this.tags);
      this.bitField &= 0xFFFFFFF7;
    }
    SyncRequest.copyTags(localSyncRequest, this.tags);
    // The message mask has no bits for the lists, so owner and region shift down. For example,
    // title plus owner gives bitField 0x11, which becomes j = 0x9.
    if ((i & 0x10) == 16) {
      j |= 0x8;
    }
    SyncRequest.copyOwner(localSyncRequest, this.owner);
    if ((i & 0x20) == 32) {
      j |= 0x10;
    }
    SyncRequest.copyRegion(localSyncRequest, this.region);
    if ((this.bitField & 0x40) == 64)
    {
      this.codes = Collections.unmodifiableList(this.codes);
      this.bitField &= 0xFFFFFFBF;
    }
    SyncRequest.copyCodes(localSyncRequest, this.codes);
    // The remapped mask j is what the built message's hasX checks read.
    SyncRequest.copyBitField(localSyncRequest, j);
    onBuilt();
    return localSyncRequest;
  }
  
  public SyncRequestBuilder mergeFrom(Message paramMessage)
  {
    if ((paramMessage instanceof SyncRequest)) {
      return mergeSettings((SyncRequest)paramMessage);
    }
    super.mergeFrom(paramMessage);
    return this;
  }
  
  public SyncRequestBuilder mergeSettings(SyncRequest paramSyncRequest)
  {
    int i = AgentFlags.branchFlag;
    // Merging the default instance changes nothing and does not call onChanged.
    if (paramSyncRequest == SyncRequest.getDefaultInstance()) {
      return this;
    }
    if (paramSyncRequest.hasTitle())
    {
      this.bitField |= 0x1;
      // The raw Object is copied, so a String or ByteString value keeps its form without
      // conversion.
      this.title = SyncRequest.titleOf(paramSyncRequest);
      onChanged();
    }
    if (paramSyncRequest.hasDescription())
    {
      this.bitField |= 0x2;
      this.description = SyncRequest.descriptionOf(paramSyncRequest);
      onChanged();
    }
    if (paramSyncRequest.hasEnabled()) {
      // Goes through setEnabled, which sets bit 0x4 and calls onChanged.
      setEnabled(paramSyncRequest.getEnabled());
    }
    if (!SyncRequest.tagsOf(paramSyncRequest).isEmpty())
    {
      if (this.tags.isEmpty())
      {
        // An empty builder list is replaced by the source's list itself. Clearing bit 0x8 makes
        // any later edit copy it first, so the source message is never changed.
        this.tags = SyncRequest.tagsOf(paramSyncRequest);
        this.bitField &= 0xFFFFFFF7;
        if (i != 0)
        {
          ensureTagsIsMutable();
          this.tags.addAll(SyncRequest.tagsOf(paramSyncRequest));
        }
      }
      else
      {
        // A non-empty builder list is copied first if needed, then the source elements are
        // appended. Merging [a] into [b] gives [b, a].
        ensureTagsIsMutable();
        this.tags.addAll(SyncRequest.tagsOf(paramSyncRequest));
      }
      onChanged();
    }
    if (paramSyncRequest.hasOwner())
    {
      this.bitField |= 0x10;
      this.owner = SyncRequest.ownerOf(paramSyncRequest);
      onChanged();
    }
    if (paramSyncRequest.hasRegion())
    {
      this.bitField |= 0x20;
      this.region = SyncRequest.regionOf(paramSyncRequest);
      onChanged();
    }
    if (!SyncRequest.codesOf(paramSyncRequest).isEmpty())
    {
      if (this.codes.isEmpty())
      {
        this.codes = SyncRequest.codesOf(paramSyncRequest);
        this.bitField &= 0xFFFFFFBF;
        if (i != 0)
        {
          ensureCodesIsMutable();
          this.codes.addAll(SyncRequest.codesOf(paramSyncRequest));
        }
      }
      else
      {
        ensureCodesIsMutable();
        this.codes.addAll(SyncRequest.codesOf(paramSyncRequest));
      }
      onChanged();
    }
    // Unknown fields from the source are kept as well, so data this class does not declare
    // survives a merge.
    mergeUnknownFields(paramSyncRequest.getUnknownFields());
    return this;
  }
  
  public final boolean isInitialized()
  {
    return true;
  }
  
  public SyncRequestBuilder mergeFrom(CodedInputStream paramCodedInputStream, ExtensionRegistryLite paramExtensionRegistryLite)
    throws IOException
  {
    SyncRequest localSyncRequest = null;
    try
    {
      localSyncRequest = (SyncRequest)SyncRequest.PARSER.parsePartialFrom(paramCodedInputStream, paramExtensionRegistryLite);
    }
    catch (InvalidProtocolBufferException localInvalidProtocolBufferException)
    {
      // If parsing fails, the partly parsed message is kept. The finally block merges it before
      // the exception is rethrown, so fields read before the error stay in the builder.
      localSyncRequest = (SyncRequest)localInvalidProtocolBufferException.getUnfinishedMessage();
      throw localInvalidProtocolBufferException;
    }
    finally
    {
      if (localSyncRequest != null) {
        mergeSettings(localSyncRequest);
      }
    }
    return this;
  }
  
  public boolean hasTitle()
  {
    return (this.bitField & 0x1) == 1;
  }
  
  public String getTitle()
  {
    Object localObject = this.title;
    // A ByteString is decoded as UTF-8 once, and the String replaces it so later calls skip the
    // decoding.
    if (!(localObject instanceof String))
    {
      String str = ((ByteString)localObject).toStringUtf8();
      this.title = str;
      return str;
    }
    return (String)localObject;
  }
  
  public ByteString getTitleBytes()
  {
    Object localObject = this.title;
    if ((localObject instanceof String))
    {
      // This does the reverse of getTitle, caching the UTF-8 bytes in place of the String.
      ByteString localByteString = ByteString.copyFromUtf8((String)localObject);
      this.title = localByteString;
      return localByteString;
    }
    return (ByteString)localObject;
  }
  
  public SyncRequestBuilder setTitle(String paramString)
  {
    // Null is rejected. clearTitle is the way to unset the field.
    if (paramString == null) {
      throw new NullPointerException();
    }
    this.bitField |= 0x1;
    this.title = paramString;
    onChanged();
    return this;
  }
  
  public SyncRequestBuilder clearTitle()
  {
    this.bitField &= 0xFFFFFFFE;
    // Clearing takes the default instance's title, so getTitle afterwards matches an unset
    // message.
    this.title = SyncRequest.getDefaultInstance().getTitle();
    onChanged();
    return this;
  }
  
  public SyncRequestBuilder setTitleBytes(ByteString paramByteString)
  {
    if (paramByteString == null) {
      throw new NullPointerException();
    }
    this.bitField |= 0x1;
    this.title = paramByteString;
    onChanged();
    return this;
  }
  
  public boolean hasDescription()
  {
    return (this.bitField & 0x2) == 2;
  }
  
  public String getDescription()
  {
    Object localObject = this.description;
    if (!(localObject instanceof String))
    {
      String str = ((ByteString)localObject).toStringUtf8();
      this.description = str;
      return str;
    }
    return (String)localObject;
  }
  
  public ByteString getDescriptionBytes()
  {
    Object localObject = this.description;
    if ((localObject instanceof String))
    {
      ByteString localByteString = ByteString.copyFromUtf8((String)localObject);
      this.description = localByteString;
      return localByteString;
    }
    return (ByteString)localObject;
  }
  
  public SyncRequestBuilder setDescription(String paramString)
  {
    if (paramString == null) {
      throw new NullPointerException();
    }
    this.bitField |= 0x2;
    this.description = paramString;
    onChanged();
    return this;
  }
  
  public SyncRequestBuilder clearDescription()
  {
    this.bitField &= 0xFFFFFFFD;
    this.description = SyncRequest.getDefaultInstance().getDescription();
    onChanged();
    return this;
  }
  
  public SyncRequestBuilder setDescriptionBytes(ByteString paramByteString)
  {
    if (paramByteString == null) {
      throw new NullPointerException();
    }
    this.bitField |= 0x2;
    this.description = paramByteString;
    onChanged();
    return this;
  }
  
  public boolean hasEnabled()
  {
    return (this.bitField & 0x4) == 4;
  }
  
  public boolean getEnabled()
  {
    // Without bit 0x4 this returns the stored value, which clear and clearEnabled reset to false.
    return this.enabled;
  }
  
  public SyncRequestBuilder setEnabled(boolean paramBoolean)
  {
    this.bitField |= 0x4;
    this.enabled = paramBoolean;
    onChanged();
    return this;
  }
  
  public SyncRequestBuilder clearEnabled()
  {
    this.bitField &= 0xFFFFFFFB;
    this.enabled = false;
    onChanged();
    return this;
  }
  
  private void ensureTagsIsMutable()
  {
    // This copy-on-write step runs before every list mutation. Without it, edits would reach the
    // shared empty list or a list owned by a built or merged message.
    if ((this.bitField & 0x8) != 8)
    {
      this.tags = new LazyStringArrayList(this.tags);
      this.bitField |= 0x8;
    }
  }
  
  public List<String> getTagsList()
  {
    // The view wraps the current list object. After a later copy-on-write, it keeps showing the
    // old list, not the builder's new one.
    return Collections.unmodifiableList(this.tags);
  }
  
  public int getTagsCount()
  {
    return this.tags.size();
  }
  
  public String getTags(int paramInt)
  {
    return (String)this.tags.get(paramInt);
  }
  
  public ByteString getTagsBytes(int paramInt)
  {
    // Returns element paramInt in byte form. Out-of-range indexes throw, as in get.
    return this.tags.getByteString(paramInt);
  }
  
  public SyncRequestBuilder setTags(int paramInt, String paramString)
  {
    if (paramString == null) {
      throw new NullPointerException();
    }
    ensureTagsIsMutable();
    // Replaces an existing element only. An index outside 0 to size minus 1 throws, and nothing is
    // appended.
    this.tags.set(paramInt, paramString);
    onChanged();
    return this;
  }
  
  public SyncRequestBuilder addTags(String paramString)
  {
    if (paramString == null) {
      throw new NullPointerException();
    }
    ensureTagsIsMutable();
    this.tags.add(paramString);
    onChanged();
    return this;
  }
  
  public SyncRequestBuilder addAllTags(Iterable<String> paramIterable)
  {
    ensureTagsIsMutable();
    // Makes the private copy before adding, even when the iterable turns out to be empty.
    GeneratedMessage.Builder.addAll(paramIterable, this.tags);
    onChanged();
    return this;
  }
  
  public SyncRequestBuilder clearTags()
  {
    // Goes back to the shared empty instance and drops ownership, so the next add makes a fresh
    // copy.
    this.tags = LazyStringArrayList.EMPTY;
    this.bitField &= 0xFFFFFFF7;
    onChanged();
    return this;
  }
  
  public SyncRequestBuilder addTagsBytes(ByteString paramByteString)
  {
    if (paramByteString == null) {
      throw new NullPointerException();
    }
    ensureTagsIsMutable();
    this.tags.add(paramByteString);
    onChanged();
    return this;
  }
  
  public boolean hasOwner()
  {
    return (this.bitField & 0x10) == 16;
  }
  
  public String getOwner()
  {
    Object localObject = this.owner;
    if (!(localObject instanceof String))
    {
      String str = ((ByteString)localObject).toStringUtf8();
      this.owner = str;
      return str;
    }
    return (String)localObject;
  }
  
  public ByteString getOwnerBytes()
  {
    Object localObject = this.owner;
    if ((localObject instanceof String))
    {
      ByteString localByteString = ByteString.copyFromUtf8((String)localObject);
      this.owner = localByteString;
      return localByteString;
    }
    return (ByteString)localObject;
  }
  
  public SyncRequestBuilder setOwner(String paramString)
  {
    if (paramString == null) {
      throw new NullPointerException();
    }
    this.bitField |= 0x10;
    this.owner = paramString;
    onChanged();
    return this;
  }
  
  public SyncRequestBuilder clearOwner()
  {
    this.bitField &= 0xFFFFFFEF;
    this.owner = SyncRequest.getDefaultInstance().getOwner();
    onChanged();
    return this;
  }
  
  public SyncRequestBuilder setOwnerBytes(ByteString paramByteString)
  {
    if (paramByteString == null) {
      throw new NullPointerException();
    }
    this.bitField |= 0x10;
    this.owner = paramByteString;
    onChanged();
    return this;
  }
  
  public boolean hasRegion()
  {
    return (this.bitField & 0x20) == 32;
  }
  
  public String getRegion()
  {
    Object localObject = this.region;
    if (!(localObject instanceof String))
    {
      String str = ((ByteString)localObject).toStringUtf8();
      this.region = str;
      return str;
    }
    return (String)localObject;
  }
  
  public ByteString getRegionBytes()
  {
    Object localObject = this.region;
    if ((localObject instanceof String))
    {
      ByteString localByteString = ByteString.copyFromUtf8((String)localObject);
      this.region = localByteString;
      return localByteString;
    }
    return (ByteString)localObject;
  }
  
  public SyncRequestBuilder setRegion(String paramString)
  {
    if (paramString == null) {
      throw new NullPointerException();
    }
    this.bitField |= 0x20;
    this.region = paramString;
    onChanged();
    return this;
  }
  
  public SyncRequestBuilder clearRegion()
  {
    this.bitField &= 0xFFFFFFDF;
    this.region = SyncRequest.getDefaultInstance().getRegion();
    onChanged();
    return this;
  }
  
  public SyncRequestBuilder setRegionBytes(ByteString paramByteString)
  {
    if (paramByteString == null) {
      throw new NullPointerException();
    }
    this.bitField |= 0x20;
    this.region = paramByteString;
    onChanged();
    return this;
  }
  
  private void ensureCodesIsMutable()
  {
    if ((this.bitField & 0x40) != 64)
    {
      // Codes are copied into a plain ArrayList, which holds boxed Integers.
      this.codes = new ArrayList<>(this.codes);
      this.bitField |= 0x40;
    }
  }
  
  public List<Integer> getCodesList()
  {
    return Collections.unmodifiableList(this.codes);
  }
  
  public int getCodesCount()
  {
    return this.codes.size();
  }
  
  public int getCodes(int paramInt)
  {
    // The stored Integer is unboxed. An invalid index throws from the list.
    return ((Integer)this.codes.get(paramInt)).intValue();
  }
  
  public SyncRequestBuilder setCodes(int paramInt1, int paramInt2)
  {
    ensureCodesIsMutable();
    // The value is boxed before storing, since the list holds Integer objects.
    this.codes.set(paramInt1, Integer.valueOf(paramInt2));
    onChanged();
    return this;
  }
  
  public SyncRequestBuilder addCodes(int paramInt)
  {
    ensureCodesIsMutable();
    this.codes.add(Integer.valueOf(paramInt));
    onChanged();
    return this;
  }
  
  public SyncRequestBuilder addAllCodes(Iterable<? extends Integer> paramIterable)
  {
    ensureCodesIsMutable();
    // The private copy is made first, so the elements land in a list the builder owns.
    GeneratedMessage.Builder.addAll(paramIterable, this.codes);
    onChanged();
    return this;
  }
  
  public SyncRequestBuilder clearCodes()
  {
    this.codes = Collections.emptyList();
    this.bitField &= 0xFFFFFFBF;
    onChanged();
    return this;
  }
  
  /**
   * Both constructors are private, so this is the entry point for creating a builder from within
   * the package.
   */
  static SyncRequestBuilder newInstance()
  {
    return newBuilder();
  }
  
  SyncRequestBuilder(GeneratedMessage.BuilderParent paramBuilderParent, BuilderAccessMarker paramMarker)
  {
    // The marker argument only selects this overload. It forwards to the parent-aware constructor.
    this(paramBuilderParent);
  }
}
