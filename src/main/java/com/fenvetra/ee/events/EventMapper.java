/*
 * Flattens an event properties builder into one ordered string map: first the builder's name-value
 * properties, then its description, then its details. It keeps no state and makes a new map on
 * each call, so a single instance can serve every caller.
 */
package com.fenvetra.ee.events;

import com.fenvetra.ee.controller.api.dto.EventPropertiesBuilder;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import java.util.LinkedHashMap;
import java.util.Map;

public class EventMapper {
    /** The builder's properties, then its description and details under their names, which are hidden (blank). */
    public Map<String, String> toPropertyMap(EventPropertiesBuilder builder) {
        // LinkedHashMap keeps the order of first insertion; a name put twice keeps its first
        // position but takes the later value.
        Map<String, String> map = new LinkedHashMap<String, String>();
        // A null builder throws NullPointerException here; null properties, description or details
        // are skipped.
        if (builder.getProperties() != null) {
            for (NameValuePair p : builder.getProperties()) {
                map.put(p.getName(), p.getValue());
            }
        }
        if (builder.getDescription() != null) {
            map.put("", builder.getDescription());
        }
        if (builder.getDetails() != null) {
            // String.valueOf turns the details object into text through its toString.
            map.put("", String.valueOf(builder.getDetails()));
        }
        return map;
    }
}
