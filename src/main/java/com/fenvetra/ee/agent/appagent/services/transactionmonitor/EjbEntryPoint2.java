/*
 * Abstract base for interceptors of EJB entry points. getEntryPointType is fixed to EJB, and
 * applyConfig passes match-point configuration to the delegate that TransactionMonitorServices
 * holds for that type. EJB_NAME is built once, when the class loads.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BaseTransactionInterceptor;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;

public abstract class EjbEntryPoint2
        extends BaseTransactionInterceptor
{
    public static final String EJB_NAME;

    static {
        // Decodes the name with a rotating XOR mask.
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key cycles every five characters. For example, index 7 takes key 68, since 7 % 5
            // is 2.
            switch (i % 5) {
                case 0:
                    key = 17;
                    break;
                case 1:
                    key = 1;
                    break;
                case 2:
                    key = 68;
                    break;
                case 3:
                    key = 61;
                    break;
                default:
                    key = 110;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning lets equal names share one String instance.
        EJB_NAME = new String(chars).intern();
    }
    
    @Override
    public TransactionEntryPointType getEntryPointType() {
        // applyConfig looks up its delegate with this value and casts the result to EjbEntryPoint,
        // so the two must stay in step.
        return TransactionEntryPointType.EJB;
    }

    /** Hands the monitor of the EJB entry point the match-point configuration in force, as the entry point does. */
    protected void applyConfig(TransactionMatchPointConfig config) {
        ((EjbEntryPoint) TransactionMonitorServices.getDelegate(getEntryPointType())).updateConfig(config);
    }
}
