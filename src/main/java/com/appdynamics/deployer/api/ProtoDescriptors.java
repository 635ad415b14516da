/*
 * Keeps thirteen pairs of a protobuf message Descriptor and its FieldAccessorTable, plus one
 * FileDescriptor, in static fields that start out null. Loading the class runs a static
 * initializer that unmasks four strings with decode. It then hands them to protobuf's
 * internalBuildGeneratedFileFrom, together with an empty dependency array and a
 * ProtoDescriptorAssigner. Package-private setters store each value and return it, while getters
 * only read the fields back, so a getter yields null until its matching setter has run. The class
 * cannot be instantiated, and all of its state is static and shared by every caller.
 */
package com.appdynamics.deployer.api;

/**
 * Holds static references to protobuf descriptors.
 *
 * @see com.appdynamics.deployer.api.ProtoDescriptorAssigner
 */
public final class ProtoDescriptors {
    /**
     * Each numbered field is written only through its setter with the same number and read only
     * through its getter with that number. The shared number is the only link in this class
     * between a descriptor and its accessor table.
     */
    private static com.google.protobuf.Descriptors.Descriptor messageDescriptor1;
    private static com.google.protobuf.GeneratedMessage.FieldAccessorTable messageAccessorTable1;
    private static com.google.protobuf.Descriptors.Descriptor messageDescriptor2;
    private static com.google.protobuf.GeneratedMessage.FieldAccessorTable messageAccessorTable2;
    private static com.google.protobuf.Descriptors.Descriptor messageDescriptor3;
    private static com.google.protobuf.GeneratedMessage.FieldAccessorTable messageAccessorTable3;
    private static com.google.protobuf.Descriptors.Descriptor messageDescriptor4;
    private static com.google.protobuf.GeneratedMessage.FieldAccessorTable messageAccessorTable4;
    private static com.google.protobuf.Descriptors.Descriptor messageDescriptor5;
    private static com.google.protobuf.GeneratedMessage.FieldAccessorTable messageAccessorTable5;
    private static com.google.protobuf.Descriptors.Descriptor messageDescriptor6;
    private static com.google.protobuf.GeneratedMessage.FieldAccessorTable messageAccessorTable6;
    private static com.google.protobuf.Descriptors.Descriptor messageDescriptor7;
    private static com.google.protobuf.GeneratedMessage.FieldAccessorTable messageAccessorTable7;
    private static com.google.protobuf.Descriptors.Descriptor messageDescriptor8;
    private static com.google.protobuf.GeneratedMessage.FieldAccessorTable messageAccessorTable8;
    private static com.google.protobuf.Descriptors.Descriptor messageDescriptor9;
    private static com.google.protobuf.GeneratedMessage.FieldAccessorTable messageAccessorTable9;
    private static com.google.protobuf.Descriptors.Descriptor messageDescriptor10;
    private static com.google.protobuf.GeneratedMessage.FieldAccessorTable messageAccessorTable10;
    private static com.google.protobuf.Descriptors.Descriptor messageDescriptor11;
    private static com.google.protobuf.GeneratedMessage.FieldAccessorTable messageAccessorTable11;
    private static com.google.protobuf.Descriptors.Descriptor messageDescriptor12;
    private static com.google.protobuf.GeneratedMessage.FieldAccessorTable messageAccessorTable12;
    private static com.google.protobuf.Descriptors.Descriptor messageDescriptor13;
    private static com.google.protobuf.GeneratedMessage.FieldAccessorTable messageAccessorTable13;

    /**
     * Stays null until setFileDescriptor is called; getFileDescriptor returns whatever value was
     * stored last.
     */
    private static com.google.protobuf.Descriptors.FileDescriptor fileDescriptor;

    static {
        // Protobuf joins the pieces in array order and turns the result into bytes with ISO-8859-1
        // before parsing. The order of the four entries must therefore be kept, and every unmasked
        // char must fall within 0 to 255.
        String[] descriptorData = new String[4];
        // Each piece goes through decode before it reaches protobuf, and decode keeps the length,
        // so each piece keeps its size.
        descriptorData[0] = decode("");
        descriptorData[1] = decode("");
        descriptorData[2] = decode("");
        descriptorData[3] = decode("");
        // The assigner is passed to protobuf, which calls it back with the built FileDescriptor
        // once parsing succeeds.
        ProtoDescriptorAssigner assigner = new ProtoDescriptorAssigner();
        // The empty dependency array means the file is resolved against no other descriptor files.
        // Any exception thrown here escapes the static block, so class loading fails with
        // ExceptionInInitializerError.
        com.google.protobuf.Descriptors.FileDescriptor.internalBuildGeneratedFileFrom(
                descriptorData, new com.google.protobuf.Descriptors.FileDescriptor[0], assigner);
    }

