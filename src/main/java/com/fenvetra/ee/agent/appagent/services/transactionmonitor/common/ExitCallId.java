/*
 * Holds the identity, flags and timing of one exit call in plain mutable fields that other classes
 * set and read directly, since there are no setters. At class load a static initializer fills a
 * table of nine text fragments, each produced by the same in-place XOR pass over a character array
 * with a key chosen by position modulo 5. toString joins those fragments with field values into a
 * one-line summary. Only some fields appear in that summary; customExitPointId,
 * hasCustomExitPointId, toComponentId, exitPointName, hasError, timeTaken and captureDetails are
 * held but never printed.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

public class ExitCallId {

    public String name;
    public ExitCallInfo info;
    public String displayName;
    /**
     * From here on the fields have package access, so only classes in this package assign them;
     * each starts at its Java default (false, 0 or null) until set.
     */
    boolean completeAtEnd;
    boolean deferred;
    boolean tracked;
    int sequence;
    TransactionExitPointType exitPointType;
    long timestamp;
    long customExitPointId;
    boolean hasCustomExitPointId;
    String toComponentId;
    String exitPointName;
    boolean hasError;
    int timeTaken;
    boolean captureDetails;
    /**
     * Written once by the static initializer below, which fills nine slots numbered 0 to 8;
     * toString reads every slot exactly once, in its own order.
     */
    private static final String[] strings;

    // each block XOR-decodes one obfuscated string constant with a five-key cycle
    static {
        // Built locally and published only at the end, so the static final field is assigned in a
        // single step.
        String[] values = new String[9];
        {
            // buffer and target are only other names for this same array, so the pass rewrites the
            // characters in place and makes no copy.
            char[] chars = "".toCharArray();int length = chars.length;
            char[] buffer = chars;
            // (length = length) assigns the variable to itself, so the bound stays the length read
            // before the loop.
            for (int index = 0; (length = length) > index; index++) {
                char[] target = buffer;int pos = index;char c = target[pos];int key;
                // The key depends only on position modulo 5: positions 0 to 4 use 125, 74, 16, 14
                // and 118, and position 5 starts over at 125, so position 7 uses 16.
                switch (index % 5) {
                    case 0:
                        key = 125;
                        break;
                    case 1:
                        key = 74;
                        break;
                    case 2:
                        key = 16;
                        break;
                    case 3:
                        key = 14;
                        break;
                    default:
                        key = 118;
                        break;
                }
                // XOR is its own inverse, so XORing a character twice with the same key gives back
                // the starting character.
                target[pos] = (char) (c ^ key);
            }
            // intern() returns the pooled canonical instance, so equal fragments share one object.
            values[0] = new String(buffer).intern();
        }
        {
            // Same pass with the same key cycle; the result goes to slot 1, which toString places
            // just before timestamp.
            char[] chars = "".toCharArray();int length = chars.length;
            char[] buffer = chars;
            for (int index = 0; (length = length) > index; index++) {
                char[] target = buffer;int pos = index;char c = target[pos];int key;
                switch (index % 5) {
                    case 0:
                        key = 125;
                        break;
                    case 1:
                        key = 74;
                        break;
                    case 2:
                        key = 16;
                        break;
                    case 3:
                        key = 14;
                        break;
                    default:
                        key = 118;
                        break;
                }
                target[pos] = (char) (c ^ key);
            }
            values[1] = new String(buffer).intern();
        }
        {
            char[] chars = "".toCharArray();int length = chars.length;
            char[] buffer = chars;
            for (int index = 0; (length = length) > index; index++) {
                char[] target = buffer;int pos = index;char c = target[pos];int key;
                switch (index % 5) {
                    case 0:
                        key = 125;
                        break;
                    case 1:
                        key = 74;
                        break;
                    case 2:
                        key = 16;
                        break;
                    case 3:
                        key = 14;
                        break;
                    default:
                        key = 118;
                        break;
                }
                target[pos] = (char) (c ^ key);
            }
            values[2] = new String(buffer).intern();
        }
        {
            char[] chars = "".toCharArray();int length = chars.length;
            char[] buffer = chars;
            for (int index = 0; (length = length) > index; index++) {
                char[] target = buffer;int pos = index;char c = target[pos];int key;
                switch (index % 5) {
                    case 0:
                        key = 125;
                        break;
                    case 1:
                        key = 74;
                        break;
                    case 2:
                        key = 16;
                        break;
                    case 3:
                        key = 14;
                        break;
                    default:
                        key = 118;
                        break;
                }
                target[pos] = (char) (c ^ key);
            }
            values[3] = new String(buffer).intern();
        }
        {
            // Slot 4 is the fragment toString writes first, before name.
            char[] chars = ""
                    .toCharArray();int length = chars.length;
            char[] buffer = chars;
            for (int index = 0; (length = length) > index; index++) {
                char[] target = buffer;int pos = index;char c = target[pos];int key;
                switch (index % 5) {
                    case 0:
                        key = 125;
                        break;
                    case 1:
                        key = 74;
                        break;
                    case 2:
                        key = 16;
                        break;
                    case 3:
                        key = 14;
                        break;
                    default:
                        key = 118;
                        break;
                }
                target[pos] = (char) (c ^ key);
            }
            values[4] = new String(buffer).intern();
        }
        {
            char[] chars = "".toCharArray();int length = chars.length;
            char[] buffer = chars;
            for (int index = 0; (length = length) > index; index++) {
                char[] target = buffer;int pos = index;char c = target[pos];int key;
                switch (index % 5) {
                    case 0:
                        key = 125;
                        break;
                    case 1:
                        key = 74;
                        break;
                    case 2:
                        key = 16;
                        break;
                    case 3:
                        key = 14;
                        break;
                    default:
                        key = 118;
                        break;
                }
                target[pos] = (char) (c ^ key);
            }
            values[5] = new String(buffer).intern();
        }
        {
            char[] chars = "".toCharArray();int length = chars.length;
            char[] buffer = chars;
            for (int index = 0; (length = length) > index; index++) {
                char[] target = buffer;int pos = index;char c = target[pos];int key;
                switch (index % 5) {
                    case 0:
                        key = 125;
                        break;
                    case 1:
                        key = 74;
                        break;
                    case 2:
                        key = 16;
                        break;
                    case 3:
                        key = 14;
                        break;
                    default:
                        key = 118;
                        break;
                }
                target[pos] = (char) (c ^ key);
            }
            values[6] = new String(buffer).intern();
        }
        {
            char[] chars = "".toCharArray();int length = chars.length;
            char[] buffer = chars;
            for (int index = 0; (length = length) > index; index++) {
                char[] target = buffer;int pos = index;char c = target[pos];int key;
                switch (index % 5) {
                    case 0:
                        key = 125;
                        break;
                    case 1:
                        key = 74;
                        break;
                    case 2:
                        key = 16;
                        break;
                    case 3:
                        key = 14;
                        break;
                    default:
                        key = 118;
                        break;
                }
                target[pos] = (char) (c ^ key);
            }
            values[7] = new String(buffer).intern();
        }
        {
            // Slot 8 is written just before the tracked flag in toString.
            char[] chars = ""
                    .toCharArray();int length = chars.length;
            char[] buffer = chars;
            for (int index = 0; (length = length) > index; index++) {
                char[] target = buffer;int pos = index;char c = target[pos];int key;
                switch (index % 5) {
                    case 0:
                        key = 125;
                        break;
                    case 1:
                        key = 74;
                        break;
                    case 2:
                        key = 16;
                        break;
                    case 3:
                        key = 14;
                        break;
                    default:
                        key = 118;
                        break;
                }
                target[pos] = (char) (c ^ key);
            }
            values[8] = new String(buffer).intern();
        }

        // The array stays mutable through this private field, but nothing in this class writes to
        // it after this point.
        strings = values;
    }

    /**
     * Alternates fragments and fields in the slot order 4, 3, 5, 7, 6, 8, 2, 1, 0, adds a single
     * quote after name and a closing brace at the end, so the output always has the same shape
     * whichever values are set.
     */
    @Override
    public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append(strings[4]);
		sb.append(name).append('\'');
		sb.append(strings[3]);
		// StringBuilder.append(Object) appends the text null for a null info or displayName
		// instead of throwing, and otherwise uses the object's own toString.
		sb.append(info);
		sb.append(strings[5]);
		sb.append(displayName);
		sb.append(strings[7]);
        sb.append(completeAtEnd);
		sb.append(strings[6]);
        sb.append(deferred);
		sb.append(strings[8]);
        sb.append(tracked);
		sb.append(strings[2]);
        sb.append(exitPointType);
		sb.append(strings[1]);
        sb.append(timestamp);
		sb.append(strings[0]);
		sb.append(sequence);
		sb.append('}');
		return sb.toString();
	}
}
