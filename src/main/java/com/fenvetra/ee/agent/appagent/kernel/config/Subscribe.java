/*
 * Kept at run time and allowed only on methods, so subscriber methods are found by reflection.
 * Every element has a default, so a bare annotation is valid; the converter default is the
 * TypeConverter interface itself, which acts as a marker.
 */
package com.fenvetra.ee.agent.appagent.kernel.config;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a one-argument method that receives the value of an agent property each time it changes.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Subscribe {

    /** The property name; when empty it is made from the method name. */
    String name() default "";

    String qualifier() default "";

    String defaultValue() default "";

    String description() default "";

    /** Turns the property text into the argument; {@code TypeConverter} itself picks one by argument type. */
    Class<? extends TypeConverter> converter() default TypeConverter.class;
}
