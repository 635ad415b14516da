/*
 * Builds HTTP exit info for a client call whose first argument is the target, given as a String or
 * a java.net.URI. A String is rewritten before parsing: each '{' becomes '$', and everything after
 * the first '?' (or after the first '#' when there is no '?') is URL-encoded with the charset
 * named by a constant. The rewritten text is parsed into a URI and passed to HttpExitInfoFactory.
 * Any other argument type, or any exception while rewriting or parsing, yields null, meaning no
 * exit info for the call. Everything else is inherited from HttpUrlConnectionInterceptor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.ExitCallInfo2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HttpExitInfoFactory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HttpUrlConnectionInterceptor;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.net.URI;
import java.net.URLEncoder;

public class SpringRestClientInterceptor extends HttpUrlConnectionInterceptor {
    private static Logger log;

    private static final String name;
    private static final String description;
    private static final int interceptorId;

    /**
     * @param a_args method args; the first one is the target as a String or a URI
     * @return the exit call info
     */
    @Override
    protected ExitCallInfo2 createExitInfo(Object a_this, String a_className, String a_methodName, Object[] a_args) {
        // An empty argument array or a null first argument yields no exit info.
        if (a_args.length < 1 || a_args[0] == null) {
            return null;
        } else if (a_args[0] instanceof String) {
            try {
                // the argument was a string. thus we must figure out whether it contains
                // some URI-breaking characters.
                String str = (String) a_args[0];
                // '{' is not a legal URI character, so each one is replaced with '$' before
                // parsing.
                if (str.indexOf('{') > -1)
                    str = str.replace('{', '$').replace("", "");

                int qsIndex = str.indexOf('?');
                if (qsIndex == -1)
                    qsIndex = str.indexOf('#');

                if (qsIndex != -1)
                    // the query-string (or fragment) is everything after the ? (or #)
                    // we url-encode everything after the one character
                    str = str.substring(0, qsIndex + 1) + URLEncoder.encode(str.substring(qsIndex + 1), strings[2]);

                // Any exception here, such as an unsupported charset or a URISyntaxException, is
                // caught below and turned into a null result.
                return HttpExitInfoFactory.createFromUri(new URI(str));
            } catch (Exception e) {
                // A parse failure is logged only at trace level, with the exception.
                if (log.isTraceEnabled())
                    log.trace(strings[1], e);
                return null;
            }
        } else if (a_args[0] instanceof URI) {
            // A URI argument is passed through as is, with no rewriting.
            return HttpExitInfoFactory.createFromUri((URI) a_args[0]);
        } else {
            // Unsupported argument types are logged at debug through a format pattern that
            // receives the argument.
            if (log.isDebugEnabled())
                log.debug(String.format(strings[0], a_args[0]));
            return null;
        }
    }

    public SpringRestClientInterceptor() {
    }


    @Override
    public int getInterceptorId() {
        return interceptorId;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    private static final String[] strings;

    static {
        // The three message constants go into a local array that is published to strings only once
        // all three are filled.
        String[] decoded = new String[3];
        name = decode(prepare(""));
        description = decode(prepare(""));
        decoded[0] = decode(prepare(""));
        decoded[1] = decode(prepare(""));
        decoded[2] = decode(prepare(""));
        strings = decoded;
        // The id is the ordinal of the registry enum constant for this interceptor.
        interceptorId = FastInterceptorClassRegistry.Id.SpringRESTClientInterceptor.ordinal();
        log = Logger.getLogger(decode(prepare("")));
    }

    // Decoding of the XOR-masked string constants.
    private static char[] prepare(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x16;
        }
        return chars;
    }

    private static String decode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 65;
                    break;
                case 1:
                    key = 64;
                    break;
                case 2:
                    key = 87;
                    break;
                case 3:
                    key = 83;
                    break;
                default:
                    key = 22;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
