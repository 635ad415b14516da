/*
 * Builds a protobuf file descriptor from serialized text once, in the static initializer, and
 * keeps it together with the descriptor of each message type it declares. The initializer passes
 * each piece of serialized text through decode and hands the pieces, plus two dependency files, to
 * the protobuf runtime. The runtime then calls back into the assigner, which stores the built file
 * and picks out each top-level and nested message type by its position. The private constructor
 * keeps the class from being instantiated, and getDescriptor hands the built file to callers.
 */
package appdynamics.pb;

import com.google.protobuf.Descriptors.Descriptor;
import com.google.protobuf.Descriptors.FileDescriptor;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.GeneratedMessage.FieldAccessorTable;

public final class TransactionMatchPointConfig {
    private TransactionMatchPointConfig() {
    }

    /**
     * Each message-type descriptor below is static and filled in exactly once, inside the assigner
     * callback during class initialization.
     */
    private static Descriptor internal_static_appdynamics_pb_Agent_KeyValueMatch_descriptor;
    private static FieldAccessorTable internal_static_appdynamics_pb_Agent_KeyValueMatch_fieldAccessorTable;
    private static Descriptor internal_static_appdynamics_pb_Agent_EntryPointMatchCondition_descriptor;
    private static FieldAccessorTable internal_static_appdynamics_pb_Agent_EntryPointMatchCondition_fieldAccessorTable;
    private static Descriptor internal_static_appdynamics_pb_Agent_EntryPointMatchCondition_HTTPMatchRule_descriptor;
    private static FieldAccessorTable internal_static_appdynamics_pb_Agent_EntryPointMatchCondition_HTTPMatchRule_fieldAccessorTable;
    private static Descriptor internal_static_appdynamics_pb_Agent_EntryPointMatchCondition_MVCMatchRule_descriptor;
    private static FieldAccessorTable internal_static_appdynamics_pb_Agent_EntryPointMatchCondition_MVCMatchRule_fieldAccessorTable;
    private static Descriptor internal_static_appdynamics_pb_Agent_EntryPointMatchCondition_DrupalMatchRule_descriptor;
    private static FieldAccessorTable internal_static_appdynamics_pb_Agent_EntryPointMatchCondition_DrupalMatchRule_fieldAccessorTable;
    private static Descriptor internal_static_appdynamics_pb_Agent_EntryPointMatchCondition_WordpressMatchRule_descriptor;
    private static FieldAccessorTable internal_static_appdynamics_pb_Agent_EntryPointMatchCondition_WordpressMatchRule_fieldAccessorTable;
    private static Descriptor internal_static_appdynamics_pb_Agent_EntryPointMatchCondition_CLIMatchRule_descriptor;
    private static FieldAccessorTable internal_static_appdynamics_pb_Agent_EntryPointMatchCondition_CLIMatchRule_fieldAccessorTable;
    private static Descriptor internal_static_appdynamics_pb_Agent_EntryPointMatchCondition_WebServiceMatchRule_descriptor;
    private static FieldAccessorTable internal_static_appdynamics_pb_Agent_EntryPointMatchCondition_WebServiceMatchRule_fieldAccessorTable;
    private static Descriptor internal_static_appdynamics_pb_Agent_EntryPointMatchCondition_RailsMatchRule_descriptor;
    private static FieldAccessorTable internal_static_appdynamics_pb_Agent_EntryPointMatchCondition_RailsMatchRule_fieldAccessorTable;
    private static Descriptor internal_static_appdynamics_pb_Agent_NamingScheme_descriptor;
    private static FieldAccessorTable internal_static_appdynamics_pb_Agent_NamingScheme_fieldAccessorTable;
    private static Descriptor internal_static_appdynamics_pb_Agent_MatchPointConfig_descriptor;
    private static FieldAccessorTable internal_static_appdynamics_pb_Agent_MatchPointConfig_fieldAccessorTable;
    private static Descriptor internal_static_appdynamics_pb_Agent_MatchPointConfig_Discovery_descriptor;
    private static FieldAccessorTable internal_static_appdynamics_pb_Agent_MatchPointConfig_Discovery_fieldAccessorTable;
    private static Descriptor internal_static_appdynamics_pb_Agent_MatchPointConfig_CustomMatch_descriptor;
    private static FieldAccessorTable internal_static_appdynamics_pb_Agent_MatchPointConfig_CustomMatch_fieldAccessorTable;
    /**
     * The built file; it must be stored before any message type is looked up, because the lookups
     * go through getDescriptor.
     */
    private static FileDescriptor descriptor;
    static {
        // Every piece goes through decode before use, and the runtime joins the pieces in array
        // order into one serialized descriptor.
        String[] descriptorData = {decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("")};
        // The runtime calls this once the file descriptor has been built and linked against its
        // dependencies.
        FileDescriptor.InternalDescriptorAssigner assigner = new FileDescriptor.InternalDescriptorAssigner() {
            public ExtensionRegistry assignDescriptors(FileDescriptor root) {
                // Must come first: the following lines read the file through getDescriptor, which
                // would otherwise return null and throw.
                descriptor = root;
                // The indexes follow the order in which message types are declared in the
                // serialized file, so reordering those declarations would bind these fields to the
                // wrong types.
                internal_static_appdynamics_pb_Agent_KeyValueMatch_descriptor = getDescriptor().getMessageTypes().get(0);
                internal_static_appdynamics_pb_Agent_EntryPointMatchCondition_descriptor = getDescriptor().getMessageTypes().get(1);
                // Nested types are indexed within their parent, so 0 through 6 here are the seven
                // types declared inside the second top-level message.
                internal_static_appdynamics_pb_Agent_EntryPointMatchCondition_HTTPMatchRule_descriptor = internal_static_appdynamics_pb_Agent_EntryPointMatchCondition_descriptor.getNestedTypes().get(0);
                internal_static_appdynamics_pb_Agent_EntryPointMatchCondition_MVCMatchRule_descriptor = internal_static_appdynamics_pb_Agent_EntryPointMatchCondition_descriptor.getNestedTypes().get(1);
                internal_static_appdynamics_pb_Agent_EntryPointMatchCondition_DrupalMatchRule_descriptor = internal_static_appdynamics_pb_Agent_EntryPointMatchCondition_descriptor.getNestedTypes().get(2);
                internal_static_appdynamics_pb_Agent_EntryPointMatchCondition_WordpressMatchRule_descriptor = internal_static_appdynamics_pb_Agent_EntryPointMatchCondition_descriptor.getNestedTypes().get(3);
                internal_static_appdynamics_pb_Agent_EntryPointMatchCondition_CLIMatchRule_descriptor = internal_static_appdynamics_pb_Agent_EntryPointMatchCondition_descriptor.getNestedTypes().get(4);
                internal_static_appdynamics_pb_Agent_EntryPointMatchCondition_WebServiceMatchRule_descriptor = internal_static_appdynamics_pb_Agent_EntryPointMatchCondition_descriptor.getNestedTypes().get(5);
                internal_static_appdynamics_pb_Agent_EntryPointMatchCondition_RailsMatchRule_descriptor = internal_static_appdynamics_pb_Agent_EntryPointMatchCondition_descriptor.getNestedTypes().get(6);
                internal_static_appdynamics_pb_Agent_NamingScheme_descriptor = getDescriptor().getMessageTypes().get(2);
                internal_static_appdynamics_pb_Agent_MatchPointConfig_descriptor = getDescriptor().getMessageTypes().get(3);
                // Positions 0 and 1 among the nested types of the fourth top-level message.
                internal_static_appdynamics_pb_Agent_MatchPointConfig_Discovery_descriptor = internal_static_appdynamics_pb_Agent_MatchPointConfig_descriptor.getNestedTypes().get(0);
                internal_static_appdynamics_pb_Agent_MatchPointConfig_CustomMatch_descriptor = internal_static_appdynamics_pb_Agent_MatchPointConfig_descriptor.getNestedTypes().get(1);
                // Returning null tells the runtime there is no extension registry to reparse the
                // file with.
                return null;
            }
        };
        // Calling each dependency's getDescriptor forces that class to initialize first, so both
        // dependency files exist before this file is linked against them.
        FileDescriptor.internalBuildGeneratedFileFrom(descriptorData,
                new FileDescriptor[] { Common.getDescriptor(), EPType.getDescriptor(), }, assigner);
    }

    // XORs each character with a repeating five-value key and interns the result
    private static String decode(String encoded) {
        // toCharArray returns a fresh array, so the argument string is left unchanged; empty input
        // yields an empty string.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key depends only on the character's position, so it repeats every five
            // characters; for example, index 7 gives 7 % 5 = 2 and key 34.
            switch (i % 5) {
                case 0:
                    key = 75;
                    break;
                case 1:
                    key = 82;
                    break;
                case 2:
                    key = 34;
                    break;
                case 3:
                    key = 26;
                    break;
                default:
                    key = 120;
                    break;
            }
            // XOR is its own inverse, so applying the same key sequence again restores the
            // original characters.
            chars[i] = (char) (chars[i] ^ key);
        }
        // intern returns the canonical pooled instance for this content.
        return new String(chars).intern();
    }

    /**
     * The body adds nothing, so the registry is left as it was passed in.
     */
    public static void registerAllExtensions(
            ExtensionRegistry registry) {
    }

    /**
     * Holds a value from the moment the assigner callback runs during class initialization.
     */
    public static FileDescriptor getDescriptor() {
        return descriptor;
    }
}
