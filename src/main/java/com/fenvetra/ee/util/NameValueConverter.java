package com.fenvetra.ee.util;

/** Turns values read by reflection into strings. */
public final class NameValueConverter {

    private static final NameValueConverter INSTANCE = new NameValueConverter();

    public static NameValueConverter getInstance() {
        return INSTANCE;
    }

    /** The value's string form; null stays null, a char array becomes its text. */
    public String toStringValue(Object value) {
        if (value instanceof char[]) {
            return new String((char[]) value);
        }
        return value == null ? null : value.toString();
    }
}
