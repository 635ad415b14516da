/*
 * Tests whether a named field on one argument of an intercepted call holds an expected string,
 * reading that field by reflection. Each matcher fixes an argument index, a field name and an
 * expected value at construction. It computes its hash and description from these once, so equals,
 * hashCode and toString only return stored results. Debug output goes through
 * MethodSplitInterceptor's logger.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;

class ReflectiveFieldMatcher
{
    private int index;
    private String fieldName;
    private String expectedValue;
    private int hash;
    private String description;
    private static final String[] strings;

    /**
     * f and v must not be null, because computeHash calls hashCode on both; i must be a valid
     * index into the arrays later passed to matches.
     */
    ReflectiveFieldMatcher(int i, String f, String v)
    {
        this.index = i;
        this.fieldName = f;
        this.expectedValue = v;
        this.hash = computeHash();
        this.description = buildDescription();
    }

    /**
     * Returns true only when the field holds a non-null String equal to the expected value. A
     * reflection failure yields false and is logged only when the exception is not marked as
     * expected. The field value is cast to String, so a field of another type throws instead of
     * returning false.
     */
    boolean matches(Object[] params)
    {
        if (MethodSplitInterceptor.getLogger().isDebugEnabled()) {
            MethodSplitInterceptor.getLogger().debug(strings[0] + params[this.index] + strings[2] + this);
        }

        boolean matches = false;
        try
        {
            String fieldValue = (String)ReflectionUtil.getFieldValue(params[this.index], this.fieldName);
            matches = (fieldValue != null) && (fieldValue.equals(this.expectedValue));
        }
        catch (ReflectionException2 e)
        {
            if (!e.isExpected()) {
                MethodSplitInterceptor.getLogger().debug(strings[1], e);
            }
        }
        if (MethodSplitInterceptor.getLogger().isDebugEnabled()) {
            MethodSplitInterceptor.getLogger().debug(strings[3] + matches);
        }
        return matches;
    }

    /**
     * Equality is decided by comparing the precomputed hashes; an object of another class fails
     * the cast and yields false.
     */
    public boolean equals(Object o)
    {
        try
        {
            return ((ReflectiveFieldMatcher)o).hashCode() == hashCode();
        }
        catch (ClassCastException e) {
        }
        return false;
    }

    public int hashCode()
    {
        return this.hash;
    }

    /**
     * Standard 37-multiplier combination; for index 2, the first step gives 37 * 9 + 2 = 335,
     * which is then multiplied by 37 and added to the field name's hash, and the same is done with
     * the expected value's hash.
     */
    private int computeHash()
    {
        int result = 9;
        result = 37 * result + this.index;
        result = 37 * result + this.fieldName.hashCode();
        result = 37 * result + this.expectedValue.hashCode();
        return result;
    }

    public String toString()
    {
        return this.description;
    }

    /**
     * Built once in the constructor, with decoded fragments placed around the index, the field
     * name and the expected value.
     */
    private String buildDescription()
    {
        StringBuilder sb = new StringBuilder(strings[4]);
        sb.append(this.index).append(strings[6]);
        sb.append(this.fieldName).append(strings[5]);
        sb.append(this.expectedValue).append("");
        return sb.toString();
    }

    static
    {
        // Each entry is XOR-decoded with a repeating five-value key.
        String[] encoded = {"", "", "", "", "", "", ""};
        String[] arrayOfString = new String[7];
        for (int n = 0; n < encoded.length; n++)
        {
            char[] chars = encoded[n].toCharArray();
            // The key is chosen by position modulo 5, so position 6 takes the same key as position
            // 1.
            for (int i = 0; i < chars.length; i++)
            {
                int key;
                switch (i % 5)
                {
                    case 0:
                        key = 53;
                        break;
                    case 1:
                        key = 101;
                        break;
                    case 2:
                        key = 102;
                        break;
                    case 3:
                        key = 126;
                        break;
                    default:
                        key = 43;
                        break;
                }
                chars[i] = (char)(chars[i] ^ key);
            }
            // Entries are interned and stored in the same order they are read, so the indexes used
            // above line up with the encoded list.
            arrayOfString[n] = new String(chars).intern();
        }
        strings = arrayOfString;
    }
}
