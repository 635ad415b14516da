/*
 * Turns the rule elements of the agent's XML configuration into SensitiveDataConfig rules, in
 * document order, and fails the whole read on the first bad rule.
 */
package com.fenvetra.ee.agent.util.scrub;

import com.fenvetra.ee.util.XmlUtil;
import org.w3c.dom.Element;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Reads the scrubbing rules of the agent configuration: under the root, a rules element whose rule children each
 * name a kind (a {@link SensitiveDataConfig.Type}, any case) and a regular expression for the names. The first
 * commit hides the names of the configuration's elements, so these are left blank and no rules element is found.
 */
public final class ScrubbingRules {

    static final String RULES = "";
    static final String RULE = "";
    static final String TYPE = "";
    static final String PATTERN = "";

    private ScrubbingRules() {
    }

    /**
     * @return the rules found, none when the configuration has no rules element
     * @throws IllegalArgumentException if a rule lacks its type or pattern, names no known type or has an invalid pattern
     */
    public static Set<Scrubber> collectScrubbers(Element root) {
        // Insertion-ordered, so the rules come back in the order they appear in the document.
        Set<Scrubber> scrubbers = new LinkedHashSet<Scrubber>();
        Element rules = XmlUtil.findChild(root, RULES);
        if (rules == null) {
            return scrubbers;
        }
        for (Element rule : XmlUtil.findChildren(rules, RULE)) {
            // DOM getAttribute returns an empty string for a missing attribute, which the check
            // below rejects. The type is trimmed, but the pattern is kept exactly, spaces
            // included.
            String type = rule.getAttribute(TYPE).trim();
            String pattern = rule.getAttribute(PATTERN);
            if (type.length() == 0 || pattern.length() == 0) {
                throw new IllegalArgumentException("A scrubbing rule needs a type and a pattern");
            }
            // English-locale upper-casing maps e.g. "system_properties" to SYSTEM_PROPERTIES
            // whatever the default locale. An unknown name makes valueOf throw, and a bad pattern
            // throws PatternSyntaxException, itself an IllegalArgumentException.
            scrubbers.add(new SensitiveDataConfig(SensitiveDataConfig.Type.valueOf(type.toUpperCase(Locale.ENGLISH)), pattern));
        }
        return scrubbers;
    }
}
