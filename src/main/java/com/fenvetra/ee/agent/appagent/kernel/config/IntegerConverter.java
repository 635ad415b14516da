/*
 * Trims, then parses decimal text: " 42 " gives 42, and any other text throws
 * NumberFormatException.
 */
package com.fenvetra.ee.agent.appagent.kernel.config;

class IntegerConverter implements TypeConverter {

    public Object convert(String value) {
        return Integer.valueOf(value.trim());
    }
}
