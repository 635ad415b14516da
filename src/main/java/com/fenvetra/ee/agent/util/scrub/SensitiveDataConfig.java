/*
 * Holds one rule's kind and its name pattern, compiled once when the rule is built.
 */
package com.fenvetra.ee.agent.util.scrub;

import java.util.regex.Pattern;

/** One scrubbing rule: items of one kind whose whole name matches a regular expression are sensitive. */
public class SensitiveDataConfig implements Scrubber {

    /** The kinds of named items the agent reports and scrubs. */
    public enum Type {
        SYSTEM_PROPERTIES,
        ENVIRONMENT_VARIABLES
    }

    private final Type type;
    private final Pattern namePattern;

    /** @throws IllegalArgumentException if the pattern is not a valid regular expression */
    public SensitiveDataConfig(Type type, String namePattern) {
        this.type = type;
        this.namePattern = Pattern.compile(namePattern);
    }

    public boolean matches(Type type, String name) {
        // The kind must be the same and the whole name must match. With pattern "pass.*",
        // "password" matches but "db.password" does not; a null name never matches.
        return this.type == type && name != null && namePattern.matcher(name).matches();
    }

    public String toString() {
        return type + ":" + namePattern.pattern();
    }
}
