/*
 * Converts class names to dotted form by replacing every slash: a/b/C becomes a.b.C, and names
 * that are already dotted come back unchanged.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

public class ClassNameUtil {

    /** The Java name (a.b.C) of a class named in internal or Java form. */
    public static String normalize(String className) {
        return className.replace('/', '.');
    }
}
