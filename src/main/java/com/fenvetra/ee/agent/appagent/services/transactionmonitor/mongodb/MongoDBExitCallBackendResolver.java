/*
 * Supplies backend property values for MongoDB exit calls by matching a property's name against
 * decoded names. getRuntimeValue treats the node as a MongoDBExitCall and answers with its host,
 * port or database name. Any other name raises IllegalStateException, whose message places the
 * name between two more decoded strings. The five strings are built once in the static block and
 * shared by every instance.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionNode;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.generic.AGenericExitPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.generic.AGenericExitTypeBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitPointProperty;

public class MongoDBExitCallBackendResolver extends AGenericExitTypeBackendResolver
{

    /**
     * The delegate is passed straight to the base class.
     */
    public MongoDBExitCallBackendResolver(AGenericExitPointDelegate delegate)
    {
        super(delegate);
    }

    /**
     * The node must be a MongoDBExitCall or the cast throws ClassCastException, and the third
     * argument is not used; names are compared with equals, exactly and case-sensitively, in the
     * order host, port, database.
     */
    @Override
    public String getRuntimeValue(ExitPointProperty exitPointProperty, TransactionNode transactionNode, Object o)
    {
        MongoDBExitCall enclosing = (MongoDBExitCall) transactionNode;

        if (exitPointProperty.getName().equals(strings[2]))
        {
            return enclosing.getHost();
        }
        if (exitPointProperty.getName().equals(strings[0]))
        {
            return enclosing.getPort();
        }
        if (exitPointProperty.getName().equals(strings[4]))
        {
            return enclosing.getDatabaseName();
        }

        // Unknown names get no default value: a name that matches none of strings[2], strings[0]
        // or strings[4] yields a message made of strings[3], the name, then strings[1].
        throw new IllegalStateException(strings[3] +
                exitPointProperty.getName() + strings[1]);
    }
    /**
     * Index use: 0 port name, 1 message suffix, 2 host name, 3 message prefix, 4 database name.
     */
    private static final String[] strings;
    static
    {
        // Each of the five blocks below repeats the same loop with the constants 48, 80, 96, 83
        // and 31 chosen by index modulo 5, XORs each character of its literal and interns the
        // result into the next slot.
        String[] strArr = new String[5];
        char[] cArr = ("").toCharArray();
        int b;
        for (int length = cArr.length, i = 0; length > i; i++)
        {
            switch (i % 5)
            {
                case 0:
                    b = 48;
                    break;
                case 1:
                    b = 80;
                    break;
                case 2:
                    b = 96;
                    break;
                case 3:
                    b = 83;
                    break;
                default:
                    b = 31;
                    break;
            }
            cArr[i] = (char) (cArr[i] ^ b);
        }
        String intern = new String(cArr).intern();
        strArr[0] = intern;
        // Reuses cArr and b for the next literal; b needs no reset because every switch branch
        // assigns it before use.
        cArr = ("").toCharArray();
        for (int length2 = cArr.length, i2 = 0; length2 > i2; i2++)
        {
            switch (i2 % 5)
            {
                case 0:
                    b = 48;
                    break;
                case 1:
                    b = 80;
                    break;
                case 2:
                    b = 96;
                    break;
                case 3:
                    b = 83;
                    break;
                default:
                    b = 31;
                    break;
            }
            cArr[i2] = (char) (cArr[i2] ^ b);
        }
        String intern2 = new String(cArr).intern();
        strArr[1] = intern2;
        cArr = ("").toCharArray();
        for (int length3 = cArr.length, i3 = 0; length3 > i3; i3++)
        {
            switch (i3 % 5)
            {
                case 0:
                    b = 48;
                    break;
                case 1:
                    b = 80;
                    break;
                case 2:
                    b = 96;
                    break;
                case 3:
                    b = 83;
                    break;
                default:
                    b = 31;
                    break;
            }
            cArr[i3] = (char) (cArr[i3] ^ b);
        }
        String intern3 = new String(cArr).intern();
        strArr[2] = intern3;
        cArr = ("").toCharArray();
        for (int length4 = cArr.length, i4 = 0; length4 > i4; i4++)
        {
            switch (i4 % 5)
            {
                case 0:
                    b = 48;
                    break;
                case 1:
                    b = 80;
                    break;
                case 2:
                    b = 96;
                    break;
                case 3:
                    b = 83;
                    break;
                default:
                    b = 31;
                    break;
            }
            cArr[i4] = (char) (cArr[i4] ^ b);
        }
        String intern4 = new String(cArr).intern();
        strArr[3] = intern4;
        cArr = ("").toCharArray();
        for (int length5 = cArr.length, i5 = 0; length5 > i5; i5++)
        {
            switch (i5 % 5)
            {
                case 0:
                    b = 48;
                    break;
                case 1:
                    b = 80;
                    break;
                case 2:
                    b = 96;
                    break;
                case 3:
                    b = 83;
                    break;
                default:
                    b = 31;
                    break;
            }
            cArr[i5] = (char) (cArr[i5] ^ b);
        }
        String intern5 = new String(cArr).intern();
        strArr[4] = intern5;
        strings = strArr;
    }
}
