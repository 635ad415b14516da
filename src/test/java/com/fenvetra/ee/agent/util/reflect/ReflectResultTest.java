/*
 * Drives MethodDataExtractor.gatherString against an Order whose private field label holds order-7
 * and checks the ReflectResult the call fills in. A transformer that names the field lets the read
 * succeed and returns the field's value. One built from a type string and the getter list
 * getLabel, a getter Order does not have, must leave the result marked as failed. Both pass the
 * class name, the method name place and an empty argument array as the invocation.
 */
package com.fenvetra.ee.agent.util.reflect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MethodDataExtractor;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.ObjectDataTransformer;

import org.junit.Test;

public class ReflectResultTest {

    /**
     * A private final field with no getter, so only a reflective field read reaches it.
     */
    static class Order {
        private final String label = "order-7";
    }

    /** The data collector takes the error message in place of the value of a gather whose fresh result is not successful. */
    @Test
    public void aGatherThatReadsItsFieldLeavesAFreshResultSuccessful() {
        MethodInvocationDataGathererConfig config = new MethodInvocationDataGathererConfig();
        // the gatherer and transformer types are hidden names: blank, they select the invoked object and read its field
        config.setGathererType("");
        // An anonymous subclass overrides the type and field getters, rather than passing values
        // to a constructor as the second test does.
        config.setObjectDataTransformer(new ObjectDataTransformer() {
            public String getTransformerType() {
                return "";
            }

            public String getFieldName() {
                return "label";
            }
        });
        ReflectResult status = new ReflectResult();

        // After the method name come the empty argument array, a null fifth argument, the config
        // and the status object the call records success or failure in.
        String value = MethodDataExtractor.gatherString(new Order(), Order.class.getName(), "place", new Object[0], null,
                config, status);

        assertEquals("order-7", value);
        assertTrue(status.isSuccess());
    }

    /** A transformer built as the agent's own gatherer configurations build it names its type: the gather reads it. */
    @Test
    public void aGatherWithATransformerBuiltByTypeAndGettersReportsAFailedReadInItsResult() {
        MethodInvocationDataGathererConfig config = new MethodInvocationDataGathererConfig();
        config.setGathererType("");
        // Order has no getLabel method, so this getter chain cannot be followed.
        config.setObjectDataTransformer(new ObjectDataTransformer("", new String[] {"getLabel"}));
        ReflectResult status = new ReflectResult();

        MethodDataExtractor.gatherString(new Order(), Order.class.getName(), "place", new Object[0], null, config, status);

        // Only the status is checked; the returned string is not asserted.
        assertFalse(status.isSuccess());
    }
}
