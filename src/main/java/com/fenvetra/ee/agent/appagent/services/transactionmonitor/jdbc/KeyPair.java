/*
 * Key/value holder whose identity is its key alone. Two instances with the same key but different
 * values are equal and hash alike, so a hash-based set or map keeps only one of them. toString
 * joins key and value with a separator built in the static block by xoring a literal per
 * character. The three-argument constructor accepts a TransactionMatchCriteria but stores only key
 * and value.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMatchCriteria;

class KeyPair
{
    private String key;
    private String value;
    private static final String SEPARATOR;

    static {
        char[] temp = "".toCharArray();
        for (int n = 0; n < temp.length; n++)
        {
            int m = temp[n];
            int j;
            // The xor value depends only on the character position modulo 5.
            switch (n % 5) {

            case 0:
                j = 119;
                break;
            case 1:
                j = 95;
                break;
            case 2:
                j = 91;
                break;
            case 3:
                j = 116;
                break;
            default:
                j = 2;
            }
            temp[n] = (char)(m ^ j);
        }
        SEPARATOR = new String(temp).intern();
    }

    private KeyPair(String key, String value)
    {
        this.key = key;
        this.value = value;
    }

    public String getKey()
    {
        return this.key;
    }

    public String getValue()
    {
        return this.value;
    }

    @Override
    public String toString()
    {
        return this.key + SEPARATOR + this.value;
    }

    // equality and hashing use only the key
    @Override
    public boolean equals(Object obj)
    {
        if ((obj instanceof KeyPair)) {
            KeyPair other = (KeyPair)obj;
            // The key must be non-null: a null key makes equals and hashCode throw
            // NullPointerException.
            return this.key.equals(other.getKey());
        }
        return false;
    }

    @Override
    public int hashCode()
    {
        return this.key.hashCode();
    }

    KeyPair(String key, String value, TransactionMatchCriteria matchCriteria)
    {
        this(key, value);
    }
}
