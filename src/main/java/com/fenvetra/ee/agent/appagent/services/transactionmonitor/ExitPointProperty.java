package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.controller.api.dto.NameValuePair;

import java.util.Arrays;
import java.util.List;

/**
 * A backend property with a name, a separator and an on/off state, read through its naming
 * actions; the defaults are other names for the abstract methods.
 */
public interface ExitPointProperty {

    String getName();

    String getSeparator();

    boolean isEnabled();

    String extractJoined(String source);

    /** An enabled identity option takes part in the backend's identity. */
    default boolean isIdentifying() {
        return isEnabled();
    }

    default String formatValue(String value) {
        return extractJoined(value);
    }

    NameValuePair[] getNamingActions();

    /** The naming actions that make the property's value; backends are compared by them. */
    default NameValuePair[] getValues() {
        return getNamingActions();
    }

    default List<NameValuePair> getValueList() {
        // Null actions give a null list, not an empty one. Otherwise the list is a fixed-size view
        // of the array, so adding throws and set writes through to the array.
        NameValuePair[] values = getValues();
        return values == null ? null : Arrays.asList(values);
    }
}
