/*
 * Builds one protocol buffer FileDescriptor when the class is initialized, and keeps it in private
 * static fields together with 49 pairs of message Descriptor and FieldAccessorTable values. The
 * static initializer runs 23 string parts through decode and passes them, with no dependency files
 * and a DescriptorAssigner, to Descriptors.FileDescriptor.internalBuildGeneratedFileFrom. That
 * library call turns the parts into the file descriptor and then gives the result to the assigner.
 * Outside callers read the fields through getters, and only the package-private setters write
 * them. Until a setter runs, its field reads as null. Calling any static method here starts class
 * initialization, so from another thread the build has finished or failed before a getter returns.
 */
package com.appdynamics.rest.api;

import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.GeneratedMessage;

/**
 * The class is final and has only a private constructor, so it is neither subclassed nor
 * instantiated. All of its state is static, which gives one shared set of descriptors per class
 * loader that loads this class.
 */
public final class RestApiDescriptors {
    /**
     * This is the only constructor, and nothing in the class calls it. So no instance ever exists,
     * and every member is reached through the class name.
     */
    private RestApiDescriptors() {
    }

    /**
     * The body is empty, so this call leaves any registry exactly as it was. Because the argument
     * is never touched, passing null does not throw here.
     */
    public static void registerAllExtensions(ExtensionRegistry registry) {
    }

    /**
     * Fields come in numbered pairs: each odd-numbered messageDescriptor is followed by the
     * messageTable one number higher, from (1,2) up to (97,98). None is final, so the setters
     * further down can assign them after declaration, and a field keeps its default null until its
     * setter runs.
     */
    private static Descriptors.Descriptor messageDescriptor1;
    /**
     * This table is the partner of messageDescriptor1 in the pairing. A protobuf
     * FieldAccessorTable links a message descriptor's fields to accessor methods, so when editing,
     * keep each table next to the descriptor numbered one below it.
     */
    private static GeneratedMessage.FieldAccessorTable messageTable2;
    private static Descriptors.Descriptor messageDescriptor3;
    private static GeneratedMessage.FieldAccessorTable messageTable4;
    private static Descriptors.Descriptor messageDescriptor5;
    private static GeneratedMessage.FieldAccessorTable messageTable6;
    private static Descriptors.Descriptor messageDescriptor7;
    private static GeneratedMessage.FieldAccessorTable messageTable8;
    private static Descriptors.Descriptor messageDescriptor9;
    private static GeneratedMessage.FieldAccessorTable messageTable10;
    private static Descriptors.Descriptor messageDescriptor11;
    private static GeneratedMessage.FieldAccessorTable messageTable12;
    private static Descriptors.Descriptor messageDescriptor13;
    private static GeneratedMessage.FieldAccessorTable messageTable14;
    private static Descriptors.Descriptor messageDescriptor15;
    private static GeneratedMessage.FieldAccessorTable messageTable16;
    private static Descriptors.Descriptor messageDescriptor17;
    private static GeneratedMessage.FieldAccessorTable messageTable18;
    private static Descriptors.Descriptor messageDescriptor19;
    private static GeneratedMessage.FieldAccessorTable messageTable20;
    private static Descriptors.Descriptor messageDescriptor21;
    private static GeneratedMessage.FieldAccessorTable messageTable22;
    private static Descriptors.Descriptor messageDescriptor23;
    private static GeneratedMessage.FieldAccessorTable messageTable24;
    private static Descriptors.Descriptor messageDescriptor25;
    private static GeneratedMessage.FieldAccessorTable messageTable26;
    private static Descriptors.Descriptor messageDescriptor27;
    private static GeneratedMessage.FieldAccessorTable messageTable28;
    private static Descriptors.Descriptor messageDescriptor29;
    private static GeneratedMessage.FieldAccessorTable messageTable30;
    private static Descriptors.Descriptor messageDescriptor31;
    private static GeneratedMessage.FieldAccessorTable messageTable32;
    private static Descriptors.Descriptor messageDescriptor33;
    private static GeneratedMessage.FieldAccessorTable messageTable34;
    /**
     * This is the middle pair of the 49 (35/36 through 63/64 lie around it). Numbering stays
     * contiguous, so inserting a pair means renumbering every later field, getter and setter
     * together.
     */
    private static Descriptors.Descriptor messageDescriptor35;
    private static GeneratedMessage.FieldAccessorTable messageTable36;
    private static Descriptors.Descriptor messageDescriptor37;
    private static GeneratedMessage.FieldAccessorTable messageTable38;
    private static Descriptors.Descriptor messageDescriptor39;
    private static GeneratedMessage.FieldAccessorTable messageTable40;
    private static Descriptors.Descriptor messageDescriptor41;
    private static GeneratedMessage.FieldAccessorTable messageTable42;
    private static Descriptors.Descriptor messageDescriptor43;
    private static GeneratedMessage.FieldAccessorTable messageTable44;
    private static Descriptors.Descriptor messageDescriptor45;
    private static GeneratedMessage.FieldAccessorTable messageTable46;
    private static Descriptors.Descriptor messageDescriptor47;
    private static GeneratedMessage.FieldAccessorTable messageTable48;
    private static Descriptors.Descriptor messageDescriptor49;
    private static GeneratedMessage.FieldAccessorTable messageTable50;
    private static Descriptors.Descriptor messageDescriptor51;
    private static GeneratedMessage.FieldAccessorTable messageTable52;
    private static Descriptors.Descriptor messageDescriptor53;
    private static GeneratedMessage.FieldAccessorTable messageTable54;
    private static Descriptors.Descriptor messageDescriptor55;
    private static GeneratedMessage.FieldAccessorTable messageTable56;
    private static Descriptors.Descriptor messageDescriptor57;
    private static GeneratedMessage.FieldAccessorTable messageTable58;
    private static Descriptors.Descriptor messageDescriptor59;
    private static GeneratedMessage.FieldAccessorTable messageTable60;
    private static Descriptors.Descriptor messageDescriptor61;
    private static GeneratedMessage.FieldAccessorTable messageTable62;
    private static Descriptors.Descriptor messageDescriptor63;
    private static GeneratedMessage.FieldAccessorTable messageTable64;
    private static Descriptors.Descriptor messageDescriptor65;
    private static GeneratedMessage.FieldAccessorTable messageTable66;
    private static Descriptors.Descriptor messageDescriptor67;
    private static GeneratedMessage.FieldAccessorTable messageTable68;
    private static Descriptors.Descriptor messageDescriptor69;
    private static GeneratedMessage.FieldAccessorTable messageTable70;
    private static Descriptors.Descriptor messageDescriptor71;
    private static GeneratedMessage.FieldAccessorTable messageTable72;
    private static Descriptors.Descriptor messageDescriptor73;
    private static GeneratedMessage.FieldAccessorTable messageTable74;
    private static Descriptors.Descriptor messageDescriptor75;
    private static GeneratedMessage.FieldAccessorTable messageTable76;
    private static Descriptors.Descriptor messageDescriptor77;
    private static GeneratedMessage.FieldAccessorTable messageTable78;
    private static Descriptors.Descriptor messageDescriptor79;
    private static GeneratedMessage.FieldAccessorTable messageTable80;
    private static Descriptors.Descriptor messageDescriptor81;
    private static GeneratedMessage.FieldAccessorTable messageTable82;
    private static Descriptors.Descriptor messageDescriptor83;
    private static GeneratedMessage.FieldAccessorTable messageTable84;
    private static Descriptors.Descriptor messageDescriptor85;
    private static GeneratedMessage.FieldAccessorTable messageTable86;
    private static Descriptors.Descriptor messageDescriptor87;
    private static GeneratedMessage.FieldAccessorTable messageTable88;
    private static Descriptors.Descriptor messageDescriptor89;
    private static GeneratedMessage.FieldAccessorTable messageTable90;
    private static Descriptors.Descriptor messageDescriptor91;
    private static GeneratedMessage.FieldAccessorTable messageTable92;
    private static Descriptors.Descriptor messageDescriptor93;
    private static GeneratedMessage.FieldAccessorTable messageTable94;
    private static Descriptors.Descriptor messageDescriptor95;
    private static GeneratedMessage.FieldAccessorTable messageTable96;
    /**
     * Last pair: descriptor 97 with table 98. The counting rule still holds here: the descriptor
     * count equals the table count, and the highest number is twice the pair count.
     */
    private static Descriptors.Descriptor messageDescriptor97;
    private static GeneratedMessage.FieldAccessorTable messageTable98;

