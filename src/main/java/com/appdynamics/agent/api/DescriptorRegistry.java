/*
 * Holds a protobuf file descriptor plus ten message descriptors and ten field accessor tables in
 * static fields. The static initializer assembles four string parts of a serialized descriptor and
 * passes them to the protobuf runtime's internalBuildGeneratedFileFrom together with a
 * DescriptorRegistryAssigner. The runtime then gives the built file descriptor to that assigner.
 * In the code shown, the package-private setters are the only writers of the fields and the
 * getters only read them. Each getter therefore returns null until the setter with the same number
 * has been called.
 */
package com.appdynamics.agent.api;

/**
 * Final with a private constructor, so only its static members are used.
 */
public final class DescriptorRegistry  {

	/**
	 * Read publicly through getFileDescriptor and written only through setFileDescriptor.
	 */
	private static com.google.protobuf.Descriptors.FileDescriptor fileDescriptor;
	/**
	 * accessorTableN is read by getAccessorTableN and written by setAccessorTableN, whatever order
	 * the fields are declared in.
	 */
	private static com.google.protobuf.GeneratedMessage.FieldAccessorTable accessorTable10;
	private static com.google.protobuf.GeneratedMessage.FieldAccessorTable accessorTable1;
	private static com.google.protobuf.GeneratedMessage.FieldAccessorTable accessorTable2;
	/**
	 * descriptorN is paired with getDescriptorN and setDescriptorN by number in the same way,
	 * independent of declaration order.
	 */
	private static com.google.protobuf.Descriptors.Descriptor descriptor6;
	private static com.google.protobuf.Descriptors.Descriptor descriptor7;
	private static com.google.protobuf.Descriptors.Descriptor descriptor1;
	private static com.google.protobuf.Descriptors.Descriptor descriptor9;
	private static com.google.protobuf.Descriptors.Descriptor descriptor2;
	private static com.google.protobuf.Descriptors.Descriptor descriptor8;
	private static com.google.protobuf.GeneratedMessage.FieldAccessorTable accessorTable3;
	private static com.google.protobuf.Descriptors.Descriptor descriptor10;
	private static com.google.protobuf.Descriptors.Descriptor descriptor3;
	private static com.google.protobuf.GeneratedMessage.FieldAccessorTable accessorTable9;
	private static com.google.protobuf.GeneratedMessage.FieldAccessorTable accessorTable4;
	private static com.google.protobuf.Descriptors.Descriptor descriptor4;
	private static com.google.protobuf.GeneratedMessage.FieldAccessorTable accessorTable8;
	private static com.google.protobuf.Descriptors.Descriptor descriptor5;
	private static com.google.protobuf.GeneratedMessage.FieldAccessorTable accessorTable5;
	private static com.google.protobuf.GeneratedMessage.FieldAccessorTable accessorTable6;
	private static com.google.protobuf.GeneratedMessage.FieldAccessorTable accessorTable7;
	/**
	 * The body is empty, so the registry passed in gains no extensions.
	 */
	public static void registerAllExtensions(
			com.google.protobuf.ExtensionRegistry registry) {
	}

	/**
	 * Public, unlike the numbered accessors. It returns the value last stored by
	 * setFileDescriptor, or null if that setter was never called.
	 */
	public static com.google.protobuf.Descriptors.FileDescriptor getFileDescriptor() {
		return DescriptorRegistry.fileDescriptor;
	}

	/**
	 * Package-private. Like every numbered getter, it returns the value last stored by the setter
	 * with the same number, or null if none was stored.
	 */
	static com.google.protobuf.Descriptors.Descriptor getDescriptor1() {
		return DescriptorRegistry.descriptor1;
	}

	static com.google.protobuf.GeneratedMessage.FieldAccessorTable getAccessorTable1() {
		return DescriptorRegistry.accessorTable1;
	}

	static com.google.protobuf.Descriptors.Descriptor getDescriptor2() {
		return DescriptorRegistry.descriptor2;
	}

	static com.google.protobuf.GeneratedMessage.FieldAccessorTable getAccessorTable2() {
		return DescriptorRegistry.accessorTable2;
	}

	static com.google.protobuf.Descriptors.Descriptor getDescriptor3() {
		return DescriptorRegistry.descriptor3;
	}

	static com.google.protobuf.GeneratedMessage.FieldAccessorTable getAccessorTable3() {
		return DescriptorRegistry.accessorTable3;
	}

	static com.google.protobuf.Descriptors.Descriptor getDescriptor4() {
		return DescriptorRegistry.descriptor4;
	}

	static com.google.protobuf.GeneratedMessage.FieldAccessorTable getAccessorTable4() {
		return DescriptorRegistry.accessorTable4;
	}

	static com.google.protobuf.Descriptors.Descriptor getDescriptor5() {
		return DescriptorRegistry.descriptor5;
	}

	static com.google.protobuf.GeneratedMessage.FieldAccessorTable getAccessorTable5() {
		return DescriptorRegistry.accessorTable5;
	}

