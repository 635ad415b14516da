/*
 * Covers StringMatch, which tests a value against a pattern under a StringMatchType. STARTSWITH,
 * ENDSWITH and CONTAINS compare by position within the value, INLIST splits the pattern on commas
 * and trims spaces, and IS_NOT_EMPTY ignores the pattern. Inverse negates the outcome except that
 * null never matches, a type named as a string is read without regard to case, and a null match or
 * blank pattern counts as empty.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class StringMatchTest {

    @Test
    public void eachMatchTypeComparesTheValueWithThePattern() {
        assertTrue(new StringMatch(StringMatchType.EQUALS, "doGet").matchString("doGet"));
        assertFalse(new StringMatch(StringMatchType.EQUALS, "doGet").matchString("doGetX"));
        assertTrue(new StringMatch(StringMatchType.STARTSWITH, "com.shop").matchString("com.shop.Cart"));
        // The pattern occurs in the value, but not at its start.
        assertFalse(new StringMatch(StringMatchType.STARTSWITH, "com.shop").matchString("org.com.shop"));
        assertTrue(new StringMatch(StringMatchType.ENDSWITH, "Servlet").matchString("CartServlet"));
        assertTrue(new StringMatch(StringMatchType.CONTAINS, "art").matchString("CartServlet"));
        assertFalse(new StringMatch(StringMatchType.CONTAINS, "xyz").matchString("CartServlet"));
    }

    @Test
    public void inListMatchesAnyItemOfTheCommaSeparatedPattern() {
        // The space after the first comma must be trimmed for execute to match; executeBatch
        // shares the prefix but is not an item.
        StringMatch match = new StringMatch(StringMatchType.INLIST, "execute, executeQuery,executeUpdate");
        assertTrue(match.matchString("executeQuery"));
        assertTrue(match.matchString("execute"));
        assertFalse(match.matchString("executeBatch"));
    }

    @Test
    public void isNotEmptyMatchesAnyNonEmptyValue() {
        StringMatch match = new StringMatch(StringMatchType.IS_NOT_EMPTY, "");
        assertTrue(match.matchString("JSESSIONID"));
        assertFalse(match.matchString(""));
    }

    @Test
    public void inverseFlipsTheResultButANullValueNeverMatches() {
        StringMatch match = new StringMatch(StringMatchType.EQUALS, "a");
        match.setInverse(true);
        assertFalse(match.matchString("a"));
        assertTrue(match.matchString("b"));
        // Inverse would turn a non-match into true, but a null value is false either way.
        assertFalse(match.matchString(null));
    }

    @Test
    public void typeGivenByNameIsReadInAnyCase() {
        // Mixed-case startsWith still selects STARTSWITH.
        assertTrue(new StringMatch("startsWith", "/shop").matchString("/shop/cart"));
    }

    @Test
    public void emptyPatternsAndMissingMatchesCountAsEmpty() {
        assertTrue(StringMatch.isEmpty(null));
        assertTrue(StringMatch.isEmpty(new StringMatch(StringMatchType.EQUALS, "")));
        assertFalse(StringMatch.isEmpty(new StringMatch(StringMatchType.EQUALS, "x")));
    }
}
