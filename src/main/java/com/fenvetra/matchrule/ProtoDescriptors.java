/*
 * Builds a protobuf file during class initialization and, in the callback, looks up two messages
 * by the simple names of the ProtoMatchRule and ProtoRuleConfig classes. Each accessor table is
 * built only when its message was found, so every getter can return null and callers must check.
 * The fields are written once, inside class initialization, which the JVM completes before any
 * other thread can read them.
 */
package com.fenvetra.matchrule;

import com.google.protobuf.Descriptors.Descriptor;
import com.google.protobuf.Descriptors.FileDescriptor;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.GeneratedMessage.FieldAccessorTable;

/**
 * Holds the descriptors and field accessor tables of the match rule message ({@link ProtoMatchRule}) and of its
 * configuration message ({@link ProtoRuleConfig}), assigned by the messages' names when their file is built. The tree
 * holds no description of that file, so it is built from an empty one, as {@link BaseFileDescriptors} is: it declares
 * no message, and the descriptors and tables stay null.
 */
public final class ProtoDescriptors {
    private static Descriptor protoMatchRuleDescriptor;
    private static FieldAccessorTable protoMatchRuleFieldAccessorTable;
    private static Descriptor protoRuleConfigDescriptor;
    private static FieldAccessorTable protoRuleConfigFieldAccessorTable;

    static {
        // No dependencies are passed, so the file may use only its own types.
        FileDescriptor.internalBuildGeneratedFileFrom(new String[] {""},
                new FileDescriptor[0], new FileDescriptor.InternalDescriptorAssigner() {
                    public ExtensionRegistry assignDescriptors(FileDescriptor root) {
                        // Lookup by simple class name ties each message name in the file to a Java
                        // class name; renaming either one breaks the match and leaves the field
                        // null.
                        protoMatchRuleDescriptor = root.findMessageTypeByName(ProtoMatchRule.class.getSimpleName());
                        protoRuleConfigDescriptor = root.findMessageTypeByName(ProtoRuleConfig.class.getSimpleName());
                        if (protoMatchRuleDescriptor != null) {
                            // Reuses the same snake-case to camel-case naming as the thirteen
                            // match rule messages.
                            protoMatchRuleFieldAccessorTable = FileDescriptorAssigner.accessorTable(protoMatchRuleDescriptor);
                        }
                        if (protoRuleConfigDescriptor != null) {
                            protoRuleConfigFieldAccessorTable = FileDescriptorAssigner.accessorTable(protoRuleConfigDescriptor);
                        }
                        // No extensions to register.
                        return null;
                    }
                });
    }

    private ProtoDescriptors() {
    }

    /**
     * Package-private getters, read after class initialization has run the callback.
     */
    static Descriptor getProtoMatchRuleDescriptor() {
        return protoMatchRuleDescriptor;
    }

    static FieldAccessorTable getProtoMatchRuleFieldAccessorTable() {
        return protoMatchRuleFieldAccessorTable;
    }

    static Descriptor getProtoRuleConfigDescriptor() {
        return protoRuleConfigDescriptor;
    }

    static FieldAccessorTable getProtoRuleConfigFieldAccessorTable() {
        return protoRuleConfigFieldAccessorTable;
    }
}
