/*
 * Finds the web service operation and resource name behind an intercepted call by reading objects
 * through reflection. The constructor does all the work at once: resolveOperation walks a list
 * held by the target and, for each element, a map keyed by qualified names. It stops at the first
 * key whose local part fits the optional message type taken from the context object. If a lookup
 * fails or nothing matches, both names stay null. The getters return the cached results, and the
 * three HTTP getters are not supported.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.util.RuntimeFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.List;
import java.util.Map;

public class WebServiceOperationResolver implements MetadataProvider {

    private static final Logger log = Logger.getLogger(decrypt(toXorChars("")));
    private static final String suffix = decrypt(toXorChars(""));
    private static final String listFieldName = decrypt(toXorChars(""));
    private static final String mapFieldName = decrypt(toXorChars(""));
    private static final String resourceFieldName = decrypt(toXorChars(""));
    private static final String keyFieldName = decrypt(toXorChars(""));
    private static final String valueFieldName = decrypt(toXorChars(""));
    private static final String nameFieldName = decrypt(toXorChars(""));
    private static final String typeFieldName = decrypt(toXorChars(""));
    /**
     * May be null, and in that case every map key is accepted.
     */
    private final Object contextObject;
    private final Object target;
    private String operationName;
    private String resourceName;

    private static final String warnPrefix = decrypt(toXorChars(""));

    public WebServiceOperationResolver(Object target) {
        this(null, target);
    }

    public WebServiceOperationResolver(Object contextObject, Object target) {
        this.contextObject = contextObject;
        this.target = target;
        resolveOperation();
    }

    /**
     * Without a context object, messageType stays null and the first key of the first non-empty
     * map wins.
     */
    private void resolveOperation() {
        boolean flag = RuntimeFlags.guardFlag;
        try {
            Object messageType = null;
            if (contextObject != null) {
                messageType = ReflectionUtil.getFieldValue(contextObject, typeFieldName);
            }

            for (Object o : (List<?>) ReflectionUtil.getPropertyValue(target, listFieldName)) {
                // The field is read from the class two levels up the element's hierarchy, so it
                // has to be declared there.
                Object map = ReflectionUtil.getDeclaredFieldValue(o.getClass().getSuperclass().getSuperclass(), o, mapFieldName);
                if (((Map<?, ?>) map).size() > 0) {
                    for (Object qName : ((Map<?, ?>) map).keySet()) {
                        String operation = QNameUtil.getLocalPart2(qName);
                        // This is a substring test on the message type's text. For example, a type
                        // printing as "{ns}placeOrder" matches the local part "placeOrder", and
                        // also matches "Order".
                        if (messageType == null || messageType.toString().indexOf(operation) > -1) {
                            Object holder = ((Map<?, ?>) map).get(qName);
                            Object wsObject = ReflectionUtil.getPropertyValue(holder, keyFieldName);
                            Object operationObject = ReflectionUtil.getFieldValue(wsObject, valueFieldName);
                            operationName = (String) ReflectionUtil.getFieldValue(operationObject, nameFieldName);
                            resourceName = (String) ReflectionUtil.getPropertyValue(wsObject, resourceFieldName);
                            // Returns on the first match, so later keys and list elements are
                            // never looked at.
                            return;
                        }
                        // When guardFlag is set, only the first key of each map and the first list
                        // element are checked.
                        if (flag) break;
                    }
                }

                if (flag) break;
            }

        } catch (ReflectionException2 e) {
            // Expected reflection failures are not logged. In every failure case the two names
            // keep whatever they held before the failure.
            if (!e.isExpected()) {
                log.warn(warnPrefix + e.getMessage(), e);
            }
        }
    }

    /* (non-Javadoc)
     * @see com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.MetadataProvider#getOperationName()
     */
    @Override
    public String getOperationName() {
        return operationName;
    }

    public String getSecondaryName() {
        String name = getOperationName();
        // If no operation was resolved, Java string concatenation gives "null" followed by the
        // suffix.
        return name + suffix;
    }

    /* (non-Javadoc)
     * @see com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.MetadataProvider#getServiceName()
     */
    @Override
    public String getServiceName() {
        return resourceName;
    }

    /**
     * This resolver carries no HTTP request data, so the HTTP getters always throw.
     */
    public String getHttpMethod() {
        throw new UnsupportedOperationException();
    }

    public String getRequestPath() {
        throw new UnsupportedOperationException();
    }

    public String getContextPath() {
        throw new UnsupportedOperationException();
    }

    /**
     * Only a one-character input is XORed with 0x18 before decrypt runs. Longer input passes
     * through unchanged.
     */
    private static char[] toXorChars(final String s) {
        char[] c = s.toCharArray();
        if ( c.length == 1 ) {
            c[0] ^= 0x18;
        }
        return c;
    }

    /**
     * XORs the array in place, using a key that repeats every five positions, then interns the
     * result.
     */
    private static String decrypt(final char[] s) {
        int n = s.length;
        char[] a0 = s;

        for (int i = 0; n > i; i++) {
            a0[i] ^= getConstantForMod(i % 5);
        }

        return new String(a0).intern();
    }

    private static int getConstantForMod(int i) {
        switch(i) {
            case 0:
                return 41;
            case 1:
                return 48;
            case 2:
                return 44;
            case 3:
                return 68;
            default:
                return 24;
        }
    }
}
