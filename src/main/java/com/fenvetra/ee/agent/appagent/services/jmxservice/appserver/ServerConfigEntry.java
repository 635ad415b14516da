/*
 * Holds one server configuration entry read from XML: name, type, description, location, parent
 * and which location attribute supplied the value. All fields except qualifiedName are fixed by
 * the constructor; qualifiedName is set later through setQualifiedName and stays null until then.
 * Equality and hashing use only the name, so sets and maps keep one entry per name. toString
 * builds a labelled dump from eight fragments decoded once in the static initializer, and when
 * AgentFlags.flipFlowFlag is set, each call also toggles the shared AgentFlags.flowFlag.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver;

import com.fenvetra.ee.agent.util.AgentFlags;

public final class ServerConfigEntry
{
    private String name;
    private String type;
    private String description;
    private String location;
    private String parent;
    /**
     * Derived from parent at construction; not kept in step with any later change.
     */
    private boolean hasParent;
    /**
     * Null until setQualifiedName is called.
     */
    private String qualifiedName;
    /**
     * True when the location came from the primary attribute; together with locationFromSecondary
     * this records which attribute supplied the location.
     */
    private boolean locationFromPrimary;
    private boolean locationFromSecondary;
    /**
     * Eight label fragments used only by toString; entry 3 follows every value as a separator.
     */
    private static final String[] strings;
    
    /**
     * The field defaults set in the first three lines are overwritten by the arguments right
     * after, so the constructed values come only from the parameters. Any argument may be null,
     * but a null name breaks equals and hashCode.
     */
    public ServerConfigEntry(final String name, final String type, final String description, final String location, final String parent, final boolean locationFromPrimary, final boolean locationFromSecondary) {
        this.hasParent = false;
        this.locationFromPrimary = false;
        this.locationFromSecondary = true;
        this.name = name;
        this.type = type;
        this.description = description;
        this.location = location;
        this.parent = parent;
        // A parent is considered present whenever it is non-null, including an empty string.
        this.hasParent = (parent != null);
        this.locationFromPrimary = locationFromPrimary;
        this.locationFromSecondary = locationFromSecondary;
    }
    
    public String getName() {
        return this.name;
    }
    
    public String getType() {
        return this.type;
    }
    
    public String getDescription() {
        return this.description;
    }
    
    public String getLocation() {
        return this.location;
    }
    
    public String getParent() {
        return this.parent;
    }
    
    public boolean hasParent() {
        return this.hasParent;
    }
    
    public String getQualifiedName() {
        return this.qualifiedName;
    }
    
    // A numeric value is prefixed with the entry name
    public void setQualifiedName(final String s) {
        try {
            // The parse only serves as a test; its value is discarded. Float.parseFloat accepts
            // "12", " 1.5 " (it trims), "3e2", "12f", "NaN" and "Infinity", so each of these is
            // joined after the name.
            Float.valueOf(Float.parseFloat(s));
            this.qualifiedName = this.name + "" + s;
        }
        catch (Exception ex) {
            // Non-numeric text such as "abc" is kept as given; a null argument throws
            // NullPointerException, which is also caught here, so qualifiedName becomes null.
            this.qualifiedName = s;
        }
    }
    
    public boolean isLocationFromPrimary() {
        return this.locationFromPrimary;
    }
    
    public boolean isLocationFromSecondary() {
        return this.locationFromSecondary;
    }
    
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || this.getClass() != o.getClass()) {
            return false;
        }
        final ServerConfigEntry serverConfigEntry = (ServerConfigEntry)o;
        // Two entries with the same name are equal even when type, location or parent differ. The
        // name must be non-null, or this throws NullPointerException.
        return this.name.equals(serverConfigEntry.name);
    }
    
    @Override
    public int hashCode() {
        // Consistent with equals because both use only name; a null name throws here too.
        return this.name.hashCode();
    }
    
    @Override
    public String toString() {
        // The flag is read before building the string, so the toggle below sets flowFlag to the
        // opposite of its value at entry.
        final boolean flowFlag = AgentFlags.flowFlag;
        final StringBuilder sb = new StringBuilder();
        // Fragments are emitted in the order 5, 1, name, 3, 0, type, 3, 4, parent, 3, 7,
        // hasParent, 3, 6, description, 3, 2, location, 3; null fields print as "null".
        // qualifiedName and both location-source flags are not included.
        sb.append(com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.ServerConfigEntry.strings[5]).append(com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.ServerConfigEntry.strings[1]).append(this.name).append(com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.ServerConfigEntry.strings[3]).append(com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.ServerConfigEntry.strings[0]).append(this.type).append(com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.ServerConfigEntry.strings[3]).append(com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.ServerConfigEntry.strings[4]).append(this.parent).append(com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.ServerConfigEntry.strings[3]).append(com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.ServerConfigEntry.strings[7]).append(this.hasParent).append(com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.ServerConfigEntry.strings[3]).append(com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.ServerConfigEntry.strings[6]).append(this.description).append(com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.ServerConfigEntry.strings[3]).append(com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.ServerConfigEntry.strings[2]).append(this.location).append(com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.ServerConfigEntry.strings[3]);
        final String string = sb.toString();
        // Calling toString changes global state whenever flipFlowFlag is set, so logging an entry
        // can alter the flow of other code that reads AgentFlags.flowFlag.
        if (AgentFlags.flipFlowFlag) {
            AgentFlags.flowFlag = !flowFlag;
        }
        return string;
    }
    
    static {
        // Eight slots, each filled by an identical loop over a fresh char array, with the key
        // cycle 78, 90, 79, 8, 66 chosen by index % 5; for example, index 6 gives 6 % 5 = 1 and
        // key 90.
        final String[] strings2 = new String[8];
        // Each constant is decoded in place with a repeating XOR key
        char[] chars = "".toCharArray();
        int length = chars.length;
        for (int index = 0; length > index; index++) {
            final char c = chars[index];
            int key;
            switch (index % 5) {
                case 0:
                    key = 78;
                    break;
                case 1:
                    key = 90;
                    break;
                case 2:
                    key = 79;
                    break;
                case 3:
                    key = 8;
                    break;
                default:
                    key = 66;
                    break;
            }
            chars[index] = (char) (c ^ key);
        }
        strings2[0] = new String(chars).intern();
        // toCharArray returns a new array each time, so reusing the chars variable does not
        // disturb the string already stored in slot 0.
        chars = "".toCharArray();
        length = chars.length;
        for (int index = 0; length > index; index++) {
            final char c = chars[index];
            int key;
            switch (index % 5) {
                case 0:
                    key = 78;
                    break;
                case 1:
                    key = 90;
                    break;
                case 2:
                    key = 79;
                    break;
                case 3:
                    key = 8;
                    break;
                default:
                    key = 66;
                    break;
            }
            chars[index] = (char) (c ^ key);
        }
        strings2[1] = new String(chars).intern();
        chars = "".toCharArray();
        length = chars.length;
        for (int index = 0; length > index; index++) {
            final char c = chars[index];
            int key;
            switch (index % 5) {
                case 0:
                    key = 78;
                    break;
                case 1:
                    key = 90;
                    break;
                case 2:
                    key = 79;
                    break;
                case 3:
                    key = 8;
                    break;
                default:
                    key = 66;
                    break;
            }
            chars[index] = (char) (c ^ key);
        }
        strings2[2] = new String(chars).intern();
        chars = "".toCharArray();
        length = chars.length;
        for (int index = 0; length > index; index++) {
            final char c = chars[index];
            int key;
            switch (index % 5) {
                case 0:
                    key = 78;
                    break;
                case 1:
                    key = 90;
                    break;
                case 2:
                    key = 79;
                    break;
                case 3:
                    key = 8;
                    break;
                default:
                    key = 66;
                    break;
            }
            chars[index] = (char) (c ^ key);
        }
        strings2[3] = new String(chars).intern();
        chars = "".toCharArray();
        length = chars.length;
        for (int index = 0; length > index; index++) {
            final char c = chars[index];
            int key;
            switch (index % 5) {
                case 0:
                    key = 78;
                    break;
                case 1:
                    key = 90;
                    break;
                case 2:
                    key = 79;
                    break;
                case 3:
                    key = 8;
                    break;
                default:
                    key = 66;
                    break;
            }
            chars[index] = (char) (c ^ key);
        }
        strings2[4] = new String(chars).intern();
        chars = "".toCharArray();
        length = chars.length;
        for (int index = 0; length > index; index++) {
            final char c = chars[index];
            int key;
            switch (index % 5) {
                case 0:
                    key = 78;
                    break;
                case 1:
                    key = 90;
                    break;
                case 2:
                    key = 79;
                    break;
                case 3:
                    key = 8;
                    break;
                default:
                    key = 66;
                    break;
            }
            chars[index] = (char) (c ^ key);
        }
        strings2[5] = new String(chars).intern();
        chars = "".toCharArray();
        length = chars.length;
        for (int index = 0; length > index; index++) {
            final char c = chars[index];
            int key;
            switch (index % 5) {
                case 0:
                    key = 78;
                    break;
                case 1:
                    key = 90;
                    break;
                case 2:
                    key = 79;
                    break;
                case 3:
                    key = 8;
                    break;
                default:
                    key = 66;
                    break;
            }
            chars[index] = (char) (c ^ key);
        }
        strings2[6] = new String(chars).intern();
        chars = "".toCharArray();
        length = chars.length;
        for (int index = 0; length > index; index++) {
            final char c = chars[index];
            int key;
            switch (index % 5) {
                case 0:
                    key = 78;
                    break;
                case 1:
                    key = 90;
                    break;
                case 2:
                    key = 79;
                    break;
                case 3:
                    key = 8;
                    break;
                default:
                    key = 66;
                    break;
            }
            chars[index] = (char) (c ^ key);
        }
        // Each result is interned before storing, and the array is published to the static field
        // only after all eight slots are filled.
        strings2[7] = new String(chars).intern();
        strings = strings2;
    }
}
