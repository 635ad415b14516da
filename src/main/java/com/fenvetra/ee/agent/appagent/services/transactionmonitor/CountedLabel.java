/*
 * Immutable value holding a limit, a raw string and the int parsed from that string once at
 * construction; callers read the number or test it with hasPositiveValue, and equals and hashCode
 * cover all three fields, so instances can serve as map keys or set members.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.util.string.StringUtils;

public class CountedLabel
{
    private final int parsedValue;
    private final int limit;
    private final String rawValue;

    public CountedLabel(int limit, String value) {
        this.limit = limit;
        this.rawValue = value;
        // -1 is passed to StringUtils.parseInt as its second argument; hasPositiveValue is false
        // for that value just as for 0, so any parsed result of 0 or below counts as not positive.
        parsedValue = StringUtils.parseInt(this.rawValue, -1);
    }

    public boolean hasPositiveValue() {
        return parsedValue > 0;
    }

    public int getParsedValue() {
        return parsedValue;
    }

    public int getLimit() {
        return limit;
    }

    public String getRawValue() {
        return rawValue;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CountedLabel that = (CountedLabel) o;
        if (parsedValue != that.parsedValue) return false;
        if (limit != that.limit) return false;
        // Null-safe comparison: two labels whose raw values are both null are equal on this field.
        if (rawValue != null ? !rawValue.equals(that.rawValue) : that.rawValue != null) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Built from the same three fields that equals compares, each step multiplying by 31, so
        // equal labels always hash alike.
        int result = parsedValue;
        result = 31 * result + limit;
        result = 31 * result + (rawValue != null ? rawValue.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        // encodedStrings is a static field filled at class initialization, before any instance
        // exists, so it is already populated here although it is declared further down.
        sb.append(encodedStrings[1]).append(parsedValue);
        sb.append(encodedStrings[2]).append(limit);
        sb.append(encodedStrings[0]).append(rawValue).append('\'');
        sb.append('}');
        return sb.toString();
    }

    private static final String[] encodedStrings = new String[] {
        decodeString("".toCharArray()),
        decodeString("".toCharArray()),
        decodeString("".toCharArray())
    };

    /**
     * Rewrites the given array in place, XOR-ing each char with one of five keys picked by its
     * index modulo 5, and returns the interned result.
     */
    private static String decodeString(char[] chars) {
        int charsLen = chars.length;
        char[] decoded = chars;
        for (int i = 0; i < charsLen; i++) {
            switch (i % 5) {
                case 0:
                    decoded[i] = (char) (((int) decoded[i]) ^ 8);
                    break;
                case 1:
                    decoded[i] = (char) (((int) decoded[i]) ^ 119);
                    break;
                case 2:
                    decoded[i] = (char) (((int) decoded[i]) ^ 120);
                    break;
                case 3:
                    decoded[i] = (char) (((int) decoded[i]) ^ 89);
                    break;
                default:
                    decoded[i] = (char) (((int) decoded[i]) ^ 76);
                    break;
            }
        }
        return new String(decoded).intern();
    }
}
