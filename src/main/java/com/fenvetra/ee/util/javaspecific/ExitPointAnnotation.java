/*
 * Kept in class files and at run time, so reflection can read className off the field it marks;
 * fields are its only target.
 */
package com.fenvetra.ee.util.javaspecific;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks an exit-point descriptor field with the class it applies to. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ExitPointAnnotation {

    String className();
}