    /**
     * This getter is the only public one; the message getters are package-private. It returns the
     * field declared further down and gives null if setFileDescriptor has not been called. Nothing
     * here checks for null, so callers that dereference the result fail with a
     * NullPointerException in that case.
     */
    public static Descriptors.FileDescriptor getFileDescriptor() {
        return fileDescriptor;
    }

    /**
     * This getter is package-private, so only code in com.appdynamics.rest.api can read descriptor
     * 1. It returns the field as stored, null included, and does no lazy building of its own.
     */
    static Descriptors.Descriptor getMessageDescriptor1() {
        return messageDescriptor1;
    }

    /**
     * This returns the table paired with descriptor 1. It is read independently of that
     * descriptor, so a caller can receive a non-null table while the descriptor is still null if
     * the setters were called only partly.
     */
    static GeneratedMessage.FieldAccessorTable getMessageTable2() {
        return messageTable2;
    }

    static Descriptors.Descriptor getMessageDescriptor3() {
        return messageDescriptor3;
    }

    static GeneratedMessage.FieldAccessorTable getMessageTable4() {
        return messageTable4;
    }

    static Descriptors.Descriptor getMessageDescriptor5() {
        return messageDescriptor5;
    }

    static GeneratedMessage.FieldAccessorTable getMessageTable6() {
        return messageTable6;
    }

    static Descriptors.Descriptor getMessageDescriptor7() {
        return messageDescriptor7;
    }

    static GeneratedMessage.FieldAccessorTable getMessageTable8() {
        return messageTable8;
    }

    static Descriptors.Descriptor getMessageDescriptor9() {
        return messageDescriptor9;
    }

    static GeneratedMessage.FieldAccessorTable getMessageTable10() {
        return messageTable10;
    }

    static Descriptors.Descriptor getMessageDescriptor11() {
        return messageDescriptor11;
    }

    static GeneratedMessage.FieldAccessorTable getMessageTable12() {
        return messageTable12;
    }

    static Descriptors.Descriptor getMessageDescriptor13() {
        return messageDescriptor13;
    }

    static GeneratedMessage.FieldAccessorTable getMessageTable14() {
        return messageTable14;
    }

    static Descriptors.Descriptor getMessageDescriptor15() {
        return messageDescriptor15;
    }

    static GeneratedMessage.FieldAccessorTable getMessageTable16() {
        return messageTable16;
    }

    static Descriptors.Descriptor getMessageDescriptor17() {
        return messageDescriptor17;
    }

