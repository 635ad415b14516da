/*
 * Stand-in: the relocated log4j 1.2 Level the agent's files compare against, handing on to log4j 1.2.17.
 */
package com.fenvetra.util.org.apache.log4j;

public class Level extends org.apache.log4j.Level {

    /**
     * Only these three are redeclared; INFO, WARN and others resolve to inherited log4j constants.
     */
    public static final Level TRACE = new Level(org.apache.log4j.Level.TRACE);
    public static final Level DEBUG = new Level(org.apache.log4j.Level.DEBUG);
    public static final Level ERROR = new Level(org.apache.log4j.Level.ERROR);

    private Level(org.apache.log4j.Level level) {
        super(level.toInt(), level.toString(), level.getSyslogEquivalent());
    }

    static Level of(org.apache.log4j.Level level) {
        if (level == null) {
            return null;
        }
        for (Level known : new Level[] {TRACE, DEBUG, ERROR}) {
            if (known.toInt() == level.toInt()) {
                return known;
            }
        }
        return new Level(level);
    }
}
