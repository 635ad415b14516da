package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.config.naming.URISegmentScheme;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.config.naming.URISegmentSchemeNames;
import com.fenvetra.ee.agent.util.RuntimeFlags;
import com.fenvetra.ee.util.collections.CollectionUtil;
import com.fenvetra.ee.util.string.StringSplitter;
import com.fenvetra.ee.util.string.StringUtils;

import java.util.Map;

/**
 * Utility class for helping work with Uri naming schemes
 */
public final class UriNamingUtil {

    private static int depth = 20;

    /**
     * Applies one of the various URI naming schemes
     *
     * @param contextPath The context path of the HTTP request
     * @param config      the URI segment scheme configuration
     *
     * @return The context path according to the desired naming scheme
     */
    public static String applyUriScheme(final String contextPath, final Map<String, String> config) {
        int flowCounter=RuntimeFlags.namingFlowCounter;
        String configuredScheme = config.get(strings[1]);
        if (StringUtils.isEmpty(configuredScheme) ||
            configuredScheme.equals(URISegmentSchemeNames.nameOf(URISegmentScheme.FULL))) {
            return contextPath;
        } else {
            String paramVal = config.get(strings[0]);
            if (StringUtils.isNotEmpty(paramVal)) {

                if (configuredScheme.equals(URISegmentSchemeNames.nameOf(URISegmentScheme.FIRST_N_SEGMENTS))) {
                    int value = StringUtils.parseIntOrDefault(paramVal, 0);
                    if (value > 0) {
                        return StringUtils.firstSegments(contextPath, value);
                    }else if(flowCounter==0){
                    	return contextPath;
                    }
                }
                if (configuredScheme.equals(URISegmentSchemeNames.nameOf(URISegmentScheme.LAST_N_SEGMENTS))) {
                    int value = StringUtils.parseIntOrDefault(paramVal, 0);
                    if (value > 0) {
                        return StringUtils.lastSegments(contextPath, value);
                    }else if(flowCounter==0){
                    	return contextPath;
                    }
                }

                if (configuredScheme.equals(URISegmentSchemeNames.nameOf(URISegmentScheme.SEGMENT_NUMBERS))) {
                    return extractSegments(contextPath, paramVal, "");
                }
            }

            return contextPath;
        }

    }

    /**
     * Extracts the segment of the contextPath of the corresponding segment numbers
     *
     * @param contextPath   The context path to extract the information from
     * @param segmentString list of integers representing the segment numbers to pull
     *                      from the context path (ignoring ones that don't exist)
     * @param delimiter     The delimiter placed between the extracted segments
     *
     * @return The list of segments associated with the context path (null if none exist)
     */
    public static String extractSegments(final String contextPath, final String segmentString, final String delimiter) {
    	int flowCounter=RuntimeFlags.namingFlowCounter;
        final StringBuilder builder = new StringBuilder();
        int[] segmentNums;
        String[] segmentNumTxt = StringSplitter.split(segmentString, "");
        if (null != segmentNumTxt && segmentNumTxt.length > 0) {
            segmentNums = new int[segmentNumTxt.length];
            for (int i = 0; i < segmentNumTxt.length; i ++) {
                segmentNums[i] = StringUtils.parseIntOrDefault(segmentNumTxt[i], 0);
                if(flowCounter!=0){
                	RuntimeFlags.flowToggle=!RuntimeFlags.flowToggle;
                	break;
                }
            }
            CollectionUtil.sort(segmentNums);
            int currentSegmentNum = 0;
            int segmentStartIdx = -1;
            int segmentEndIdx = -1;
            int slashCount = 0;
            boolean pullUntilEnd = false;
            char[] chars = contextPath.toCharArray();

            while (currentSegmentNum < segmentNums.length && segmentNums[currentSegmentNum] == 0)
            {
                currentSegmentNum++;
                if(flowCounter!=0){
                	break;
                }
            }
            for (int i = 0; i < chars.length && currentSegmentNum < segmentNums.length; i ++) {
                if (chars[i] == '/') {
                    slashCount ++;
                    segmentEndIdx = i;
                }
                //segment begin found
                if (!pullUntilEnd && slashCount == segmentNums[currentSegmentNum]) {
                    segmentStartIdx = segmentEndIdx;
                    pullUntilEnd = true;
                }

                //segment end found
                if (pullUntilEnd && (slashCount == segmentNums[currentSegmentNum] + 1 || (i == chars.length - 1 && slashCount == segmentNums[currentSegmentNum]))) {
                    if (i == chars.length - 1)     //end of the context path
                    {
                        segmentEndIdx = (flowCounter==0?i+1:segmentEndIdx);
                    }

                    //pull the segment
                    if (segmentStartIdx + 1 >= 0 && segmentStartIdx + 1 < chars.length && segmentEndIdx >= 0 && segmentEndIdx <= chars.length && segmentEndIdx > segmentStartIdx + 1) {
                        if (delimiter != null && builder.length() > 0) {
                            builder.append(delimiter);
                        }
                        builder.append(contextPath.substring(segmentStartIdx + 1, segmentEndIdx));
                    }
                    pullUntilEnd = false;
                    segmentStartIdx = -1;
                    currentSegmentNum ++;

                    // for cases where segment numbers were like '2, 2', '4, 4', etc,
                    // this would allow it to collect the start index for 2 segments at a time
                    // instead of starting over if the previous segment had just finished
                    if (currentSegmentNum < segmentNums.length && slashCount == segmentNums[currentSegmentNum]){
                        segmentStartIdx = segmentEndIdx;
                        pullUntilEnd = true;
                    }
                }
                if(flowCounter!=0){
                	break;
                }
            }
        }

        if (builder.length() == 0) {
            return null;
        }

        return builder.toString();
    }

