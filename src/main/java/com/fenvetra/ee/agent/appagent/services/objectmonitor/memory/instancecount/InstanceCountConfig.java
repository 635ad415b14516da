/*
 * Holds the settings for instance counting: a maximum depth, a maximum count, a set of ignored
 * class names, a set of included class names, and two regex patterns. The include pattern is
 * compiled from the included set and the exclude pattern from the built-in excluded set. The
 * static block fills the built-in included and excluded sets before it builds the shared DEFAULT
 * instance. Every field is final and set once in the constructor; the getters only hand the stored
 * values back.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.instancecount;

import com.fenvetra.ee.agent.util.RuntimeFlags;
import com.fenvetra.ee.util.string.StringSplitter;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

public class InstanceCountConfig {
    private static final int DEFAULT_MAX_DEPTH;
    private static final int DEFAULT_MAX_COUNT;
    private final int maxDepth;
    private final Set<String> ignoredClasses;
    private final Set<String> includedClasses;
    private final Pattern includePattern;
    private final Pattern excludePattern;
    public static final Set<String> DEFAULT_INCLUDED;
    public static final Set<String> DEFAULT_EXCLUDED;
    public static final InstanceCountConfig DEFAULT;
    private final int maxCount;
    private static final String[] messages;

    static {
        // Both defaults are 20, but the constructor chain and DEFAULT pass the literal 20 instead
        // of these constants.
        DEFAULT_MAX_DEPTH = 20;
        DEFAULT_MAX_COUNT = 20;
        // With load factor 1.0, a capacity of 2 holds the two included entries added below without
        // a resize; the excluded set has room for ten and gets six.
        DEFAULT_INCLUDED = new HashSet(2, 1.0F);
        DEFAULT_EXCLUDED = new HashSet(10, 1.0F);
        messages = new String[]{
                decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")),
                decode(toChars(""))
        };
        DEFAULT_INCLUDED.add(decode(toChars("")));
        DEFAULT_INCLUDED.add(decode(toChars("")));
        DEFAULT_EXCLUDED.add(decode(toChars("")));
        DEFAULT_EXCLUDED.add(decode(toChars("")));
        DEFAULT_EXCLUDED.add(decode(toChars("")));
        DEFAULT_EXCLUDED.add(decode(toChars("")));
        DEFAULT_EXCLUDED.add(decode(toChars("")));
        DEFAULT_EXCLUDED.add(decode(toChars("")));
        // DEFAULT must be built last, because its constructor compiles patterns from
        // DEFAULT_INCLUDED and DEFAULT_EXCLUDED, and those are filled only by the adds above; its
        // ignored set starts empty.
        DEFAULT = new InstanceCountConfig(20, 20, new HashSet(1), DEFAULT_INCLUDED);
    }

    public InstanceCountConfig(int maxDepth, int maxCount, Set<String> ignoredClasses, Set<String> includedClasses) {
        this.maxDepth = maxDepth;
        this.maxCount = maxCount;
        this.ignoredClasses = ignoredClasses;
        this.includedClasses = includedClasses;
        this.includePattern = StringSplitter.toPattern(includedClasses, true);
        // The exclude pattern always comes from DEFAULT_EXCLUDED, whatever sets the caller passes;
        // only the include pattern follows the arguments.
        this.excludePattern = StringSplitter.toPattern(DEFAULT_EXCLUDED, false);
    }

    public InstanceCountConfig(Set<String> ignoredClasses) {
        // Fixes depth and count at 20 and uses the built-in included set.
        this(20, 20, ignoredClasses, DEFAULT_INCLUDED);
    }

    /**
     * Prints, in the order 1, 4, 5, 2, 3, 6, 0, whether each message fully matches DEFAULT's
     * include pattern; breakEarly is read first and inverted at the end only when flipBreakEarly
     * is set.
     */
    public static void main(String[] args) {
        boolean breakEarly = RuntimeFlags.breakEarly;
        Pattern pat = DEFAULT.getIncludePattern();
        System.out.println(pat.matcher(messages[1]).matches());
        System.out.println(pat.matcher(messages[4]).matches());
        System.out.println(pat.matcher(messages[5]).matches());
        System.out.println(pat.matcher(messages[2]).matches());
        System.out.println(pat.matcher(messages[3]).matches());
        System.out.println(pat.matcher(messages[6]).matches());
        System.out.println(pat.matcher(messages[0]).matches());
        if (RuntimeFlags.flipBreakEarly) {
            RuntimeFlags.breakEarly = !breakEarly;
        }

    }

    public int getMaxCount() {
        return this.maxCount;
    }

    public int getMaxDepth() {
        return this.maxDepth;
    }

    public Set<String> getIgnoredClasses() {
        // Returns the stored set itself, so changes made by a caller show through this config.
        return this.ignoredClasses;
    }

    public Set<String> getIncludedClasses() {
        return this.includedClasses;
    }

    public Pattern getIncludePattern() {
        return this.includePattern;
    }

    public Pattern getExcludePattern() {
        return this.excludePattern;
    }

    private static char[] toChars(String n) {
        char[] chars = n.toCharArray();
        // A one-character input gets an extra XOR with 56 here, and decode then XORs index 0 with
        // 87, so its net key is 56 ^ 87 = 111.
        if (chars.length == 1) {
            chars[0] = (char) (chars[0] ^ 56);
        }

        return chars;
    }

    // XOR-decodes the characters with a five-value rotating key.
    private static String decode(char[] chars) {
        // The key repeats every five characters; for example, index 7 gives 7 % 5 = 2, so that
        // character is XORed with 77.
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (chars[i] ^ ((i % 5) == 0 ? 87 : (i % 5) == 1 ? 64 : (i % 5) == 2 ? 77 : (i % 5) == 3 ? 30 : 56));
        }

        return new String(chars).intern();
    }
}
