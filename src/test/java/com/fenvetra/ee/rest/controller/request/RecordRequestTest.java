/*
 * Builds a RecordRequest through ControllerClientFactory, sets one business transaction and one
 * requested id, and checks the element list. The transaction comes first, with its name as
 * internalName and its component id 7 as an attribute, and the id follows as element text.
 */
package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.agent.appagent.kernel.ControllerClientFactory;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BusinessTransaction;
import com.fenvetra.ee.rest.RestElement;
import org.junit.Test;

import java.util.Collections;

import static org.junit.Assert.assertEquals;

public class RecordRequestTest {

    /** The business transactions and ids the agent registers travel on the request, one element each. */
    @Test
    public void registrationRequestCarriesItsBusinessTransactionsAndRequestedIds() {
        // The factory returns a more general type, hence the cast; nothing is sent, so localhost
        // and port 0 are never contacted.
        RecordRequest request = (RecordRequest) ControllerClientFactory.getInstance()
                .createRecordRequest("localhost", 0, "machine", null);
        request.setBusinessTransactions(Collections.singletonList(new BusinessTransaction("/checkout", null, 7L)));
        request.setRequestedIds(new long[] {15L});

        // Two elements: one for the single transaction, one for the single id.
        assertEquals(2, request.getElements().size());
        RestElement transaction = request.getElements().get(0);
        assertEquals("/checkout", transaction.getAttributes().get("internalName"));
        assertEquals("7", transaction.getAttributes().get("componentId"));
        assertEquals("15", request.getElements().get(1).getText());
    }
}
