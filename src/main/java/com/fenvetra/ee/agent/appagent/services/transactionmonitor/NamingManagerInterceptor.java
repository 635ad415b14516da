/*
 * Interceptor that marks the thread's running transaction as inside a naming lookup while the
 * intercepted call runs. onMethodBeginTracked sets the flag on the runtime state and returns that
 * state. onMethodEndTracked treats its state argument as that context and clears the flag.
 * shouldCallOnMethodEnd returns true so the end hook is requested. The logger, name, description
 * and log prefixes are built at class load through toChars and decode.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;
import com.fenvetra.util.org.apache.log4j.Logger;

public class NamingManagerInterceptor
        extends AbstractInterceptor
{
    /**
     * Ordinal of the registry's Id enum constant, so reordering that enum changes this id.
     */
    private static final int interceptorId = FastInterceptorClassRegistry.Id.NamingManagerInterceptor.ordinal();
    static Logger log = Logger.getLogger(decode(toChars("")));
    private static final String interceptorName = decode(toChars(""));
    private static final String interceptorDescription = decode(toChars(""));
    /**
     * strings[0] prefixes the begin debug message and strings[1] the end one.
     */
    private static final String[] strings = { decode(toChars("")), decode(toChars("")) };
    
    public NamingManagerInterceptor() {}
    
    public int getInterceptorId() {
        return interceptorId;
    }
    
    public boolean shouldCallOnMethodEnd()
    {
        return true;
    }
    
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] param, int agentActionId) {
        TransactionContext2 ctx = TransactionThreadContext.get().getRuntimeState();
        if (ctx != null)
        {
            if (log.isDebugEnabled()) {
                log.debug(strings[0] + methodName);
            }
            
            ctx.setInNamingLookup(true);
        }
        // Null when no transaction runs, which makes the end hook return at once.
        return ctx;
    }
    
    public void onMethodEndTracked(Object state, Object returnValue, String className, String methodName, Object[] param, Throwable thrownException, Object invokedObject, int agentActionId)
    {
        if (state == null) return;
        TransactionContext2 context = (TransactionContext2)state;
        if (log.isDebugEnabled()) {
            log.debug(strings[1] + methodName);
        }
        
        // Cleared even when the call threw, because thrownException is not checked.
        context.setInNamingLookup(false);
    }
    
    public String getName()
    {
        return interceptorName;
    }
    
    public String getDescription()
    {
        return interceptorDescription;
    }

    // Turns a literal into a char array, masking the first char of very short literals.
    private static char[] toChars(String s)
    {
        char[] chars = s.toCharArray();
        // Only one-character input gets this extra mask. Such a char is XORed with 0x21 here and
        // then with 65 in decode.
        if (chars.length == 1) {
            chars[0] ^= 0x21;
        }
        return chars;
    }

    // Reverses the rotating XOR mask of an encoded literal.
    private static String decode(char[] chars)
    {
        for (int i = 0; i < chars.length; i++) {
            int key;
            // Index 6 takes key 69, since 6 % 5 is 1.
            switch (i % 5) {
                case 0:
                    key = 65;
                    break;
                case 1:
                    key = 69;
                    break;
                case 2:
                    key = 5;
                    break;
                case 3:
                    key = 76;
                    break;
                default:
                    key = 33;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
