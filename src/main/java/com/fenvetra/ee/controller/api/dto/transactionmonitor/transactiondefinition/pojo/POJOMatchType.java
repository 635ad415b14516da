/*
 * The ways a rule can choose classes: by superclass, by name, by interface, by annotation, or all
 * classes.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo;

public enum POJOMatchType {
    INHERITS_FROM_CLASS,
    MATCHES_CLASS,
    IMPLEMENTS_INTERFACE,
    HAS_CLASS_ANNOTATION,
    ALL_CLASSES,
    ANNOTATION_ON_CLASS,
    ANNOTATION_ON_METHOD;
}
