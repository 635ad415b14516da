/*
 * Adds to or subtracts from Integer attribute values while enforcing a caller-supplied bound and
 * rejecting int wraparound. A refusal returns null and records the failure and a formatted message
 * on the given CollectionFactory, and JmxAttributeUpdater then skips the write.
 */
package com.fenvetra.ee.agent.appagent.services.agentoperation.runbook.jmx.update;

public class NumericAttributeOps implements AttributeOperations {
    private static final String[] strings = new String[] {
            decode(""),
            decode(""),
            decode(""),
            decode("")
    };

    /**
     * The bound is checked before wraparound and is inclusive, so a sum equal to limit is
     * accepted. Adding 10 to 2147483640 wraps to -2147483646, which passes any limit but is less
     * than current, so it is refused with strings[3]. A negative delta also leaves the sum below
     * current and is refused the same way. A null argument fails on unboxing.
     */
    public static Integer addChecked(
            Integer current,
            Integer delta,
            Integer limit,
            CollectionFactory result
    ) {
        int currentValue = current;
        int sum = currentValue + delta.intValue();
        if (sum > limit.intValue()) {
            String message = String.format(strings[2], Integer.valueOf(sum), limit);
            result.setSuccess(false);
            result.setMessage(message);
            return null;
        }
        if (sum < currentValue) {
            String message = String.format(strings[3], Integer.valueOf(currentValue), Integer.valueOf(sum));
            result.setSuccess(false);
            result.setMessage(message);
            return null;
        }
        return sum;
    }

    /**
     * Here limit is a lower bound, and a difference equal to it is accepted. Subtracting 10 from
     * -2147483640 wraps to 2147483646, which is greater than current, so it is refused with
     * strings[1]. A negative delta raises the difference above current and is refused the same
     * way.
     */
    public static Integer subtractChecked(Integer current, Integer delta, Integer limit, CollectionFactory result) {
        int currentValue = current;
        int difference = currentValue - delta.intValue();
        if (difference < limit.intValue()) {
            String message = String.format(strings[0], Integer.valueOf(difference), limit);
            result.setSuccess(false);
            result.setMessage(message);
            return null;
        }
        if (difference > currentValue) {
            String message = String.format(strings[1], Integer.valueOf(currentValue), Integer.valueOf(difference));
            result.setSuccess(false);
            result.setMessage(message);
            return null;
        }
        return difference;
    }

    // Reverses the XOR masking applied to the string constants.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        // The mask is chosen by position modulo 5; for example, index 3 uses 106 and index 5
        // starts the cycle again at 26.
        for (int index = 0; index < chars.length; index++) {
            int mask;
            switch (index % 5) {
                case 0:
                    mask = 26;
                    break;
                case 1:
                    mask = 1;
                    break;
                case 2:
                    mask = 100;
                    break;
                case 3:
                    mask = 106;
                    break;
                default:
                    mask = 28;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
        }
        return new String(chars).intern();
    }
}
