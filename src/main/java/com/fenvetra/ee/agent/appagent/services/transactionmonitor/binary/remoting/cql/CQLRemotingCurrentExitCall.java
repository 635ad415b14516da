/*
 * Describes one CQL exit call from the cluster object and statement it is built with, plus the
 * node address supplied later through readSocketAddress. Host and port start unset, and the
 * cluster name is looked up lazily on first request. Keyspace, rack and data centre are reported
 * as null, and the cache key combines host, port and cluster name.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.cql;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractExitCallInterceptor;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.net.InetAddress;
import java.net.InetSocketAddress;

/** A CQL exit call: the cluster it was issued through, its statement and the node address it went to. */
public class CQLRemotingCurrentExitCall extends ACassandraCurrentExitCall {

    private static final Logger logger = Logger.getLogger(CQLRemotingCurrentExitCall.class.getName());

    private final Object cluster;
    private final Object statement;
    private String host;
    /**
     * Keeps RemotingDetailExtractor.nullConstant until an InetSocketAddress is read.
     */
    private String port = RemotingDetailExtractor.nullConstant;
    private String clusterName;

    public CQLRemotingCurrentExitCall(AbstractExitCallInterceptor interceptor, Object cluster) {
        this(interceptor, cluster, null);
    }

    public CQLRemotingCurrentExitCall(AbstractExitCallInterceptor interceptor, Object cluster, Object statement) {
        super(interceptor);
        this.cluster = cluster;
        this.statement = statement;
    }

    /** Takes host and port from a socket address (or host from an address); resolve looks the host name up. */
    public void readSocketAddress(Object address, boolean resolve) {
        InetAddress inetAddress = null;
        if (address instanceof InetSocketAddress) {
            InetSocketAddress socketAddress = (InetSocketAddress) address;
            port = String.valueOf(socketAddress.getPort());
            if (!resolve || socketAddress.isUnresolved()) {
                // getHostString does no lookup, so an unresolved address, or a call without
                // resolve, keeps the host as given.
                host = socketAddress.getHostString();
                return;
            }
            inetAddress = socketAddress.getAddress();
        } else if (address instanceof InetAddress) {
            inetAddress = (InetAddress) address;
        }
        if (inetAddress != null) {
            // For a socket address this is reached only with resolve true. getHostName may do a
            // reverse DNS lookup, while getHostAddress returns the literal IP text.
            host = resolve ? inetAddress.getHostName() : inetAddress.getHostAddress();
        }
    }

    public void setHostObject(Object hostObject) {
    }

    public Object getStatement() {
        return statement;
    }

    @Override
    public String getOldFashionedCacheKey(Object o) {
        return host + port + getClusterName();
    }

    @Override
    public String getHost() {
        return host;
    }

    @Override
    public String getPort() {
        return port;
    }

    @Override
    public String getKeyspace() {
        return null;
    }

    @Override
    public String getRack() {
        return null;
    }

    @Override
    public String getDataCenter() {
        return null;
    }

    @Override
    public String getClusterName() {
        // The name is cached after the first non-null result; if the extractor returns null, the
        // lookup runs again on the next call.
        if (clusterName == null && cluster != null) {
            clusterName = RemotingDetailExtractor.extractName(cluster, logger);
        }
        return clusterName;
    }
}