    /**
     * Unmasks descriptor data stored XOR-ed with a repeating five-value key.
     */
    private static String decode(String masked) {
        // toCharArray returns a fresh array, so the argument string itself is never altered.
        char[] chars = masked.toCharArray();
        // The mask is chosen by position, so the same input character can unmask to different
        // values at different indexes.
        for (int index = 0; index < chars.length; index++) {
            int mask;
            // index % 5 cycles through 0 to 4. For example, index 7 gives remainder 2 and mask 1,
            // and index 10 gives remainder 0 and mask 44.
            switch (index % 5) {
                case 0:
                    mask = 44;
                    break;
                case 1:
                    mask = 72;
                    break;
                case 2:
                    mask = 1;
                    break;
                case 3:
                    mask = 27;
                    break;
                // Reached only for remainder 4, because the cases above cover 0 to 3 and the index
                // is never negative.
                default:
                    mask = 38;
                    break;
            }
            // Every mask is below 64, so XOR changes only the low six bits of each char. Applying
            // the same mask twice restores the input, so masking and unmasking are one operation.
            // For example, at index 1 the char 'A' (65) XOR 72 gives 9.
            chars[index] = (char) (chars[index] ^ mask);
        }
        // intern returns the pooled instance, so equal results from separate calls share one
        // String object.
        return new String(chars).intern();
    }

    public static void registerAllExtensions(
            com.google.protobuf.ExtensionRegistry registry) {
    }


    /**
     * Private and empty, so no instance can be created and every member is reached statically.
     */
    private ProtoDescriptors() {
    }


    /**
     * Public, unlike the numbered accessors. Calling it first triggers the static initializer. It
     * still returns null if setFileDescriptor has not stored a value by then.
     */
    public static com.google.protobuf.Descriptors.FileDescriptor
    getFileDescriptor() {
        return fileDescriptor;
    }

    /**
     * Package-private, like every numbered getter and setter, so only code in
     * com.appdynamics.deployer.api can reach the per-message entries. Returns null until
     * setMessageDescriptor1 has run.
     */
    static com.google.protobuf.Descriptors.Descriptor
    getMessageDescriptor1() {
        return messageDescriptor1;
    }

    /**
     * Returned exactly as stored; nothing checks that this table belongs to the descriptor with
     * the same number.
     */
    static com.google.protobuf.GeneratedMessage.FieldAccessorTable
    getMessageAccessorTable1() {
        return messageAccessorTable1;
    }

    static com.google.protobuf.Descriptors.Descriptor
    getMessageDescriptor2() {
        return messageDescriptor2;
    }

    static com.google.protobuf.GeneratedMessage.FieldAccessorTable
    getMessageAccessorTable2() {
        return messageAccessorTable2;
    }

    static com.google.protobuf.Descriptors.Descriptor
    getMessageDescriptor3() {
        return messageDescriptor3;
    }

    static com.google.protobuf.GeneratedMessage.FieldAccessorTable
    getMessageAccessorTable3() {
        return messageAccessorTable3;
    }

    static com.google.protobuf.Descriptors.Descriptor
    getMessageDescriptor4() {
        return messageDescriptor4;
    }

    static com.google.protobuf.GeneratedMessage.FieldAccessorTable
    getMessageAccessorTable4() {
        return messageAccessorTable4;
    }

    static com.google.protobuf.Descriptors.Descriptor
    getMessageDescriptor5() {
        return messageDescriptor5;
    }

    static com.google.protobuf.GeneratedMessage.FieldAccessorTable
    getMessageAccessorTable5() {
        return messageAccessorTable5;
    }

    static com.google.protobuf.Descriptors.Descriptor
    getMessageDescriptor6() {
        return messageDescriptor6;
    }

    static com.google.protobuf.GeneratedMessage.FieldAccessorTable
    getMessageAccessorTable6() {
        return messageAccessorTable6;
    }