	static com.google.protobuf.Descriptors.Descriptor getDescriptor6() {
		return DescriptorRegistry.descriptor6;
	}

	static com.google.protobuf.GeneratedMessage.FieldAccessorTable getAccessorTable6() {
		return DescriptorRegistry.accessorTable6;
	}

	static com.google.protobuf.Descriptors.Descriptor getDescriptor7() {
		return DescriptorRegistry.descriptor7;
	}

	static com.google.protobuf.GeneratedMessage.FieldAccessorTable getAccessorTable7() {
		return DescriptorRegistry.accessorTable7;
	}

	static com.google.protobuf.Descriptors.Descriptor getDescriptor8() {
		return DescriptorRegistry.descriptor8;
	}

	static com.google.protobuf.GeneratedMessage.FieldAccessorTable getAccessorTable8() {
		return DescriptorRegistry.accessorTable8;
	}

	static com.google.protobuf.Descriptors.Descriptor getDescriptor9() {
		return DescriptorRegistry.descriptor9;
	}

	static com.google.protobuf.GeneratedMessage.FieldAccessorTable getAccessorTable9() {
		return DescriptorRegistry.accessorTable9;
	}

	static com.google.protobuf.Descriptors.Descriptor getDescriptor10() {
		return DescriptorRegistry.descriptor10;
	}

	static com.google.protobuf.GeneratedMessage.FieldAccessorTable getAccessorTable10() {
		return DescriptorRegistry.accessorTable10;
	}

	/**
	 * The private constructor keeps the class from being instantiated.
	 */
	private DescriptorRegistry() {
		super();
	}

	/**
	 * Returns the value it stores, so a caller can assign and use the result in one expression.
	 * Setters one to ten follow the same pattern.
	 */
	static com.google.protobuf.Descriptors.FileDescriptor setFileDescriptor(
			com.google.protobuf.Descriptors.FileDescriptor fileDescriptor) {
		return DescriptorRegistry.fileDescriptor = fileDescriptor;
	}

	static com.google.protobuf.Descriptors.Descriptor setDescriptor1(
			com.google.protobuf.Descriptors.Descriptor descriptor1) {
		return DescriptorRegistry.descriptor1 = descriptor1;
	}

	static com.google.protobuf.GeneratedMessage.FieldAccessorTable setAccessorTable1(
			com.google.protobuf.GeneratedMessage.FieldAccessorTable accessorTable1) {
		return DescriptorRegistry.accessorTable1 = accessorTable1;
	}

	static com.google.protobuf.Descriptors.Descriptor setDescriptor2(
			com.google.protobuf.Descriptors.Descriptor descriptor2) {
		return DescriptorRegistry.descriptor2 = descriptor2;
	}

	static com.google.protobuf.GeneratedMessage.FieldAccessorTable setAccessorTable2(
			com.google.protobuf.GeneratedMessage.FieldAccessorTable accessorTable2) {
		return DescriptorRegistry.accessorTable2 = accessorTable2;
	}

	static com.google.protobuf.Descriptors.Descriptor setDescriptor3(
			com.google.protobuf.Descriptors.Descriptor descriptor3) {
		return DescriptorRegistry.descriptor3 = descriptor3;
	}

	static com.google.protobuf.GeneratedMessage.FieldAccessorTable setAccessorTable3(
			com.google.protobuf.GeneratedMessage.FieldAccessorTable accessorTable3) {
		return DescriptorRegistry.accessorTable3 = accessorTable3;
	}

	static com.google.protobuf.Descriptors.Descriptor setDescriptor4(
			com.google.protobuf.Descriptors.Descriptor descriptor4) {
		return DescriptorRegistry.descriptor4 = descriptor4;
	}

	static com.google.protobuf.GeneratedMessage.FieldAccessorTable setAccessorTable4(
			com.google.protobuf.GeneratedMessage.FieldAccessorTable accessorTable4) {
		return DescriptorRegistry.accessorTable4 = accessorTable4;
	}

	static com.google.protobuf.Descriptors.Descriptor setDescriptor5(
			com.google.protobuf.Descriptors.Descriptor descriptor5) {
		return DescriptorRegistry.descriptor5 = descriptor5;
	}

	static com.google.protobuf.GeneratedMessage.FieldAccessorTable setAccessorTable5(
			com.google.protobuf.GeneratedMessage.FieldAccessorTable accessorTable5) {
		return DescriptorRegistry.accessorTable5 = accessorTable5;
	}

	static com.google.protobuf.Descriptors.Descriptor setDescriptor6(
			com.google.protobuf.Descriptors.Descriptor descriptor6) {
		return DescriptorRegistry.descriptor6 = descriptor6;
	}

	static com.google.protobuf.GeneratedMessage.FieldAccessorTable setAccessorTable6(
			com.google.protobuf.GeneratedMessage.FieldAccessorTable accessorTable6) {
		return DescriptorRegistry.accessorTable6 = accessorTable6;
	}

