/*
 * Converts string-match settings between XML attributes and StringMatch objects. fromElement reads
 * type, value, inverse and regex-group attributes from an element and builds a StringMatch.
 * toAttributes does the reverse, producing a map that converters such as the Drupal one attach to
 * a new element. Both methods share one table of attribute names filled in the static block: index
 * 2 for type, 0 for pattern, 3 for inverse and 1 for groups, with index 4 as the fallback pattern
 * for non-base types. Both also read AgentFlags.branchFlag, which changes which values they use.
 */
package com.fenvetra.matchrule;

import org.w3c.dom.Element;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.EnumUtil;
import com.fenvetra.ee.util.XmlUtil;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.ee.controller.api.constants.ExtendedStringMatchTypes;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;

import java.util.HashMap;
import java.util.Map;

public class StringMatchFactory implements KeyProvider {
    private static final String[] keys;
    static {
        // Each of the five entries is an interned string, made by XOR-ing a literal's characters
        // with masks that cycle through five values by index modulo 5.
        String[] decoded = new String[5];
        char[] chars0 = "".toCharArray();
        int len0 = chars0.length;
        char[] work0 = chars0;
        for (int idx0 = 0; (len0 = len0) > idx0; idx0++) {
            char[] buf0 = work0;
            int pos0 = idx0;
            char c0 = buf0[pos0];
            int mask0;
            switch (idx0 % 5) {
                case 0: mask0 = 40; break;
                case 1: mask0 = 56; break;
                case 2: mask0 = 78; break;
                case 3: mask0 = 108; break;
                default: mask0 = 124; break;
            }
            buf0[pos0] = (char) (c0 ^ mask0);
        }
        String str0 = new String(work0).intern();
        int tail0 = len0;
        decoded[0] = str0;
        char[] chars1 = "".toCharArray();
        int len1 = chars1.length;
        char[] work1 = chars1;
        for (int idx1 = 0; (len1 = len1) > idx1; idx1++) {
            char[] buf1 = work1;
            int pos1 = idx1;
            char c1 = buf1[pos1];
            int mask1;
            switch (idx1 % 5) {
                case 0: mask1 = 40; break;
                case 1: mask1 = 56; break;
                case 2: mask1 = 78; break;
                case 3: mask1 = 108; break;
                default: mask1 = 124; break;
            }
            buf1[pos1] = (char) (c1 ^ mask1);
        }
        String str1 = new String(work1).intern();
        int tail1 = len1;
        decoded[1] = str1;
        char[] chars2 = "".toCharArray();
        int len2 = chars2.length;
        char[] work2 = chars2;
        for (int idx2 = 0; (len2 = len2) > idx2; idx2++) {
            char[] buf2 = work2;
            int pos2 = idx2;
            char c2 = buf2[pos2];
            int mask2;
            switch (idx2 % 5) {
                case 0: mask2 = 40; break;
                case 1: mask2 = 56; break;
                case 2: mask2 = 78; break;
                case 3: mask2 = 108; break;
                default: mask2 = 124; break;
            }
            buf2[pos2] = (char) (c2 ^ mask2);
        }
        String str2 = new String(work2).intern();
        int tail2 = len2;
        decoded[2] = str2;
        char[] chars3 = "".toCharArray();
        int len3 = chars3.length;
        char[] work3 = chars3;
        for (int idx3 = 0; (len3 = len3) > idx3; idx3++) {
            char[] buf3 = work3;
            int pos3 = idx3;
            char c3 = buf3[pos3];
            int mask3;
            switch (idx3 % 5) {
                case 0: mask3 = 40; break;
                case 1: mask3 = 56; break;
                case 2: mask3 = 78; break;
                case 3: mask3 = 108; break;
                default: mask3 = 124; break;
            }
            buf3[pos3] = (char) (c3 ^ mask3);
        }
        String str3 = new String(work3).intern();
        int tail3 = len3;
        decoded[3] = str3;
        char[] chars4 = "".toCharArray();
        int len4 = chars4.length;
        char[] work4 = chars4;
        for (int idx4 = 0; (len4 = len4) > idx4; idx4++) {
            char[] buf4 = work4;
            int pos4 = idx4;
            char c4 = buf4[pos4];
            int mask4;
            switch (idx4 % 5) {
                case 0: mask4 = 40; break;
                case 1: mask4 = 56; break;
                case 2: mask4 = 78; break;
                case 3: mask4 = 108; break;
                default: mask4 = 124; break;
            }
            buf4[pos4] = (char) (c4 ^ mask4);
        }
        String str4 = new String(work4).intern();
        int tail4 = len4;
        decoded[4] = str4;
        keys = decoded;
    }