    static GeneratedMessage.FieldAccessorTable getMessageTable18() {
        return messageTable18;
    }

    static Descriptors.Descriptor getMessageDescriptor19() {
        return messageDescriptor19;
    }

    static GeneratedMessage.FieldAccessorTable getMessageTable20() {
        return messageTable20;
    }

    static Descriptors.Descriptor getMessageDescriptor21() {
        return messageDescriptor21;
    }

    static GeneratedMessage.FieldAccessorTable getMessageTable22() {
        return messageTable22;
    }

    static Descriptors.Descriptor getMessageDescriptor23() {
        return messageDescriptor23;
    }

    static GeneratedMessage.FieldAccessorTable getMessageTable24() {
        return messageTable24;
    }

    static Descriptors.Descriptor getMessageDescriptor25() {
        return messageDescriptor25;
    }

    static GeneratedMessage.FieldAccessorTable getMessageTable26() {
        return messageTable26;
    }

    static Descriptors.Descriptor getMessageDescriptor27() {
        return messageDescriptor27;
    }

    static GeneratedMessage.FieldAccessorTable getMessageTable28() {
        return messageTable28;
    }

    static Descriptors.Descriptor getMessageDescriptor29() {
        return messageDescriptor29;
    }

    static GeneratedMessage.FieldAccessorTable getMessageTable30() {
        return messageTable30;
    }

    static Descriptors.Descriptor getMessageDescriptor31() {
        return messageDescriptor31;
    }

    static GeneratedMessage.FieldAccessorTable getMessageTable32() {
        return messageTable32;
    }

    static Descriptors.Descriptor getMessageDescriptor33() {
        return messageDescriptor33;
    }

    /**
     * Getters follow the same pattern throughout: an odd number returns a Descriptor, an even
     * number returns a FieldAccessorTable. Getter numbers match field numbers exactly, which makes
     * the pairing easy to check.
     */
    static GeneratedMessage.FieldAccessorTable getMessageTable34() {
        return messageTable34;
    }

    static Descriptors.Descriptor getMessageDescriptor35() {
        return messageDescriptor35;
    }

    static GeneratedMessage.FieldAccessorTable getMessageTable36() {
        return messageTable36;
    }

    static Descriptors.Descriptor getMessageDescriptor37() {
        return messageDescriptor37;
    }

    static GeneratedMessage.FieldAccessorTable getMessageTable38() {
        return messageTable38;
    }

    static Descriptors.Descriptor getMessageDescriptor39() {
        return messageDescriptor39;
    }

    static GeneratedMessage.FieldAccessorTable getMessageTable40() {
        return messageTable40;
    }

    static Descriptors.Descriptor getMessageDescriptor41() {
        return messageDescriptor41;
    }

    static GeneratedMessage.FieldAccessorTable getMessageTable42() {
        return messageTable42;
    }

    static Descriptors.Descriptor getMessageDescriptor43() {
        return messageDescriptor43;
    }

    static GeneratedMessage.FieldAccessorTable getMessageTable44() {
        return messageTable44;
    }

    static Descriptors.Descriptor getMessageDescriptor45() {
        return messageDescriptor45;
    }

    static GeneratedMessage.FieldAccessorTable getMessageTable46() {
        return messageTable46;
    }

    static Descriptors.Descriptor getMessageDescriptor47() {
        return messageDescriptor47;
    }

    static GeneratedMessage.FieldAccessorTable getMessageTable48() {
        return messageTable48;
    }

    /**
     * Like all getters, this one calls no setter. Reading descriptor 49 before its setter has run
     * yields null, not an exception.
     */
    static Descriptors.Descriptor getMessageDescriptor49() {
        return messageDescriptor49;
    }

    static GeneratedMessage.FieldAccessorTable getMessageTable50() {
        return messageTable50;
    }

    static Descriptors.Descriptor getMessageDescriptor51() {
        return messageDescriptor51;
    }

    static GeneratedMessage.FieldAccessorTable getMessageTable52() {
        return messageTable52;
    }

    static Descriptors.Descriptor getMessageDescriptor53() {
        return messageDescriptor53;
    }

    static GeneratedMessage.FieldAccessorTable getMessageTable54() {
        return messageTable54;
    }

    static Descriptors.Descriptor getMessageDescriptor55() {
        return messageDescriptor55;
    }

    static GeneratedMessage.FieldAccessorTable getMessageTable56() {
        return messageTable56;
    }

    static Descriptors.Descriptor getMessageDescriptor57() {
        return messageDescriptor57;
    }

    static GeneratedMessage.FieldAccessorTable getMessageTable58() {
        return messageTable58;
    }

    static Descriptors.Descriptor getMessageDescriptor59() {
        return messageDescriptor59;
    }

    static GeneratedMessage.FieldAccessorTable getMessageTable60() {
        return messageTable60;
    }

    static Descriptors.Descriptor getMessageDescriptor61() {
        return messageDescriptor61;
    }

    static GeneratedMessage.FieldAccessorTable getMessageTable62() {
        return messageTable62;
    }

    static Descriptors.Descriptor getMessageDescriptor63() {
        return messageDescriptor63;
    }

    static GeneratedMessage.FieldAccessorTable getMessageTable64() {
        return messageTable64;
    }

    static Descriptors.Descriptor getMessageDescriptor65() {
        return messageDescriptor65;
    }

    static GeneratedMessage.FieldAccessorTable getMessageTable66() {
        return messageTable66;
    }

    static Descriptors.Descriptor getMessageDescriptor67() {
        return messageDescriptor67;
    }