    static com.google.protobuf.Descriptors.Descriptor
    getMessageDescriptor7() {
        return messageDescriptor7;
    }

    static com.google.protobuf.GeneratedMessage.FieldAccessorTable
    getMessageAccessorTable7() {
        return messageAccessorTable7;
    }

    static com.google.protobuf.Descriptors.Descriptor
    getMessageDescriptor8() {
        return messageDescriptor8;
    }

    static com.google.protobuf.GeneratedMessage.FieldAccessorTable
    getMessageAccessorTable8() {
        return messageAccessorTable8;
    }

    static com.google.protobuf.Descriptors.Descriptor
    getMessageDescriptor9() {
        return messageDescriptor9;
    }

    static com.google.protobuf.GeneratedMessage.FieldAccessorTable
    getMessageAccessorTable9() {
        return messageAccessorTable9;
    }

    static com.google.protobuf.Descriptors.Descriptor
    getMessageDescriptor10() {
        return messageDescriptor10;
    }

    static com.google.protobuf.GeneratedMessage.FieldAccessorTable
    getMessageAccessorTable10() {
        return messageAccessorTable10;
    }

    static com.google.protobuf.Descriptors.Descriptor
    getMessageDescriptor11() {
        return messageDescriptor11;
    }

    static com.google.protobuf.GeneratedMessage.FieldAccessorTable
    getMessageAccessorTable11() {
        return messageAccessorTable11;
    }

    static com.google.protobuf.Descriptors.Descriptor
    getMessageDescriptor12() {
        return messageDescriptor12;
    }

    static com.google.protobuf.GeneratedMessage.FieldAccessorTable
    getMessageAccessorTable12() {
        return messageAccessorTable12;
    }

    static com.google.protobuf.Descriptors.Descriptor
    getMessageDescriptor13() {
        return messageDescriptor13;
    }

    static com.google.protobuf.GeneratedMessage.FieldAccessorTable
    getMessageAccessorTable13() {
        return messageAccessorTable13;
    }


    /**
     * The assignment expression yields the value just stored, so a caller can set the field and
     * use the result in one statement. Passing null clears the field.
     */
    static com.google.protobuf.Descriptors.FileDescriptor
    setFileDescriptor(com.google.protobuf.Descriptors.FileDescriptor descriptor) {
        return fileDescriptor = descriptor;
    }

    /**
     * Overwrites any earlier descriptor without a check, so a second call replaces the value seen
     * by every later getMessageDescriptor1 call.
     */
    static com.google.protobuf.Descriptors.Descriptor
    setMessageDescriptor1(com.google.protobuf.Descriptors.Descriptor descriptor) {
        return messageDescriptor1 = descriptor;
    }

    /**
     * Follows the same store-and-return pattern. The table and descriptor setters for number 1 are
     * independent, so either can be called first.
     */
    static com.google.protobuf.GeneratedMessage.FieldAccessorTable
    setMessageAccessorTable1(com.google.protobuf.GeneratedMessage.FieldAccessorTable table) {
        return messageAccessorTable1 = table;
    }

    static com.google.protobuf.Descriptors.Descriptor
    setMessageDescriptor2(com.google.protobuf.Descriptors.Descriptor descriptor) {
        return messageDescriptor2 = descriptor;
    }

    static com.google.protobuf.GeneratedMessage.FieldAccessorTable
    setMessageAccessorTable2(com.google.protobuf.GeneratedMessage.FieldAccessorTable table) {
        return messageAccessorTable2 = table;
    }

    static com.google.protobuf.Descriptors.Descriptor
    setMessageDescriptor3(com.google.protobuf.Descriptors.Descriptor descriptor) {
        return messageDescriptor3 = descriptor;
    }

    static com.google.protobuf.GeneratedMessage.FieldAccessorTable
    setMessageAccessorTable3(com.google.protobuf.GeneratedMessage.FieldAccessorTable table) {
        return messageAccessorTable3 = table;
    }

    static com.google.protobuf.Descriptors.Descriptor
    setMessageDescriptor4(com.google.protobuf.Descriptors.Descriptor descriptor) {
        return messageDescriptor4 = descriptor;
    }

    static com.google.protobuf.GeneratedMessage.FieldAccessorTable
    setMessageAccessorTable4(com.google.protobuf.GeneratedMessage.FieldAccessorTable table) {
        return messageAccessorTable4 = table;
    }

