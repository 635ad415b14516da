/*
 * Holds one protobuf file descriptor together with a Descriptor and a FieldAccessorTable for each
 * of thirteen message types, all in static fields. The static initializer at the end builds the
 * file descriptor from serialized descriptor strings and one dependency, then hands it to an
 * assigner, which fills the fields through the package-private setters. Other code in this package
 * reads them back through the matching getters. The class only stores and returns references; it
 * never builds or checks a message descriptor itself.
 */
package com.fenvetra.matchrule;

import com.google.protobuf.Descriptors.Descriptor;
import com.google.protobuf.Descriptors.FileDescriptor;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.GeneratedMessage.FieldAccessorTable;

/**
 * Final with a private constructor, so it can be neither subclassed nor instantiated and works
 * purely as a static holder.
 */
public final class ProtocolDescriptors {
	/**
	 * Null until setFileDescriptor runs. The JVM's class-initialization ordering makes values
	 * written during the static initializer visible to every thread that later uses the class.
	 */
	private static FileDescriptor fileDescriptor;
	/**
	 * Descriptors and accessor tables come in numbered pairs, and pair n belongs to one message
	 * type.
	 */
	private static Descriptor messageDescriptor1;
	/**
	 * Protobuf reflection, such as getField and setField on a message, uses this table to map the
	 * fields of the matching descriptor to the accessor methods of the message and builder
	 * classes.
	 */
	private static FieldAccessorTable messageAccessorTable1;
	private static Descriptor messageDescriptor2;
	private static FieldAccessorTable messageAccessorTable2;
	private static Descriptor messageDescriptor3;
	private static FieldAccessorTable messageAccessorTable3;
	private static Descriptor messageDescriptor4;
	private static FieldAccessorTable messageAccessorTable4;
	private static Descriptor messageDescriptor5;
	private static FieldAccessorTable messageAccessorTable5;
	private static Descriptor messageDescriptor6;
	private static FieldAccessorTable messageAccessorTable6;
	private static Descriptor messageDescriptor7;
	private static FieldAccessorTable messageAccessorTable7;
	private static Descriptor messageDescriptor8;
	private static FieldAccessorTable messageAccessorTable8;
	private static Descriptor messageDescriptor9;
	private static FieldAccessorTable messageAccessorTable9;
	private static Descriptor messageDescriptor10;
	private static FieldAccessorTable messageAccessorTable10;
	private static Descriptor messageDescriptor11;
	private static FieldAccessorTable messageAccessorTable11;
	private static Descriptor messageDescriptor12;
	private static FieldAccessorTable messageAccessorTable12;
	private static Descriptor messageDescriptor13;
	private static FieldAccessorTable messageAccessorTable13;

	/**
	 * Never called, so the type cannot be instantiated.
	 */
	private ProtocolDescriptors() {
	}

	/**
	 * Registers no extensions and leaves the given registry exactly as it was. Calling it is
	 * harmless but adds nothing.
	 */
	public static void registerAllExtensions(ExtensionRegistry extensionRegistry) {
	}

	public static FileDescriptor getFileDescriptor() {
		// A first call from another class runs the static initializer before returning. A call
		// made from inside that initializer, such as one from the assigner, sees null if
		// setFileDescriptor has not run yet.
		return fileDescriptor;
	}

	/* package */static Descriptor getMessageDescriptor1() {
		// The getters are package-private, so only types in this package can reach the message
		// descriptors and tables. Each one returns the field as last set, with no check and no
		// null guard.
		return messageDescriptor1;
	}

	/* package */static FieldAccessorTable getMessageAccessorTable1() {
		// Read this table together with descriptor 1, because the two numbers are meant to match.
		return messageAccessorTable1;
	}

	/* package */static Descriptor getMessageDescriptor2() {
		return messageDescriptor2;
	}

	/* package */static FieldAccessorTable getMessageAccessorTable2() {
		return messageAccessorTable2;
	}

	/* package */static Descriptor getMessageDescriptor3() {
		return messageDescriptor3;
	}

	/* package */static FieldAccessorTable getMessageAccessorTable3() {
		return messageAccessorTable3;
	}

	/* package */static Descriptor getMessageDescriptor4() {
		return messageDescriptor4;
	}

	/* package */static FieldAccessorTable getMessageAccessorTable4() {
		return messageAccessorTable4;
	}

	/* package */static Descriptor getMessageDescriptor5() {
		return messageDescriptor5;
	}

	/* package */static FieldAccessorTable getMessageAccessorTable5() {
		return messageAccessorTable5;
	}

	/* package */static Descriptor getMessageDescriptor6() {
		return messageDescriptor6;
	}

	/* package */static FieldAccessorTable getMessageAccessorTable6() {
		return messageAccessorTable6;
	}

	/* package */static Descriptor getMessageDescriptor7() {
		return messageDescriptor7;
	}

