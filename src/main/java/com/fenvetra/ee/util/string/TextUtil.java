package com.fenvetra.ee.util.string;

public final class TextUtil {

    private TextUtil() {
    }

    public static String replace(String s, String target, String replacement) {
        return StringSplitter.replace(s, target, replacement);
    }

    public static String[] split(String s, String separator) {
        return StringSplitter.split(s, separator);
    }
}
