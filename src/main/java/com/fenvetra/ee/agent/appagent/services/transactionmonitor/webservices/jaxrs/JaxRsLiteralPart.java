/*
 * A naming pattern part that always appends its fixed text and ignores the request info.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs;

/** A fixed piece of text in the naming pattern of JAX-RS transactions. */
public class JaxRsLiteralPart extends JaxRsNamePart {
    private final String text;

    public JaxRsLiteralPart(String text) {
        super(null);
        this.text = text;
    }

    @Override
    public void appendTo(JaxrsRequestInfo info, StringBuilder nameBuilder) {
        // A null text appends the four characters null, as StringBuilder does.
        nameBuilder.append(text);
    }
}
