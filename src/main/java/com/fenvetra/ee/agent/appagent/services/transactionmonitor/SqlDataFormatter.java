/*
 * Writes the gathered SQL values into a request segment as business data name/value pairs, after
 * any pairs the segment already holds.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionDataItem;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestSegmentData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.SQLDataGathererConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/** The values the SQL data gatherers of a transaction collect, by gatherer name. */
public class SqlDataFormatter implements TransactionDataItem {

    private final Map<String, String> values;
    /**
     * Stored alongside the values, but writeTo reads only the values map.
     */
    private final Collection<SQLDataGathererConfig> gathererConfigs;

    public SqlDataFormatter(Map<String, String> values, Collection<SQLDataGathererConfig> gathererConfigs) {
        this.values = values;
        this.gathererConfigs = gathererConfigs;
    }

    // The gathered values join the business data the segment already carries
    public void writeTo(RequestSegmentData segment) {
        List<NameValuePair> data = new ArrayList<NameValuePair>();
        // A segment with no business data yet starts from an empty list, so a null array causes no
        // failure.
        if (segment.getBusinessData() != null) {
            data.addAll(Arrays.asList(segment.getBusinessData()));
        }
        // Example: a segment with one existing pair and a map of two values ends up with three
        // pairs, with the existing pair first.
        data.addAll(Arrays.asList(NameValuePair.convertMap(values)));
        // The segment's array is replaced with a new one rather than changed in place.
        segment.setBusinessData(data.toArray(new NameValuePair[data.size()]));
    }
}
