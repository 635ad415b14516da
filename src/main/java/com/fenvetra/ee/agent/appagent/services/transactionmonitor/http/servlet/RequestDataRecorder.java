/*
 * Copies the current HTTP request's parameters, headers, attributes and cookies into a
 * SnapshotContext. Each section is stored as one map, flattened to a string by
 * CollectionUtils.mapToString, under its own key. record runs the four steps in that order, and
 * each step catches its own failures and logs a warning, so one failing section does not stop the
 * rest. When AgentFlags.breakEarly is set, every loop stops after its first entry. Only parameters
 * fall back to the current transaction record's stored parameters.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet;

import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionRecord;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.HttpRequestData;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.HttpRequestParam;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.collections.CollectionUtils;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

public class RequestDataRecorder {
private static final Logger logger = Logger.getLogger(decode(toChars("")));
/**
 * Log messages and snapshot data keys, used by position.
 */
private static final String[] strings = {decode(toChars("")),decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),decode(toChars("")), decode(toChars(""))};

    /**
     * The outer catch only sees what a step's own catch lets through, such as an Error from the
     * three steps that catch only Exception.
     */
    public static void record(HttpRequestData httpRequest, SnapshotContext snapshotContext) {
        try{
            recordParameters(httpRequest, snapshotContext);
            recordHeaders(httpRequest, snapshotContext);
            recordAttributes(httpRequest, snapshotContext);
            recordCookies(httpRequest, snapshotContext);
        }
        catch (Throwable t){
            logger.warn(strings[2], t);
        }
    }

    private static void recordParameters(HttpRequestData httpRequest, SnapshotContext snapshotContext) {
    	// Read once, so both loops use the same value for the whole call.
    	final boolean flag = AgentFlags.breakEarly;
        try {
            Map<String, Object> paramMap = new HashMap<String, Object>();
            Map<String, String[]> transactionRecordSample = null;
            // Fetched before the request loop so the fallback can use the record's parameters; a
            // null record leaves no fallback.
            TransactionRecord tr = TransactionMonitorService4.getInstance().getCurrentRecord();
            if (tr != null) {
                transactionRecordSample = tr.getParameters();
            }
            if (httpRequest != null) {
                for (String paramName : httpRequest.getParameterNames()) {
                    String[] httpValues = httpRequest.getParameterValues(paramName);
                    if (logger.isDebugEnabled()) {
                        logger.debug(strings[4] + paramName + strings[6] + StringUtils.arrayToString(httpValues));
                    }
                    // All values for one name are joined into a single string by
                    // StringUtils.arrayToString, so a parameter with values 1 and 2 becomes one
                    // map entry.
                    paramMap.put(paramName, StringUtils.arrayToString(httpValues));
                    if(flag) break;
                }
            }

            // Without a request, fall back to the parameters kept on the transaction record
            if ((httpRequest == null || flag) && transactionRecordSample != null && transactionRecordSample.size() > 0) {
                for (String sampleParamName : transactionRecordSample.keySet()) {
                    String name = String.valueOf(sampleParamName);
                    paramMap.put(name, CollectionUtils.arrayToString(transactionRecordSample.get(name)));
                    if(flag) break;
                }
            }

            // Added even when the map is empty, so the snapshot gets a parameters entry unless an
            // exception occurs first.
            String encodedMap = CollectionUtils.mapToString(paramMap);
            snapshotContext.addData(strings[5], encodedMap);
        } catch (Throwable e) {
            logger.warn(strings[3], e);
        }
    }

    private static void recordHeaders(HttpRequestData request, SnapshotContext snapshotContext) {
    	final boolean flag = AgentFlags.breakEarly;
        try {
            Map<String, String> headers = new HashMap<String, String>();
            // A null request makes this loop throw; the catch below logs it and no header entry is
            // added.
            for (String headerName : request.getHeaderNames()) {
                // Each name contributes the single value getHeaderValue returns for it.
                headers.put(headerName, request.getHeaderValue(headerName));
                if(flag)
                	break;
            }

            snapshotContext.addData(strings[8], CollectionUtils.mapToString(headers));

        } catch (Exception e) {
            logger.warn(strings[7], e);
        }
    }
    private static void recordAttributes(HttpRequestData request, SnapshotContext context) {
    	final boolean flag = AgentFlags.breakEarly;
        try {
            Map<String, String> attributes = new HashMap<String, String>();
            // Elements of the raw Enumeration are cast to String; a null enumeration still
            // produces an empty attributes entry.
            Enumeration e = request.getAttributeNames();
            if (e != null) {
                while (e.hasMoreElements()) {
                    String attrName = (String) e.nextElement();
                    String attr = request.getAttribute(attrName);
                    // Attributes whose value is null are left out of the map.
                    if (attr != null) {
                        attributes.put(attrName, attr);
                    }
                    if(flag)
                    	break;
                }
            }
            context.addData(strings[1], CollectionUtils.mapToString(attributes));
        } catch (Exception e) {
            logger.warn(strings[0], e);
        }
    }

    private static void recordCookies(HttpRequestData request, SnapshotContext context) {
    	final boolean flag = AgentFlags.breakEarly;
        try {
            Map<String, String> cookies = new HashMap<String, String>();
            for (HttpRequestParam cookie : request.getCookies()) {
                // Cookies that share a name collapse to one entry; the last one in iteration order
                // wins.
                cookies.put(cookie.getName(), cookie.getValue());
                if(flag)
                	break;
            }

            context.addData(strings[9], CollectionUtils.mapToString(cookies));
        } catch (Exception e) {
            logger.warn(strings[0], e);
        }
    }

	/**
	 * For a one-character input, that character is first XORed with 103; combined with decode's
	 * index-0 key of 25, the net XOR is 103 ^ 25 = 126.
	 */
	private static char[] toChars(String encoded) {
		char[] as = encoded.toCharArray();
		
		if (as.length == 1) {
			as[0] ^= 103;
		}
		return as;
	}

	/**
	 * XORs characters in place with a key repeating every five positions (25, 48, 83, 127, 103);
	 * for example, index 8 gives 8 % 5 = 3, so the key is 127. The result is interned.
	 */
	private static String decode(char[] as) {
		char[] chars = as;
		int n;
		for (int index = 0; (n = as.length) > index; ++index) {
			char c = as[index];
			int d;
			switch (index % 5) {
			case 0:
				d = 25;
				break;
			case 1:
				d = 48;
				break;
			case 2:
				d = 83;
				break;
			case 3:
				d = 127;
				break;
			default:
				d = 103;
			}
			chars[index] = (char) (c ^ d);
		}
		return new String(chars).intern();
	}
}
