/*
 * Checks JDBCURLTokenizer through its output and its package-visible state: the lines main prints,
 * rejection of empty or null input, and the helpers for numbers, quotes, case and the input's end.
 * Several tests set pos or tokenLength directly to place the tokenizer part-way through the input,
 * so they depend on those fields staying package-visible and on the helpers reading them.
 */
package com.fenvetra.ee.util.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class JDBCURLTokenizerTest {

    @Test
    public void mainParsesItsSampleUrlsAndPrintsTheResult() {
        // System.out is swapped for a buffer and restored in finally, so an exception from main
        // cannot leave later tests printing into the buffer.
        PrintStream saved = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try {
            JDBCURLTokenizer.main(new String[0]);
        } finally {
            System.setOut(saved);
        }
        // Splitting on an optional carriage return keeps the count at two lines whether main ends
        // its lines with \n or with \r\n.
        String[] lines = buffer.toString().split("\\r?\\n");
        assertEquals(2, lines.length);
        // the sample URLs are hidden constants, so the IPv6 sample does not parse
        assertTrue(lines[0].endsWith("false"));
        assertTrue(lines[1].endsWith("'}"));
    }

    @Test
    public void emptyOrNullInputDoesNotParse() {
        assertFalse(new JDBCURLTokenizer("").parse());
        assertFalse(new JDBCURLTokenizer(null).parse());
    }

    @Test
    public void numbersStartWithADigitOrASignedDigitAndStopAtTheDot() {
        JDBCURLTokenizer t = new JDBCURLTokenizer("12.5");
        assertTrue(t.isNumberStart());
        // tokenLength covers all four characters of "12.5", yet intValue gives 12, so the value
        // stops at the dot.
        t.tokenLength = 4;
        assertEquals(12, t.intValue());
        assertTrue(new JDBCURLTokenizer("-5").isNumberStart());
        // A lone sign is not a number start: a digit has to follow it.
        assertFalse(new JDBCURLTokenizer("-").isNumberStart());
        assertFalse(new JDBCURLTokenizer("EX").isNumberStart());
        // "E" counts as numeric at a position, while "EX" is no number start, so isNumberStart
        // asks more than isNumericAt does at the first character.
        assertTrue(new JDBCURLTokenizer("E").isNumericAt(0));
    }

    @Test
    public void aBackslashEscapesAQuote() {
        JDBCURLTokenizer t = new JDBCURLTokenizer("\\'");
        // pos 1 puts the tokenizer on the quote that follows the backslash, and that quote does
        // not count.
        t.pos = 1;
        assertFalse(t.isQuote());
        assertTrue(new JDBCURLTokenizer("'").isSingleQuote());
        assertTrue(new JDBCURLTokenizer("\"").isDoubleQuote());
    }

    @Test
    public void inputIsUpperCasedAndMatchesStopAtItsEnd() {
        JDBCURLTokenizer t = new JDBCURLTokenizer("host");
        t.tokenLength = 4;
        // The input was given in lower case and comes back upper-cased.
        assertEquals("HOST", t.tokenText());
        // matchesAt compares from pos 0; a pattern longer than the input gives false rather than
        // an index error.
        assertTrue(t.matchesAt("HO".toCharArray()));
        assertFalse(t.matchesAt("HOSTS".toCharArray()));
        // pos equal to the input's length counts as the end.
        t.pos = 4;
        assertTrue(t.atEnd());
    }
}
