/*
 * Call info for a web service exit. The constructor resolves the URI through
 * WebServiceUriExitCall.resolveUri and stores its string form. The operation name is the part of
 * that URI after the last occurrence of a fixed search string. The service type is the interface
 * name cached in ClassNameCache for the class of the second parameter, falling back to the class's
 * simple name, or to a constant when there are fewer than two parameters.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.net.URI;

/**
 * Call info whose URI comes from the invoked environment and whose type is the
 * cached class name of the second parameter, or its simple class name.
 */
public class WebServiceExitCall2 extends ExitCallDataBase {
    private static final Logger log;
    /**
     * This is the process-wide ClassNameCache singleton, so names stored by any caller are visible
     * here.
     */
    private static final ClassNameStore classNameCache;

    private String uri;

    private static final String[] strings = {decode(prepare("")),
            decode(prepare(""))};

    static {
        log = Logger.getLogger(decode(prepare("")));
        classNameCache = ClassNameCache.getInstance();
    }

    public WebServiceExitCall2(MethodExecutionEnvironment methodExecutionEnvironment) {
        super(methodExecutionEnvironment);
        // When no URI can be resolved, uri stays null, and getOperationName then returns an empty
        // string.
        URI u = WebServiceUriExitCall.resolveUri(methodExecutionEnvironment);
        if (u != null) {
            uri = u.toString();
        }
    }

    @Override
    public String getOperationName() {
        try {
            String uri = getServiceUri();
            if (uri == null) {
                return "";
            }
            // An IndexOutOfBoundsException from substring is caught below, logged at debug, and
            // turned into an empty result.
            return uri.substring(uri.lastIndexOf("") + 1, uri.length());
        } catch (IndexOutOfBoundsException e) {
            if (log.isDebugEnabled()) {
                log.debug(strings[1], e);
            }
            return "";
        }
    }

    @Override
    public String getServiceUri() {
        return uri;
    }

    /**
     * Lookup uses the fully qualified name from getName; clazz must be non-null.
     */
    public String getCachedClassName(Class<?> clazz) {
        return classNameCache.lookupName(clazz.getName());
    }

    @Override
    public String getServiceType() {
        // A missing parameter array or one with fewer than two values yields the constant default
        // type.
        if (environment.getParamValues() == null || environment.getParamValues().length < 2) {
            return strings[0];
        }
        Class clazz = environment.getParamValues()[1].getClass();
        String name = getCachedClassName(clazz);
        // With parameters {a, new Foo()} and no cached entry for Foo's full name, the result is
        // "Foo".
        return name != null ? name : clazz.getSimpleName();
    }

    @Override
    public String getExtraInfo() {
        return null;
    }

    // Decoding of the XOR-masked string constants.
    private static char[] prepare(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0xb;
        }
        return chars;
    }

    private static String decode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 10;
                    break;
                case 1:
                    key = 118;
                    break;
                case 2:
                    key = 97;
                    break;
                case 3:
                    key = 72;
                    break;
                default:
                    key = 11;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
