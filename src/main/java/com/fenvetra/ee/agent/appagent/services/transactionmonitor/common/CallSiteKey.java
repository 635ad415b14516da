/*
 * Identifies a call site by the class and method name taken from a StackTraceElement, plus a call
 * type that is set afterwards. All three fields take part in equals and hashCode, so the key can
 * be used in maps and sets, and toString joins them with fixed label text.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.controller.api.constants.CallType;

public class CallSiteKey {

    /**
     * The constructor leaves this null until setCallType is called; because it feeds equals and
     * hashCode, changing it while the key sits in a hash-based collection leaves the entry filed
     * under the old hash.
     */
    private CallType callType;
    private String className;
    private String methodName;

    private static final String[] decodedStrings = {
        decode(""),
        decode(""),
        decode(""),
    };

    public CallSiteKey(StackTraceElement stackTraceElement) {
        this.className = stackTraceElement.getClassName();
        this.methodName = stackTraceElement.getMethodName();
    }

    public CallType getCallType() {
        return callType;
    }

    public void setCallType(CallType callType) {
        this.callType = callType;
    }

    public String getClassName() {
        return className;
    }

    public String getMethodName() {
        return methodName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The class is compared exactly rather than with instanceof, so a subclass instance never
        // equals a CallSiteKey.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        CallSiteKey that = (CallSiteKey) o;

        if (callType != that.callType) {
            return false;
        }
        // The comparison is null-safe: two null class names count as equal, as do two null method
        // names below.
        if (className != null ? !className.equals(that.className) : that.className != null) {
            return false;
        }
        return !(methodName != null ? !methodName.equals(that.methodName) : that.methodName != null);

    }

    @Override
    public int hashCode() {
        // The usual 31-multiplier combination; each null field adds 0, so a key with all three
        // fields null hashes to 0.
        int result = callType != null ? callType.hashCode() : 0;
        result = 31 * result + (className != null ? className.hashCode() : 0);
        result = 31 * result + (methodName != null ? methodName.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // The class and method names are wrapped in single quotes and the text ends with a closing
        // brace.
        return decodedStrings[0] + callType + decodedStrings[1] + className + '\'' + decodedStrings[2] + methodName
                + '\'' + '}';
    }

    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 111;
                    break;
                case 1:
                    key = 74;
                    break;
                case 2:
                    key = 107;
                    break;
                case 3:
                    key = 74;
                    break;
                default:
                    key = 102;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }
}
