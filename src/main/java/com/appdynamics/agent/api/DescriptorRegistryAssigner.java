/*
 * Protobuf calls assignDescriptors once the file descriptor is built. The method stores the file
 * first, then takes the first ten message types by fixed position and stores each one together
 * with a reflection accessor table. Each table names its fields by capitalising their JSON names,
 * the camel-case form used in the accessor method names of generated protobuf classes. Returning
 * null gives protobuf no extension registry.
 */
package com.appdynamics.agent.api;

import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.GeneratedMessage;

import java.util.List;

/**
 * Stores in DescriptorRegistry the descriptors of its messages once protobuf has built its file:
 * the n-th message type and an accessor table over that type's fields.
 */
final class DescriptorRegistryAssigner implements Descriptors.FileDescriptor.InternalDescriptorAssigner {
    @Override
    public ExtensionRegistry assignDescriptors(Descriptors.FileDescriptor root) {
        DescriptorRegistry.setFileDescriptor(root);
        List<Descriptors.Descriptor> types = root.getMessageTypes();
        // The positions are fixed: with fewer than ten message types, get throws
        // IndexOutOfBoundsException. Each table is built from whatever setDescriptorN returns, so
        // that return value must be the descriptor itself.
        DescriptorRegistry.setAccessorTable1(table(DescriptorRegistry.setDescriptor1(types.get(0))));
        DescriptorRegistry.setAccessorTable2(table(DescriptorRegistry.setDescriptor2(types.get(1))));
        DescriptorRegistry.setAccessorTable3(table(DescriptorRegistry.setDescriptor3(types.get(2))));
        DescriptorRegistry.setAccessorTable4(table(DescriptorRegistry.setDescriptor4(types.get(3))));
        DescriptorRegistry.setAccessorTable5(table(DescriptorRegistry.setDescriptor5(types.get(4))));
        DescriptorRegistry.setAccessorTable6(table(DescriptorRegistry.setDescriptor6(types.get(5))));
        DescriptorRegistry.setAccessorTable7(table(DescriptorRegistry.setDescriptor7(types.get(6))));
        DescriptorRegistry.setAccessorTable8(table(DescriptorRegistry.setDescriptor8(types.get(7))));
        DescriptorRegistry.setAccessorTable9(table(DescriptorRegistry.setDescriptor9(types.get(8))));
        DescriptorRegistry.setAccessorTable10(table(DescriptorRegistry.setDescriptor10(types.get(9))));
        return null;
    }

    private static GeneratedMessage.FieldAccessorTable table(Descriptors.Descriptor type) {
        String[] names = new String[type.getFields().size()];
        for (int i = 0; i < names.length; i++) {
            String camel = type.getFields().get(i).getJsonName();
            // For example, a field user_name has the JSON name userName and becomes UserName.
            names[i] = Character.toUpperCase(camel.charAt(0)) + camel.substring(1);
        }
        return new GeneratedMessage.FieldAccessorTable(type, names);
    }
}
