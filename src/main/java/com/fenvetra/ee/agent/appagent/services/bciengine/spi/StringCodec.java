/*
 * Converts type names by replacing slashes with dots.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/**
 * Type names in the form the engine reports them (a.b.C), from internal (a/b/C) or Java form.
 */
public class StringCodec {

    public static String encode(String typeName) {
        return typeName.replace('/', '.');
    }

    /**
     * Trims first, so " a/b/C " becomes a.b.C.
     */
    public static String normalize(String typeName) {
        return encode(typeName.trim());
    }
}
