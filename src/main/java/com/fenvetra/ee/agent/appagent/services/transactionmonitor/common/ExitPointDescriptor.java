/*
 * Defines the base type for an exit point, holding its name, its component key and the string form
 * of that key. Subclasses decide whether the exit point is enabled. Equality and hashing use all
 * three fields, so two descriptors match only when they are the same concrete class with equal
 * key, key string and name.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.util.ComponentKey;

/**
 * Describes an exit point
 */
public abstract class ExitPointDescriptor {
    protected String name;
    protected ComponentKey key;
    protected String keyString;

    /**
     * This constructor leaves key and keyString null, but equals and hashCode dereference both, so
     * a subclass using it must set them before those methods run.
     */
    protected ExitPointDescriptor() {
    }

    protected ExitPointDescriptor(ComponentKey key) {
        this.key = key;
        // The key string is computed once here; a null key is stored as the text "null".
        keyString = String.valueOf(key);
    }

    /**
     * getName and getExitPointName both return the same field.
     */
    public String getName() {
        return name;
    }

    /**
     * @return Name of the exit point
     */
    public String getExitPointName() {
        return name;
    }

    public void setName(String name) {
        // String.valueOf turns a null argument into the text "null", so name is never null after
        // this call.
        this.name = String.valueOf(name);
    }

    public ComponentKey getKey() {
        return key;
    }

    public String getKeyString() {
        return keyString;
    }

    public abstract boolean isEnabled();

    public String toString() {
        // The output has the form: fixed prefix, label and name, label and key, then a closing
        // brace.
        StringBuilder builder = new StringBuilder();
        builder.append(ExitPointDescriptor.decodedStrings[0]);
        builder.append(ExitPointDescriptor.decodedStrings[2]).append(name);
        builder.append(ExitPointDescriptor.decodedStrings[1]).append(key);
        builder.append('}');
        return builder.toString();
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass rather than using instanceof means instances of different subclasses
        // are never equal, even when their fields match.
        if (o == null || getClass() != o.getClass()) return false;

        ExitPointDescriptor that = (ExitPointDescriptor) o;

        if (!key.equals(that.key)) return false;
        if (!keyString.equals(that.keyString)) return false;
        // Name is compared null-safely because the no-argument constructor leaves it null until
        // setName is called.
        if (name != null ? !name.equals(that.name) : that.name != null)
            return false;

        return true;
    }

    public int hashCode() {
        // The hash is built from the same three fields that equals compares, using the usual
        // multiply-by-31 chain, so equal descriptors get equal hashes.
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + key.hashCode();
        result = 31 * result + keyString.hashCode();
        return result;
    }
    private static final String[] decodedStrings = new String[3];
    static

    {
        decodedStrings[0] = decode("");
        decodedStrings[1] = decode("");
        decodedStrings[2] = decode("");
    }

    // XOR-decodes an obfuscated string literal
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 18;
                    break;
                case 1:
                    key = 88;
                    break;
                case 2:
                    key = 108;
                    break;
                case 3:
                    key = 12;
                    break;
                default:
                    key = 122;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
