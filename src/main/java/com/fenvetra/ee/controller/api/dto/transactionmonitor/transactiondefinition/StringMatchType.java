/*
 * Names the comparison kinds a StringMatch can be set to.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

public enum StringMatchType {
    EQUALS, STARTSWITH, CONTAINS, INLIST, ENDSWITH, IS_NOT_EMPTY, MATCHES_REGEX;
}
