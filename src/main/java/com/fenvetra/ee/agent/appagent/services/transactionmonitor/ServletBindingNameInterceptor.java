/*
 * Derives a servlet transaction's entry-point name when the method ends, by reading values from
 * the servlet object through configured getter chains and appending them to the name already
 * matched. Only the end hook is enabled, and parameter capture is off. The static initializer
 * fills the description, the name, the message strings and the logger by running decodeChars and
 * then decodeString, and it sets the interceptor id, so all of these are ready before any method
 * uses them. A main method prints the tokens of one stored string.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractTransactionInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.ServletMatchRule;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class ServletBindingNameInterceptor extends AbstractTransactionInterceptor {
    private static final int bindingUnmarshalInterceptorId;
    private static final Logger LOG;
    private static final String name;
    private static final String description;
    private static final String[] strings;

    @Override
    protected boolean isEndEnabled() {
        return true;
    }

    @Override
    protected boolean isParamCaptureEnabled() {
        return false;
    }

    @Override
    protected String matchEntryPointName(Object invokedObject, String className, String methodName, Object[] args, Object exitPointObject, int returnCode, TransactionEntryPointType matchPointType, IMatchPointRule matchRule, String existingEntryPointName, boolean nameMatchDone, TransactionContext3 transactionContext) {
        // flag is true when AgentFlags.controlFlag is nonzero, and then each loop below stops
        // after its first pass.
        boolean flag = AgentFlags.controlFlag != 0;
        try {
            // The object inspected is exitPointObject, not invokedObject, which appears only in
            // log text.
            Object servlet = exitPointObject;
            if (LOG.isDebugEnabled()) {
                LOG.debug(strings[6] + matchPointType + strings[8] + existingEntryPointName);
                LOG.debug(strings[9] + MethodExecutionEnvironment.toString(invokedObject, className, methodName, args, null, exitPointObject) + strings[3] + servlet);
            }
            // Any other entry-point type, or a null servlet, skips to the null result.
            if (matchPointType == TransactionEntryPointType.SERVLET && servlet != null) {
                // Any rule type other than ServletMatchRule throws ClassCastException here, and
                // the catch below logs it before null is returned.
                ServletMatchRule servletMatchRule = (ServletMatchRule)matchRule;
                if (servletMatchRule.getXmlJavaBindingConfig() == null) {
                    return null;
                }
                String bindingClassName = servletMatchRule.getXmlJavaBindingConfig().getBindingClassName();
                // The builder starts from the existing name so the later comparison can tell
                // whether any value was appended.
                StringBuilder sb = new StringBuilder();
                sb.append(existingEntryPointName);
                // Getters run only when the servlet's runtime class is the configured binding
                // class or a subtype of it. Otherwise sb stays equal to the existing name and null
                // is returned.
                if (bindingClassName.equals(servlet.getClass().getName()) || ReflectionUtil.isSubtypeOf(servlet.getClass(), bindingClassName)) {
                    String[] getters = servletMatchRule.getXmlJavaBindingConfig().getChainedGetter();
                    int getterCount = getters.length;
                    int index = 0;
                    while (index < getterCount) {
                        String getter = getters[index];
                        List getterMethodList = new ArrayList();
                        // Each getter string is split into tokens, and each token is cut before
                        // the marker, which yields the chain's method names in order.
                        StringTokenizer st = new StringTokenizer(getter, "");
                        while (st.hasMoreTokens()) {
                            String s = st.nextToken();
                            s = s.substring(0, s.indexOf(""));
                            getterMethodList.add(s);
                            if (flag) break;
                        }
                        LOG.debug(strings[2] + getterMethodList);
                        // Each call in the chain runs on the previous result, starting from the
                        // servlet. A null outcome appends nothing. With two getters yielding A and
                        // B, the name becomes existing + marker + A + marker + B.
                        Object bindingObject = ReflectionUtil.invokeGetterChain(servlet, getterMethodList);
                        LOG.debug(strings[5] + bindingObject);
                        if (bindingObject != null) {
                            sb.append("");
                            sb.append(bindingObject.toString());
                        }
                        ++index;
                        if (flag) break;
                    }
                }
                // A name is returned only when at least one segment was appended. An unchanged
                // name falls through to null.
                if (!existingEntryPointName.equals(sb.toString())) {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug(strings[7] + sb.toString());
                    }
                    String entryPointName = sb.toString();
                    return entryPointName;
                }
            }
        }
        catch (Exception e) {
            // Reflection and cast failures are logged with the call's environment and swallowed,
            // and the method then returns null.
            LOG.warn(strings[4] + MethodExecutionEnvironment.toString(invokedObject, className, methodName, args, null, exitPointObject), e);
        }
        // When toggleFlag is set, controlFlag is flipped relative to the value read at entry:
        // nonzero becomes 0 and zero becomes 1.
        if (AgentFlags.toggleFlag) {
            AgentFlags.controlFlag = flag ? 0 : 1;
        }
        String entryPointName = null;
        return entryPointName;
    }

    // Prints each token of a stored string and its prefix to standard output.
    public static void main(String[] args) {
        // Each token of strings[1] is printed after the strings[0] prefix, then cut before the
        // marker and printed again. A nonzero controlFlag flips toggleFlag and stops after the
        // first token.
        boolean flag = AgentFlags.controlFlag != 0;
        String text = strings[1];
        StringTokenizer st = new StringTokenizer(text, "");
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            System.out.println(strings[0] + token);
            token = token.substring(0, token.indexOf(""));
            System.out.println("" + token);
            if (flag) {
                AgentFlags.toggleFlag = !AgentFlags.toggleFlag;
                break;
            }
        }
    }

    public int getInterceptorId() {
        // The id is the ordinal of BindingUnmarshalInterceptor in the registry enum, so reordering
        // that enum changes it.
        return bindingUnmarshalInterceptorId;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    @Override
    protected boolean isBeginEnabled() {
        // Because begin is disabled and end is enabled, naming happens only after the intercepted
        // method has finished.
        return false;
    }

    static {
        // There are ten message slots. Indexes 2 to 9 feed the debug and warning text in
        // matchEntryPointName, and indexes 0 and 1 feed main.
        String[] arrstring = new String[10];
        description = ServletBindingNameInterceptor.decodeString(ServletBindingNameInterceptor.decodeChars(""));
        name = ServletBindingNameInterceptor.decodeString(ServletBindingNameInterceptor.decodeChars(""));
        arrstring[0] = ServletBindingNameInterceptor.decodeString(ServletBindingNameInterceptor.decodeChars(""));
        arrstring[1] = ServletBindingNameInterceptor.decodeString(ServletBindingNameInterceptor.decodeChars(""));
        arrstring[2] = ServletBindingNameInterceptor.decodeString(ServletBindingNameInterceptor.decodeChars(""));
        arrstring[3] = ServletBindingNameInterceptor.decodeString(ServletBindingNameInterceptor.decodeChars(""));
        arrstring[4] = ServletBindingNameInterceptor.decodeString(ServletBindingNameInterceptor.decodeChars(""));
        arrstring[5] = ServletBindingNameInterceptor.decodeString(ServletBindingNameInterceptor.decodeChars(""));
        arrstring[6] = ServletBindingNameInterceptor.decodeString(ServletBindingNameInterceptor.decodeChars(""));
        arrstring[7] = ServletBindingNameInterceptor.decodeString(ServletBindingNameInterceptor.decodeChars(""));
        arrstring[8] = ServletBindingNameInterceptor.decodeString(ServletBindingNameInterceptor.decodeChars(""));
        arrstring[9] = ServletBindingNameInterceptor.decodeString(ServletBindingNameInterceptor.decodeChars(""));
        strings = arrstring;
        // LOG is assigned last, after strings, so nothing in this block can log before this line.
        bindingUnmarshalInterceptorId = FastInterceptorClassRegistry.Id.BindingUnmarshalInterceptor.ordinal();
        LOG = Logger.getLogger(ServletBindingNameInterceptor.decodeString(ServletBindingNameInterceptor.decodeChars("")));
    }

    // First step of decoding an obfuscated string constant.
    private static char[] decodeChars(String string) {
        // Only a one-character input is changed here, by XOR with 0x26. Longer inputs pass
        // unchanged to decodeString.
        char[] cArray = string.toCharArray();
        if (cArray.length == 1) {
            cArray[0] ^= 0x26;
        }
        return cArray;
    }

    // Second step of decoding: XORs each char with a repeating five-value key.
    private static String decodeString(char[] cArray) {
        // The key cycles by index modulo 5 through 61, 104, 3, 100 and 38. At index 6, 6 % 5 = 1
        // selects 104. The array is modified in place before the result is interned.
        int n = cArray.length;
        for (int i = 0; i < n; ++i) {
            char c = cArray[i];
            int n3;
            switch (i % 5) {
                case 0: {
                    n3 = 61;
                    break;
                }
                case 1: {
                    n3 = 104;
                    break;
                }
                case 2: {
                    n3 = 3;
                    break;
                }
                case 3: {
                    n3 = 100;
                    break;
                }
                default: {
                    n3 = 38;
                }
            }
            cArray[i] = (char)(c ^ n3);
        }
        return new String(cArray).intern();
    }
}
