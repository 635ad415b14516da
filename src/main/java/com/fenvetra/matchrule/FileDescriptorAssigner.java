/*
 * Called back by protobuf once the match rule file is built. It stores the file, then stores the
 * descriptor and a field accessor table for each of thirteen messages in ProtocolDescriptors.
 * Messages are taken by position, so setter N receives the Nth message declared in the file;
 * reordering or removing messages there shifts or breaks the assignment. accessorTable is also
 * used by ProtoDescriptors for its two messages.
 */
package com.fenvetra.matchrule;

import com.google.protobuf.Descriptors.Descriptor;
import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.Descriptors.FileDescriptor;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.GeneratedMessage.FieldAccessorTable;

import java.util.List;

/**
 * Stores the file descriptor of the match rule messages, once built, in {@link ProtocolDescriptors}, with the
 * descriptor and field accessor table of each of its thirteen messages in the order the file declares them.
 */
final class FileDescriptorAssigner implements FileDescriptor.InternalDescriptorAssigner {

    public ExtensionRegistry assignDescriptors(FileDescriptor root) {
        ProtocolDescriptors.setFileDescriptor(root);
        // getMessageTypes lists top-level messages in declaration order; index 12 must exist, so
        // the file needs at least thirteen messages.
        List<Descriptor> messages = root.getMessageTypes();
        ProtocolDescriptors.setMessageDescriptor1(messages.get(0));
        ProtocolDescriptors.setMessageAccessorTable1(accessorTable(messages.get(0)));
        ProtocolDescriptors.setMessageDescriptor2(messages.get(1));
        ProtocolDescriptors.setMessageAccessorTable2(accessorTable(messages.get(1)));
        ProtocolDescriptors.setMessageDescriptor3(messages.get(2));
        ProtocolDescriptors.setMessageAccessorTable3(accessorTable(messages.get(2)));
        ProtocolDescriptors.setMessageDescriptor4(messages.get(3));
        ProtocolDescriptors.setMessageAccessorTable4(accessorTable(messages.get(3)));
        ProtocolDescriptors.setMessageDescriptor5(messages.get(4));
        ProtocolDescriptors.setMessageAccessorTable5(accessorTable(messages.get(4)));
        ProtocolDescriptors.setMessageDescriptor6(messages.get(5));
        ProtocolDescriptors.setMessageAccessorTable6(accessorTable(messages.get(5)));
        ProtocolDescriptors.setMessageDescriptor7(messages.get(6));
        ProtocolDescriptors.setMessageAccessorTable7(accessorTable(messages.get(6)));
        ProtocolDescriptors.setMessageDescriptor8(messages.get(7));
        ProtocolDescriptors.setMessageAccessorTable8(accessorTable(messages.get(7)));
        ProtocolDescriptors.setMessageDescriptor9(messages.get(8));
        ProtocolDescriptors.setMessageAccessorTable9(accessorTable(messages.get(8)));
        ProtocolDescriptors.setMessageDescriptor10(messages.get(9));
        ProtocolDescriptors.setMessageAccessorTable10(accessorTable(messages.get(9)));
        ProtocolDescriptors.setMessageDescriptor11(messages.get(10));
        ProtocolDescriptors.setMessageAccessorTable11(accessorTable(messages.get(10)));
        ProtocolDescriptors.setMessageDescriptor12(messages.get(11));
        ProtocolDescriptors.setMessageAccessorTable12(accessorTable(messages.get(11)));
        ProtocolDescriptors.setMessageDescriptor13(messages.get(12));
        ProtocolDescriptors.setMessageAccessorTable13(accessorTable(messages.get(12)));
        // Null tells protobuf there are no extensions to register for this file.
        return null;
    }

    /** The accessor table of a message, its fields named as the generated code names them (camel case). */
    static FieldAccessorTable accessorTable(Descriptor message) {
        // The descriptor's field order sets the order of the names array, which the table pairs
        // with fields by index.
        List<FieldDescriptor> fields = message.getFields();
        String[] names = new String[fields.size()];
        for (int i = 0; i < names.length; i++) {
            StringBuilder name = new StringBuilder();
            // Starts in upper mode so the first letter is capitalized: "match_rule_id" gives
            // "MatchRuleId".
            boolean upper = true;
            for (char c : fields.get(i).getName().toCharArray()) {
                if (c == '_') {
                    // Underscores are dropped and only raise the next char, so "a__b" and "_a_b"
                    // both give "AB".
                    upper = true;
                } else {
                    // Letters after the first of a word keep their case, and digits pass through
                    // unchanged.
                    name.append(upper ? Character.toUpperCase(c) : c);
                    upper = false;
                }
            }
            names[i] = name.toString();
        }
        // The protobuf table uses these camel-case names to reach the generated accessor methods.
        return new FieldAccessorTable(message, names);
    }
}
