package com.fenvetra.ee.util.string;

public final class StringParser {

    private StringParser() {
    }

    public static boolean parseBoolean(String s, boolean dflt) {
        return StringUtils.parseBoolean(s, dflt);
    }

    public static int parseInt(String s, int dflt) {
        return StringUtils.parseInt(s, dflt);
    }
}
