/*
 * Streams page text through a tiny look-ahead buffer, so scripts are spliced in without holding
 * the whole page. The header follows the opening head tag and the footer precedes the closing body
 * tag, each at most once. At the end of the page the caller must call flush, or a trailing partial
 * tag stays held.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.filter;

import java.io.IOException;

/**
 * The parser of the pages the filter passes through.
 */
public final class EUMHtmlParser {

    static final String HEAD = "<head";
    static final String BODY_END = "</body";

    private EUMHtmlParser() {
    }

    /**
     * Passes a page through, one character at a time, holding back the characters of a tag that may be one of
     * the two looked for; writes the header script after the opening head tag and the footer script before the
     * closing body tag.
     */
    public static class MyCharBuffer implements CharSequence {
        /**
         * Seven slots: one more than the longer tag text, "</body".
         */
        private final char[] chars = new char[BODY_END.length() + 1];
        private int length;
        private boolean headerDone;
        private boolean footerDone;
        /**
         * Set between a confirmed head tag name and its closing '>', while the attributes pass
         * straight through.
         */
        private boolean inHeadTag;

        public int length() {
            return length;
        }

        public char charAt(int index) {
            return chars[index];
        }

        public CharSequence subSequence(int start, int end) {
            return new String(chars, start, end - start);
        }

        @Override
        public String toString() {
            return new String(chars, 0, length);
        }

        public void feed(int c, EUMInjectedFilter.OutputDelegate out) throws IOException {
            if (inHeadTag) {
                out.emit(c);
                if (c == '>') {
                    inHeadTag = false;
                    writeText(EUMFilterSupport.getHeader(), out);
                }
                return;
            }
            if (length == 0) {
                // Once both scripts are written nothing is held any more, so every later character
                // goes straight out.
                if (c == '<' && !(headerDone && footerDone)) {
                    chars[length++] = (char) c;
                } else {
                    out.emit(c);
                }
                return;
            }
            chars[length++] = (char) c;
            // With six characters held, the first five are checked against the head tag, and
            // endsTagName checks the sixth to tell <head apart from a longer name with the same
            // start.
            if (!headerDone && length == HEAD.length() + 1 && EUMHtmlParserHelper.isTagPrefix(subSequence(0, HEAD.length()), HEAD)) {
                if (EUMHtmlParserHelper.endsTagName(c)) {
                    flush(out);
                    headerDone = true;
                    // For <head> the header follows at once; for <head lang="x"> it waits for the
                    // '>' in the inHeadTag branch.
                    if (c == '>') {
                        writeText(EUMFilterSupport.getHeader(), out);
                    } else {
                        inHeadTag = true;
                    }
                    return;
                }
            } else if (!footerDone && EUMHtmlParserHelper.isTagPrefix(this, BODY_END)) {
                if (length == BODY_END.length()) {
                    footerDone = true;
                    // The footer goes out before the held "</body", so it lands inside the body;
                    // the tag's '>' later passes through unheld.
                    writeText(EUMFilterSupport.getFooter(), out);
                    flush(out);
                }
                return;
            } else if (!headerDone && EUMHtmlParserHelper.isTagPrefix(this, HEAD)) {
                return;
            }
            // No tag can match any more, so the new character is taken off the buffer, the rest is
            // written, and the new character is handled alone, since a '<' may begin a fresh tag.
            // For example, a held "<b" writes "<" and then "b".
            length--;
            flush(out);
            if (c == '<') {
                chars[length++] = (char) c;
            } else {
                out.emit(c);
            }
        }

        /** Writes out what is held back. */
        public void flush(EUMInjectedFilter.OutputDelegate out) throws IOException {
            String held = toString();
            length = 0;
            out.emitText(held);
        }

        private static void writeText(String text, EUMInjectedFilter.OutputDelegate out) throws IOException {
            if (text != null) {
                out.emitText(text);
            }
        }
    }
}
