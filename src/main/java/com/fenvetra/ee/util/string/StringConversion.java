package com.fenvetra.ee.util.string;

public final class StringConversion {

    private StringConversion() {
    }

    public static boolean toBoolean(String s, boolean dflt) {
        return StringUtils.parseBoolean(s, dflt);
    }
}
