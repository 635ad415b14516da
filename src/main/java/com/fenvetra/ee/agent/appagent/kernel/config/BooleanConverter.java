/*
 * Trims the text, then yields true only for "true" in any letter case; any other text gives false.
 */
package com.fenvetra.ee.agent.appagent.kernel.config;

class BooleanConverter implements TypeConverter {

    public Object convert(String value) {
        return Boolean.valueOf(value.trim());
    }
}
