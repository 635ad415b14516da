/*
 * Identifies an error by a name and a detail string. Equality and hash use only those two, and
 * getKey joins them into the string ErrorBudgetService uses as its entry key. An enabled flag
 * decides whether reset clears the two fields, and toString lists all three.
 */
package com.fenvetra.ee.agent.appagent.services.agentdiagnostics.safety;

class ErrorKey extends AbstractErrorValue implements ErrorIdentity {
    private String name;
    private String detail;
    private boolean active;
    private static final String[] STRINGS;

    /**
     * Leaves name and detail null; such a key equals any other key with both fields null.
     */
    private ErrorKey() {
        super();
    }

    public ErrorKey(String name, String detail) {
        super();
        this.name = name;
        this.detail = detail;
    }

    public String getName() {
        return this.name;
    }

    /**
     * Only an enabled key is cleared; clearing changes equals and hashCode, so a key held in a
     * hash-based collection would no longer be found under its old hash.
     */
    public void reset() {
        if (this.active) {
            this.clearFields();
        }

    }

    private void clearFields() {
        this.name = null;
        this.detail = null;
    }

    /**
     * Has no effect on equals or hashCode.
     */
    public void setEnabled(boolean active) {
        this.active = active;
    }

    public boolean isEnabled() {
        return this.active;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof ErrorKey)) {
            return false;
        } else {
            ErrorKey otherKey = (ErrorKey)other;
            if (this.name != null) {
                if (!this.name.equals(otherKey.name)) {
                    return false;
                }
            } else if (otherKey.name != null) {
                return false;
            }

            if (this.detail != null) {
                if (!this.detail.equals(otherKey.detail)) {
                    return false;
                }
            } else if (otherKey.detail != null) {
                return false;
            }

            return true;
        }
    }

    @Override
    public int hashCode() {
        // Same fields as equals, so equal keys hash alike: name 'a' (hash 97) with null detail
        // gives 31 * 97 = 3007, and both null give 0.
        int result = this.name != null ? this.name.hashCode() : 0;
        result = 31 * result + (this.detail != null ? this.detail.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(STRINGS[1]);
        builder.append(STRINGS[2]).append(this.name).append('\'');
        builder.append(STRINGS[3]).append(this.detail);
        builder.append(STRINGS[4]).append(this.active);
        builder.append('}');
        return builder.toString();
    }

    public String getKey() {
        // StringBuilder writes a null name or detail as the text null, so a cleared key still
        // yields a string.
        String separator = STRINGS[0];
        StringBuilder builder = new StringBuilder();
        builder.append(this.name);
        builder.append(STRINGS[0]);
        builder.append(this.detail);
        return builder.toString();
    }

    // Decodes the masked string constants with a repeating five-value key.
    static {
        String[] encoded = {"", "", "", "", ""};
        String[] decoded = new String[5];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int position = 0; position < chars.length; position++) {
                int key;
                switch (position % 5) {
                    case 0:
                        key = 83;
                        break;
                    case 1:
                        key = 10;
                        break;
                    case 2:
                        key = 83;
                        break;
                    case 3:
                        key = 92;
                        break;
                    default:
                        key = 91;
                        break;
                }
                chars[position] = (char) (chars[position] ^ key);
            }
            decoded[index] = new String(chars).intern();
        }
        STRINGS = decoded;
    }
}
