/*
 * Converts transaction-definition StringMatch objects into protobuf Common.StringMatchCondition
 * messages. toProtoCondition builds the message with a single match string, and toProtoType maps
 * the match type through StringMatchTypeMapping.typeOrdinals. Any type whose mapped value is not
 * one of the seven handled cases is rejected with an IllegalArgumentException.
 */
package com.appdynamics.ee.agent.proxy;

import appdynamics.pb.Common;
import appdynamics.pb.Common.StringMatchCondition.Type;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;

public class StringMatchConverter {

    private static final String errorPrefix =
            decodeString("");

    /**
     * getExtendedMatchPattern becomes the only entry in matchStrings, and isInverse sets isNot. A
     * null aCondition or a null match type causes a failure before anything is built.
     */
    public static Common.StringMatchCondition toProtoCondition(StringMatch aCondition) {
        return Common.StringMatchCondition.newBuilder()
                .setType(toProtoType(aCondition.getMatchType()))
                .addMatchStrings(aCondition.getExtendedMatchPattern())
                .setIsNot(aCondition.isInverse()).build();
    }

    public static Common.StringMatchCondition.Type toProtoType(StringMatchType type) {
        // typeOrdinals converts the DTO enum's ordinal into the case numbers 1 to 7 below. This
        // keeps the mapping independent of how either enum orders its constants.
        switch (StringMatchTypeMapping.typeOrdinals[type.ordinal()]) {
            case 1:
                return Common.StringMatchCondition.Type.CONTAINS;
            case 2:
                return Common.StringMatchCondition.Type.ENDS_WITH;
            case 3:
                return Common.StringMatchCondition.Type.EQUALS;
            case 4:
                return Common.StringMatchCondition.Type.IS_IN_LIST;
            case 5:
                return Common.StringMatchCondition.Type.IS_NOT_EMPTY;
            case 6:
                return Common.StringMatchCondition.Type.STARTS_WITH;
            case 7:
                return Common.StringMatchCondition.Type.MATCHES_REGEX;
        }

        // This is reached for any mapped value outside 1 to 7. The message is errorPrefix followed
        // by the type's toString.
        throw new IllegalArgumentException(errorPrefix + type);
    }

    // XOR-decodes an obfuscated literal with a five-value rolling key.
    private static String decodeString(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 10;
                    break;
                case 1:
                    key = 107;
                    break;
                case 2:
                    key = 58;
                    break;
                case 3:
                    key = 37;
                    break;
                default:
                    key = 20;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
