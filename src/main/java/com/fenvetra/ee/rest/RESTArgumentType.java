/*
 * The argument types a REST call can take; only strings are listed.
 */
package com.fenvetra.ee.rest;

public enum RESTArgumentType {
    STRING;
}