    static GeneratedMessage.FieldAccessorTable getMessageTable68() {
        return messageTable68;
    }

    static Descriptors.Descriptor getMessageDescriptor69() {
        return messageDescriptor69;
    }

    static GeneratedMessage.FieldAccessorTable getMessageTable70() {
        return messageTable70;
    }

    static Descriptors.Descriptor getMessageDescriptor71() {
        return messageDescriptor71;
    }

    static GeneratedMessage.FieldAccessorTable getMessageTable72() {
        return messageTable72;
    }

    static Descriptors.Descriptor getMessageDescriptor73() {
        return messageDescriptor73;
    }

    /**
     * This returns table 74, the partner of descriptor 73. There is no bounds or existence check,
     * because each number maps to a separate field and not to an array slot.
     */
    static GeneratedMessage.FieldAccessorTable getMessageTable74() {
        return messageTable74;
    }

    static Descriptors.Descriptor getMessageDescriptor75() {
        return messageDescriptor75;
    }

    static GeneratedMessage.FieldAccessorTable getMessageTable76() {
        return messageTable76;
    }

    static Descriptors.Descriptor getMessageDescriptor77() {
        return messageDescriptor77;
    }

    static GeneratedMessage.FieldAccessorTable getMessageTable78() {
        return messageTable78;
    }

    static Descriptors.Descriptor getMessageDescriptor79() {
        return messageDescriptor79;
    }

    static GeneratedMessage.FieldAccessorTable getMessageTable80() {
        return messageTable80;
    }

    static Descriptors.Descriptor getMessageDescriptor81() {
        return messageDescriptor81;
    }

    static GeneratedMessage.FieldAccessorTable getMessageTable82() {
        return messageTable82;
    }

    static Descriptors.Descriptor getMessageDescriptor83() {
        return messageDescriptor83;
    }

    static GeneratedMessage.FieldAccessorTable getMessageTable84() {
        return messageTable84;
    }

    static Descriptors.Descriptor getMessageDescriptor85() {
        return messageDescriptor85;
    }

    static GeneratedMessage.FieldAccessorTable getMessageTable86() {
        return messageTable86;
    }

    static Descriptors.Descriptor getMessageDescriptor87() {
        return messageDescriptor87;
    }

    static GeneratedMessage.FieldAccessorTable getMessageTable88() {
        return messageTable88;
    }

    static Descriptors.Descriptor getMessageDescriptor89() {
        return messageDescriptor89;
    }

    static GeneratedMessage.FieldAccessorTable getMessageTable90() {
        return messageTable90;
    }

    static Descriptors.Descriptor getMessageDescriptor91() {
        return messageDescriptor91;
    }

    static GeneratedMessage.FieldAccessorTable getMessageTable92() {
        return messageTable92;
    }

    static Descriptors.Descriptor getMessageDescriptor93() {
        return messageDescriptor93;
    }

    static GeneratedMessage.FieldAccessorTable getMessageTable94() {
        return messageTable94;
    }

    static Descriptors.Descriptor getMessageDescriptor95() {
        return messageDescriptor95;
    }

    static GeneratedMessage.FieldAccessorTable getMessageTable96() {
        return messageTable96;
    }

    static Descriptors.Descriptor getMessageDescriptor97() {
        return messageDescriptor97;
    }

    /**
     * This is the last getter, for table 98. Once it returns, the class has been initialized, so
     * the static block's build has already run or raised its error.
     */
    static GeneratedMessage.FieldAccessorTable getMessageTable98() {
        return messageTable98;
    }

    /**
     * The field is declared after getFileDescriptor even though that getter reads it. The
     * placement has no effect, because a method body may refer to any field of its class wherever
     * that field is declared.
     */
    private static Descriptors.FileDescriptor fileDescriptor;

    /**
     * The parameter has the same name as the field, so the RestApiDescriptors qualifier is
     * required. Without it the statement would assign the parameter to itself, and the static
     * field would stay null.
     */
    static Descriptors.FileDescriptor setFileDescriptor(Descriptors.FileDescriptor fileDescriptor) {
        return RestApiDescriptors.fileDescriptor = fileDescriptor;
    }

    /**
     * The method returns the value of the assignment, which is the descriptor just stored. That
     * lets a call sit inside a larger expression, for example as an argument when building the
     * paired table. Passing null clears the field.
     */
    static Descriptors.Descriptor setMessageDescriptor1(Descriptors.Descriptor descriptor) {
        return RestApiDescriptors.messageDescriptor1 = descriptor;
    }

    /**
     * Table 2 is stored independently of descriptor 1. No check ties the table to the descriptor
     * it belongs to, so the caller must pass matching objects.
     */
    static GeneratedMessage.FieldAccessorTable setMessageTable2(GeneratedMessage.FieldAccessorTable fieldAccessorTable) {
        return RestApiDescriptors.messageTable2 = fieldAccessorTable;
    }

    static Descriptors.Descriptor setMessageDescriptor3(Descriptors.Descriptor descriptor) {
        return RestApiDescriptors.messageDescriptor3 = descriptor;
    }

    static GeneratedMessage.FieldAccessorTable setMessageTable4(GeneratedMessage.FieldAccessorTable fieldAccessorTable) {
        return RestApiDescriptors.messageTable4 = fieldAccessorTable;
    }

    static Descriptors.Descriptor setMessageDescriptor5(Descriptors.Descriptor descriptor) {
        return RestApiDescriptors.messageDescriptor5 = descriptor;
    }

