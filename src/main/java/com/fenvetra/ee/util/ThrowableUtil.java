/*
 * Captures printStackTrace output, causes and suppressed exceptions included, into a string
 * through an in-memory writer. A null throwable throws NullPointerException.
 */
package com.fenvetra.ee.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class ThrowableUtil {

    private ThrowableUtil() {
    }

    /** The throwable and its stack, as {@code printStackTrace} writes them. */
    public static String format(Throwable t) {
        StringWriter out = new StringWriter();
        t.printStackTrace(new PrintWriter(out));
        return out.toString();
    }
}
