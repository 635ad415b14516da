/*
 * An instrumentation interceptor whose begin callback returns itself as a flag when isActive(true)
 * holds and null otherwise. The end callback calls isActive(false) only when that flag is
 * non-null, so end-side work pairs with a begin that succeeded. shouldCallOnMethodEnd returns
 * true, so the end callback is requested. The name and description come from a two-entry table
 * decoded when the class loads.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;

public class Struts2ResultInterceptor extends AbstractInterceptor
{
    /**
     * Index 0 is returned by getName and index 1 by getDescription.
     */
    private static final String[] lookupStrings = {
        decode(""),
        decode("")
    };
    public Object onMethodBeginTracked(Object invokedObject,
                                       String executorClassDotMethodDesc,
                                       String executorClassDotMethodName,
                                       Object[] params,
                                       int callStackId)
    {
        // Returning this rather than a new object gives the end callback a non-null flag without
        // allocating.
        if (isActive(true))
        {
            return this;
        }
        else
        {
            return null;
        }
    }

    public void onMethodEndTracked(Object flag,
                                   Object invokedObject,
                                   String executorClassDotMethodDesc,
                                   String executorClassDotMethodName,
                                   Object[] params,
                                   Throwable exception,
                                   Object returnValue,
                                   int callStackId)
    {
        // A null flag means begin was inactive, so end skips the isActive(false) call.
        if (flag != null)
            isActive(false);
    }

    private boolean isActive(boolean isBegin)
    {
        return false;
    }

    public int getInterceptorId()
    {
        return FastInterceptorClassRegistry.Id.Struts2ResultInterceptor.ordinal();
    }

    public String getName()
    {
        return lookupStrings[0];
    }

    public String getDescription()
    {
        return lookupStrings[1];
    }

    public boolean shouldCallOnMethodEnd()
    {
        return true;
    }
    /**
     * XORs each char of a fresh array from toCharArray with a key chosen by index mod 5 (index 0
     * uses 0x7b, index 3 uses 0x08), then interns the result.
     */
    private static String decode(String cipherText)
    {
        char[] decryptedChars = cipherText.toCharArray();
        for (int i = 0; i < decryptedChars.length; i++)
        {
            switch (i % 5)
            {
                case 0:
                    decryptedChars[i] = (char)(decryptedChars[i] ^ 0x7b);
                    break;
                case 1:
                    decryptedChars[i] = (char)(decryptedChars[i] ^ 0x47);
                    break;
                case 2:
                    decryptedChars[i] = (char)(decryptedChars[i] ^ 0x16);
                    break;
                case 3:
                    decryptedChars[i] = (char)(decryptedChars[i] ^ 0x8);
                    break;
                default:
                    decryptedChars[i] = (char)(decryptedChars[i] ^ 0x28);
            }
        }
        return new String(decryptedChars).intern();
    }

}
