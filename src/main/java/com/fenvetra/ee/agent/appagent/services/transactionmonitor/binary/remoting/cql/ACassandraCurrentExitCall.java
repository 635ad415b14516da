/*
 * Abstract exit call for Cassandra that adds getters for the node address and for the cluster,
 * data centre, rack and keyspace reached. Subclasses decide how each value is found and may return
 * null for what they cannot tell.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.cql;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractExitCallInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.generic.AGenericTypeCurrentExitCall;

/** An exit call to a Cassandra node: where it goes and which cluster, data centre, rack and keyspace it reaches. */
public abstract class ACassandraCurrentExitCall extends AGenericTypeCurrentExitCall {

    public ACassandraCurrentExitCall(AbstractExitCallInterceptor interceptor) {
        super(interceptor);
    }

    public abstract String getHost();

    public abstract String getPort();

    public abstract String getKeyspace();

    public abstract String getRack();

    public abstract String getDataCenter();

    public abstract String getClusterName();
}