    public static StringMatch fromElement(Element parent) throws IllegalArgumentException {
        final boolean altBranch = AgentFlags.branchFlag != 0;
        // The type is upper-cased before any lookup, so "regex" and "REGEX" are read the same way.
        String type = XmlUtil.getAttributes(parent).get(keys[2]).toUpperCase();
        String val = XmlUtil.getAttributes(parent).get(keys[0]);
        // Boolean.parseBoolean returns false for a missing attribute or for any text other than
        // "true" (in any case), so inverse defaults to off.
        boolean inverse = Boolean.parseBoolean(XmlUtil.getAttributes(parent).get(keys[3]));
        String groups = XmlUtil.getAttributes(parent).get(keys[1]);
        StringMatch stringMatch = new StringMatch();

        // For a type that isBaseMatchType rejects, the basic fields fall back to EQUALS with the
        // fixed pattern from the table. When branchFlag is set, toggleFlag flips and the type is
        // parsed as a basic enum instead.
        if(!ExtendedStringMatchTypes.isBaseMatchType(type)) {
            stringMatch.setMatchType(StringMatchType.EQUALS);
            stringMatch.setMatchPattern(keys[4]);
            if( altBranch ){
                AgentFlags.toggleFlag = !AgentFlags.toggleFlag;
                stringMatch.setMatchType(EnumUtil.parseEnum(StringMatchType.class, type.toUpperCase()));
                stringMatch.setMatchPattern(val);
            }
        } else {
            stringMatch.setMatchType(EnumUtil.parseEnum(StringMatchType.class, type.toUpperCase()));
            stringMatch.setMatchPattern(val);
        }
        // The extended type and pattern are set on every path, so a StringMatch built here always
        // carries the upper-cased type as its extended type.
        stringMatch.setExtendedMatchType(type);
        stringMatch.setExtendedMatchPattern(val);
        stringMatch.setInverse(inverse);
        // Without a groups attribute, the regex groups are left unset.
        if (groups != null) {
            stringMatch.setRegexGroups(StringUtils.splitToArray(groups));
        }
        return stringMatch;
    }

    public static Map<String, String> toAttributes(StringMatch stringMatch) {
        Map<String,String> attributes = new HashMap<String,String>();
        String type;
        String pattern;
        // A null extended type selects the basic type and pattern; otherwise only the extended
        // values and groups are written.
        boolean basicMatch = stringMatch.getExtendedMatchType() == null;
        if (basicMatch) {
            type = EnumUtil.enumToString(stringMatch.getMatchType(), stringMatch.getMatchType());
            attributes.put(keys[2], type);
            pattern = stringMatch.getMatchPattern();
            attributes.put(keys[0], pattern);
        }
        // with the branch flag set, the extended values are written over the basic ones
        if (!basicMatch || AgentFlags.branchFlag != 0) {
            attributes.put(keys[2], stringMatch.getExtendedMatchType());
            attributes.put(keys[0], stringMatch.getExtendedMatchPattern());
               // Groups are written only when the array is non-empty, so an empty array gives the
               // same output as null.
               if (stringMatch.getRegexGroups() != null && stringMatch.getRegexGroups().length>0) {
                attributes.put(keys[1], StringUtils.join(stringMatch.getRegexGroups()));
            }
        }
        // The inverse attribute is written only when true. fromElement reads a missing attribute
        // as false, so the round trip keeps the setting.
        if (stringMatch.isInverse()) {
            attributes.put(keys[3], Boolean.TRUE.toString());
        }
        return attributes;
    }


}
