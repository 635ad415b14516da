package com.fenvetra.ee.controller.api.parser;

import com.fenvetra.ee.controller.api.dto.NameValuePair;
import java.util.ArrayList;
import java.util.List;

public class NameValuePairParser {
    /** Reads pairs written as name=value and separated by commas; a pair without '=' has a null value. */
    public static NameValuePair[] parse(String text) {
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        if (text != null) {
            for (String item : text.split(",")) {
                item = item.trim();
                if (item.length() == 0) {
                    continue;
                }
                int eq = item.indexOf('=');
                pairs.add(eq < 0 ? new NameValuePair(item, null)
                        : new NameValuePair(item.substring(0, eq).trim(), item.substring(eq + 1).trim()));
            }
        }
        return pairs.toArray(new NameValuePair[pairs.size()]);
    }
}