    static GeneratedMessage.FieldAccessorTable setMessageTable6(GeneratedMessage.FieldAccessorTable fieldAccessorTable) {
        return RestApiDescriptors.messageTable6 = fieldAccessorTable;
    }

    static Descriptors.Descriptor setMessageDescriptor7(Descriptors.Descriptor descriptor) {
        return RestApiDescriptors.messageDescriptor7 = descriptor;
    }

    static GeneratedMessage.FieldAccessorTable setMessageTable8(GeneratedMessage.FieldAccessorTable fieldAccessorTable) {
        return RestApiDescriptors.messageTable8 = fieldAccessorTable;
    }

    static Descriptors.Descriptor setMessageDescriptor9(Descriptors.Descriptor descriptor) {
        return RestApiDescriptors.messageDescriptor9 = descriptor;
    }

    static GeneratedMessage.FieldAccessorTable setMessageTable10(GeneratedMessage.FieldAccessorTable fieldAccessorTable) {
        return RestApiDescriptors.messageTable10 = fieldAccessorTable;
    }

    static Descriptors.Descriptor setMessageDescriptor11(Descriptors.Descriptor descriptor) {
        return RestApiDescriptors.messageDescriptor11 = descriptor;
    }

    static GeneratedMessage.FieldAccessorTable setMessageTable12(GeneratedMessage.FieldAccessorTable fieldAccessorTable) {
        return RestApiDescriptors.messageTable12 = fieldAccessorTable;
    }

    static Descriptors.Descriptor setMessageDescriptor13(Descriptors.Descriptor descriptor) {
        return RestApiDescriptors.messageDescriptor13 = descriptor;
    }

    static GeneratedMessage.FieldAccessorTable setMessageTable14(GeneratedMessage.FieldAccessorTable fieldAccessorTable) {
        return RestApiDescriptors.messageTable14 = fieldAccessorTable;
    }

    static Descriptors.Descriptor setMessageDescriptor15(Descriptors.Descriptor descriptor) {
        return RestApiDescriptors.messageDescriptor15 = descriptor;
    }

    static GeneratedMessage.FieldAccessorTable setMessageTable16(GeneratedMessage.FieldAccessorTable fieldAccessorTable) {
        return RestApiDescriptors.messageTable16 = fieldAccessorTable;
    }

    static Descriptors.Descriptor setMessageDescriptor17(Descriptors.Descriptor descriptor) {
        return RestApiDescriptors.messageDescriptor17 = descriptor;
    }

    static GeneratedMessage.FieldAccessorTable setMessageTable18(GeneratedMessage.FieldAccessorTable fieldAccessorTable) {
        return RestApiDescriptors.messageTable18 = fieldAccessorTable;
    }

    static Descriptors.Descriptor setMessageDescriptor19(Descriptors.Descriptor descriptor) {
        return RestApiDescriptors.messageDescriptor19 = descriptor;
    }

    static GeneratedMessage.FieldAccessorTable setMessageTable20(GeneratedMessage.FieldAccessorTable fieldAccessorTable) {
        return RestApiDescriptors.messageTable20 = fieldAccessorTable;
    }

    static Descriptors.Descriptor setMessageDescriptor21(Descriptors.Descriptor descriptor) {
        return RestApiDescriptors.messageDescriptor21 = descriptor;
    }

    static GeneratedMessage.FieldAccessorTable setMessageTable22(GeneratedMessage.FieldAccessorTable fieldAccessorTable) {
        return RestApiDescriptors.messageTable22 = fieldAccessorTable;
    }

    static Descriptors.Descriptor setMessageDescriptor23(Descriptors.Descriptor descriptor) {
        return RestApiDescriptors.messageDescriptor23 = descriptor;
    }

    static GeneratedMessage.FieldAccessorTable setMessageTable24(GeneratedMessage.FieldAccessorTable fieldAccessorTable) {
        return RestApiDescriptors.messageTable24 = fieldAccessorTable;
    }

    static Descriptors.Descriptor setMessageDescriptor25(Descriptors.Descriptor descriptor) {
        return RestApiDescriptors.messageDescriptor25 = descriptor;
    }

    static GeneratedMessage.FieldAccessorTable setMessageTable26(GeneratedMessage.FieldAccessorTable fieldAccessorTable) {
        return RestApiDescriptors.messageTable26 = fieldAccessorTable;
    }

    /**
     * From here on the setters name the field without the class prefix. The result is the same,
     * because the parameter is called descriptor and does not hide messageDescriptor27.
     */
    static Descriptors.Descriptor setMessageDescriptor27(Descriptors.Descriptor descriptor) {
        return messageDescriptor27 = descriptor;
    }

    /**
     * The parameter name fieldAccessorTable differs from messageTable28, so the unqualified name
     * on the left still refers to the static field.
     */
    static GeneratedMessage.FieldAccessorTable setMessageTable28(GeneratedMessage.FieldAccessorTable fieldAccessorTable) {
        return messageTable28 = fieldAccessorTable;
    }

    static Descriptors.Descriptor setMessageDescriptor29(Descriptors.Descriptor descriptor) {
        return messageDescriptor29 = descriptor;
    }

    static GeneratedMessage.FieldAccessorTable setMessageTable30(GeneratedMessage.FieldAccessorTable fieldAccessorTable) {
        return messageTable30 = fieldAccessorTable;
    }

    static Descriptors.Descriptor setMessageDescriptor31(Descriptors.Descriptor descriptor) {
        return messageDescriptor31 = descriptor;
    }

    static GeneratedMessage.FieldAccessorTable setMessageTable32(GeneratedMessage.FieldAccessorTable fieldAccessorTable) {
        return messageTable32 = fieldAccessorTable;
    }