	/* package */static FieldAccessorTable getMessageAccessorTable7() {
		return messageAccessorTable7;
	}

	/* package */static Descriptor getMessageDescriptor8() {
		return messageDescriptor8;
	}

	/* package */static FieldAccessorTable getMessageAccessorTable8() {
		return messageAccessorTable8;
	}

	/* package */static Descriptor getMessageDescriptor9() {
		return messageDescriptor9;
	}

	/* package */static FieldAccessorTable getMessageAccessorTable9() {
		return messageAccessorTable9;
	}

	/* package */static Descriptor getMessageDescriptor10() {
		// Pairs keep their numbering past nine, so pair 10 follows pair 9 here and in the setters
		// below.
		return messageDescriptor10;
	}

	/* package */static FieldAccessorTable getMessageAccessorTable10() {
		return messageAccessorTable10;
	}

	/* package */static Descriptor getMessageDescriptor11() {
		return messageDescriptor11;
	}

	/* package */static FieldAccessorTable getMessageAccessorTable11() {
		return messageAccessorTable11;
	}

	/* package */static Descriptor getMessageDescriptor12() {
		return messageDescriptor12;
	}

	/* package */static FieldAccessorTable getMessageAccessorTable12() {
		return messageAccessorTable12;
	}

	/* package */static Descriptor getMessageDescriptor13() {
		return messageDescriptor13;
	}

	/* package */static FieldAccessorTable getMessageAccessorTable13() {
		return messageAccessorTable13;
	}

	/* package */static FileDescriptor setFileDescriptor(FileDescriptor fileDescriptor) {
		// Returns its argument so that the caller can store the value and go on using it in the
		// same expression.
		ProtocolDescriptors.fileDescriptor = fileDescriptor;
		return fileDescriptor;
	}

	/* package */static Descriptor setMessageDescriptor1(Descriptor messageDescriptor1) {
		// Overwrites any earlier value without checking it. A second call replaces descriptor 1
		// for every later getter call, and passing null makes getMessageDescriptor1 return null
		// again.
		ProtocolDescriptors.messageDescriptor1 = messageDescriptor1;
		return messageDescriptor1;
	}

	/* package */static FieldAccessorTable setMessageAccessorTable1(FieldAccessorTable messageAccessorTable1) {
		// Same store-and-return pattern as the descriptor setters. The table stored here is what
		// getMessageAccessorTable1 returns from then on.
		ProtocolDescriptors.messageAccessorTable1 = messageAccessorTable1;
		return messageAccessorTable1;
	}

	/* package */static Descriptor setMessageDescriptor2(Descriptor messageDescriptor2) {
		ProtocolDescriptors.messageDescriptor2 = messageDescriptor2;
		return messageDescriptor2;
	}

	/* package */static FieldAccessorTable setMessageAccessorTable2(FieldAccessorTable messageAccessorTable2) {
		ProtocolDescriptors.messageAccessorTable2 = messageAccessorTable2;
		return messageAccessorTable2;
	}

	/* package */static Descriptor setMessageDescriptor3(Descriptor messageDescriptor3) {
		ProtocolDescriptors.messageDescriptor3 = messageDescriptor3;
		return messageDescriptor3;
	}

	/* package */static FieldAccessorTable setMessageAccessorTable3(FieldAccessorTable messageAccessorTable3) {
		ProtocolDescriptors.messageAccessorTable3 = messageAccessorTable3;
		return messageAccessorTable3;
	}

	/* package */static Descriptor setMessageDescriptor4(Descriptor messageDescriptor4) {
		ProtocolDescriptors.messageDescriptor4 = messageDescriptor4;
		return messageDescriptor4;
	}

	/* package */static FieldAccessorTable setMessageAccessorTable4(FieldAccessorTable messageAccessorTable4) {
		ProtocolDescriptors.messageAccessorTable4 = messageAccessorTable4;
		return messageAccessorTable4;
	}

	/* package */static Descriptor setMessageDescriptor5(Descriptor messageDescriptor5) {
		ProtocolDescriptors.messageDescriptor5 = messageDescriptor5;
		return messageDescriptor5;
	}

	/* package */static FieldAccessorTable setMessageAccessorTable5(FieldAccessorTable messageAccessorTable5) {
		ProtocolDescriptors.messageAccessorTable5 = messageAccessorTable5;
		return messageAccessorTable5;
	}

	/* package */static Descriptor setMessageDescriptor6(Descriptor messageDescriptor6) {
		ProtocolDescriptors.messageDescriptor6 = messageDescriptor6;
		return messageDescriptor6;
	}

	/* package */static FieldAccessorTable setMessageAccessorTable6(FieldAccessorTable messageAccessorTable6) {
		ProtocolDescriptors.messageAccessorTable6 = messageAccessorTable6;
		return messageAccessorTable6;
	}

