/*
 * Runs MetricsXmlRequest.main with no arguments and expects it to fail while writing its request
 * as XML, with a DOMException whose code is INVALID_CHARACTER_ERR, the code DOM uses when an
 * element name is not a legal XML name.
 */
package com.fenvetra.ee.rest.controller.request;

import org.junit.Test;
import org.w3c.dom.DOMException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class MetricsXmlRequestTest {

    /** The job builds its request, then stops where it writes it: the request's element names are blank. */
    @Test
    public void mainBuildsTheRequestAndStopsWritingItUnderABlankElementName() throws Exception {
        try {
            MetricsXmlRequest.main(new String[0]);
            fail("expected the blank element name to stop toXml");
        } catch (DOMException expected) {
            assertEquals(DOMException.INVALID_CHARACTER_ERR, expected.code);
        }
    }
}