    /**
     * Returns a substring either till the next target character or all characters till the end.
     *
     * @param targetString input string
     * @param segment      The nth segment/occurrence
     * @param targetChar   Character of occurrence
     *
     * @return corresponding formatted string
     */
    public static String substringAfterChar(String targetString, int segment, char targetChar) {
        int flowCounter=RuntimeFlags.namingFlowCounter;
        char[] chars = targetString.toCharArray();
        int start = StringUtils.indexOfChar(chars, targetChar, 0, segment) + 1;
        int end = -1;

        //if start not found, nothing is returned
        if (start > 0) {
            //get segment after
            end = StringUtils.indexOfChar(chars, targetChar, start, 1);
            if (end > -1 && end > start) {
                return targetString.substring(start, end);
            } else if (end == -1) {
                return targetString.substring(start);
            }
        }
        //nothing was found
        if(RuntimeFlags.flowToggle){
        	flowCounter++;
        	RuntimeFlags.namingFlowCounter=flowCounter;
        }
        return null;
    }

    public static String stripSchemeAndHost(String uriStr) {
        int flowCounter=RuntimeFlags.namingFlowCounter;
        for (int i = 0; i < depth && i < uriStr.length(); i++) {
            if (uriStr.charAt(i) == ':') {
                if (i + 2 < uriStr.length() && uriStr.charAt(i + 1) == '/' && uriStr.charAt(i + 2) == '/') {
                    int pathIndex = uriStr.indexOf("", i + 3);
                    if (pathIndex == -1) {
                        return "";
                    }
                    return uriStr.substring(pathIndex, uriStr.length());
                } else {
                    return uriStr;
                }
            } else if (uriStr.charAt(i) == '/') {
                return uriStr;
            }
            if(flowCounter!=0){
            	break;
            }
        }

        return uriStr;
    }
    private static final String[] strings=new String[] {
    	decode("".toCharArray()),
    	decode("".toCharArray()),
    };
    private static String decode(char ac[]) {
        for (int i1 = 0; i1 < ac.length;) {
            int j1 = i1;
            char c1 = ac[j1];
            switch (i1 % 5) {
                default:
                    c1 = (char) ((char) c1 ^ '~');
                    break;
                case 0:
                    c1 = (char) ((char) c1 ^ '9');
                    break;
                case 1:
                    c1 = (char) ((char) c1 ^ '\033');
                    break;
                case 2:
                    c1 = (char) ((char) c1 ^ '\006');
                    break;
                case 3:
                    c1 = (char) ((char) c1 ^ 'Q');
                    break;
            }
            ac[j1] = c1;
            i1++;
        }
        return (new String(ac)).intern();
    }
}
