/*
 * Builds a transaction name for an intercepted call from the invoked object's class and method.
 * The class name is resolved through SpringBeanResolveInterceptor. The object's public methods
 * that share the invoked method's name are then read through ReflectionUtil, and the first element
 * of the first non-empty String array becomes a subname. The subname, when found, is joined after
 * the class name; otherwise the method name is, and any exception yields null after a warning.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.lang.reflect.Method;

public class TransactionNameBuilder {
    private static final String[] strings = new String[] {
            decodeToString(stringToChars("")),
            decodeToString(stringToChars("")),
            decodeToString(stringToChars("")),
            decodeToString(stringToChars("")),
    };
    public static final String PREFIX = "";
    public static final String SUFFIX = "";

    public static String buildTransactionName(MethodExecutionEnvironment eee)
    {
        // Read once so that the method scan and the name assembly both see the same flag value for
        // this call.
        int controlFlag = AgentFlags.controlFlag ;
        try {
            final StringBuilder savName = new StringBuilder();

            String contactMethodBaseName = null;
            String subname = null;

            // A null invoked object throws here and lands in the outer catch, so the result is
            // null.
            String className = SpringBeanResolveInterceptor.resolveName(eee.getInvokedObject().getClass().getName());

            //take the first value found on a public method with the invoked method's name
            Method[] onMethods = eee.getInvokedObject().getClass().getMethods();
            // getMethods includes inherited public methods in no set order, so among overloads of
            // the same name whichever non-empty array is met first supplies the subname.
            for (Method m: onMethods) {
                try {
                    if (m.getName().equals(eee.getMethodName())) {
                        Object value = ReflectionUtil.invokeMethod(m, strings[3], strings[0]);
                        if (value != null) {
                            // A value that is not a String array throws ClassCastException, which
                            // the per-method catch does not handle, so it aborts the whole build.
                            String[] values = (String[]) value;
                            if (values != null && values.length > 0) {
                                subname = values[0];
                                break;
                            }
                        }
                    }
                } catch (ReflectionException2 e) {
                    // method could not be read, go on with the next one
                }
                if (controlFlag != 0)
                    break;
            }

            //build contactMethodBaseName and subname
            build: {
                if (contactMethodBaseName != null) {
                    if (subname != null) {
                        savName.append(contactMethodBaseName);
                        if (!subname.startsWith("")) {
                            savName.append("");
                        }
                        savName.append(subname);
                        if (controlFlag == 0) {
                            break build;
                        }
                    }
                    savName.append(contactMethodBaseName);
                    savName.append("");
                    savName.append(eee.getMethodName());
                    if (controlFlag == 0) {
                        break build;
                    }
                }

                // Example: for class Foo, method save and subname x, the result is Foo, then a
                // separator only when x lacks the prefix literal, then x.
                if (subname != null) {
                    if (className != null) {
                        savName.append(className);
                        if (!subname.startsWith("")) {
                            savName.append("");
                        }
                    }
                    savName.append(subname);

                    if (controlFlag != 0) {
                        savName.append(className);
                        savName.append("");
                        savName.append(eee.getMethodName());
                    }
                } else {
                    // With no subname found, the name falls back to the class name, a separator
                    // literal and the invoked method name.
                    savName.append(className);
                    savName.append("");
                    savName.append(eee.getMethodName());
                }
            }

            if (logger.isDebugEnabled()) {
                logger.debug(strings[1] + savName.toString());
            }

            // An empty result is reported as null rather than an empty string.
            if(savName.length() != 0) {
                return savName.toString();
            } else {
                return null;
            }
        } catch (Exception e) {
            logger.warn(strings[2], e);
            return null;
        }
    }
    private static final Logger logger = Logger.getLogger(decodeToString(stringToChars("")));
    /**
     * Single-character inputs get one extra XOR with 53 before decodeToString applies its own
     * mask.
     */
    private static char[] stringToChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            //if the string is only single character, then xor it with it's special value
            chars[0] ^= 53;
        }
        return chars;
    }

    private static String decodeToString(char[] encrypted) {
        // XORs each char in place with a mask chosen by index modulo 5, so the pattern repeats
        // every five chars; interning lets equal results share one instance.
        for(int i = 0, l = encrypted.length; i < l; i++) {
            int masked;
            switch(i % 5) {
                case 0: masked = '!'; break;
                case 1: masked = 'C'; break;
                case 2: masked = 'P'; break;
                case 3: masked = '}'; break;
                default: masked = 53;
            }
            encrypted[i] ^= masked;
        }
        return new String(encrypted).intern();
    }
}
