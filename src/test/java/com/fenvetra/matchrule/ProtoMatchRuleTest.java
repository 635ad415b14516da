/*
 * Writes a ProtoMatchRule message field by field with CodedOutputStream, then checks the parsed
 * accessors, the unknown field kept inside the nested config message, and that both the message
 * and a copy made through its builder serialize to exactly the input bytes.
 */
package com.fenvetra.matchrule;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedOutputStream;
import org.junit.Test;

import java.io.ByteArrayOutputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ProtoMatchRuleTest {

    @Test
    public void aRuleReadFromTheWireIsWrittenBackAsReadAndItsBuilderCopiesIt() throws Exception {
        ByteArrayOutputStream config = new ByteArrayOutputStream();
        CodedOutputStream configOut = CodedOutputStream.newInstance(config);
        // The test expects field 7 to be unknown to the config message type, so parsing has to
        // keep it in the unknown-field set.
        configOut.writeString(7, "kept");
        configOut.flush();
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        CodedOutputStream out = CodedOutputStream.newInstance(wire);
        // Fields are written in ascending number order, the order in which protobuf serializes
        // known fields, so toByteArray can give back the same bytes.
        out.writeBytes(1, ByteString.copyFrom(config.toByteArray()));
        out.writeString(2, "/orders/*");
        out.writeInt64(3, 42L);
        out.writeBool(5, true);
        out.flush();

        ProtoMatchRule rule = ProtoMatchRule.parseFrom(wire.toByteArray());
        assertEquals("/orders/*", rule.getPattern());
        assertEquals(42L, rule.getCount());
        assertTrue(rule.getFlag());
        // No label field was written, so hasLabel is false.
        assertFalse(rule.hasLabel());
        assertTrue(rule.getConfig().getUnknownFields().hasField(7));
        assertArrayEquals(wire.toByteArray(), rule.toByteArray());
        // toBuilder().build() has to give the same bytes, so the builder carries the unknown field
        // of config over as well.
        assertArrayEquals(wire.toByteArray(), rule.toBuilder().build().toByteArray());
    }
}