    static Descriptors.Descriptor setMessageDescriptor33(Descriptors.Descriptor descriptor) {
        return messageDescriptor33 = descriptor;
    }

    static GeneratedMessage.FieldAccessorTable setMessageTable34(GeneratedMessage.FieldAccessorTable fieldAccessorTable) {
        return messageTable34 = fieldAccessorTable;
    }

    static Descriptors.Descriptor setMessageDescriptor35(Descriptors.Descriptor descriptor) {
        return messageDescriptor35 = descriptor;
    }

    static GeneratedMessage.FieldAccessorTable setMessageTable36(GeneratedMessage.FieldAccessorTable fieldAccessorTable) {
        return messageTable36 = fieldAccessorTable;
    }

    static Descriptors.Descriptor setMessageDescriptor37(Descriptors.Descriptor descriptor) {
        return messageDescriptor37 = descriptor;
    }

    static GeneratedMessage.FieldAccessorTable setMessageTable38(GeneratedMessage.FieldAccessorTable fieldAccessorTable) {
        return messageTable38 = fieldAccessorTable;
    }

    static Descriptors.Descriptor setMessageDescriptor39(Descriptors.Descriptor descriptor) {
        return messageDescriptor39 = descriptor;
    }

    static GeneratedMessage.FieldAccessorTable setMessageTable40(GeneratedMessage.FieldAccessorTable fieldAccessorTable) {
        return messageTable40 = fieldAccessorTable;
    }

    static Descriptors.Descriptor setMessageDescriptor41(Descriptors.Descriptor descriptor) {
        return messageDescriptor41 = descriptor;
    }

    static GeneratedMessage.FieldAccessorTable setMessageTable42(GeneratedMessage.FieldAccessorTable fieldAccessorTable) {
        return messageTable42 = fieldAccessorTable;
    }

    static Descriptors.Descriptor setMessageDescriptor43(Descriptors.Descriptor descriptor) {
        return messageDescriptor43 = descriptor;
    }

    static GeneratedMessage.FieldAccessorTable setMessageTable44(GeneratedMessage.FieldAccessorTable fieldAccessorTable) {
        return messageTable44 = fieldAccessorTable;
    }

    static Descriptors.Descriptor setMessageDescriptor45(Descriptors.Descriptor descriptor) {
        return messageDescriptor45 = descriptor;
    }

    static GeneratedMessage.FieldAccessorTable setMessageTable46(GeneratedMessage.FieldAccessorTable fieldAccessorTable) {
        return messageTable46 = fieldAccessorTable;
    }

    static Descriptors.Descriptor setMessageDescriptor47(Descriptors.Descriptor descriptor) {
        return messageDescriptor47 = descriptor;
    }

    static GeneratedMessage.FieldAccessorTable setMessageTable48(GeneratedMessage.FieldAccessorTable fieldAccessorTable) {
        return messageTable48 = fieldAccessorTable;
    }

    static Descriptors.Descriptor setMessageDescriptor49(Descriptors.Descriptor descriptor) {
        return messageDescriptor49 = descriptor;
    }

    static GeneratedMessage.FieldAccessorTable setMessageTable50(GeneratedMessage.FieldAccessorTable fieldAccessorTable) {
        return messageTable50 = fieldAccessorTable;
    }

    static Descriptors.Descriptor setMessageDescriptor51(Descriptors.Descriptor descriptor) {
        return messageDescriptor51 = descriptor;
    }

    static GeneratedMessage.FieldAccessorTable setMessageTable52(GeneratedMessage.FieldAccessorTable fieldAccessorTable) {
        return messageTable52 = fieldAccessorTable;
    }

    /**
     * The class qualifier comes back here. It has no effect on behaviour, because nothing named
     * messageDescriptor53 hides the field in this scope.
     */
    static Descriptors.Descriptor setMessageDescriptor53(Descriptors.Descriptor descriptor) {
        return RestApiDescriptors.messageDescriptor53 = descriptor;
    }

    static GeneratedMessage.FieldAccessorTable setMessageTable54(GeneratedMessage.FieldAccessorTable fieldAccessorTable) {
        return RestApiDescriptors.messageTable54 = fieldAccessorTable;
    }

    static Descriptors.Descriptor setMessageDescriptor55(Descriptors.Descriptor descriptor) {
        return RestApiDescriptors.messageDescriptor55 = descriptor;
    }

    static GeneratedMessage.FieldAccessorTable setMessageTable56(GeneratedMessage.FieldAccessorTable fieldAccessorTable) {
        return RestApiDescriptors.messageTable56 = fieldAccessorTable;
    }

    static Descriptors.Descriptor setMessageDescriptor57(Descriptors.Descriptor descriptor) {
        return RestApiDescriptors.messageDescriptor57 = descriptor;
    }

    static GeneratedMessage.FieldAccessorTable setMessageTable58(GeneratedMessage.FieldAccessorTable fieldAccessorTable) {
        return RestApiDescriptors.messageTable58 = fieldAccessorTable;
    }

    static Descriptors.Descriptor setMessageDescriptor59(Descriptors.Descriptor descriptor) {
        return RestApiDescriptors.messageDescriptor59 = descriptor;
    }

    static GeneratedMessage.FieldAccessorTable setMessageTable60(GeneratedMessage.FieldAccessorTable fieldAccessorTable) {
        return RestApiDescriptors.messageTable60 = fieldAccessorTable;
    }

