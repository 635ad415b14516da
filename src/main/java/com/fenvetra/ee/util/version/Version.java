/*
 * Immutable version triple compared field by field: major first, minor only on a tie, and patch
 * only on a further tie. equals and hashCode use the same three numbers, so versions that compare
 * as 0 are equal and hash alike.
 */
package com.fenvetra.ee.util.version;

/** A major.minor.patch version, ordered number by number. */
public final class Version implements Comparable<Version> {

    private final int major;
    private final int minor;
    private final int patch;

    public Version(int major, int minor, int patch) {
        this.major = major;
        this.minor = minor;
        this.patch = patch;
    }

    public int compareTo(Version o) {
        // The comparison is numeric, not textual: 1.10.0 comes after 1.9.5.
        int c = Integer.compare(major, o.major);
        if (c == 0) {
            c = Integer.compare(minor, o.minor);
        }
        return c != 0 ? c : Integer.compare(patch, o.patch);
    }

    public boolean isAtLeast(Version other) {
        return compareTo(other) >= 0;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Version && compareTo((Version) o) == 0;
    }

    @Override
    public int hashCode() {
        return (major * 31 + minor) * 31 + patch;
    }

    @Override
    public String toString() {
        return major + "." + minor + "." + patch;
    }
}
