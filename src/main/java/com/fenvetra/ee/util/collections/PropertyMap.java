/*
 * A ConcurrentHashMap from string names to string values; a put with a null key or null value
 * throws NullPointerException.
 */
package com.fenvetra.ee.util.collections;

import java.util.concurrent.ConcurrentHashMap;

/** Named string properties of a transaction, shared between the threads it runs on. */
public class PropertyMap extends ConcurrentHashMap<String, String> {

    private static final long serialVersionUID = 1L;
}
