/*
 * Static character and content-type tests; EUMInjectedFilter relies on isHtml to decide which
 * responses it parses.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.filter;

/**
 * Character tests of the page parser.
 */
public final class EUMHtmlParserHelper {

    private EUMHtmlParserHelper() {
    }

    /** Whether the characters are a prefix of the tag, ignoring case. */
    public static boolean isTagPrefix(CharSequence chars, String tag) {
        if (chars.length() > tag.length()) {
            return false;
        }
        for (int i = 0; i < chars.length(); i++) {
            // Only chars is lowered, so tag must already be lowercase; e.g. chars "SCR" against
            // "script" matches, and empty chars always match.
            if (Character.toLowerCase(chars.charAt(i)) != tag.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    /** Whether the character ends a tag name. */
    public static boolean endsTagName(int c) {
        return c == '>' || c == '/' || Character.isWhitespace(c);
    }

    /** Whether the content type is that of a page. */
    public static boolean isHtml(String contentType) {
        // Any content type containing html matches, e.g. "text/html; charset=UTF-8"; a null
        // content type is never a page.
        return contentType != null && contentType.toLowerCase().contains("html");
    }
}
