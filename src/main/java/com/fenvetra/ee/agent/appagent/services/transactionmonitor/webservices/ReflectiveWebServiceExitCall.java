/*
 * Describes a web service exit call by reading the invoked object reflectively, once, during
 * construction. One field yields a connection object, which ReflectiveServiceName turns into the
 * display name and the type description. A chain of three field reads yields the service URI. The
 * three getters return these stored values through StringUtils.valueOrDefault with a null default.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

public class ReflectiveWebServiceExitCall extends ExitCallDataBase {

    /**
     * Assigned once in the static block below.
     */
    static Logger log;

    /**
     * name, uri and paramType stay null whenever their reflective read fails.
     */
    String name;
    String uri;
    String paramType;

    private static final String[] strings = {decode(prepare("")),
            decode(prepare("")), decode(prepare("")),
            decode(prepare("")),
            decode(prepare(""))};

    static {
        log = Logger.getLogger(decode(prepare("")));
    }

    /**
     * Reflection errors are caught here, so construction still succeeds with whatever fields were
     * filled before the failure.
     */
    protected ReflectiveWebServiceExitCall(MethodExecutionEnvironment methodExecutionEnvironment) {
        super(methodExecutionEnvironment);
        try {
            Object invokedObject = methodExecutionEnvironment.getInvokedObject();
            Object connectionObject = ReflectionUtil.getValue(invokedObject, strings[4]);
            ReflectiveServiceName connection = new ReflectiveServiceName(connectionObject);

            name = connection.getDisplayName();
            paramType = connection.getTypeDescription();
            // Each name in the array is read from the result of the previous read, starting at
            // invokedObject.
            uri = (String) ReflectionUtil.getValueChain(invokedObject,
                new String[] { strings[0], strings[3], strings[2] });
            if (log.isDebugEnabled()) {
                // Placed after all three assignments, so the debug line shows the complete result
                // of the reads.
                log.debug(getServiceUri() + strings[1] + getOperationName() + strings[1] + getServiceType());
            }
        } catch (ReflectionException2 e) {
            // Ignorable reflection errors are dropped silently. Fields set before the failure keep
            // their values: if the URI chain fails, name and paramType are already set and uri
            // stays null.
            if (!e.isIgnorable()) {
                log.error(e.getMessage(), e);
            }
        }
    }

    @Override
    public String getOperationName() {
        // The default is null, so an unset name is returned as null.
        return StringUtils.valueOrDefault(name, null);
    }

    @Override
    public String getServiceUri() {
        return StringUtils.valueOrDefault(uri, null);
    }

    @Override
    public String getServiceType() {
        return StringUtils.valueOrDefault(paramType, null);
    }

    // Decoding of the XOR-masked string constants.
    private static char[] prepare(String s) {
        // A one-character input gets an extra XOR before decode runs; any other length is returned
        // as is.
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x64;
        }
        return chars;
    }

    /**
     * XORs each char with a key picked by index mod 5 (index 5 uses the same key as index 0), then
     * interns the result.
     */
    private static String decode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 97;
                    break;
                case 1:
                    key = 102;
                    break;
                case 2:
                    key = 113;
                    break;
                case 3:
                    key = 92;
                    break;
                default:
                    key = 100;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
