/*
 * Static helpers that copy data from an HTTP request into a map from string to string. Parameters
 * come from the live request when one is given, or else from a separate parameter map. Request
 * attributes are added when attribute capture is on, and cookies and headers have their own copy
 * methods. An entry with the same key overwrites an earlier one in the target map.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.AgentKernel;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.HttpRequestData;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.HttpRequestParam;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.RequestInfoReader;
import com.fenvetra.ee.util.collections.CollectionUtils;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class RequestParameters {

    /**
     * Debug message parts and the text put before header names, built once at class load.
     */
    private static final String[] STRINGS = {
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode("")};

    /**
     * The live request takes priority: requestParametersMap is read only when request is null and
     * the map has entries. StringUtils.join merges several values of one parameter into one
     * string, and logger must not be null.
     */
    public static void copyRequestParameters(Map<String, String> target,
            Map<String, String[]>   requestParametersMap,
            HttpRequestData request, Logger logger) {
        if(logger.isDebugEnabled()){
            logger.debug(STRINGS[6]);
        }
        
        if(request != null ){
            for(String paramName : request.getParameterNames()){
                String value [] = request.getParameterValues(paramName);
                if(logger.isDebugEnabled()){
                    logger.debug(STRINGS[5] + paramName + STRINGS[7] + value);
                }
                target.put(paramName, StringUtils.join(value));
            }
        } else if (requestParametersMap != null&& requestParametersMap.size() > 0){
            for(Object key: requestParametersMap.keySet()){
                String paramName = String.valueOf(key);
                target.put(paramName, CollectionUtils.arrayToString(requestParametersMap.get(paramName)));
            }
        }
        // Runs on both paths; the call itself does nothing when request is null.
        copyExtraParameters(request,target);
    }


    /**
     * Adds attributes only when the kernel has attribute capture enabled and a request is present,
     * merging them through CollectionUtils.putAll.
     */
    public static void copyExtraParameters(HttpRequestData request, Map<String, String> target) {
        if(AgentKernel.getInstance().isAttributeCaptureEnabled() && request != null){
            Map<String,?> attributes = RequestInfoReader.getInstance().getAttributes(request.getRequest());
            if(attributes != null){
                CollectionUtils.putAll(target,attributes);
            }
        }


    }

    /**
     * Despite the parameter name, only cookies are read: each cookie whose name is in namedParams
     * is copied under that name. request must not be null.
     */
    public static void copyNamedParameters(Map<String, String> target, Set<String> namedParams, HttpRequestData request, Logger logger) {

        if(logger.isDebugEnabled()){
            logger.debug(STRINGS[4] + namedParams);
        }
        for(HttpRequestParam cookie : request.getCookies()){
            if(namedParams.contains(cookie.getName())){
                if(logger.isDebugEnabled()){
                    logger.debug(STRINGS[5] + cookie.getName() + STRINGS[3] + cookie.getValue());
                }
                target.put(cookie.getName(),cookie.getValue());
            }


        }

    }

    /**
     * Collects every cookie name first, so the delegate copies every cookie; when two cookies
     * share a name, the last one read wins in target.
     */
    public static void copyAllParameters(Map<String, String> target, HttpRequestData request, Logger logger) {

        Set<String> namedParams = new HashSet<String>();
        for(HttpRequestParam cookie : request.getCookies()){
            namedParams.add(cookie.getName());
        }
        copyNamedParameters(target,namedParams,request,logger);
    }



    public static void copyListedParameters(Map<String, String> target, HttpRequestData request, Logger logger) {

        // Copies every header; turning the names into a set drops duplicates, so each name is
        // looked up once.
        copyParametersByName(new HashSet<String>(request.getHeaderNames()),target,request,logger);

    }

    public static void copyParametersByName(Set<String> headers, Map<String, String> target, HttpRequestData request, Logger logger) {
        if(logger.isDebugEnabled()){
            logger.debug(STRINGS[2] + headers);
        }
        for(String paramName : headers){
                String value  = request.getHeaderValue(paramName);

                if(logger.isDebugEnabled()){
                    logger.debug(STRINGS[1] + paramName + STRINGS[3] + value);
                }
                // Each key is STRINGS[0] followed by the header name, holding the single value
                // that getHeaderValue returns.
                target.put(STRINGS[0] + paramName, value);
        }
    }

    // Decodes the class's encoded string constants by XOR with a repeating five-value key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The index modulo 5 picks the key; for example, index 9 gives 4 and key 82. There is
            // no separate first step here.
            switch (i % 5) {
                case 0:
                    key = 71;
                    break;
                case 1:
                    key = 79;
                    break;
                case 2:
                    key = 39;
                    break;
                case 3:
                    key = 40;
                    break;
                default:
                    key = 82;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
