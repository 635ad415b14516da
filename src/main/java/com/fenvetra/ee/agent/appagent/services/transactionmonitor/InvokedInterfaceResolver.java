/*
 * Names a transaction after an interface implemented by the object whose method is running.
 * extractName reads the invoked object from the method execution environment, and
 * findInterfaceName walks the interfaces of its runtime class. It skips two excluded name prefixes
 * as well as Serializable and Externalizable, then returns the first name left.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExecutionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.io.Externalizable;
import java.io.Serializable;
import java.util.Map;

public class InvokedInterfaceResolver extends AbstractMethodNameExtractor
{
    private static final Logger logger = Logger.getLogger(decode(prepare("")));

    private static final String EXCUDED_PREFIX = decode(prepare(""));

    private static final String EXCLUDED_PKG_PREFIX = decode(prepare(""));

    /**
     * context must be an ExecutionContext, since it is cast without a check, and the properties
     * map is not read. Returns null when there is no invoked object or when no interface passes
     * the filters.
     */
    @Override
    public String extractName(TransactionContext3 context, Map<String,String> properties)
    {
        String val = null;
        ExecutionContext executionContext = (ExecutionContext) context;
        MethodExecutionEnvironment meth = executionContext.getMethodExecutionEnvironment();
        if(meth.getInvokedObject() != null ){
            val = findInterfaceName(meth.getInvokedObject().getClass());
        }
        return val;
    }

    private static final String debugPrefix = decode(prepare(""));

    /**
     * Only interfaces that this class declares directly are checked, in declaration order, and not
     * those of its superclasses. For example, a class implementing Serializable and one
     * non-excluded interface yields the latter's name.
     */
    private String findInterfaceName(Class invokeClass){
        String val = null;
        for(Class interfaceClass: invokeClass.getInterfaces()){
            String interfaceName = interfaceClass.getName();
            if(interfaceName.startsWith(EXCUDED_PREFIX) ||
               interfaceName.equals(Serializable.class.getName()) ||
                   interfaceName.equals(Externalizable.class.getName())){
                continue;
            }
            if(interfaceName.startsWith(EXCLUDED_PKG_PREFIX)){
                continue;
            }
            if(logger.isDebugEnabled()){
                logger.debug(debugPrefix + interfaceName);
            }
            
            val = interfaceName;
            break;
        }
        return val;
    }

    // First step of decoding the class's encoded string constants.
    private static char[] prepare(String encoded)
    {
        char[] chars = encoded.toCharArray();
        // A one-character input gets an extra XOR with 0x4c before decode applies its own key.
        if (chars.length == 1)
        {
            chars[0] ^= 0x4c;
        }
        return chars;
    }

    // Second step: XOR with a repeating five-value key.
    private static String decode(char[] chars)
    {
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            // The index modulo 5 picks the key; for example, index 6 gives 1 and key 54.
            switch (i % 5)
            {
                case 0:
                    key = 85;
                    break;
                case 1:
                    key = 54;
                    break;
                case 2:
                    key = 94;
                    break;
                case 3:
                    key = 9;
                    break;
                default:
                    key = 76;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
