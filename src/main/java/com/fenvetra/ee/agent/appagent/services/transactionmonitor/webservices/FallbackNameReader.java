/*
 * Wraps a ReflectiveStringReader and returns its string value as the call's name. Each readName
 * call reads again, and nothing is cached.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

/** The name of a call read from the invoked object, for when the call data carries none. */
public class FallbackNameReader {
    private final ReflectiveStringReader reader;

    public FallbackNameReader(ReflectiveStringReader reader) {
        this.reader = reader;
    }

    public String readName() {
        return reader.readValueAsString();
    }
}
