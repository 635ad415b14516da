/*
 * Returns the text as given, untrimmed, unlike the boolean and integer converters.
 */
package com.fenvetra.ee.agent.appagent.kernel.config;

class StringConverter implements TypeConverter {

    public Object convert(String value) {
        return value;
    }
}
