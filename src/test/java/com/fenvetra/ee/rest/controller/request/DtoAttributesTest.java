/*
 * Checks DtoAttributes.of on a sample Node. The expected string shows fields numbered by
 * ProtoField or SerializedField first, in number order, then plain fields, with a long array
 * joined by commas. The static constant, the NotSerialized and ProtoIgnore fields, the null field
 * and the array of nested pairs are all left out.
 */
package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.controller.api.constants.AgentType;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.NotSerialized;
import com.fenvetra.ee.controller.api.dto.ProtoField;
import com.fenvetra.ee.controller.api.dto.ProtoIgnore;
import com.fenvetra.ee.controller.api.dto.SerializedField;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class DtoAttributesTest {

    static class Node {
        static final String KIND = "node";
        String label = "shop";
        @SerializedField(3)
        long[] ids = {7, 9};
        @ProtoField(2)
        AgentType type = AgentType.APP_AGENT;
        @NotSerialized
        String secret = "x";
        @ProtoIgnore
        String internal = "y";
        String missing;
        NameValuePair[] pairs = {new NameValuePair("a", "b")};
    }

    @Test
    public void numberedFieldsComeFirstAndMarkedEmptyOrNestedOnesAreLeftOut() {
        // type (2) precedes ids (3), then label; missing is null and pairs is nested, so neither
        // appears.
        assertEquals("{type=APP_AGENT, ids=7,9, label=shop}", DtoAttributes.of(new Node()).toString());
    }
}
