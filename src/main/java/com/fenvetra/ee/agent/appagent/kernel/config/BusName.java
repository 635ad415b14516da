/*
 * Retained at run time and allowed only on types, so a subscriber's class can be read for this
 * name by reflection.
 */
package com.fenvetra.ee.agent.appagent.kernel.config;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names a subscriber class in the property bus's log; without it the simple class name is used.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface BusName {

    String name() default "";
}
