/*
 * Protobuf calls assignDescriptors once with the built file. The method registers the file and
 * then walks thirteen message types by fixed index, so each descriptor and its accessor table are
 * stored together. Each table names a field's accessors by capitalising the field's JSON name,
 * which is the camel-case form that generated protobuf classes use for their get and set methods.
 * The null return means no extension registry is handed back to protobuf.
 */
package com.appdynamics.deployer.api;

import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.GeneratedMessage;

import java.util.List;

/**
 * Stores in ProtoDescriptors the descriptors of its messages once protobuf has built its file:
 * the n-th message type and an accessor table over that type's fields.
 */
final class ProtoDescriptorAssigner implements Descriptors.FileDescriptor.InternalDescriptorAssigner {
    @Override
    public ExtensionRegistry assignDescriptors(Descriptors.FileDescriptor root) {
        ProtoDescriptors.setFileDescriptor(root);
        List<Descriptors.Descriptor> types = root.getMessageTypes();
        // Positions 0 through 12 are fixed: a file with fewer than thirteen message types makes
        // get throw IndexOutOfBoundsException. Each table is built from what setMessageDescriptorN
        // returns.
        ProtoDescriptors.setMessageAccessorTable1(table(ProtoDescriptors.setMessageDescriptor1(types.get(0))));
        ProtoDescriptors.setMessageAccessorTable2(table(ProtoDescriptors.setMessageDescriptor2(types.get(1))));
        ProtoDescriptors.setMessageAccessorTable3(table(ProtoDescriptors.setMessageDescriptor3(types.get(2))));
        ProtoDescriptors.setMessageAccessorTable4(table(ProtoDescriptors.setMessageDescriptor4(types.get(3))));
        ProtoDescriptors.setMessageAccessorTable5(table(ProtoDescriptors.setMessageDescriptor5(types.get(4))));
        ProtoDescriptors.setMessageAccessorTable6(table(ProtoDescriptors.setMessageDescriptor6(types.get(5))));
        ProtoDescriptors.setMessageAccessorTable7(table(ProtoDescriptors.setMessageDescriptor7(types.get(6))));
        ProtoDescriptors.setMessageAccessorTable8(table(ProtoDescriptors.setMessageDescriptor8(types.get(7))));
        ProtoDescriptors.setMessageAccessorTable9(table(ProtoDescriptors.setMessageDescriptor9(types.get(8))));
        ProtoDescriptors.setMessageAccessorTable10(table(ProtoDescriptors.setMessageDescriptor10(types.get(9))));
        ProtoDescriptors.setMessageAccessorTable11(table(ProtoDescriptors.setMessageDescriptor11(types.get(10))));
        ProtoDescriptors.setMessageAccessorTable12(table(ProtoDescriptors.setMessageDescriptor12(types.get(11))));
        ProtoDescriptors.setMessageAccessorTable13(table(ProtoDescriptors.setMessageDescriptor13(types.get(12))));
        // Null means no extensions are registered for this file.
        return null;
    }

    private static GeneratedMessage.FieldAccessorTable table(Descriptors.Descriptor type) {
        String[] names = new String[type.getFields().size()];
        for (int i = 0; i < names.length; i++) {
            String camel = type.getFields().get(i).getJsonName();
            // For example, a field named backend_id has the JSON name backendId, and the accessor
            // name becomes BackendId.
            names[i] = Character.toUpperCase(camel.charAt(0)) + camel.substring(1);
        }
        return new GeneratedMessage.FieldAccessorTable(type, names);
    }
}
