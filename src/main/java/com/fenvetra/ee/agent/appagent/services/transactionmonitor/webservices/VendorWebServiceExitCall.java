package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;

public class VendorWebServiceExitCall
        extends WebServiceExitCall3
{
    /**
     * A constructor.
     *
     * @param environment The method invocation data object
     * @param context a set of information describing the exit call
     */
    public VendorWebServiceExitCall(MethodExecutionEnvironment environment,
                                    ExitCallContext context)
    {
        super(environment, context);
    }

    /**
     * Returns the vendor name.
     *
     * @return the vendor name
     */
    @Override
    protected String getVendorName()
    {
        return VENDOR_NAME;
    }

    // ============================= helper methods and static fields

    private static final String VENDOR_NAME;

    // Each character is XORed with a key that cycles every five positions.
    static
    {
        char[] cc = "".toCharArray();
        for (int c = 0, cLen = cc.length; c < cLen; c++)
        {
            int key;
            switch (c % 5)
            {
                case 0: key = 108; break;
                case 1: key = 76; break;
                case 2: key = 42; break;
                case 3: key = 118; break;
                default: key = 114; break;
            }
            cc[c] ^= key;
        }
        VENDOR_NAME = new String(cc).intern();
    }
}