    static Descriptors.Descriptor setMessageDescriptor61(Descriptors.Descriptor descriptor) {
        return RestApiDescriptors.messageDescriptor61 = descriptor;
    }

    static GeneratedMessage.FieldAccessorTable setMessageTable62(GeneratedMessage.FieldAccessorTable fieldAccessorTable) {
        return RestApiDescriptors.messageTable62 = fieldAccessorTable;
    }

    static Descriptors.Descriptor setMessageDescriptor63(Descriptors.Descriptor descriptor) {
        return RestApiDescriptors.messageDescriptor63 = descriptor;
    }

    static GeneratedMessage.FieldAccessorTable setMessageTable64(GeneratedMessage.FieldAccessorTable fieldAccessorTable) {
        return RestApiDescriptors.messageTable64 = fieldAccessorTable;
    }

    static Descriptors.Descriptor setMessageDescriptor65(Descriptors.Descriptor descriptor) {
        return RestApiDescriptors.messageDescriptor65 = descriptor;
    }

    static GeneratedMessage.FieldAccessorTable setMessageTable66(GeneratedMessage.FieldAccessorTable fieldAccessorTable) {
        return RestApiDescriptors.messageTable66 = fieldAccessorTable;
    }

    static Descriptors.Descriptor setMessageDescriptor67(Descriptors.Descriptor descriptor) {
        return RestApiDescriptors.messageDescriptor67 = descriptor;
    }

    static GeneratedMessage.FieldAccessorTable setMessageTable68(GeneratedMessage.FieldAccessorTable fieldAccessorTable) {
        return RestApiDescriptors.messageTable68 = fieldAccessorTable;
    }

    static Descriptors.Descriptor setMessageDescriptor69(Descriptors.Descriptor descriptor) {
        return RestApiDescriptors.messageDescriptor69 = descriptor;
    }

    static GeneratedMessage.FieldAccessorTable setMessageTable70(GeneratedMessage.FieldAccessorTable fieldAccessorTable) {
        return RestApiDescriptors.messageTable70 = fieldAccessorTable;
    }

    static Descriptors.Descriptor setMessageDescriptor71(Descriptors.Descriptor descriptor) {
        return RestApiDescriptors.messageDescriptor71 = descriptor;
    }

    static GeneratedMessage.FieldAccessorTable setMessageTable72(GeneratedMessage.FieldAccessorTable fieldAccessorTable) {
        return RestApiDescriptors.messageTable72 = fieldAccessorTable;
    }

    static Descriptors.Descriptor setMessageDescriptor73(Descriptors.Descriptor descriptor) {
        return RestApiDescriptors.messageDescriptor73 = descriptor;
    }

    static GeneratedMessage.FieldAccessorTable setMessageTable74(GeneratedMessage.FieldAccessorTable fieldAccessorTable) {
        return RestApiDescriptors.messageTable74 = fieldAccessorTable;
    }

    static Descriptors.Descriptor setMessageDescriptor75(Descriptors.Descriptor descriptor) {
        return RestApiDescriptors.messageDescriptor75 = descriptor;
    }

    /**
     * Unqualified again from table 76 onward. As in the earlier stretch, the names differ, so this
     * still writes the static field.
     */
    static GeneratedMessage.FieldAccessorTable setMessageTable76(GeneratedMessage.FieldAccessorTable fieldAccessorTable) {
        return messageTable76 = fieldAccessorTable;
    }

    static Descriptors.Descriptor setMessageDescriptor77(Descriptors.Descriptor descriptor) {
        return messageDescriptor77 = descriptor;
    }

    static GeneratedMessage.FieldAccessorTable setMessageTable78(GeneratedMessage.FieldAccessorTable fieldAccessorTable) {
        return messageTable78 = fieldAccessorTable;
    }

    static Descriptors.Descriptor setMessageDescriptor79(Descriptors.Descriptor descriptor) {
        return messageDescriptor79 = descriptor;
    }

    static GeneratedMessage.FieldAccessorTable setMessageTable80(GeneratedMessage.FieldAccessorTable fieldAccessorTable) {
        return messageTable80 = fieldAccessorTable;
    }

    static Descriptors.Descriptor setMessageDescriptor81(Descriptors.Descriptor descriptor) {
        return messageDescriptor81 = descriptor;
    }

    static GeneratedMessage.FieldAccessorTable setMessageTable82(GeneratedMessage.FieldAccessorTable fieldAccessorTable) {
        return messageTable82 = fieldAccessorTable;
    }

    static Descriptors.Descriptor setMessageDescriptor83(Descriptors.Descriptor descriptor) {
        return messageDescriptor83 = descriptor;
    }

    static GeneratedMessage.FieldAccessorTable setMessageTable84(GeneratedMessage.FieldAccessorTable fieldAccessorTable) {
        return messageTable84 = fieldAccessorTable;
    }

    static Descriptors.Descriptor setMessageDescriptor85(Descriptors.Descriptor descriptor) {
        return messageDescriptor85 = descriptor;
    }

    static GeneratedMessage.FieldAccessorTable setMessageTable86(GeneratedMessage.FieldAccessorTable fieldAccessorTable) {
        return messageTable86 = fieldAccessorTable;
    }

    static Descriptors.Descriptor setMessageDescriptor87(Descriptors.Descriptor descriptor) {
        return messageDescriptor87 = descriptor;
    }

    static GeneratedMessage.FieldAccessorTable setMessageTable88(GeneratedMessage.FieldAccessorTable fieldAccessorTable) {
        return messageTable88 = fieldAccessorTable;
    }

