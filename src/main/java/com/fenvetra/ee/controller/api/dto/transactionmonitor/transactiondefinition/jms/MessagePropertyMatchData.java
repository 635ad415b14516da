/*
 * One condition on a named message property: matchType decides whether the property must exist,
 * must be absent or must compare to value, and type gives its property type.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

public class MessagePropertyMatchData {
    private PropertyMatchType matchType;
    private String name;
    private JMSPropertyType type;
    private StringMatch value;

    public PropertyMatchType getMatchType() {
        return matchType;
    }

    public String getName() {
        return name;
    }

    public JMSPropertyType getType() {
        return type;
    }

    public StringMatch getValue() {
        return value;
    }

}