    static com.google.protobuf.Descriptors.Descriptor
    setMessageDescriptor5(com.google.protobuf.Descriptors.Descriptor descriptor) {
        return messageDescriptor5 = descriptor;
    }

    static com.google.protobuf.GeneratedMessage.FieldAccessorTable
    setMessageAccessorTable5(com.google.protobuf.GeneratedMessage.FieldAccessorTable table) {
        return messageAccessorTable5 = table;
    }

    static com.google.protobuf.Descriptors.Descriptor
    setMessageDescriptor6(com.google.protobuf.Descriptors.Descriptor descriptor) {
        return messageDescriptor6 = descriptor;
    }

    static com.google.protobuf.GeneratedMessage.FieldAccessorTable
    setMessageAccessorTable6(com.google.protobuf.GeneratedMessage.FieldAccessorTable table) {
        return messageAccessorTable6 = table;
    }

    /**
     * Writes only messageDescriptor7, so a caller that mixes up numbers stores a descriptor where
     * the getter of another number will never find it.
     */
    static com.google.protobuf.Descriptors.Descriptor
    setMessageDescriptor7(com.google.protobuf.Descriptors.Descriptor descriptor) {
        return messageDescriptor7 = descriptor;
    }

    static com.google.protobuf.GeneratedMessage.FieldAccessorTable
    setMessageAccessorTable7(com.google.protobuf.GeneratedMessage.FieldAccessorTable table) {
        return messageAccessorTable7 = table;
    }

    static com.google.protobuf.Descriptors.Descriptor
    setMessageDescriptor8(com.google.protobuf.Descriptors.Descriptor descriptor) {
        return messageDescriptor8 = descriptor;
    }

    static com.google.protobuf.GeneratedMessage.FieldAccessorTable
    setMessageAccessorTable8(com.google.protobuf.GeneratedMessage.FieldAccessorTable table) {
        return messageAccessorTable8 = table;
    }

    static com.google.protobuf.Descriptors.Descriptor
    setMessageDescriptor9(com.google.protobuf.Descriptors.Descriptor descriptor) {
        return messageDescriptor9 = descriptor;
    }

    static com.google.protobuf.GeneratedMessage.FieldAccessorTable
    setMessageAccessorTable9(com.google.protobuf.GeneratedMessage.FieldAccessorTable table) {
        return messageAccessorTable9 = table;
    }

    static com.google.protobuf.Descriptors.Descriptor
    setMessageDescriptor10(com.google.protobuf.Descriptors.Descriptor descriptor) {
        return messageDescriptor10 = descriptor;
    }

    /**
     * Fields are plain statics with no synchronization here; any coordination between a writer and
     * readers on other threads is left to the callers.
     */
    static com.google.protobuf.GeneratedMessage.FieldAccessorTable
    setMessageAccessorTable10(com.google.protobuf.GeneratedMessage.FieldAccessorTable table) {
        return messageAccessorTable10 = table;
    }

    static com.google.protobuf.Descriptors.Descriptor
    setMessageDescriptor11(com.google.protobuf.Descriptors.Descriptor descriptor) {
        return messageDescriptor11 = descriptor;
    }

    static com.google.protobuf.GeneratedMessage.FieldAccessorTable
    setMessageAccessorTable11(com.google.protobuf.GeneratedMessage.FieldAccessorTable table) {
        return messageAccessorTable11 = table;
    }

    static com.google.protobuf.Descriptors.Descriptor
    setMessageDescriptor12(com.google.protobuf.Descriptors.Descriptor descriptor) {
        return messageDescriptor12 = descriptor;
    }

    static com.google.protobuf.GeneratedMessage.FieldAccessorTable
    setMessageAccessorTable12(com.google.protobuf.GeneratedMessage.FieldAccessorTable table) {
        return messageAccessorTable12 = table;
    }

    static com.google.protobuf.Descriptors.Descriptor
    setMessageDescriptor13(com.google.protobuf.Descriptors.Descriptor descriptor) {
        return messageDescriptor13 = descriptor;
    }

    /**
     * Last of the numbered setters. Another message would need a new field pair, getter pair and
     * setter pair with the next number, following the same pattern.
     */
    static com.google.protobuf.GeneratedMessage.FieldAccessorTable
    setMessageAccessorTable13(com.google.protobuf.GeneratedMessage.FieldAccessorTable table) {
        return messageAccessorTable13 = table;
    }
}
