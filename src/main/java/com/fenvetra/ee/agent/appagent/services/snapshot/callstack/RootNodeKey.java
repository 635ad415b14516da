/*
 * Holds a label, a detail and a RootNodeType that together name a root node. The fields have no
 * setters, and equals is not overridden, so keys compare by identity. The two interceptor
 * constants share the same detail and differ only in label, while ROOT_DEFAULT uses empty label
 * and detail.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.callstack;

import com.fenvetra.ee.util.EnumUtil;

public class RootNodeKey {

    private String label;
    private String detail;
    private RootNodeType type;


    /**
     * Static initializers run in textual order, so this array must stay above the constants that
     * index into it; placed below them, it would still be null when they are built.
     */
    private static final String[] decodedStrings = {
            decodeString("".toCharArray()),
            decodeString("".toCharArray()),
            decodeString("".toCharArray()),
            decodeString("".toCharArray())};

    public static final RootNodeKey INTERCEPTOR_PRIMARY = new RootNodeKey(decodedStrings[2], decodedStrings[3], RootNodeType.INTERCEPTOR);
    public static final RootNodeKey INTERCEPTOR_SECONDARY = new RootNodeKey(decodedStrings[1], decodedStrings[3], RootNodeType.INTERCEPTOR);
    public static final RootNodeKey ROOT_DEFAULT = new RootNodeKey("", "", RootNodeType.ROOT);

    public RootNodeKey(String label, String detail, RootNodeType type) {
        this.label = label;
        this.detail = detail;
        this.type = type;
    }

    public String getLabel() {
        return label;
    }

    public String getDetail() {
        return detail;
    }

    public RootNodeType getType() {
        return type;
    }

    @Override
    public String toString() {
        // Label and detail are joined directly, then a separator and the type's name from
        // EnumUtil.safeName.
        return getLabel() + "" + getDetail() + decodedStrings[0] + EnumUtil.safeName(type, type);
    }


                        private static String decodeString(char[] chars) {char[] data = chars; int len = data.length; int index = 0; while (index < len) {char c = data[index]; char b; switch ((index) % 5) {case 0: b = (char)1; break;case 1: b = (char)23; break;case 2: b = (char)124; break;case 3: b = (char)16; break; default: b = (char)57; } data[index] = (char)(c ^ b); index++; } return (new String(data)).intern(); }
}