	static com.google.protobuf.Descriptors.Descriptor setDescriptor7(
			com.google.protobuf.Descriptors.Descriptor descriptor7) {
		return DescriptorRegistry.descriptor7 = descriptor7;
	}

	static com.google.protobuf.GeneratedMessage.FieldAccessorTable setAccessorTable7(
			com.google.protobuf.GeneratedMessage.FieldAccessorTable accessorTable7) {
		return DescriptorRegistry.accessorTable7 = accessorTable7;
	}

	static com.google.protobuf.Descriptors.Descriptor setDescriptor8(
			com.google.protobuf.Descriptors.Descriptor descriptor8) {
		return DescriptorRegistry.descriptor8 = descriptor8;
	}

	static com.google.protobuf.GeneratedMessage.FieldAccessorTable setAccessorTable8(
			com.google.protobuf.GeneratedMessage.FieldAccessorTable accessorTable8) {
		return DescriptorRegistry.accessorTable8 = accessorTable8;
	}

	static com.google.protobuf.Descriptors.Descriptor setDescriptor9(
			com.google.protobuf.Descriptors.Descriptor descriptor9) {
		return DescriptorRegistry.descriptor9 = descriptor9;
	}

	static com.google.protobuf.GeneratedMessage.FieldAccessorTable setAccessorTable9(
			com.google.protobuf.GeneratedMessage.FieldAccessorTable accessorTable9) {
		return DescriptorRegistry.accessorTable9 = accessorTable9;
	}

	static com.google.protobuf.Descriptors.Descriptor setDescriptor10(
			com.google.protobuf.Descriptors.Descriptor descriptor10) {
		return DescriptorRegistry.descriptor10 = descriptor10;
	}

	static com.google.protobuf.GeneratedMessage.FieldAccessorTable setAccessorTable10(
			com.google.protobuf.GeneratedMessage.FieldAccessorTable accessorTable10) {
		return DescriptorRegistry.accessorTable10 = accessorTable10;
	}

	/**
	 * Runs once, when the class is first initialized. An exception thrown by the build step
	 * surfaces as ExceptionInInitializerError, and later uses of the class then fail with
	 * NoClassDefFoundError.
	 */
	static 
	{
		// each part of the serialized descriptor is XOR-decoded with a 5-char repeating key
		String descriptorData[] = new String[4];
		// decoded refers to the same array as chars, so the loop rewrites it in place. The loop
		// bound is that array's length, so every character is visited once.
		char chars[] = "".toCharArray();
		int i = chars.length;
		char decoded[] = chars;
		int j = i;
		// The key position is k mod 5. Positions k = 0 to 4 use key characters 0 to 4, k = 5 wraps
		// back to character 0, and k = 7 uses character 2. XOR with the same key character twice
		// gives back the original character.
		for(int k = 0; j > k; k++)
			decoded[k] = (char)(decoded[k] ^ "c 7&U".charAt(k % 5));

		// intern returns the pooled canonical copy of the decoded text.
		String s = (new String(decoded)).intern();
		// i and j trade roles from part to part, and each loop's bound is whichever of them was
		// last set from chars.length.
		i = j;
		descriptorData[0] = s;
		// The second part goes through the same steps with the same key.
		chars = "".toCharArray();
		j = chars.length;
		decoded = chars;
		i = j;
		for(int k = 0; j > k; k++)
			decoded[k] = (char)(decoded[k] ^ "c 7&U".charAt(k % 5));

		s = (new String(decoded)).intern();
		j = i;
		descriptorData[1] = s;
		// For the third part the loop bound is i, which was just set to the array length.
		chars = "".toCharArray();
		i = chars.length;
		decoded = chars;
		j = i;
		for(int k = 0; i > k; k++)
			decoded[k] = (char)(decoded[k] ^ "c 7&U".charAt(k % 5));

		s = (new String(decoded)).intern();
		i = j;
		descriptorData[2] = s;
		// The fourth part reuses the same key and steps before being stored at index three.
		chars = "".toCharArray();
		j = chars.length;
		decoded = chars;
		i = j;
		for(int k = 0; j > k; k++)
			decoded[k] = (char)(decoded[k] ^ "c 7&U".charAt(k % 5));

		s = (new String(decoded)).intern();
		j = i;
		descriptorData[3] = s;
		String data[] = descriptorData;
		// This is the callback the runtime calls with the built file descriptor.
		DescriptorRegistryAssigner assigner = new DescriptorRegistryAssigner();
		// The runtime turns each character into one byte using ISO-8859-1 and parses the bytes as
		// a FileDescriptorProto. It builds that against the empty dependency array, so the file
		// imports nothing, then hands the result to the assigner. A parse or validation failure is
		// thrown as IllegalArgumentException.
		com.google.protobuf.Descriptors.FileDescriptor.internalBuildGeneratedFileFrom(data, new com.google.protobuf.Descriptors.FileDescriptor[0], assigner);
	}

}
