/*
 * Extracts the first run of digits and dots from free text and keeps it as the string form.
 */
package com.fenvetra.ee.util.version;

/** The version number (digits and dots) found in a version text such as a jar's implementation version. */
public final class VersionInfo {

    private final String number;

    public VersionInfo(String text) {
        String found = "";
        if (text != null) {
            int start = 0;
            while (start < text.length() && !Character.isDigit(text.charAt(start))) {
                start++;
            }
            int end = start;
            while (end < text.length() && (Character.isDigit(text.charAt(end)) || text.charAt(end) == '.')) {
                end++;
            }
            // Trailing dots are cut: "build-2.3.1.final" skips to the 2, takes "2.3.1." and keeps
            // "2.3.1". Text with no digit, or null, keeps a zero-length number.
            while (end > start && text.charAt(end - 1) == '.') {
                end--;
            }
            found = text.substring(start, end);
        }
        this.number = found;
    }

    @Override
    public String toString() {
        return number;
    }
}