	/* package */static Descriptor setMessageDescriptor7(Descriptor messageDescriptor7) {
		ProtocolDescriptors.messageDescriptor7 = messageDescriptor7;
		return messageDescriptor7;
	}

	/* package */static FieldAccessorTable setMessageAccessorTable7(FieldAccessorTable messageAccessorTable7) {
		ProtocolDescriptors.messageAccessorTable7 = messageAccessorTable7;
		return messageAccessorTable7;
	}

	/* package */static Descriptor setMessageDescriptor8(Descriptor messageDescriptor8) {
		ProtocolDescriptors.messageDescriptor8 = messageDescriptor8;
		return messageDescriptor8;
	}

	/* package */static FieldAccessorTable setMessageAccessorTable8(FieldAccessorTable messageAccessorTable8) {
		ProtocolDescriptors.messageAccessorTable8 = messageAccessorTable8;
		return messageAccessorTable8;
	}

	/* package */static Descriptor setMessageDescriptor9(Descriptor messageDescriptor9) {
		ProtocolDescriptors.messageDescriptor9 = messageDescriptor9;
		return messageDescriptor9;
	}

	/* package */static FieldAccessorTable setMessageAccessorTable9(FieldAccessorTable messageAccessorTable9) {
		ProtocolDescriptors.messageAccessorTable9 = messageAccessorTable9;
		return messageAccessorTable9;
	}

	/* package */static Descriptor setMessageDescriptor10(Descriptor messageDescriptor10) {
		// Like the other setters, this is not synchronized; apart from the ordering that class
		// initialization gives, a call made later from another thread has no visibility guarantee.
		ProtocolDescriptors.messageDescriptor10 = messageDescriptor10;
		return messageDescriptor10;
	}

	/* package */static FieldAccessorTable setMessageAccessorTable10(FieldAccessorTable messageAccessorTable10) {
		ProtocolDescriptors.messageAccessorTable10 = messageAccessorTable10;
		return messageAccessorTable10;
	}

	/* package */static Descriptor setMessageDescriptor11(Descriptor messageDescriptor11) {
		ProtocolDescriptors.messageDescriptor11 = messageDescriptor11;
		return messageDescriptor11;
	}

	/* package */static FieldAccessorTable setMessageAccessorTable11(FieldAccessorTable messageAccessorTable11) {
		ProtocolDescriptors.messageAccessorTable11 = messageAccessorTable11;
		return messageAccessorTable11;
	}

	/* package */static Descriptor setMessageDescriptor12(Descriptor messageDescriptor12) {
		ProtocolDescriptors.messageDescriptor12 = messageDescriptor12;
		return messageDescriptor12;
	}

	/* package */static FieldAccessorTable setMessageAccessorTable12(FieldAccessorTable messageAccessorTable12) {
		ProtocolDescriptors.messageAccessorTable12 = messageAccessorTable12;
		return messageAccessorTable12;
	}

	/* package */static Descriptor setMessageDescriptor13(Descriptor messageDescriptor13) {
		ProtocolDescriptors.messageDescriptor13 = messageDescriptor13;
		return messageDescriptor13;
	}

	/* package */static FieldAccessorTable setMessageAccessorTable13(FieldAccessorTable messageAccessorTable13) {
		// Last of the thirteen pairs. Adding a message type means adding a field pair, a getter
		// pair and a setter pair under the next number.
		ProtocolDescriptors.messageAccessorTable13 = messageAccessorTable13;
		return messageAccessorTable13;
	}

	// Builds the file descriptor; the assigner stores it and the message descriptors through the setters above.
	static {
		// Six chunks of serialized descriptor data. The protobuf builder joins them in array order
		// and reads the result as the bytes of one FileDescriptorProto, so their order matters.
		final String[] descriptorData = new String[]{/* 0 */"".intern(), /* 1 */"".intern(), /* 2 */
		"".intern(), /* 3 */"".intern(), /* 4 */"".intern(),
				/* 5 */"".intern()};
		// The builder calls the assigner's assignDescriptors once with the finished descriptor. If
		// the assigner returns a registry, the builder re-parses the descriptor's options with it;
		// a null return skips that step.
		final FileDescriptorAssigner fileDescriptorAssigner = new FileDescriptorAssigner();
		// Calling BaseFileDescriptors.getFileDescriptor initializes that class first, so its
		// descriptor exists before this one is built. The builder needs each dependency to resolve
		// the types this file refers to from it.
		final FileDescriptor[] dependencies = new FileDescriptor[]{BaseFileDescriptors.getFileDescriptor()};
		// If the data does not parse or a dependency does not match, the builder throws. That
		// exception fails the initialization of this class, and every later use of the class then
		// fails with NoClassDefFoundError.
		FileDescriptor.internalBuildGeneratedFileFrom(descriptorData, dependencies, fileDescriptorAssigner);
	}
}
