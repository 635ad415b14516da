/*
 * Writes header and footer text as plain strings by calling a one-String method on the target
 * object. The constructor splits one combined string at a marker index into the text that goes
 * before the EUM script and the text that goes after it, and the base class writes the two around
 * the script. convert returns its input unchanged because these values are already strings.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

import com.fenvetra.ee.agent.util.RuntimeFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectConstants;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;

class StringFieldInjector extends AbstractHeaderFooterInjector<String> {

    /**
     * Built once at class load from a char array with no one-character step, unlike the helpers in
     * the other classes.
     */
    private static final String methodName = xorToString("".toCharArray());
    String headerValue;
    String footerValue;

    /**
     * marker must lie between 0 and the string's length, or substring throws
     * StringIndexOutOfBoundsException. For example, "abcdef" with marker 2 gives header "ab" and
     * footer "cdef", and marker 0 gives a null header, so the base class skips it.
     */
    public StringFieldInjector(String headerFootersConverted, int marker) {
        boolean roothit = RuntimeFlags.injectorFlag;
        headerValue = headerFootersConverted.substring(0, marker);
        if (headerValue.equals("")) {
            headerValue = null;
        }

        footerValue = headerFootersConverted.substring(marker);
        if (footerValue.equals("")) {
            footerValue = null;
        }
        if (roothit) {
            RuntimeFlags.toggleState = !RuntimeFlags.toggleState;
        }
    }

    @Override
    public void writeValue(Object object, String value) throws ReflectionException2 {
        boolean roothit = RuntimeFlags.injectorFlag;
        // Calls the named method through ReflectConstants.singleStringParamTypes, so the target
        // needs a method that takes one String.
        ReflectionUtil.callMethod(object, methodName, ReflectConstants.singleStringParamTypes, new String[]{value});
        if (RuntimeFlags.toggleState) {
            RuntimeFlags.injectorFlag = !roothit;
        }
    }

    @Override
    public String convert(String fromString) throws ReflectionException2 {
        return fromString;
    }

    @Override
    public String getHeaderValue() {
        return headerValue;
    }

    @Override
    public String getFooterValue() {
        return footerValue;
    }


    // Applies a rolling five-value xor key
    private static String xorToString(char[] charArray) {
        // The keys cycle by index modulo 5 through 124, 79, 43, 111 and 33, and each character is
        // changed in place.
        for (int i = 0, len = charArray.length; i < len; i++) {
            char c = charArray[i];
            int key;
            switch (i % 5) {
                case 0:
                    key = 124;
                    break;
                case 1:
                    key = 79;
                    break;
                case 2:
                    key = 43;
                    break;
                case 3:
                    key = 111;
                    break;
                default:
                    key = 33;
                    break;
            }
            charArray[i] = (char) (c ^ key);
        }
        return new String(charArray).intern();
    }


}