    /**
     * Each setter overwrites its field on every call, so a second call replaces the first value.
     * Nothing records or rejects a repeated assignment.
     */
    static Descriptors.Descriptor setMessageDescriptor89(Descriptors.Descriptor descriptor) {
        return messageDescriptor89 = descriptor;
    }

    static GeneratedMessage.FieldAccessorTable setMessageTable90(GeneratedMessage.FieldAccessorTable fieldAccessorTable) {
        return messageTable90 = fieldAccessorTable;
    }

    static Descriptors.Descriptor setMessageDescriptor91(Descriptors.Descriptor descriptor) {
        return messageDescriptor91 = descriptor;
    }

    static GeneratedMessage.FieldAccessorTable setMessageTable92(GeneratedMessage.FieldAccessorTable fieldAccessorTable) {
        return messageTable92 = fieldAccessorTable;
    }

    static Descriptors.Descriptor setMessageDescriptor93(Descriptors.Descriptor descriptor) {
        return messageDescriptor93 = descriptor;
    }

    static GeneratedMessage.FieldAccessorTable setMessageTable94(GeneratedMessage.FieldAccessorTable fieldAccessorTable) {
        return messageTable94 = fieldAccessorTable;
    }

    static Descriptors.Descriptor setMessageDescriptor95(Descriptors.Descriptor descriptor) {
        return messageDescriptor95 = descriptor;
    }

    static GeneratedMessage.FieldAccessorTable setMessageTable96(GeneratedMessage.FieldAccessorTable fieldAccessorTable) {
        return messageTable96 = fieldAccessorTable;
    }

    static Descriptors.Descriptor setMessageDescriptor97(Descriptors.Descriptor descriptor) {
        return messageDescriptor97 = descriptor;
    }

    /**
     * This is the last setter; calling it completes the 98 numbered fields. Like the others, it
     * returns the table so the caller can use it at once.
     */
    static GeneratedMessage.FieldAccessorTable setMessageTable98(GeneratedMessage.FieldAccessorTable fieldAccessorTable) {
        return messageTable98 = fieldAccessorTable;
    }

    // Each string part is XOR-decoded with a repeating five-value key and interned.
    private static String decode(String encoded) {
        // toCharArray gives a fresh copy, so the caller's string is not changed by the XOR loop
        // below. A null argument makes this line throw a NullPointerException.
        char[] chars = encoded.toCharArray();
        // Index i restarts at 0 on every call, so each part starts at the beginning of the key
        // cycle. Splitting or joining parts therefore changes the output unless the boundary falls
        // on a multiple of five characters.
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key depends only on the position modulo 5. For example, i = 12 gives 12 % 5 = 2,
            // so key 55 is used; i = 5 and i = 10 wrap back to key 95.
            switch (i % 5) {
                case 0:
                    key = 95;
                    break;
                case 1:
                    key = 39;
                    break;
                case 2:
                    key = 55;
                    break;
                case 3:
                    key = 70;
                    break;
                // Because i starts at 0 and only grows, i % 5 always lies in 0 to 4. So the
                // default branch handles remainder 4 and nothing else.
                default:
                    key = 54;
                    break;
            }
            // XOR with a key below 128 changes only the low seven bits of the char, so chars in 0
            // to 255 stay in that range. For example, value 100 at i = 6 (key 39) becomes 100 ^ 39
            // = 67. Applying the same key again turns 67 back into 100, so the step is its own
            // inverse.
            chars[i] = (char) (chars[i] ^ key);
        }
        // intern returns the string pool's canonical instance, so equal results from different
        // calls are the same object.
        return new String(chars).intern();
    }

    static {
        // The length is fixed at 23, and every slot is filled below before use. The library call
        // joins the parts in index order, so reordering these assignments would change the
        // descriptor bytes.
        String[] names = new String[23];
        // Each part is run through decode separately, which restarts the key cycle at position 0
        // for each one, as described above.
        names[0] = decode("");
        names[1] = decode("");
        names[2] = decode("");
        names[3] = decode("");
        names[4] = decode("");
        names[5] = decode("");
        names[6] = decode("");
        names[7] = decode("");
        names[8] = decode("");
        names[9] = decode("");
        names[10] = decode("");
        names[11] = decode("");
        names[12] = decode("");
        names[13] = decode("");
        names[14] = decode("");
        names[15] = decode("");
        names[16] = decode("");
        names[17] = decode("");
        names[18] = decode("");
        names[19] = decode("");
        names[20] = decode("");
        names[21] = decode("");
        // The last slot, index 22, is filled. No slot is left null, which matters because joining
        // the parts would fail on a null element.
        names[22] = decode("");
        // This copies the reference only. __names and names are the same array object, so the
        // library receives exactly the parts filled in above.
        String[] __names = names;
        // A new assigner is created for each run of this initializer, which happens once per class
        // loader. It is the object the library calls back with the finished FileDescriptor.
        DescriptorAssigner assigner = new DescriptorAssigner();
        // The empty FileDescriptor array means the file is built with no dependency files. The
        // library turns the joined parts into bytes, parses them as a FileDescriptorProto, builds
        // and validates the FileDescriptor, and then passes it to the assigner. A parse or
        // validation failure throws here. Since this runs in a static initializer, the error
        // surfaces as ExceptionInInitializerError, and later uses of the class fail with
        // NoClassDefFoundError. If the assigner calls back into this class on the same thread, it
        // sees fields that have not been set yet as null.
        Descriptors.FileDescriptor.internalBuildGeneratedFileFrom(__names, new Descriptors.FileDescriptor[0], assigner);
    }
}
