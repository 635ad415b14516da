/*
 * Holds one server entry, consisting of a name, a type, a path and the list of MetricDescriptor
 * objects for its attributes, all set and read through plain accessors. The list is stored by
 * reference, so the caller and this object see each other's changes to it.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common;

import java.util.List;

public class JmxServerDescriptor {

    private String name;
    private String type;
    private String path;
    /**
     * Stays null until setAttributes is called; toString then prints "null" for it.
     */
    private List<MetricDescriptor> attributes;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public List<MetricDescriptor> getAttributes() {
        return attributes;
    }

    public void setAttributes(List<MetricDescriptor> attributes) {
        this.attributes = attributes;
    }

    /**
     * The path is left out of the text; only the type, name and attributes appear, each preceded
     * by a table entry.
     */
    public String toString() {
        StringBuilder dto = new StringBuilder();
        dto.append(strings[1]).append(type);
        dto.append(strings[2]).append(name);
        dto.append(strings[0]).append(attributes);
        return dto.toString();
    }

    /**
     * Filled once in the static initializer; toString uses all three entries.
     */
    private static final String[] strings;

    // Decodes the obfuscated string literals.
    static {
        final String[] s = new String[]{"", "", ""};
        for (int i = 0; i < s.length; i++) {
            char[] chars = s[i].toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int key;
                switch (j % 5) {
                    case 0:
                        key = 3;
                        break;
                    case 1:
                        key = 94;
                        break;
                    case 2:
                        key = 24;
                        break;
                    case 3:
                        key = 90;
                        break;
                    default:
                        key = 33;
                }
                chars[j] = (char) (chars[j] ^ key);
            }
            s[i] = new String(chars).intern();
        }
        strings = s;
    }
}
