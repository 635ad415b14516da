/*
 * Decides whether a name matches one of three interned constants, ignoring case for one and
 * exactly for the other two, and flips RuntimeFlags.stateA on each call while debugMode is set.
 */
package com.fenvetra.ee.agent.util;

public class ExcludedNames {

    private static final String lowerCaseName = "".intern();
    private static final String exactNameTwo = "".intern();
    private static final String exactNameOne = "".intern();

    public static boolean debugMode;

    public static boolean isExcludedName(String name) {
        boolean obf = debugMode;
        // name must not be null, because toLowerCase is called on it before any comparison.
        boolean excluded = name.toLowerCase().equals(lowerCaseName) || name.equals(exactNameOne) || name.equals(exactNameTwo);
        if(obf) {
            RuntimeFlags.stateA = !RuntimeFlags.stateA;
        }
        return excluded;
    }
}
