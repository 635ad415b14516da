/*
 * Labels exit points as CUSTOM and exposes a name and description, both produced once at class
 * load by xorDecode from char arrays.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

public class CustomExitCall extends BaseExitCall {

    /**
     * Both constants are built during static initialisation, so getName and getDescription return
     * the same interned instances on every call.
     */
    private static final String name = xorDecode("".toCharArray());
    private static final String description = xorDecode("".toCharArray());

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.CUSTOM;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Rewrites the given array in place, XORing each char with a key picked by its index modulo
     * five: positions 0, 5 and 10 share one key, positions 1, 6 and 11 the next, and so on. It
     * then returns the interned string of the result.
     */
    private static String xorDecode(char[] base) {
        for (int index = 0, length = base.length; length > index; index++) {
            char xorKey;
            switch (index % 5) {
                case 0:
                    xorKey = 22;
                    break;
                case 1:
                    xorKey = 28;
                    break;
                case 2:
                    xorKey = 56;
                    break;
                case 3:
                    xorKey = 111;
                    break;
                default:
                    xorKey = 85;
                    break;
            }
            base[index] = (char) (base[index] ^ xorKey);
        }
        return new String(base).intern();
    }
}
