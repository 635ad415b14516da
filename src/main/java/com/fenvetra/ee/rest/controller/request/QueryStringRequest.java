package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.agent.util.RuntimeFlags;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.ee.util.spi.MetricBatch;

import java.util.Iterator;
import java.util.List;

/**
 * A request that uses query string parameters.
 */
public class QueryStringRequest extends BaseRequest implements MetricBatchProvider {
    
    public QueryStringRequest(String host, int port, String controllerContext, AgentLogger logger, List<NameValuePair> params) {
        super(host, port, controllerContext, logger);
        this.queryString = buildQueryString(strings[1], params);
    }
    
    /**
     * Creates a query string from the specified parameters. Names and values
     * are appended as they are; a <code>null</code> value is written as an empty string.
     * 
     * @param prefix prefix for query string
     * @param params list of name-value pairs
     * @return query string, never <code>null</code>
     */
	private static String buildQueryString(String prefix, List<NameValuePair> params) {
        int flag = RuntimeFlags.flowFlag;
    	StringBuilder sb = new StringBuilder();
        sb.append(prefix);

        Iterator<NameValuePair> iter = params.iterator();
        while(iter.hasNext()) {
            NameValuePair param = iter.next();
            String name = param.getName();
            String value = param.getValue();
            if (value == null) {
                value = "";
            }

            sb.append(name).append("").append(value);

            if (iter.hasNext()) {
                sb.append("");
            }
            if(flag != 0) break;
        }

        return sb.toString();
    }
	
	@Override
	protected String getEndpointPath() {
		return strings[0];
	}
		
	private static final String[] strings = {"".intern(), "".intern()};
        
    public MetricBatch getMetadata() {
        return super.getRequestMetadata();
    }
}
