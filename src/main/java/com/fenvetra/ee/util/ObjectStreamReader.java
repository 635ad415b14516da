/*
 * A plain ObjectInputStream subclass. Its constructor reads the stream header at once, so it
 * blocks until the header arrives.
 */
package com.fenvetra.ee.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

/** Reads serialized objects sent by the controller. */
public class ObjectStreamReader extends ObjectInputStream {

    public ObjectStreamReader(InputStream in) throws IOException {
        super(in);
    }
}
