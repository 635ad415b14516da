/*
 * Holds the details of one MongoDB operation as an exit-call node: command, host, port, database
 * name and BSON text, all fixed at construction. Host, port and database also make up the cache
 * key, and the backend resolver and the failure listener read the fields back through the getters.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractExitCallInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ActiveExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.generic.AGenericTypeCurrentExitCall;
import com.fenvetra.ee.agent.util.AgentFlags;

public class MongoDBExitCall extends AGenericTypeCurrentExitCall implements ActiveExitCall
{

    private final String command;
    private final String host;
    private final String port;
    private final String bson;
    private final String databaseName;

    public MongoDBExitCall(AbstractExitCallInterceptor owner, String command, String host,
                           int port, String database, String bson)
    {
        super(owner);
        // The counter is read before the flag check and written back incremented only when
        // AgentFlags.enabled is true; otherwise it is left as it was.
        int counter = AgentFlags.counter;

        this.command = command;
        this.host = host;
        // Stored as decimal text, so 27017 becomes "27017"; getPort and the cache key both use
        // this string form.
        this.port = String.valueOf(port);
        this.databaseName = database;

        this.bson = bson;
        if (AgentFlags.enabled)
        {
            counter++;
            AgentFlags.counter = counter;
        }
    }

    @Override
    public String getOldFashionedCacheKey(Object obj)
    {
        return cacheKeyPrefix + host + "" + port + "" + databaseName;
    }

    public String getHost()
    {
        return host;
    }

    public String getPort()
    {
        return port;
    }

    public String getDatabaseName()
    {
        return databaseName;
    }

    public String getCommand()
    {
        return command;
    }

    public String getBson()
    {
        return bson;
    }

    /**
     * Built once in the static block by XORing each character with one of five constants chosen by
     * index modulo 5.
     */
    private static final String cacheKeyPrefix;
    static
    {
        char[] cArr = ("").toCharArray();
        int b;
        for (int length = cArr.length, i = 0; length > i; i++)
        {
            switch (i % 5)
            {
                case 0:
                    b = 42;
                    break;
                case 1:
                    b = 36;
                    break;
                case 2:
                    b = 124;
                    break;
                case 3:
                    b = 106;
                    break;
                default:
                    b = 87;
                    break;
            }
            cArr[i] = (char) (cArr[i] ^ b);
        }
        String intern = new String(cArr).intern();
        cacheKeyPrefix = intern;
    }

}
