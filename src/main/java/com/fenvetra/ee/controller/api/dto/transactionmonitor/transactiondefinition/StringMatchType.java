package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

public enum StringMatchType {
    EQUALS, STARTSWITH, CONTAINS, INLIST, ENDSWITH;
}
