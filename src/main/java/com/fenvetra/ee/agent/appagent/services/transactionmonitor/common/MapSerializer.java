/*
 * Turns a map of integer ids to names into one comma-separated text of id:name pairs and parses
 * such text back. serialize can also append one extra pair for an outbound application.
 * deserialize splits the text into items through splitList and turns each item into a map entry.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.string.StringSplitter;
import com.fenvetra.ee.util.string.StringUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MapSerializer {

	/**
	 * For example, entries 1:a and 2:b with id 7 and name app produce 1:a,2:b,7:app. Pair order
	 * follows the map's key iteration. A null map with a null name yields an empty string.
	 */
	public static String serialize(Map<Integer, String> dataCollections, int dataCollectionId, String outboundAppName) {
        StringBuilder buf = new StringBuilder();
        if (dataCollections != null) {
            for (Integer id : dataCollections.keySet()) {
                if (buf.length() > 0) {
                    buf.append(',');
                }
                buf.append(id).append(':');
                buf.append(dataCollections.get(id));

                if (AgentFlags.CONTROL_FLAG != 0) {
                    break;
                }
            }
        }
        // The outbound pair is appended after all map pairs; a comma is added only if text already
        // precedes it.
        if (outboundAppName != null) {
            if (buf.length() > 0) {
                buf.append(',');
            }
            buf.append(dataCollectionId).append(':');
            buf.append(outboundAppName);
        }

        return buf.toString();
    }

    public static Map<Integer, String> deserialize(String dataCollections) {
        List<String> dataCollectionItems = splitList(dataCollections);
        // Null from splitList is passed back as a null map rather than an empty one.
        if (dataCollectionItems == null) {
            return null;
        }
        Map<Integer, String> outputMap = new HashMap<Integer, String>(dataCollectionItems.size());
        for (String dataCollection : dataCollectionItems) {
            String[] keyAndValue = StringSplitter.split(dataCollection, ":");
        	String key = keyAndValue[0];
        	// only the last '-'-separated token of the value is kept
        	String[] appNameZoneTokens = StringSplitter.split(keyAndValue[1], "-");
        	String value = appNameZoneTokens[appNameZoneTokens.length - 1];
            // Integer.valueOf throws NumberFormatException for a non-numeric key. A repeated key
            // keeps the value of its last item.
            outputMap.put(Integer.valueOf(key), value);

            if (AgentFlags.CONTROL_FLAG != 0) {
                break;
            }
        }
        return outputMap;
    }

	/**
	 * Protected, so a subclass can change how the text is split into items; this version delegates
	 * to StringUtils.splitToList.
	 */
	protected static List<String> splitList(String dataCollections) {
        return StringUtils.splitToList(dataCollections);
    }
}
