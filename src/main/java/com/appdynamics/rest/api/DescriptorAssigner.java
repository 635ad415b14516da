/*
 * Runs once when protobuf builds the REST API file descriptor and stores the results in
 * RestApiDescriptors for the generated message classes. It records the file, then for each of the
 * first 49 top-level message types stores the type's descriptor and an accessor table built from
 * it. Each descriptor setter returns what it stored, so one line both saves the descriptor and
 * hands it to table(). The setters are numbered in pairs: message type i goes to descriptor 2i+1
 * and table 2i+2.
 */
package com.appdynamics.rest.api;

import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.GeneratedMessage;

import java.util.List;

/**
 * Stores in RestApiDescriptors the descriptors of its messages once protobuf has built its file:
 * the n-th message type and an accessor table over that type's fields.
 */
final class DescriptorAssigner implements Descriptors.FileDescriptor.InternalDescriptorAssigner {
    @Override
    public ExtensionRegistry assignDescriptors(Descriptors.FileDescriptor root) {
        // The file is stored before any message, so it is already set while the messages are
        // stored.
        RestApiDescriptors.setFileDescriptor(root);
        // The top-level message types in the order the file declares them; nested types are not in
        // this list, so position alone decides which setter pair gets a type.
        List<Descriptors.Descriptor> types = root.getMessageTypes();
        // Message type 0 goes to descriptor 1 and table 2. The file must declare at least 49
        // top-level messages, or a get below throws IndexOutOfBoundsException.
        RestApiDescriptors.setMessageTable2(table(RestApiDescriptors.setMessageDescriptor1(types.get(0))));
        RestApiDescriptors.setMessageTable4(table(RestApiDescriptors.setMessageDescriptor3(types.get(1))));
        RestApiDescriptors.setMessageTable6(table(RestApiDescriptors.setMessageDescriptor5(types.get(2))));
        RestApiDescriptors.setMessageTable8(table(RestApiDescriptors.setMessageDescriptor7(types.get(3))));
        RestApiDescriptors.setMessageTable10(table(RestApiDescriptors.setMessageDescriptor9(types.get(4))));
        RestApiDescriptors.setMessageTable12(table(RestApiDescriptors.setMessageDescriptor11(types.get(5))));
        RestApiDescriptors.setMessageTable14(table(RestApiDescriptors.setMessageDescriptor13(types.get(6))));
        RestApiDescriptors.setMessageTable16(table(RestApiDescriptors.setMessageDescriptor15(types.get(7))));
        RestApiDescriptors.setMessageTable18(table(RestApiDescriptors.setMessageDescriptor17(types.get(8))));
        RestApiDescriptors.setMessageTable20(table(RestApiDescriptors.setMessageDescriptor19(types.get(9))));
        RestApiDescriptors.setMessageTable22(table(RestApiDescriptors.setMessageDescriptor21(types.get(10))));
        RestApiDescriptors.setMessageTable24(table(RestApiDescriptors.setMessageDescriptor23(types.get(11))));
        RestApiDescriptors.setMessageTable26(table(RestApiDescriptors.setMessageDescriptor25(types.get(12))));
        RestApiDescriptors.setMessageTable28(table(RestApiDescriptors.setMessageDescriptor27(types.get(13))));
        RestApiDescriptors.setMessageTable30(table(RestApiDescriptors.setMessageDescriptor29(types.get(14))));
        RestApiDescriptors.setMessageTable32(table(RestApiDescriptors.setMessageDescriptor31(types.get(15))));
        RestApiDescriptors.setMessageTable34(table(RestApiDescriptors.setMessageDescriptor33(types.get(16))));
        RestApiDescriptors.setMessageTable36(table(RestApiDescriptors.setMessageDescriptor35(types.get(17))));
        RestApiDescriptors.setMessageTable38(table(RestApiDescriptors.setMessageDescriptor37(types.get(18))));
        RestApiDescriptors.setMessageTable40(table(RestApiDescriptors.setMessageDescriptor39(types.get(19))));
        RestApiDescriptors.setMessageTable42(table(RestApiDescriptors.setMessageDescriptor41(types.get(20))));
        RestApiDescriptors.setMessageTable44(table(RestApiDescriptors.setMessageDescriptor43(types.get(21))));
        RestApiDescriptors.setMessageTable46(table(RestApiDescriptors.setMessageDescriptor45(types.get(22))));
        RestApiDescriptors.setMessageTable48(table(RestApiDescriptors.setMessageDescriptor47(types.get(23))));
        RestApiDescriptors.setMessageTable50(table(RestApiDescriptors.setMessageDescriptor49(types.get(24))));
        RestApiDescriptors.setMessageTable52(table(RestApiDescriptors.setMessageDescriptor51(types.get(25))));
        RestApiDescriptors.setMessageTable54(table(RestApiDescriptors.setMessageDescriptor53(types.get(26))));
        RestApiDescriptors.setMessageTable56(table(RestApiDescriptors.setMessageDescriptor55(types.get(27))));
        RestApiDescriptors.setMessageTable58(table(RestApiDescriptors.setMessageDescriptor57(types.get(28))));
        RestApiDescriptors.setMessageTable60(table(RestApiDescriptors.setMessageDescriptor59(types.get(29))));
        RestApiDescriptors.setMessageTable62(table(RestApiDescriptors.setMessageDescriptor61(types.get(30))));
        RestApiDescriptors.setMessageTable64(table(RestApiDescriptors.setMessageDescriptor63(types.get(31))));
        RestApiDescriptors.setMessageTable66(table(RestApiDescriptors.setMessageDescriptor65(types.get(32))));
        RestApiDescriptors.setMessageTable68(table(RestApiDescriptors.setMessageDescriptor67(types.get(33))));
        RestApiDescriptors.setMessageTable70(table(RestApiDescriptors.setMessageDescriptor69(types.get(34))));
        RestApiDescriptors.setMessageTable72(table(RestApiDescriptors.setMessageDescriptor71(types.get(35))));
        RestApiDescriptors.setMessageTable74(table(RestApiDescriptors.setMessageDescriptor73(types.get(36))));
        RestApiDescriptors.setMessageTable76(table(RestApiDescriptors.setMessageDescriptor75(types.get(37))));
        RestApiDescriptors.setMessageTable78(table(RestApiDescriptors.setMessageDescriptor77(types.get(38))));
        RestApiDescriptors.setMessageTable80(table(RestApiDescriptors.setMessageDescriptor79(types.get(39))));
        RestApiDescriptors.setMessageTable82(table(RestApiDescriptors.setMessageDescriptor81(types.get(40))));
        RestApiDescriptors.setMessageTable84(table(RestApiDescriptors.setMessageDescriptor83(types.get(41))));
        RestApiDescriptors.setMessageTable86(table(RestApiDescriptors.setMessageDescriptor85(types.get(42))));
        RestApiDescriptors.setMessageTable88(table(RestApiDescriptors.setMessageDescriptor87(types.get(43))));
        RestApiDescriptors.setMessageTable90(table(RestApiDescriptors.setMessageDescriptor89(types.get(44))));
        RestApiDescriptors.setMessageTable92(table(RestApiDescriptors.setMessageDescriptor91(types.get(45))));
        RestApiDescriptors.setMessageTable94(table(RestApiDescriptors.setMessageDescriptor93(types.get(46))));
        RestApiDescriptors.setMessageTable96(table(RestApiDescriptors.setMessageDescriptor95(types.get(47))));
        // The last pair: message type 48 goes to descriptor 97 and table 98.
        RestApiDescriptors.setMessageTable98(table(RestApiDescriptors.setMessageDescriptor97(types.get(48))));
        // Returning null tells protobuf there are no extensions to register for this file.
        return null;
    }

    /**
     * Builds the accessor table from the type and one camel-case name per field, in the order
     * getFields returns the fields; the table relies on that order, so the names must line up with
     * the fields one for one.
     */
    private static GeneratedMessage.FieldAccessorTable table(Descriptors.Descriptor type) {
        String[] names = new String[type.getFields().size()];
        for (int i = 0; i < names.length; i++) {
            String camel = type.getFields().get(i).getJsonName();
            // The JSON name is already camel case, so only the first letter is raised: a field
            // user_id has JSON name userId and becomes UserId.
            names[i] = Character.toUpperCase(camel.charAt(0)) + camel.substring(1);
        }
        return new GeneratedMessage.FieldAccessorTable(type, names);
    }
}
