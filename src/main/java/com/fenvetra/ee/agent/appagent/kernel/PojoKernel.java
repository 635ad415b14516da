/*
 * Kernel for plain-Java transactions. It gives BaseKernel a BasicBciEngine, POJO as both the
 * business transaction type and the entry point type, the thread held by the transaction context,
 * and a kernel name computed once when the class loads.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.util.BasicBciEngine;
import com.fenvetra.ee.agent.util.BciEngine;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;

public class PojoKernel
        extends BaseKernel
{
    @Override
    public BciEngine createBciEngine(String host, String port) {
        // The host and port arguments are not used.
        return new BasicBciEngine();
    }

    @Override
    public BusinessTransactionType getBusinessTransactionType() {
            return BusinessTransactionType.POJO;
    }

    @Override
    public TransactionEntryPointType getEntryPointType() {
            return TransactionEntryPointType.POJO;
    }

    @Override
    public Thread getThread(TransactionContext2 transactionContext) {
        return transactionContext.getThread();
    }

    /**
     * Computed once in static initialization; getKernelName returns this same interned instance on
     * every call.
     */
    private static final String name = decode("");

    // Decodes an XOR-masked string constant
    private static String decode(String encoded)
    {
        // toCharArray yields a separate array, so the input string is not changed. Each character
        // is XORed with one of five keys chosen by index mod 5, and the result is interned.
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++)
        {
            int key;
            switch (index % 5)
            {
                case 0:
                    key = 5;
                    break;
                case 1:
                    key = 11;
                    break;
                case 2:
                    key = 30;
                    break;
                case 3:
                    key = 32;
                    break;
                default:
                    key = 118;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    @Override
    public String getKernelName() {
            return name;
    }
}
