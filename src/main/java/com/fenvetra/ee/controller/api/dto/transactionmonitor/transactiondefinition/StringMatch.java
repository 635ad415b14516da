/*
 * Describes a string test made of a match type, a pattern and an inverse flag. It also carries
 * extended type, extended pattern and regex group fields that matchString never reads. matchString
 * picks a comparison by type and then flips the result when inverse is set. getInList splits the
 * pattern for list comparison, and the static helpers report whether a match or pattern is
 * missing.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

public class StringMatch {
    public static final StringMatch ALWAYS_MATCH = new StringMatch(StringMatchType.CONTAINS, "");

    private StringMatchType matchType;
    private String matchPattern;
    private String extendedMatchType;
    private String extendedMatchPattern;
    private boolean inverse;
    private String[] regexGroups;

    public StringMatch() {
    }

    public StringMatch(StringMatchType matchType, String matchPattern) {
        this.matchType = matchType;
        this.matchPattern = matchPattern;
    }

    /**
     * Upper-cases the name before the enum lookup, so "startswith" gives STARTSWITH. An unknown
     * name makes valueOf throw IllegalArgumentException, and a null name throws
     * NullPointerException.
     */
    public StringMatch(String matchType, String matchPattern) {
        this(StringMatchType.valueOf(matchType.toUpperCase()), matchPattern);
    }

    /**
     * Only a null or zero-length pattern counts as empty, so a pattern of one space is not empty.
     */
    public static boolean isEmpty(StringMatch match) {
        return match == null || isEmptyPattern(match.getMatchPattern());
    }

    public static boolean isEmptyPattern(String pattern) {
        return pattern == null || pattern.length() == 0;
    }

    public boolean matchString(String value) {
        // These null checks run before inverse is applied, so even an inverted match returns false
        // here. IS_NOT_EMPTY ignores the pattern but still needs it to be non-null.
        if (value == null || matchType == null || matchPattern == null) {
            return false;
        }
        boolean result;
        switch (matchType) {
            case EQUALS:
                result = value.equals(matchPattern);
                break;
            case STARTSWITH:
                result = value.startsWith(matchPattern);
                break;
            case ENDSWITH:
                result = value.endsWith(matchPattern);
                break;
            case CONTAINS:
                result = value.contains(matchPattern);
                break;
            case IS_NOT_EMPTY:
                result = value.length() > 0;
                break;
            // Any other type tests exact equality against each trimmed item from getInList. For
            // example, pattern "a, b" matches the value "b" but not " b".
            default:
                result = false;
                for (String item : getInList()) {
                    if (value.equals(item)) {
                        result = true;
                        break;
                    }
                }
        }
        // This works as an exclusive-or with inverse. STARTSWITH "/api" on "/api/users" gives
        // true, and with inverse set the method returns false.
        return result != inverse;
    }

    public String[] getInList() {
        // Builds a fresh array on each call; a null pattern gives an empty array.
        String[] items = matchPattern == null ? new String[0] : matchPattern.split(",");
        for (int i = 0; i < items.length; i++) {
            items[i] = items[i].trim();
        }
        return items;
    }

    public StringMatchType getMatchType() {
        return matchType;
    }

    public void setMatchType(StringMatchType matchType) {
        this.matchType = matchType;
    }

    public String getMatchPattern() {
        return matchPattern;
    }

    public void setMatchPattern(String matchPattern) {
        this.matchPattern = matchPattern;
    }

    public String getExtendedMatchType() {
        return extendedMatchType;
    }

    public void setExtendedMatchType(String extendedMatchType) {
        this.extendedMatchType = extendedMatchType;
    }

    public String getExtendedMatchPattern() {
        return extendedMatchPattern;
    }

    public void setExtendedMatchPattern(String extendedMatchPattern) {
        this.extendedMatchPattern = extendedMatchPattern;
    }

    public boolean isInverse() {
        return inverse;
    }

    public void setInverse(boolean inverse) {
        this.inverse = inverse;
    }

    public String[] getRegexGroups() {
        return regexGroups;
    }

    public void setRegexGroups(String[] regexGroups) {
        this.regexGroups = regexGroups;
    }

    @Override
    public String toString() {
        return (inverse ? "NOT " : "") + matchType + " " + matchPattern;
    }
}
