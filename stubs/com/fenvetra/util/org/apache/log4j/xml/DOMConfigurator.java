/*
 * Stand-in: the relocated log4j 1.2 DOMConfigurator, handing on to log4j 1.2.17.
 */
package com.fenvetra.util.org.apache.log4j.xml;

public class DOMConfigurator {

    private DOMConfigurator() {
    }

    /**
     * Only configure(String) exists, unlike log4j's DOMConfigurator.
     */
    public static void configure(String filename) {
        org.apache.log4j.xml.DOMConfigurator.configure(filename);
    }
}
